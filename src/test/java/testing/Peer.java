package testing;

import app.QueryResponse;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A second user: raw protocol requests over HTTP to the stand-in at 127.0.0.1:85, replies decoded as the client does. */
public final class Peer {
    public final String uid, pwd;
    public String uiv;
    /** The decoded login reply. */
    public String welcome;

    private Peer(String uid, String pwd) {
        this.uid = uid;
        this.pwd = pwd;
    }

    /** Registers a new account with this phone and logs it in. */
    public static Peer register(String phone, String pwd) {
        String r = post("1&auto=0&pwd=" + pwd + "&mobileno=" + phone + "&ouid=&opwd=&v=335&ism=1");
        String uid = new QueryResponse(r).getString("uid");
        if (uid.isEmpty()) throw new IllegalStateException(r);
        return login(uid, pwd);
    }

    /** Logs in as the client does (listGame=1&nogroup=1). */
    public static Peer login(String uid, String pwd) {
        Peer p = new Peer(uid, pwd);
        p.welcome = post("2&uid=" + uid + "&v=335&pwd=" + pwd + "&ism=1&imgidx=0&listGame=1&nogroup=1");
        p.uiv = new QueryResponse(p.welcome).getString("uiv");
        if (p.uiv.isEmpty()) throw new IllegalStateException(p.welcome);
        return p;
    }

    /** Sends a command with this user's uid and uiv (before &url=, as the client does); returns the decoded reply. */
    public String send(String command) {
        int u = command.indexOf("&url=");
        String ids = "&uid=" + uid + "&uiv=" + uiv;
        return post(u < 0 ? command + ids : command.substring(0, u) + ids + command.substring(u));
    }

    /** The keep-alive poll: what the server queued for this user. */
    public String poll() {
        return send("8");
    }

    static String post(String command) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:85/servlet/server.ServerServlet").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(QueryResponse.escapeHtml(command).getBytes(StandardCharsets.ISO_8859_1));
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0;) bytes.write(buf, 0, n);
            }
            return QueryResponse.unescapeHtml(new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
