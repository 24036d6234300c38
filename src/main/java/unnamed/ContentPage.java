/*
 * Represents one form page read from a page element: its input controls, a title, an online flag
 * and an order id. Controls are parsed and sorted up front. The visible list (title, a blank line,
 * then each control's header, view and footer) is built on first use and then reused. A page can
 * be written to and read back from a data stream, push itself as a form screen and restore saved
 * values into its controls by label.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ContentPage implements Writable, Orderable {
    private boolean built = false;
    private Vector content = new Vector();
    private Vector items = new Vector();
    public boolean useOnline;
    private int orderId;
    private String title;

    /**
     * Returns null when the parser is not on a page element, and skips any control that
     * fromRequest returns as null.
     */
    public static ContentPage parse(XmlParser parser) {
        if (parser.isTag("page")) {
            ContentPage page = new ContentPage();
            page.useOnline = "true".equals(parser.getAttribute("useOnline"));
            page.orderId = parser.getIntAttribute("orderId");
            page.title = parser.getAttribute("title");
            while (parser.nextTag("page")) {
                InputControl control = InputControl.fromRequest(parser);
                if (control != null) {
                    page.items.addElement(control);
                }
            }
            ScriptUtils.sortElements(page.items);
            return page;
        }
        return null;
    }

    /**
     * The built flag keeps later calls from adding the same entries a second time.
     */
    private ContentPage build() {
        if (!built) {
            built = true;
            PaymentController.addMenuItem(content, title);
            PaymentController.addMenuItem(content, " ");
            int i = 0;
            while (i < items.size()) {
                InputControl control = (InputControl) items.elementAt(i++);
                PaymentController.addMenuItem(content, control.header);
                content.addElement(control.getView());
                PaymentController.addMenuItem(content, control.footer);
            }
        }
        return this;
    }

    private ContentPage() {
    }

    public void addItemsTo(Vector container) {
        build();
        for (int i = 0; i < content.size(); i++) {
            container.addElement(content.elementAt(i));
        }
    }

    public void fillTable(Hashtable table) {
        build();
        for (int i = 0; i < items.size(); i++) {
            ((InputControl) items.elementAt(i)).collectInto(table);
        }
    }

    /**
     * Screen and panel names get pageIndex as a suffix, so 2 gives xform2 and xpanel2. Saved
     * values are matched to controls by label, and keys with no matching control are ignored.
     */
    public void applyResults(int pageIndex, Hashtable savedParams) {
        build();
        FormScreen screen = new FormScreen("main.xml", new StringBuffer().append("xform").append(pageIndex).toString());
        ScriptUtils.setRaw(new StringBuffer().append("xpanel").append(pageIndex).toString(), content);
        ScreenStack.pushScreen(screen);
        if (savedParams == null) {
            return;
        }
        Enumeration keys = savedParams.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            InputControl control;
            if ((control = findItem(key)) != null) {
                control.setValue(savedParams.get(key));
            }
        }
    }

    /**
     * Subtracts this order id from the other one, so an ascending sort puts the higher orderId
     * first.
     */
    public int compareTo(Orderable other) {
        return ((ContentPage) other).orderId - orderId;
    }

    public InputControl findItem(Object label) {
        for (int i = 0; i < items.size(); i++) {
            InputControl control = (InputControl) items.elementAt(i);
            if (control.getLabel().equals(label)) {
                return control;
            }
        }
        return null;
    }

    /**
     * Writes a tag byte and the flag, then the title and items, and returns the byte count with 2
     * for the tag and flag. orderId is not written.
     */
    public int writeTo(DataOutputStream dos) throws IOException {
        if (dos != null) {
            dos.writeByte(54);
            dos.writeBoolean(useOnline);
        }
        return 2 + (ScriptUtils.writeValue(dos, title) + ScriptUtils.writeValue(dos, items));
    }

    /**
     * Reads the flag first, so the tag byte from writeTo must already be consumed. orderId stays 0
     * and the view list is rebuilt on demand.
     */
    public static ContentPage read(DataInputStream dis) throws IOException {
        ContentPage page = new ContentPage();
        page.useOnline = dis.readBoolean();
        page.title = (String) ScriptUtils.readValue(dis);
        page.items = (Vector) ScriptUtils.readValue(dis);
        return page;
    }
}
