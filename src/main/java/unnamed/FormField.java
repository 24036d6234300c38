/*
 * Describes one form input (title, hint, validation pattern, maximum length, name and required
 * flag) and encodes it with DataOutputStream. write and read must keep the same field order:
 * title, hint, pattern, maxLength, name, required. Null strings are written as empty strings, so
 * they come back as "" rather than null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class FormField {
    private String name;
    private String title;
    private String hint;
    private String pattern;
    private int maxLength;
    private boolean required;

    public String getPattern() {
        return pattern;
    }

    /**
     * A null or empty pattern is replaced by a default pattern, so a pattern that was unset when
     * written (stored as "") reads back as that default, not as empty.
     */
    public void setPattern(String iPattern) {
        if (!TextUtils.isNotEmpty(iPattern)) {
            pattern = "<!^.+${1,255}>";
        } else {
            pattern = iPattern;
        }
    }
    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int iMaxLength) {
        maxLength = iMaxLength;
    }

    public String getName() {
        return name;
    }

    public void setName(String iName) {
        name = iName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String iTitle) {
        title = iTitle;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String iHint) {
        hint = iHint;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean iRequired) {
        required = iRequired;
    }

    /**
     * writeUTF throws on null, hence the empty-string substitutions below.
     */
    public void write(DataOutputStream o) throws IOException {
        o.writeUTF(title == null ? "" : title);
        o.writeUTF(hint == null ? "" : hint);
        o.writeUTF(pattern == null ? "" : pattern);
        o.writeInt(getMaxLength());
        o.writeUTF(name == null ? "" : name);
        o.writeBoolean(isRequired());
    }

    public static FormField read(DataInputStream i) throws IOException {
        FormField result = new FormField();

        result.setTitle(i.readUTF());
        result.setHint(i.readUTF());
        result.setPattern(i.readUTF());
        result.setMaxLength(i.readInt());
        result.setName(i.readUTF());
        result.setRequired(i.readBoolean());

        return result;
    }
}
