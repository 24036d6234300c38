/*
 * Converts between long amounts in the smallest unit and fixed-point text with `decimals`
 * fractional digits. `formatFixed` pads the digits and places the point, then `groupThousands`
 * inserts a separator every three integer digits. `parseFixed` strips separators and spaces and
 * shifts the digits back into a long. All methods share the mutable static `decimals`, and the
 * separator is read from `ScriptUtils` on each call.
 */
package unnamed;

public class FixedPoint {
  
  public static int decimals = 2;
  
  public static int scaleFactor() { 
    int scale = 1; 
    // Computes 10 to the power of decimals, e.g. 2 gives 100; zero or negative gives 1.
    for(int i = decimals; i > 0; i--) scale *= 10; 
    return scale;
  }
  
  public static int paddedDigits() {
    if (decimals>0) return decimals + 1; 
    else return 0;
  }
  
  public static String groupThousands(String s) {
    StringBuffer b = new StringBuffer(s);
    int pointPosition = s.lastIndexOf('.');
    if(pointPosition == -1) pointPosition = s.length();
    
    char THOUSAND_SEPARATOR = ((String) ScriptUtils.getObjectOr("s2036", (Object) " ")).charAt(0);    // thousands separator
    // Walks right to left so each insert only shifts text already handled; for 1234567.89 it
    // inserts at 4 and then 1, giving 1 234 567.89.
    for(int i=pointPosition-1; i>0; i--) {
      int distanceFromPoint = (pointPosition - i);
      if (distanceFromPoint % 3 == 0) b.insert(i, THOUSAND_SEPARATOR);
    }
    String bString = b.toString();
    
    // drop a separator that ended up directly after the minus sign
    if (b.charAt(0) == '-' && bString.indexOf(THOUSAND_SEPARATOR) == 1) {
      b.delete(1,2);
    }
    return b.toString();
  }
  
  // places the digits at the correct places without separators
  public static String formatFixed(long cents) { 

    StringBuffer s = new StringBuffer(); 
    s.append(cents);    // convert to string and append to string buffer
    boolean negative = cents < 0;

    // minimum required length
    int length = negative ? decimals + 2 : decimals + 1; 
    while(s.length() < length) s.insert(negative ? 1 : 0,'0');
        
    // Padding guarantees a digit before the point: 5 becomes 005 then 0.05, -5 becomes -005 then
    // -0.05.
    if (decimals>0) 
      // insert decimal point
      s.insert(s.length() - decimals, '.');    
    return s.toString(); 
  }
  
  public static String formatWithSeparators(long cents) {
    return groupThousands(formatFixed(cents));
  }
  
  public static long parseFixed(String amount, int decimals) {  
    if (null==amount) return 0;
    try {
      char THOUSAND_SEPARATOR = ((String) ScriptUtils.getObjectOr("s2036", (Object) " ")).charAt(0);
      int removed = 0;
      int position= 0;
      while ((position = amount.indexOf(THOUSAND_SEPARATOR)) > -1) {
        amount = new StringBuffer().append(amount.substring(0, position))
        .append(amount.substring(position+1)).toString();
      }
      StringBuffer amountStr = new StringBuffer(amount);
      for(int i = amountStr.length(); i-- > 0;)
        if (amountStr.charAt(i) == ' ') amountStr.deleteCharAt(i);
      amount = amountStr.toString();

      int i = 0; 
      while(i++ < decimals) amountStr.append('0'); // pad
      int decimalPointPos = amount.indexOf('.');  // remove any decimal point
      if (decimalPointPos != -1) {
        amountStr.deleteCharAt(decimalPointPos);
        // Drops fraction digits beyond decimals while keeping the padding: 1234.5 with 2 decimals
        // becomes 1234500, then 123450.
        amountStr.setLength(decimalPointPos + decimals);
      } 
      return Long.parseLong(amountStr.toString());
    } catch(Exception e) {
      e.printStackTrace();
    }
    return 0;
  }
  
  public static long parseFixedDefault(String amount) {
    return parseFixed(amount,decimals);
  }

}
