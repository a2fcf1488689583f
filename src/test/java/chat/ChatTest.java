/*
 * Drives the friends chat as user A on the MIDlet, while a Peer acts as user B; what B receives is
 * read from its polls, and what B sends arrives as server pushes. Setup registers both users,
 * saves A's account in record-store entry 1, logs in, accepts the notice, skips the pay overlay
 * and moves down the lobby until the entry with id 100 is chosen, then opens the chat and lets B
 * join it. The tests share that chat screen and run in name order: bb, sorting before c, still
 * sees an empty friend list, c builds, breaks and rebuilds the friendship with B and leaves to the
 * lobby, and the d and e tests re-enter from there. Fields of other classes are read by reflection
 * through get.
 */
package chat;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.FormScreen;
import app.ImageDownloadScreen;
import app.ImageUploadScreen;
import app.ListDialog;
import app.MainCanvas;
import app.MessageScreen;
import app.RecordStoreManager;
import app.SelectionScreen;
import app.Widgets;
import testing.Client;
import testing.Peer;

/** Job 17: the friends chat between the MIDlet (user A) and a second user B (a Peer). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    /**
     * B's connection; every check of what B received goes through its poll.
     */
    static Peer b;
    /**
     * A's user id, used as touid when B writes to A.
     */
    static String a;

    @BeforeClass
    public static void boot() throws Exception {
        Client.boot();
        a = Peer.register("13900000001", "abc").uid;
        b = Peer.register("13900000002", "abc");
        // Entry 1 makes FIRE on menu row 0 a quick login as A.
        RecordStoreManager.saveEntry(1, "&uid=" + a + "&pwd=abc");
        Client.key(Client.FIRE); // quick login
        // The wait paints on each poll so the player notice can show.
        assertTrue(Client.waitFor(() -> {
            Client.paint();
            return Client.current() instanceof ListDialog;
        }, 10000));
        Client.key(Client.SOFT_LEFT); // accept the player notice
        shown(MainCanvas.class);
        Client.key(Client.SOFT_RIGHT); // skip the pay overlay
        // The lobby list and index are read by reflection; the loop gives up after five DOWNs if
        // no entry has 100 in field 1.
        Vector<?> entries = (Vector<?>) get(MainCanvas.class, "visibleGames");
        for (int i = 0; i < 5 && !((String[]) entries.elementAt((int) get(MainCanvas.class, "gameIndex")))[1].equals("100"); i++)
            Client.key(Client.DOWN);
        Client.key(Client.FIRE);
        assertTrue(Client.waitFor(() -> Client.current() instanceof ChatScreen, 10000));
        b.send("2&uimg=3&uname=B&pid=100"); // B enters the friends chat too
    }

    @Test
    public void a_searchingAnUnknownNumberShowsTheServersText() {
        // Menu row 4 opens the search form; an unknown number brings the server's own not-found
        // text, compared word for word.
        menu(4);
        ((TextField) shown(FormScreen.class).get(0)).setString("99999");
        Client.command("确认");
        shown(ListDialog.class);
        assertEquals("没有找到xo号为99999的玩友", text());
        Client.key(Client.SOFT_RIGHT);
    }

    @Test
    public void b_aLogKeepsFifteenMessagesAndHandsUnreadOnesOverOneAtATime() {
        // Sixteen messages go into a log that keeps 15, so m0 is dropped and m1 is the oldest;
        // after takeUnread hands it over first, hasUnread stays true because unread messages
        // remain.
        ChatLog log = new ChatLog("B", "10002", 3, 1, "在线");
        for (int i = 0; i < 16; i++)
            log.addMessage(0, "m" + i, "B", "", "10002");
        assertEquals(15, log.messages.size());
        ChatMessage first = (ChatMessage) log.takeUnread().elementAt(0);
        assertEquals("m1", first.body);
        assertEquals("B", first.sender);
        assertEquals("10002", first.sourceId);
        assertTrue(log.hasUnread);
    }

    @Test
    public void c_friendsChatBetweenTwoUsers() {
        ChatScreen chat = shown(ChatScreen.class);
        // A searches B and asks; B accepts: B shows in A's list, online
        menu(4);
        ((TextField) shown(FormScreen.class).get(0)).setString(b.uid);
        Client.command("确认");
        // Searching B's id opens a five-field form, whose 确认 sends the friend request that B sees
        // as type 3 from A.
        assertTrue(Client.waitFor(() -> Client.current() instanceof FormScreen && FormScreen.current.size() == 5, 5000));
        Client.command("确认");
        received("6&type=3&fromuid=" + a);
        // B answers with type 2 and uon=1, after which A's list holds B as an online friend.
        b.send("46&type=2&fromuid=" + b.uid + "&touid=" + a + "&uname=B&uon=1&uimg=3");
        assertTrue(Client.waitFor(() -> chat.friends.size() == 1 && friend(chat).online, 5000));
        shown(javax.microedition.lcdui.Alert.class); // 请求已发送.
        Client.command("OK");
        shown(FormScreen.class);
        Client.command("返回");
        shown(ChatScreen.class);
        assertTrue(Client.waitFor(() -> ListDialog.messageShown, 5000)); // B's acceptance
        Client.key(Client.FIRE);

        // B writes: A sees it unread, reads it and replies with a face and a common phrase
        b.send("6&text=你好A&touid=" + a + "&touname=A&fromuid=" + b.uid + "&uname=B");
        assertTrue(Client.waitFor(() -> friend(chat).hasUnread, 5000));
        Client.key(Client.FIRE);
        shown(ListDialog.class);
        assertTrue(text().contains("说:") && text().contains("你好A"));
        Client.key(Client.SOFT_LEFT); // 回复
        shown(TextBox.class).setString("收到");
        // 表情 opens the face grid, and RIGHT then FIRE add face 1 as /f1/; 常用语 with the left soft
        // key appends chatNames[0], so B must get 收到/f1/ followed by that phrase.
        Client.command("表情");
        shown(PhotoGridCanvas.class);
        Client.key(Client.RIGHT);
        Client.key(Client.FIRE);
        shown(TextBox.class);
        Client.command("常用语");
        shown(SelectionScreen.class);
        Client.key(Client.SOFT_LEFT);
        shown(TextBox.class);
        Client.command("确认");
        received("&text=收到/f1/" + MainCanvas.chatNames[0]);
        // B's log now holds two messages: B's greeting and A's reply.
        assertEquals(2, friend(chat).messages.size());

        // A takes a photo and sends it; B fetches the PNG
        menu(1);
        // Menu row 1 opens the camera; the first FIRE takes a snapshot, leaving state 1, and the
        // second sends it, ending in a success dialog.
        CameraCapture cam = shown(CameraCapture.class);
        Client.key(Client.FIRE);
        assertTrue(Client.waitFor(() -> cam.state == 1 && CameraCapture.snapshot != null, 5000));
        Client.key(Client.FIRE);
        assertTrue(Client.waitFor(() -> Client.current() instanceof ListDialog, 20000));
        Client.key(Client.SOFT_LEFT); // 图片发送成功。
        String got = received("6&type=1&fromuid=" + a);
        // The image link is cut from between &url= and &text=, so it relies on &url= coming first
        // in B's message.
        String url = got.substring(got.indexOf("&url=") + 5, got.indexOf("&text="));
        // Fetching from offset 0 with isImg=1 must report the whole snapshot length and data
        // starting with the PNG signature in hex.
        String part = b.send("44&v=320&start=0&isImg=1&url=" + url);
        assertTrue(part, part.contains("&allLen=" + CameraCapture.snapshotBytes.length + "&data=89504E47"));

        // B sends it back: A opens it and sees the image
        b.send("6&type=1&text=图片信息&touid=" + a + "&touname=A&fromuid=" + b.uid + "&uname=B&url=" + url);
        // B sends the same link back; 下载 opens the download screen, where the fetched image must
        // be 240 pixels wide.
        assertTrue(Client.waitFor(() -> friend(chat).hasUnread, 5000));
        Client.key(Client.FIRE);
        shown(ListDialog.class);
        Client.key(Client.SOFT_LEFT); // 下载
        ImageDownloadScreen down = shown(ImageDownloadScreen.class);
        assertTrue(Client.waitFor(() -> ((javax.microedition.lcdui.Image) get(down, "downloadedImage")).getWidth() == 240, 10000));
        Client.key(Client.SOFT_RIGHT);
        shown(ChatScreen.class);

        // profile and chat history
        menu(2);
        // Row 2 shows B's profile with B's XO number, and row 3 the chat history; the right soft
        // key leaves each.
        assertTrue(Client.waitFor(() -> Client.current() instanceof ListDialog && text().contains("XO号:" + b.uid), 5000));
        Client.key(Client.SOFT_RIGHT);
        shown(ChatScreen.class);
        menu(3);
        shown(MessageScreen.class);
        Client.key(Client.SOFT_RIGHT);
        shown(ChatScreen.class);

        // presence: B leaves and comes back
        b.send("45&isLoin=0");
        // B's 45 with isLoin=0 marks B offline for A; joining room 100 again with 2 marks B
        // online.
        assertTrue(Client.waitFor(() -> !friend(chat).online, 5000));
        b.send("2&uimg=3&uname=B&pid=100");
        assertTrue(Client.waitFor(() -> friend(chat).online, 5000));

        // delete B; B asks again and A accepts
        menu(5);
        shown(ListDialog.class);
        Client.key(Client.SOFT_LEFT);
        assertTrue(Client.waitFor(() -> chat.friends.isEmpty(), 5000));
        received("24&type=3&ok=1&fromuid=" + a);
        // B's new request, 46 type 1, shows as an unread temporary entry; 同意 makes it permanent
        // and B gets the acceptance text.
        b.send("46&type=1&fromuid=" + b.uid + "&touid=" + a + "&uname=B");
        assertTrue(Client.waitFor(() -> chat.friends.size() == 1 && friend(chat).hasUnread, 5000));
        Client.key(Client.FIRE);
        shown(ListDialog.class);
        Client.key(Client.SOFT_LEFT); // 同意
        assertTrue(Client.waitFor(() -> chat.friends.size() == 1 && !friend(chat).temporary, 5000));
        received("同意了您的好友请求");

        // leaving returns to the lobby
        Client.key(Client.SOFT_RIGHT);
        // Leaving the chat returns to the lobby and B is told that A left, 45 with isLogin=0.
        assertTrue(Client.waitFor(() -> Client.current() == MainCanvas.instance, 5000));
        received("45&uid=" + a + "&isLogin=0");
    }

    @Test
    public void bb_fireAndTapsOnAnEmptyListDoNothing() {
        ChatScreen chat = shown(ChatScreen.class);
        assertTrue(chat.friends.isEmpty());
        // FIRE and a tap on where the first row would be, 27 pixels down plus half a line, must
        // neither open anything nor move the selection off 0.
        Client.key(Client.FIRE);
        Client.tap(50, 27 + lineHeight(chat) / 2);
        assertSame(chat, Client.current());
        assertEquals(0, chat.selectedIndex);
    }

    @Test
    public void d_aPhotoUploadCancelledWithTwoPresses() {
        enterChat();
        menu(1);
        CameraCapture cam = shown(CameraCapture.class);
        Client.key(Client.FIRE);
        assertTrue(Client.waitFor(() -> cam.state == 1 && CameraCapture.snapshot != null, 5000));
        Client.key(Client.FIRE);
        ImageUploadScreen up = shown(ImageUploadScreen.class);
        // Calling keyPressed directly sends both presses at once, with no wait for a screen change
        // between them.
        up.keyPressed(Client.SOFT_RIGHT);
        up.keyPressed(Client.SOFT_RIGHT); // the second press reaches the upload before the chat shows
        shown(ChatScreen.class);
        leave();
    }

    @Test
    public void d_tapsPickFriendsOnShortAndScrolledLists() {
        ChatScreen chat = enterChat(); // B
        // Twelve further users each write to A, and each one becomes a list entry after B.
        Peer[] p = new Peer[12];
        for (int i = 0; i < p.length; i++)
            p[i] = Peer.register("139000001" + (10 + i), "abc");
        int lh = lineHeight(chat);

        // two on the screen: a tap on the second selects it
        p[0].send("6&text=hi&touid=" + a);
        assertTrue(Client.waitFor(() -> chat.friends.size() == 2, 5000));
        Client.paint();
        // Rows start at y 27 and are lh high, so 27 + lh + lh / 2 is the middle of row 1; with lh
        // 20 that is y 57.
        Client.tap(50, 27 + lh + lh / 2);
        assertEquals(1, chat.selectedIndex);

        // thirteen: scrolled to the end, a tap below the last entry selects the last one
        for (int i = 1; i < p.length; i++)
            p[i].send("6&text=hi&touid=" + a);
        assertTrue(Client.waitFor(() -> chat.friends.size() == 13, 10000));
        // Twelve DOWNs and one UP move the selection to the end and back one; the tap on the track
        // below the thumb then scrolls to the end.
        for (int i = 0; i < 12; i++)
            Client.key(Client.DOWN);
        Client.key(Client.UP);
        Client.paint();
        Client.tap(Widgets.barX + 1, Widgets.fillY + Widgets.fillHeight + 1); // the track below the thumb
        Client.paint();
        // The tap falls 2 pixels into the row after the last entry: with scrollOffset 5 and lh 20,
        // y is 27 + 160 + 2 = 189, one row below entry 12, which must still be chosen.
        Client.tap(50, 27 + (13 - chat.scrollOffset) * lh + 2);
        assertEquals(12, chat.selectedIndex);
        leave();
    }

    @Test
    public void e_aCaptureStartedAfterTheCameraStoppedEnds() throws InterruptedException {
        enterChat();
        menu(1);
        CameraCapture cam = shown(CameraCapture.class);
        Client.key(Client.FIRE);
        // The wait needs state 1 with videoControl null, the state a second capture would meet.
        assertTrue(Client.waitFor(() -> cam.state == 1 && cam.videoControl == null, 5000));
        // the capture of a second press of 拍照 that starts once the first has stopped the camera
        Thread second = new Thread(cam);
        second.start();
        // Running cam again must finish within five seconds; 重拍 then 返回 lead back to the chat.
        second.join(5000);
        assertFalse(second.isAlive());
        Client.key(Client.SOFT_RIGHT); // 重拍
        Client.key(Client.SOFT_RIGHT); // 返回
        shown(ChatScreen.class);
        leave();
    }

    /** From the lobby, where the chat entry is still chosen, back into the chat. */
    static ChatScreen enterChat() {
        // FIRE reopens the chat on the entry still chosen in the lobby; the wait for a non-empty
        // list lets the friend list load first.
        assertTrue(Client.waitFor(() -> Client.current() == MainCanvas.instance, 5000));
        Client.key(Client.FIRE);
        ChatScreen chat = shown(ChatScreen.class);
        assertTrue(Client.waitFor(() -> !chat.friends.isEmpty(), 5000));
        return chat;
    }

    static void leave() {
        Client.key(Client.SOFT_RIGHT);
        assertTrue(Client.waitFor(() -> Client.current() == MainCanvas.instance, 5000));
    }

    static int lineHeight(ChatScreen chat) {
        // Row height is the larger of a fifth of the head icon's height and the font height, plus
        // 4; an 80-pixel icon and a 14-pixel font give max(16, 14) + 4 = 20.
        return Math.max(chat.headIcon.getHeight() / 5, app.BaseCanvas.fontHeight) + 4;
    }

    /** What B's polls bring until one holds the text. */
    static String received(String text) {
        StringBuilder got = new StringBuilder();
        // Poll results pile up, so text split over polls or arriving after others is still found,
        // and on a timeout all of it becomes the failure message.
        assertTrue(got.toString(), Client.waitFor(() -> got.append(b.poll()).indexOf(text) >= 0, 5000));
        return got.toString();
    }

    static ChatLog friend(ChatScreen chat) {
        // B is taken as the first entry of the friend list.
        return (ChatLog) chat.friends.elementAt(0);
    }

    /** Waits until a screen of this kind shows. */
    static <T> T shown(Class<T> kind) {
        assertTrue("not shown: " + kind, Client.waitFor(() -> kind.isInstance(Client.current()), 5000));
        return kind.cast(Client.current());
    }

    /** Opens the chat menu and picks row i. */
    static void menu(int i) {
        shown(ChatScreen.class);
        Client.key(Client.SOFT_LEFT);
        // Each DOWN moves one row from the top of the chat menu, so i counts rows from 0.
        for (int k = 0; k < i; k++)
            Client.key(Client.DOWN);
        Client.key(Client.FIRE);
    }

    /** The text of the current dialog. */
    static String text() {
        // Reads the dialog's items field by reflection and joins it without separators.
        return String.join("", (Vector<String>) get(Client.current(), "items"));
    }

    static Object get(Object target, String name) {
        try {
            // A Class target means a static field, read with a null instance; getDeclaredField
            // only finds fields declared on that exact class, not inherited ones.
            Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
