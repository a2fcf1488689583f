/*
 * Carries text commands to an HTTP server over MIDP connections, one POST request per command, and
 * hands each non-empty reply to a BaseCanvas as a QueryResponse. sendMessage does a single
 * blocking exchange and leaves running false, so attach must follow to start the static worker
 * thread whose run loop drains the queue that submit fills. When the queue is empty, the loop
 * sends a keep-alive request after ten idle seconds. The connection and both streams are instance
 * fields that each request opens and then releases through closeStreams.
 */
package app;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;

public final class HttpTransport implements ChatListener {
    /**
     * Holds only the connection of the request in progress; request and requestUrl set it and
     * closeStreams clears it.
     */
    private HttpConnection connection = null;
    OutputStream outputStream = null;
    InputStream inputStream = null;
    /**
     * Time of the last attempt, successful or not; the keep-alive poll fires once 10000 ms have
     * passed since it.
     */
    long lastSendTime = 0;
    /**
     * Consecutive failures; any success resets it, and a value above 5 makes run cancel the
     * session.
     */
    int failureCount = 0;
    /**
     * Set by attach and read by getOnlineTime as the session start.
     */
    private long lastActivityTime;
    private int bytesSent;
    private int bytesReceived;
    /**
     * FIFO of commands; run sends only element 0 and removes it only after a non-empty reply, so a
     * failed command is retried first.
     */
    private Vector pendingMessages;
    private Vector sentMessages;
    private BaseCanvas listener;
    private boolean running;
    /**
     * While true, run sleeps in 500 ms steps and sends nothing; cancel also stops waiting once it
     * is set.
     */
    private boolean paused;
    private int serverType;
    /**
     * Chooses the body encoding in writeRequest and the read loop in readResponse.
     */
    private int protocol;
    private String host;
    private String port;
    private String path;
    private boolean formEncoded;
    /**
     * Static, so all instances share one worker; attach starts a thread only while this is null.
     */
    private static Thread worker;

    public HttpTransport() {
        lastSendTime = System.currentTimeMillis();
        pendingMessages = new Vector();
        sentMessages = new Vector();
        bytesSent = 0;
        lastActivityTime = 0;
        bytesReceived = 0;
    }

    public final String getOnlineTime() {
        // Whole seconds since attach, e.g. 125000 ms gives 125, which is at least 60, so the
        // result is 125 / 60 = 2 followed by the second suffix.
        long time = (System.currentTimeMillis() - lastActivityTime) / 1000;
        return (time < 60) ? (time + "\u79d2") : ((time / 60) + "\u5206\u949f");
    }

    public final boolean submit(String command) {
        // Null commands and commands submitted while no session is running are refused with false
        // and never queued.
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
     * Stops the loop, drops queued commands, then yields until setPaused(true) has been called, the
     * worker reference is cleared, or 3000 ms pass. reset() always runs afterwards, even if
     * waiting threw.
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
     * Only clears the flag; the loop leaves at its next check and run's final reset closes the
     * streams, while queued commands stay in place.
     */
    public final void stop() {
        running = false;
        Thread.yield();
    }

    /**
     * Stores the connection settings for later requests, clears both queues and any open streams,
     * then performs one blocking exchange; it does not start the worker.
     */
    public final boolean sendMessage(BaseCanvas callback, String host,
            String port, int serverType, int protocol, String path,
            boolean formEncoded, String command, boolean useProxy) {
        worker = null;
        this.listener = callback;
        this.serverType = serverType;
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.path = path;
        this.formEncoded = formEncoded;
        // Keeps a worker that may still be looping from sending with the new settings while they
        // are being replaced.
        this.running = false;

        pendingMessages.removeAllElements();
        sentMessages.removeAllElements();

        failureCount = 0;
        closeStreams();
        clearQueue();

        try {
            // Synchronous read; a null reply means the connection, write, open or read step
            // failed, and the call returns false.
            String response = request(command, false);
            if (null == response) {
                return false;
            }
            QueryResponse queryResponse = new QueryResponse(response);
            try {
                // An exception from the callback is swallowed, so the call still reports success.
                callback.onCommand(queryResponse);
            } catch (Exception e) {
            }
            return true;
        } catch (Exception e) {
            System.out.println("e." + e.toString());
            return false;
        }
    }

    /**
     * Resetting both timestamps here restarts the online time and postpones the first keep-alive
     * by ten seconds.
     */
    public final void attach(BaseCanvas callback) {
        listener = callback;
        running = true;
        lastActivityTime = System.currentTimeMillis();
        lastSendTime = System.currentTimeMillis();
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
        }
    }

    /**
     * Called at the end of run and of cancel; clearing worker lets the next attach start a fresh
     * thread.
     */
    private final void reset() {
        running = false;
        closeStreams();
        worker = null;
    }

    /**
     * Close failures are ignored and every field is nulled, so calling this twice is harmless.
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
     * Each pass sends at most one request, delivers a non-empty reply to listener, checks the
     * failure limit and sleeps 100 ms before looping.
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
                String response = null;
                if (pendingMessages.size() > 0) {
                    String message = (String) pendingMessages.elementAt(0);
                    QueryResponse queryResponse = new QueryResponse(message);
                    // A queued command whose parsed status is 10 is sent without reading the
                    // reply; request then returns the text "10".
                    if (queryResponse.getStatus() == 10) {
                        response = request(message, true);
                    } else {
                        response = request(message, false);
                    }
                    // Null and empty replies both count as failures; the 500 ms pause spaces out
                    // retries of the same head command.
                    if (response == null || response.equals("")) {
                        failureCount++;
                        Thread.sleep(500);
                    } else {
                        // After such a command succeeds, the session is cancelled first and only
                        // then is the listener called, ending the thread.
                        if (queryResponse.getStatus() == 10) {
                            cancel();
                            QueryResponse r = new QueryResponse(response);
                            listener.onCommand(r);
                            return;
                        }
                        failureCount = 0;
                        pendingMessages.removeElementAt(0);
                    }
                    lastSendTime = System.currentTimeMillis();
                } else {
                    // keep-alive poll after 10 seconds without traffic
                    if (System.currentTimeMillis() - lastSendTime >= 10000) {
                        // Here only a null reply counts as a failure; an empty reply still resets
                        // the counter.
                        response = request("8", false);
                        if (response == null) {
                            failureCount++;
                            Thread.sleep(500);
                        } else {
                            failureCount = 0;
                        }
                        lastSendTime = System.currentTimeMillis();
                    }
                }
                // Covers replies from both the queued branch and the keep-alive branch.
                if (response != null && response.length() > 0) {
                    QueryResponse queryResponse = new QueryResponse(response);
                    listener.onCommand(queryResponse);
                }
                // With the 500 ms failure pause plus the 100 ms pass sleep, six failures in a row
                // take at least about 3.6 s before this cancels.
                if (failureCount > 5) {
                    cancel();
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
        // Also reached through the outer catch, so an exception in the loop still releases the
        // streams and the worker reference.
        reset();
    }

    /**
     * Returns the opened output stream so request can store it for closeStreams; protocol 1 opens
     * none and returns null.
     */
    private final OutputStream writeRequest(String requestData)
            throws IOException {
        try {
            if (protocol == 1) {
                // Protocol 1 carries the whole command in a request header instead of a body.
                connection.setRequestProperty("autodata", requestData);
                return null;
            }
            if (protocol == 2) {
                // Content-Length is the char count, which equals the bytes written because
                // write(int) keeps only the low 8 bits of each char.
                int length = requestData.length();
                connection.setRequestProperty("Content-Length",
                        String.valueOf(length));
                OutputStream os = ((OutputConnection) connection)
                        .openOutputStream();
                for (int i = 0; i < length; i++) {
                    os.write(requestData.charAt(i));
                }
                return os;
            } else {
                // Any other protocol buffers the bytes first and writes them in a single call.
                connection.setRequestProperty("Content-Length",
                        String.valueOf(requestData.length()));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bytes);
                for (int i = 0; i < requestData.length(); i++) {
                    dos.write(requestData.charAt(i));
                }
                byte[] byteArray = bytes.toByteArray();
                OutputStream os = ((OutputConnection) connection)
                        .openOutputStream();
                os.write(byteArray, 0, byteArray.length);
                return os;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure becomes an IOException, which request and requestUrl treat as a null
            // reply.
            throw new IOException("2" + e + e.getMessage());
        }
    }

    private final String readResponse(InputStream is, long contentLength)
            throws IOException {
        StringBuffer buf = new StringBuffer(500);
        // Protocol 0 reads byte by byte and maps each byte straight to a char; other protocols
        // read 1024-byte chunks decoded with the platform default charset.
        if (protocol == 0) {
            int ch;
            while ((ch = is.read()) != -1) {
                buf.append((char) ch);
            }
        } else {
            byte[] buffer = new byte[1024];
            int received;
            while ((received = is.read(buffer)) > 0) {
                buf.append(new String(buffer, 0, received));
            }
        }
        return QueryResponse.unescapeHtml(buf.toString());
    }

    /**
     * Synchronized so the worker and other callers never share the connection and stream fields
     * mid-request; every failure path closes what was opened and returns null.
     */
    private final synchronized String request(String command, boolean async) {
        // Appends the user id and iv to the command; for a command without "&url=", they end up at
        // the very end.
        String url = QueryResponse.escapeHtml(command + "&uid="
                + MainCanvas.userId + "&uiv=" + MainCanvas.userIv);

        // the user parameters go before the "&url=" part
        if (command.indexOf("&url=") >= 0) {
            String s = command.substring(0, command.indexOf("&url="));
            s = s + "&uid=" + MainCanvas.userId + "&uiv=" + MainCanvas.userIv;
            s = s + command.substring(command.indexOf("&url="), command.length());
            url = QueryResponse.escapeHtml(s);
        }

        connection = null;
        try {
            connection = openConnection();
        } catch (Exception e) {
            System.out.println("HC.open.error" + e.getMessage() + e);
            return null;
        }

        outputStream = null;
        try {
            outputStream = writeRequest(url);
        } catch (Exception e) {
            System.out.println("writeHttpData.error" + e.getMessage() + e);
            closeStreams();
            return null;
        }

        inputStream = null;
        try {
            // With a plain octet-stream body on protocol 0, the reply is read only on HTTP 200;
            // otherwise inputStream stays null and the read below fails, returning null.
            if (formEncoded || protocol > 0) {
                inputStream = connection.openInputStream();
            } else {
                if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                    inputStream = connection.openInputStream();
                }
            }
        } catch (Exception e) {
            inputStream = null;
            System.out.println("DIS.open.error:" + e.getMessage() + e);
            closeStreams();
            return null;
        }

        String response = null;
        try {
            // Async requests skip reading and yield the constant "10", which run only checks for
            // being non-empty.
            if (!async) {
                response = readResponse(inputStream, -1);
            } else {
                response = Integer.toString(10);
            }
        } catch (Exception e) {
            System.out.println("read DIS.error:" + e.getMessage() + e);
            closeStreams();
            return null;
        }

        // a redirect page from the server: send the request again
        if (response.indexOf("href=\"/servlet/server.ServerServlet") >= 0) {
            closeStreams();
            // Retries with the same arguments and adds to the byte counters only once a reply
            // without that link arrives.
            return request(command, async);
        }

        // Counts characters of the escaped request and of the unescaped reply, not bytes on the
        // wire.
        if (url != null) {
            bytesSent += url.length();
        }
        if (response != null) {
            bytesReceived += response.length();
        }

        closeStreams();
        return response;
    }

    /**
     * Server type 1 addresses the gateway host while the X-Online-Host header still names host and
     * port; all other types connect to host:port directly.
     */
    private final HttpConnection openConnection() throws IOException {
        // server type 1 goes through the WAP gateway
        String baseUrl = "http://"
                + ((serverType == 1) ? GameConfig.gatewayHost
                        : (host + ":" + port))
                + path;
        // The third argument asks the platform for timeout exceptions instead of indefinite
        // blocking.
        HttpConnection conn = (HttpConnection) Connector.open(baseUrl,
                Connector.READ_WRITE, true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("X-Online-Host", host + ":" + port);
        conn.setRequestProperty("Connection", "close");
        if (serverType == 1) {
            conn.setRequestProperty("accept", "text/vnd.wap.wml");
        } else {
            conn.setRequestProperty("accept", "text/plain");
        }
        if (formEncoded) {
            conn.setRequestProperty("content-type",
                    "application/x-www-form-urlencoded");
        } else {
            conn.setRequestProperty("Content-Type", "application/octet-stream");
        }
        return conn;
    }

    /**
     * A one-off request that bypasses the queue and sends the command without the user id and iv
     * parameters.
     */
    public final synchronized String requestUrl(String host, String port, int serverType,
            int protocol, String path, boolean formEncoded, String command) {
        // The given settings replace the stored ones only when no host is stored or no session is
        // running, so an active session keeps its own.
        if (this.host == null || this.host.equals("") || !running) {
            this.serverType = serverType;
            this.protocol = protocol;
            this.host = host;
            this.port = port;
            this.path = path;
            this.formEncoded = formEncoded;
        }

        try {
            DataInputStream dataIn = null;
            String url = QueryResponse.escapeHtml(command);

            connection = null;
            try {
                connection = openConnection();
            } catch (Exception e) {
                new StringBuffer().append("HC.open.error").append(e.getMessage()).append(e).toString();
                return null;
            }

            outputStream = null;
            try {
                outputStream = writeRequest(url);
            } catch (Exception e) {
                new StringBuffer().append("writeHttpData.error").append(e.getMessage()).append(e).toString();
                return null;
            }

            try {
                if (formEncoded || this.protocol > 0) {
                    inputStream = dataIn = connection.openDataInputStream();
                } else {
                    if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                        inputStream = dataIn = connection.openDataInputStream();
                    }
                }
            } catch (Exception e) {
                new StringBuffer().append("DIS.open.error:").append(e.getMessage()).append(e).toString();
                return null;
            }

            // Counts the raw command length, unlike request, which counts the escaped URL.
            if (command != null) {
                bytesSent += command.length();
            }
            // Updating this delays the next keep-alive poll by a full ten seconds.
            lastSendTime = System.currentTimeMillis();
            // If the response code was not 200, dataIn is null, the read throws, and the outer
            // catch returns null.
            return readResponse(dataIn, -1);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("downloadImg error").append(e.toString()).toString());
            return null;
        } finally {
            // Runs on every return path, including the early null returns above.
            closeStreams();
        }
    }

    /**
     * Replaces only the reply receiver; a running worker delivers its next reply to the new
     * callback.
     */
    public final void detach(BaseCanvas callback) {
        listener = callback;
    }
}
