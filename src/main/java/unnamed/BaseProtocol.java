/*
 * Lets pluggable handlers extend how control nodes become form items, how command strings become
 * Action objects and how objects are read from and written to data streams. Handlers are kept in
 * one static list in registration order, and each static entry point asks them in turn, stopping
 * at the first one that returns a result. The base class itself recognizes the built-in form item
 * types and a fixed set of command names with their short aliases; its serialization hooks return
 * null or 0, which means the type is not handled and the next handler is tried.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 UI protocol extensions: command, element and object handlers.
*/
public class BaseProtocol extends Palette
{
    /**
     * Order of registration decides priority, since every dispatcher stops at the first handler
     * returning a result.
     */
    private static Vector handlers = new Vector(5);
    /**
     * Built lazily by the first matchCommand call on this instance.
     */
    private Hashtable commandTable;


    /**
     Registers a protocol handler.
     @param builder handler to register
    */
    public static void register(BaseProtocol builder)
    {
        handlers.addElement(builder);
    }


    /**
     Checks all registered handlers to find out what type of screen
     should be displayed for given control node.
     @param node control node
    */
    public static FormItem findHandler(Palette node)
    {
        // String 15 holds an optional condition; after variable expansion a false result hides the
        // node entirely, before any handler is consulted.
        String cond = node.getString(15);
        if (cond != null && !VarStore.evaluateCondition(VarStore.expand(cond)))
            return null;
        // Returns the first non-null item; with no handlers registered the result is always null.
        for (int i = 0; i < handlers.size(); ++i) {
            BaseProtocol c = (BaseProtocol)handlers.elementAt(i);
            FormItem s = c.handleRequest(node);
            if (s != null) return s;
        }
        return null;
    }


    /**
     Splits and parses a list of commands (the ones executed by
     onSelect, onEnter, etc).
     @param commands the commands to parse
     @return an array of parsed command objects
    */
    public static Action[] parseCommands(String commands)
    {   if (commands == null) return null;
        Action cmd = null;
        // Splits only at top-level semicolons, so separators inside nested arguments stay with
        // their command.
        String commandList[] = VarStore.splitTopLevel(commands, ';');
        int length = commandList.length;
        int protocols = handlers.size();
        Vector vComm = new Vector(length);
        for (int i = 0; i < length; ++i) {
            String name = commandList[i].trim();
            String[] arguments = null;
            // Arguments run from the first '(' to the last ')', e.g. "go(a, b)" gives name "go"
            // and arguments "a" and "b"; a command without parentheses gets null arguments.
            int openParen = name.indexOf('(');
            if (-1 != openParen) {
                arguments = VarStore.splitTopLevel
                    (name.substring(openParen + 1, name.lastIndexOf(')')).trim(),
                     ',');
                name = name.substring(0, openParen).trim();
            }
            // Names are matched case-insensitively, so "GO" and "go" find the same command.
            name = name.toLowerCase();
            // "force" runs its first argument as tasks immediately during parsing and adds no
            // action to the result.
            if ("force".equals(name) && arguments != null && arguments[0] != null) {
                TaskQueue.runTasks((String)arguments[0]);
                continue;
            }
            // Each handler is offered the command until one builds an Action.
            for (int j = 0; j < protocols; ++j) {
                BaseProtocol c = (BaseProtocol)handlers.elementAt(j);
                cmd = c.matchCommand(arguments, name);
                if (cmd != null) break;
            }
            // Commands are kept in their written order.
            if (cmd != null) vComm.addElement(cmd);
        }
        // An input yielding no actions returns null rather than an empty array, so callers must
        // check for null.
        if (vComm.isEmpty()) return null;
        Action[] actions = new Action[vComm.size()];
        vComm.copyInto(actions);
        return actions;
    }


    /**
     Reads a raw object from a serialized stream.
     @param type object type identification byte
     @param i object input stream to read from
     @return next object or null if this type of data is not recognized by
             any registered protocols
    */
    public static Object readObject(byte type, DataInputStream i)
            throws IOException {
        Object o = null;
        // Handlers must leave the stream unread when they return null, since the next handler
        // reads from the same position.
        for (int j = 0; j < handlers.size(); ++j) {
            BaseProtocol c = (BaseProtocol)handlers.elementAt(j);
            o = c.readObjectInstance(type, i);
            if (o != null) return o;
        }
        return null;
    }


    /**
     Writes an object to a serialized stream. This is an outgoing analogue
     of reading an object.
     @param obj object to write
     @param o output stream to write the objects to
     @return type identifier of the object written or 0 if no handler
     found
     @see #writeObjectInstance
     @see #readObject
    */
    public static int writeObject(Object obj, DataOutputStream o)
            throws IOException {
        // A nonzero type identifier means the object was written; 0 from every handler means
        // nothing was written.
        for (int i = 0; i < handlers.size(); ++i) {
            BaseProtocol c = (BaseProtocol)handlers.elementAt(i);
            int si = c.writeObjectInstance(obj, o);
            if (si != 0) return si;
        }
        return 0;
    }


    /**
     Initializes an action from a command name and its arguments.
     @param arguments arguments to the command
     @param id command to convert
     @return an {@link Action} object for this command, or null if the
             command is not recognized
    */
    public Action matchCommand(String arguments[], String id)
    {
        // The table is created once and then reused for every lookup on this instance.
        if (commandTable == null)
        {
            int size = 47;
            commandTable = new Hashtable(size);
            // The new table is assigned to Palette.commandTable before the putCommand calls, and
            // the lookup below reads this instance's field, so both refer to the same table.
            Palette.commandTable = commandTable;
            // Several names share one code, such as "q" and "que" or "b" and "back", so short and
            // long forms build the same Action.
            Palette.putCommand("set", 17);
            Palette.putCommand("q", 6);
            Palette.putCommand("que", 6);
            Palette.putCommand("g", 9);
            Palette.putCommand("go", 9);
            Palette.putCommand("b", 2);
            Palette.putCommand("back", 2);
            Palette.putCommand("x", 8);
            Palette.putCommand("exit", 8);
            Palette.putCommand("p", 13);
            Palette.putCommand("put", 13);
            Palette.putCommand("puts", 14);
            Palette.putCommand("if", 10);
            Palette.putCommand("platformreq", 12);
            Palette.putCommand("refresh", 15);
            Palette.putCommand("exe", 7);
            Palette.putCommand("isnotempty", 21);
            Palette.putCommand("showme", 22);
            Palette.putCommand("setfont", 23);
        }
        Object action;
        // The name is expanded through VarStore first, so a variable can supply the actual command
        // name.
        String name = VarStore.expand(id);
        action = commandTable.get(name);
        // A known name keeps all parsed arguments in the Action together with its numeric code.
        if (action instanceof Integer)
            return new Action(arguments, ((Integer)action).intValue());
        // A name not in the table but found by lookup under "com" becomes code 7, the same code as
        // "exe", with the name as its only argument.
        if (create(null, "com", 4, name) != null) {
            return new Action(new String[]{name}, 7);
        }
        return null;
    }


    /**
     Creates a form item for a control node whose type is a known one.
     @param node control node
    */
    public FormItem handleRequest(Palette node)
    {   if (-1 != VarStore.indexOfObject(FormItem.typeNames, node.getString(1)))
            return new FormItem(node);
        return null;
    }


    /**
     Initializes a specific object type when loading it from a stream.
     Each registered {@link BaseProtocol BaseProtocol} object is asked
     until one returns a non-null object.
     @param type code byte identifying object type
     @param i stream for further loading of this object instance
     @return freshly initialized object indicated by the specified
             identifier, or null if current protocol handler does not
             recognize this object type
    */
    public Object readObjectInstance(byte type, DataInputStream i)
            throws IOException {
        // Default for handlers without custom types: null sends readObject on to the next handler.
        return null;
    }


    /**
     Writes a specific object instance to a serialized stream.
     @param obj object to write
     @param output stream to write information to
     @return type identification byte reserved for this object type
    */
    public int writeObjectInstance(Object obj, DataOutputStream output) 
            throws IOException
    {
        // Default 0 signals that this handler wrote nothing for the object.
        return 0;
    }
}
