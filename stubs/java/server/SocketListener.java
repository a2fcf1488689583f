/*
 * Stand-in for the game server (not the real one): skeleton of the socket listener, filled by its owner.
 */
package server;

public class SocketListener {
    /** Listens on host:port for app.SocketTransport clients; returns at once (its own thread). */
    public static void start(String host, int port) {
    }
}
