/*
 * Stand-in for the game server (not the real one): the socket side that app.SocketTransport
 * (connection type 2) talks to. A client opens with one byte: 1 for a session, which also gets
 * the pushes for the uid of its last command, 0 for a single request. Every message either way is
 * a frame: a 4-byte length, then one byte per char (ISO-8859-1); commands go to GameServer.handle
 * as they come (escaped, as over HTTP), replies go out through GameServer.escape.
 */
package server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class SocketListener {
    private static ServerSocket server;

    /** Listens on host:port for app.SocketTransport clients; returns at once (its own thread). */
    public static synchronized void start(String host, int port) {
        if (server != null) return;
        try {
            server = new ServerSocket(port, 50, InetAddress.getByName(host));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> serve(s), "socket-client");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "socket-listener");
        t.setDaemon(true);
        t.start();
    }

    private static void serve(Socket s) {
        String[] uid = {null};
        boolean[] open = {true};
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream()));
            if (in.read() == 1) {
                Thread pusher = new Thread(() -> {
                    while (open[0]) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            return;
                        }
                        String u = uid[0], p = u == null ? null : GameServer.takePushes(u);
                        if (p == null) continue;
                        try {
                            write(out, GameServer.escape(p));
                        } catch (IOException e) {
                            GameServer.push(u, p);
                            return;
                        }
                    }
                }, "socket-pusher");
                pusher.setDaemon(true);
                pusher.start();
            }
            while (true) {
                byte[] b;
                try {
                    b = new byte[in.readInt()];
                } catch (EOFException e) {
                    return;
                }
                in.readFully(b);
                String command = new String(b, StandardCharsets.ISO_8859_1);
                String u = GameServer.parse(command).get("uid");
                if (u != null && !u.isEmpty()) uid[0] = u;
                write(out, GameServer.escape(GameServer.handle(command)));
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            open[0] = false;
        }
    }

    private static void write(DataOutputStream out, String reply) throws IOException {
        byte[] b = reply.getBytes(StandardCharsets.ISO_8859_1);
        synchronized (out) {
            out.writeInt(b.length);
            out.write(b);
            out.flush();
        }
    }
}
