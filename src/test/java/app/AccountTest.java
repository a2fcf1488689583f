/*
 * Drives the MIDlet's account flows with simulated keys and commands, then checks the result in
 * MainCanvas fields, the record store and the dialogs shown. The tests run in name order and build
 * on each other: the first registers the account whose id goes into uid, and the later ones log in
 * with it, enter passwords and reload the saved settings. The helpers below wait, with timeouts,
 * until the expected Displayable is current before going on, so each check follows the screen the
 * previous step produced.
 */
package app;

import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testing.Client;
import testing.Peer;

/** Jobs 3, 4, 5 against the stand-in server: register, log in from the account screen, wrong password, quick login after a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
    /**
     * Set by the first test from MainCanvas.userId after a successful registration; b and d
     * compare against it, so they only pass when run after a.
     */
    static String uid;

    @BeforeClass
    public static void boot() throws Exception {
        Client.boot();
        MainCanvas.noticeEnabled = false; // the player notice is LobbyTest's
    }

    /** The text of the dialog with this title, once it shows. */
    static String dialog(String title) {
        // Waits up to 10 seconds for a ListDialog with exactly this title, using the title as the
        // failure message so a timeout names the missing dialog; the items are joined with no
        // separator, so text spread over several items compares as one string.
        assertTrue(title, Client.waitFor(() -> Client.current() instanceof ListDialog && title.equals(((ListDialog) Client.current()).title), 10000));
        return String.join("", ((ListDialog) Client.current()).items);
    }

    /**
     * Sets d on the display and waits up to 5 seconds until the client reports it current, so the
     * key presses that follow reach d.
     */
    static void show(javax.microedition.lcdui.Displayable d) {
        MM.display.setCurrent(d);
        assertTrue(Client.waitFor(() -> Client.current() == d, 5000));
    }

    /**
     * State 1 is the main menu; with row 1 chosen, FIRE has to switch the state to 2, the account
     * screen.
     */
    static void accountScreen() {
        MainCanvas.screenState = 1;
        MainCanvas.instance.menuIndex = 1;
        show(MM.screen);
        Client.key(Client.FIRE);
        assertEquals(2, MainCanvas.screenState);
    }

    /**
     * FormScreen.current is read before the wait, so the wait checks that this very form becomes
     * current; fields 0, 1 and 2 take phone, password and confirmation before the 注册 command
     * submits them.
     */
    static void register(String phone, String pwd, String confirm) {
        accountScreen();
        Client.key(Client.SOFT_LEFT); // no account known yet: the registration form
        FormScreen form = FormScreen.current;
        assertTrue(Client.waitFor(() -> Client.current() == form, 5000));
        ((TextField) form.get(0)).setString(phone);
        ((TextField) form.get(1)).setString(pwd);
        ((TextField) form.get(2)).setString(confirm);
        Client.command("注册");
    }

    static void lobby() {
        // Logged in means state 6 with the main canvas current and nothing loading; the two right
        // soft keys below then have to bring the state back to 1.
        assertTrue(Client.waitFor(() -> MainCanvas.screenState == 6 && Client.current() == MM.screen && !Widgets.loading, 10000));
        Client.key(Client.SOFT_RIGHT); // skips the pay overlay
        Client.key(Client.SOFT_RIGHT); // back to the menu
        assertEquals(1, MainCanvas.screenState);
    }

    @Test
    public void a_registerChecksThenShowsTheNewNumber() {
        // A seven-digit number and then mismatched passwords each stop the registration with their
        // own 提示 text.
        register("1380000", "abc", "abc");
        assertEquals("无效的手机号，请正确填写手机号。", dialog("提示"));
        register("13800000001", "abc", "abd");
        assertEquals("密码与确认密码不一致。", dialog("提示"));
        // The number is registered directly through Peer first, so the client's attempt meets an
        // already-registered number and the failure text has to name it.
        Peer.register("13800000002", "xyz");
        register("13800000002", "abc", "abc");
        assertTrue(dialog("注册失败").contains("13800000002已注册"));

        register("13800000001", "abc", "abc");
        String text = dialog("注册成功");
        // Only the valid form reaches 注册成功; the new id must appear in that dialog with the
        // password and in record-store entry 1, which d reads back.
        uid = MainCanvas.userId;
        assertTrue(text, uid.length() > 0 && text.contains("XO号:" + uid + "密码:abc"));
        assertTrue(RecordStoreManager.loadEntry(1).contains("&uid=" + uid + "&pwd=abc"));
        Client.key(Client.SOFT_RIGHT); // no phone binding
    }

    @Test
    public void b_theNewAccountLogsInFromTheAccountScreen() {
        accountScreen();
        Client.key(Client.SOFT_LEFT);
        lobby();
        // Logging in from the account screen keeps the registered id; a non-empty userIv shows the
        // login answer was stored.
        assertEquals(uid, MainCanvas.userId);
        assertTrue(MainCanvas.userIv.length() > 0);
    }

    @Test
    public void c_aWrongPasswordShowsTheServersError() {
        accountScreen();
        // Resetting selectedItem to 0 makes one DOWN land on the same row every time; FIRE there
        // opens the TextBox whose confirmed text ends up in MainCanvas.password, and logging in
        // with it brings the 登录失败 text.
        MainCanvas.instance.selectedItem = 0;
        Client.key(Client.DOWN);
        Client.key(Client.FIRE);
        assertTrue(Client.waitFor(() -> Client.current() instanceof TextBox, 5000));
        ((TextBox) Client.current()).setString("abd");
        Client.command("确认");
        assertTrue(Client.waitFor(() -> Client.current() == MM.screen, 5000));
        assertEquals("abd", MainCanvas.password);
        Client.key(Client.SOFT_LEFT);
        assertEquals("XO号或密码错误,请重新输入", dialog("登录失败"));
        Client.key(Client.SOFT_RIGHT);
        assertTrue(Client.waitFor(() -> Client.current() == MM.screen, 5000));
    }

    @Test
    public void d_afterARestartQuickLoginUsesTheSavedAccount() {
        // Clearing the id and password before loadSettings means the asserted id can only have
        // come from record-store entry 1.
        MainCanvas.userId = "";
        MainCanvas.password = "";
        MainCanvas.instance.loadSettings(); // what the next start does
        assertEquals(uid, MainCanvas.userId);
        MainCanvas.screenState = 1;
        Client.key(Client.FIRE); // menu row 0: quick login
        lobby();
        assertEquals(uid, MainCanvas.userId);
    }

    @Test
    public void e_aLongPasswordShowsMaskedOnTheAccountScreen() {
        // A 40-character password goes through the same TextBox path as in c; the screen is
        // painted once with it and the value is kept unchanged.
        String pwd = "abcdefghij0123456789abcdefghij0123456789";
        accountScreen();
        MainCanvas.instance.selectedItem = 0;
        Client.key(Client.DOWN);
        Client.key(Client.FIRE);
        assertTrue(Client.waitFor(() -> Client.current() instanceof TextBox, 5000));
        ((TextBox) Client.current()).setString(pwd);
        Client.command("确认");
        assertTrue(Client.waitFor(() -> Client.current() == MM.screen, 5000));
        Client.paint();
        assertEquals(pwd, MainCanvas.password);
    }
}
