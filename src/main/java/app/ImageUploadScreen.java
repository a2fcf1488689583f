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
     * Results go back to the listener under id i. All progress and retry state starts at zero.
     */
    public ImageUploadScreen(int i, ResultListener resultlistener)
    {
        requestId = 0;
        progress = 0;
        retryCount = 0;
        idleTicks = 0;
        uploading = false;
        requestId = i;
        listener = resultlistener;
        success = false;
    }

    public final void paint(Graphics g)
    {
        g.setFont(defaultFont);
        g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][4]);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (!uploading)
            return;
        Widgets.drawTitleBar(g, "  \u4E0A\u4F20\u4E2D...");
        int i = 0;
        g.setColor(0);
        g.drawRoundRect(10, 49, screenWidth - 20, 6, 2, 2);
        g.setColor(255);
        // The bar width is proportional to the bytes acknowledged. With screenWidth 240, progress
        // 600 of a 1200-byte snapshot fills 110 of 220 px.
        g.fillRoundRect(10, 50, (progress * (screenWidth - 20)) / CameraCapture.snapshotBytes.length, 5, 1, 1);
        g.drawString("\u8BF7\u7A0D\u7B49...", (screenWidth - defaultFont.stringWidth("\u8BF7\u7A0D\u7B49...")) / 2, 69, 20);
        Widgets.drawSoftKeys(g, null, "\u53D6\u6D88");
        g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][1]);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        g.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
    }

    /**
     * Must not be called again before cancelUpload, because the same timer task and Thread would
     * be scheduled and started twice, and both of those throw. cancelUpload clears them so the
     * next call builds new ones.
     */
    public final void start(String s, String s1)
    {
        success = false;
        uploading = true;
        savePath = s;
        fileName = s1;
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

    /**
     * A release in the right soft key area acts as cancel.
     */
    public final void onPointerRelease(int i, int j)
    {
        if (Widgets.isInSoftKeyArea(i, j, false))
            onKeyPress(1, 98);
    }

    /**
     * Key 49 maps to 99, and keys 51 and 55 map to 98. Only 98 (cancel) is acted on here: it stops
     * the upload and passes 98 on.
     */
    public final void onKeyPress(int i, int j)
    {
        if (i == 49)
            j = 99;
        else if (i == 51 || i == 55)
            j = 98;
        if (j == 98)
        {
            cancelUpload();
            listener.onResult(requestId, j);
        }
    }

    /**
     * idleTicks counts calls since the last server reply, and run resets it on each reply. With no
     * reply, calls 21 to 27 each retry and call 28 gives up, because retryCount is reset only when
     * run starts.
     */
    public final void onShow()
    {
        if (!uploading)
            return;
        idleTicks++;
        // 长时间无应答：重发当前进度，超过 6 次则判定失败
        if (idleTicks > 20)
        {
            if (retryCount > 6)
            {
                uploading = false;
                ListDialog chattypeselector = new ListDialog(ListDialog.plainRequestId, this, "图片发送失败。", "\u6D88\u606F", null, "\u8FD4\u56DE");
                MM.display.setCurrent(chattypeselector);
            } else
            {
                // This builds a reply in the server's own format, so onCommand sees ok=1 and the
                // last acknowledged offset.
                Object obj = new StringBuffer();
                ((StringBuffer) (obj)).append("50");
                ((StringBuffer) (obj)).append("&ok=1");
                ((StringBuffer) (obj)).append((new StringBuffer()).append("&fromuid=").append(MainCanvas.userId).toString());
                ((StringBuffer) (obj)).append((new StringBuffer()).append("&start=").append(progress).toString());
                obj = new String(((StringBuffer) (obj)));
                obj = new QueryResponse(((String) (obj)));
                onCommand(((QueryResponse) (obj)));
                retryCount++;
            }
        }
        repaint();
    }

    /**
     * Sends the snapshot in chunks of at most 500 bytes, each written as hex. len counts hex
     * characters, so len / 2 is the byte count. The start field of each reply is the offset of the
     * next chunk.
     */
    public final void run()
    {
        idleTicks = 0;
        retryCount = 0;
        progress = 0;
        uploading = true;
        String s = "";
        int i = 0;
        try
        {
            for (int l = 0; l < CameraCapture.snapshotBytes.length && l < 500; l++)
                s = (new StringBuffer()).append(s).append(Widgets.byteToHex(CameraCapture.snapshotBytes[l])).toString();

        }
        catch (Exception exception) { }
        StringBuffer stringbuffer0;
        (stringbuffer0 = new StringBuffer()).append("50");
        stringbuffer0.append((new StringBuffer()).append("&savePath=").append(savePath).append("&fileName=").append(fileName).append("&isfirst=1").append("&width=").append(CameraCapture.snapshotWidth).toString());
        stringbuffer0.append((new StringBuffer()).append("&fromuid=").append(MainCanvas.userId).append("&data=").toString());
        int j = s.length();
        stringbuffer0.append((new StringBuffer()).append(s).append("&start=0").append("&len=").append(j).toString());
        // With 1200 bytes, the first chunk is 500 bytes and len is 1000. Since 500 < 1200,
        // isEnd=0.
        if (j / 2 >= CameraCapture.snapshotBytes.length)
            stringbuffer0.append("&isEnd=1");
        else
            stringbuffer0.append("&isEnd=0");
        QueryResponse queryresponse = postRequest(stringbuffer0.toString());

        // Loops until a final reply arrives, cancelUpload clears uploading, or a later start hands
        // the upload to a new worker. A cancel is only noticed after the pending request returns.
        while (uploading && worker == Thread.currentThread()) 
        {
            idleTicks = 0;
            int ok = queryresponse.getInt("ok");
            int k = queryresponse.getInt("start");
            int end = queryresponse.getInt("isEnd");
            // Only a reply with isEnd=1 ends the upload. ok then decides between success, keeping
            // url, and failure, showing the server's msg.
            if (end == 1 && ok == 1)
            {
                success = true;
                uploading = false;
                resultUrl = queryresponse.getString("url");
                ListDialog chattypeselector1 = new ListDialog(ListDialog.plainRequestId, this, "图片发送成功。", "\u6D88\u606F", "\u786E\u5B9A", null);
                MM.display.setCurrent(chattypeselector1);
                return;
            }
            if (end == 1 && ok == 0)
            {
                uploading = false;
                ListDialog chattypeselector2 = new ListDialog(ListDialog.plainRequestId, this, queryresponse.getString("msg"), "\u6D88\u606F", null, "\u8FD4\u56DE");
                MM.display.setCurrent(chattypeselector2);
                return;
            }
            // An offset below the acknowledged progress is raised to it, so progress never moves
            // backwards.
            if (k < progress)
                k = progress;
            progress = k;
            StringBuffer stringbuffer;
            (stringbuffer = new StringBuffer()).append("50");
            stringbuffer.append((new StringBuffer()).append("&fromuid=").append(MainCanvas.userId).append("&data=").toString());
            String s1 = "";
            try
            {
                for (int i1 = k; i1 < CameraCapture.snapshotBytes.length && i1 < k + 500; i1++)
                    s1 = (new StringBuffer()).append(s1).append(Widgets.byteToHex(CameraCapture.snapshotBytes[i1])).toString();

            }
            catch (Exception exception1) { }
            j = s1.length();
            stringbuffer.append((new StringBuffer()).append(s1).append("&start=").append(k).append("&len=").append(j).toString());
            // With k=1000 and 200 of 1200 bytes left, len is 400. Since 1000+200 >= 1200, isEnd=1.
            if (k + j / 2 >= CameraCapture.snapshotBytes.length)
                stringbuffer.append("&isEnd=1");
            else
                stringbuffer.append("&isEnd=0");
            queryresponse = postRequest(stringbuffer.toString());
        }
    }

    /**
     * smsMode 2 selects portSuffixA instead of portCodeA. The returned text is wrapped for key
     * lookup.
     */
    static final QueryResponse postRequest(String s)
    {
        String s1 = GameConfig.portCodeA;
        if (smsMode == 2)
            s1 = GameConfig.portSuffixA;
        s = getMusic().requestUrl(GameConfig.serverHost, s1, smsMode, level, GameConfig.servletPath, reverseSoftKeys, s);
        return new QueryResponse(s);
    }

    /**
     * Any button on a result dialog ends the upload and is passed on under this screen's id.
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
    /**
     * These two are static and shared by all instances. success is cleared by each start, and
     * resultUrl is set only on success.
     */
    public static String resultUrl;
    public static boolean success = false;
    Timer timer;
    RefreshTask tickTask;
    Thread worker;
}
