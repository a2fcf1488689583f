/*
 * Checks the main menu and settings screen of a freshly booted MIDlet using key presses, taps and
 * paints. The tests share one MainCanvas and run in name order; each returns to the menu before
 * the next, and whenDoneTheRightSoftKeyExits, sorting last, ends the MIDlet. Settings are checked
 * three ways: cancelled, confirmed, and read back from storage by loadSettings.
 */
package app;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testing.Client;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void boot() throws Exception {
        Client.boot();
    }

    /** After loadSettings, the splash shows until it has been drawn for its frames, then the main menu. */
    static void splashThenMenu() {
        // Each poll paints a frame, so the splash advances only as fast as the wait draws it; the
        // wait ends once the state is 1, the menu.
        assertTrue(Client.waitFor(() -> {
            Client.paint();
            return MainCanvas.screenState == 1;
        }, 10000));
    }

    @Test
    public void menuMovesAndOpensHelp() {
        MainCanvas menu = MainCanvas.instance;
        menu.menuIndex = 0;
        // From row 0, UP wraps to row 5 and two DOWNs wrap through 0 to 1, so the menu has six
        // rows.
        Client.key(Client.UP);
        assertEquals("up from the first row wraps to exit", 5, menu.menuIndex);
        Client.key(Client.DOWN);
        Client.key(Client.DOWN);
        assertEquals(1, menu.menuIndex);
        // Row 4 opens a dialog, and its right soft key must return to the menu.
        menu.menuIndex = 4;
        Client.key(Client.FIRE);
        assertTrue(Client.waitFor(() -> Client.current() instanceof ListDialog, 2000));
        Client.key(Client.SOFT_RIGHT); // 返回
        assertTrue(Client.waitFor(() -> Client.current() == MM.screen, 2000));

        // 官网 hands the web site to the phone (the emulator only shows the URL)
        StringBuffer requested = new StringBuffer();
        // The emulator's message listener collects the text it shows, which is how the test sees
        // the link handed to the phone.
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> requested.append(text));
        Client.key(Client.FIRE);
        assertTrue(Client.waitFor(() -> Client.current() instanceof ListDialog, 2000));
        Client.key(Client.SOFT_LEFT);
        // The wait matches only the start of the link up to its pt parameter, so the parameter's
        // value is not checked.
        assertTrue(Client.waitFor(() -> requested.indexOf("http://wap.xingyou.example/?pt=") >= 0, 2000));
        assertTrue(Client.waitFor(() -> Client.current() == MM.screen, 2000));
    }

    @Test
    public void settingsScreenSavesAndRestartRestores() {
        MainCanvas menu = MainCanvas.instance;
        // Row 3 opens settings, state 4; from row 2 one RIGHT flips sound, and two rows further
        // one RIGHT changes the colour scheme.
        menu.menuIndex = 3;
        Client.key(Client.FIRE);
        assertEquals(4, MainCanvas.screenState);
        Client.paint();
        boolean sound = BaseCanvas.soundEnabled;
        int colour = MainCanvas.colorScheme;
        MainCanvas.settingIndex = 2;
        Client.key(Client.RIGHT); // sound on/off
        Client.key(Client.DOWN);
        Client.key(Client.DOWN);
        Client.key(Client.RIGHT); // colour scheme
        Client.key(Client.SOFT_RIGHT); // cancel keeps the old values
        assertEquals(1, MainCanvas.screenState);
        assertEquals(sound, BaseCanvas.soundEnabled);

        // The same changes confirmed: sound is flipped and the colour scheme moves one step modulo
        // 3, so scheme 2 becomes 0.
        Client.key(Client.FIRE);
        MainCanvas.settingIndex = 2;
        Client.key(Client.RIGHT);
        Client.key(Client.DOWN);
        Client.key(Client.DOWN);
        Client.key(Client.RIGHT);
        Client.key(Client.SOFT_LEFT); // confirm
        assertEquals(!sound, BaseCanvas.soundEnabled);
        assertEquals((colour + 1) % 3, MainCanvas.colorScheme);

        // a restart reads the saved entry back (MM.startApp -> loadSettings)
        BaseCanvas.soundEnabled = sound;
        // Putting the old values back in memory first means the checks after loadSettings can only
        // pass if the saved entry is read back.
        MainCanvas.colorScheme = colour;
        menu.loadSettings();
        assertEquals(!sound, BaseCanvas.soundEnabled);
        assertEquals((colour + 1) % 3, MainCanvas.colorScheme);
        // Sound is switched on after the check, whatever the saved value was.
        BaseCanvas.setSoundEnabled(true);
        // loadSettings restarts at the splash, so the menu has to be reached again before the next
        // test.
        splashThenMenu(); // loadSettings shows the splash again
    }

    @Test
    public void settingsTitleTapsKeepARowChosen() {
        MainCanvas.instance.menuIndex = 3;
        Client.key(Client.FIRE);
        assertEquals(4, MainCanvas.screenState);
        Client.paint();
        MainCanvas.settingIndex = 0;
        Client.tap(120, 5); // the title bar, above the first row
        Client.tap(120, 5);
        // Two taps on the title bar and a RIGHT must still leave row 0 chosen after a repaint.
        Client.key(Client.RIGHT);
        Client.paint();
        assertEquals(0, MainCanvas.settingIndex);
        Client.key(Client.SOFT_RIGHT); // cancel
        assertEquals(1, MainCanvas.screenState);
    }

    @Test
    public void whenDoneTheRightSoftKeyExits() {
        splashThenMenu();
        // The right soft key on the menu ends the MIDlet, which clears MM.instance.
        Client.key(Client.SOFT_RIGHT);
        assertNull("the MIDlet has notified its end", MM.instance);
    }
}
