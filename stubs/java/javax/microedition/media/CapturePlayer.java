/*
 * Stand-in for the phone's camera (capture://video): a player whose VideoControl takes a
 * snapshot, drawn here as a small scene and encoded as a real PNG of the asked size.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

class CapturePlayer implements Player, VideoControl {
    static int shots;
    int state = UNREALIZED;
    int width = 240, height = 320;

    public void realize() { if (state == UNREALIZED) state = REALIZED; }
    public void prefetch() { realize(); if (state == REALIZED) state = PREFETCHED; }
    /**
     * Unlike a JSR-135 player, which throws IllegalStateException once closed, this stub's start
     * moves a closed player to STARTED.
     */
    public void start() { prefetch(); state = STARTED; }
    public void stop() { if (state == STARTED) state = PREFETCHED; }
    /**
     * A real deallocate returns a prefetched player to REALIZED; here it only stops it, so it
     * stays PREFETCHED.
     */
    public void deallocate() { stop(); }
    public void close() { state = CLOSED; }
    public long setMediaTime(long t) { return 0; }
    public long getMediaTime() { return 0; }
    public int getState() { return state; }
    public long getDuration() { return TIME_UNKNOWN; }
    public String getContentType() { return "video/x-raw"; }
    public void setLoopCount(int n) { }
    public void addPlayerListener(PlayerListener l) { }
    public void removePlayerListener(PlayerListener l) { }
    public Control[] getControls() { return new Control[] { this }; }

    /**
     * Where JSR-135 throws IllegalStateException for an unrealized or closed player, this stub
     * returns null.
     */
    public Control getControl(String type) {
        return state != UNREALIZED && state != CLOSED && type.endsWith("VideoControl") ? this : null;
    }

    public Object initDisplayMode(int mode, Object arg) { return null; }
    public int getDisplayWidth() { return width; }
    public int getDisplayHeight() { return height; }
    public void setDisplaySize(int w, int h) { width = w; height = h; }
    public void setDisplayLocation(int x, int y) { }
    public void setVisible(boolean visible) { }

    /** imageType as "encoding=png&width=W&height=H"; null gives a PNG of the display size. */
    public byte[] getSnapshot(String imageType) throws MediaException {
        if (state == CLOSED)
            throw new IllegalStateException("closed");
        int w = width, h = height;
        if (imageType != null) {
            String enc = null;
            for (String kv : imageType.split("&")) {
                String[] p = kv.split("=", 2);
                if (p[0].equals("encoding")) enc = p[1];
                else if (p[0].equals("width")) w = Integer.parseInt(p[1]);
                else if (p[0].equals("height")) h = Integer.parseInt(p[1]);
            }
            if (enc != null && !enc.equals("png"))
                throw new MediaException("unsupported " + imageType);
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int y = 0; y < h; y++) {
            g.setColor(new Color(80 + 120 * y / h, 140, 230 - 120 * y / h));
            g.drawLine(0, y, w, y);
        }
        shots++;
        g.setColor(Color.ORANGE);
        g.fillOval((shots * 37) % (w / 2), h / 4, w / 2, w / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }
}
