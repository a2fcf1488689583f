/*
 * Exercises the lobby that follows quick login, as user A, against a server where a second user B
 * already sits at a table. Setup registers both users, stores A's id and password in record-store
 * entry 1 so that loadSettings and menu row 0 log in as A, then logs in. The tests run in name
 * order and each starts on the screen the previous one left; avatar carries the picked avatar from
 * c to e, and f, sorting last, ends the MIDlet. The tap helpers turn row numbers into screen
 * points from the icon and font sizes.
 */
package app;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import chat.PhotoGridCanvas;
import testing.Client;
import testing.Peer;

/** Jobs 10-15 against the stand-in server: player notice, pay overlay, lobby keys and taps, avatar picker, download and update prompts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LobbyTest {
    /**
     * A's own connection; da sends through it as if the same account were logged in elsewhere.
     */
    static Peer a;
    /**
     * Set and incremented in c; e checks that both the restarted client and the server still
     * report this value.
     */
    static int avatar;

    @BeforeClass
    public static void boot() throws Exception {
        Client.boot();
        a = Peer.register("13700000001", "abc");
        Peer.register("13700000002", "abc").send("2&uimg=3&uname=B&pid=8&groupid=0&gametype=0"); // B sits at Go
        RecordStoreManager.saveEntry(1, "&uid=" + a.uid + "&pwd=abc");
        MainCanvas.instance.loadSettings();
        quickLogin();
    }

    /**
     * Menu row 0 with FIRE logs in; the wait ends at state 6 with loading done, while the notice
     * or pay overlay may still be on top.
     */
    static void quickLogin() {
        MainCanvas.screenState = 1;
        MainCanvas.instance.menuIndex = 0;
        show(MM.screen);
        Client.key(Client.FIRE);
        assertTrue(Client.waitFor(() -> MainCanvas.screenState == 6 && !Widgets.loading, 10000));
    }

    static void show(javax.microedition.lcdui.Displayable d) {
        MM.display.setCurrent(d);
        assertTrue(Client.waitFor(() -> Client.current() == d, 5000));
    }

    static String dialog(String title) {
        assertTrue(title, Client.waitFor(() -> Client.current() instanceof ListDialog && title.equals(((ListDialog) Client.current()).title), 10000));
        return String.join("", ((ListDialog) Client.current()).items);
    }

    /**
     * Entries of the visible game list are String arrays; the checks read field 0 as the name
     * shown and fields 2 and 3 as the numbers next to it.
     */
    static String[] game(int i) {
        return (String[]) MainCanvas.visibleGames.elementAt(i);
    }

    static void tapGroup(int row) {
        // The group icon is taken as seven equal rows and the tap hits the middle of the given
        // row, 3 pixels in from the left plus half the icon's width; with a 140-pixel icon h is
        // 20, so row 2 is tapped at headerHeight + 50.
        int h = MainCanvas.groupIcon.getHeight() / 7;
        Client.tap(3 + MainCanvas.groupIcon.getWidth() / 2, GameConfig.headerHeight + row * h + h / 2);
    }

    static void tapGame(int row) {
        // Game rows are fontHeight + 7 high and start 19 + fontHeight below the header; with
        // fontHeight 16, h is 23 and row 1 is tapped at headerHeight + 35 + 23 + 11, that is
        // headerHeight + 69, 40 pixels right of the group icon.
        int h = BaseCanvas.fontHeight + 7;
        Client.tap(MainCanvas.groupIcon.getWidth() + 40, GameConfig.headerHeight + 19 + BaseCanvas.fontHeight + row * h + h / 2);
    }

    /**
     * Accepting the notice clears noticeEnabled; the login then leaves payMode on, and the right
     * soft key turns it off without leaving the lobby, state 6.
     */
    @Test
    public void a_noticeShowsOnceThenThePayOverlaysBackKeySkipsIt() {
        assertTrue(dialog("玩家须知").length() > 0);
        Client.key(Client.SOFT_LEFT); // 接受
        assertTrue(Client.waitFor(() -> Client.current() == MM.screen, 5000));
        Client.paint();
        assertFalse(MainCanvas.noticeEnabled);
        assertSame(MM.screen, Client.current());
        assertTrue("the stand-in answers unpaid: charge=0", MainCanvas.payMode);
        Client.key(Client.SOFT_RIGHT);
        assertFalse(MainCanvas.payMode);
        assertEquals(6, MainCanvas.screenState);
    }

    @Test
    public void b_lobbyShowsUserGroupsGamesAndTickerAndMovesByKeysAndTaps() {
        Client.paint();
        assertEquals("星友" + a.uid + "(" + a.uid + ")", MainCanvas.userName + "(" + MainCanvas.userId + ")");
        assertEquals(1000, MainCanvas.moneyCount);
        assertEquals(3, MainCanvas.groups.size());
        assertEquals("围棋 1 1", game(0)[0] + " " + game(0)[2] + " " + game(0)[3]); // in this client, B at the table
        assertEquals("台球 0", game(1)[0] + " " + game(1)[2]);
        assertEquals("好友聊天 2", game(2)[0] + " " + game(2)[3]); // A and B online
        assertTrue(MainCanvas.tickerText, MainCanvas.tickerText.contains("当前在线2人"));
        boolean blink = MainCanvas.blinkOn;
        assertTrue("title and clock take turns", Client.waitFor(() -> MainCanvas.blinkOn != blink, 3000));

        // DOWN moves within the games of group 0; LEFT hands focus to the groups, so the next DOWN
        // changes the group and the list shown.
        Client.key(Client.DOWN);
        assertEquals(1, MainCanvas.gameIndex);
        Client.key(Client.LEFT);
        Client.key(Client.DOWN);
        assertEquals("星游社区", game(0)[0]);
        Client.key(Client.DOWN); // group 2 has no entries yet: fetched with 53
        assertTrue(Client.waitFor(() -> MainCanvas.visibleGames.size() == 1 && !Widgets.loading, 5000));
        assertEquals("星游官网", game(0)[0]);

        // Taps must work whatever the key focus: tapping group 0 brings back its four entries, and
        // tapping a game row moves focus off the groups.
        tapGroup(0);
        assertEquals(0, MainCanvas.groupIndex);
        assertEquals(4, MainCanvas.visibleGames.size());
        tapGame(1);
        assertFalse(MainCanvas.groupFocus);
        assertEquals(1, MainCanvas.gameIndex);
    }

    @Test
    public void c_avatarPickerChangesTheAvatarAndKeepsIt() {
        tapGroup(1);
        tapGame(1); // the entry with action code 101 opens the picker; back keeps the avatar
        // Tapping row 1 again, once it is already chosen, opens the avatar picker.
        tapGame(1);
        assertTrue(Client.waitFor(() -> Client.current() instanceof PhotoGridCanvas, 5000));
        // Leaving the picker with the right soft key must leave avatarIndex as it was.
        avatar = MainCanvas.avatarIndex;
        Client.key(Client.SOFT_RIGHT);
        assertTrue(Client.waitFor(() -> Client.current() == MM.screen, 5000));
        assertEquals(avatar, MainCanvas.avatarIndex);

        Client.paint();
        // The head image sits 15 pixels from the left edge, centred in the header, and tapping it
        // opens the same picker.
        Client.tap(15 + MainCanvas.headImage.getWidth() / 2, GameConfig.headerHeight / 2); // the head image
        assertTrue(Client.waitFor(() -> Client.current() instanceof PhotoGridCanvas, 5000));
        Client.key(Client.RIGHT);
        Client.key(Client.FIRE);
        assertTrue(Client.waitFor(() -> Client.current() == MM.screen, 5000));
        // RIGHT then FIRE picks the next picture, so the index grows by one and record-store entry
        // 2 keeps it as &img= followed by the new number.
        assertEquals(++avatar, MainCanvas.avatarIndex);
        assertTrue(RecordStoreManager.loadEntry(2).contains("&img=" + avatar));
    }

    @Test
    public void d_aGameNotInThisClientShowsTheDownloadPrompt() {
        // Row 1 of group 0 is the Go entry; FIRE on it brings an information dialog instead of
        // starting a game.
        tapGroup(0);
        tapGame(1);
        Client.key(Client.FIRE);
        assertTrue(dialog("信息").contains("不在本客户端内"));
        Client.key(Client.SOFT_LEFT); // 下载 opens the download page through the phone's browser
        assertTrue(Client.waitFor(() -> Client.current() == MM.screen, 5000));
    }

    @Test
    public void da_aGroupTheServerHasNoEntriesForIsAskedForOnce() {
        // Logs in afresh from the menu, so group 2 is asked for again from a new session.
        quickLogin();
        Client.key(Client.SOFT_RIGHT); // skips the pay overlay
        a.send("53"); // the same account, logged in elsewhere, has had the last group: the server has none left
        tapGroup(2);
        assertTrue(Client.waitFor(() -> MainCanvas.groupIndex == 2 && !Widgets.loading, 5000));
        // A same BaseCanvas.transport object a second after the answer is what the assertion takes
        // as no further request for the group.
        Object transport = BaseCanvas.transport;
        Client.sleep(1000);
        assertSame("no request after the answer", transport, BaseCanvas.transport);
        assertEquals(0, MainCanvas.visibleGames.size());
        Client.key(Client.FIRE); // to the empty list, then choose in it
        Client.key(Client.FIRE);
        assertEquals(6, MainCanvas.screenState);
    }

    @Test
    public void e_afterARestartAtANewerServerVersionTheUpdatePromptShowsAndSkipGoesOn() {
        // The server restarts with a version one above the client's; loadSettings then has to keep
        // the accepted notice and the avatar from the record store before login shows the 检测到新版本
        // prompt.
        server.GameServer.start(MM.version + 1);
        MainCanvas.avatarIndex = 0;
        MainCanvas.instance.loadSettings();
        assertFalse("the accepted notice stays away", MainCanvas.noticeEnabled);
        assertEquals(avatar, MainCanvas.avatarIndex);
        MainCanvas.screenState = 1;
        MainCanvas.instance.menuIndex = 0;
        show(MM.screen);
        Client.key(Client.FIRE);
        assertTrue(dialog("提示").contains("检测到新版本"));
        Client.key(Client.SOFT_RIGHT); // 跳过
        assertTrue(Client.waitFor(() -> Client.current() == MM.screen, 5000));
        assertEquals(6, MainCanvas.screenState);
        // After skipping the update the login carries on, and the server holds the avatar picked
        // in c for A.
        assertEquals(avatar, server.GameServer.headOf(a.uid));
    }

    @Test
    public void f_refusingThePlayerNoticeAndConfirmingExits() {
        MainCanvas.noticeEnabled = true; // a player who has not accepted it yet
        // With the flag forced back on, a paint brings the notice up again; refusing and
        // confirming ends the MIDlet, which clears MM.instance.
        Client.paint();
        dialog("玩家须知");
        Client.key(Client.SOFT_RIGHT); // 退出
        dialog("提示");
        Client.key(Client.SOFT_LEFT); // 确定
        assertNull("the MIDlet has notified its end", MM.instance);
    }
}
