/*
 * Builds a small XML element tree through chained calls and writes it out as markup from toString.
 * open, child and add return the new child, so chaining continues on the child, while put and its
 * aliases return the same builder for more attributes. Serialization recurses through each child's
 * toString.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RequestBuilder {
	/**
	 * Text content; stays empty until setText gets a non-null value.
	 */
	private char[] text = new char[0];
	private final Hashtable attributes = new Hashtable(11);
	private final Vector children = new Vector(5);
	private final char[] tagName;

	// fluent interface:
	public RequestBuilder open(final RequestBuilder child) {
		children.addElement(child);
		return child;
	}

	public RequestBuilder open(final String childTagName) {
		return open(new RequestBuilder(childTagName));
	}

	/**
	 * Creates a child holding the given text and returns that child.
	 */
	public RequestBuilder add(String childTagName, final Object content){
		return open(childTagName).setText(content);
	}

	public RequestBuilder add(String childTagName, long val){
		return add(childTagName, String.valueOf(val));
	}

	// set a brand new attribute, overwriting any existing attributes with the same name.
	public RequestBuilder put(final String key, final Object value) {
		// a null value is stored as an empty string
		attributes.put(key, null == value ? "" : value);
		return this;
	}
	public RequestBuilder putLong(String name, long val){
		return put(name, String.valueOf(val));
	}

	public RequestBuilder child(final String childTagName) { return open(childTagName); }
	public RequestBuilder attribute(final String key, final Object value) { return put(key, value); }
	public RequestBuilder putInt(String name, long val) { return putLong(name, val); }
	public RequestBuilder intAttribute(String name, long val) { return putLong(name, val); }

	public RequestBuilder(final String nodeTag) {
		tagName = nodeTag.toCharArray();
	}

	/**
	 * A null content leaves the current text unchanged.
	 */
	public RequestBuilder setText(final Object content){
		if (null != content){
			text = content.toString().toCharArray();
		}
		return this;
	}

	/**
	 * Replaces the five characters special in XML markup with entity references; e.g. a<b becomes
	 * a&lt;b.
	 */
	private static String escape(final String s) {
		final StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Attribute order follows Hashtable iteration, not insertion. Values are written XML-escaped.
	 */
	public String toString(){
		final StringBuffer sb = new StringBuffer(200);
		// Attribute names are written without escaping.
		sb.append('<').append(this.tagName);
		if (attributes.size() > 0) {
			final Enumeration attNames = attributes.keys();
			final Enumeration attVals = attributes.elements();
			while (attNames.hasMoreElements())
				sb.append(' ').append(attNames.nextElement()).append('=').append('"').append(escape(String.valueOf(attVals.nextElement()))).append('"');				
		}

		// With no children and no text the element closes itself, e.g. <item id="1"/>.
		if (0 == children.size() && (null == text || text.length == 0))
			return sb.append('/').append('>').toString();

		sb.append('>');
		// Children take precedence: when any exist, the text is not written.
		if (children.size() > 0)
			for (int i = 0; i < children.size();)
				sb.append(children.elementAt(i++));
		else sb.append(escape(new String(this.text)));
		
		return sb.append('<').append('/').append(this.tagName).append('>').toString();
	}
}
