/*
 * Declares the runnable transport that screens use to reach the server. Screens attach and detach
 * as canvases, submit command strings, and get back the response text from a request built from
 * host, port, server type, protocol, path and command.
 */
package app;

public interface ChatListener extends Runnable {

    public abstract String getOnlineTime();

    public abstract boolean submit(String text);

    public abstract boolean isReady();

    public abstract void cancel();

    public abstract void stop();

    public abstract void setPaused(boolean paused);

    public abstract void clearQueue();

    public abstract boolean sendMessage(BaseCanvas callback, String host, String port, int serverType, int protocol, String path, boolean formEncoded, String command, boolean useProxy);

    public abstract void attach(BaseCanvas canvas);

    public abstract String requestUrl(String host, String port, int serverType, int protocol, String path, boolean formEncoded, String command);

    public abstract void detach(BaseCanvas canvas);
}
