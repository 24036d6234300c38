/*
 * Queues actions for later execution and runs them in order until one returns false. dispatch
 * accepts an action, a command string parsed into actions, or a Vector handled recursively; other
 * payloads are ignored. Two Vectors alternate so that actions dispatched while flush runs land in
 * the other one.
 */
package unnamed;

import java.util.Vector;

public final class TaskQueue {
    public static void dispatch(Object payload) {
        if (payload instanceof Action) {
            active_queue.addElement(payload);
            Controller.instance.wake();
        } else if (payload instanceof String) {
            Action[] actions = BaseProtocol.parseCommands((String) payload);
            if (actions != null) {
                for (int i = 0; i < actions.length; i++) {
                    dispatch(actions[i]);
                }
            }
        } else if (payload instanceof Vector) {
            Vector items = (Vector) payload;
            for (int i = 0; i < items.size(); i++) {
                dispatch(items.elementAt(i));
            }
        }
    }

    public static void runTasks(String tag) {
        Action[] actions = BaseProtocol.parseCommands(tag);
        if (actions != null) {
            // The index advances inside the condition, so a false from any action skips the rest.
            for (int i = 0; i < actions.length && false != actions[i++].execute(); ) {
            }
        }
    }

    public static void flush() {
        Vector current = active_queue;
        // new actions go to the other queue while the current one is being run
        active_queue = active_queue == pending_queue ? spare_queue : pending_queue;

        int count = current.size();
        int i = 0;
        try {
            while (i < count && false != ((Action) current.elementAt(i++)).execute()) {
            }
        } finally {
            // Runs even if an action throws, and also drops every action after one that returned
            // false.
            current.removeAllElements();
        }
    }

    private static Vector pending_queue = new Vector(16);
    private static Vector spare_queue = new Vector(16);
    private static Vector active_queue = pending_queue;
}
