/*
 * Keeps one boolean setting in ScriptUtils under a key; static helpers read slot entries keyed "s"
 * plus the slot number, so slot 3 uses "s3".
 */
package unnamed;

public class SlotSetting {
    private String key;

    /**
     * makes a new slot setting
     */
    public SlotSetting(String key, boolean enabled) {
        this.key = key;
        // The object read back is cast to Boolean, so a non-Boolean value under this key throws
        // ClassCastException.
        setEnabled((Boolean) ScriptUtils.getObjectOr(key, enabled ? ScriptUtils.TRUE_VALUE : ScriptUtils.FALSE_VALUE));
    }

    public void setEnabled(boolean hide) {
        ScriptUtils.setBoolean(key, hide);
    }

    public boolean isEnabled() {
        return ScriptUtils.getBoolean(key);
    }

    public static boolean isSlotEnabled(int slot) {
        return ScriptUtils.getBoolean("s" + slot);
    }

    public static int getSlotValue(int slot, int def) {
        return ScriptUtils.getIntOr("s" + slot, def);
    }
}
