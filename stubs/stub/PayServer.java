/*
 * A local stand-in for the payment server, for development and tests only: it is not the real
 * server. It listens on 127.0.0.1 (port: first argument or -Dstub.port, default 8077) and answers
 * the XML requests of both programs of the suite (POST to any path), the JAD of the update checks
 * (GET of any path ending in .jad, also when reached as an HTTP proxy) and mob2's push stream
 * (POST /push). Providers, logins and other fixed data come from stubs/paydata.xml (-Dstub.data);
 * payments, balances, keys and statuses are kept in memory, computed from the requests.
 * Start: java stubs/stub/PayServer.java [port]     In tests: PayServer.start(port) / PayServer.stop()
 */
package stub;

import java.io.*;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.*;
import java.util.zip.GZIPOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public final class PayServer {
    // result codes; their texts are the data file's getResultCodes
    static final int BAD_ACCOUNT = 4, NO_PROVIDER = 5, BAD_AMOUNT = 6, NO_MONEY = 7, NOT_FOUND = 8,
            NO_CANCEL = 9, NO_AGENT = 10, BAD_LOGIN = 150, BAD_SIGN = 151, DENIED = 152, BAD_REQUEST = 202;
    static final int PENDING = 0, DONE = 1, FAILED = 2; // payment states, sent as the terminal's numbers
    static final int PAGE = 30; // rows of a paged list when the request names no range
    static final String TRANSFER = "7"; // provider id of transfers to agents
    static final Set<String> METHODS = new HashSet<>(Arrays.asList("getBalance", "getAgents", "getResultCodes",
            "getCommissions", "getCommissionProfiles", "getNews", "getUIProviders", "getUIGroups", "getGroups",
            "getLastIds", "addOfflinePayment", "checkPaymentRequisites", "getPaymentStatus", "cancelPayment",
            "transferFunds", "getPayments", "getStatistics", "setPublicKey", "checkMessages", "getMessages"));

    static final class Pay {
        String trm, agent, id, prv, account, comment, receipt;
        BigDecimal from, to;
        int state, result;
        long uid, cancelUid = -1, time;
    }

    private static ServerSocket server;
    private static Element data;
    private static final Set<Socket> sockets = new HashSet<>();
    private static final List<Pay> pays = new ArrayList<>();
    private static final Map<String, BigDecimal> balances = new HashMap<>();
    private static final Map<String, PublicKey> keys = new HashMap<>();
    private static final Map<String, List<Element>> queries = new HashMap<>();
    private static final Map<String, Long> seenMessages = new HashMap<>();
    private static final Map<String, List<OutputStream>> pushes = new HashMap<>();
    private static long sequence;
    private static TimeZone zone; // the zone the request's client names: its dates are read and written in it

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 8077));
        System.out.println("Payment server stand-in on 127.0.0.1:" + server.getLocalPort());
        Thread.currentThread().join();
    }

    /** Loads the data afresh, listens on 127.0.0.1:port (0: any free port) and returns the port. */
    public static synchronized int start(int port) throws Exception {
        stop();
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(System.getProperty("stub.data", "stubs/paydata.xml")));
        data = doc.getDocumentElement();
        compact(data);
        pays.clear(); balances.clear(); keys.clear(); queries.clear(); seenMessages.clear(); pushes.clear();
        String today = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00").format(new Date());
        for (Element n : children(first(data, "getNews"), null)) if (!n.hasAttribute("news_date")) n.setAttribute("news_date", today);
        for (Element a : children(data, "agent")) balances.put(a.getAttribute("id"), money(a.getAttribute("balance")));
        final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        server = ss;
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    synchronized (sockets) { sockets.add(s); }
                    Thread c = new Thread(() -> serve(s), "stub-conn");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) { // closed by stop()
                }
            }
        }, "stub-accept");
        t.setDaemon(true);
        t.start();
        return ss.getLocalPort();
    }

    /** Closes the listening socket and every open connection. */
    public static synchronized void stop() throws IOException {
        if (server != null) server.close();
        server = null;
        synchronized (sockets) {
            for (Socket s : sockets) s.close();
            sockets.clear();
        }
    }

    // ---- HTTP ----

    private static void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            for (String line; (line = readLine(in)) != null; ) {
                if (line.isEmpty()) continue; // an idle kept-alive connection just waits here
                String[] first = line.split(" ");
                Map<String, String> headers = new HashMap<>();
                for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                    int colon = h.indexOf(':');
                    if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                }
                byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
                new DataInputStream(in).readFully(body);
                String path = first.length > 1 ? first[1].replaceFirst("^[a-zA-Z]+://[^/]*", "") : "";
                String version = first.length > 2 ? first[2] : "HTTP/1.0";
                if (path.endsWith("/push")) {
                    push(body, headers, in, out);
                    return;
                }
                boolean close = version.equals("HTTP/1.0") ? !"keep-alive".equalsIgnoreCase(headers.get("connection"))
                        : "close".equalsIgnoreCase(headers.get("connection"));
                String status = "200 OK", type = "text/xml; charset=utf-8";
                byte[] reply;
                if ("POST".equals(first[0])) {
                    reply = api(body, headers).getBytes(StandardCharsets.UTF_8);
                } else if (path.endsWith(".jad")) {
                    type = "text/vnd.sun.j2me.app-descriptor";
                    reply = ("MIDlet-Name: Suite\r\nMIDlet-Vendor: unnamed\r\nMIDlet-Version: " + data.getAttribute("version")
                            + "\r\nMIDlet-Jar-URL: suite.jar\r\n").getBytes(StandardCharsets.UTF_8);
                } else {
                    status = "404 Not Found";
                    type = "text/plain";
                    reply = "not found\n".getBytes(StandardCharsets.UTF_8);
                }
                // the header name as mob2 finds it: it looks for "encod" in the key
                boolean gzip = type.startsWith("text/xml") && headers.getOrDefault("accept-encoding", "").contains("gzip");
                if (gzip) {
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    try (GZIPOutputStream z = new GZIPOutputStream(zipped)) { z.write(reply); }
                    reply = zipped.toByteArray();
                }
                out.write((version + " " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + reply.length
                        + (gzip ? "\r\nContent-encoding: gzip" : "") + (close ? "\r\nConnection: close" : "") + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                out.write(reply);
                out.flush();
                if (close) return;
            }
        } catch (IOException | RuntimeException e) { // the caller went away or sent garbage
        } finally {
            synchronized (sockets) { sockets.remove(socket); }
            try { socket.close(); } catch (IOException e) { }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c == -1) return sb.length() == 0 ? null : sb.toString();
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    /** mob2's push: an ack, then one JSON object per status change of the terminal's payments, until it hangs up. */
    private static void push(byte[] body, Map<String, String> headers, InputStream in, OutputStream out) throws IOException {
        Element[] caller = new Element[1];
        int result;
        synchronized (PayServer.class) {
            result = check(parse(body), body, headers, caller);
        }
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nConnection: close\r\n\r\n{\"type\":0,\"result\":"
                + result + "}").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        if (result != 0) return;
        String trm = caller[0].getAttribute("id");
        synchronized (PayServer.class) {
            pushes.computeIfAbsent(trm, k -> new ArrayList<>()).add(out);
            for (Pay p : pays) if (p.trm.equals(trm)) processLater(p);
        }
        try {
            while (in.read() != -1) { }
        } finally {
            synchronized (PayServer.class) { pushes.get(trm).remove(out); }
        }
    }

    /** While its terminal listens on /push, a pending payment is processed a moment later and its status pushed. */
    private static void processLater(Pay p) {
        if (p.state != PENDING || pushes.getOrDefault(p.trm, Collections.emptyList()).isEmpty()) return;
        Thread t = new Thread(() -> {
            try { Thread.sleep(500); } catch (InterruptedException e) { return; }
            synchronized (PayServer.class) { if (p.state == PENDING) { p.state = DONE; notify(p); } }
        });
        t.setDaemon(true);
        t.start();
    }

    private static void notify(Pay p) {
        List<OutputStream> outs = pushes.getOrDefault(p.trm, Collections.emptyList());
        for (OutputStream out : new ArrayList<>(outs)) {
            try {
                out.write(("{\"type\":1,\"status\":" + status(p) + ",\"result\":" + p.result + ",\"txn\":" + p.id
                        + ",\"trm\":" + p.trm + "}").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } catch (IOException e) {
                outs.remove(out);
            }
        }
    }

    // ---- requests ----

    private static synchronized String api(byte[] body, Map<String, String> headers) {
        Document req = parse(body);
        Document res = newDocument();
        Element response = (Element) res.appendChild(res.createElement("response"));
        Element[] caller = new Element[1];
        int result = check(req, body, headers, caller);
        response.setAttribute("result", String.valueOf(result));
        if (result == 0) {
            Element root = req.getDocumentElement();
            String tz = first(root, "client").getAttribute("timezone");
            zone = tz.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(tz);
            NodeList all = root.getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                Element m = (Element) all.item(i);
                if (!METHODS.contains(m.getTagName())) continue;
                Node into = response;
                if (m.getParentNode() != root) into = response.appendChild(res.createElement(((Element) m.getParentNode()).getTagName()));
                Element a = (Element) into.appendChild(res.createElement(m.getTagName()));
                int code;
                try {
                    code = method(m, a, caller[0]);
                } catch (RuntimeException e) {
                    code = BAD_REQUEST;
                }
                a.setAttribute("result", String.valueOf(code));
            }
        }
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(res), new StreamResult(w));
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + w;
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Checks the caller as the server does: MD5 password hash (auth element or header) or the stored RSA key. */
    private static int check(Document req, byte[] body, Map<String, String> headers, Element[] caller) {
        if (req == null) return BAD_REQUEST;
        Element root = req.getDocumentElement();
        Element auth = first(root, "auth");
        String login = auth != null ? auth.getAttribute("login") : headers.get("x-digital-sign-login");
        Element t = null;
        for (Element e : children(data, "terminal")) if (e.getAttribute("login").equals(login)) t = e;
        if (t == null) return BAD_LOGIN;
        String md5 = md5(t.getAttribute("password"));
        if (auth != null || "MD5".equalsIgnoreCase(headers.get("x-digital-sign-alg"))) {
            if (!md5.equalsIgnoreCase(auth != null ? auth.getAttribute("sign") : headers.get("x-digital-sign"))) return BAD_LOGIN;
        } else if (!verify(keys.get(login), body, headers.get("x-digital-sign"))) {
            return BAD_SIGN;
        }
        Element client = first(root, "client");
        if (client == null || !t.getAttribute("id").equals(client.getAttribute("terminal"))) return DENIED;
        caller[0] = t;
        return 0;
    }

    private static boolean verify(PublicKey key, byte[] body, String sign) {
        if (key == null || sign == null) return false;
        try {
            byte[] s = Base64.getMimeDecoder().decode(sign);
            int n = (((RSAPublicKey) key).getModulus().bitLength() + 7) / 8;
            if (s.length < n) { // the client does not pad a short signature
                byte[] padded = new byte[n];
                System.arraycopy(s, 0, padded, n - s.length, s.length);
                s = padded;
            }
            Signature v = Signature.getInstance("MD5withRSA");
            v.initVerify(key);
            v.update(body);
            return v.verify(s);
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    private static int method(Element m, Element a, Element t) {
        String trm = t.getAttribute("id"), agent = t.getAttribute("agent");
        List<Element> rows = new ArrayList<>();
        switch (m.getTagName()) {
            case "getBalance": {
                BigDecimal tree = balances.get(agent);
                for (Element sub : subAgents(agent)) tree = tree.add(balances.get(sub.getAttribute("id")));
                text(a, "balance", fmt(balances.get(agent)));
                text(a, "overdraft", fmt(money(byId("agent", agent).getAttribute("overdraft"))));
                text(a, "tree-balance", fmt(tree));
                return 0;
            }
            case "getAgents":
                for (Element sub : subAgents(agent)) add(a, "row", "agt_id", sub.getAttribute("id"), "agt_name", sub.getAttribute("name"));
                return 0;
            case "getResultCodes": case "getCommissions": case "getCommissionProfiles":
                return list(m, a, children(first(data, m.getTagName()), null));
            case "getNews": {
                String idFrom = param(m, "id-from"), dateFrom = param(m, "date-from");
                for (Element n : children(first(data, "getNews"), null)) {
                    if (!idFrom.isEmpty() && Long.parseLong(n.getAttribute("news_id")) <= Long.parseLong(idFrom)) continue;
                    if (!dateFrom.isEmpty() && n.getAttribute("news_date").compareTo(day(dateFrom, false)) < 0) continue;
                    rows.add(n);
                }
                return list(m, a, rows);
            }
            case "getUIProviders":
                for (Element p : children(data, "provider")) {
                    Element c = (Element) p.cloneNode(true);
                    for (Element x : children(c, "extras")) c.removeChild(x);
                    Element in = first(first(data, "groups"), "provider", "id", p.getAttribute("id"));
                    if (in != null && !c.hasAttribute("grpId")) c.setAttribute("grpId", ((Element) in.getParentNode()).getAttribute("id"));
                    rows.add(c);
                }
                return list(m, a, rows);
            case "getUIGroups":
                return list(m, a, children(first(data, "groups"), null));
            case "getGroups": {
                NodeList groups = first(data, "groups").getElementsByTagName("group");
                for (int i = 0; i < groups.getLength(); i++) {
                    Element g = (Element) groups.item(i), parent = (Element) g.getParentNode();
                    add(a, "group", "id", g.getAttribute("id"), "name", g.getAttribute("name"), "orderId", g.getAttribute("orderId"),
                            "parentId", parent.getAttribute("id").isEmpty() ? "0" : parent.getAttribute("id"));
                }
                return 0;
            }
            case "getLastIds": {
                Pay last = null;
                for (Pay p : pays) if (p.trm.equals(trm)) last = p;
                add(a, "last-payment", "id", last == null ? "0" : last.id, "receipt-number", last == null ? "0" : last.receipt);
                return 0;
            }
            case "addOfflinePayment": case "checkPaymentRequisites":
                for (Element p : all(m, "payment")) {
                    Pay pay = read(p, trm, agent), known = find(trm, pay.id);
                    Element prv = byId("provider", pay.prv);
                    pay.result = fits(prv, pay);
                    if (m.getTagName().startsWith("check")) {
                        pay.state = pay.result == 0 ? PENDING : FAILED;
                        Element e = payment(a, pay);
                        if (pay.result == 0) for (Element x : children(prv, "extras")) e.appendChild(a.getOwnerDocument().importNode(x, true));
                        continue;
                    }
                    if (known == null) {
                        if (pay.result == 0 && balances.get(agent).add(money(byId("agent", agent).getAttribute("overdraft"))).compareTo(pay.from) < 0) pay.result = NO_MONEY;
                        pay.state = pay.result == 0 ? PENDING : FAILED;
                        if (pay.result == 0) balances.put(agent, balances.get(agent).subtract(pay.from));
                        store(pay);
                    }
                    payment(a, known == null ? pay : known);
                }
                return 0;
            case "transferFunds":
                for (Element p : all(m, "payment")) {
                    Pay pay = read(p, trm, agent), known = find(trm, pay.id);
                    if (known == null) {
                        String to = p.getAttribute("agent");
                        Element sub = byId("agent", to);
                        boolean charge = p.hasAttribute("charge") && !p.hasAttribute("enroll");
                        pay.from = pay.to = money(p.getAttribute(charge ? "charge" : "enroll"));
                        pay.prv = TRANSFER;
                        pay.account = to;
                        String payer = charge ? to : agent, payee = charge ? agent : to;
                        if (sub == null || !agent.equals(sub.getAttribute("parent"))) pay.result = NO_AGENT;
                        else if (balances.get(payer).add(money(byId("agent", payer).getAttribute("overdraft"))).compareTo(pay.from) < 0) pay.result = NO_MONEY;
                        pay.state = pay.result == 0 ? DONE : FAILED;
                        if (pay.result == 0) {
                            balances.put(payer, balances.get(payer).subtract(pay.from));
                            balances.put(payee, balances.get(payee).add(pay.from));
                        }
                        store(pay);
                    }
                    payment(a, known == null ? pay : known);
                }
                return 0;
            case "getPaymentStatus":
                for (Element p : all(m, "payment")) {
                    Pay known = find(trm, p.getAttribute("id"));
                    if (known == null) {
                        Pay none = read(p, trm, agent);
                        none.result = NOT_FOUND;
                        none.state = FAILED;
                        payment(a, none);
                        continue;
                    }
                    if (known.state == PENDING) {
                        known.state = DONE;
                        notify(known);
                    }
                    payment(a, known);
                }
                return 0;
            case "cancelPayment": {
                Pay known = find(trm, first(m, "payment").getAttribute("id"));
                if (known == null) return NOT_FOUND;
                if (known.state == FAILED || TRANSFER.equals(known.prv)) return NO_CANCEL;
                known.state = FAILED;
                known.cancelUid = ++sequence;
                balances.put(known.agent, balances.get(known.agent).add(known.from));
                notify(known);
                payment(a, known);
                add(a, "cancel-payment", "id", known.id, "uid", String.valueOf(known.cancelUid));
                return 0;
            }
            case "getPayments": {
                String from = day(param(m, "date-from"), false), to = day(param(m, "date-to"), true);
                String terminal = param(m, "terminal"), prv = param(m, "provider"), account = param(m, "account-number");
                Document doc = a.getOwnerDocument();
                for (Pay p : pays) {
                    String date = date(p);
                    if (!p.agent.equals(agent) || !from.isEmpty() && date.compareTo(from) < 0 || !to.isEmpty() && date.compareTo(to) > 0
                            || !terminal.isEmpty() && !terminal.equals(p.trm) || !prv.isEmpty() && !prv.equals(p.prv)
                            || !account.isEmpty() && !account.equals(p.account)) continue;
                    Element prvData = byId("provider", p.prv), agt = byId("agent", p.account);
                    String name = prvData != null ? prvData.getAttribute("sName") : TRANSFER.equals(p.prv) && agt != null ? agt.getAttribute("name") : p.prv;
                    rows.add(add(doc.createElement("x"), "row", "id", p.id, "date", date, "txn-date", date, "from-amount", fmt(p.from),
                            "to-amount", fmt(p.to), "to-prv-id", p.prv, "from-prv-id", p.prv, "to-account", p.account,
                            "to-agt-id", TRANSFER.equals(p.prv) ? p.account : "", "status", String.valueOf(p.state == PENDING ? 1 : p.state == DONE ? 2 : 0),
                            "error-code", String.valueOf(p.result), "comment", p.comment, "to-prv-short-name", name,
                            "cancel-uid", String.valueOf(p.cancelUid)));
                }
                return list(m, a, rows);
            }
            case "getStatistics": {
                String from = day(param(m, "date-from"), false), to = day(param(m, "date-to"), true);
                boolean withSub = !param(m, "with-sub-agents").isEmpty();
                Map<String, BigDecimal> sums = new TreeMap<>();
                for (Pay p : pays) {
                    Element owner = byId("agent", p.agent);
                    boolean mine = p.agent.equals(agent) || withSub && agent.equals(owner.getAttribute("parent"));
                    String date = date(p);
                    if (!mine || p.state == FAILED || !from.isEmpty() && date.compareTo(from) < 0 || !to.isEmpty() && date.compareTo(to) > 0) continue;
                    sums.put(p.prv, sums.getOrDefault(p.prv, BigDecimal.ZERO).add(p.from));
                }
                for (Map.Entry<String, BigDecimal> s : sums.entrySet()) { // mob2 reads row, the terminal column
                    add(add(a, "row", "name", s.getKey()), "cell", "value", fmt(s.getValue()));
                    add(add(a, "column", "name", s.getKey()), "cell", "value", fmt(s.getValue()));
                }
                return 0;
            }
            case "setPublicKey":
                try {
                    keys.put(t.getAttribute("login"), KeyFactory.getInstance("RSA").generatePublic(
                            new X509EncodedKeySpec(Base64.getMimeDecoder().decode(param(m, "pubkey")))));
                    return 0;
                } catch (GeneralSecurityException | IllegalArgumentException e) {
                    return BAD_REQUEST;
                }
            case "checkMessages": {
                long last = param(m, "last-msg-id").isEmpty() ? 0 : Long.parseLong(param(m, "last-msg-id"));
                seenMessages.put(trm, last);
                int count = 0;
                for (Element msg : children(first(data, "getMessages"), null)) if (Long.parseLong(msg.getAttribute("msg-id")) > last) count++;
                text(a, "new-msg-count", String.valueOf(count));
                return 0;
            }
            case "getMessages":
                for (Element msg : children(first(data, "getMessages"), null))
                    if (Long.parseLong(msg.getAttribute("msg-id")) > seenMessages.getOrDefault(trm, 0L)) rows.add(msg);
                return list(m, a, rows);
            default:
                return BAD_REQUEST;
        }
    }

    /** Adds the rows; a request with mode="async" gets them as the client pages: start..end of the list kept under quid. */
    private static int list(Element m, Element a, List<Element> rows) {
        if ("async".equals(m.getAttribute("mode"))) {
            String quid = m.getAttribute("quid");
            if (!queries.containsKey(quid)) queries.put(quid = String.valueOf(++sequence), rows);
            rows = queries.get(quid);
            int start = m.hasAttribute("start") ? Integer.parseInt(m.getAttribute("start")) : 1;
            int end = m.hasAttribute("end") ? Integer.parseInt(m.getAttribute("end")) : start + PAGE - 1;
            a.setAttribute("quid", quid);
            a.setAttribute("status", "3");
            a.setAttribute("count", String.valueOf(rows.size()));
            rows = rows.subList(Math.min(Math.max(start, 1) - 1, rows.size()), Math.min(Math.max(end, 0), rows.size()));
        }
        for (Element r : rows) a.appendChild(a.getOwnerDocument().importNode(r, true));
        return 0;
    }

    /** A payment of the request: mob2 puts amounts in from/to, the terminal's template may carry amount/enroll. */
    private static Pay read(Element p, String trm, String agent) {
        Pay pay = new Pay();
        pay.trm = trm;
        pay.agent = agent;
        pay.id = p.getAttribute("id");
        pay.prv = find(p, "service");
        pay.account = find(p, "account");
        pay.comment = p.getAttribute("comment");
        pay.from = money(find(p, "amount"));
        Element to = first(p, "to");
        String toAmount = to != null && !to.getAttribute("amount").isEmpty() ? to.getAttribute("amount") : find(p, "enroll");
        pay.to = toAmount.isEmpty() ? pay.from : money(toAmount);
        Element receipt = first(p, "receipt");
        pay.receipt = receipt == null || receipt.getAttribute("id").isEmpty() ? "0" : receipt.getAttribute("id");
        pay.time = System.currentTimeMillis();
        return pay;
    }

    /** 0, or why the payment does not fit its provider: the first text_input's mask, minSum..maxSum. */
    private static int fits(Element prv, Pay pay) {
        if (prv == null) return NO_PROVIDER;
        Element control = first(prv, "control", "type", "text_input");
        if (control != null && !matches(control.getAttribute("mask"), pay.account)) return BAD_ACCOUNT;
        if (prv.hasAttribute("minSum") && pay.to.compareTo(money(prv.getAttribute("minSum"))) < 0
                || prv.hasAttribute("maxSum") && pay.to.compareTo(money(prv.getAttribute("maxSum"))) > 0) return BAD_AMOUNT;
        return 0;
    }

    /** Mask "lit<!^class${min,max}>lit": each dynamic part is class repeated min..max times; literals may be stripped. */
    static boolean matches(String mask, String value) {
        if (mask.isEmpty()) return true;
        StringBuilder re = new StringBuilder();
        Matcher m = Pattern.compile("<!\\^(.*?)\\$\\{(\\d+)(,\\d+)?\\}>").matcher(mask);
        int last = 0;
        while (m.find()) {
            re.append(literal(mask.substring(last, m.start()))).append("(?:").append(m.group(1).replaceAll("[*+?]$", ""))
                    .append("){").append(m.group(2)).append(m.group(3) == null ? "" : m.group(3)).append('}');
            last = m.end();
        }
        re.append(literal(mask.substring(last)));
        try {
            return value.matches(re.toString());
        } catch (PatternSyntaxException e) {
            return true;
        }
    }

    private static String literal(String s) {
        return s.isEmpty() ? "" : "(?:" + Pattern.quote(s) + ")?";
    }

    private static void store(Pay pay) {
        pay.uid = ++sequence;
        pays.add(pay);
        notify(pay);
        processLater(pay);
    }

    private static Pay find(String trm, String id) {
        for (Pay p : pays) if (p.trm.equals(trm) && p.id.equals(id)) return p;
        return null;
    }

    private static String status(Pay p) {
        Element t = byId("terminal", p.trm);
        return t.getAttribute(p.state == PENDING ? "pending" : p.state == DONE ? "done" : "failed");
    }

    private static Element payment(Element a, Pay p) {
        return add(a, "payment", "id", p.id, "result", String.valueOf(p.result), "status", status(p),
                "uid", String.valueOf(p.uid), "date", date(p));
    }

    // ---- small helpers ----

    private static Document parse(byte[] body) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
        } catch (Exception e) {
            return null;
        }
    }

    private static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops comments and whitespace-only text, so that answers come out compact. */
    private static void compact(Node n) {
        for (Node c = n.getFirstChild(), next; c != null; c = next) {
            next = c.getNextSibling();
            if (c.getNodeType() == Node.COMMENT_NODE || c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().isEmpty()) n.removeChild(c);
            else compact(c);
        }
    }

    private static List<Element> children(Element e, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node c = e == null ? null : e.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element && (tag == null || tag.equals(c.getNodeName()))) list.add((Element) c);
        return list;
    }

    private static List<Element> all(Element e, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = e.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
        return list;
    }

    /** The first element named tag under e (any depth), optionally with attribute name = value. */
    private static Element first(Element e, String tag, String... attr) {
        for (Element x : all(e, tag)) if (attr.length == 0 || x.getAttribute(attr[0]).equals(attr[1])) return x;
        return null;
    }

    private static Element byId(String tag, String id) {
        for (Element e : children(data, tag)) if (e.getAttribute("id").equals(id)) return e;
        return null;
    }

    private static List<Element> subAgents(String agent) {
        List<Element> list = new ArrayList<>();
        for (Element a : children(data, "agent")) if (agent.equals(a.getAttribute("parent"))) list.add(a);
        return list;
    }

    /** The first non-empty value of attribute name on e or an element under it. */
    private static String find(Element e, String name) {
        if (!e.getAttribute(name).isEmpty()) return e.getAttribute(name);
        for (Element x : all(e, "*")) if (!x.getAttribute(name).isEmpty()) return x.getAttribute(name);
        return "";
    }

    /** The text of the first element named tag under m, "" when there is none. */
    private static String param(Element m, String tag) {
        Element e = first(m, tag);
        return e == null ? "" : e.getTextContent().trim();
    }

    private static Element add(Element parent, String tag, String... attrs) {
        Element e = parent.getOwnerDocument().createElement(tag);
        for (int i = 0; i < attrs.length; i += 2) e.setAttribute(attrs[i], attrs[i + 1]);
        parent.appendChild(e);
        return e;
    }

    private static void text(Element parent, String tag, String text) {
        add(parent, tag).setTextContent(text);
    }

    /** When the payment came, as the request's client reads it: wall time and offset in its zone. */
    private static String date(Pay p) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        f.setTimeZone(zone);
        return f.format(new Date(p.time)).replace("Z", "+00:00");
    }

    /** A request date ("2026-01-10" or "2026-01-10T12:00:00...") as comparable text; a date-only end means the whole day. */
    private static String day(String date, boolean end) {
        if (date.isEmpty()) return "";
        String d = date.length() >= 19 ? date.substring(0, 19) : date.substring(0, Math.min(10, date.length())) + "T00:00:00";
        return end && d.endsWith("T00:00:00") ? d.substring(0, 10) + "T23:59:59" : d;
    }

    private static BigDecimal money(String s) {
        try {
            return new BigDecimal(s.replace(',', '.').replace(" ", ""));
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private static String fmt(BigDecimal b) {
        return b.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
