package unnamed;

// Form item for entering a fixed-point amount with the numeric keys
public final class AmountEntryScreen extends FormItem {
  public ScaledValue amount;
  public AmountEntryScreen(Palette parent) {
    super(parent); this.type = 5;
    this.setValue(36, VarStore.getStringValue("s1038"));
    this.setInt(21, 5);
    this.amount = new ScaledValue(); this.amount.value = 0;
    this.inputBuffer.setLength(0); FormItem.cursorPos = this.amount.getLength();
    try { this.amount.value = MoneyFormat.parseDefault(
      VarStore.getStringValue(this.getString(4))); }
    catch(Exception x) { this.amount.value = 0; }
    this.inputBuffer.append(this.amount.toText());
  }
  // Sets the amount and stores its text in the item's variable
  public final void setValue(long value) {
    this.amount.value = value;
    VarStore.setObject(this.getString(4), this.amount.toText());
  }
  // Inherited behaviour (overriding)
  public final void resetInput() {
    String text = VarStore.getStringOr(this.getString(4), "");
    FormItem.inputBuffer.setLength(0);
    FormItem.inputBuffer.append(text);
    FormItem.lastKeyTime = 0; FormItem.charIndex = 0;
    FormItem.cursorPos = this.amount.getLength();
    this.owner.updateCommands();
  }
  // Removes a digit from the amount and updates value and hint
  public final void backspace() {
    StringBuffer val = new StringBuffer(MoneyFormat.formatFixed(this.amount.value));
    if(this.amount.trimDecimals) {
      val.insert(val.length() - MoneyFormat.getDecimalWidth() + 1, '0');
      this.amount.length = val.length();
    } else {
      val.deleteCharAt(val.length() - MoneyFormat.getDecimalWidth() - 1);
      this.amount.length = val.length() - MoneyFormat.getDecimalWidth();
    } 
    long value = MoneyFormat.parseDefault(val.toString());
    this.amount.value = value;
    FormItem.cursorPos = this.amount.getLength(); this.syncText();
    this.updateHint();
  }
  public final int inputKey(int key) {
    this.showKeyChars(key); this.multiTapState = 0;
    // '*' multiplies the integer part by 1000
    if(42 == key) {
      if(this.amount.value < 100000000) {
        if(MoneyFormat.getDecimalWidth() > 0) {
          long rem = this.amount.value % MoneyFormat.powerOfTen();
          long limit = this.amount.value - rem; limit *= 1000;
          this.amount.value = limit + rem;
        } else this.amount.value *= 1000;
      }
      FormItem.cursorPos = this.amount.getLength(); this.syncText();
    }
    // Direct number entry
    if(key >= 48 && key <= 57) {
      long time = System.currentTimeMillis(); char ch = (char)key;
      // Check valid entry and insert key
      StringBuffer val = new StringBuffer(MoneyFormat.formatFixed(this.amount.value));
      // With trimDecimals the digit goes into the fractional part,
      // otherwise it is inserted before the decimals
      if(this.amount.trimDecimals) {
        val.deleteCharAt(val.length() - MoneyFormat.getDecimalWidth() + 1);
        val.append(ch); this.amount.length = val.length();
      } else {
        if(val.length() < 12)
          val.insert(val.length() - MoneyFormat.getDecimalWidth(), ch);
        this.amount.length = val.length() - MoneyFormat.getDecimalWidth();
      }
      long value = MoneyFormat.parseDefault(val.toString());
      this.amount.value = value;
      FormItem.cursorPos = this.amount.getLength(); this.syncText();
      // Digit keys are consumed here
      return -1;
    }
    // Requests deletion of current character
    if(key == -8) {
      this.backspace(); this.syncText();
    }
    // Request to move the cursor
    if(key == 4) {
      // Cursor goes to the end of the integer part
      this.amount.trimDecimals = false;
      this.amount.length = this.amount.toText().length() - MoneyFormat.getDecimalWidth();
      FormItem.cursorPos = this.amount.length;
    } else if(key == 6) {
      // Cursor goes to the end of the text
      if(MoneyFormat.getDecimalWidth() > 0)
        this.amount.trimDecimals = true;
      this.amount.length = this.amount.toText().length();
      FormItem.cursorPos = this.amount.length;
    }
    // Leaves editing mode
    if(key == 2 || key == 8 || key == 5) {
      this.owner.selectionMode = false; this.owner.updateCommands();
      if(5 == key) return -1;
    }
    this.updateHint(); return key;
  }
  // Writes the amount text back to the variable store and runs the item's action
  public final void syncText() {
    VarStore.setObject(getString(4), this.amount.toText());
    TaskQueue.dispatch(this.getValue(40));
  }
  // Sets the right softkey label and command while editing
  public final void updateHint() {
    if(VarStore.getBoolean("*not9") && this.owner.selectionMode) {
      String keyhint = (this.amount.value != 0) ? VarStore.getStringValue("#iright") :
        this.owner.bottomBar.getString(36);
      VarStore.setObject("#right", keyhint);
      Object rightcmd = (this.amount.value != 0) ? FormItem.clearAction :
        this.owner.bottomBar.getValue(37);
      VarStore.setObject("#rightcom", rightcmd);
    }
  }
}
