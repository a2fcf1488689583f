/*
 * Exercises the WML browser. boot logs in through the account screen with a freshly registered
 * Peer's uid and password, then clears the notice and the charge prompt. The first test walks
 * pages from the menu by keys. The others build a BrowserCanvas directly and load WML text through
 * page.loadCard, checking layout, image loading, form submission and timers. The helpers type into
 * TextBoxes, wait for a page title with load, read node texts, and leave with the right soft key.
 */
package markup;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import app.ListDialog;
import app.MM;
import app.MainCanvas;
import app.SelectionScreen;
import testing.Client;
import testing.Peer;

public class BrowserTest {
    @BeforeClass
    public static void boot() throws Exception {
        Client.boot();
        Peer peer = Peer.register("13900000721", "pw721");
        Client.key(Client.DOWN);
        Client.key(Client.FIRE); // account screen
        type(peer.uid);
        Client.key(Client.DOWN);
        type(peer.pwd);
        Client.key(Client.SOFT_LEFT); // log in
        // screenState must reach 6 before anything else is pressed.
        assertTrue(Client.waitFor(() -> (Integer) get("screenState") == 6, 10000));
        // Paints on each poll and answers whichever screen is up, so the order of the notice
        // dialog and the pay prompt does not matter. It ends only when both flags are off and
        // MM.screen is current.
        assertTrue(Client.waitFor(() -> { // accept the player notice, skip the unpaid charge
            Client.paint();
            if (Client.current() instanceof ListDialog) Client.key(Client.SOFT_LEFT);
            else if ((Boolean) get("payMode")) Client.key(Client.SOFT_RIGHT);
            return Client.current() == MM.screen && !(Boolean) get("noticeEnabled") && !(Boolean) get("payMode");
        }, 10000));
    }

    /**
     * Opens the focused field with FIRE, sets the TextBox text and confirms. The final wait keeps
     * the next key from going to the TextBox.
     */
    static void type(String text) {
        Client.key(Client.FIRE);
        assertTrue(Client.waitFor(() -> Client.current() instanceof TextBox, 10000));
        ((TextBox) Client.current()).setString(text);
        Client.command("确认");
        assertTrue(Client.waitFor(() -> !(Client.current() instanceof TextBox), 10000));
    }

    /**
     * Reads a static field of MainCanvas; get(null) works only for static fields.
     */
    static Object get(String name) {
        try {
            Field f = MainCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static BrowserCanvas browser() {
        return (BrowserCanvas) Client.current();
    }

    /** Presses the key and waits for the page with this title. */
    static void load(int key, String title) {
        Client.key(key);
        // Requiring loading to be false as well as the title means the new page has finished, not
        // just started.
        assertTrue(title, Client.waitFor(() -> !browser().loading && title.equals(browser().page.title), 10000));
        Client.paint();
    }

    static String focused() {
        WmlCardPage page = browser().page;
        // Text of the node at focusIndex, the one FIRE would follow.
        return ((WmlElement) page.nodes.elementAt(page.focusIndex)).text;
    }

    static String text() {
        StringBuilder b = new StringBuilder();
        // Each text is followed by '|', so a run of nodes can be matched as "a|b|".
        for (Object n : browser().page.nodes) b.append(((WmlElement) n).text).append('|');
        return b.toString();
    }

    static void down(int n) {
        for (int i = 0; i < n; i++) Client.key(Client.DOWN);
    }

    @Test
    public void browseTheStandInPages() {
        Client.key(Client.LEFT); // groups: the second one holds the page entry
        Client.key(Client.DOWN);
        Client.key(Client.RIGHT);
        load(Client.FIRE, "WML test");
        assertEquals("Next page", focused());

        load(Client.FIRE, "Next page");
        load(Client.FIRE, "WML test");
        WmlCardPage page = browser().page;
        down(3);
        assertEquals("Image", focused());
        assertEquals(0, page.scrollY);
        // Six more downs reach a link below the screen, which must scroll the page.
        down(6); // the last link is below the screen: the page scrolls to it
        assertEquals("End of page", focused());
        assertTrue(page.scrollY > 0);
        // At most 12 ups, stopping on Form, so the test does not depend on how many links lie
        // between.
        for (int i = 0; i < 12 && !"Form".equals(focused()); i++) Client.key(Client.UP);
        assertEquals("Form", focused());

        for (String method : new String[] {"GET", "POST"}) {
            load(Client.FIRE, "Form");
            type("hello 42");
            Client.key(Client.DOWN);
            Client.key(Client.FIRE);
            assertTrue(Client.waitFor(() -> Client.current() instanceof SelectionScreen, 10000));
            Client.key(Client.DOWN);
            Client.key(Client.SOFT_LEFT); // green
            assertTrue(Client.waitFor(() -> Client.current() instanceof BrowserCanvas, 10000));
            // GET submits through the first link after the fields and POST through the second.
            down(method.equals("GET") ? 1 : 2);
            load(Client.FIRE, "Echo");
            // The Echo page lists the method and each submitted field, so one contains check
            // covers the method, the text and the selection.
            assertTrue(text(), text().contains("method: " + method + "|nick: hello 42|color: green|"));
            load(Client.FIRE, "WML test");
            Client.key(Client.DOWN);
        }

        Client.key(Client.DOWN);
        load(Client.FIRE, "Timer");
        // The Timer page must move on to Next page without a key press.
        assertTrue(Client.waitFor(() -> "Next page".equals(browser().page.title) && !browser().loading, 10000));

        load(Client.FIRE, "WML test");
        down(3);
        load(Client.FIRE, "Image");
        assertTrue(Client.waitFor(() -> {
            // An image node 40 pixels wide means the picture has been fetched and decoded.
            for (Object n : browser().page.nodes) if (((WmlElement) n).image != null && ((WmlElement) n).image.getWidth() == 40) return true;
            return false;
        }, 10000));
        Client.paint();

        Client.key(Client.SOFT_RIGHT);
        assertTrue(Client.waitFor(() -> Client.current() == MM.screen, 10000));
    }

    @Test
    public void imagesTakeOneFrameAndWrapWhenTheLineIsFull() throws Exception {
        BrowserCanvas b = new BrowserCanvas(MM.display, 0, MM.screen);
        // picNumX and picNumY split the picture into frames, 2 across and 3 down.
        String img = "<img src=\"/wml/pic.png\" picNumX=\"2\" picNumY=\"3\"/>";
        String wml = "<?xml version=\"1.0\"?><!DOCTYPE wml><wml><card title=\"t\"><p>" + img + img + img + img + img + img
                + img + img + img + img + img + "</p></card></wml>";
        b.page.loadCard("http://127.0.0.1:85/wml/t.wml", wml.getBytes("UTF-8"));
        // Waits for the queue to empty and the loader to stop running before the layout is read.
        assertTrue(Client.waitFor(() -> b.page.imageLoader.pendingCount == 0 && !ImageLoader.running, 10000));
        int x = b.page.contentLeft, y = ((WmlElement) b.page.nodes.elementAt(0)).y;
        // Each image starts 22 px after the previous one, so nine end at 8*22+20 = 196 px, and a
        // tenth would end at 218.
        for (int i = 0; i < 11; i++) { // 40 x 30 in 2 x 3 frames: 20 x 10 each, 9 fit in a line of 214 px
            WmlElement n = (WmlElement) b.page.nodes.elementAt(i);
            assertEquals(20, n.width);
            assertEquals(10, n.height);
            // i % 9 resets x after the wrap, so image 9 starts again at contentLeft.
            assertEquals("image " + i, x + 22 * (i % 9), n.x);
            assertEquals("image " + i, i < 9, n.y == y);
        }
    }

    @Test
    public void aPageThatCannotBeFetchedIsReportedAndBackStillLeaves() {
        // The server cannot serve none.wml, and the error must show as a ListDialog message over
        // the browser.
        new BrowserCanvas(MM.display, ListDialog.plainRequestId, MM.screen).loadPage("http://127.0.0.1:85/wml/none.wml", false, null);
        assertTrue(Client.waitFor(() -> Client.current() instanceof BrowserCanvas && !browser().loading, 10000));
        assertTrue(ListDialog.messageShown);
        Client.paint();
        Client.key(Client.FIRE);
        // FIRE dismisses the message but leaves the browser current, so SOFT_RIGHT still leaves
        // it.
        assertFalse(ListDialog.messageShown);
        Client.key(Client.SOFT_RIGHT);
        assertTrue(Client.waitFor(() -> Client.current() == MM.screen, 10000));
    }

    static BrowserCanvas show(String encoding, String card, String content) throws Exception {
        BrowserCanvas b = new BrowserCanvas(MM.display, ListDialog.plainRequestId, MM.screen);
        // The encoding goes both into the XML declaration and into the byte conversion, so the
        // parser must honour it. card is inserted inside the card tag, for example an ontimer
        // attribute.
        String wml = "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?><!DOCTYPE wml><wml><card title=\"t\"" + card + "><p>" + content + "</p></card></wml>";
        assertTrue(b.page.loadCard("http://127.0.0.1:85/wml/t.wml", wml.getBytes(encoding)));
        MM.display.setCurrent(b);
        assertTrue(Client.waitFor(() -> Client.current() == b, 10000));
        return b;
    }

    static void leave() {
        Client.key(Client.SOFT_RIGHT);
        assertTrue(Client.waitFor(() -> Client.current() == MM.screen, 10000));
    }

    @Test
    public void aNewPageLoadsAllItsImagesWhileTheLastOnesAreStillLoading() throws Exception {
        BrowserCanvas b = new BrowserCanvas(MM.display, 0, MM.screen);
        for (String name : new String[] {"a", "b"}) {
            StringBuilder wml = new StringBuilder("<?xml version=\"1.0\"?><!DOCTYPE wml><wml><card title=\"t\"><p>");
            // Page a has six images and page b twelve, loaded back to back so that b starts while
            // a's images may still be queued.
            for (int i = 0; i < (name.equals("a") ? 6 : 12); i++) wml.append("<img src=\"/wml/").append(name).append(i).append(".png\"/>");
            b.page.loadCard("http://127.0.0.1:85/wml/t.wml", wml.append("</p></card></wml>").toString().getBytes("UTF-8"));
        }
        assertTrue(Client.waitFor(() -> b.page.imageLoader.pendingCount == 0 && !ImageLoader.running, 20000));
        // Every node of the second page must end up with its image, none lost to the first page's
        // loads.
        for (Object n : b.page.nodes) assertEquals(40, ((WmlElement) n).image.getWidth());
    }

    @Test
    public void formValuesAreSentWhole() throws Exception {
        for (String encoding : new String[] {"UTF-8", "GB2312"}) {
            for (String method : new String[] {"get", "post"}) {
                // The UTF-8 value adds a surrogate pair that GB2312 cannot encode, so the GB2312
                // runs send only the tab and the space.
                String value = encoding.equals("UTF-8") ? "a\tb \uD83D\uDE00" : "a\tb";
                show(encoding, "", "<input name=\"nick\" value=\"" + value + "\"/><anchor>Send<go href=\"echo\" method=\"" + method
                        + "\"><postfield name=\"nick\" value=\"$(nick)\"/><postfield name=\"note\" value=\"x y&amp;z=1\"/></go></anchor>");
                Client.key(Client.DOWN);
                load(Client.FIRE, "Echo");
                assertTrue(text(), text().contains("nick: " + value + "|note: x y&z=1|"));
                leave();
            }
        }
        // ontimer is followed when the timer runs out. WML timer values count tenths of a second,
        // so tickTimer(10) uses up the whole value of 10.
        show("UTF-8", " ontimer=\"echo?t=1\"", "<timer value=\"10\"/><input name=\"nick\" value=\"a b\"/>").page.tickTimer(10); // a second
        assertTrue(Client.waitFor(() -> "Echo".equals(browser().page.title) && !browser().loading, 10000));
        // The input's current value travels with the timer navigation.
        assertTrue(text(), text().contains("t: 1|input: a b|"));
        leave();
    }

    @Test
    public void emptyAttributesAndLinksFromAnEmptyAnchor() throws Exception {
        // title= with no value must still parse, and the link text comes from the bold child.
        show("UTF-8", "", "<a href=\"next.wml\" title=><b>Next page</b></a>");
        assertEquals("Next page", focused());
        load(Client.FIRE, "Next page");
        leave();
    }

    @Test
    public void aTableScrollsWithThePage() throws Exception {
        String lines = "";
        for (int i = 0; i < 20; i++) lines += "Line " + i + "<br/>";
        BrowserCanvas b = show("UTF-8", "", lines + "<table columns=\"2\"><tr><td>one</td><td><b>two</b></td></tr></table>" + lines);
        WmlElement table = null;
        // Keeps the last node whose tag is 15.
        for (Object n : b.page.nodes) if (((WmlElement) n).tag == 15) table = (WmlElement) n;
        // Stops once that node's screen y is within 40 px of contentTop, after at most 20 presses.
        for (int i = 0; i < 20 && table.y - b.page.scrollY > b.page.contentTop + 40; i++) Client.key(Client.DOWN);
        int[] px = new int[1];
        Client.paint().getRGB(px, 0, 1, table.x + 2, table.y - b.page.scrollY, 1, 1);
        // The pixel at the node's scrolled screen position must be black, so the table must be
        // drawn at the page's scroll offset.
        assertEquals(0, px[0] & 0xffffff);
        leave();
    }
}
