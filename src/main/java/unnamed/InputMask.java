package unnamed;

// An input mask: either plain fixed text, or a submask starting with '<' that
// names its type before the '{' and its length as {n} or {min,max}
// mode: 0=fixed text, 1=number ('d'), 3=submask containing '.' or '['
public final class InputMask {
  // The mask as given; for fixed masks this is also the text itself
  private String fixedText;
  // Type of the parsed mask, set by the constructor
  public byte mode;
  // Allowed length of the input
  int minLength, maxLength;
  // Current input text
  public StringBuffer buffer = new StringBuffer();
  // The character used to pad missing input
  private char fillChar;
  // Textual representation of the mask state
  public final String toString() {
    StringBuffer out;
    (out = new StringBuffer(100)).append('[').append(fixedText).append(", ").
      append(mode).append(", ").append(minLength).append(", ").append(maxLength).
      append(", ").append(buffer.toString()).append(']');
    return out.toString();
  }
  // Procedure to check if the provided text is valid input, i.e. correct for the
  // type (numeric or textual value) and size/length as defined by the mask
  public final boolean isValid(String val) {
    switch (mode) {
      // Fixed entries must match the mask text exactly
      case 0:
        return fixedText.equals(val);
      // Numbers are checked by passing them to the standard Java parser;
      // a lone minus sign counts as the start of a number
      case 1:
        try {
          if(1 == val.length() && "-".equals(val))
            val += "0";
          Long.parseLong(val);
          break;
        }
        // Thrown by the Java parser when invalid input was passed
        catch(Exception e) { return false; }
      // Nothing to check here for the other types
      default:
        break;
    }
    return(val.length() >= this.minLength &&
      val.length() <= this.maxLength);
  }
  // Pads the current input with the fill character up to the minimum length;
  // fixed masks return their text
  public final String getPaddedText() {
    if(0 == this.mode) return this.fixedText;
    for(; this.buffer.length() < this.minLength;
      this.buffer.append(this.fillChar));
    return this.buffer.toString();
  } 
  // Replaces the current buffer by the provided input
  // iff this is a valid match...
  public final boolean trySetText(String text) {
    if(this.isValid(text)) {
      this.buffer.setLength(0);
      this.buffer.append(text);
      return true;
    }
    return false;
  }
  // Attempts to remove the character at the provided position of the buffer;
  // returns false if there is no such position
  public final boolean deleteChar(int index) {
    try { this.buffer.deleteCharAt(index); return true; }
    catch(Exception x) { return false; }
  }
  // Puts the character at the provided position, replacing the one there; numbers
  // take digits and '-' only, fixed masks nothing, and the maximum length holds
  public final boolean insertChar(int index, char ch) {
    if(0 == this.mode || (1 == this.mode && (ch < '0' || ch > '9') && ch != '-'))
      return false;
    if(this.buffer.length() > index) this.buffer.deleteCharAt(index);
    if(this.buffer.length() >= this.maxLength) return false;
    this.buffer.insert(index, ch);
    return true;
  }
  public InputMask(String mask, char fillChar) {
    this.fillChar = fillChar;
    if(mask.charAt(0) == '<') {
      this.fixedText = mask;
      if(mask.substring(1,mask.indexOf('{', 1)).indexOf('.') >= 0)
        this.mode = 3;
      else if(mask.substring(1,mask.indexOf('{', 1)).indexOf('d') >= 0)
        this.mode = 1;
      else if(mask.substring(1,mask.indexOf('{', 1)).indexOf('[') >= 0)
        this.mode = 3;
      else throw new RuntimeException("illegal submask (unknown type): " + mask);
      int pos; if(-1 == (pos = mask.indexOf('{')))
        throw new RuntimeException("illegal submask (unknown size): " + mask);
      int i = mask.indexOf(',', pos + 1),
        j = mask.indexOf('}', pos + 1);
      if(-1 != i) {
        this.minLength = Integer.parseInt(mask.substring(pos + 1, i));
        this.maxLength = Integer.parseInt(mask.substring(i + 1, j));
      } else {
        this.minLength = Integer.parseInt(mask.substring(pos + 1, j));
        this.maxLength = this.minLength;
      }
    } else {
      this.fixedText = mask;
      this.mode = 0; this.minLength = mask.length();
      this.maxLength = mask.length();
    }
  }
}
