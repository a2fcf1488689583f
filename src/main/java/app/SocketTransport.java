/*
 * Keeps one long-lived server session per transport and relays commands and pushes between it and
 * a canvas. sendMessage closes the connection of any previous session transport, opens this one,
 * sends the first command and passes the reply to the callback before returning. attach then sets
 * running and starts the shared static worker. The worker's run loop takes commands from the queue
 * that submit fills, sends a keep-alive when the link is idle, and hands each incoming frame to
 * listener.onCommand. cancel, stop and reset end that loop and close the streams. requestUrl works
 * outside the session on a short-lived connection of its own.
 */
package app;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Network worker over one socket://host:port connection (connection type 2); port is a suffix
 * such as ":84". The first byte on a connection is 1 for the session, which also carries the
 * server's pushes, or 0 for a single requestUrl. Then each message either way is a frame: a 4-byte
 * length and one byte per char of the escaped text.
 */
public final class SocketTransport implements ChatListener {
    private StreamConnection connection = null;
    OutputStream outputStream = null;
    DataInputStream inputStream = null;
    /**
     * Both queued sends and keep-alives update this value, and requestUrl updates it too. run
     * compares it against 10 s to decide whether a keep-alive is due.
     */
    long lastSendTime = 0;
    /**
     * Goes up by one for each IOException in run and returns to 0 whenever a frame is read.
     * sendMessage also clears it.
     */
    int failureCount = 0;
    /**
     * Stays at 0 until attach runs. Before that, getOnlineTime measures from the epoch rather than
     * from the session start.
     */
    private long lastActivityTime;
    private Vector pendingMessages;
    private BaseCanvas listener;
    /**
     * Only attach sets this. sendMessage, cancel, stop and reset clear it, and submit refuses
     * commands while it is false.
     */
    private boolean running;
    /**
     * While this is set, run sleeps 500 ms per round and skips all I/O. cancel also stops waiting
     * as soon as a pause is in effect.
     */
    private boolean paused;
    private String host;
    private String port;
    /**
     * A single static worker is shared by every instance. attach starts a thread only when this
     * field is null.
     */
    private static Thread worker;
    // the transport whose connection is open: a new sendMessage closes it
    private static SocketTransport session;

    public SocketTransport() {
        lastSendTime = System.currentTimeMillis();
        pendingMessages = new Vector();
        lastActivityTime = 0;
    }

    /**
     * Integer division floors the result. For example, 45 s gives "45" with the seconds suffix,
     * and 75 s gives "1" with the minutes suffix.
     */
    public final String getOnlineTime() {
        long time = (System.currentTimeMillis() - lastActivityTime) / 1000;
        return (time < 60) ? (time + "\u79d2") : ((time / 60) + "\u5206\u949f");
    }

    /**
     * The false return lets callers react to a dead session. TextDraw.onExitButton, for instance,
     * leaves the table directly when the "212" command is refused.
     */
    public final boolean submit(String command) {
        if (command != null && running) {
            pendingMessages.addElement(command);
            return true;
        }
        return false;
    }

    public final boolean isReady() {
        return running;
    }

    public final void clearQueue() {
        if (pendingMessages != null) {
            pendingMessages.removeAllElements();
        }
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Clearing running lets run leave its loop and call reset, which sets worker back to null.
     * This method waits for that, for a pause, or for 3 s, whichever comes first, and then calls
     * reset regardless.
     */
    public final void cancel() {
        try {
            if (running) {
                running = false;
                clearQueue();
                long startTime = System.currentTimeMillis();
                while (!paused && worker != null
                        && System.currentTimeMillis() - startTime < 3000) {
                    Thread.yield();
                }
            }
        } catch (Exception e) {
        }
        reset();
    }

    /**
     * Only the flag is cleared here. The worker finishes its current round and then closes the
     * streams itself through reset.
     */
    public final void stop() {
        running = false;
        Thread.yield();
    }

    /**
     * Opens the session connection and performs one synchronous request on it; the connection
     * stays open for the worker that attach() starts.
     */
    public final boolean sendMessage(BaseCanvas callback, String host,
            String port, int serverType, int protocol, String path,
            boolean formEncoded, String command, boolean useProxy) {
        // Clearing running makes any older worker on this instance leave its loop. Nulling worker
        // means the next attach starts a fresh thread.
        worker = null;
        this.listener = callback;
        this.host = host;
        this.port = port;
        this.running = false;
        pendingMessages.removeAllElements();
        failureCount = 0;
        // Closing the previous transport's streams makes its worker hit an IOException on its next
        // I/O.
        if (session != null) {
            session.closeStreams();
        }
        session = this;

        try {
            open();
            writeFrame(outputStream, withUser(command));
            // readFrame blocks until the whole reply frame has arrived.
            QueryResponse queryResponse = new QueryResponse(readFrame(inputStream));
            try {
                // Exceptions thrown by the handler are swallowed, so the call still returns true
                // and the connection stays open for attach.
                callback.onCommand(queryResponse);
            } catch (Exception e) {
            }
            return true;
        } catch (Exception e) {
            System.out.println("e." + e.toString());
            closeStreams();
            return false;
        }
    }

    public final void attach(BaseCanvas callback) {
        listener = callback;
        // running must be true before the thread starts, otherwise run would leave its loop at
        // once.
        running = true;
        lastActivityTime = System.currentTimeMillis();
        // The 10 s keep-alive interval is counted from this attach.
        lastSendTime = System.currentTimeMillis();
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
        }
    }

    private final void reset() {
        running = false;
        closeStreams();
        worker = null;
    }

    private final void open() throws IOException {
        // The port string carries its colon, so host and port are joined without a separator. The
        // final true asks the connection for timeout exceptions.
        connection = (StreamConnection) Connector.open("socket://" + host + port,
                Connector.READ_WRITE, true);
        outputStream = connection.openOutputStream();
        inputStream = connection.openDataInputStream();
        outputStream.write(1);
    }

    /**
     * Close failures are ignored. connection is nulled in every case, so run's null check opens a
     * fresh connection on its next round.
     */
    private final void closeStreams() {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
            }
            outputStream = null;
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
            inputStream = null;
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
            }
        }
        connection = null;
    }

    /**
     * Sends the head command, or "8" after 10 s without traffic, then hands every reply or push
     * that has arrived to the listener. A broken connection is opened again on the next round;
     * six failures in a row end the loop.
     */
    public final void run() {
        try {
            while (running) {
                if (paused) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                    continue;
                }
                try {
                    // A connection closed after a failure, or by another transport's sendMessage,
                    // is reopened here.
                    if (connection == null) {
                        open();
                    }
                    // Only one queued command goes out per round, and rounds are spaced by a 100
                    // ms sleep, so the queue drains at no more than about ten commands a second.
                    if (pendingMessages.size() > 0) {
                        writeFrame(outputStream, withUser((String) pendingMessages.elementAt(0)));
                        pendingMessages.removeElementAt(0);
                        lastSendTime = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - lastSendTime >= 10000) {
                        writeFrame(outputStream, withUser("8"));
                        lastSendTime = System.currentTimeMillis();
                    }
                    // available() only reports bytes that are already buffered, so the loop never
                    // waits for new data. readFrame then blocks until the rest of any frame it has
                    // started arrives.
                    while (running && inputStream.available() > 0) {
                        String response = readFrame(inputStream);
                        failureCount = 0;
                        // Empty frames still count as traffic, since failureCount was reset, but
                        // they are not passed on.
                        if (response.length() > 0) {
                            listener.onCommand(new QueryResponse(response));
                        }
                    }
                } catch (IOException e) {
                    System.out.println("socket.error" + e);
                    failureCount++;
                    closeStreams();
                    Thread.sleep(500);
                }
                // This triggers on the sixth failure in a row, because any successful read sets
                // the count back to 0.
                if (failureCount > 5) {
                    cancel();
                    // Clears the loading message so the screen does not keep waiting on a session
                    // that has ended.
                    if (Widgets.loading) {
                        Widgets.hideMessage();
                    }
                }
                if (running) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs however the loop ends. It nulls worker, which lets a waiting cancel return and lets
        // the next attach start a new thread.
        reset();
    }

    // the user parameters go before the "&url=" part, as HttpTransport sends them
    private static final String withUser(String command) {
        // For example, "210&url=x" becomes "210&uid=U&uiv=V&url=x", while "8" becomes
        // "8&uid=U&uiv=V". Only the first "&url=" is used.
        String user = "&uid=" + MainCanvas.userId + "&uiv=" + MainCanvas.userIv;
        int i = command.indexOf("&url=");
        if (i >= 0) {
            return command.substring(0, i) + user + command.substring(i);
        }
        return command + user;
    }

    private static final void writeFrame(OutputStream os, String command)
            throws IOException {
        String data = QueryResponse.escapeHtml(command);
        // The frame is built in memory first so that the length and the body go out in a single
        // write and flush.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        dos.writeInt(data.length());
        for (int i = 0; i < data.length(); i++) {
            // DataOutputStream.write(int) sends only the low 8 bits of each char. readFrame
            // mirrors this by widening each byte back with & 0xff.
            dos.write(data.charAt(i));
        }
        byte[] byteArray = bytes.toByteArray();
        os.write(byteArray, 0, byteArray.length);
        os.flush();
    }

    private static final String readFrame(DataInputStream is) throws IOException {
        // The length is read as a big-endian int. readFully blocks until every byte has arrived
        // and throws if the stream ends early.
        byte[] data = new byte[is.readInt()];
        is.readFully(data);
        StringBuffer buf = new StringBuffer(data.length);
        for (int i = 0; i < data.length; i++) {
            // & 0xff maps negative bytes back to the range 128–255 before they are cast to char.
            buf.append((char) (data[i] & 0xff));
        }
        return QueryResponse.unescapeHtml(buf.toString());
    }

    /**
     * A request on a connection of its own, without uid/uiv; the session's server is kept while
     * the worker runs.
     */
    public final String requestUrl(String host, String port, int serverType,
            int protocol, String path, boolean formEncoded, String command) {
        // While the session runs, the host and port passed in are ignored.
        if (this.host == null || this.host.equals("") || !running) {
            this.host = host;
            this.port = port;
        }
        StreamConnection conn = null;
        try {
            conn = (StreamConnection) Connector.open("socket://" + this.host + this.port,
                    Connector.READ_WRITE, true);
            OutputStream os = conn.openOutputStream();
            DataInputStream is = conn.openDataInputStream();
            os.write(0);
            writeFrame(os, command);
            // This shares the session's lastSendTime, so a request here also postpones the
            // session's next keep-alive.
            lastSendTime = System.currentTimeMillis();
            String response = readFrame(is);
            os.close();
            is.close();
            return response;
        } catch (Exception e) {
            System.out.println("downloadImg error" + e.toString());
            return null;
        } finally {
            try {
                // If Connector.open threw, conn is null; the resulting NullPointerException is
                // swallowed here.
                conn.close();
            } catch (Exception e) {
            }
        }
    }

    public final void detach(BaseCanvas callback) {
        // Only the recipient of future frames changes. The worker and the connection keep running.
        listener = callback;
    }
}
