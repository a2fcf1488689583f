/*
 * Uploads the bytes in CameraCapture.snapshotBytes to the server in hex-encoded chunks of up to
 * 500 bytes and shows a progress bar. start schedules a one-second timer and starts a worker
 * thread running run. The worker posts each chunk with postRequest and sends the next one from the
 * start offset in the reply, until a reply carries isEnd=1. onTick counts ticks since the worker
 * last received a reply and, after a long silence, passes a synthetic reply to onCommand.
 * cancelUpload stops the timer and drops the worker. The outcome reaches the listener through
 * onKeyPress on cancel, or through onResult, which is passed to the result dialogs as their
 * listener.
 */
package app;

import chat.CameraCapture;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;

/**
 * 图片上传进度页
 */
public final class ImageUploadScreen extends BaseCanvas implements Runnable, ResultListener
{

    /**
     * Results go back to the listener under the given id. All progress and retry state starts at zero.
     */
    public ImageUploadScreen(int id, ResultListener listener)
    {
        requestId = 0;
        progress = 0;
        retryCount = 0;
        idleTicks = 0;
        uploading = false;
        requestId = id;
        this.listener = listener;
        success = false;
    }

    public final void paint(Graphics g)
    {
        g.setFont(defaultFont);
        g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][4]);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Until the worker sets uploading, only the background is drawn.
        if (!uploading)
            return;
        Widgets.drawTitleBar(g, "  \u4E0A\u4F20\u4E2D...");
        g.setColor(0);
        g.drawRoundRect(10, 49, screenWidth - 20, 6, 2, 2);
        g.setColor(255);
        // The bar width scales progress to the snapshot length: with screenWidth 240 and 500 of
        // 1200 bytes sent, 500 * 220 / 1200 = 91 pixels.
        g.fillRoundRect(10, 50, (progress * (screenWidth - 20)) / CameraCapture.snapshotBytes.length, 5, 1, 1);
        g.drawString("\u8BF7\u7A0D\u7B49...", (screenWidth - defaultFont.stringWidth("\u8BF7\u7A0D\u7B49...")) / 2, 69, 20);
        Widgets.drawSoftKeys(g, null, "\u53D6\u6D88");
        g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][1]);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        g.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
    }

    public final void start(String savePath, String fileName)
    {
        success = false;
        uploading = true;
        this.savePath = savePath;
        this.fileName = fileName;
        // Timer, task and thread are built only when timer is null, which holds on the first start
        // and after cancelUpload clears it. Otherwise the existing ones are reused.
        if (timer == null)
        {
            timer = new Timer();
            tickTask = new RefreshTask(this);
            worker = new Thread(this);
        }
        timer.scheduleAtFixedRate(tickTask, 1000L, 1000L);
        worker.start();
        MM.display.setCurrent(this);
    }

    public final void onPointerRelease(int x, int y)
    {
        if (Widgets.isInSoftKeyArea(x, y, false))
            onKeyPress(1, 98);
    }

    public final void onKeyPress(int keyCode, int action)
    {
        // Key 49 maps to 99, which does nothing here. Only 98 cancels and reports 98; it comes
        // from keys 51 or 55, the right soft key, or an incoming action of 98.
        if (keyCode == 49)
            action = 99;
        else if (keyCode == 51 || keyCode == 55)
            action = 98;
        if (action == 98)
        {
            cancelUpload();
            listener.onResult(requestId, action);
        }
    }

    public final void onTick()
    {
        if (!uploading)
            return;
        // Only the worker resets idleTicks, when a reply arrives, so once past 20 every further
        // tick sends another synthetic reply. Retries happen on ticks 21 to 27, and tick 28 fails
        // with retryCount at 7.
        idleTicks++;
        // 长时间无应答：重发当前进度，超过 6 次则判定失败
        if (idleTicks > 20)
        {
            if (retryCount > 6)
            {
                uploading = false;
                ListDialog dialog = new ListDialog(ListDialog.plainRequestId, this, "图片发送失败。", "\u6D88\u606F", null, "\u8FD4\u56DE");
                MM.display.setCurrent(dialog);
            } else
            {
                // The synthetic reply carries ok=1 and the current progress as start, with no
                // isEnd.
                StringBuffer reply = new StringBuffer();
                reply.append("50");
                reply.append("&ok=1");
                reply.append((new StringBuffer()).append("&fromuid=").append(MainCanvas.userId).toString());
                reply.append((new StringBuffer()).append("&start=").append(progress).toString());
                onCommand(new QueryResponse(new String(reply)));
                retryCount++;
            }
        }
        repaint();
    }

    public final void run()
    {
        idleTicks = 0;
        retryCount = 0;
        progress = 0;
        uploading = true;
        String hex = "";
        try
        {
            // Any exception, such as a null snapshot, ends the hex loop early and keeps whatever
            // was built so far.
            for (int i = 0; i < CameraCapture.snapshotBytes.length && i < 500; i++)
                hex = (new StringBuffer()).append(hex).append(Widgets.byteToHex(CameraCapture.snapshotBytes[i])).toString();

        }
        catch (Exception exception) { }
        StringBuffer request;
        (request = new StringBuffer()).append("50");
        request.append((new StringBuffer()).append("&savePath=").append(savePath).append("&fileName=").append(fileName).append("&isfirst=1").append("&width=").append(CameraCapture.snapshotWidth).toString());
        request.append((new StringBuffer()).append("&fromuid=").append(MainCanvas.userId).append("&data=").toString());
        // len is the hex length, and half of it is compared with the byte count. For 1200 bytes,
        // the first chunk of 500 bytes gives 1000 characters and isEnd=0.
        int j = hex.length();
        request.append((new StringBuffer()).append(hex).append("&start=0").append("&len=").append(j).toString());
        if (j / 2 >= CameraCapture.snapshotBytes.length)
            request.append("&isEnd=1");
        else
            request.append("&isEnd=0");
        QueryResponse reply = postRequest(request.toString());

        // Loops until a final reply arrives, cancelUpload clears uploading, or a later start hands
        // the upload to a new worker. A cancel is only noticed after the pending request returns.
        while (uploading && worker == Thread.currentThread()) 
        {
            idleTicks = 0;
            // getInt returns 0 for a missing key, so a reply without isEnd is treated as not
            // finished.
            int ok = reply.getInt("ok");
            int k = reply.getInt("start");
            int end = reply.getInt("isEnd");
            if (end == 1 && ok == 1)
            {
                success = true;
                uploading = false;
                resultUrl = reply.getString("url");
                ListDialog dialog = new ListDialog(ListDialog.plainRequestId, this, "图片发送成功。", "\u6D88\u606F", "\u786E\u5B9A", null);
                MM.display.setCurrent(dialog);
                return;
            }
            if (end == 1 && ok == 0)
            {
                uploading = false;
                ListDialog dialog = new ListDialog(ListDialog.plainRequestId, this, reply.getString("msg"), "\u6D88\u606F", null, "\u8FD4\u56DE");
                MM.display.setCurrent(dialog);
                return;
            }
            // A start behind progress, including a missing one read as 0, never moves progress
            // back; the chunk is resent from progress instead.
            if (k < progress)
                k = progress;
            progress = k;
            StringBuffer nextRequest;
            (nextRequest = new StringBuffer()).append("50");
            nextRequest.append((new StringBuffer()).append("&fromuid=").append(MainCanvas.userId).append("&data=").toString());
            String nextHex = "";
            try
            {
                for (int i = k; i < CameraCapture.snapshotBytes.length && i < k + 500; i++)
                    nextHex = (new StringBuffer()).append(nextHex).append(Widgets.byteToHex(CameraCapture.snapshotBytes[i])).toString();

            }
            catch (Exception e) { }
            j = nextHex.length();
            nextRequest.append((new StringBuffer()).append(nextHex).append("&start=").append(k).append("&len=").append(j).toString());
            // Continuing with 1200 bytes: the chunk at 500 gives 500 + 500 = 1000 and isEnd=0. The
            // chunk at 1000 holds 200 bytes, so 1000 + 200 = 1200 and isEnd=1.
            if (k + j / 2 >= CameraCapture.snapshotBytes.length)
                nextRequest.append("&isEnd=1");
            else
                nextRequest.append("&isEnd=0");
            reply = postRequest(nextRequest.toString());
        }
    }

    /**
     * connectionType 2 selects portSuffixA instead of portCodeA. The returned text is wrapped for key
     * lookup.
     */
    static final QueryResponse postRequest(String s)
    {
        String port = GameConfig.portCodeA;
        if (connectionType == 2)
            port = GameConfig.portSuffixA;
        s = getTransport().requestUrl(GameConfig.serverHost, port, connectionType, connectionMode, GameConfig.servletPath, reverseSoftKeys, s);
        return new QueryResponse(s);
    }

    /**
     * Called when a result dialog closes. Any button stops the timer and forwards the button id
     * under requestId.
     */
    public final void onResult(int i, int j)
    {
        cancelUpload();
        listener.onResult(requestId, j);
    }

    /**
     * The worker is not interrupted; it leaves at its next loop check.
     */
    final void cancelUpload()
    {
        uploading = false;
        if (timer != null)
            timer.cancel();
        timer = null;
        tickTask = null;
        worker = null;
    }

    int requestId;
    ResultListener listener;
    int progress;
    int retryCount;
    int idleTicks;
    boolean uploading;
    String savePath;
    String fileName;
    public static String resultUrl;
    /**
     * These fields are static, so other code can read the outcome and url after this screen is
     * gone. Both the constructor and start reset success.
     */
    public static boolean success = false;
    Timer timer;
    RefreshTask tickTask;
    Thread worker;
}
