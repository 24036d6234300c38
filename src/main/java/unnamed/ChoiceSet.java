/*
 * Holds an enabled flag and an optional array of FormField entries, and writes or reads them in
 * one fixed binary order: flag, one count byte, then each field's own encoding. A null array and
 * an empty one both write a count of 0, and reading a count of 0 gives back a null array.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ChoiceSet {
    private FormField[] items;

    public void write(DataOutputStream o) throws IOException {
        o.writeBoolean(isEnabled());
        if (getItems() == null) {
            o.writeByte(0);
        } else {
            o.writeByte(getItems().length);
            for (int i = 0; i < getItems().length; i++) {
                getItems()[i].write(o);
            }
        }
    }

    /**
     * Must consume exactly what write produced, in the same order.
     */
    public static ChoiceSet read(DataInputStream i) throws IOException {
        ChoiceSet result = new ChoiceSet();
        result.setEnabled(i.readBoolean());
        int count = i.readByte();
        if (count == 0) {
            result.setItems((FormField[]) null);
        } else {
            FormField[] f = new FormField[count];
            result.setItems(f);
            for (int j = 0; j < count; j++) {
                f[j] = FormField.read(i);
            }
        }
        return result;
    }

    private boolean enabled;

    public FormField[] getItems() {
        return items;
    }

    public void setItems(FormField[] iItems) {
        items = iItems;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean iEnabled) {
        enabled = iEnabled;
    }

}
