package chat;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import app.FormScreen;
import app.ImageDownloadScreen;
import app.ListDialog;
import app.MainCanvas;
import app.MessageScreen;
import app.RecordStoreManager;
import app.SelectionScreen;
import testing.Client;
import testing.Peer;

/** Job 17: the friends chat between the MIDlet (user A) and a second user B (a Peer). */
public class ChatTest {
    static Peer b;
    static String a;

    @BeforeClass
    public static void boot() throws Exception {
        Client.boot();
        assertTrue(Client.waitFor(() -> {
            Client.paint();
            return (int) get(MainCanvas.class, "screenState") == 1;
        }, 10000));
        a = Peer.register("13900000001", "abc").uid;
        b = Peer.register("13900000002", "abc");
        RecordStoreManager.saveEntry(1, "&uid=" + a + "&pwd=abc");
        Client.key(Client.FIRE); // quick login
        assertTrue(Client.waitFor(() -> {
            Client.paint();
            return Client.current() instanceof ListDialog;
        }, 10000));
        Client.key(Client.SOFT_LEFT); // accept the player notice
        Client.key(Client.SOFT_RIGHT); // skip the pay overlay
        Vector<?> entries = (Vector<?>) get(MainCanvas.class, "visibleGames");
        while (!((String[]) entries.elementAt((int) get(MainCanvas.class, "gameIndex")))[1].equals("100"))
            Client.key(Client.DOWN);
        Client.key(Client.FIRE);
        assertTrue(Client.waitFor(() -> Client.current() instanceof ChatScreen, 10000));
        b.send("2&uimg=3&uname=B&pid=100"); // B enters the friends chat too
    }

    @Test
    public void friendsChatBetweenTwoUsers() throws Exception {
        ChatScreen chat = (ChatScreen) Client.current();
        // A searches B and asks; B accepts: B shows in A's list, online
        menu(4);
        ((TextField) ((Form) Client.current()).get(0)).setString(b.uid);
        Client.command("确认");
        assertTrue(Client.waitFor(() -> Client.current() instanceof FormScreen && FormScreen.current.size() == 5, 5000));
        Client.command("确认");
        received("6&type=3&fromuid=" + a);
        b.send("46&type=2&fromuid=" + b.uid + "&touid=" + a + "&uname=B&uon=1&uimg=3");
        assertTrue(Client.waitFor(() -> chat.friends.size() == 1 && friend(chat).online, 5000));
        assertTrue(Client.waitFor(() -> Client.current() instanceof FormScreen, 5000)); // the alert times out
        Client.command("返回");
        assertTrue(Client.waitFor(() -> ListDialog.messageShown, 5000)); // B's acceptance
        Client.key(Client.FIRE);

        // B writes: A sees it unread, reads it and replies with a face and a common phrase
        b.send("6&text=你好A&touid=" + a + "&touname=A&fromuid=" + b.uid + "&uname=B");
        assertTrue(Client.waitFor(() -> friend(chat).hasUnread, 5000));
        Client.key(Client.FIRE);
        assertTrue(text().contains("说:") && text().contains("你好A"));
        Client.key(Client.SOFT_LEFT); // 回复
        ((TextBox) Client.current()).setString("收到");
        Client.command("表情");
        Client.key(Client.RIGHT);
        Client.key(Client.FIRE);
        Client.command("常用语");
        assertTrue(Client.current() instanceof SelectionScreen);
        Client.key(Client.SOFT_LEFT);
        Client.command("确认");
        received("&text=收到/f1/" + MainCanvas.chatNames[0]);
        assertEquals(2, friend(chat).messages.size());

        // A takes a photo and sends it; B fetches the PNG
        menu(1);
        CameraCapture cam = (CameraCapture) Client.current();
        Client.key(Client.FIRE);
        assertTrue(Client.waitFor(() -> cam.state == 1 && CameraCapture.snapshot != null, 5000));
        Client.key(Client.FIRE);
        assertTrue(Client.waitFor(() -> Client.current() instanceof ListDialog, 20000));
        Client.key(Client.SOFT_LEFT); // 图片发送成功。
        String got = received("6&type=1&fromuid=" + a);
        String url = got.substring(got.indexOf("&url=") + 5, got.indexOf("&text="));
        String part = b.send("44&v=320&start=0&isImg=1&url=" + url);
        assertTrue(part, part.contains("&allLen=" + CameraCapture.snapshotBytes.length + "&data=89504E47"));

        // B sends it back: A opens it and sees the image
        b.send("6&type=1&text=图片信息&touid=" + a + "&touname=A&fromuid=" + b.uid + "&uname=B&url=" + url);
        assertTrue(Client.waitFor(() -> friend(chat).hasUnread, 5000));
        Client.key(Client.FIRE);
        Client.key(Client.SOFT_LEFT); // 下载
        ImageDownloadScreen down = (ImageDownloadScreen) Client.current();
        assertTrue(Client.waitFor(() -> ((javax.microedition.lcdui.Image) get(down, "downloadedImage")).getWidth() == 240, 10000));
        Client.key(Client.SOFT_RIGHT);

        // profile and chat history
        menu(2);
        assertTrue(Client.waitFor(() -> Client.current() instanceof ListDialog && text().contains("XO号:" + b.uid), 5000));
        Client.key(Client.SOFT_RIGHT);
        menu(3);
        assertTrue(Client.current() instanceof MessageScreen);
        Client.key(Client.SOFT_RIGHT);
        assertSame(chat, Client.current());

        // presence: B leaves and comes back
        b.send("45&isLoin=0");
        assertTrue(Client.waitFor(() -> !friend(chat).online, 5000));
        b.send("2&uimg=3&uname=B&pid=100");
        assertTrue(Client.waitFor(() -> friend(chat).online, 5000));

        // delete B; B asks again and A accepts
        menu(5);
        Client.key(Client.SOFT_LEFT);
        assertTrue(Client.waitFor(() -> chat.friends.isEmpty(), 5000));
        received("24&type=3&ok=1&fromuid=" + a);
        b.send("46&type=1&fromuid=" + b.uid + "&touid=" + a + "&uname=B");
        assertTrue(Client.waitFor(() -> chat.friends.size() == 1 && friend(chat).hasUnread, 5000));
        Client.key(Client.FIRE);
        Client.key(Client.SOFT_LEFT); // 同意
        assertTrue(Client.waitFor(() -> chat.friends.size() == 1 && !friend(chat).temporary, 5000));
        received("同意了您的好友请求");

        // leaving returns to the lobby
        Client.key(Client.SOFT_RIGHT);
        assertTrue(Client.waitFor(() -> Client.current() == MainCanvas.instance, 5000));
        received("45&uid=" + a + "&isLogin=0");
    }

    /** What B's polls bring until one holds the text. */
    static String received(String text) {
        StringBuilder got = new StringBuilder();
        assertTrue(got.toString(), Client.waitFor(() -> got.append(b.poll()).indexOf(text) >= 0, 5000));
        return got.toString();
    }

    static ChatLog friend(ChatScreen chat) {
        return (ChatLog) chat.friends.elementAt(0);
    }

    /** Opens the chat menu and picks row i. */
    static void menu(int i) {
        Client.key(Client.SOFT_LEFT);
        for (int k = 0; k < i; k++)
            Client.key(Client.DOWN);
        Client.key(Client.FIRE);
    }

    /** The text of the current dialog. */
    static String text() {
        return String.join("", (Vector<String>) get(Client.current(), "items"));
    }

    static Object get(Object target, String name) {
        try {
            Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
