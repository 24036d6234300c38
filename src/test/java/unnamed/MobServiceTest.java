/*
 * Drives the running app through its non-payment jobs in MD5 login mode, one JUnit test per job.
 * The tests run in name order and share one app instance, so each starts on the page and data the
 * previous one left. For example, e ends on the form that f fills, and the payment log grows to
 * one, two, then three archived entries across h, i and ic. Commands go through Mob.run as
 * semicolon-separated steps, and the waitPage/waitFor calls poll until the UI or store reaches the
 * expected state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** mob2.App's other jobs in MD5 mode (s2062): login, news, messages, groups, online-checked pages, push, agents, settings, passwords, PIN users, language, update, wipe. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MobServiceTest {
    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the whole class; the mode switch is set right after start and before any
        // login, so test b's login already uses MD5.
        Mob.start();
        VarStore.setObject("s2062", "true");
    }

    /**
     * Condition for Mob.waitFor. It is true only when the payment log holds exactly count entries
     * and every one has status 81. For count 2 with one entry still pending, the result is false
     * and polling goes on. The loop uses &= so every entry is checked.
     */
    private static Callable archived(final int count) {
        return new Callable() {
            public Object call() {
                Transaction[] all = PaymentLog.getInstance().all();
                boolean done = all.length == count;
                for (int i = 0; i < all.length; i++) {
                    done &= all[i].status == 81;
                }
                return Boolean.valueOf(done);
            }
        };
    }

    /**
     * First in name order, so this runs before any successful login. The server's refusal text is
     * shown with its error code.
     */
    @Test
    public void a_wrongPasswordShowsTheServersAnswer() throws Exception {
        Mob.login("9999");
        Mob.waitPage("msgbox");
        assertEquals("Error #150: Login failed", Mob.msg());
    }

    /**
     * Relies on a_ having run first. The regex allows exactly one line: an hh:mm:ss time, the
     * reason, and count 1, ending in a newline.
     */
    @Test
    public void ab_errorHistoryListsTheFailure() throws Exception {
        Mob.run("q;go(mainmenu);go(settings);eh;go(errlist)");
        Mob.waitPage("errlist");
        assertTrue(Mob.texts("dataVector"), Mob.texts("dataVector").matches("\\d\\d:\\d\\d:\\d\\d Login failed \\(count 1\\)\n"));
    }

    /**
     * The store keeps the MD5 hex of the password, not the password itself. The balance is shown
     * with a space as thousands separator and two decimals; later tests subtract from this 10
     * 000.00.
     */
    @Test
    public void b_md5LoginLoadsTheCatalogue() throws Exception {
        Mob.login("1111");
        Mob.waitCatalogue();
        Mob.waitPage("mainmenu");
        assertEquals(Md5.md5Hex("1111"), VarStore.getStringValue("!pwd"));
        assertEquals("10 000.00", VarStore.getStringValue("*bal"));
    }

    @Test
    public void c_newsShowsTodaysNews() throws Exception {
        // force(go(news)) opens the page before getnews asks the server. The wait then polls the
        // page text until the day's item appears.
        Mob.run("force(go(news));getnews");
        Mob.waitFor("news", new Callable() {
            public Object call() {
                return Boolean.valueOf(Mob.texts("news").contains("Today\nService works as usual."));
            }
        });
        Mob.waitPage("news");
    }

    @Test
    public void d_newMessagesAreFetched() throws Exception {
        // Returns to the main menu first, so checkmes runs from there.
        Mob.run("q;go(mainmenu)");
        Mob.run("checkmes");
        Mob.waitFor("message", new Callable() {
            public Object call() {
                // The fetch is taken as done once the stored last message id reaches 1.
                return Boolean.valueOf(VarStore.getLongVar("*lastmsgid") == 1);
            }
        });
        Mob.waitPage("msgbox");
        assertEquals("New messages received", Mob.msg());
    }

    @Test
    public void e_groupsLeadToTheProviderWhoseMessageIsShown() throws Exception {
        // Groups must be turned on before grpselect, or the groups page has no lists to walk.
        VarStore.setBoolean("*use_groups", true);
        Mob.run("q;go(mainmenu);grpselect(1);go(groups)");
        Mob.waitPage("groups");
        assertEquals("Mobile phones\nUtilities\n", Mob.texts("grpform"));
        // Picking 20 and then 21 walks two levels down to a provider list. grpback goes up one
        // level to the subgroup list, and 21 with 200 then reaches the provider.
        Mob.pick("grpform", "20");
        Mob.pick("grpform", "21");
        assertEquals("Power Co\n", Mob.texts("grpform"));
        Mob.run("grpback");
        assertEquals("Electricity\n", Mob.texts("grpform"));
        Mob.pick("grpform", "21");
        Mob.pick("grpform", "200");
        Mob.waitPage("msgbox");
        assertTrue(Mob.msg(), Mob.msg().endsWith("Have the contract number at hand.\n"));
        // Closing the provider's message opens its first form, xform1, which f_ continues from.
        Mob.run("b");
        Mob.waitPage("xform1");
    }

    @Test
    public void f_onlinePageIsCheckedByTheServer() throws Exception {
        // The same field object is typed into twice. The second entry adds to the first, so the
        // account checked and kept is 123456, as the requisites assertion shows.
        FormItem account = Mob.item("xpanel1", "account");
        Mob.type(account, "123");
        Mob.run("cmdnext");
        Mob.waitPage("msgbox");
        // A refused online check shows the fixed prefix first and the server's reason last.
        assertTrue(Mob.msg(), Mob.msg().startsWith("Requisites check failed"));
        assertTrue(Mob.msg(), Mob.msg().endsWith("Account number does not fit the provider"));
        Mob.run("b");
        Mob.type(account, "456");
        Mob.run("cmdnext");
        Mob.waitPage("xform2");
        assertEquals("I. Petrov", VarStore.getStringValue("disp_customer")); // the server's extras fill the next page
        Mob.run("cmdnext");
        Mob.waitPage("newPaymentParams");
        assertEquals("123456\n", Mob.texts("requisitesNPP"));
    }

    @Test
    public void g_feeIsAddedToTheCreditedAmount() throws Exception {
        // Entering 10 as the credited amount fills in the fee and the total: 10 + 5.00 fee =
        // 15.00.
        Mob.type(ClientProtocol.getSuminput("summ_to"), "10");
        assertEquals("5.00", VarStore.getStringValue("cview"));
        assertEquals("15.00", VarStore.getStringValue("summ"));
    }

    @Test
    public void h_pushBringsThePaymentStatus() throws Exception {
        VarStore.setObject("s2037", "0"); // no periodic status poll: the status can only come by push (s2068)
        Mob.run("refreshsettings");
        // Starts the payment prepared by f_ and g_, then confirms it from the requisites page.
        Mob.run("paycheck(x)");
        Mob.waitPage("PaymentRequisites");
        Mob.run("$pr2$");
        // Waits first for the payment to be archived, then for the push marker in the controller
        // cache.
        Mob.waitFor("payment done", archived(1));
        Mob.waitFor("pushed status", new Callable() {
            public Object call() {
                return Boolean.valueOf("status".equals(Controller.cache.get("push")));
            }
        });
    }

    @Test
    public void i_transferToASubAgent() throws Exception {
        Mob.run("q;go(mainmenu);go(transfer)");
        // getagents loads the sub-agent list from the server. Picking id 11 selects Shop North and
        // sets sub_id.
        Mob.run("getagents");
        Mob.waitPage("selectAgent");
        assertEquals("Shop North\nShop South\n", Mob.texts("sub_ui"));
        Mob.pick("sub_ui", "11");
        Mob.waitPage("transfer");
        assertEquals("11", VarStore.getStringValue("sub_id"));
        // Amount and comment are set directly in the store before transfer_go sends the transfer.
        VarStore.setObject("sub_sum", "30.00");
        VarStore.setObject("sub_com", "stock");
        Mob.run("transfer_go;q;go(mainmenu)");
        Mob.waitFor("transfer done", archived(2));
        Transaction[] all = PaymentLog.getInstance().all();
        Mob.run("go(reports);rs;go(statusReport)");
        // The log now holds the payment from h_ and this transfer. The index picks whichever of
        // the first two entries is not the Payment, so the report opens the transfer.
        Mob.pick("dataVector", String.valueOf(all[all[0] instanceof Payment ? 1 : 0].getTimestamp()));
        Mob.waitPage("msgbox");
        assertTrue(Mob.msg(), Mob.msg().startsWith("Agent ID: 11\nAgent: Shop North\n"));
        Mob.run("q;go(mainmenu);balance(show)");
        Mob.waitPage("msgbox");
        assertTrue(Mob.msg(), Mob.msg().startsWith("Balance: 9 955.00 RUB")); // 10 000 - 15 paid - 30 sent
    }

    @Test
    public void ia_clearEmptiesAList() throws Exception {
        // clear(sub_ui) leaves the list with no text at all, not even a newline.
        Mob.run("clear(sub_ui)");
        assertEquals("", Mob.texts("sub_ui"));
    }

    @Test
    public void ib_agentListIsBuiltFromTheStoredAgents() throws Exception {
        Mob.run("q;go(mainmenu);go(transfer)");
        // sublist rebuilds the list without getagents, so the two names come from agents stored by
        // i_, after ia_ emptied the list.
        Mob.run("sublist;go(selectAgent)");
        Mob.waitPage("selectAgent");
        assertEquals("Shop North\nShop South\n", Mob.texts("sub_ui"));
    }

    @Test
    public void ic_chargeFromASubAgentKeepsItsSign() throws Exception {
        Mob.run("q;go(mainmenu);go(transfer)");
        VarStore.setObject("sub_id", "11");
        // A negative sum makes this a charge from the sub-agent rather than a transfer to it.
        VarStore.setObject("sub_sum", "-5.00");
        VarStore.setObject("sub_com", "back");
        Mob.run("transfer_go;q;go(mainmenu)");
        Mob.waitFor("charge done", archived(3));
        Transaction[] all = PaymentLog.getInstance().all();
        String charged = null;
        // Finds the entry by its comment. If several match, the last one wins; if none match,
        // charged stays null and the assertion fails.
        for (int i = 0; i < all.length; i++) {
            if ("back".equals(all[i].getComment())) {
                charged = all[i].amountText;
            }
        }
        assertEquals("-5.00", charged); // sent as a charge, kept as one
    }

    @Test
    public void j_settingsAreApplied() throws Exception {
        Mob.run("q;go(mainmenu);go(settings);go(options)");
        // A loose zone form is set, and refreshsettings rewrites it: GMT+5 becomes +05:00.
        // SyncTask's offset gets the same text.
        VarStore.setObject("*gmt", "GMT+5");
        Mob.run("refreshsettings;q;go(mainmenu)");
        assertEquals("+05:00", VarStore.getStringValue("*gmt"));
        assertEquals("GMT+05:00", "GMT" + SyncTask.timezoneOffset);
    }

    @Test
    public void ja_memoryInfoIsTakenAnew() throws Exception {
        VarStore.setObject("freemem", null); // the start's figure dropped: the page shows lm's
        Mob.run("q;go(mainmenu);go(settings);lm;go(meminfo)");
        Mob.waitPage("meminfo");
        // Only digits may appear, so null or the text "null" fails.
        assertTrue(String.valueOf(VarStore.getObject("freemem")).matches("\\d+"));
    }

    @Test
    public void jb_cancelEndsARequestTheServerLeavesUnanswered() throws Exception {
        // Port 0 makes the system choose a free loopback port. The listener accepts the connection
        // but never answers.
        ServerSocket mute = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        String hosts = VarStore.getStringValue("s2012");
        // Points requests at the mute listener; the saved host list is put back at the end and
        // applied with refreshsettings.
        VarStore.setObject("s2012", "127.0.0.1:" + mute.getLocalPort() + "/pay");
        Mob.run("refreshsettings;q;go(mainmenu)");
        Mob.run("balance(show)");
        Mob.waitPage("splash");
        // accept waits at most 10 s for the app's connection. After that the held socket keeps the
        // request open until Cancel ends it.
        mute.setSoTimeout(10000);
        Socket held = mute.accept();
        MidletHarness.get().key(-7); // Cancel
        Mob.waitFor("request ended", new Callable() { // before its 30 s timeout
            public Object call() {
                return Boolean.valueOf("Error #1056: No response from the server".equals(Mob.msg()));
            }
        });
        held.close();
        mute.close();
        VarStore.setObject("s2012", hosts);
        Mob.run("refreshsettings;q;go(mainmenu)");
    }

    @Test
    public void jc_aRequestAfterAFailureGoesToTheNextServer() throws Exception {
        // Opening and closing a socket yields a port with no listener, so a connection to it is
        // refused at once.
        ServerSocket dead = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        dead.close();
        String hosts = VarStore.getStringValue("s2012");
        // The dead address goes first in the list, ahead of the saved hosts. After the first
        // request fails, the next request uses the following host.
        VarStore.setObject("s2012", "127.0.0.1:" + dead.getLocalPort() + "/pay," + hosts);
        Mob.run("refreshsettings;q;go(mainmenu)");
        Mob.run("balance(show)");
        Mob.waitFor("first server refused", new Callable() {
            public Object call() {
                return Boolean.valueOf("Error #1056: No response from the server".equals(Mob.msg()));
            }
        });
        Mob.run("q;go(mainmenu);balance(show)");
        Mob.waitFor("second server answered", new Callable() {
            public Object call() {
                return Boolean.valueOf(String.valueOf(Mob.msg()).startsWith("Balance: "));
            }
        });
        VarStore.setObject("s2012", hosts);
        Mob.run("refreshsettings;q;go(mainmenu)");
    }

    @Test
    public void k_appPasswordIsChangedInSettings() throws Exception {
        Mob.run("go(settings);go(settings.password)");
        VarStore.setObject("npwd", "5678");
        // $npwd$ expands to the entered value before setmainpass runs. put(npwd,null) then clears
        // the entry. The new password 5678 is used again by la_.
        Mob.run("setmainpass($npwd$);put(npwd,null)");
        Mob.waitPage("mainmenu");
        assertEquals("5678", VarStore.getStringValue("*apppwd"));
    }

    @Test
    public void l_pinUserIsAddedAndOpensTheProgramAfterARestart() throws Exception {
        MidletHarness h = MidletHarness.get();
        Mob.run("go(settings)");
        h.key(-2);
        h.key(-2);
        h.key(-5); // the third entry: Users (s2075)
        Mob.waitPage("auths");
        // Filling aname and apin and running editauth(new) adds Ann above the Add user row.
        Mob.pick("auths", "addauth");
        Mob.waitPage("addAuth");
        VarStore.setObject("aname", "Ann");
        VarStore.setObject("apin", "77");
        Mob.run("editauth(new)");
        assertEquals("Ann\nAdd user\n", Mob.texts("auths"));
        Mob.restart();
        // The stored PIN is 77, so a single 7 is refused. The second -6 leaves the message and
        // returns to the PIN page.
        h.key('7'); // a mistake
        h.key(-6);
        Mob.waitPage("msgbox");
        assertEquals("Wrong password", Mob.msg());
        h.key(-6);
        Mob.waitPage("checkPass.main");
        h.key('7');
        h.key('7');
        h.key(-6);
        Mob.waitPage("mainmenu");
        // The PIN logs in Ann, not the main user.
        assertEquals("false", VarStore.getStringValue("mainuser"));
        assertEquals("Ann", AuthSession.getCurrent().getUserName());
    }

    @Test
    public void la_languageIsChosenAndKeptAfterARestart() throws Exception {
        Mob.restart();
        VarStore.setObject("ppwd", "5678"); // the app password: the main user
        MidletHarness.get().key(-6);
        Mob.waitPage("mainmenu");
        Mob.run("go(language)");
        // After key -5 the Russian texts are in effect. The checks after the restart show the
        // choice survives it.
        assertEquals("Русский\nEnglish\n", Mob.texts("langs"));
        MidletHarness.get().key(-5);
        Mob.waitPage("mainmenu");
        assertEquals("Новый платёж", VarStore.expand("$s401$"));
        Mob.run("go(settings.password)");
        MidletHarness.get().key('1');
        // Typing one digit into the password field brings up the field's own right soft key, now
        // in the chosen language.
        assertEquals("Стереть", VarStore.getStringValue("#right")); // the text field's right soft key
        Mob.restart();
        assertEquals("Пароль или PIN:", VarStore.expand("$s489$"));
        VarStore.setObject("ppwd", "5678");
        MidletHarness.get().key(-6);
        Mob.waitPage("mainmenu");
    }

    @Test
    public void m_updateOffersTheNewerVersion() throws Exception {
        // The confirm page appears with the download address taken from the update answer.
        Mob.run("updateapp");
        Mob.waitPage("updateAppConfirm");
        assertEquals("http://127.0.0.1:8077/suite.jar", VarStore.getStringValue("updatewap"));
    }

    @Test
    public void n_wipeClearsEverythingAndExits() throws Exception {
        Mob.run("q;go(mainmenu);go(settings);go(wipe)");
        // Runs last by name. clearauth is dispatched directly instead of through a key on the wipe
        // page.
        TaskQueue.dispatch("clearauth");
        Mob.waitExit();
        // Only the two record stores vars2 and vars remain, in this order. The login and balance
        // values are gone from the store.
        assertEquals("[vars2, vars]", java.util.Arrays.toString(RecordStore.listRecordStores()));
        assertNull(VarStore.getObject("!login"));
        assertNull(VarStore.getObject("*bal"));
    }
}
