/*
 * Connects script command names and layout elements to the payment layer and to typed record
 * readers. The static block points AttributeElement.activeTable at commandCodes before registering
 * names with numeric codes, and createCommand later looks names up in commandCodes and sends the
 * code with expanded arguments through a PaymentController. createItem builds the two custom
 * element kinds, reusing one AmountEditor per id from a static table that the two static helpers
 * also read and clear. readValueHook maps stream type ids to record readers, and writeValueHook
 * lets Writable objects write themselves.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class RequestHandler extends CommandRegistry {

	/**
	 * One per handler instance; every coded command is sent through it.
	 */
	private PaymentController connection = new PaymentController();
	
	/**
	 * Shared by all handlers: maps the element value at index 4 to its AmountEditor.
	 */
	private static Hashtable sumInputForms = new Hashtable();
	
	/**
	 * Read by createCommand with the command name; its values are cast to Integer there.
	 */
	public static Hashtable commandCodes = new Hashtable(47); 
	
	static { 
		// Must run before the register calls below.
		AttributeElement.activeTable = commandCodes;

		AttributeElement.register("fp", 270);
		AttributeElement.register("qiwistart", 257);
		AttributeElement.register("regme", 258);
		AttributeElement.register("clearauth", 259);
		AttributeElement.register("balance", 260);
		AttributeElement.register("refreshall", 261);
		AttributeElement.register("makeform", 262);
		AttributeElement.register("newpayment", 263);
		AttributeElement.register("pay", 264);
		AttributeElement.register("selectfortemplate", 265);
		AttributeElement.register("newtemplate", 266);
		AttributeElement.register("edittemplate", 267);
		AttributeElement.register("selectprovcmd", 268);

		AttributeElement.register("payattemplate", 269);
		AttributeElement.register("refreshsettings", 272);
		AttributeElement.register("updateapp", 273);
		AttributeElement.register("getnews", 274);
		AttributeElement.register("getstatistics", 275);
		AttributeElement.register("viewdetails", 276);
		
		AttributeElement.register("net.cancel", 271);
		
		AttributeElement.register("initd", 277);
		AttributeElement.register("rd", 278);
		AttributeElement.register("rs", 279);
		AttributeElement.register("lm", 280);
		AttributeElement.register("eh", 281);
		AttributeElement.register("filter", 282);
		AttributeElement.register("xtest", 256);
		AttributeElement.register("qs", 283);
		
		AttributeElement.register("go_sort", 284);
		AttributeElement.register("sortabc", 285);
		AttributeElement.register("getagents", 286);
		AttributeElement.register("deltemplate", 287);
		AttributeElement.register("cc", 288);
		AttributeElement.register("transfer_go", 291);
		AttributeElement.register("sublist", 290);
		AttributeElement.register("viewpays", 292);
		
		AttributeElement.register("paycancel", 293);
		AttributeElement.register("cpv", 294);
		AttributeElement.register("clear", 295);
		AttributeElement.register("checkfs", 296);
		AttributeElement.register("cmdnext", 297);
		AttributeElement.register("cmdback", 298);
		
		AttributeElement.register("setlang", 299);
		AttributeElement.register("checkmes", 300);
		AttributeElement.register("checkps", 301);
		AttributeElement.register("anypaycancel", 302);
		AttributeElement.register("paycheck", 303);
		AttributeElement.register("setmainpass", 304);
		AttributeElement.register("checkmainpass", 305);
		AttributeElement.register("manageauth", 306);
		AttributeElement.register("selectauth", 307);			
		AttributeElement.register("deleteauth", 308);			
		AttributeElement.register("editauth", 309);
		AttributeElement.register("grpselect", 310);
		AttributeElement.register("grpback", 311);
	}
	
	public RequestHandler() {
	}
	
	/**
	 * Runs the command at once, so the result is always null. "loadres" starts an AppStarter;
	 * other names found in commandCodes are sent with their code after expanding arguments, and
	 * unknown names do nothing. Any Throwable from expanding or sending is printed and dropped, so
	 * it never reaches the caller.
	 */
	protected ScriptCommand createCommand(String[] args, String cmdName) {
		if ("loadres".equals(cmdName)) {
			AppStarter scr = new AppStarter();
			scr.execute();
		} else {			
			Integer code = (Integer)commandCodes.get(cmdName);
			if (null != code) {
				try {
					ScriptUtils.expandAll(args);
					connection.sendCommand(code.intValue(), args);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns null for any tag other than "status" and "suminput".
	 */
	protected Component createItem(AttributeElement attr) {
		String element = attr.getTagName();	
		if ("status".equals(element)) {
			return new BalanceBar(attr);
		} else if ("suminput".equals(element)) { 
			// An editor is built only the first time its id appears; later elements with that id
			// get the first editor, built from the first attribute set.
			AmountEditor editor = (AmountEditor) sumInputForms.get(attr.getValue(4));
			if (null == editor) {
				editor = new AmountEditor(attr);
				sumInputForms.put(attr.getValue(4), editor);
			}
			return editor;
		}
		return null;
	}
	
	/**
	 * An unknown id returns null and reads nothing from the stream.
	 */
	protected Object readValueHook(byte id, DataInputStream is) throws IOException {
		Object ret = null;
		switch (id) {
			case 33:
				ret = Provider.readFrom(is);
				break;
			case 34:
				ret = Contact.readFrom(is);
				break;
			case 37:
				ret = PaymentStore.readFrom(is);
				break;
			case 41:
				ret = CommissionTable.readValue(is);
				break;
			case 44:
				ret = CommissionRule.readFrom(is);
				break;
			case 45:
				ret = InboxMessage.readFrom(is);
				break;		
			case 46:
				ret = Category.readValue(is);
				break;
			case 47:
				ret = PeriodLimit.readValue(is);
				break;
			case 48:
				ret = Payment.readFrom(is);
				break;
			case 50:
				ret = QcEntry.readFrom(is);
				break;
			case 52:
				ret = PopupEntry.readFrom(is);
				break;
			case 53:
				ret = Service.readValue(is);
				break;
			case 54:
				ret = InputControl.readFrom(is);
				break;
			case 55:
				ret = ContentPage.read(is);
				break;
			case 56:
				ret = Operation.readFrom(is);
				break;
			default:
				ret = null;
		}
		return ret;
	}

	/**
	 * Returns null when no editor is stored for the id.
	 */
	public static AmountEditor findSumInputForm(String suminputid) {
		return (AmountEditor) sumInputForms.get(suminputid);
	}
	
	/**
	 * After removal, the next "suminput" element with this id builds a fresh editor.
	 */
	public static void removeSumInputForm(String suminputid) {
		sumInputForms.remove(suminputid);
	}
	
	/**
	 * Returns the count writeTo reports, or 0 for objects that are not Writable, which are not
	 * written.
	 */
	protected int writeValueHook(Object o, DataOutputStream os) throws IOException {
		int ret = 0;
		if (o instanceof Writable) {
			ret += ((Writable) o).writeTo(os);
		}
		return ret;
	}
}
