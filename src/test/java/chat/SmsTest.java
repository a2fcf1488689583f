/*
 * Drives the MIDlet by keys and commands through Client and checks what lands in the static
 * Connection.outbox, whose entries are compared as a number at index 0 and a text at index 1. The
 * three tests run in name order and share state. a sends the invite to 13800000009. b registers
 * 13800000008 and binds it. c logs in, expects the invited number in the login request, then pays
 * once with Connection.paid false and once with it true.
 */
package chat;

import static chat.ChatTest.get;
import static chat.ChatTest.shown;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

import app.FormScreen;
import app.ListDialog;
import app.MainCanvas;
import testing.Client;

/** Jobs 8, 5 and 13: the short messages sent from the main menu and the lobby, into the phone's outbox. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {
    @BeforeClass
    public static void boot() throws Exception {
        Client.boot();
    }

    /**
     * Returns the newest outbox entry, which fails with an index error when nothing was sent yet.
     */
    static String[] lastSent() {
        return Connection.outbox.get(Connection.outbox.size() - 1);
    }

    /**
     * Waits up to five seconds for ListDialog to show a message, then reads its private
     * messageText by reflection.
     */
    static String alert() {
        assertTrue(Client.waitFor(() -> ListDialog.messageShown, 5000));
        return (String) get(ListDialog.class, "messageText");
    }

    @Test
    public void a_inviteAFriend() {
        Client.key(Client.DOWN);
        Client.key(Client.DOWN);
        Client.key(Client.FIRE); // 邀请好友
        ((TextField) shown(FormScreen.class).get(0)).setString("1380000");
        Client.command("发送");
        assertEquals("您的手机号输入有误！", shown(Alert.class).getString());
        Client.command("OK");
        ((TextField) shown(FormScreen.class).get(0)).setString("13800000009");
        Client.command("发送");
        // The outbox is empty before this test, so a size of exactly 1 means the invite was the
        // only message sent.
        assertTrue(Client.waitFor(() -> Connection.outbox.size() == 1, 5000));
        assertEquals("13800000009", lastSent()[0]);
        assertTrue(lastSent()[1].startsWith("我正在用手机玩星游游戏"));
    }

    @Test
    public void b_afterRegistrationTheBindOfferSendsItsMessage() {
        shown(MainCanvas.class);
        Client.key(Client.UP);
        Client.key(Client.FIRE); // the account screen
        Client.key(Client.SOFT_LEFT); // no account yet: registration
        FormScreen form = shown(FormScreen.class);
        ((TextField) form.get(0)).setString("13800000008");
        ((TextField) form.get(1)).setString("abc");
        ((TextField) form.get(2)).setString("abc");
        Client.command("注册");
        assertTrue(Client.waitFor(() -> Client.current() instanceof ListDialog, 10000));
        Client.key(Client.SOFT_LEFT); // 确定: bind the phone
        assertEquals("绑定成功!", alert());
        // The expected text carries the new userId and the password typed above.
        assertArrayEquals(new String[] { "19999", "星游游戏城 016+" + MainCanvas.userId + "+abc" }, lastSent());
        shown(MainCanvas.class);
        Client.key(Client.FIRE);
    }

    @Test
    public void c_theNextLoginCarriesTheInviteAndThePaymentFailsUnpaid() {
        Client.key(Client.SOFT_LEFT); // log in from the account screen
        assertTrue(Client.waitFor(() -> {
            Client.paint();
            return Client.current() instanceof ListDialog;
        }, 10000));
        // The number invited in a_inviteAFriend must ride along at the end of the login request.
        assertTrue(((String) get(MainCanvas.class, "requestBody")).endsWith("&rp=13800000009"));
        Client.key(Client.SOFT_LEFT); // accept the player notice
        assertTrue(shown(MainCanvas.class) == MainCanvas.instance && (boolean) get(MainCanvas.class, "payMode"));
        // Outbox size before paying, so the unpaid attempt can be shown to add nothing.
        int sent = Connection.outbox.size();
        Client.key(Client.FIRE); // pay with the first option: three messages to the billing number
        assertEquals("付费失败!", alert());
        assertEquals(sent, Connection.outbox.size());
        Client.key(Client.FIRE);

        // Connection.paid is static and stays true for anything run later in the same JVM.
        Connection.paid = true;
        Client.key(Client.FIRE);
        assertEquals("付费成功.", alert());
        assertEquals(Connection.BILLING_NUMBER, lastSent()[0]);
        assertFalse((boolean) get(MainCanvas.class, "payMode"));
    }
}
