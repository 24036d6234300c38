package unnamed;

// Form item that edits its variable through a masked text editor
public final class TimeEntryScreen extends FormItem {
  public TextEditor entry;
  private int initialValue;
  // Feeds the text to the editor and stores the resulting editor text
  // in the item's variable
  public final void applyText(String text) {
    entry.inputText(text);
    VarStore.setObject(this.getString(4), entry.getFullText());
  } 
  public TimeEntryScreen(Palette parent, Palette input, String sequence, String varName,
    String text, String mask, int varLength) {
      super(null, 5, parent, input, null, sequence, null);
      this.entry = new TextEditor(mask, ' ', text);
      this.setValue(26, this.entry.getEditableText());
      this.setValue(27, varName);
      this.setValue(36, VarStore.getStringValue("s1038"));
      this.setInt(35, entry.countChars(true));
      this.setInt(21, 0);
      this.initialValue = this.entry.moveToStart(true);
      FormItem.inputBuffer.setLength(0);
      FormItem.inputBuffer.append(this.entry.getFullText());
      if(this.cursorPos < this.initialValue)
        FormItem.cursorPos = this.initialValue;
      this.syncText();
    }
  public final void resetInput() {
    String text = VarStore.getStringOr(this.getString(4), "");
    FormItem.inputBuffer.setLength(0);
    FormItem.inputBuffer.append(text);
    FormItem.lastKeyTime = 0; FormItem.charIndex = 0;
    FormItem.cursorPos = this.entry.cursor;
    this.owner.updateCommands();
  }
  // Deletes a character in the editor and updates value and hint
  public final void backspace() {
    FormItem.cursorPos = this.entry.deleteChar();
    this.syncText();
    this.updateHint();
  }
  public final int inputKey(int key) {
    this.showKeyChars(key);
    // Multitap is switched off for numeric segments
    try {
      InputMask mask = (InputMask)this.entry.segments.elementAt(this.entry.segIndex);
      if(1 == mask.mode) this.multiTapState = 0;
    } catch(Exception x) { this.multiTapState = 0; }
    // Adapt labeling to reflect capabilities for character input
    int layout = (2 == this.multiTapState && !this.upperCase) ? 4 :
      (2 == this.multiTapState && this.upperCase) ? 3 : 
        (1 == this.multiTapState && !this.upperCase) ? 2 :
          (1 == this.multiTapState && this.upperCase) ? 1 : 0;
    this.keyHint = FormItem.keyLabels[layout * 11 + 10];
    // Digit keys, entered in a timed (multitap) fashion...
    if(key >= 48 && key <= 57) {
      boolean append = false; long time = System.currentTimeMillis();
      if(time - FormItem.lastKeyTime > 600L ||
        key != FormItem.lastKey || 1 == FormItem.keyChars.length()) {
        FormItem.charIndex = 0;
        append = true;
      } else {
        FormItem.charIndex += 1;
        if(FormItem.charIndex == FormItem.keyChars.length()) {
          FormItem.charIndex = 0;
        }
      }
      FormItem.lastKeyTime = time; FormItem.lastKey = key;
      char ch = FormItem.keyChars.charAt(FormItem.charIndex);
      // A repeated press replaces the previously entered character
      if(!append) this.backspace();
      FormItem.cursorPos = this.entry.insertChar(ch);
      this.syncText(); return -1;
    }
    // Requests deletion of current character
    if(key == -8) {
      this.backspace(); this.syncText();
    }
    // Request to move the cursor
    if(key == 4)
      FormItem.cursorPos = this.entry.moveLeft();
    else if(key == 6)
      FormItem.cursorPos = this.entry.moveRight();
    // Leaves editing mode
    if(key == 2 || key == 8 || key == 5) {
      this.owner.selectionMode = false; this.owner.updateCommands();
      if(5 == key) return -1;
    }
    this.updateHint(); return key;
  }
  // Writes the editor text back to the variable store and runs the item's action
  public final void syncText() {
    VarStore.setObject(getString(4), this.entry.getFullText());
    TaskQueue.dispatch(this.getValue(40));
  }
  // Sets the right softkey label and command while editing
  public final void updateHint() {
    if(VarStore.getBoolean("*not9") && this.owner.selectionMode) {
      String keyhint; Object rightcmd;
      if(this.initialValue != this.cursorPos) {
        keyhint = VarStore.getStringValue("#iright");
        rightcmd = FormItem.clearAction;
      } else {
        keyhint = this.owner.bottomBar.getString(36);
        rightcmd = this.owner.bottomBar.getValue(37);
      }
      VarStore.setObject("#right", keyhint);
      VarStore.setObject("#rightcom", rightcmd);
    } 
  }
  // Procedure to cancel current editing, i.e. feed the stored value
  // back into the editor and leave editing mode
  public final void cancelInput() {
    String text = VarStore.getStringOr(this.getString(4), "");
    try {
      int diff = text.length() - this.entry.countChars(false);
      if(diff >= 0) text = text.substring(diff, text.length());
      FormItem.cursorPos = this.entry.inputText(text);
      this.syncText();
    } catch(Exception x) { /* ignored */ }
    this.owner.selectionMode = false; this.owner.updateCommands();
  }
}
