/*
 * Plays a whole game through the server between the MIDlet at seat 0 and a Peer at seat 1. The
 * MIDlet is driven by taps and keys through Client, while the peer sends protocol strings and its
 * incoming pushes are read by await. enterTheTable logs in and seats both players once, and the
 * tests then run in name order on that one table. The game, two rounds of table chat, leaving and
 * reviewing the finished game each start where the previous test stopped. tap and turn place
 * stones by board coordinates, and field reads or sets private fields by reflection.
 */
package game.geom;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.ChatInputForm;
import app.ListDialog;
import app.MM;
import app.MainCanvas;
import app.MessageScreen;
import app.RecordStoreManager;
import app.TextDraw;
import testing.Client;
import testing.Peer;

/** Two users at a Go table: the MIDlet (seat 0, black) and a Peer (seat 1, white). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GoTableTest {
    static Peer me, peer;
    /**
     * Holds messages pushed to the peer that await has polled but not yet matched, across calls
     * and tests, so nothing read early is lost.
     */
    static final List<String> heard = new ArrayList<>();

    @BeforeClass
    public static void enterTheTable() throws Exception {
        Client.boot();
        me = Peer.register("13900000001", "abc");
        peer = Peer.register("13900000002", "abc");
        // Record entry 1 holds the uid and password, so the FIRE below logs in without typing.
        RecordStoreManager.saveEntry(1, "&uid=" + me.uid + "&pwd=abc");
        Client.key(Client.FIRE); // quick login
        assertTrue(Client.waitFor(() -> Client.current() instanceof ListDialog, 10000));
        Client.key(Client.SOFT_LEFT); // accept the player notice
        assertTrue(Client.waitFor(() -> Client.current() == MM.screen, 2000));
        Client.key(Client.SOFT_RIGHT); // skip the charge
        enter("8");
        // State is -2 before the peer sits, and the opponent's slot is -1 until then.
        assertEquals(-2, go().state);
        assertEquals("waiting", -1, go().playerVisible[1]);
        Client.paint();
        peer.send("2&uimg=3&uname=x&pid=8&groupid=0&gametype=0");
        peer.send("210"); // ready: the game starts when both are
        // After the peer's join and ready messages the state must reach 102, with this MIDlet at
        // index 0 and as bankerSide.
        assertTrue(Client.waitFor(() -> go().state == 102, 5000));
        assertEquals(0, go().myIndex);
        assertEquals(0, go().bankerSide);
        assertTrue("the opponent's seat shows", Client.waitFor(() -> go().playerVisible[1] == 0, 2000));
    }

    /** Chooses the lobby entry with this id. */
    static void enter(String id) {
        // Each element is a String array whose index 1 holds the entry id.
        Vector games = (Vector) field(MainCanvas.class, null, "visibleGames");
        int i = 0;
        while (i < games.size() && !((String[]) games.elementAt(i))[1].equals(id)) i++;
        assertTrue("lobby entry " + id, i < games.size());
        // Selecting by reflection keeps the choice independent of where the entry sits in the
        // list.
        field(MainCanvas.class, null, "gameIndex", i);
        Client.key(Client.FIRE);
        assertTrue(Client.waitFor(() -> Client.current() instanceof GoBoardCanvas, 10000));
    }

    static GoBoardCanvas go() {
        return (GoBoardCanvas) Client.current();
    }

    static void tap(int x, int y) {
        // Board point to pixel is offset plus point times cellSize, so x 2 taps two cells right of
        // the left grid line.
        Client.tap(GoBoardCanvas.boardOffsetX + x * GoBoardCanvas.cellSize, GoBoardCanvas.boardOffsetY + y * GoBoardCanvas.cellSize);
    }

    /** The next message starting with start that the server pushed to the peer. */
    static String await(String start) {
        // Five-second deadline: each loop first scans saved messages, then polls the peer once.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            for (String m : heard) {
                if (m.startsWith(start)) {
                    // Removes only the matched message and returns at once, so the list is never
                    // changed while the loop goes on over it.
                    heard.remove(m);
                    return m;
                }
            }
            String r = peer.poll();
            // Any reply other than "8" is split on '|' into single messages. "8" is the reply this
            // class treats as nothing pending, and it costs a 100 ms pause.
            if (!r.equals("8")) heard.addAll(Arrays.asList(r.split("\\|")));
            else Client.sleep(100);
        }
        throw new AssertionError("peer did not get " + start + " but " + heard);
    }

    /** My stone by tap, the peer's answer by the protocol; waits until the answer is on my board. */
    static void turn(int x, int y, int px, int py) {
        tap(x, y);
        // The closing & keeps x=1 from matching a move whose x merely starts with 1, such as x=10.
        await("201&idx=0&x=" + x + "&y=" + y + "&");
        peer.send("201&x=" + px + "&y=" + py + "&resultid=0&all_MoveCount=0&removed_num=0");
        // Returns only when the peer's stone is on my board and it is black's turn again.
        assertTrue(Client.waitFor(() -> go().isOccupied(px, py) && go().currentPlayer == 0, 5000));
    }

    @Test
    public void aGameWithCaptureKoSuicidePassTimerAndScoring() {
        // Black plays 2,0 3,1 2,2 1,1 and white 1,0 0,1 1,2 2,1, so on the fourth turn white's 2,1
        // takes black's 1,1.
        turn(2, 0, 1, 0);
        // the last move is marked (white on black's board) also on row 0
        GoBoardCanvas g = go();
        Image shot = Client.paint();
        int[] px = new int[1];
        // Samples one pixel just up and left of the half-cell square around 1,0, white's last
        // move, above the top grid line; the mask below drops the alpha byte.
        shot.getRGB(px, 0, 1, GoBoardCanvas.boardOffsetX + GoBoardCanvas.cellSize - GoBoardCanvas.cellSize / 2 - 1,
            GoBoardCanvas.boardOffsetY - GoBoardCanvas.cellSize / 2 - 1, 1, 1);
        assertEquals(0xFFFFFF, px[0] & 0xFFFFFF);
        turn(3, 1, 0, 1);
        turn(2, 2, 1, 2);
        turn(1, 1, 2, 1); // white takes the black stone at 1,1: a ko
        assertFalse(g.isOccupied(1, 1));
        assertEquals(1, g.removedCounts[1]);
        tap(1, 1); // the ko retake
        // 0,0 touches only white stones that still have a liberty at 1,1, so it would capture
        // nothing.
        tap(0, 0); // suicide
        assertFalse(g.isOccupied(1, 1) || g.isOccupied(0, 0));
        // Both taps were refused locally, so the peer has nothing to poll.
        assertEquals("nothing was sent", "8", peer.poll());

        Client.key('3'); // the thumbnail
        Client.paint();
        Client.key('3');

        Client.key('1'); // menu: pass
        Client.key(Client.LEFT);
        Client.key(Client.FIRE);
        await("202&idx=0");
        assertEquals(1, g.currentPlayer);
        peer.send("202");
        assertTrue(Client.waitFor(() -> g.currentPlayer == 0, 5000));

        assertTrue("the move timer counts down", Client.waitFor(() -> g.timer < 60, 3000));
        // Forcing the timer to 1 makes the timeout fall within the three-second wait.
        g.timer = 1;
        assertTrue(Client.waitFor(() -> g.timeoutCount == 1, 3000));
        // The timeout text must contain the count after its start, and the timer must be reset
        // close to its full value.
        assertTrue(g.timeoutText.indexOf("超时1次") > 0);
        assertTrue(g.timer > 55);

        Client.key('1'); // menu: request scoring
        Client.key(Client.RIGHT);
        Client.key(Client.FIRE);
        // State 101 while the request waits for the peer's answer; its ok=1 moves the table to
        // 103.
        assertEquals(101, g.state);
        await("203&req=start");
        peer.send("203&req=start&ok=1");
        assertTrue(Client.waitFor(() -> g.state == 103, 5000));
        tap(3, 1); // my dead stones
        assertTrue(g.deadStones[3][1]);
        assertFalse("empty points are not stones", g.deadStones[5][5]);
        Client.key('1'); // menu: scoring done
        Client.key(Client.RIGHT);
        Client.key(Client.FIRE);
        assertEquals(100, g.state);
        // Dead points go out as x:y, each followed by a comma; only 3,1 was marked.
        assertEquals("203&req=dp&d=3:1,", await("203&req=dp"));
        peer.send("203&req=end&d=&dcolor=1");
        assertTrue(Client.waitFor(() -> Client.current() instanceof Form, 10000));
        Client.command("确认");
        peer.send("203&req=result&ok=1");
        assertTrue(Client.waitFor(() -> g.state == -104, 5000));
        Client.paint(); // the result
        Client.key(Client.FIRE);
        assertEquals("back to waiting at the table", -2, g.state);
    }

    @Test
    public void bTableChatAndMessages() {
        Client.key('0');
        assertTrue(Client.waitFor(() -> Client.current() instanceof ChatInputForm, 2000));
        Form form = (Form) Client.current();
        ((TextField) form.get(0)).setString("hello");
        Client.command("发送");
        assertTrue(Client.waitFor(() -> Client.current() instanceof GoBoardCanvas, 2000));
        assertTrue(await("213&").endsWith("&text=hello"));
        peer.send("213&touid=&text=hi");
        // Two entries: my hello and the peer's hi.
        assertTrue(Client.waitFor(() -> ((Vector) field(TextDraw.class, null, "messages")).size() == 2, 5000));

        Client.key('#');
        assertTrue(Client.waitFor(() -> Client.current() instanceof MessageScreen, 2000));
        MessageScreen messages = (MessageScreen) Client.current();
        // Also two groups, one per message.
        assertEquals(2, ((Vector) field(MessageScreen.class, messages, "messageGroups")).size());
        Client.paint();
        Client.key(Client.FIRE); // the menu of the newest message, the peer's
        Client.key(Client.DOWN);
        Client.key(Client.FIRE); // player info
        assertTrue(Client.waitFor(() -> Client.current() instanceof ListDialog, 5000));
        Client.key(Client.SOFT_RIGHT);
        assertTrue(Client.waitFor(() -> Client.current() == messages, 2000));
        Client.key(Client.SOFT_RIGHT);
        assertTrue(Client.waitFor(() -> Client.current() instanceof GoBoardCanvas, 2000));
    }

    /** More messages than fit: the last one scrolls into the list; a back pressed twice before the table shows. */
    @Test
    public void bTableMessagesScrollInsideTheListAndBackTwice() {
        for (int i = 0; i < 8; i++)
            peer.send("213&touid=&text=m" + i);
        // Ten messages: the two from bTableChatAndMessages, which sorts before this test, plus the
        // eight sent here.
        assertTrue(Client.waitFor(() -> ((Vector) field(TextDraw.class, null, "messages")).size() == 10, 5000));
        Client.key('#');
        assertTrue(Client.waitFor(() -> Client.current() instanceof MessageScreen, 2000));
        MessageScreen m = (MessageScreen) Client.current();
        // Twenty-five downs is more than ten messages need; the selection must stop at index 9.
        for (int i = 0; i < 25; i++)
            Client.key(Client.DOWN);
        assertEquals(9, m.selectedIndex);
        int rows = 20 - (int) field(MessageScreen.class, m, "scrollOffset"); // down to the end of the last message's 2 lines
        // Those rows times lineHeight must fit within the screen height less 71 px, so the last
        // message is visible inside the list.
        assertTrue("the last message ends inside the list", rows * (int) field(MessageScreen.class, m, "lineHeight") <= app.BaseCanvas.screenHeight - 71);
        // keyPressed is called directly, so both presses arrive before the screen switch.
        m.keyPressed(Client.SOFT_RIGHT);
        m.keyPressed(Client.SOFT_RIGHT); // the second press reaches the messages before the table shows
        assertTrue(Client.waitFor(() -> Client.current() instanceof GoBoardCanvas, 2000));
    }

    @Test
    public void cLeaveThenReviewTheGame() {
        Client.key(Client.SOFT_RIGHT);
        assertTrue("back in the lobby", Client.waitFor(() -> Client.current() == MM.screen, 5000));
        // Waits until the peer receives the 210 message this leave produces.
        await("210&me=1&u0=&");

        enter("304");
        assertTrue(Client.waitFor(() -> go().state == 300, 5000));
        GoBoardCanvas g = go();
        // One saved game, the one played in the first test.
        assertEquals(1, g.reviewList.size());
        Client.paint();
        Client.key(Client.FIRE);
        // Eight, matching the eight stones placed in the first test.
        assertTrue(Client.waitFor(() -> g.moveHistory.size() == 8, 5000));
        // The final position: white's 2,1 is present and black's 1,1 is taken.
        assertTrue(g.isOccupied(2, 1) && !g.isOccupied(1, 1));
        assertEquals("the last move is circled", "cb", g.circleMarks);
        Client.key('2'); // move numbers
        assertTrue(g.showMoveNumbers);
        Client.paint();
        Client.key('4'); // one back
        assertTrue(Client.waitFor(() -> g.moveHistory.size() == 7, 5000));
        // One step back removes white's 2,1 and restores the captured black 1,1.
        assertTrue(!g.isOccupied(2, 1) && g.isOccupied(1, 1));
        Client.key('8'); // to the start
        // Back to the start: even black's first stone at 2,0 is gone.
        assertTrue(Client.waitFor(() -> g.moveHistory.size() == 0 && !g.isOccupied(2, 0), 5000));
    }

    /**
     * Reads a field of o, with o null for a static field. When a value is passed it is set first,
     * so the return shows the new value.
     */
    static Object field(Class<?> c, Object o, String name, Object... set) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            if (set.length > 0) f.set(o, set[0]);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // Checked reflection errors become unchecked so lambdas can call this.
            throw new RuntimeException(e);
        }
    }
}
