/*
 * Stand-in for the game server the phone client talks to (a plain stand-in for tests and local runs, not the
 * real server). It keeps accounts, sessions, the lobby and queued pushes in memory and computes each reply from
 * the request. It listens on 127.0.0.1 only: HTTP on 85 and 7001 (the servlet path, other paths are WML pages),
 * the WAP gateway on 80 (it reaches only this server, named by X-Online-Host) and, through SocketListener, the
 * socket port 84. Statuses other than its own (1 register, 2 login, 53 group extras, 8 poll) go to its parts.
 * Started by stubs/start.sh, or alone: java server.GameServer [--version N] (N above the client's v, 335, offers an update).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {
    /** Lobby groups: title, icon frame. */
    static final String[][] GROUPS = {{"游戏", "0"}, {"社区", "1"}, {"更多", "2"}};
    /** Games (group 0): id, name, icon frame. An id outside the client's GameConfig.levels shows as not in the client. */
    static final String[][] GAMES = {{"8", "围棋", "1"}, {"302", "台球", "5"}};
    /** Other entries: id, name, group, url (a page, or a numeric action code of the client), icon frame. */
    static final String[][] EXTRAS = {{"100", "好友聊天", "0", "", "2"},
        {"300", "星游社区", "1", "http://127.0.0.1:85/wml/index.wml", "3"}, {"301", "更换头像", "1", "101", "4"},
        {"303", "星游官网", "2", "102", "5"}, {"304", "打谱", "0", "", "1"}};
    /** Groups below this one come with the login when the client asks nogroup=1; the others come with 53. */
    static final int LOGIN_GROUPS = 2;
    /** The common phrases sent as chat=. */
    static final String PHRASES = "你好!;快点吧,我等得花儿都谢了;不要走,决战到天亮;下次再玩吧;交个朋友吧";
    static final Part[] PARTS = {new TablePart(), new ChatPart(), new WmlPart()};
    static final Random RANDOM = new Random();

    static class Account {
        String uid, pwd, phone, name, uiv;
        int head, place, sentGroups, money = 1000;
        long seen;
    }

    static final Map<String, Account> accounts = new LinkedHashMap<>();
    static final Map<String, List<String>> pushes = new HashMap<>();
    static int version;
    static boolean started;

    public static void main(String[] args) {
        int v = 0;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--version")) v = Integer.parseInt(args[i + 1]);
        }
        start(v);
        System.out.println("GameServer stand-in ready on 127.0.0.1: HTTP 85 and 7001, WAP gateway 80, socket 84"
            + (v > 0 ? "; client version " + v : ""));
    }

    /** Sets the client version offered (an update when above the client's v); the listeners start once. */
    public static synchronized void start(int version) {
        GameServer.version = version;
        if (started) return;
        try {
            for (int port : new int[] {85, 7001, 80}) {
                HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
                boolean gateway = port == 80;
                s.createContext("/", x -> serve(x, gateway));
                s.setExecutor(Executors.newCachedThreadPool());
                s.start();
            }
        } catch (IOException e) {
            throw new UncheckedIOException("GameServer: 127.0.0.1 ports 80, 85 and 7001 must be free (and need root)", e);
        }
        SocketListener.start("127.0.0.1", 84);
        started = true;
    }

    static void serve(HttpExchange x, boolean gateway) throws IOException {
        try {
            String target = x.getRequestHeaders().getFirst("X-Online-Host");
            if (gateway && (target == null || !target.matches("(127\\.0\\.0\\.1|localhost):(85|7001)"))) {
                send(x, 502, "text/plain", ("gateway stand-in: cannot reach " + target).getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] body = readAll(x.getRequestBody());
            String path = x.getRequestURI().getRawPath();
            if (path.equals("/servlet/server.ServerServlet")) {
                String command = x.getRequestHeaders().getFirst("autodata");
                if (command == null || command.isEmpty()) command = new String(body, StandardCharsets.ISO_8859_1);
                send(x, 200, "text/plain", escape(handle(command)).getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            String query = x.getRequestURI().getRawQuery();
            String page = WmlPart.serve(x.getRequestMethod(), query == null ? path : path + "?" + query,
                new String(body, StandardCharsets.UTF_8));
            if (page == null) send(x, 404, "text/plain", ("no page " + path).getBytes(StandardCharsets.UTF_8));
            else send(x, 200, "text/vnd.wap.wml; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            x.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void send(HttpExchange x, int code, String type, byte[] data) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, data.length);
        x.getResponseBody().write(data);
    }

    /** The decoded reply to one command "status&k=v...&uid=..&uiv=.."; never empty. */
    public static String handle(String command) {
        Map<String, String> req = parse(command);
        int status;
        try {
            status = Integer.parseInt(req.get("status"));
        } catch (NumberFormatException e) {
            return "0&ok=0&errinfo=无效的请求";
        }
        try {
            if (status == 1) return register(req);
            if (status == 2 && !req.containsKey("pid")) return login(req);
            Account a;
            synchronized (GameServer.class) {
                a = accounts.get(req.containsKey("uid") ? req.get("uid") : req.get("fromuid"));
                if (a == null || a.uiv == null) return status + "&ok=0&errinfo=请先登录";
                a.seen = System.currentTimeMillis();
                if (req.containsKey("uimg")) a.head = toInt(req.get("uimg"), a.head);
                if (status == 2) a.place = toInt(req.get("pid"), 0);
            }
            if (status == 8) {
                String queued = takePushes(a.uid);
                return queued == null ? "8" : queued;
            }
            if (status == 53) return groupExtras(a);
            for (Part part : PARTS) {
                String reply = part.handle(status, req, a.uid);
                if (reply != null && !reply.isEmpty()) return reply;
            }
            return status + "&ok=0&errinfo=暂不支持此功能";
        } catch (RuntimeException e) {
            e.printStackTrace();
            return status + "&ok=0&errinfo=服务器出错";
        }
    }

    static synchronized String register(Map<String, String> req) {
        String phone = req.getOrDefault("mobileno", ""), pwd = req.getOrDefault("pwd", "");
        if (!phone.matches("\\d{11}")) return "1&ok=0&errinfo=无效的手机号:" + phone;
        if (pwd.length() < 3) return "1&ok=0&errinfo=密码长度最少三位";
        Account old = accounts.get(req.get("ouid"));
        if (old != null && !old.pwd.equals(req.get("opwd"))) old = null;
        for (Account b : accounts.values()) {
            if (phone.equals(b.phone) && b != old) return "1&ok=0&errinfo=手机号" + phone + "已注册,请直接登录";
        }
        Account a = old;
        if (a == null) {
            a = new Account();
            a.uid = String.valueOf(10001 + accounts.size());
            a.name = "星友" + a.uid;
            accounts.put(a.uid, a);
        }
        a.phone = phone;
        a.pwd = pwd;
        return "1&ok=1&uid=" + a.uid + "&pwd=" + pwd + "&uname=" + a.name + "&modify=" + (old != null ? 1 : 0) + "&bind=0";
    }

    static String login(Map<String, String> req) {
        String id = req.getOrDefault("uid", "");
        StringBuilder r = new StringBuilder("2&ok=1");
        synchronized (GameServer.class) {
            Account a = accounts.get(id);
            for (Account b : accounts.values()) {
                if (a == null && id.equals(b.phone)) a = b;
            }
            if (a == null) return "2&ok=0&errinfo=XO号" + id + "不存在,请先注册";
            if (!a.pwd.equals(req.get("pwd"))) return "2&ok=0&errinfo=XO号或密码错误,请重新输入";
            a.uiv = String.valueOf(100000 + RANDOM.nextInt(900000));
            a.seen = System.currentTimeMillis();
            a.place = 0;
            a.head = toInt(req.get("imgidx"), a.head);
            a.sentGroups = "1".equals(req.get("nogroup")) ? LOGIN_GROUPS : GROUPS.length;
            r.append("&uid=").append(a.uid).append("&uiv=").append(a.uiv).append("&upwd=").append(a.pwd)
                .append("&uname=").append(a.name).append("&chat=").append(PHRASES);
            int n = "1".equals(req.get("listGame")) ? GAMES.length : 0;
            r.append("&glen=").append(n);
            for (int i = 0; i < n; i++) {
                r.append("&g").append(i).append('=').append(GAMES[i][0]).append("&g").append(i).append("_name=")
                    .append(GAMES[i][1]).append("&g").append(i).append("_count=").append(count(GAMES[i][0]))
                    .append("&g").append(i).append("_img=").append(GAMES[i][2]);
            }
            extras(r, 0, a.sentGroups);
            r.append("&group_count=").append(GROUPS.length);
            for (int i = 0; i < GROUPS.length; i++) {
                r.append("&group").append(i).append("_title=").append(GROUPS[i][0]).append("&group").append(i)
                    .append("_img=").append(GROUPS[i][1]);
            }
            int mails = 0;
            for (String p : pushes.getOrDefault(a.uid, new ArrayList<>())) {
                if (p.startsWith("6&")) mails++;
            }
            // nothing is paid here, so the billing side answers unpaid: charge=0 asks the client for the charge
            r.append("&bbs=欢迎").append(a.name).append("光临星游,当前在线").append(count("100")).append("人")
                .append("&charge=0&u=").append(version > toInt(req.get("v"), 0) ? 1 : 0).append("&url=download")
                .append("&time=").append(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()))
                .append("&mailCount=").append(mails).append("&money=").append(a.money);
        }
        return r.toString();
    }

    static synchronized String groupExtras(Account a) {
        StringBuilder r = new StringBuilder("53&chat=").append(PHRASES);
        extras(r, a.sentGroups, GROUPS.length);
        a.sentGroups = GROUPS.length;
        return r.toString();
    }

    /** Appends exlen and the c{i} entries of groups from..to-1. */
    static void extras(StringBuilder r, int from, int to) {
        int n = 0;
        for (String[] e : EXTRAS) {
            int group = Integer.parseInt(e[2]);
            if (group < from || group >= to) continue;
            String c = "&c" + n;
            r.append(c).append('=').append(e[0]).append(c).append("_name=").append(e[1]).append(c).append("_count=")
                .append(count(e[0])).append(c).append("_img=").append(e[4]).append(c).append("_gr=").append(e[2])
                .append(c).append("_url=").append(e[3]).append(c).append("_type=0");
            n++;
        }
        r.append("&exlen=").append(n);
    }

    /** Online users at entry id (the friends chat counts everyone online). */
    static synchronized int count(String id) {
        int n = 0;
        for (Account a : accounts.values()) {
            if (isOnline(a.uid) && (id.equals("100") || id.equals(String.valueOf(a.place)))) n++;
        }
        return n;
    }

    static int toInt(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    /** The command's pairs; "status" holds the leading number, &#N; are decoded, url= takes the rest. */
    public static Map<String, String> parse(String command) {
        Matcher m = Pattern.compile("&#(\\d{1,5});").matcher(command);
        StringBuffer s = new StringBuffer();
        while (m.find()) m.appendReplacement(s, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1)))));
        String text = m.appendTail(s).toString();
        Map<String, String> req = new HashMap<>();
        int u = text.indexOf("&url=");
        String[] pairs = (u < 0 ? text : text.substring(0, u)).split("&");
        req.put("status", pairs[0].trim());
        for (int i = 1; i < pairs.length; i++) {
            int e = pairs[i].indexOf('=');
            if (e > 0) req.putIfAbsent(pairs[i].substring(0, e), pairs[i].substring(e + 1));
        }
        if (u >= 0) req.put("url", text.substring(u + 5));
        return req;
    }

    /** The wire form: inside <p>..</p>, & < > as entities and chars above 127 as &#N; (so no charset matters). */
    public static String escape(String reply) {
        StringBuilder b = new StringBuilder("<p>");
        for (char c : reply.toCharArray()) {
            if (c == '&') b.append("&amp;");
            else if (c == '<') b.append("&lt;");
            else if (c == '>') b.append("&gt;");
            else if (c > 127) b.append("&#").append((int) c).append(';');
            else b.append(c);
        }
        return b.append("</p>").toString();
    }

    /** Queues a push for uid, delivered at its next poll "8". */
    public static synchronized void push(String uid, String message) {
        pushes.computeIfAbsent(uid, k -> new ArrayList<>()).add(message);
    }

    /** The pushes queued for uid joined by '|', or null when none. */
    public static synchronized String takePushes(String uid) {
        List<String> queued = pushes.remove(uid);
        return queued == null || queued.isEmpty() ? null : String.join("|", queued);
    }

    public static synchronized String nameOf(String uid) {
        Account a = accounts.get(uid);
        return a == null ? null : a.name;
    }

    /** The avatar index (0..39) the user last sent. */
    public static synchronized int headOf(String uid) {
        Account a = accounts.get(uid);
        return a == null ? 0 : a.head;
    }

    /** Logged in and heard from within ten minutes. */
    public static synchronized boolean isOnline(String uid) {
        Account a = accounts.get(uid);
        return a != null && a.uiv != null && System.currentTimeMillis() - a.seen < 600_000;
    }
}
