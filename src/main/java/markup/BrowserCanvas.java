/*
 * Shows WML pages fetched over HTTP and passes the user's final choice back to an owner screen.
 * loadPage and reloadPage store the request in fields and start a new thread whose run method
 * performs a GET or a form POST. On an HTTP 200 reply, run passes the body to page.loadCard while
 * holding the page's lock, the same lock that paint and key handling take. A timer created on the
 * first load drives onTick, which advances the card's timers. Text inputs and selects are edited
 * in a TextBox or a SelectionScreen, and the result is written back into the WmlElement held in
 * editing. runAction closes the browser for good.
 */
package markup;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import app.BaseCanvas;
import app.ListDialog;
import app.RefreshTask;
import app.ResultListener;
import app.SelectionScreen;
import app.Widgets;

// The WML browser: one WmlCardPage between the title bar and the soft keys. Pages are fetched on
// their own thread; the right soft key gives the screen back to its owner.
public final class BrowserCanvas extends BaseCanvas implements Runnable, CommandListener {
    // page colours by index: text, link, -, focus, -, -, -, -, list focus, button border,
    // button focus, marked link, focused marked link, -, label background
    static final int[] colors = { 0, 0x0000cc, 0, 0xa8c8f0, 0, 0, 0, 0, 0xa8c8f0, 0x808080,
            0xa8c8f0, 0xcc0000, 0xcc0000, 0, 0xd4d0c8 };

    public Image placeholderImage;
    public Image richImage;
    Display display;
    int ownerId;
    ResultListener owner;
    WmlCardPage page;
    Timer timer;
    /**
     * loadPage sets this and run clears it after each fetch. While it is set, every key except
     * back is ignored and card timers are paused.
     */
    boolean loading;
    /**
     * Only runAction sets this, and it stays set for the canvas's lifetime. A fetch that finishes
     * afterwards is discarded without an alert.
     */
    boolean closed;
    String requestUrl;
    boolean requestPost;
    String requestData;
    /**
     * Holds the element being edited in the TextBox or the option list. commandAction and onResult
     * write the result back into it.
     */
    WmlElement editing;
    TextBox inputBox;

    public BrowserCanvas(Display display, int ownerId, ResultListener owner) {
        this.display = display;
        this.ownerId = ownerId;
        this.owner = owner;
        richImage = loadImage("/u/images/faces.png");
        // 0xffd4d0c8 is the opaque ARGB form of colors[14], the label background.
        placeholderImage = createSolidImage(12, 12, 0xffd4d0c8);
        page = new WmlCardPage(this);
        // On a 240×320 screen this gives a 214×256 area starting at (8, 31).
        page.setBounds(8, 31, screenWidth - 26, screenHeight - 64);
    }

    // Fetches the page with the wait bar shown.
    public final void loadPage(String url, boolean post, String data) {
        // loading is set before the thread starts, so the very first repaint already shows the
        // wait bar.
        loading = true;
        reloadPage(url, post, data);
        display.setCurrent(this);
    }

    public final void reloadPage(String url, boolean post, String data) {
        requestUrl = url;
        requestPost = post;
        requestData = data;
        // Each call starts its own thread, and run reads the request fields when it executes.
        new Thread(this).start();
        // Only one timer is ever created, and runAction cancels it.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new RefreshTask(this), 1000L, 1000L);
        }
        repaint();
    }

    public final void navigate(String url) {
        loadPage(url, false, null);
    }

    public final void run() {
        // The URL is copied at the start, so the card is loaded under the address that was
        // actually fetched.
        String url = requestUrl;
        byte[] bytes = null;
        HttpConnection conn = null;
        try {
            conn = (HttpConnection) Connector.open(url);
            // A GET sends no body. A POST sends requestData encoded with the platform's default
            // charset.
            if (requestPost) {
                conn.setRequestMethod(HttpConnection.POST);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.openOutputStream();
                if (requestData != null) {
                    out.write(requestData.getBytes());
                }
                out.close();
            }
            // Any status other than 200 leaves bytes null, which leads to the failure alert below.
            if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
                InputStream in = conn.openInputStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[512];
                int n;
                // The loop stops at end of stream, where read returns -1, and also on a 0-byte
                // read.
                while ((n = in.read(chunk)) > 0) {
                    buf.write(chunk, 0, n);
                }
                in.close();
                bytes = buf.toByteArray();
            }
        } catch (Exception e) {
        }
        try {
            // conn is null when Connector.open threw; the NullPointerException is swallowed.
            conn.close();
        } catch (Exception e) {
        }
        if (closed) {
            return;
        }
        boolean shown;
        // Holding the lock keeps paint and key handling from using the page while its card is
        // being replaced.
        synchronized (page) {
            shown = bytes != null && page.loadCard(url, bytes);
        }
        // This is cleared on failure too, so the keys work again once the alert is dismissed.
        loading = false;
        if (!shown) {
            ListDialog.showAlert("网页打开失败");
        }
        repaint();
    }

    // One tick a second; card timers count in tenths of a second.
    protected final void onTick() {
        if (!loading) {
            page.tickTimer(10);
        }
        repaint();
    }

    public final void refresh() {
        repaint();
    }

    /**
     * Indexes straight into colors. Any index outside 0–14 throws.
     */
    public final int getColor(int i) {
        return colors[i];
    }

    protected final void paint(Graphics g) {
        g.setFont(defaultFont);
        Widgets.drawDialog(g, page.title == null ? "" : page.title, "选择", "返回");
        // Painting is clipped to the content area, inset 3 px on each side, so the card cannot
        // draw over the title bar or the soft keys.
        g.setClip(3, page.contentTop, screenWidth - 6, page.contentBottom - page.contentTop);
        synchronized (page) {
            page.paint(g);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        int height = page.contentBottom - page.contentTop;
        // The scroll track appears only when the content extends past the visible bottom edge.
        if (page.contentHeight > page.contentBottom) {
            Widgets.drawScrollTrack(g, page.contentTop, height, page.contentHeight - page.contentTop, page.scrollY, height);
        }
        if (loading) {
            Widgets.drawConnecting(g);
        }
        // Painted last so that any alert appears above the page and the wait bar.
        ListDialog.paintMessage(g);
    }

    public final void onKeyPress(int keyCode, int key) {
        playKeySound(key);
        // Key code 49 (the 1 key) acts as select (99), and codes 51 and 55 (the 3 and 7 keys) act
        // as back (98).
        if (keyCode == 49) {
            key = 99;
        } else if (keyCode == 51 || keyCode == 55) {
            key = 98;
        }
        // While an alert is shown, key 8 only dismisses it and every other key is ignored.
        if (ListDialog.messageShown) {
            if (key == 8) {
                ListDialog.messageShown = false;
            }
        } else if (key == 98) {
            runAction(null, 98);
            return;
        } else if (!loading) {
            // Keys 1 and 6 scroll by one step, 2 and 5 scroll by a page, and 8 or 99 activates the
            // focused link.
            synchronized (page) {
                if (key == 1) {
                    page.scrollUp();
                } else if (key == 6) {
                    page.scrollDown();
                } else if (key == 2) {
                    page.scrollUpPage();
                } else if (key == 5) {
                    page.scrollDownPage();
                } else if (key == 8 || key == 99) {
                    page.activateLink();
                }
            }
        }
        repaint();
    }

    protected final void onPointerRelease(int x, int y) {
        if (ListDialog.messageShown) {
            ListDialog.hitButton(x, y);
            repaint();
        } else if (Widgets.isInSoftKeyArea(x, y, false)) {
            onKeyPress(0, 98);
        } else if (Widgets.isInSoftKeyArea(x, y, true)) {
            onKeyPress(0, 99);
        }
    }

    // Closes the browser and hands the code (98 for back, or a page's client action) to the owner.
    public final void runAction(WmlElement node, int code) {
        closed = true;
        if (timer != null) {
            timer.cancel();
        }
        ImageLoader.running = false;
        // The owner receives the ownerId given to the constructor, together with the code.
        owner.onResult(ownerId, code);
    }

    public final void showTextInput(WmlElement input) {
        editing = input;
        String title = input.getAttributeValue("title");
        // Falls back to 100 through parseIntOr when maxlength is missing or cannot be parsed.
        int max = parseIntOr(input.getAttributeValue("maxlength"), 100);
        // An empty title is replaced by a default label. type="password" masks the input.
        inputBox = new TextBox(title.length() > 0 ? title : "输入", input.text, max,
                input.getAttributeValue("type").equals("password") ? TextField.PASSWORD : TextField.ANY);
        inputBox.addCommand(new Command("确认", Command.OK, 1));
        inputBox.addCommand(new Command("返回", Command.BACK, 0));
        inputBox.setCommandListener(this);
        display.setCurrent(inputBox);
    }

    public final void commandAction(Command c, Displayable d) {
        // Only OK writes anything back, updating both the shown text and the value attribute. Back
        // leaves the element unchanged.
        if (c.getCommandType() == Command.OK) {
            editing.text = inputBox.getString();
            editing.setAttributeValue("value", editing.text);
        }
        inputBox = null;
        display.setCurrent(this);
    }

    public final void showChoice(WmlElement select) {
        editing = select;
        String[] items = new String[select.childCount()];
        for (int i = 0; i < items.length; i++) {
            String text = select.getChild(i).text;
            // Options without text are shown as empty rows, keeping the list the same length as
            // the select's children.
            items[i] = text == null ? "" : text;
        }
        SelectionScreen list = new SelectionScreen(select.getAttributeValue("title"), 0, this);
        list.setItems(items);
        display.setCurrent(list);
    }

    // The option list's answer: 99 takes the chosen option as the select's text and value.
    public final void onResult(int id, int action) {
        // The choice is read from the static SelectionScreen.selected, even when the list was
        // dismissed. The null check guards against a position that has no matching child.
        WmlElement option = editing.getChild(SelectionScreen.selected);
        if (action == 99 && option != null) {
            editing.text = option.text;
            editing.setAttributeValue("value", option.getAttributeValue("value"));
        }
        display.setCurrent(this);
    }
}
