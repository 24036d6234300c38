/*
 * Runs one internal command chosen by an integer code, with optional string arguments that execute
 * expands through VarStore first. Most codes act on PageManager, VarStore, TaskQueue or the
 * Controller. execute returns false only for exit (code 8), and for code 21 it returns whether the
 * named value is non-empty; other codes return true.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import mob2.App;

/**
 * <p>
 * Wrapper object for internal program actions
 * </p>
 * 
 */
public class Action extends VarStore {
	/**
	 * Code 2 pops the page stack, so DEFAULT works as a "back" action.
	 */
	public static final Action DEFAULT = new Action(2);

	private int code;
	private String[] args;

	public Action() {
	}

	public Action(int action) {
		code = action;
	}

	public Action(String[] args, int action) {
		this.args = args;
		this.code = action;
	}

	public boolean execute() {
		expandAll(args);
		Page2 page = PageManager.getCurrentPage();
		int argc = args == null ? 0 : args.length;
		switch (code) {
		case 2: // back to the previous page
			PageManager.popPage();
			break;

		case 6: // clear the page stack
			PageManager.clearPages();
			break;

		case 7: // dispatch the command of a palette
			// With two arguments the first is the palette name and the second the value; with one
			// argument the name is null and args[0] is the value. Code 9 splits its arguments the
			// same way.
			String arg1 = (2 == argc ? args[0] : null);
			String arg2 = args[2 == argc ? 1 : 0];
			Palette palette = Palette.create(arg1, "com", 4, arg2);
			if (palette != null)
				TaskQueue.dispatch(palette.getValue(3));
			break;

		case 8: // exit
			Controller.running = false;
			return false;

		case 9: // show a page
			String pageName = 2 == argc ? args[0] : null;
			String searchKey = args[2 == argc ? 1 : 0];
			if (null == pageName || 0 != VarStore.kindOf(pageName)) {
				PageManager.showPage(pageName, searchKey);
			}
			break;

		case 10: // conditional dispatch
			if (null != args && args.length >= 2) {
				System.out.println("iif: '" + args[0] + "'...'" + args[1] + "'");
				Action[] actions = BaseProtocol.parseCommands(args[0]);
				// If the first argument parses as commands, the first command's execute result is
				// the condition (a code 21 test, for example). Otherwise it is evaluated as a
				// condition expression. True dispatches args[1]; false dispatches args[2], or null
				// when there is no third argument.
				boolean result = (null != actions) ? actions[0].execute() : VarStore.evaluateCondition(args[0]);
				TaskQueue.dispatch(result ? args[1] :
					(args.length >= 3 ? args[2] : null));
			}
			break;

		case 12: // platform request, with a fallback on failure
			try {
				App.instance.platformRequest(args[0]);
			} catch (Exception e) {
				if (1 < args.length)
					TaskQueue.dispatch(args[1]);
			}
			break;
			
		case 13: // set a variable
		case 14: // set a parsed variable
			if (args.length >= 2) {
				String name = args[0];
				String operand = args[1];
				String check_mode = (3 == args.length ? args[2] : null);
				String current_value = VarStore.getStringOr(name, null);
				// In "onetime" mode an existing value is kept, so the variable is set only once.
				if ("onetime".equals(check_mode) && null != current_value)
					break;
				// The literal operand "null" clears the variable; code 13 stores the text as
				// given, and code 14 goes through setParsed.
				if ("null".equals(operand))
					VarStore.setObject(name, null);
				else if (13 == code)
					VarStore.setObject(name, operand);
				else
					VarStore.setParsed(name, operand);
			}
			break;

		case 15:
			page.layout();
			break;

		case 17: // put a row into a stored palette
			Object o = VarStore.getObject(args[0]);
			if (null != o && o instanceof Palette)
				((Palette) o).setAttribute(args[1], args[2]);
			break;

		case 19:
			if (null != page.focusItem)
				Controller.instance.showTextInput(page.focusItem);
			break;

		case 20:
			if (null != page.focusItem)
				page.focusItem.backspace();
			break;

		case 21: // test whether a variable is non-empty
			Object v = VarStore.getObject(args[0]);
			if (null == v)
				v = VarStore.loadFromRMS(args[0]);

			if (null != v) {
				if (v instanceof Vector)
					return !((Vector) v).isEmpty();
				if (v instanceof Hashtable)
					return !((Hashtable) v).isEmpty();
				if (v instanceof String)
					return 0 != ((String) v).length();
				// Any other type counts as empty, as do an empty String, an Integer 0 and empty
				// collections.
				if (v instanceof Integer)
					return 0 != ((Integer) v).intValue();
			}
			return false;

		case 22: // show the main screen
			try {
				// Waits 1000 ms before switching to the Controller screen and 100 ms after it,
				// then calls markInput.
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			App.setScreen(Controller.instance);
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}

			Controller.instance.markInput();
			break;
			
		case 23: // font size
			// With no arguments, the stored *fntsz name is applied again. The name is looked up in
			// Palette.namedValues, and the size falls back to 8 pixels when the entry is absent or
			// not an Integer.
			String sizeName = (null != args ? args[0] : VarStore.getStringValue("*fntsz"));
			VarStore.setObject("*fntsz", sizeName);
			Object sizeEntry = Palette.namedValues.get(sizeName);
			int pixelSize = 8;
			if (null != sizeEntry && sizeEntry instanceof Integer)
				pixelSize = ((Integer) sizeEntry).intValue();
			Palette.defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, pixelSize);
			break;

		}
		return true;
	}
}
