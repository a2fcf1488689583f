package app;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import chat.ChatScreen;
import testing.Client;
import testing.Peer;

/** Job 22 (and 24): each connection type chosen on the settings screen, the HTTP modes; login, chat both ways, pushes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TransportTest {
    static Peer b;
    static String a;

    @BeforeClass
    public static void boot() throws Exception {
        Client.boot();
        a = Peer.register("13900000031", "abc").uid;
        b = Peer.register("13900000032", "abc");
        b.send("2&uimg=3&uname=B&pid=100"); // B is in the friends chat
        RecordStoreManager.saveEntry(1, "&uid=" + a + "&pwd=abc");
    }

    @Test
    public void cmwapGoesOverTheSocketWherePushesArriveAtOnce() {
        login(2, 1);
        assertTrue(BaseCanvas.getTransport() instanceof SocketTransport);
        chat(3000); // well before the first keep-alive poll
    }

    @Test
    public void directHttpInEachModeWhereTheIdlePollBringsThePush() {
        for (int mode = 0; mode < 3; mode++) {
            login(0, mode);
            assertTrue(BaseCanvas.getTransport() instanceof HttpTransport);
            if (mode < 2)
                Client.key(Client.SOFT_RIGHT); // back to the menu
        }
        chat(12000);
    }

    @Test
    public void proxyGoesThroughTheGateway() {
        String gateway = GameConfig.gatewayHost;
        GameConfig.gatewayHost = "127.0.0.1:1"; // no gateway there: the login cannot go out
        select(1, 0);
        quickLogin();
        assertTrue(Client.waitFor(() -> ListDialog.messageShown && "连接失败!".equals(ListDialog.messageText), 10000));
        Client.key(Client.FIRE);
        if (Widgets.loading) // the refusal came before the wait message was up
            Client.key(Client.SOFT_RIGHT);
        GameConfig.gatewayHost = gateway;
        login(1, 0);
        chat(12000);
    }

    /** Chooses the connection type and mode on the settings screen, logs in and skips the pay overlay. */
    static void login(int type, int mode) {
        select(type, mode);
        quickLogin();
        assertTrue(Client.waitFor(() -> MainCanvas.screenState == 6 && MainCanvas.payMode, 10000));
        if (MainCanvas.noticeEnabled) { // the player notice, the first time
            assertTrue(Client.waitFor(() -> Client.paint() != null && Client.current() instanceof ListDialog, 5000));
            Client.key(Client.SOFT_LEFT);
            assertTrue(Client.waitFor(() -> Client.current() == MainCanvas.instance, 5000));
        }
        Client.key(Client.SOFT_RIGHT);
    }

    static void select(int type, int mode) {
        MainCanvas menu = MainCanvas.instance;
        press(Client.DOWN, () -> menu.menuIndex == 3);
        Client.key(Client.FIRE);
        press(Client.UP, () -> MainCanvas.settingIndex == 0);
        press(Client.RIGHT, () -> MainCanvas.settingValues[0] == type);
        Client.key(Client.DOWN);
        press(Client.RIGHT, () -> MainCanvas.settingValues[1] == mode);
        Client.key(Client.SOFT_LEFT);
        assertEquals(type * 10 + mode, BaseCanvas.connectionType * 10 + BaseCanvas.connectionMode);
    }

    static void quickLogin() {
        press(Client.UP, () -> MainCanvas.instance.menuIndex == 0);
        Client.key(Client.FIRE);
    }

    /** In the friends chat: B's message reaches A within ms, A's reply reaches B (both escaped); then back to the menu. */
    static void chat(long ms) {
        Vector<?> entries = MainCanvas.visibleGames;
        press(Client.DOWN, () -> ((String[]) entries.elementAt(MainCanvas.gameIndex))[1].equals("100"));
        Client.key(Client.FIRE);
        assertTrue(Client.waitFor(() -> Client.current() instanceof ChatScreen, 10000));
        ChatScreen chat = (ChatScreen) Client.current();
        Vector<?> friends = (Vector<?>) get(chat, "friends");
        b.send("6&text=你好" + BaseCanvas.connectionType + "&touid=" + a + "&touname=A&fromuid=" + b.uid + "&uname=B");
        assertTrue(Client.waitFor(() -> friends.size() == 1 && (boolean) get(friends.elementAt(0), "hasUnread"), ms));
        Client.key(Client.FIRE);
        assertTrue(Client.waitFor(() -> Client.current() instanceof ListDialog, 5000));
        assertTrue(((ListDialog) Client.current()).items.toString().contains("你好" + BaseCanvas.connectionType));
        Client.key(Client.SOFT_LEFT); // reply
        assertTrue(Client.waitFor(() -> Client.current() instanceof TextBox, 5000));
        ((TextBox) Client.current()).setString("收到" + BaseCanvas.connectionType);
        Client.command("确认");
        StringBuilder got = new StringBuilder();
        assertTrue(got.toString(), Client.waitFor(() -> got.append(b.poll()).indexOf("&text=收到" + BaseCanvas.connectionType) >= 0, 5000));
        Client.key(Client.SOFT_RIGHT); // leave the chat
        assertTrue(Client.waitFor(() -> Client.current() == MainCanvas.instance, 5000));
        Client.key(Client.SOFT_RIGHT); // lobby -> menu
    }

    /** Presses the key until the condition holds (at most 9 times). */
    static void press(int key, java.util.function.BooleanSupplier until) {
        for (int i = 0; !until.getAsBoolean(); i++) {
            assertTrue(i < 9);
            Client.key(key);
        }
    }

    static Object get(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
