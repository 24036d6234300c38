/*
 * A payment provider with sum limits, constant parameters and ordered form pages. parse builds it
 * from a response. fillNext and back step through the pages using pageIndex, and collectParams
 * merges the constant parameters with values entered on every page. Each new Provider becomes the
 * static current one, which Control.getView reads.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Provider 
implements Storable {
	public int id;
	public long minSum;
	public long maxSum;
	public boolean hasRanges;
	public int groupId;
	public String name;
	public Vector pages = new Vector();
	public Hashtable constParams = new Hashtable();

	static Provider current;
	
	public Provider() {
		current = this;
	}
	
	/**
	 * Constant parameters go in first, so a page value under the same key replaces them.
	 */
	public final Hashtable collectParams() {
		Hashtable h = new Hashtable();
		Enumeration keys = constParams.keys();
		Enumeration values = constParams.elements();
		while (keys.hasMoreElements()) {
			h.put(keys.nextElement(), values.nextElement());
		}
		for (int i = 0; i < pages.size(); i++) {
			((Page)pages.elementAt(i)).applyParams(h);
		}
		return h;
	}
	
	public static Vector getRequisites() {
		Vector v = MainScreen.getOrCreateVector("requisitesNPP");
		TaskQueue.dispatch("go(newPaymentParams)");
		return v;
	}

	public int pageIndex = 0;
	
	/**
	 * pageIndex is incremented before showPage receives it, so pages[0] is shown with index 1,
	 * which matches currentPage. Once past the last page, the account value is added to the
	 * requisites list.
	 */
	public final void fillNext(Hashtable pairs) {
		if (pageIndex >= pages.size()) {
			MainScreen.addItem(getRequisites(), VarStore.getStringValue("account"));
			return;
		}
		((Page)pages.elementAt(pageIndex++)).showPage(pageIndex, pairs);
	}

	public final void back() {
		if (pageIndex > 0) {
			--pageIndex;
		}
		TaskQueue.runTasks("b");
		try {
			Thread.sleep(100);
		} catch (Exception ex) {
		}
		TaskQueue.runTasks("refresh");
	}
	
	public final Page currentPage() {
		// Index 0 means no page has been shown yet; otherwise this returns the page shown last.
		return pageIndex == 0 ? null : (Page)pages.elementAt(pageIndex-1);
	}
	
	public final Control findAccountField() {
		for (int i = 0; i < pages.size(); i++) {
			Page p = (Page)pages.elementAt(i);
			Control field;
			if ((field = p.findField("account")) != null) {
				return field;
			}
		}
		return null;
	}
	
	public static Provider parse(ResponseNode rs) {
		if (rs.isElement("provider")) {
			Provider provider = new Provider();
			provider.id = rs.getInt("id");
			provider.name = rs.getString("sName");
			if (provider.name == null) {
				provider.name = "";
			}
			provider.groupId = rs.getInt("grpId");
			provider.maxSum = MoneyFormat.parseDefault(rs.getString("maxSum"));
			provider.minSum = MoneyFormat.parseDefault(rs.getString("minSum"));
			String t;
			// hasRanges is set when the tag attribute contains ranges anywhere, for example
			// "ranges,other".
			provider.hasRanges = (t = rs.getString("tag")) != null && (t.indexOf("ranges") >= 0);
			
			while (rs.hasNext("provider")) {
				if (rs.isElement("constParams")) {
					while (rs.hasNext("constParams")) {
						if (rs.isElement("param")) {
							provider.constParams.put(rs.getString("name"), rs.getString("value"));
						}
					}
					continue;
				}
				if (rs.isElement("pages")) {
					while (rs.hasNext("pages")) {
						// Child nodes other than page elements are skipped.
						Page page = rs.isElement("page") ? new Page() : null;
						if (page == null) {
							continue;
						}
						page.useOnline = "true".equals(rs.getString("useOnline"));
						page.order = rs.getInt("orderId");
						page.title = rs.getString("title");
						
						// Controls rejected by Control.parse are left out. The remaining fields,
						// and then the pages, are ordered through VarStore.sort.
						while (rs.hasNext("page")) {
							Control control = Control.parse(rs);
							if (control != null) {
								page.fields.addElement(control);
							}
						}
						VarStore.sort(page.fields);
						if (page != null) {
							provider.pages.addElement(page);
						}
					}
				}
			}
			VarStore.sort(provider.pages);
			return provider;
		}
		return null;
	}
	
	public final int write(DataOutputStream dos) throws IOException {
		int total = 0;
		if (dos != null) {
			dos.writeByte(0x37);
			dos.writeInt(id);
			dos.writeLong(maxSum);
			dos.writeLong(minSum);
			dos.writeBoolean(hasRanges);
			dos.writeInt(groupId);
		}
		// The tag byte, id, two longs, a boolean and groupId make 26 bytes. pageIndex is not
		// stored.
		total += 1 + 4 + 8 + 8 + 1 + 4;
		
		total += VarStore.writeValue(dos, name);
		total += VarStore.writeValue(dos, pages);
		total += VarStore.writeValue(dos, constParams);

		return total;
	}
}
