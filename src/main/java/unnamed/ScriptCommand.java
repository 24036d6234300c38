/*
 * Runs one numbered script command against the screen stack, script variables and event queue.
 * execute expands the arguments, then switches on code: some cases act directly, others call
 * helpers that read args by position. The result is true except where a case returns its own
 * value: 8 returns false, 18 with two arguments and 21 return a test result. setVar, addNumber and
 * isTruthy read and write named variables through inherited ScriptUtils methods, and runIf posts
 * one of its argument strings to EventQueue.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import mob2.App;

public class ScriptCommand extends ScriptUtils implements Runnable {
	
	/**
	 * Code 2 goes back one screen.
	 */
	public static final ScriptCommand defaultCommand = new ScriptCommand(2);
	
	protected int code;
	protected String[] args;
	// attention: args can be null
	
	public ScriptCommand() {
	}

	public ScriptCommand(int code) {
		this.code = code;
	}

	public ScriptCommand(String[] args, int code) {
		this.args = args;
		this.code = code;
	}

	public boolean execute() {
		if (code == 10) {
			code = code;
		}

		expandAll(args);

		FormScreen scr = ScreenStack.getCurrentScreen();
		// Cases 1, 7, 9 and 18 use len to tell one-argument from two-argument forms; null args
		// give 0.
		int len = (null == args ? 0 : args.length);
		
		boolean rc = true;
		
		switch (code) {
		case 0:
			noAction();
			break;

		case 1:
			if (2 == len) {
				addNumber();
			}
			break;

		case 2:
			ScreenStack.back();
			break;

		case 3:
			readSixArgs();
			break;

		case 4:
			succeed();
			break;

		case 6:
			ScreenStack.clearScreens();
			break;

		case 7:
			{
				// With two arguments the first is the source and the second the target; with one
				// the source is null. A failed load only prints a message.
				AttributeElement at = AttributeElement.load((2 == len ? args[0] : null), "com",
						4, args[2 == len ? 1 : 0]);
				if (null != at) {
					EventQueue.post((Object) at.getContent());
				} else {
					System.out.println("no exe com! ");
				}
			}
			break;

		case 8:
			MainCanvas.running = false;
			return false;

		case 9:
			{
				String url = (2 == len ? args[0] : null);
				String dest = args[2 == len ? 1 : 0];
				System.out.println("**GO:");
				System.out.println(url);
				System.out.println(dest);
				
				// Resource kind 0 hands this command to App.schedule; any other url, or none,
				// shows the screen directly.
				if (null != url && 0 == ScriptUtils.resourceKind(url)) {
					App.schedule(null, this);
				} else {
					ScreenStack.showScreen(url, dest);
				}
			}
			break;

		case 10:
			runIf();
			break;

		case 11:
			App.show(null);
			break;

		case 12:
			try {
				App.instance.platformRequest(args[0]);
			} catch (Exception e) {
				// post the fallback given as second argument
				if (1 < args.length) {
					EventQueue.post((Object) args[1]);
				}
			}
			break;
			
		case 13:
		case 14:
			setVar();
			break;

		case 15:
			scr.initialize();
			break;

		case 17:
			putValue();
			break;

		// With two arguments returns whether the first ends with the second; otherwise opens input
		// on the focused element, as case 19 does.
		case 18:
			if (2 == len) {
				return args[0].endsWith(args[1]);
			}
			// falls through

		case 19:
			if (null != scr.focused) {
				MainCanvas.instance.showInput(scr.focused);
			}
			break;

		case 20:
			if (null != scr.focused) {
				scr.focused.cancelEdit();
			}
			break;

		case 21:
			return isTruthy();

		case 22:
			{
				// Pauses before and after showing the main canvas, then starts it; interruptions
				// are ignored.
				try {
					Thread.sleep(1000L);
				} catch (Exception e) {
				}
				App.show(MainCanvas.instance);
				try {
					Thread.sleep(100L);
				} catch (Exception e) {
				}
				MainCanvas.instance.start();
			}
			break;
					
		case 23:
			{
				// Without arguments the saved size name is reused; a name missing from namedValues
				// or not mapped to an Integer gives size 8.
				String size = (null != args ? args[0] : ScriptUtils.getStringOrNull("*fntsz"));
				ScriptUtils.setString("*fntsz", size);
				Object val = AttributeElement.namedValues.get(size);
				int fs = 8; // default
				if (null != val && val instanceof Integer) {
					fs = ((Integer) val).intValue();
				}
				AttributeElement.defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, 0, fs);
			}
			break;
		default:
			break;
		}
		return rc;
	}

	public void run() {
		if (9 == code) {
		}
	}
	
	/**
	 * Falls back to loadRecord when the variable is unset. A non-empty Vector, Hashtable or
	 * String, or a non-zero Integer, is true; anything else, null included, is false.
	 */
	boolean isTruthy() {
		Object val = ScriptUtils.getRaw(args[0]);
		
		if (null == val) {
			val = loadRecord(args[0]);
		}
		
		if (val instanceof Vector) {
			return !((Vector) val).isEmpty();
		} else if (val instanceof Hashtable) {
			return !((Hashtable) val).isEmpty();
		} else if (val instanceof String) {
			return 0 != ((String) val).length();
		} else if (val instanceof Integer) {
			return 0 != ((Integer) val).intValue();
		} else {
			return false;
		}
	}
	
	/**
	 * Only an AttributeElement named by args[0] gets the attribute; other values are left alone.
	 */
	void putValue() {
		Object val = ScriptUtils.getRaw(args[0]);
		if (null != val && val instanceof AttributeElement) {
			((AttributeElement) val).setAttribute((Object) args[1], (Object) args[2]);
		}
	}
	
	/**
	 * Needs two arguments; a third, "onetime", keeps an existing value. The string "null" stores
	 * null; code 13 stores a string, code 14 goes through setValue.
	 */
	void setVar() {
		if (2 <= args.length) {
			String varname = args[0];
			String val = args[1];
			String flag = (3 == args.length ? args[2] : null);
			String oldval = getStringOr(varname, null);
			if ("onetime".equals(flag) && null != oldval)
				return;

			if ("null".equals(val)) {
				ScriptUtils.setRaw(varname, null);
			} else if (13 == code) {
				ScriptUtils.setString(varname, val);
			} else {
				ScriptUtils.setValue(varname, val);
			}
		}
	}

	/**
	 * Posts args[1] when the condition holds, else args[2], or null with only two arguments.
	 */
	void runIf() {
		if (null == args || 2 > args.length) {
			return;
		}
		
		System.out.println("Execute <if>");
		System.out.println(args[0]);
		ScriptCommand[] cmds = CommandRegistry.parseCommands(args[0]);

		// a registered command serves as the condition, otherwise the text is evaluated
		boolean bCondition = true;
		boolean bHandled = false;
		if (null != cmds) {
			bCondition = cmds[0].execute();
			bHandled = true;
		}

		if (!bHandled) {
			bCondition = evalCondition(args[0]);
		}
		EventQueue.post((bCondition ? (Object) args[1] : 3 <= args.length ? (Object) args[2] : null));
	}

	boolean succeed() {
		return true;
	}
	
	void readSixArgs() {
		String form = args[0];
		String display = args[1];
		String property = args[2];
		String option = args[3];
		String val = args[4];
		String prior = (5 < args.length ? args[5] : null);
	}

	/**
	 * Adds args[1] to variable args[0], keeping a long for String or MutableLong values and an int
	 * for Integer; an unset variable or any other type stays unchanged.
	 */
	void addNumber() {
		String name = args[0];
		String numbstr = args[1];
		Object property = getRaw(name);
		if (isNumeric(numbstr)) {
			int numb = toInt(numbstr);
			if (property instanceof String) {
				setLong(name, parseNumber((String) property) + numb);
			} else if (property instanceof MutableLong) {
				setLong(name, ((MutableLong) property).value + numb);
			} else if (property instanceof Integer) {
				setInt(name, ((Integer) property).intValue() + numb);
			}
		} else {
			System.out.println("add - not Number");
		}
	}

	void noAction() {
	}
}
