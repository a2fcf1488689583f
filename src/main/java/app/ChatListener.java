package app;

public interface ChatListener extends Runnable {

    public abstract String getUserId();

    public abstract boolean submit(String text);

    public abstract boolean isReady();

    public abstract void cancel();

    public abstract void stop();

    public abstract void setBusy(boolean busy);

    public abstract void pause();

    public abstract boolean sendMessage(BaseCanvas canvas, String message, String title, int code, int type, String key, boolean append, String extra, boolean flag);

    public abstract void attach(BaseCanvas canvas);

    public abstract String requestUrl(String host, String port, int httpFlag, int userFlag, String path, boolean requireNonNull, String params);

    public abstract void detach(BaseCanvas canvas);
}
