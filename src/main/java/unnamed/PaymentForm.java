/*
 * Builds an input form for one Record and reads the entered values back. setup clears the menu and
 * adds a title label, one masked text field per form field of the record's first segment (each
 * optionally followed by a hint label), an amount field and, when an email is given, a final email
 * field. validate walks only the NumberField items, in the order setup added them, filling
 * fieldValues, then parsing and checking the amount, then making the email field read-only.
 * handleKey lets the focused item consume a key before moving the selection.
 */
package unnamed;

public class PaymentForm extends Menu {
    Record item;
    private DeviceInfo owner;
    /**
     * Number of form fields in the first segment; validate uses it to tell the text fields apart
     * from the amount field that follows them.
     */
    int fieldCount;
    String[] fieldValues;
    /**
     * setup overwrites this only when it is given a positive amount; validate sets it from the
     * amount field.
     */
    long amount;
    boolean hasFooter;
    
    public PaymentForm(DeviceInfo owner) {
        cycling = false;
        this.owner = owner;
    }
    
    /**
     * Only segment 0 is used, so the record needs at least one segment. Given values are copied
     * only when their count matches the field count; otherwise every field starts from a null
     * value.
     */
    public void setup(Record item, long amount, String[] fieldValues, String userEmail) {
        this.item = item;
        clear();
        TextLabel label = new TextLabel(item.getName(), false);
        addItem(label);

        int segmentCount = item.getSegments().length;
        FormField[] fields = item.getSegments()[0].getItems();
        fieldCount = fields.length;
        this.fieldValues = new String[fieldCount];
        if (fieldValues != null && fieldValues.length == fieldCount) {
            System.arraycopy(fieldValues, 0, this.fieldValues, 0, fieldCount);
        }
        
        for (int i = 0; i < fieldCount; i++) {
            FormField field = fields[i];
            String name = field.getTitle();
            MaskedTextField textField = new MaskedTextField(name, this.fieldValues[i], field.getPattern());
            addItem(textField);
            if (TextUtils.isNotEmpty(field.getHint())) {
                addItem(new TextLabel(field.getHint(), false));
            }
        }
        // A non-positive amount shows "0.00" and leaves this.amount untouched.
        String txt = "";
        if (amount > 0) {
            this.amount = amount;
            txt = FixedDecimal.format(this.amount);
        }
        if (txt.length() == 0) txt = "0.00";
        NumberField amountField = new AmountField(Strings.getString(54), txt, 10);
        // Compared by reference with the fixed header record reached through the owner's settings,
        // and only that record renames the amount field.
        if (item == owner.settings.directory.headerItem) {
            amountField.setName(Strings.getString(261));
        }
        addItem(amountField);
        // The email field is added last, which is what getSelectedValue relies on.
        hasFooter = (null != userEmail);
        if (hasFooter) {
            addItem(new NumberField(Strings.getString(193), userEmail, 26, 25));
        }
    }
    
    public long getAmount() {
        return amount;
    }
    
    public String[] getFieldValues() {
        return fieldValues;
    }
    
    /**
     * n counts NumberField items only, so labels do not shift the mapping. With fieldCount 2, the
     * first two NumberFields fill fieldValues, the third is the amount and the fourth is made
     * read-only. The first ValidationException shows its message and returns false, leaving
     * earlier values already updated.
     */
    public boolean validate() {
        int n = 0;
        for (int i = 0; i < itemCount(); i++) {
            if (!(itemAt(i) instanceof NumberField)) {
                continue;
            }
            try {
                if (n < fieldCount) {
                    MaskedTextField field = (MaskedTextField) itemAt(i);
                    fieldValues[n] = field.getValidatedValue();
                } else if (n == fieldCount) {
                    NumberField amountField = (NumberField) itemAt(i);
                    amount = amountField.parseValue(
                            2, true,
                            item.getStartTimeMillis(), item.getEndTimeMillis());
                    // The owner's bounds are applied only when its upper bound is positive.
                    if (owner.settings.getUpperBound2() > 0) {
                        amountField.applyLimits(amount, owner.settings.getLowerBound2(), owner.settings.getUpperBound2(), 2);
                    }
                    // This cap is checked after the owner's limits, whatever those bounds are.
                    if (amount > 1499999) {
                        throw new ValidationException("Вводимая сумма не должна превышать 14999.99 рублей");
                    }
                } else if (n == fieldCount + 1) {
                    ((NumberField) itemAt(i)).setReadOnly(true);
                }
            } catch (ValidationException e) {
                owner.showNotice(e.getMessage());
                return false;
            }
            n++;
        }
        return true;
    }
    
    /**
     * Returns the text of the last item, which is the email field when hasFooter is true and the
     * amount field otherwise.
     */
    public String getSelectedValue() {
        NumberField itm = (NumberField) itemAt(itemCount() - 1);
        return itm.getText();
    }
    
    /**
     * The selected item gets the key first and a consumed key stops here. -4 or -2 selects the
     * next selectable item and -3 or -1 the previous one. -6 moves back, or goes to the superclass
     * when there is nothing earlier; every other key goes to the superclass.
     */
    public void handleKey(int keyCode) {
        if (selected >= 0 && selected < super.items.size()) {
            if (itemAt(selected).handleKey(keyCode, !host.hasPointerEvents())) {
                return;
            }
        }
        
        switch (keyCode) {
            case -4:
            case -2:
                int next = nextSelectable(selected);
                if (next < itemCount()) {
                    select(next);
                }
                break;
            case -3:
            case -1:
                int prev = previousSelectable(selected);
                if (prev >= 0) {
                    select(prev);
                }
                break;
            case -6:
                prev = previousSelectable(selected);
                if (prev >= 0) {
                    select(prev);
                } else {
                    super.handleKey(keyCode);
                }
                break;
            default:
                super.handleKey(keyCode);
                break;
        }
    }

    /**
     * If the superclass moved the selection forward during the resize, the earlier selection is
     * restored.
     */
    public void onSizeChanged(int w, int h) {
        int oldSelected = selected;
        super.onSizeChanged(w, h);
        if (selected > oldSelected) {
            int destination = selected;
            select(oldSelected);
            for (int pos = oldSelected; pos < destination && pos != selected; pos = selected) {
            }
        }
    }
}
