/*
 * One page of a provider form: it holds its controls, lazily builds display lines from them,
 * pushes itself onto the page stack with preset values, and collects entered values into request
 * parameters. Every public method except compareTo and findField calls build first, so lines are
 * built once from the fields present at that moment.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Page 
implements Storable, Orderable {
	private boolean built = false;
	Vector lines = new Vector();
	public Vector fields = new Vector();
	public boolean useOnline;
	int order;
	public String title;
	
	/**
	 * Lines are the title, a blank line, then each field's header, view and footer. The built flag
	 * stops later calls from appending them again.
	 */
	Page build() {
		if (!built) {
			built = true;
			MainScreen.addItem(lines, title);
			MainScreen.addItem(lines, " ");
			for (int i = 0; i < fields.size(); i++) {
				Control field = (Control)fields.elementAt(i);
				MainScreen.addItem(lines, field.header);
				lines.addElement(field.getView());
				MainScreen.addItem(lines, field.footer);
			}
		}
		return this;
	}

	public final void copyLines(Vector out) {
		build();
		for (int i = 0; i < lines.size(); i++) {
			out.addElement(lines.elementAt(i));
		}
	}
	
	public final void applyParams(Hashtable pairs) {
		build();
		for (int i = 0; i < fields.size(); i++) {
			Control field = (Control)fields.elementAt(i);
			// Text inputs whose names carry the _extra_ prefix are sent without it, so
			// _extra_phone is sent as phone. Display controls are sent under dispName only when
			// flag 0x01 is set.
			if (field.type == Control.TYPE_TEXT_INPUT && field.name.startsWith("_extra_")) {
				pairs.put(field.name.substring("_extra_".length()), field.getText());
			} else if ((field.type == Control.TYPE_DISP_BUTTON || field.type == Control.TYPE_DISP_INPUT) &&
					(field.flags & 0x01) == 0x01) {
				pairs.put(field.dispName, field.getText());
			}
		}
	}
	
	public final void showPage(int pageIndex, Hashtable selection) {
		build();
		// The page index names both the form and the panel variable; for example, index 2 gives
		// xform2 and xpanel2.
		Page2 p2 = new Page2("main.xml", new StringBuffer("xform").append(pageIndex).toString());
		VarStore.setObject(new StringBuffer("xpanel").append(pageIndex).toString(), lines);
		PageManager.pushPage(p2);
		if (selection == null) {
			return;
		}
		Enumeration keys = selection.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Control field = findField(key);
			if (field == null) {
				continue;
			}
			Object value = selection.get(key);
			// Display controls receive the value in view slot 8; other controls store it as a
			// variable under their name.
			if (field.type == Control.TYPE_DISP_BUTTON ||
					field.type == Control.TYPE_DISP_INPUT) {
				field.getView().setValue(8, value);
			} else {
				VarStore.setObject(field.name, value);
			}
		}
	}

	public final int compareTo(Orderable i) {
		return ((Page)i).order - order; 
	}
	
	/**
	 * Display controls match on dispName, and all others match on name.
	 */
	public final Control findField(Object object) {
		for (int i = 0; i < fields.size(); i++) {
			Control field = (Control)fields.elementAt(i);
			if ((field.type == Control.TYPE_DISP_INPUT ||
					field.type == Control.TYPE_DISP_BUTTON ?
					field.dispName : field.name).equals(object)) {
				return field;
			}
		}
		return null;
	}
	
	/**
	 * Neither order nor the built lines are stored.
	 */
	public final int write(DataOutputStream dos) throws IOException {
		int total = 0;
		if (dos != null) {
			dos.writeByte(0x36);
			dos.writeBoolean(useOnline);
		}
		total += 1 + 1;
		total += VarStore.writeValue(dos, title);
		total += VarStore.writeValue(dos, fields);
		return total;
	}
}
