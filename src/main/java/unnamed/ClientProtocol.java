/*
 * Turns command names into numeric codes and passes them to a MainScreen router. It also builds a
 * few UI items from Palette descriptions and decodes or encodes the objects carried on the data
 * streams. The static block registers each name through Palette.register into the table that both
 * commandMap and Palette.commandTable refer to, and matchCommand later looks names up there.
 * Amount entry screens are kept in a static cache keyed by a Palette string, which handleRequest
 * fills and getSuminput and removeSuminput share.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class ClientProtocol extends BaseProtocol {

	private MainScreen router = new MainScreen();
	/** Suminput key => reusable amount entry screen */
	private static Hashtable suminputCache = new Hashtable();

	/**
	 * The field initializer runs before the static block below, so the table exists before any
	 * name is registered.
	 */
	private static Hashtable commandMap = Palette.commandTable = new Hashtable(47);
	static {
		Palette.register("fp", 270);
		Palette.register("startsession", 257);
		Palette.register("regme", 258);
		Palette.register("clearauth", 259);
		Palette.register("balance", 260);
		Palette.register("refreshall", 261);
		Palette.register("makeform", 262);
		Palette.register("newpayment", 263);
		Palette.register("pay", 264);
		Palette.register("selectfortemplate", 265);
		Palette.register("newtemplate", 266);
		Palette.register("edittemplate", 267);
		Palette.register("selectprovcmd", 268);
		Palette.register("payattemplate", 269);
		Palette.register("refreshsettings", 272);
		Palette.register("updateapp", 273);
		Palette.register("getnews", 274);
		Palette.register("getstatistics", 275);
		Palette.register("viewdetails", 276);
		Palette.register("net.cancel", 271);
		// here goes the rest
		Palette.register("initd", 277);
		Palette.register("rd", 278);
		Palette.register("rs", 279);
		Palette.register("lm", 280);
		Palette.register("eh", 281);
		Palette.register("filter", 282);
		Palette.register("xtest", 256);
		Palette.register("qs", 283);
		Palette.register("go_sort", 284);
		Palette.register("sortabc", 285);
		Palette.register("getagents", 286);
		Palette.register("deltemplate", 287);
		Palette.register("cc", 288);
		Palette.register("transfer_go", 291);
		Palette.register("sublist", 290);
		Palette.register("viewpays", 292);
		Palette.register("paycancel", 293);
		Palette.register("cpv", 294);
		Palette.register("clear", 295);
		Palette.register("checkfs", 296);
		Palette.register("cmdnext", 297);
		Palette.register("cmdback", 298);
		Palette.register("setlang", 299);
		Palette.register("checkmes", 300);
		Palette.register("checkps", 301);
		Palette.register("anypaycancel", 302);
		Palette.register("paycheck", 303);
		Palette.register("setmainpass", 304);
		Palette.register("checkmainpass", 305);
		Palette.register("manageauth", 306);
		Palette.register("selectauth", 307);
		Palette.register("deleteauth", 308);
		Palette.register("editauth", 309);
		Palette.register("grpselect", 310);
		Palette.register("grpback", 311);
	}

	/**
	 * The result is null on every path. The name "loadres" bypasses the table and runs Startup
	 * directly. A name with no registered code is ignored without any error.
	 */
	public final Action matchCommand(String[] args, String command) {
		if ("loadres".equals(command)) {
			new Startup().execute();
			return null;
		}
		// For example, "pay" was registered with 264, so router.handleCommand receives 264
		// together with the arguments.
		Integer index = (Integer) commandMap.get(command);
		if (index != null) {
			try {
				// Variables in the arguments are expanded before the router sees them.
				VarStore.expandAll(args);
				router.handleCommand(index.intValue(), args);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Create various UI items for displaying.
	 */
	public final FormItem handleRequest(Palette item) {
		// The attribute at index 1 chooses the kind of item; any other value yields null.
		String attr = item.getString(1);
		if ("status".equals(attr)) {
			return new BalanceBar(item);
		} else if ("suminput".equals(attr)) {
			// reusable amount entry screen
			AmountEntryScreen screen = (AmountEntryScreen) suminputCache.get(item.getString(4));
			// Only the first request for a key builds the screen. Later requests with the same key
			// get that same instance, and the Palette they pass is not used. A null key would make
			// Hashtable throw NullPointerException.
			if (screen == null) {
				suminputCache.put(item.getString(4), screen = new AmountEntryScreen(item));
			}
			return screen;
		} else {
			return null;
		}
	}

	/**
	 * Create response item from given input stream.
	 * @param oid object type id
	 * @param i input stream
	 * @return the item read, or null for an unknown type
	 * @throws IOException Input error
	 */
	public final Object readObjectInstance(byte oid, DataInputStream i) throws IOException {
		// Java evaluates arguments left to right, so each case reads the fields in the order they
		// are written. For example, id 45 reads an int, two strings and then a long. An unknown id
		// reads nothing from the stream and returns null.
		switch (oid) {

		case 44: return new PeriodLimit(
			i.readInt(),
			i.readInt(),
			i.readLong()
		);
		case 47: return PaymentLog.read(i);
		case 33: return CommissionRule.readFrom(i);
		case 34: return CommissionTable.readValue(i);
		case 41: return new Category(
				i.readInt(),
				i.readInt(),
				i.readInt(),
				(String) VarStore.readValue(i)
		);
		case 52: return new Choice(
				i.readInt(),
				i.readInt(),
				(String) VarStore.readValue(i)
		);
		case 37: return newMessageItem(i.readLong(), i.readLong(), i.readLong(), i.readInt(), (String) VarStore.readValue(i));
		case 45: return newInputField(i.readInt(), (String) VarStore.readValue(i), (String) VarStore.readValue(i), i.readLong());
		case 54: return newPage(i.readBoolean(), (String) VarStore.readValue(i), (Vector) VarStore.readValue(i));
		case 55: return newProvider(i.readInt(), i.readLong(), i.readLong(), i.readBoolean(), i.readInt(), (String) VarStore.readValue(i), (Vector) VarStore.readValue(i), (Hashtable) VarStore.readValue(i));

		case 53: return Control.read(i);
		case 50: return Transaction.read(i);
		case 56: return AuthSession.readValue(i);
		case 48: return Payment.read2(i);
		case 46: return newPaymentReceipt(i.readLong(), i.readLong(), i.readInt(), i.readInt(), i.readLong());

		default: return null;
		}
	}

	public final int writeObjectInstance(Object x, DataOutputStream o) throws IOException {
		// Objects that are not Storable write nothing and report 0.
		return ((x instanceof Storable)? ((Storable) x).write(o): 0);
	}

	public static AmountEntryScreen getSuminput(String key) {
		return (AmountEntryScreen) suminputCache.get(key);
	}

	/**
	 * After a removal, the next handleRequest with this key builds a new screen.
	 */
	public static void removeSuminput(String key) {
		suminputCache.remove(key);
	}

	/**
	 * FIELDS: type, name, label, updatedAt
	 * @param type Field type
	 * @param name Input name
	 * @param label Label to display
	 * @param updatedAt Last time this item was udpated
	 * @return Read item
	 */
	private static InputField newInputField(int type, String name, String label, long updatedAt) {
		InputField in = new InputField();
		in.type = type;
		in.name = name;
		in.label = label;
		in.updatedAt = updatedAt;
		return in;
	}

	/**
	 * Create a message item.
	 * FIELDS: created,lifetime,id,recipient,text
	 * @return message item instance
	 */
	private static InboxMessage newMessageItem(long created, long lifetime, long id, int recipient, String text) {
		return new InboxMessage(created, lifetime, id, recipient, text);
	}

	private static PaymentReceipt newPaymentReceipt(long id, long uid, int result, int status, long date) {
		PaymentReceipt pr = new PaymentReceipt();
		pr.id = id;
		pr.uid = uid;
		pr.result = result;
		pr.status = status;
		pr.date = date;
		return pr;
	}

	/**
	 * The parameter order is the order in which readObjectInstance reads the fields for id 55, and
	 * each value is stored as given.
	 */
	private Provider newProvider(int id, long maxSum, long minSum, boolean hasRanges, int groupId, String name, Vector pages, Hashtable constParams) {
		Provider pr = new Provider();
		pr.id = id;
		pr.maxSum = maxSum;
		pr.minSum = minSum;
		pr.hasRanges = hasRanges;
		pr.groupId = groupId;
		pr.name = name;
		pr.pages = pages;
		pr.constParams = constParams;
		return pr;
	}

	/**
	 * The parameters follow the read order for id 54: a boolean, then the title, then the field
	 * vector.
	 */
	private Page newPage(boolean useOnline, String title, Vector fields) {
		Page x = new Page();
		x.useOnline = useOnline;
		x.title = title;
		x.fields = fields;
		return x;
	}
}
