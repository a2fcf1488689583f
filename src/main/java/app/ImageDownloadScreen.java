/*
 * Downloads one image from the server in hex-encoded chunks on a background thread, and shows a
 * progress bar, the finished image or a failure message. startDownload sets the shared flags,
 * starts a thread that runs run(), and makes this canvas current. run asks for the chunk at the
 * current offset until the buffer is full, too many chunks are rejected, or an exception occurs.
 * paint reads downloading, loaded and the byte counts that run updates. The back action calls
 * reset, which clears the thread reference so the loop stops, and then reports to the navigator.
 */
package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageDownloadScreen extends BaseCanvas implements Runnable {

    ResultListener navigator;
    int screenId = 0;
    
    Image downloadedImage;
    String imageUrl;
    boolean downloading = false;
    boolean loaded;
    Thread downloadThread;
    int receivedBytes;
    int totalBytes;
    int failCount;

    public ImageDownloadScreen(int screenId, ResultListener navigator) {
        this.loaded = false;
        this.receivedBytes = 0;
        this.totalBytes = 0;
        this.failCount = 0;
        this.screenId = screenId;
        this.navigator = navigator;
        this.loaded = false;
        this.receivedBytes = 0;
        this.totalBytes = 0;
        this.failCount = 0;
    }

    public final void paint(Graphics g) {
        g.setFont(defaultFont);
        g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][4]);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int barWidth;
        if (this.downloading) {
            Widgets.drawTitleBar(g, "  下载中...");
            barWidth = 0;
            g.setColor(0);
            g.drawRoundRect(10, 49, screenWidth - 20, 6, 2, 2);
            g.setColor(255);
            // totalBytes stays 0 until the first chunk arrives, so the bar is empty and nothing is
            // divided by zero. For example, 500 of 1000 bytes on a 240-pixel screen gives 500 *
            // 220 / 1000 = 110 pixels.
            if (this.totalBytes > 0) {
                barWidth = this.receivedBytes * (screenWidth - 20) / this.totalBytes;
            }

            g.fillRoundRect(10, 50, barWidth, 5, 1, 1);
            g.drawString("请稍等...", (screenWidth - defaultFont.stringWidth("请稍等...")) / 2, 69, 20);
            Widgets.drawSoftKeys(g, null, "取消");
            g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][1]);
            g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
            g.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
        } else if (this.loaded && this.downloadedImage != null) {
            // Anchor 3 is HCENTER | VCENTER, so the image is centred on the middle of the screen.
            g.drawImage(this.downloadedImage, screenWidth / 2, screenHeight / 2, 3);
            Widgets.drawSoftKeys(g, "", "返回");
            g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][1]);
            g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
            g.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
        } else {
            g.setColor(255);
            g.drawString("图片下载失败", (screenWidth - defaultFont.stringWidth("图片下载失败")) / 2, screenHeight / 2, 20);
            Widgets.drawSoftKeys(g, null, "返回");
        }

    }

    public final void startDownload(String url) {
        this.imageUrl = url;
        this.loaded = false;
        this.failCount = 0;
        this.downloading = true;
        this.downloadThread = new Thread(this);
        this.downloadThread.start();
        MM.display.setCurrent(this);
    }

    public final void onPointerRelease(int x, int y) {
        // A tap in this soft-key area is handled exactly like the back action 98.
        if (Widgets.isInSoftKeyArea(x, y, false)) {
            this.onKeyPress(1, 98);
        }

    }

    public final void onKeyPress(int keyCode, int action) {
        // Key code 49 ('1') becomes select (99), and 51 ('3') and 55 ('7') become back (98). Only
        // back does anything here.
        if (keyCode == 49) {
            action = 99;
        } else if (keyCode == 51 || keyCode == 55) {
            action = 98;
        }

        if (action == 98) {
            // reset runs before the result is reported, so the download loop sees downloading
            // false and a null thread and stops.
            this.reset();
            this.navigator.onResult(this.screenId, action);
        }

    }

    public final void run() {
        try {
            int offset = 0;
            byte[] buffer = null;
            String port = GameConfig.portCodeA;
            if (connectionType == 2) {
                port = GameConfig.portSuffixA;
            }

            // The thread identity check means a thread whose reference was cleared by reset, or
            // replaced by a later startDownload, leaves the loop.
            while (this.downloading && this.downloadThread == Thread.currentThread()) {
                QueryResponse query;
                // The request asks for data from the current offset. The reply supplies the
                // chunk's start, its length len, the full size allLen, and the hex text in data.
                int start = (query = new QueryResponse(getTransport().requestUrl(GameConfig.serverHost, port, connectionType, connectionMode, GameConfig.servletPath, reverseSoftKeys, "44&v=" + MM.version + "&start=" + offset + "&uid=" + MainCanvas.userId + "&uiv=" + MainCanvas.userIv + "&isImg=1&url=" + this.imageUrl))).getInt("start");
                int len = query.getInt("len");
                int allLen = query.getInt("allLen");
                String data = query.getString("data");
                if (start == 0) {
                    // The buffer is sized to the whole image only when a chunk at start 0 arrives,
                    // which is also the only start accepted while offset is 0.
                    this.totalBytes = allLen;
                    buffer = new byte[allLen];
                }

                // Each chunk arrives hex encoded, two characters per byte
                if (data.length() == len * 2 && len > 0 && offset == start) {
                    System.arraycopy(Widgets.hexToBytes(data), 0, buffer, start, len);
                    offset += len;
                    this.receivedBytes = offset;
                    // Once the whole image has arrived it is decoded. A decode failure throws,
                    // which is caught below and counts as a failed download.
                    if (offset >= buffer.length) {
                        this.downloadedImage = Image.createImage(buffer, 0, buffer.length);
                        this.loaded = true;
                        this.downloading = false;
                        break;
                    }

                    // Pausing before and after the repaint spaces out the chunk requests and gives
                    // the UI thread time to draw progress.
                    Widgets.sleepMillis(100L);
                    this.repaint();
                    Widgets.sleepMillis(100L);
                } else if (++this.failCount > 5) {
                    this.downloading = false;
                }
            }
        } catch (Exception e) {
            // Any network or parse error ends the download with loaded still false, so paint shows
            // the failure text.
            this.downloading = false;
        }

        // This final repaint shows the image or the failure once the loop has ended.
        this.repaint();
    }

    /**
     * Drops the image and the thread reference so run stops and the image memory can be reclaimed.
     * The gc call is only a hint.
     */
    final void reset() {
        this.downloadedImage = null;
        this.downloading = false;
        this.downloadThread = null;
        System.gc();
    }
}
