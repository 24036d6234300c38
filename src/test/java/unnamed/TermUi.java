package unnamed;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

import stub.PayServer;

/** Drives the terminal program as its user does (keys to its canvas) and reads what it shows: screen id and texts. */
public class TermUi {
    static final MidletHarness H = MidletHarness.get();

    static DeviceInfo d() {
        return DeviceInfo.instance;
    }

    static int screenId() throws Exception {
        return ((Integer) get(d(), "currentScreen")).intValue();
    }

    static Object get(Object o, String name) throws Exception {
        for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Waits until the screen with this id is shown and (if given) its text holds the words; returns its text. */
    static String waitScreen(final int id, final String... words) throws Exception {
        waitFor(id + " " + java.util.Arrays.toString(words), new Callable() {
            public Object call() throws Exception {
                if (d() == null || screenId() != id || H.current() != d().screen) {
                    return Boolean.FALSE;
                }
                for (int i = 0; i < words.length; i++) {
                    if (shown().indexOf(words[i]) < 0) {
                        return Boolean.FALSE;
                    }
                }
                return Boolean.TRUE;
            }
        });
        return shown();
    }

    static void waitFor(String what, Callable cond) throws Exception {
        try {
            MidletHarness.waitFor(what, cond, 20000);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; shown: " + (d() == null ? "-" : screenId() + " " + shown()));
        }
    }

    /** Presses the keys, each once the "please wait" screen (527) is gone, as a user would. */
    static void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            waitFor("no wait screen", new Callable() {
                public Object call() throws Exception {
                    return Boolean.valueOf(d() == null || screenId() != 527);
                }
            });
            H.key(codes[i]);
        }
    }

    /** Types digits into the focused field, or picks list rows by their digit. */
    static void digits(String s) throws Exception {
        for (int i = 0; i < s.length(); i++) {
            keys(s.charAt(i));
        }
    }

    /** A value the stand-in keeps. */
    static Object stand(String name) throws Exception {
        return get(PayServer.class, name);
    }

    /** Waits until the worker thread has been waiting for a second: no exchange runs. */
    static void workerIdle() throws Exception {
        for (int idle = 0; idle < 5; Thread.sleep(200)) {
            idle = d().thread.getState() == Thread.State.TIMED_WAITING ? idle + 1 : 0;
        }
    }

    /** Waits until the stand-in holds this balance for the agent (2: the terminal's own). */
    static void waitBalance(final String agent, final String amount) throws Exception {
        waitFor("stand-in balance " + agent + " " + amount, new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(new BigDecimal(amount).compareTo((BigDecimal) ((Map) stand("balances")).get(agent)) == 0);
            }
        });
    }

    /** Types the first field and the amount of the open payment form and presses OK. */
    static void fillForm(String account, String amount) throws Exception {
        digits(account);
        keys(-2);
        digits(amount);
        keys(-7);
    }

    /** The focused field of the current form. */
    static NumberField field() {
        Menu m = (Menu) d().screen.currentMenu;
        return (NumberField) m.itemAt(m.selected);
    }

    /** Everything the current screen shows as text: title, items and values, lines and labels. */
    static String shown() throws Exception {
        Widget w = d() == null ? null : d().screen.currentMenu;
        if (w == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(String.valueOf(w.getTitle()));
        if (w instanceof Menu) {
            Vector items = ((Menu) w).items;
            for (int i = 0; i < items.size(); i++) {
                ViewBase v = (ViewBase) items.elementAt(i);
                sb.append('|').append(v.getName());
                if (v instanceof NumberField) {
                    sb.append('=').append(((NumberField) v).getValue());
                }
            }
        } else if (w instanceof NumberedList) {
            ListModel m = ((NumberedList) w).model;
            for (int i = 0; i < m.getCount(); i++) {
                sb.append('|').append(m.getItem(i).getTitle());
            }
        } else if (w instanceof ReportView) {
            ReportView r = (ReportView) w;
            for (int i = 0; i < r.rowCount; i++) {
                sb.append('|').append(r.rowLabels[i]);
                for (int j = 0; j < 10; j++) {
                    sb.append(' ').append(r.cells[i][j]);
                }
            }
        } else if (w instanceof WrappedTextView) {
            WrappedTextView t = (WrappedTextView) w;
            sb.append('|').append(get(w, "text"));
            String[] a = (String[]) get(w, "pendingLines"), b = (String[]) get(w, "pendingLabels");
            for (int i = 0; a != null && i < a.length; i++) {
                sb.append('|').append(a[i]).append(' ').append(b[i]);
            }
            for (int i = 0; t.lines != null && i < t.lines.size(); i++) {
                sb.append(' ').append(t.lines.elementAt(i)).append(t.labels == null ? "" : " " + t.labels.elementAt(i));
            }
        }
        return sb.toString().replaceAll("\\s+", " ");
    }

    /** After the program has ended, starts it again on its record stores, with nothing of its settings left in memory (a new VM). */
    static void restart() throws Exception {
        waitFor("exit", new Callable() {
            public Object call() {
                return Boolean.valueOf(d() == null);
            }
        });
        Field f = JtermitSettings.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        H.restart("ru.drametra.jtermit.JTermit");
    }

    /** Starts the stand-in and the program: the first start opens the registration screen. */
    static void startProgram() throws Exception {
        H.start("ru.drametra.jtermit.JTermit");
        waitScreen(1033);
    }

    /** Fills the registration screen (point 201, login "term" on the multi-tap keys) and presses "register". */
    static void register(String password) throws Exception {
        field().setValue("");
        digits("201");
        keys(-2);
        field().setValue("");
        keys(56, 51, 51, 55, 55, 55, 54, -2);
        field().setValue(password);
        keys(-7);
    }

    /** Registers, chooses no password, passes the first-start time-zone notice: the main menu. */
    static void startRegistered() throws Exception {
        startProgram();
        register("2222");
        waitScreen(1026);
        keys(-7);
        waitFor("main menu or notice", new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(screenId() == 270 || screenId() == 522);
            }
        });
        if (screenId() == 522) {
            keys(-5, -7);
        }
        waitScreen(270);
    }
}
