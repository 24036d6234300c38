package unnamed;

import java.util.Vector;
import java.util.concurrent.Callable;

/** Drives mob2.App as its user does: an item's action run on the program's worker thread, list entries picked, keys typed. */
final class Mob {
    /** The stand-in and the MIDlet started; the first-run page's app password (4321) saved with the left soft key. */
    static void start() throws Exception {
        MidletHarness.get().start("mob2.App");
        MidletHarness.waitFor("first-run password page", MobStartTest.page("settings.password.main"), 20000);
        VarStore.setObject("npwd", "4321");
        MidletHarness.get().key(-6);
        waitPage("mainmenu");
    }

    /** Waits until the program's canvas has left the display. */
    static void waitExit() throws Exception {
        waitFor("exit", new Callable() {
            public Object call() {
                return Boolean.valueOf(MidletHarness.get().current() != Controller.instance);
            }
        });
    }

    /** The main menu's Exit, then the program started again on its record stores: its password page. */
    static void restart() throws Exception {
        run("q;go(mainmenu)");
        TaskQueue.dispatch("qs;x");
        waitExit();
        Controller.running = true; // as in a new VM
        MidletHarness.get().restart("mob2.App");
        MidletHarness.waitFor("password page", MobStartTest.page("checkPass.main"), 20000);
    }

    /** The login page filled in and its soft key (regme) run. */
    static void login(String password) throws Exception {
        run("go(login)");
        VarStore.setObject("!trm", "101");
        VarStore.setObject("!login", "mob");
        VarStore.setObject("pwd", password);
        run("regme");
    }

    /** Waits until the login's catalogue chain has stored the groups, its last step before the balance. */
    static void waitCatalogue() throws Exception {
        MidletHarness.waitFor("catalogue", new Callable() {
            public Object call() {
                return Boolean.valueOf(Session.getInstance().groups.size() > 0 && VarStore.getBoolean("*mustWork"));
            }
        }, 30000);
    }

    /** Runs r on the worker thread as a key press would (input time marked), then waits for one more pass. */
    static void inWorker(final Runnable r) throws Exception {
        final boolean[] done = {false};
        TaskQueue.dispatch(new Action() {
            public boolean execute() {
                Controller.instance.markInput();
                r.run();
                TaskQueue.dispatch(new Action() {
                    public boolean execute() {
                        synchronized (done) {
                            done[0] = true;
                        }
                        return true;
                    }
                });
                return true;
            }
        });
        MidletHarness.waitFor("worker pass", new Callable() {
            public Object call() {
                synchronized (done) {
                    return Boolean.valueOf(done[0]);
                }
            }
        }, 10000);
    }

    /** An item's action (a=, soft key com) as selecting it runs it. */
    static void run(final String script) throws Exception {
        inWorker(new Runnable() {
            public void run() {
                TaskQueue.dispatch(script);
            }
        });
    }

    /** The entry of a list var with this id, focused (#cid, #text) and selected. */
    static void pick(String list, final String id) throws Exception {
        final FormItem f = item(list, id);
        inWorker(new Runnable() {
            public void run() {
                VarStore.setObject("#cid", f.getString(4));
                VarStore.setObject("#text", f.getString(8));
                TaskQueue.dispatch(f.getValue(11));
            }
        });
    }

    /** Keys typed into an input item, then fire to leave editing. */
    static void type(final FormItem f, final String keys) throws Exception {
        inWorker(new Runnable() {
            public void run() {
                for (int i = 0; i < keys.length(); i++) {
                    f.handleKeyPress(keys.charAt(i));
                }
                f.handleKeyPress(5);
            }
        });
    }

    static FormItem item(String list, String id) {
        Vector v = (Vector) VarStore.getObject(list);
        for (int i = 0; v != null && i < v.size(); i++) {
            FormItem f = (FormItem) v.elementAt(i);
            if (id.equals(f.getString(4))) {
                return f;
            }
        }
        throw new AssertionError("no entry " + id + " in " + list);
    }

    /** The texts of a list var's entries as shown (vars expanded), one per line. */
    static String texts(String list) {
        Vector v = (Vector) VarStore.getObject(list);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; v != null && i < v.size(); i++) {
            sb.append(VarStore.expand(String.valueOf(((FormItem) v.elementAt(i)).getString(8)))).append('\n');
        }
        return sb.toString();
    }

    /** The message box text as shown. */
    static String msg() {
        return VarStore.expand(String.valueOf(VarStore.getStringValue("msg")));
    }

    static void waitPage(String id) throws Exception {
        MidletHarness.waitFor("page " + id, MobStartTest.page(id), 10000);
    }

    static void waitFor(String what, Callable cond) throws Exception {
        MidletHarness.waitFor(what, cond, 20000);
    }
}
