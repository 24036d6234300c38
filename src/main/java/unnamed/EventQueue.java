/*
 * Queues script commands for batch execution. post adds commands to the active vector, and flush
 * switches posting to the other vector before running the held batch, so commands posted during
 * execution wait for the next flush.
 */
package unnamed;

import java.util.Vector;

public class EventQueue {
	private static Vector pending = new Vector(16);
	private static Vector spare = new Vector(16);
	private static Vector active = pending;
	
	private EventQueue() {};
	
	public static void post(Object event) {
		if ( event instanceof ScriptCommand ) {
			active.addElement(event);
			MainCanvas.instance.getTagName();
		} else if ( event instanceof String ) {
			// A string is parsed into commands and a Vector is unpacked element by element; any
			// other object type is ignored.
			ScriptCommand[] commands = CommandRegistry.parseCommands((String)event);
			
			if ( null != commands ) {
				for (int i = 0; i < commands.length; i++ ) {
					post(commands[i]);
				}
			}
		} else if ( event instanceof Vector ) {
			Vector list = (Vector)event;
			
			for (int i = 0; i < list.size(); i++) {
				post(list.elementAt(i));
			}
		}
	}
	
	public static void runCommand(String cmd) {
		ScriptCommand[] commands = CommandRegistry.parseCommands(cmd);
		
		if ( null != commands ) {
			for (int i = 0; i < commands.length && false != commands[i++].execute(); );
		}
	}
	
	public static void flush() {
		Vector currentQueue = active;
		
		active = (active.equals(pending)) ? spare : pending;

		int l = currentQueue.size();
		
		// Execution stops at the first command whose execute returns false, and clearing the
		// vector then drops the commands after it.
		for (int i = 0; i < l && false != ((ScriptCommand)currentQueue.elementAt(i++)).execute(); );
		
		currentQueue.removeAllElements();
	}
}
