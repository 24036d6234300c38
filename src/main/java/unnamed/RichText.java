/*
 * Holds an id, a text, a plain text and a Timestamp token. Both text setters pass their input
 * through stripMarkup, which drops everything from a tag-opening '<' through the matching '>'. For
 * example, "a<b>c" becomes "ac", "a<b" stays "a<b", and "a<<b>" becomes "a<".
 */
package unnamed;

public class RichText implements Identifiable {
    private long key;
    private String text;
    private Timestamp token;
    
    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
        this.text = stripMarkup(text);
    }
    public Timestamp getToken() {
        return token;
    }
    public void setToken(Timestamp token){
        this.token = token;
    }
    
    private String plainText;
    
    public String getPlainText() {
        return plainText;
    }

    /**
     * Extracts plain text out of markup.
     * Removes everything between '<' and the matching '>';
     * a '<' which does not open a tag is kept.
     */
    private String stripMarkup(String s) {
        StringBuffer buf = new StringBuffer();
        int i, beginTag, closeTag;
        boolean inText = true;
        // The finally block advances i on every path, including each continue.
        for (i = 0; i < s.length();) {
            try {
                if (s.charAt(i) == '<') {
                    beginTag = s.indexOf('<', i + 1);
                    closeTag = s.indexOf('>', i);
                    // not tag?
                    if (closeTag == -1 || (closeTag >= beginTag && beginTag != -1)) {
                        buf.append('<');
                    } else{
                        inText = false;
                    }
                    continue;
                }

                // A '>' outside a tag is kept. Inside a tag it closes the tag and is not copied.
                if (s.charAt(i) == '>') {
                    if (inText == true) {
                        buf.append('>');
                    }
                    inText = true;
                    continue;
                }

                if (inText == true) {
                    buf.append(s.charAt(i));
                }
            } finally{
                i++;
            }
        }
        return buf.toString();
    }

    public void setPlainText(String plainText) {
        this.plainText = plainText;
        this.plainText = stripMarkup(plainText);
    }

    public long getId() {
        return key;
    }

    public void setKey(long key) {
        this.key = key;
    }
}
