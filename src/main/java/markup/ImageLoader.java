/*
 * Downloads the images of a card page on a background thread and hands each loaded item to the
 * page listener. Items are queued with addItem before startThread is called. The thread's run
 * walks the queue in order. It reuses the image of an earlier item with the same src, or else
 * calls fetchImage, which reads the image from the server in hex-encoded blocks. The static
 * running flag and startOffset are shared by every instance and by the thread, and clear turns
 * running off and joins the thread before emptying the queue.
 */
package markup;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import app.BaseCanvas;
import app.GameConfig;
import app.MM;
import app.MainCanvas;
import app.QueryResponse;
import app.Widgets;

// Background loader: holds the image items and downloads them one by one in a separate thread,
// then notifies the card page through flushLayout() for every image that was loaded.
public final class ImageLoader implements Runnable {
    public Vector items;           // the queued WmlElement image items
    /**
     * Items not yet processed by run; decremented per item, never below zero.
     */
    public int pendingCount;
    public int itemCount;
    /**
     * Static, so only the most recently started loader thread is tracked across instances.
     */
    public static Thread thread = null;
    public WmlCardPage listener;

    public ImageLoader(BrowserCanvas canvas, WmlCardPage card) {
        items = null;
        pendingCount = 0;
        itemCount = 0;
        listener = card;
        items = new Vector(5);
        itemCount = 0;
        pendingCount = 0;
    }

    public final void addItem(WmlElement img) {
        items.addElement(img);
        itemCount++;
        pendingCount++;
    }

    public final void startThread() {
        thread = null;
        // Must be set before the thread starts, because clear, a finished run or a failed fetch
        // leave it false and fetchImage's loop would then make no request.
        ImageLoader.running = true;
        thread = new Thread(this);
        thread.start();
    }

    public final void clear() {
        // A loader still fetching for the last page stops before this one's items are replaced.
        ImageLoader.running = false;
        if (thread != null) {
            try {
                // With running false, each further fetchImage returns null without a request, so
                // join returns once run has walked the rest of the queue.
                thread.join();
            } catch (InterruptedException e) {
            }
        }
        itemCount = 0;
        pendingCount = 0;
        items.removeAllElements();
    }

    // Fetches one image completely (possibly via several requests), then decodes it. Returns null on
    // failure or for urls containing "/f".
    public static final Image fetchImage(String url) throws Exception {
        Image img = null;
        try {
            if (url.indexOf("/f") >= 0) {
                return null;
            }
            String servletPath = GameConfig.portCodeA;
            if (BaseCanvas.connectionType == 2) {
                servletPath = GameConfig.portSuffixA;
            }
            // Reset for each image; every request asks the server for data starting at this
            // offset.
            ImageLoader.startOffset = 0;
            byte[] imgData = null;
            int failures = 0;
            while (ImageLoader.running) {
                String params = new StringBuffer().append("44&").append("v=").append(MM.version).append("&start=").append(ImageLoader.startOffset).append("&uid=").append(MainCanvas.userId).append("&uiv=").append(MainCanvas.userIv).append("&isImg=1&url=").append(url).toString();
                String body = BaseCanvas.getTransport().requestUrl(GameConfig.serverHost, servletPath, BaseCanvas.connectionType, BaseCanvas.connectionMode, GameConfig.servletPath, BaseCanvas.reverseSoftKeys, params);
                QueryResponse rsp = new QueryResponse(body);
                int blockStart = rsp.getInt("start");
                int blockLen = rsp.getInt("len");
                int totalLen = rsp.getInt("allLen");
                String hexData = rsp.getString("data");
                // Only a reply for offset 0 allocates the buffer, sized allLen; an allLen of zero
                // or less leaves imgData null, so every later reply is rejected.
                if (blockStart == 0) {
                    if (totalLen > 0) {
                        try {
                            imgData = new byte[totalLen];
                        } catch (OutOfMemoryError oom) {
                            ImageLoader.running = false;
                            return null;
                        }
                    } else {
                        imgData = null;
                    }
                }
                // Example: allLen 1000, reply start=0 len=400 with 800 hex chars fills bytes 0 to
                // 399 and sets startOffset 400; a reply start=400 len=600 reaches 1000 and decodes
                // the image. A reply whose start differs from startOffset is rejected and the same
                // offset is requested again.
                if (imgData != null && hexData.length() == blockLen * 2 && blockLen > 0 && ImageLoader.startOffset == blockStart
                        && blockStart >= 0 && blockLen <= imgData.length - blockStart) {
                    byte[] block = Widgets.hexToBytes(hexData);
                    System.arraycopy(block, 0, imgData, blockStart, blockLen);
                    ImageLoader.startOffset += blockLen;
                    if (ImageLoader.startOffset >= imgData.length) {
                        img = Image.createImage(imgData, 0, imgData.length);
                        break;
                    }
                } else {
                    // Counts all rejected replies for this image, not just consecutive ones; the
                    // sixth also stops the loader, so later items are skipped too.
                    failures++;
                    if (failures > 5) {
                        ImageLoader.running = false;
                        return null;
                    }
                }
            }
            return img;
        } catch (Exception e) {
            System.out.println(e.toString());
            return img;
        }
    }

    public final void run() {
        try {
            // Read once, so items added after the thread starts are not processed by this run.
            int count = itemCount;
            for (int idx = 0; idx < count; idx++) {
                boolean loaded = false;
                WmlElement item = (WmlElement) items.elementAt(idx);
                String src = item.getAttributeValue("src");

                // First see whether any previous item shares the same src and reuse its image.
                for (int r = 0; r < idx && r < items.size(); r++) {
                    if (src.equals(((WmlElement) items.elementAt(r)).getAttributeValue("src"))) {
                        loaded = true;
                        item.image = ((WmlElement) items.elementAt(r)).image;
                        break;
                    }
                }
                try {
                    if (!loaded) {
                        Image img = fetchImage(item.getAttributeValue("src"));
                        if (img != null) {
                            loaded = true;
                            item.image = img;
                        }
                    }
                } catch (Exception e) {
                }
                if (pendingCount > 0) {
                    pendingCount--;
                }
                if (loaded) {
                    // Called from the loader thread, once for each item that received an image.
                    listener.flushLayout(item);
                }
            }
            ImageLoader.running = false;
        } catch (Exception e) {
        }
    }

    static int startOffset = 0;
    static boolean running = true;
}
