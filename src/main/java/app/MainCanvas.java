/*
 * Runs the client's front end on one canvas: a splash, a six-row start menu, an account screen, a
 * settings screen and a grouped game list, picked by the static screenState that paint, onKeyPress
 * and onPointerRelease each switch on. Network work follows one pattern: a caller puts a query
 * string in requestBody, sets requestOwner and postFlag, shows a loading message of a given kind
 * and starts an ActionThread with code 6, which is the code runAction uses to send requestBody.
 * Replies come back through onCommand, which dispatches on the status (2 login or game entry, 1
 * register, 53 extra entries, 23 chat). Dialog and form outcomes return through onResult, keyed by
 * the cmd* result codes, and most state is static so other classes and static helpers share it
 * through instance.
 */
package app;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import chat.ChatScreen;
import chat.PhotoGridCanvas;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import markup.BrowserCanvas;

/**
 * Implements CommandListener only for the TextBox opened by editField; commandAction casts every
 * source to TextBox, so attaching this listener to any other Displayable would throw a
 * ClassCastException.
 */
public final class MainCanvas extends BaseCanvas implements CommandListener {

    /**
     * Assigned in the constructor and used by static helpers such as loadGroupGames and by dialogs
     * as their result owner, so constructing a second MainCanvas silently redirects all of them to
     * the newer one.
     */
    public static MainCanvas instance;
    /**
     * Row 0 labels BaseCanvas.connectionType and row 1 labels connectionMode on the account
     * screen; the row lengths also bound the wrap-around in handleAccountKey, so adding a label
     * makes one more value selectable.
     */
    String[][] networkTypeNames = {
        {"直连", "代理", "cmwap高速"},
        {"一般", "方式A", "方式B"}
    };
    /**
     * drawSplash shows each path for eight painted frames (splashFrame / 8 picks the index), so
     * with this single path the menu appears when splashFrame reaches 8.
     */
    String[] splashImagePaths = {"/MainPic.png"};
    int splashFrame = 0;
    /**
     * Logo images are loaded lazily by loadLogo and set back to null by releaseLogo after a
     * successful login reply.
     */
    static Image menuImage;
    static Image logoImage;
    static Image logoSelImage;
    static Image serverImage;
    public static Image lImage = null;
    public static Image l1Image = null;
    /**
     * Start-menu row in the range 0..5; handleLoginKey wraps it at both ends and uses it to choose
     * the action on select.
     */
    int menuIndex = 0;
    public static String userId = "";
    static String password = "";
    public static String userIv;
    public static int vipLevel;
    /**
     * Red, green and blue components for drawing the name of a user whose vipLevel is 6; onCommand
     * overwrites them from the nine-digit vcl field, three digits per component.
     */
    public static int[] vipColors = {255, 0x7a, 0};
    /**
     * Focused row of the account screen: 0 id, 1 password, 2 connection type, 3 connection mode;
     * keys and taps keep it within 0..3.
     */
    int selectedItem;
    public static String[] chatNames;
    public static String userName;
    public static String url;
    public static String sessionToken;
    static String sessionKey;
    /**
     * Milliseconds to add to the local clock to reach server time, computed from the login reply's
     * time field and applied by currentTimeString.
     */
    static long serverTimeOffset;
    public static String buyUrl = "";
    public static String wapBuyUrl = "";
    public static String extraInfo = "";
    /**
     * settingOptions[i] lists the choices for settingLabels[i] and settingValues[i] indexes into
     * it; rows 0 and 1 must keep the same lengths as the networkTypeNames rows, because the chosen
     * index becomes connectionType or connectionMode, which drawLoginScreen looks up there.
     */
    static final String[] settingLabels = {"连接类型", "连接方式", "声音", "性别", "肤色"};
    static final String[][] settingOptions = {{"直连", "代理", "cmwap高速"}, {"一般", "方式A", "方式B"}, {"开", "关"}, {"男", "女"}, {"绿色精灵", "蓝色幻想", "红色热恋"}};
    public static int avatarIndex;
    public static Image headImage;
    /**
     * One row per colorScheme, so colorScheme and settingValues[4] must stay in 0..2; column 0
     * fills screen backgrounds, 1 header and frame fills, 2 highlights of the focused row, 3 the
     * game-list panel, and 4 the inner panel and scroll track.
     */
    public static int[][] colorPalette = {
        {16777215, 26163, 3394611, 11451339, 15199220, 12188936},
        {16777215, 27887, 6737151, 11451339, 15199220, 3368686},
        {16777215, 13369344, 16737894, 11451339, 15199220, 16711680}
    };
    static boolean isFemale;
    public static int colorScheme;
    /**
     * Working copy of the settings made by enterSettings and read by drawSettings, so the settings
     * screen must be entered through enterSettings or painting state 4 dereferences null.
     */
    static int[] settingValues;
    static int settingIndex = 0;
    /**
     * 0 splash, 1 start menu, 2 account screen, 4 settings, 6 game list; any other value paints
     * only the message box and menu overlays.
     */
    static int screenState;
    static Display display;
    static Image gameIcon;
    static Image gameIconSel;
    static Image groupIcon;
    static Image groupIconSel;
    static Image coinIcon;
    static Image arrowIcon;
    /**
     * Each entry is a String[8]: name, numeric id, "1" playable or "0" unavailable (greyed, offers
     * download), player count, icon frame, group number, action code or page URL, and game type;
     * visibleGames holds the allGames entries whose group equals groupIndex.
     */
    static Vector allGames = new Vector();
    static Vector visibleGames = new Vector();
    /**
     * gameIndex indexes visibleGames, gameScrollTop is the first visible list row, and groupFocus
     * is true while up and down keys move between groups instead of games.
     */
    static int gameIndex = 0;
    static int gameScrollTop = 0;
    static int groupIndex = 0;
    static int unusedCount;
    static boolean groupFocus = false;
    static Vector groups = new Vector();
    static int onlineCount = 0;
    static int mailCount = 0;
    static int moneyCount = 0;
    /**
     * Set by drawGameList when the list has more entries than rows and read by
     * handleGameListTouch, so scroll-bar taps only work after at least one paint of the list.
     */
    boolean scrollbarVisible;
    /**
     * Receives the whole login reply once the server returns a non-empty gameid, created on first
     * use and then reused.
     */
    public static TextDraw gameLauncher;
    /**
     * tickerX is the left edge of the footer ticker and nameScrollX the scroll offset of the
     * compact header; onTick advances both.
     */
    static String tickerText = "欢迎使用星游游戏";
    static int tickerX = 0;
    static int nameScrollX = 0;
    /**
     * Created on the first paint of the game list and cancelled when a game is entered, after
     * which the next paint of state 6 creates a new one.
     */
    static Timer tickTimer = null;
    static RefreshTask tickTask = null;
    /**
     * Query string sent by runAction(6); its leading number selects the request kind (2 login or
     * game entry, 1 register, 53 extra entry list), and it is parsed again in runAction to read
     * gametype.
     */
    static String requestBody;
    /**
     * Result codes handed to dialogs and forms and matched in onResult; they must differ from each
     * other, and onResult tests ListDialog.plainRequestId first, so a clash with it would route
     * the result there.
     */
    int cmdGoBack;
    int cmdBack;
    int cmdAvatar;
    int cmdInvite;
    int cmdWeb;
    int cmdUpdate;
    int cmdDownload;
    int cmdRegister;
    int cmdBind;
    int cmdExit;
    int cmdExitConfirm;
    /**
     * Invite form cached so typed text survives reopening; the login reply clears it together with
     * extraParam.
     */
    FormScreen inviteForm;
    /**
     * Holds "&rp=" followed by the phone numbers of successfully sent invites, separated by ";",
     * appended to the next login request and cleared when a login reply arrives.
     */
    String extraParam;
    /**
     * Both are read by runAction(6) on the worker thread, so callers assign them before starting
     * the thread; postFlag is true for login requests and false for register, game entry and list
     * requests.
     */
    static BaseCanvas requestOwner;
    static boolean postFlag = false;
    /**
     * tickCount counts onTick calls; blinkOn flips every fifth tick and alternates the list title
     * between group title and server time, and the selected long game name between left and right
     * alignment.
     */
    static int tickCount = 0;
    static boolean blinkOn = true;
    /**
     * The notice title and message are taken from the first login reply that sets them and kept
     * afterwards.
     */
    static String noticeTitle = null;
    static String noticeMessage = null;
    static String payUrl = null;
    /**
     * forceUpdate stays true once any reply sets u=1, and updatePrompted makes sure the update
     * dialog is shown only once per run.
     */
    static boolean forceUpdate = false;
    static boolean updatePrompted = false;
    /**
     * bindPhone reflects whether the account is already bound and blocks tryBind; bindDone is set
     * when the bind dialog is closed.
     */
    static boolean bindPhone = false;
    static boolean bindDone = false;
    /**
     * Appended to the success message for a newly created account, which is shown with the bind
     * dialog.
     */
    static String tipText = "亲爱的星游玩友,为了方便您登陆并保证账号安全,星游特赠送您手机密保服务\n密保好处：\n1保护账号安全,随时找回密码\n2支持手机号登陆游戏\n3立即赠送5000星元(游戏币)\n4更多好处可访问xingyou.example\n注意事项：\n1点击“确定”后会弹出是否发送短信,选择“是”\n2选择“是”发送短信成功后,会产生基本通信费(0.1元)\n资费说明：\n免收信息费(移动运营商只收取基本通信费0.1元)";
    /**
     * tryBind fills signText with the account credentials and sends it as an SMS to signKey.
     */
    static String signText = "";
    static String signKey = "19999";
    static Image payOptionImage;
    static Image payOptionSel;
    /**
     * payMode shows the payment overlay over the game list and makes it take all input;
     * payConfirmed is true while the SMS rounds run.
     */
    static boolean payMode = false;
    static boolean payConfirmed = false;
    /**
     * payIndex picks one of three options and payRounds[payIndex] is how many SMS messages that
     * option sends; payCount counts messages attempted and paySuccess those accepted by sendSmsTo.
     */
    static int payIndex = 0;
    static int[] payRounds = {3, 2, 1};
    static int payCount = 0;
    static int paySuccess = 0;
    /**
     * Text prefix and destination for each payment SMS sent by runAction(5).
     */
    static String payAppId = "020";
    static String payToken = "1065800000000";
    static Image payBackground;
    /**
     * While true the back action just hides the payment overlay; a reply with confirm=1 sets it
     * false, which loads the other option image and makes back call MM.exitApp.
     */
    static boolean payFirstTry = true;
    /**
     * Loaded from record 3; while true every paint of the game list shows the agreement dialog
     * instead, and accepting it writes notice=0 so it stays off on later runs.
     */
    static boolean noticeEnabled = true;

    /**
     * Stores the display and this instance in statics; loadSettings is not called here, so userId
     * and password stay empty until it runs.
     */
    public MainCanvas(Display display) {
       super();
        String[] labels = {"注册", "设置", "头像", "登录", "帮助", "退出"};
        selectedItem = 0;
        scrollbarVisible = false;
        cmdGoBack = 1;
        cmdBack = 2;
        cmdAvatar = 3;
        cmdInvite = 4;
        cmdWeb = 5;
        cmdUpdate = 6;
        cmdDownload = 7;
        cmdRegister = 8;
        cmdBind = 9;
        cmdExit = 0xa;
        cmdExitConfirm = 0xb;
        extraParam = null;
        MainCanvas.display = display;
        menuImage = BaseCanvas.loadImage("/u/images/menu1.png");
        instance = this;
    }

    /**
     * The logo pair is chosen by whether both stored credentials are non-empty, but only while the
     * images are null, so a change of login state keeps the old art until releaseLogo clears it.
     */
    final void loadLogo() {
        if (userId == null || userId.length() <= 0 || password == null || password.length() <= 0) {
            if (logoImage == null) {
                logoImage = BaseCanvas.loadImage("/u/images/logoMenu.png");
            }
            if (logoSelImage == null) {
                logoSelImage = BaseCanvas.loadImage("/u/images/logoMenuSel.png");
            }
        } else {
            if (logoImage == null) {
                logoImage = BaseCanvas.loadImage("/u/images/logoMenu1.png");
            }
            if (logoSelImage == null) {
                logoSelImage = BaseCanvas.loadImage("/u/images/logoMenuSel1.png");
            }
        }
    }

    /**
     * Called after a successful login to drop the menu art; the next drawLoginMenu reloads it
     * through loadLogo.
     */
    final void releaseLogo() {
        logoImage = null;
        logoSelImage = null;
        System.gc();
    }

    /**
     * Reads three records written elsewhere as "&key=value" strings: 1 holds credentials and
     * connection settings, 2 sound, avatar, sex and color, 3 the notice flag; a missing record
     * leaves the current values, and the screen restarts at the splash.
     */
    public final void loadSettings() {
        RecordStoreManager.openStore();
        String entry1;
        if ((entry1 = RecordStoreManager.loadEntry(1)) != null) {
            QueryResponse resp1 = new QueryResponse(entry1);
            userId = resp1.getString("uid");
            password = resp1.getString("pwd");
            BaseCanvas.connectionType = resp1.getInt("type1");
            BaseCanvas.connectionMode = resp1.getInt("type2");
        }
        String entry2;
        if ((entry2 = RecordStoreManager.loadEntry(2)) != null) {
            QueryResponse resp2 = new QueryResponse(entry2);
            // Stored flags use 1 for true, matching what saveSettings and the avatar picker write
            // into record 2.
            BaseCanvas.soundEnabled = resp2.getInt("sound") == 1;
            avatarIndex = resp2.getInt("img");
            isFemale = resp2.getInt("sex") == 1;
            colorScheme = resp2.getInt("color");
        }
        String entry3;
        if ((entry3 = RecordStoreManager.loadEntry(3)) != null) {
            QueryResponse resp3 = new QueryResponse(entry3);
            noticeEnabled = resp3.getInt("notice") == 1;
        }
        screenState = 0;
        menuIndex = 0;
    }

    /**
     * The loading overlay replaces everything; otherwise the current screen is drawn and then the
     * message box and popup menu on top of it.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(BaseCanvas.defaultFont);
        if (Widgets.loading) {
            drawLoading(graphics);
            return;
        }
        if (screenState == 0) {
            drawSplash(graphics);
        } else if (screenState == 1) {
            drawLoginMenu(graphics);
        } else if (screenState == 2) {
            drawLoginScreen(graphics);
        } else if (screenState == 4) {
            drawSettings(graphics);
        } else if (screenState == 6) {
            // The timer is created lazily here, so tick-driven animation starts only once the game
            // list is actually painted; it fires RefreshTask every 300 ms after a 300 ms delay.
            if (tickTimer == null) {
                tickTimer = new Timer();
                tickTask = new RefreshTask(this);
                tickTimer.scheduleAtFixedRate(tickTask, 300L, 300L);
            }
            drawGameList(graphics);
        }
        ListDialog.paintMessage(graphics);
        if (Widgets.menuOpen) {
            Widgets.drawMenu(graphics);
        }
    }

    /**
     * Touches go first to an open message box, then to the loading overlay, where only the
     * soft-key area that other handlers map to action 98 cancels it; otherwise the current
     * screen's handler runs and a repaint follows.
     */
    public final void onPointerRelease(int x, int y) {
        if (ListDialog.messageShown) {
            ListDialog.hitButton(x, y);
            super.repaint();
            return;
        }
        if (Widgets.loading) {
            if (Widgets.isInSoftKeyArea(x, y, false)) {
                Widgets.hideMessage();
                repaintScreen();
            }
            return;
        }
        if (screenState == 0) {
            showMenu();
        } else if (screenState == 1) {
            handleLoginTouch(x, y);
        } else if (screenState == 2) {
            handleAccountTouch(x, y);
        } else if (screenState == 4) {
            handleSettingsTouch(x, y);
        } else if (screenState == 6) {
            handleGameListTouch(x, y);
        }
        repaintScreen();
    }

    /**
     * The sound plays for the original key before remapping; numeric key 1 (code 49) is turned
     * into action 99 and keys 3 and 7 (codes 51 and 55) into action 98, so they act like the two
     * soft keys on every screen.
     */
    public final void onKeyPress(int keyCode, int key) {
        super.playKeySound(key);
        if (keyCode == 49) {
            key = 99;
        } else if (keyCode == 51 || keyCode == 55) {
            key = 98;
        }
        // While a message box is open, only key 8 closes it and every other key is swallowed.
        if (ListDialog.messageShown) {
            if (key == 8) {
                ListDialog.messageShown = false;
            }
            super.repaint();
            return;
        }
        if (Widgets.loading) {
            if (key == 98) {
                Widgets.hideMessage();
                repaintScreen();
            }
            return;
        }
        if (screenState == 0) {
            showMenu();
        } else if (screenState == 1) {
            handleLoginKey(keyCode, key);
        } else if (screenState == 2) {
            handleAccountKey(keyCode, key);
        } else if (screenState == 4) {
            handleSettingsKey(key);
        } else if (screenState == 6) {
            handleGameListKey(keyCode, key);
        }
        repaintScreen();
    }

    /**
     * Animates by sleeping 100 ms inside paint and then requesting another repaint; splashFrame /
     * 8 picks the image, so frames 0 to 7 show the first path and frame 8 switches to the menu.
     */
    public final void drawSplash(Graphics graphics) {
        Widgets.sleepMillis(100L);
        int frameIndex;
        if ((frameIndex = splashFrame / 8) >= splashImagePaths.length) {
            showMenu();
            return;
        }
        graphics.setColor(GameConfig.backgroundColor);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        Image splash;
        if ((splash = BaseCanvas.loadImage(splashImagePaths[frameIndex])) != null) {
            // Anchor 20 is Graphics.TOP | LEFT, so the image is centred by offsetting half the
            // spare width and height.
            graphics.drawImage(splash, (BaseCanvas.screenWidth - splash.getWidth()) / 2, (BaseCanvas.screenHeight - splash.getHeight()) / 2, 20);
        }
        splashFrame++;
        repaintScreen();
    }

    public final void showMenu() {
        screenState = 1;
        repaintScreen();
    }

    /**
     * logoSelImage is a strip of six equal rows; the highlight for menuIndex is drawn 86 px right
     * of the logo's left edge and 116 px plus menuIndex row heights below its top, e.g. a 120 px
     * strip gives 20 px rows, so menuIndex 2 lands at logo top + 156.
     */
    final void drawLoginMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        loadLogo();
        int x = (BaseCanvas.screenWidth - logoImage.getWidth()) / 2;
        int y = (BaseCanvas.screenHeight - logoImage.getHeight()) / 2;
        graphics.drawImage(logoImage, x, y, 20);
        Widgets.drawImageFrame(graphics, logoSelImage, x + 86, y + 116 + menuIndex * logoSelImage.getHeight() / 6, 1, 6, 0, menuIndex);
        Widgets.drawArrowIcon(graphics, 98, 1);
        Widgets.drawArrowIcon(graphics, 99, 0);
    }

    /**
     * Relies on drawLoginMenu having loaded the logo images. Soft-key hits are forwarded as keys,
     * yet the method goes on to the row test; a row is found as (y - logoY - 116) / (strip height
     * / 6), e.g. with 20 px rows a tap at logoY + 150 gives row 1.
     */
    final void handleLoginTouch(int x, int y) {
        if (Widgets.isInSoftKeyArea(x, y, true)) {
            handleLoginKey(-100, 99);
        } else if (Widgets.isInSoftKeyArea(x, y, false)) {
            handleLoginKey(-100, 98);
        }
        int logoX = (BaseCanvas.screenWidth - logoImage.getWidth()) / 2;
        int logoY = (BaseCanvas.screenHeight - logoImage.getHeight()) / 2;
        if (!Widgets.isInside(x, y, logoX + 86, logoY + 116, logoSelImage.getWidth(), logoSelImage.getHeight())) {
            return;
        }
        int row = (y - 116 - logoY) / (logoSelImage.getHeight() / 6);
        // The first tap on a row only moves the highlight; a second tap on the already highlighted
        // row activates it through key 8.
        if (menuIndex != row) {
            menuIndex = row;
            return;
        }
        handleLoginKey(-100, 8);
    }

    /**
     * Keys 1 and 6 move menuIndex up and down with wrap over 0..5, 98 calls MM.exitApp, and 8 or
     * 99 run the action of the highlighted row.
     */
    final void handleLoginKey(int keyCode, int key) {
        switch (key) {
            default:
                break;
            case 1:
                if (menuIndex > 0) {
                    menuIndex--;
                } else {
                    menuIndex = 5;
                }
                break;
            case 6:
                if (menuIndex < 5) {
                    menuIndex++;
                } else {
                    menuIndex = 0;
                }
                break;
            case 98:
                MM.exitApp();
                break;
            case 8:
            case 99:
                switch (menuIndex) {
                    case 0:
                        // Row 0 logs in directly with the credentials saved in record 1, not with
                        // the userId and password typed on the account screen.
                        String entry1 = RecordStoreManager.loadEntry(1);
                        String uid = null;
                        String pwd = null;
                        if (entry1 != null) {
                            QueryResponse resp;
                            uid = (resp = new QueryResponse(entry1)).getString("uid");
                            pwd = resp.getString("pwd");
                        }
                        // The same login request is built in startLogin: proxy is 1 only for
                        // connectionType 1, sex is 0 for isFemale, chargeV mirrors MM.started, and
                        // listGame=1 with nogroup=1 ask for the game list in the reply.
                        requestBody = new StringBuffer().append("2&uid=").append(uid).append("&v=").append(MM.version).append("&pwd=").append(pwd).append("&ism=1").append("&m=").append(BaseCanvas.smsSupported ? 1 : 0).append("&w=").append(BaseCanvas.platformRequestEnabled ? 1 : 0).append("&mv=").append(MM.fontScale).append("&pt=").append(GameConfig.clientTag).append("&imgidx=").append(avatarIndex).append("&proxy=").append(BaseCanvas.connectionType == 1 ? "1" : "0").append("&sex=").append(isFemale ? "0" : "1").append("&mjs=").append(GameConfig.gameName).append("&appID=").append(GameConfig.defaultId).append("&scrMode=").append(GameConfig.screenMode).append("&listGame=1").append("&nogroup=1").append("&chargeV=").append(MM.started ? "1" : "0").toString();
                        if (extraParam != null) {
                            requestBody = new StringBuffer().append(requestBody).append(extraParam).toString();
                        }
                        repaintScreen();
                        // requestOwner and postFlag are assigned before thread.start because
                        // runAction reads them on the new thread; message kind 2 is what onCommand
                        // requires before it accepts a status-2 reply.
                        Thread thread = new ActionThread(6, this);
                        requestOwner = this;
                        postFlag = true;
                        Widgets.showMessage(null, 2);
                        thread.start();
                        repaintScreen();
                        break;
                    case 1:
                        screenState = 2;
                        break;
                    case 2:
                        // Without SMS support only an explanatory dialog appears; otherwise the
                        // cached invite form is reused so text typed earlier is kept until a login
                        // reply clears it.
                        if (!BaseCanvas.smsSupported) {
                            ListDialog dialog1 = new ListDialog(ListDialog.plainRequestId, this, "你的手机不支持发短信功能，想要邀请你的好友，可以手动给你的好友发信息。", "提示", null, "返回");
                            display.setCurrent(dialog1);
                            return;
                        }
                        if (inviteForm != null) {
                            display.setCurrent(inviteForm);
                            return;
                        }
                        inviteForm = new FormScreen("邀请好友", cmdInvite, this);
                        inviteForm.addCommand(new Command("发送", 4, 1));
                        inviteForm.addCommand(new Command("返回", 2, 2));
                        // TextField constraint 3 is PHONENUMBER and 0 is ANY; onResult reads the
                        // fields by index 0 and 1, so their order must stay the same.
                        inviteForm.append(new TextField("好友手机号：", "", 11, 3));
                        inviteForm.append(new TextField("短信内容：", "我正在用手机玩星游游戏，这里游戏真好玩，快来一起玩吧！", 50, 0));
                        inviteForm.append(new StringItem("说明", "信息将以短信形式发给你的好友，除信息费外不会产生其他额外费用。便于您参加各种活动，请在邀请好友后登陆游戏，您的邀请信息将在您登陆游戏时传递到服务器(最多20条),否则将不被记录。"));
                        display.setCurrent(inviteForm);
                        break;
                    case 3:
                        enterSettings();
                        break;
                    case 4:
                        // The help dialog uses cmdWeb, so its first button opens the website
                        // through onResult.
                        ListDialog helpDialog = new ListDialog(cmdWeb, MainCanvas.instance, GameConfig.getHelpText(), "帮助", "官网", "返回");
                        display.setCurrent(helpDialog);
                        break;
                    case 5:
                        MM.exitApp();
                        break;
                }
                break;
        }
        repaintScreen();
    }

    /**
     * Record 1 is read on every paint to choose the left soft-key label: login when either the
     * typed or the stored credentials are both non-empty, register otherwise, mirroring the
     * decision handleAccountKey makes on key 99.
     */
    public final void drawLoginScreen(Graphics graphics) {
        graphics.setColor(colorPalette[colorScheme][0]);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        String entry1 = RecordStoreManager.loadEntry(1);
        String uid = null;
        String pwd = null;
        if (entry1 != null) {
            QueryResponse resp = new QueryResponse(entry1);
            uid = resp.getString("uid");
            pwd = resp.getString("pwd");
        }

        if (userId != null && !userId.equals("") && password != null && !password.equals("")) {
            Widgets.drawDialog(graphics, "登录", "登录", "返回");
        } else if (uid != null && !uid.equals("") && pwd != null && !pwd.equals("")) {
            Widgets.drawDialog(graphics, "登录", "登录", "返回");
        } else {
            Widgets.drawDialog(graphics, "登录", "注册", "返回");
        }

        graphics.setColor(0);
        String idLine = "" + "xo号: <" + userId + ">";
        int rowY;
        if (selectedItem != 0) {
            // Rows start at y 37 and step by font height + 4, the same geometry handleAccountTouch
            // inverts; e.g. a 16 px font puts the rows at 37, 57, 77 and 97 and the two hints at
            // 117 and 137.
            graphics.drawString(idLine, 14, 27 + 10, 20);
        } else {
            graphics.setColor(colorPalette[colorScheme][2]);
            graphics.fillRect(11, 27 + 10, BaseCanvas.screenWidth - 28, BaseCanvas.defaultFont.getHeight());
            Widgets.drawOutlinedText(graphics, idLine, 14, 27 + 10, 20);
        }

        graphics.setColor(0);
        rowY = 27 + 10 + (BaseCanvas.defaultFont.getHeight() + 4);
        // The mask shows one asterisk per password character up to 30, e.g. an 8-character
        // password shows 8 and a 40-character one 30; password must not be null here.
        String mask = "******************************";
        mask = mask.substring(0, Math.min(password.length(), mask.length()));
        String pwdLine = "" + "密码: <" + mask + ">";
        if (selectedItem != 1) {
            graphics.drawString(pwdLine, 14, rowY, 20);
        } else {
            graphics.setColor(colorPalette[colorScheme][2]);
            graphics.fillRect(14, rowY, BaseCanvas.screenWidth - 28, BaseCanvas.defaultFont.getHeight());
            Widgets.drawOutlinedText(graphics, pwdLine, 14, rowY, 20);
        }

        graphics.setColor(0);
        rowY += BaseCanvas.defaultFont.getHeight() + 4;
        String typeLine = "" + "连接类型: <" + networkTypeNames[0][BaseCanvas.connectionType] + ">";
        if (selectedItem != 2) {
            graphics.drawString(typeLine, 14, rowY, 20);
        } else {
            graphics.setColor(colorPalette[colorScheme][2]);
            graphics.fillRect(14, rowY, BaseCanvas.screenWidth - 28, BaseCanvas.defaultFont.getHeight());
            Widgets.drawOutlinedText(graphics, typeLine, 14, rowY, 20);
        }

        graphics.setColor(0);
        rowY += BaseCanvas.defaultFont.getHeight() + 4;
        String modeLine = "" + "连接方式: <" + networkTypeNames[1][BaseCanvas.connectionMode] + ">";
        if (selectedItem != 3) {
            graphics.drawString(modeLine, 14, rowY, 20);
        } else {
            graphics.setColor(colorPalette[colorScheme][2]);
            graphics.fillRect(14, rowY, BaseCanvas.screenWidth - 28, BaseCanvas.defaultFont.getHeight());
            Widgets.drawOutlinedText(graphics, modeLine, 14, rowY, 20);
        }

        // A hint appears only when the focused row is the id or password row and that field is
        // empty.
        String hint1 = null;
        String hint2 = null;
        if (selectedItem == 0) {
            if (userId == null || userId.equals("")) {
                hint1 = "请输入星游号.";
                hint2 = "点注册按钮,可免费注册.";
            }
        } else if (selectedItem == 1 && (password == null || password.equals(""))) {
            hint1 = "忘记密码,请访问：";
            hint2 = "wap.xingyou.example新手栏目.";
        }

        graphics.setColor(colorPalette[colorScheme][2]);
        rowY += BaseCanvas.defaultFont.getHeight() + 4;
        if (hint1 != null) {
            graphics.drawString(hint1, 14, rowY, 20);
        }

        rowY += BaseCanvas.defaultFont.getHeight() + 4;
        if (hint2 != null) {
            graphics.drawString(hint2, 14, rowY, 20);
        }
    }

    /**
     * Soft keys map to actions 98 and 99; otherwise row = (y - 37) / (font height + 4), clamped
     * below at 0 and ignored above 3, e.g. with a 16 px font y 80 gives 43 / 20 = 2, the
     * connection-type row.
     */
    public final void handleAccountTouch(int x, int y) {
        if (Widgets.isInSoftKeyArea(x, y, false)) {
            handleAccountKey(1, 98);
            return;
        }
        if (Widgets.isInSoftKeyArea(x, y, true)) {
            handleAccountKey(1, 99);
            return;
        }
        int row;
        if ((row = ((y - 27) - 10) / (BaseCanvas.defaultFont.getHeight() + 4)) < 0) {
            row = 0;
        } else if (row > 3) {
            return;
        }
        // Tapping the focused row again sends key 8, which opens the editor for text rows or
        // cycles the value for the connection rows.
        if (row == selectedItem) {
            handleAccountKey(1, 8);
            return;
        }
        selectedItem = row;
    }

    /**
     * Keys 1 and 6 move focus with wrap over 0..3; keys 2 and 5 step the connection type or mode
     * backward and forward with wrap and do nothing on the text rows; key 8 edits or steps
     * forward; 98 returns to the menu.
     */
    public final void handleAccountKey(int keyCode, int key) {
        switch (key) {
            case 1:
                if (selectedItem > 0) {
                    selectedItem--;
                } else {
                    selectedItem = 3;
                }
                break;
            case 2:
                switch (selectedItem) {
                    case 0:
                    case 1:
                        break;
                    case 2:
                        if (BaseCanvas.connectionType > 0) {
                            BaseCanvas.connectionType--;
                        } else {
                            BaseCanvas.connectionType = networkTypeNames[0].length - 1;
                        }
                        break;
                    case 3:
                        if (BaseCanvas.connectionMode > 0) {
                            BaseCanvas.connectionMode--;
                        } else {
                            BaseCanvas.connectionMode = networkTypeNames[1].length - 1;
                        }
                        break;
                }
                break;
            case 3:
            case 4:
            default:
                break;
            case 5:
                switch (selectedItem) {
                    case 0:
                    case 1:
                        break;
                    case 2:
                        if (BaseCanvas.connectionType < networkTypeNames[0].length - 1) {
                            BaseCanvas.connectionType++;
                        } else {
                            BaseCanvas.connectionType = 0;
                        }
                        break;
                    case 3:
                        if (BaseCanvas.connectionMode < networkTypeNames[1].length - 1) {
                            BaseCanvas.connectionMode++;
                        } else {
                            BaseCanvas.connectionMode = 0;
                        }
                        break;
                }
                break;
            case 6:
                if (selectedItem < 3) {
                    selectedItem++;
                } else {
                    selectedItem = 0;
                }
                break;
            case 8:
                switch (selectedItem) {
                    case 0:
                        editField(userId, false);
                        break;
                    case 1:
                        editField(password, true);
                        break;
                    case 2:
                        if (BaseCanvas.connectionType < networkTypeNames[0].length - 1) {
                            BaseCanvas.connectionType++;
                        } else {
                            BaseCanvas.connectionType = 0;
                        }
                        break;
                    case 3:
                        if (BaseCanvas.connectionMode < networkTypeNames[1].length - 1) {
                            BaseCanvas.connectionMode++;
                        } else {
                            BaseCanvas.connectionMode = 0;
                        }
                        break;
                }
                break;
            case 98:
                screenState = 1;
                break;
            case 99:
                // Key 99 logs in when the typed credentials are complete; otherwise it opens
                // registration only if the stored record is incomplete too, and in the remaining
                // case startLogin runs and alerts on the empty typed field.
                String entry1 = RecordStoreManager.loadEntry(1);
                String uid = null;
                String pwd = null;
                if (entry1 != null) {
                    QueryResponse resp;
                    uid = (resp = new QueryResponse(entry1)).getString("uid");
                    pwd = resp.getString("pwd");
                }
                if (userId != null && !userId.equals("") && password != null && !password.equals("")) {
                    startLogin();
                } else if (uid == null || uid.equals("") || pwd == null || pwd.equals("")) {
                    openRegister();
                } else {
                    startLogin();
                }
                break;
        }
        repaintScreen();
    }

    /**
     * Only command type 4 (OK) in state 2 stores the text, into the field chosen by selectedItem,
     * which must not change while the box is open; any other command, such as Back, just returns
     * to this canvas and discards the text.
     */
    public final void commandAction(Command command, Displayable inputScreenObject) {
        String text = ((TextBox) inputScreenObject).getString();
        if (screenState == 2 && command.getCommandType() == 4) {
            if (selectedItem == 0) {
                userId = text;
            } else if (selectedItem == 1) {
                password = text;
            }
        }
        display.setCurrent(this);
    }

    /**
     * Allows up to 100 characters; 65536 is TextField.PASSWORD, so the password is masked while
     * typed, and command types 4 and 2 are OK and BACK for commandAction.
     */
    final void editField(String initial, boolean secret) {
        Displayable box;
        (box = new TextBox("手动录入", initial, 100, secret ? 65536 : 0)).addCommand(new Command("确认", 4, 1));
        box.addCommand(new Command("返回", 2, 0));
        box.setCommandListener(this);
        display.setCurrent(box);
    }

    /**
     * Validates the typed credentials with alerts, then sends the same login request as start-menu
     * row 0 but with userId and password instead of the stored record.
     */
    private final void startLogin() {
        if (userId == null || userId.equals("")) {
            ListDialog.showAlert("请输入XO号!");
            return;
        }
        if (password == null || password.equals("")) {
            ListDialog.showAlert("请输入密码!");
            return;
        }
        requestBody = new StringBuffer().append("2&uid=").append(userId).append("&v=").append(MM.version).append("&pwd=").append(password).append("&ism=1").append("&m=").append(BaseCanvas.smsSupported ? 1 : 0).append("&w=").append(BaseCanvas.platformRequestEnabled ? 1 : 0).append("&mv=").append(MM.fontScale).append("&pt=").append(GameConfig.clientTag).append("&imgidx=").append(avatarIndex).append("&proxy=").append(BaseCanvas.connectionType == 1 ? "1" : "0").append("&sex=").append(isFemale ? "0" : "1").append("&mjs=").append(GameConfig.gameName).append("&appID=").append(GameConfig.defaultId).append("&scrMode=").append(GameConfig.screenMode).append("&listGame=1").append("&nogroup=1").append("&chargeV=").append(MM.started ? "1" : "0").toString();
        if (extraParam != null) {
            requestBody = new StringBuffer().append(requestBody).append(extraParam).toString();
        }
        repaintScreen();
        Thread thread = new ActionThread(6, this);
        requestOwner = this;
        postFlag = true;
        Widgets.showMessage(null, 2);
        thread.start();
        repaintScreen();
    }

    /**
     * Draws the loading screen and hides it once animTick / 10 reaches progressTarget; it then
     * sleeps 100 ms and requests the next frame itself, except in debug mode where the overlay
     * advances only on repaints from elsewhere.
     */
    public static final void drawLoading(Graphics graphics) {
        if (!Widgets.loading) {
            return;
        }
        Widgets.drawLoadingScreen(graphics);
        if (Widgets.animTick / 10 == Widgets.progressTarget) {
            Widgets.hideMessage();
        }
        Widgets.sleepMillis(100L);
        if (!BaseCanvas.debugMode) {
            repaintScreen();
        }
    }

    /**
     * Field order phone, password, confirmation, note is relied on by onResult, which reads
     * entries 0, 1 and 2 by index after the form returns with cmdRegister.
     */
    final void openRegister() {
        FormScreen form;
        (form = new FormScreen("用户注册", cmdRegister, this)).addCommand(new Command("注册", 4, 1));
        form.addCommand(new Command("返回", 2, 2));
        form.append(new TextField("手机号：", "", 11, 3));
        form.append(new TextField("密码 ：", "", 20, 65536));
        form.append(new TextField("确认密码：", "", 20, 65536));
        form.append(new TextField("说明：", "请认真填写手机号码，手机号可以作为忘记密码时取密码的唯一凭证，密码至少三位。", 50, 0));
        display.setCurrent(form);
    }

    /**
     * The current userId and password travel as ouid and opwd, and the reply's modify field
     * decides between the modify and new-account messages; message kind 1 is what
     * handleRegisterResponse checks before handling the reply.
     */
    final void doRegister() {
        requestBody = new StringBuffer().append("1&auto=0&pwd=").append(FormScreen.getTextField(1)).append("&mobileno=").append(FormScreen.getTextField(0)).append("&ouid=").append(userId).append("&opwd=").append(password).append("&v=").append(MM.version).append("&ism=1").append("&mjs=").append(GameConfig.gameName).append("&appID=").append(GameConfig.defaultId).append("&mv=").append(MM.fontScale).append("&pt=").append(GameConfig.clientTag).append("&chargeV=").append(MM.started ? "1" : "0").toString();
        requestOwner = this;
        postFlag = false;
        Widgets.showMessage(null, 1);
        new ActionThread(6, this).start();
        repaintScreen();
    }

    /**
     * Copies the live settings into settingValues, mapping each boolean so that true becomes index
     * 0, the reverse of what saveSettings applies.
     */
    public final void enterSettings() {
        screenState = 4;
        settingValues = null;
        settingValues = new int[settingLabels.length];
        settingValues[0] = BaseCanvas.connectionType;
        settingValues[1] = BaseCanvas.connectionMode;
        settingValues[2] = BaseCanvas.soundEnabled ? 0 : 1;
        settingValues[3] = isFemale ? 0 : 1;
        settingValues[4] = colorScheme;
    }

    /**
     * apply copies the edited values back; otherwise edits are dropped. Record 2 is written either
     * way with the live values, while connection type and mode are not in it and only persist when
     * a login or register reply rewrites record 1.
     */
    public final void saveSettings(boolean apply) {
        if (apply) {
            BaseCanvas.connectionType = settingValues[0];
            BaseCanvas.connectionMode = settingValues[1];
            BaseCanvas.soundEnabled = settingValues[2] == 0;
            isFemale = settingValues[3] == 0;
            colorScheme = settingValues[4];
        }
        RecordStoreManager.saveEntry(2, new StringBuffer().append("&sound=").append(BaseCanvas.soundEnabled ? "1" : "0").append("&img=").append(avatarIndex).append("&sex=").append(isFemale ? "1" : "0").append("&color=").append(colorScheme).toString());
        screenState = 1;
        repaintScreen();
    }

    /**
     * Colors come from settingValues[4], so the scheme being edited is previewed live, while the
     * hint line below uses the committed colorScheme; rows start at y 37 and step by font height +
     * 3, matching handleSettingsTouch.
     */
    public final void drawSettings(Graphics graphics) {
        graphics.setColor(colorPalette[settingValues[4]][0]);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        graphics.setColor(colorPalette[settingValues[4]][1]);
        graphics.fillRect(3, 3, BaseCanvas.screenWidth - 6, 24);
        graphics.setColor(colorPalette[settingValues[4]][2]);
        graphics.drawLine(3, 3, BaseCanvas.screenWidth - 5, 3);
        graphics.drawLine(3, 24, BaseCanvas.screenWidth - 5, 24);
        graphics.setColor(16777215);
        graphics.drawString("设置", BaseCanvas.screenWidth / 2, 5, 17);
        Widgets.drawSoftKeys(graphics, "确定", "取消");
        graphics.setColor(colorPalette[settingValues[4]][1]);
        graphics.drawRect(0, 0, BaseCanvas.screenWidth - 1, BaseCanvas.screenHeight - 1);
        graphics.drawRect(2, 2, BaseCanvas.screenWidth - 5, BaseCanvas.screenHeight - 5);
        int rowY = 37;
        for (int i = 0; i < settingLabels.length; i++) {
            graphics.setColor(0);
            if (settingIndex == i) {
                graphics.setColor(colorPalette[settingValues[4]][2]);
                graphics.fillRect(11, rowY, BaseCanvas.screenWidth - 28, BaseCanvas.defaultFont.getHeight());
                Widgets.drawOutlinedText(graphics, new StringBuffer().append(settingLabels[i]).append("   <").append(settingOptions[i][settingValues[i]]).append(">").toString(), 14, rowY, 20);
            } else {
                graphics.drawString(new StringBuffer().append(settingLabels[i]).append("   <").append(settingOptions[i][settingValues[i]]).append(">").toString(), 14, rowY, 20);
            }
            rowY += BaseCanvas.defaultFont.getHeight() + 3;
        }
        graphics.setColor(colorPalette[colorScheme][2]);
        graphics.drawString(" 请按左右键更改设置", 14, rowY + 5, 20);
    }

    /**
     * Soft keys save or cancel; then row = (y - 37) / (font height + 3), e.g. a 16 px font gives
     * 19 px rows and y 80 gives 43 / 19 = 2; a first tap focuses the row and a second tap cycles
     * its value forward with wrap.
     */
    private final void handleSettingsTouch(int x, int y) {
        int rowHeight = BaseCanvas.defaultFont.getHeight() + 3;
        if (Widgets.isInSoftKeyArea(x, y, false)) {
            saveSettings(false);
        } else if (Widgets.isInSoftKeyArea(x, y, true)) {
            saveSettings(true);
        }
        int row;
        if (y < 37 || (row = (y - 37) / rowHeight) >= settingOptions.length) {
            return;
        }
        if (row != settingIndex) {
            settingIndex = row;
        } else if (settingValues[settingIndex] < settingOptions[settingIndex].length - 1) {
            settingValues[settingIndex]++;
        } else {
            settingValues[settingIndex] = 0;
        }
        repaintScreen();
    }

    /**
     * Checks run in order and each returns: 99 saves, 98 cancels, 1 and 6 move focus with wrap
     * over all rows, 2 steps the value back with wrap, and 5 or 8 step it forward with wrap.
     */
    private final void handleSettingsKey(int key) {
        if (key == 99) {
            saveSettings(true);
            return;
        }
        if (key == 98) {
            saveSettings(false);
            return;
        }
        if (key == 1 && settingIndex > 0) {
            settingIndex--;
            return;
        }
        if (key == 1 && settingIndex == 0) {
            settingIndex = settingValues.length - 1;
            return;
        }
        if (key == 6 && settingIndex < settingValues.length - 1) {
            settingIndex++;
            return;
        }
        if (key == 6 && settingIndex == settingValues.length - 1) {
            settingIndex = 0;
            return;
        }
        if (key == 2) {
            if (settingValues[settingIndex] > 0) {
                settingValues[settingIndex]--;
                return;
            }
            settingValues[settingIndex] = settingOptions[settingIndex].length - 1;
            return;
        }
        if (key == 5 || key == 8) {
            if (settingValues[settingIndex] < settingOptions[settingIndex].length - 1) {
                settingValues[settingIndex]++;
                return;
            }
            settingValues[settingIndex] = 0;
        }
    }

    /**
     * While the agreement has not been accepted every paint just opens the agreement dialog.
     * Otherwise the group column is drawn on the left and the game list on the right, under a
     * header that switches to the compact variant when GameConfig.screenMode is below 2.
     */
    final void drawGameList(Graphics graphics) {
        if (noticeEnabled) {
            showNotice();
            return;
        }
        loadIcons();
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        graphics.setColor(colorPalette[colorScheme][1]);
        graphics.drawRect(0, 0, BaseCanvas.screenWidth - 1, BaseCanvas.screenHeight - 1);
        graphics.drawRect(2, 2, BaseCanvas.screenWidth - 5, BaseCanvas.screenHeight - 5);
        graphics.setColor(colorPalette[colorScheme][3]);
        graphics.fillRect(3, 3, BaseCanvas.screenWidth - 6, BaseCanvas.screenHeight - 6);
        if (GameConfig.screenMode >= 2) {
            drawUserHeader(graphics);
        } else {
            drawUserHeaderCompact(graphics);
        }
        drawGroupList(graphics, groups);
        // If groupIndex is past the groups, the list, soft keys, scroll bar, ticker and payment
        // overlay are all skipped for this paint.
        if (groupIndex >= groups.size()) {
            return;
        }
        String groupTitle = ((String[]) groups.elementAt(groupIndex))[0];
        int listLeft = groupIcon.getWidth() + 10;
        int listTop = GameConfig.headerHeight + 3;
        int listWidth = BaseCanvas.screenWidth - listLeft - 20;
        listTop += 5;
        graphics.setColor(colorPalette[colorScheme][3]);
        graphics.fillRoundRect(listLeft + 3, listTop, listWidth - 6, BaseCanvas.fontHeight + 6, 5, 5);
        graphics.setColor(0);
        // The title alternates with blinkOn between the selected group's title and server time
        // from currentTimeString; anchor 17 is TOP | HCENTER.
        if (blinkOn) {
            graphics.drawString(groupTitle, listLeft + listWidth / 2, listTop + 3, 17);
        } else {
            graphics.drawString(currentTimeString(), listLeft + listWidth / 2, listTop + 3, 17);
        }
        int rowY = listTop + (BaseCanvas.fontHeight + 6);
        rowY += 8;
        // visibleRows is the free height divided by the row height of font height + 7.
        int listBottom = BaseCanvas.screenHeight - rowY - 3 - GameConfig.footerHeight - 5;
        int rowHeight = BaseCanvas.fontHeight + 7;
        int visibleRows = listBottom / rowHeight;
        // Keeps the selected game inside the visible window, e.g. 5 visible rows, gameIndex 7 and
        // gameScrollTop 0 give gameScrollTop 7 - 5 + 1 = 3, so rows 3 to 7 are shown.
        if (gameIndex < gameScrollTop) {
            gameScrollTop = gameIndex;
        } else if (gameIndex >= gameScrollTop + visibleRows) {
            gameScrollTop = (gameIndex - visibleRows) + 1;
        }
        if (gameScrollTop < 0) {
            gameScrollTop = 0;
        }
        if (visibleGames.size() <= visibleRows) {
            listWidth = BaseCanvas.screenWidth - listLeft - 20;
        }
        int gameIdx;
        for (int row = 0; row < visibleRows; row++) {
            if ((gameIdx = gameScrollTop + row) >= visibleGames.size()) {
                break;
            }
            String[] gameEntry;
            String gameName = (gameEntry = (String[]) visibleGames.elementAt(gameIdx))[0];
            int iconFrame = BaseCanvas.parseIntOr(gameEntry[4], 0);
            int onlineNum;
            // A non-zero player count is appended in parentheses; a count that does not parse
            // counts as 0 and is omitted.
            if ((onlineNum = BaseCanvas.parseIntOr(gameEntry[3], 0)) != 0) {
                gameName = new StringBuffer().append(gameName).append("(").append(onlineNum).append("人)").toString();
            }
            int[] rect = {listLeft + 6, rowY, listWidth - 10, BaseCanvas.fontHeight + 6};
            // The selected row is highlighted only while focus is on the list; unavailable games
            // ("0" in entry[2]) are drawn grey, others black.
            if (gameIdx == gameIndex && !groupFocus) {
                graphics.setColor(colorPalette[colorScheme][2]);
                graphics.fillRoundRect(rect[0], rect[1], rect[2], rect[3], 5, 5);
                graphics.setColor(0);
            } else if (gameEntry[2].equals("0")) {
                graphics.setColor(169, 169, 169);
            } else {
                graphics.setColor(0);
            }
            int iconY = rowY + (rowHeight - gameIconSel.getHeight() / 14) / 2;
            int selIconX = listLeft + 9 + gameIcon.getWidth() / 2 - gameIconSel.getWidth() / 2;
            // Icon sheets are two columns wide, 9 rows for group 0 and 14 for other groups;
            // entry[4] picks column frame % 2 and row frame / 2, e.g. frame 5 is column 1, row 2.
            if (groupIndex == 0) {
                Widgets.drawImageFrame(graphics, gameIcon, listLeft + 9, rowY + 2, 2, 9, iconFrame % 2, iconFrame / 2);
            } else {
                Widgets.drawImageFrame(graphics, gameIconSel, selIconX, iconY, 2, 14, iconFrame % 2, iconFrame / 2);
            }
            rect[0] += gameIcon.getWidth() / 2 + 6;
            rect[2] -= gameIcon.getWidth() / 2 + 6;
            // The clip confines the name to its row; when the selected name is too wide and
            // blinkOn is off it is anchored TOP | RIGHT (24) so its tail shows, giving an
            // alternating view of both ends.
            graphics.setClip(rect[0], rect[1], rect[2], rect[3]);
            if (!blinkOn && BaseCanvas.defaultFont.stringWidth(gameName) > rect[2] && gameIdx == gameIndex && !groupFocus) {
                graphics.drawString(gameName, rect[0] + rect[2], rowY + 3, 24);
            } else {
                graphics.drawString(gameName, rect[0], rowY + 3, 20);
            }
            graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            rowY += rowHeight;
        }
        drawSoftKeysGame(graphics);
        graphics.setColor(16777215);
        graphics.drawLine(5, (BaseCanvas.screenHeight - GameConfig.footerHeight) + 3, BaseCanvas.screenWidth - 5, (BaseCanvas.screenHeight - GameConfig.footerHeight) + 3);
        // The scroll track is always drawn, but the thumb and touch handling only exist when there
        // are more games than visible rows.
        scrollbarVisible = false;
        int barX = listLeft + listWidth + 2;
        graphics.setColor(16777215);
        graphics.fillRect(barX, GameConfig.headerHeight, 14, ((BaseCanvas.screenHeight - GameConfig.headerHeight) - GameConfig.footerHeight) + 1);
        graphics.setColor(colorPalette[colorScheme][3]);
        graphics.fillRect(1 + barX, GameConfig.headerHeight + 1, 12, (((BaseCanvas.screenHeight - GameConfig.headerHeight) - GameConfig.footerHeight) + 1) - 2);
        graphics.setColor(colorPalette[colorScheme][4]);
        graphics.fillRect(barX + 2, GameConfig.headerHeight + 2, 10, (((BaseCanvas.screenHeight - GameConfig.headerHeight) - GameConfig.footerHeight) + 1) - 4);
        if (visibleGames.size() > visibleRows) {
            scrollbarVisible = true;
            Widgets.drawThumbBar(graphics, barX + 2, GameConfig.headerHeight + 2, (((BaseCanvas.screenHeight - GameConfig.headerHeight) - GameConfig.footerHeight) + 1) - 6, visibleGames.size() * rowHeight, gameScrollTop * rowHeight, visibleRows * rowHeight);
        }
        drawTickerText(graphics);
        if (payMode) {
            drawPayOverlay(graphics);
        }
    }

    /**
     * Uses cmdExit as the result code, so accepting writes notice=0 in onResult and declining asks
     * whether to exit.
     */
    final void showNotice() {
        ListDialog dialog = new ListDialog(cmdExit, instance, getAgreementText(), "玩家须知", "接受", "退出");
        display.setCurrent(dialog);
    }

    /**
     * Images load lazily and the option art depends on payFirstTry; runAction(5) sets them back to
     * null after a successful payment so the next overlay reloads them.
     */
    final void drawPayOverlay(Graphics graphics) {
        if (payOptionImage == null) {
            if (!payFirstTry) {
                payOptionImage = BaseCanvas.loadImage("/u/images/Coption.png");
            } else {
                payOptionImage = BaseCanvas.loadImage("/u/images/Coption1.png");
            }
        }
        if (payOptionSel == null) {
            payOptionSel = BaseCanvas.loadImage("/u/images/CoptionSel.png");
        }
        if (payBackground == null) {
            payBackground = createSolidImage(100, 100, -1157627904);
        }
        if (payBackground != null) {
            // Tiles the 100 x 100 background over the whole screen, e.g. a 240 px wide screen runs
            // i from 0 to 2 and covers 0 to 300.
            for (int i = 0; i <= BaseCanvas.screenWidth / 100; i++) {
                for (int j = 0; j <= BaseCanvas.screenHeight / 100; j++) {
                    graphics.drawImage(payBackground, i * 100, j * 100, 20);
                }
            }
        }
        int dialogX = (BaseCanvas.screenWidth - payOptionImage.getWidth()) / 2;
        int dialogY = (BaseCanvas.screenHeight - payOptionImage.getHeight()) / 2;
        graphics.drawImage(payOptionImage, dialogX, dialogY, 20);
        graphics.drawImage(payOptionSel, dialogX + GameConfig.seatCoords[payIndex % 3][0], dialogY + GameConfig.seatCoords[payIndex % 3][1], 20);
        // The progress bar grows by barW / payRounds[payIndex], rounded down, per SMS attempted,
        // e.g. barW 150 with 3 rounds and payCount 2 fills 100 px.
        if (payConfirmed) {
            int barX = dialogX + GameConfig.seatPositions[0][0];
            int barY = dialogY + (GameConfig.seatPositions[0][1] - 7);
            int barW = payOptionImage.getWidth() - 2 * GameConfig.seatPositions[0][0];
            int unusedV = 0;
            graphics.setColor(colorPalette[colorScheme][1]);
            graphics.drawRect(barX, barY, barW, 6);
            graphics.fillRect(barX, barY, (barW / payRounds[payIndex]) * payCount, 6);
        }
    }

    /**
     * Calendar field 11 is HOUR_OF_DAY and 12 MINUTE; only minutes are zero-padded, so 9:05 server
     * time gives "9:05".
     */
    public static final String currentTimeString() {
        Calendar calendar;
        (calendar = Calendar.getInstance()).setTime(new Date(System.currentTimeMillis() + serverTimeOffset));
        int hour = calendar.get(11);
        int minute = calendar.get(12);
        String text = new StringBuffer().append(hour).append(":").toString();
        if (minute < 10) {
            text = new StringBuffer().append(text).append("0").toString();
        }
        return new StringBuffer().append(text).append(minute).toString();
    }

    final void handleGameListKey(int keyCode, int key) {
        // The payment overlay takes every key: nothing happens while SMS rounds run; 8 or 99
        // confirm and start the rounds, 98 hides the overlay or calls MM.exitApp depending on
        // payFirstTry, and 1 and 6 cycle the option over 0..2.
        if (payMode) {
            if (payConfirmed) {
                return;
            }
            if (key == 8 || key == 99) {
                payConfirmed = true;
                startPayTimer();
            }
            if (key == 98) {
                if (!payFirstTry) {
                    MM.exitApp();
                } else {
                    payMode = false;
                }
            } else if (key == 1) {
                payIndex--;
                if (payIndex < 0) {
                    payIndex = 2;
                }
            } else if (key == 6) {
                payIndex++;
                if (payIndex > 2) {
                    payIndex = 0;
                }
            }
            repaintScreen();
            return;
        }
        // Select with the group column focused or an empty list only moves focus back to the list.
        if (key == 8 || key == 99) {
            if (groupFocus || visibleGames.isEmpty()) {
                groupFocus = false;
                repaintScreen();
                return;
            }
            String[] game;
            // Unavailable games open a download dialog, whose wording depends on whether a payUrl
            // came in the login reply; cmdDownload builds the address in onResult.
            if ((game = (String[]) visibleGames.elementAt(gameIndex))[2].equals("0")) {
                ListDialog dialog;
                if (payUrl != null && !payUrl.equals("")) {
                    dialog = new ListDialog(cmdDownload, instance, "你选择的游戏不在本客户端内或没有下载！确认需要现在下载吗？", "信息", "下载", "取消");
                } else {
                    dialog = new ListDialog(cmdDownload, instance, "你选择的游戏不在本客户端内或没有下载！现在要登录wap.xingyou.example下载吗?", "信息", "下载", "取消");
                }
                display.setCurrent(dialog);
                return;
            }
            // A numeric entry[6] is treated as an action code for runAction, e.g. "101" opens the
            // avatar picker; any other non-empty text is opened as a page in BrowserCanvas.
            if (game[6].length() > 0) {
                int urlCode;
                if ((urlCode = BaseCanvas.parseIntOr(game[6], -1)) != -1) {
                    runAction(urlCode);
                    return;
                } else {
                    new BrowserCanvas(display, ListDialog.plainRequestId, this).loadPage(game[6], false, null);
                    return;
                }
            } else {
                // selectedGameId keeps its previous value when the id does not parse; the game
                // entry request carries the entry's id, group and type, and gametype 1 makes
                // runAction pick the other host.
                GameConfig.selectedGameId = BaseCanvas.parseIntOr(game[1], GameConfig.selectedGameId);
                requestBody = new StringBuffer().append("2&uimg=").append(avatarIndex).append("&uname=").append(userName).append("&v=").append(MM.version).append("&mv=").append(MM.fontScale).append("&pid=").append(game[1]).append("&groupid=").append(game[5]).append("&gametype=").append(game[7]).append("&pt=").append(GameConfig.clientTag).append("&chargeV=").append(MM.started ? 1 : 0).append("&appID=").append(GameConfig.defaultId).toString();
                Thread thread = new ActionThread(6, this);
                requestOwner = this;
                postFlag = false;
                Widgets.showMessage(null, 2);
                thread.start();
                repaintScreen();
                return;
            }
        }
        // Up and down move within the list without wrap, or change groups while the group column
        // is focused; 2 focuses the groups, 5 the list, and 98 returns to the start menu with the
        // tick timer left running.
        switch (key) {
            case 1:
                if (groupFocus) {
                    prevGroup();
                } else if (gameIndex > 0) {
                    gameIndex--;
                }
                break;
            case 2:
                groupFocus = true;
                break;
            case 5:
                groupFocus = false;
                break;
            case 6:
                if (groupFocus) {
                    nextGroup();
                } else if (gameIndex < visibleGames.size() - 1) {
                    gameIndex++;
                }
                break;
            case 98:
                screenState = 1;
                break;
            case 3:
            case 4:
            case 7:
            default:
                break;
        }
        repaintScreen();
    }

    final void handleGameListTouch(int x, int y) {
        // The payment overlay takes every touch: the seatPositions[0] rectangle confirms,
        // seatPositions[1] cancels like key 98, and a 26 x 26 box around each seatCoords entry
        // selects that option.
        if (payMode) {
            if (payConfirmed) {
                return;
            }
            int dialogX = (BaseCanvas.screenWidth - payOptionImage.getWidth()) / 2;
            int dialogY = (BaseCanvas.screenHeight - payOptionImage.getHeight()) / 2;
            if (Widgets.isInside(x, y, dialogX + GameConfig.seatPositions[0][0], dialogY + GameConfig.seatPositions[0][1], GameConfig.seatPositions[0][2], GameConfig.seatPositions[0][3])) {
                payConfirmed = true;
                startPayTimer();
            }
            if (Widgets.isInside(x, y, dialogX + GameConfig.seatPositions[1][0], dialogY + GameConfig.seatPositions[1][1], GameConfig.seatPositions[1][2], GameConfig.seatPositions[1][3])) {
                if (!payFirstTry) {
                    MM.exitApp();
                } else {
                    payMode = false;
                }
            }
            for (int i = 0; i < 3; i++) {
                if (Widgets.isInside(x, y, dialogX + GameConfig.seatCoords[i][0] - 5, dialogY + GameConfig.seatCoords[i][1] - 5, 26, 26)) {
                    payIndex = i;
                }
            }
            repaintScreen();
            return;
        }
        int rowHeight;
        int listHeight;
        int listWidth;
        if (Widgets.isInSoftKeyArea(x, y, true)) {
            handleGameListKey(-100, 99);
        } else if (Widgets.isInSoftKeyArea(x, y, false)) {
            handleGameListKey(-100, 98);
        }
        // A tap on the avatar opens the picker over the 8 x 5 avatar sheet; its result returns
        // through onResult with cmdAvatar.
        if (Widgets.isInside(x, y, 15, (GameConfig.headerHeight - headImage.getHeight()) / 2, headImage.getWidth(), headImage.getHeight())) {
            PhotoGridCanvas grid = new PhotoGridCanvas("/u/images/heads.png", "头像选择", 8, 5, avatarIndex, cmdAvatar, this);
            MM.display.setCurrent(grid);
            return;
        }
        // Taps on the scroll track above the thumb move the selection up one game and taps below
        // it move it down one; Widgets holds the thumb geometry from the last drawThumbBar.
        if (scrollbarVisible && Widgets.isInside(x, y, Widgets.barX, Widgets.barY, Widgets.barWidth, Widgets.fillY - Widgets.barY)) {
            gameIndex--;
        } else if (scrollbarVisible && Widgets.isInside(x, y, Widgets.barX, Widgets.fillY + Widgets.fillHeight, Widgets.barWidth, Widgets.barSpan - (Widgets.fillY - Widgets.barY) - Widgets.fillHeight)) {
            gameIndex++;
        }
        // Group taps are handled before the list test so a tap in the group column changes the
        // group and focus first.
        handleGroupTouch(x, y);
        int listLeft = groupIcon.getWidth() + 3;
        int top = GameConfig.headerHeight;
        listWidth = BaseCanvas.screenWidth - listLeft - 25;
        top += 5;
        int listTop = top + (BaseCanvas.fontHeight + 6);
        listTop += 8;
        listHeight = BaseCanvas.screenHeight - listTop - GameConfig.footerHeight;
        rowHeight = BaseCanvas.fontHeight + 7;
        // With the groups focused a list tap moves focus to the list and selects the tapped row,
        // or row 0 when past the end; otherwise the first tap selects a row and a second tap on it
        // enters the game.
        if (Widgets.isInside(x, y, listLeft, listTop, listWidth, listHeight)) {
            int rowIndex = (y - listTop) / rowHeight;
            if (groupFocus) {
                groupFocus = false;
                if (gameScrollTop + rowIndex >= visibleGames.size()) {
                    gameIndex = 0;
                } else {
                    gameIndex = gameScrollTop + rowIndex;
                }
            } else {
                if (gameScrollTop + rowIndex >= visibleGames.size()) {
                    return;
                }
                if (gameIndex != gameScrollTop + rowIndex) {
                    gameIndex = gameScrollTop + rowIndex;
                } else {
                    handleGameListKey(-100, 99);
                }
            }
        }
        repaintScreen();
    }

    /**
     * Each ActionThread with code 5 makes runAction send one payment SMS, and runAction calls this
     * again until the option's number of rounds is reached.
     */
    final void startPayTimer() {
        new ActionThread(5, this).start();
    }

    /**
     * uiChanged marks that the reply matches the kind of the current loading message, so the
     * message is hidden at the end; branches that return early leave it to their own code.
     */
    public final void onCommand(QueryResponse resp) {
        int status = resp.getStatus();
        int uiChanged = 0;
        if (status == Widgets.messageKind) {
            uiChanged = 1;
        }
        if (status == 2) {
            System.out.println("GMP+++++++++");
            // A login reply is ignored unless its loading message (kind 2) is still shown, so a
            // reply that arrives after the user cancelled is dropped; errors only show while this
            // canvas is on screen.
            if (!Widgets.loading || Widgets.messageKind != 2) {
                return;
            }
            if (!"1".equals(resp.getString("ok")) && display.getCurrent() == this) {
                String errInfo = resp.getString("errinfo");
                ListDialog errDialog = new ListDialog(ListDialog.plainRequestId, instance, errInfo, "登录失败", null, "返回");
                screenState = 1;
                display.setCurrent(errDialog);
                return;
            }
            String gameId;
            // A non-empty gameid means the server is starting a game: the transport and the tick
            // timer are stopped and the whole reply is handed to gameLauncher.
            if ((gameId = resp.getString("gameid").trim()) != null && !"".equals(gameId)) {
                BaseCanvas.getTransport().cancel();
                if (tickTimer != null) {
                    tickTimer.cancel();
                }
                tickTimer = null;
                if (gameLauncher == null) {
                    gameLauncher = new TextDraw();
                }
                gameLauncher.handleResponse(resp);
                return;
            }
            // The notice title and message keep the first non-null values, and forceUpdate, once
            // true, is never reset by later replies.
            if (noticeTitle == null) {
                noticeTitle = resp.getString("t");
            }
            if (noticeMessage == null) {
                noticeMessage = resp.getString("m");
            }
            if (!forceUpdate) {
                forceUpdate = resp.getInt("u") == 1;
            }
            String pageUrl;
            if (!(pageUrl = resp.getString("url")).equals("")) {
                payUrl = new StringBuffer().append("http://wap.xingyou.example/").append(pageUrl).append("?v=").append(MM.version).append("&mv=").append(MM.fontScale).append("&pt=").append(GameConfig.clientTag).toString();
            }
            // The login request already carried extraParam, so the cached invite form and the
            // invited numbers are cleared.
            inviteForm = null;
            extraParam = null;
            int bindValue;
            // A missing bind field yields -1 and leaves bindPhone as it was.
            if ((bindValue = resp.getIntOrDefault("bind", -1)) != -1) {
                bindPhone = bindValue == 1;
            }
            int chargeValue;
            // The payment overlay is enabled only when charge is 0 and SMS is supported; confirm=1
            // turns off payFirstTry so the overlay can no longer be simply dismissed.
            if ((chargeValue = resp.getIntOrDefault("charge", -10030)) == 0 && BaseCanvas.smsSupported) {
                payMode = true;
                int confirmValue;
                if ((confirmValue = resp.getInt("confirm")) == 1) {
                    payFirstTry = false;
                }
            } else {
                payMode = false;
            }
            // VIP level and name colors are taken only while vipLevel is not positive; vcl is
            // split into three three-digit parts, e.g. "200100050" gives 200, 100 and 50, with a
            // fallback per part that does not parse.
            if (vipLevel <= 0) {
                vipLevel = resp.getInt("vip");
                String vcl;
                if ((vcl = resp.getString("vcl")).length() >= 9) {
                    vipColors[0] = BaseCanvas.parseIntOr(vcl.substring(0, 3), 255);
                    vipColors[1] = BaseCanvas.parseIntOr(vcl.substring(3, 6), 0);
                    vipColors[2] = BaseCanvas.parseIntOr(vcl.substring(6, 9), 112);
                }
            }
            handleLoginResponse(resp);
            if (!resp.getString("bbs").equals("")) {
                tickerText = resp.getString("bbs");
            }
            // If the game list is empty or fails to parse, the loading message closes and the user
            // stays on the current screen.
            if (!loadGameList(resp)) {
                Widgets.hideMessage();
                display.setCurrent(this);
                return;
            }
            screenState = 6;
            if (MM.display.getCurrent() != this) {
                display.setCurrent(this);
            }
            // The update prompt replaces this canvas on screen; this early return skips
            // releaseLogo and repaint, and hides the loading message itself because the common
            // ending is not reached.
            if (forceUpdate && !updatePrompted) {
                updatePrompted = true;
                ListDialog updateDialog = new ListDialog(cmdUpdate, instance, "检测到新版本，是否立即更新(此版本还可继续使用)？更新游戏将会退出当前游戏。", "提示", "更新", "跳过");
                display.setCurrent(updateDialog);
                if (uiChanged != 0) {
                    Widgets.hideMessage();
                    repaintScreen();
                }
                return;
            }
            releaseLogo();
            repaintScreen();
        } else if (status == 53) {
            // Status 53 answers the request loadGroupGames sends for an empty group; its c*
            // entries are parsed exactly like the extra entries in loadGameList and appended to
            // allGames.
            parseChatList(resp.getString("chat"));
            int extraCount = resp.getInt("exlen");
            for (int i = 0; i < extraCount; i++) {
                String[] entry;
                (entry = new String[8])[0] = resp.getString(new StringBuffer().append("c").append(i).append("_name").toString());
                int entryId = resp.getInt(new StringBuffer().append("c").append(i).toString());
                entry[1] = new StringBuffer().append("").append(entryId).toString();
                entry[2] = "1";
                entry[3] = resp.getString(new StringBuffer().append("c").append(i).append("_count").toString());
                entry[4] = resp.getString(new StringBuffer().append("c").append(i).append("_img").toString());
                entry[5] = resp.getString(new StringBuffer().append("c").append(i).append("_gr").toString());
                entry[6] = resp.getString(new StringBuffer().append("c").append(i).append("_url").toString());
                entry[7] = resp.getString(new StringBuffer().append("c").append(i).append("_type").toString());
                allGames.addElement(entry);
                onlineCount += resp.getInt(new StringBuffer().append("c").append(i).append("_count").toString());
            }
            // This runs before the loading message is hidden below, so while its kind is still 53
            // an empty group does not immediately send another 53 request.
            loadGroupGames(groupIndex);
        } else if (status == 1) {
            handleRegisterResponse(resp);
        } else if (status == 23) {
            // A chat reply also closes a login-kind loading message, then the chat screen is built
            // from the reply and shown.
            if (Widgets.messageKind == 2) {
                uiChanged = 1;
            }
            ChatScreen chatScreen;
            (chatScreen = new ChatScreen(ListDialog.plainRequestId, this)).onCommand(resp);
            MM.display.setCurrent(chatScreen);
        }
        if (uiChanged != 0) {
            Widgets.hideMessage();
            repaintScreen();
        }
    }

    /**
     * Splits on ';' and rebuilds chatNames only when the count changes, so a reply with the same
     * number of names keeps the old ones; null or empty input leaves chatNames untouched.
     */
    public static final void parseChatList(String str) {
        Vector parsed;
        if (str != null && str.length() > 0) {
            parsed = Widgets.splitString(str, ';');
            if (chatNames == null || chatNames.length != parsed.size()) {
                chatNames = new String[parsed.size()];
                for (int i = 0; i < parsed.size(); i++) {
                    chatNames[i] = (String) parsed.elementAt(i);
                }
            }
            parsed.removeAllElements();
        }
    }

    /**
     * Runs only while the kind-1 loading message from doRegister is shown. On success the returned
     * credentials are saved in record 1 with the connection settings; a new account resets
     * bindPhone and gets a confirm button that leads to the bind SMS through cmdBind, while a
     * modification only offers back.
     */
    private final void handleRegisterResponse(QueryResponse resp) {
        if (!Widgets.loading || Widgets.messageKind != 1) {
            return;
        }
        String bbs = resp.getString("bbs");
        if (!"1".equals(resp.getString("ok"))) {
            String errInfo = resp.getString("errinfo");
            ListDialog errDialog = new ListDialog(ListDialog.plainRequestId, instance, new StringBuffer().append(errInfo).append(bbs).toString(), "注册失败", null, "返回");
            display.setCurrent(errDialog);
            return;
        }
        userId = resp.getString("uid");
        password = resp.getString("pwd");
        RecordStoreManager.saveEntry(1, new StringBuffer().append("&uid=").append(userId).append("&pwd=").append(password).append("&type1=").append(BaseCanvas.connectionType).append("&type2=").append(BaseCanvas.connectionMode).toString());
        boolean modify = "1".equals(resp.getString("modify"));
        String message = new StringBuffer().append("修改注册信息成功！\nXO号:").append(userId).append("\n密码:").append(password).append("\n用户名:").append(resp.getString("uname")).append("\n请记住你的星游号及密码").toString();
        if (!modify) {
            bindPhone = false;
            message = new StringBuffer().append("注册成功！\nXO号:").append(userId).append("\n密码:").append(password).append("\n用户名:").append(resp.getString("uname")).append("\n请记住你的星游号及密码\n").append(tipText).toString();
        } else {
            bindPhone = resp.getInt("bind") == 1;
        }
        ListDialog dialog = new ListDialog(cmdBind, instance, message, new StringBuffer().append(modify ? "修改" : "注册").append("成功").toString(), modify ? null : "确定", modify ? "返回" : "返回");
        display.setCurrent(dialog);
        BaseCanvas.playSoundIndex(4);
    }

    /**
     * Overwrites the credentials with those in the reply (uid and upwd) and saves them with the
     * connection settings to record 1, which is where connection type and mode persist.
     */
    private final void handleLoginResponse(QueryResponse resp) {
        System.out.println("GMP===");
        userId = resp.getString("uid");
        userIv = resp.getString("uiv");
        password = resp.getString("upwd");
        parseChatList(resp.getString("chat"));
        RecordStoreManager.saveEntry(1, new StringBuffer().append("&uid=").append(userId).append("&pwd=").append(password).append("&type1=").append(BaseCanvas.connectionType).append("&type2=").append(BaseCanvas.connectionMode).toString());
        String ip;
        // The server host is replaced only by a value with a dot after its first character.
        if ((ip = resp.getString("ip")).indexOf(".") > 0) {
            GameConfig.serverHost = ip;
        }
        String timeText;
        // Reads a fixed layout: year from characters 0 to 3, month 5 to 6, day 8 to 9, hour 11 to
        // 12 and minute 14 to 15; month is reduced by one because Calendar months start at 0, and
        // the seconds of the local clock are kept, so the offset is exact only to the minute.
        if ((timeText = resp.getString("time")) != null && timeText.length() >= 16) {
            Calendar calendar;
            (calendar = Calendar.getInstance()).set(1, Integer.parseInt(timeText.substring(0, 4)));
            calendar.set(2, Integer.parseInt(timeText.substring(5, 7)) - 1);
            calendar.set(5, Integer.parseInt(timeText.substring(8, 10)));
            calendar.set(11, Integer.parseInt(timeText.substring(11, 13)));
            calendar.set(12, Integer.parseInt(timeText.substring(14, 16)));
            serverTimeOffset = calendar.getTime().getTime() - System.currentTimeMillis();
        }
        if (resp.getString("url").length() > 0) {
            url = null;
        }
        // buyUrl appends the user id to wapbuyu when the reply has it and to a fixed address
        // otherwise.
        if (resp.getString("wapbuyu").length() > 0) {
            buyUrl = new StringBuffer().append(resp.getString("wapbuyu")).append("?uid=").append(userId).toString();
        } else {
            buyUrl = new StringBuffer().append("http://203.0.113.171/mpay/go.jsp?uid=").append(userId).toString();
        }
        if (resp.getString("wapbuys").length() > 0) {
            wapBuyUrl = resp.getString("wapbuys");
        }
        if (resp.getString("supportWapBuy").equals("0")) {
            BaseCanvas.busy = false;
        }
        String hst;
        if ((hst = resp.getString("hst")) != null && hst.length() > 0) {
            Integer.parseInt(hst);
        }
        if (!resp.getString("uname").equals("")) {
            userName = resp.getString("uname");
        }
        int mail;
        // Mail and money counts are updated only when the reply has a positive value, so a 0 in
        // the reply never clears an earlier count.
        if ((mail = resp.getInt("mailCount")) > 0) {
            mailCount = mail;
        }
        int money;
        if ((money = resp.getInt("money")) > 0) {
            moneyCount = money;
        }
        String connInfo;
        if ((connInfo = resp.getString("connInfo")) != null && !connInfo.equals("")) {
            Widgets.message = connInfo;
        }
    }

    /**
     * Rebuilds allGames and groups from the reply. Entries found in GameConfig.levels are marked
     * playable and inserted at the front in arrival order, others are marked unavailable and
     * appended, e.g. A (listed), B, C (listed) give A, C, B; all of these belong to group 0. Extra
     * c* entries follow with their own group, action and type.
     */
    public static final boolean loadGameList(QueryResponse resp) {
        try {
            allGames.removeAllElements();
            onlineCount = 0;
            gameIndex = 4;
            userIv = resp.getString("uiv");
            int gameCount = resp.getInt("glen");
            int extraCount = resp.getInt("exlen");
            // A reply without games returns false after allGames has already been cleared, and any
            // exception while parsing also returns false.
            if (gameCount <= 0) {
                return false;
            }
            int favoriteCount = 0;
            for (int i = 0; i < gameCount; i++) {
                String[] entry;
                (entry = new String[8])[0] = resp.getString(new StringBuffer().append("g").append(i).append("_name").toString());
                int gameId = resp.getInt(new StringBuffer().append("g").append(i).toString());
                entry[1] = new StringBuffer().append("").append(gameId).toString();
                if (isFavorite(gameId)) {
                    entry[2] = "1";
                } else {
                    entry[2] = "0";
                }
                entry[3] = resp.getString(new StringBuffer().append("g").append(i).append("_count").toString());
                entry[4] = resp.getString(new StringBuffer().append("g").append(i).append("_img").toString());
                entry[5] = "0";
                entry[6] = "";
                entry[7] = "0";
                if (!isFavorite(gameId)) {
                    allGames.addElement(entry);
                } else {
                    allGames.insertElementAt(entry, favoriteCount);
                    favoriteCount++;
                }
                if (GameConfig.selectedGameId == gameId) {
                    gameIndex = allGames.size() - 1;
                }
                onlineCount += resp.getInt(new StringBuffer().append("g").append(i).append("_count").toString());
            }
            for (int i = 0; i < extraCount; i++) {
                String[] entry;
                (entry = new String[8])[0] = resp.getString(new StringBuffer().append("c").append(i).append("_name").toString());
                int entryId = resp.getInt(new StringBuffer().append("c").append(i).toString());
                entry[1] = new StringBuffer().append("").append(entryId).toString();
                entry[2] = "1";
                entry[3] = resp.getString(new StringBuffer().append("c").append(i).append("_count").toString());
                entry[4] = resp.getString(new StringBuffer().append("c").append(i).append("_img").toString());
                entry[5] = resp.getString(new StringBuffer().append("c").append(i).append("_gr").toString());
                entry[6] = resp.getString(new StringBuffer().append("c").append(i).append("_url").toString());
                entry[7] = resp.getString(new StringBuffer().append("c").append(i).append("_type").toString());
                allGames.addElement(entry);
                onlineCount += resp.getInt(new StringBuffer().append("c").append(i).append("_count").toString());
            }
            int groupCount = resp.getInt("group_count");
            groups.removeAllElements();
            for (int i = 0; i < groupCount; i++) {
                String[] group;
                (group = new String[2])[0] = resp.getString(new StringBuffer().append("group").append(i).append("_title").toString());
                group[1] = resp.getString(new StringBuffer().append("group").append(i).append("_img").toString());
                groups.addElement(group);
            }
            // Selection and group focus are reset before showing group 0, which may itself trigger
            // a 53 request when group 0 is empty.
            gameIndex = 0;
            groupIndex = 0;
            groupFocus = false;
            loadGroupGames(groupIndex);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Linear scan of GameConfig.levels; an id listed there marks the game as playable in this
     * client.
     */
    public static final boolean isFavorite(int gameId) {
        for (int i = 0; i < GameConfig.levels.length; i++) {
            if (gameId == GameConfig.levels[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches on the result code given when each dialog or form was created, and every branch
     * ends by showing this canvas or another screen.
     */
    public final void onResult(int resultCode, int action) {
        if (resultCode == ListDialog.plainRequestId) {
            Widgets.hideMessage();
            System.gc();
            display.setCurrent(this);
            return;
        }
        if (resultCode == cmdBack) {
            display.setCurrent(this);
            return;
        }
        if (resultCode == cmdGoBack) {
            display.setCurrent(this);
            return;
        }
        // Action 99 accepts the picked avatar: the header image is redrawn and record 2 is
        // rewritten with the current settings.
        if (resultCode == cmdAvatar) {
            if (action == 99) {
                avatarIndex = PhotoGridCanvas.selectIndex;
                loadHeadImage();
                RecordStoreManager.saveEntry(2, new StringBuffer().append("&sound=").append(BaseCanvas.soundEnabled ? "1" : "0").append("&img=").append(avatarIndex).append("&sex=").append(isFemale ? "1" : "0").append("&color=").append(colorScheme).toString());
            }
            display.setCurrent(this);
            return;
        }
        // Action 2 cancels; the phone must have exactly 11 characters and the text at least one
        // non-blank character, then runAction(4) sends the invite on a worker thread and an Alert
        // reports invalid input for 3 seconds.
        if (resultCode == cmdInvite) {
            if (action == 2) {
                display.setCurrent(this);
                return;
            }
            String phone;
            if ((phone = FormScreen.getTextField(0)) != null && phone.length() == 11) {
                String text;
                if ((text = FormScreen.getTextField(1)) != null && text.trim().length() >= 1) {
                    new ActionThread(4, this).start();
                    display.setCurrent(this);
                    return;
                }
                Alert alert;
                (alert = new Alert("输入错误")).setString("信息内容不能为空");
                alert.setType(AlertType.ERROR);
                alert.setTimeout(3000);
                display.setCurrent(alert);
                return;
            }
            Alert alert;
            (alert = new Alert("输入错误")).setString("您的手机号输入有误！");
            alert.setType(AlertType.ERROR);
            alert.setTimeout(3000);
            display.setCurrent(alert);
            return;
        }
        if (resultCode == cmdWeb) {
            if (action == 99) {
                BaseCanvas.openUrl(new StringBuffer().append("http://wap.xingyou.example/?pt=").append(GameConfig.clientTag).toString());
            }
            display.setCurrent(this);
            return;
        }
        // The download address appends the game id to payUrl, falling back to the site's start
        // page when no payUrl came with the login reply.
        if (resultCode == cmdDownload) {
            display.setCurrent(this);
            if (action == 99) {
                String[] game = (String[]) visibleGames.elementAt(gameIndex);
                String downloadUrl = new StringBuffer().append(payUrl).append("&g=").append(game[1]).toString();
                if (payUrl == null || payUrl.equals("")) {
                    downloadUrl = "http://wap.xingyou.example/";
                }
                BaseCanvas.openUrl(downloadUrl);
                return;
            }
        } else if (resultCode == cmdUpdate) {
            display.setCurrent(this);
            if (action == 99) {
                BaseCanvas.openUrl(payUrl);
                MM.exitApp();
                return;
            }
        } else {
            // Action 4 submits; the phone must have 11 characters, the password at least 3 and
            // match its confirmation, and escapeHtml must not lengthen it, so any character it
            // escapes is rejected. The error dialog is owned by the form, so back returns to it
            // with the input kept.
            if (resultCode == cmdRegister) {
                if (action != 4) {
                    display.setCurrent(this);
                    return;
                }
                String phone = FormScreen.getTextField(0);
                String pwd = FormScreen.getTextField(1);
                String pwdConfirm = FormScreen.getTextField(2);
                String error = null;
                if (phone.length() != 11) {
                    error = "无效的手机号，请正确填写手机号。";
                } else if (pwd.length() < 3) {
                    error = "密码长度最少三位。";
                } else if (!pwd.equals(pwdConfirm)) {
                    error = "密码与确认密码不一致。";
                } else if (QueryResponse.escapeHtml(pwd).length() != pwd.length()) {
                    error = "密码不能含有中文。";
                }
                if (error != null) {
                    ListDialog errDialog = new ListDialog(ListDialog.plainRequestId, FormScreen.current, error, "提示", null, "返回");
                    display.setCurrent(errDialog);
                    return;
                }
                display.setCurrent(this);
                doRegister();
                return;
            }
            // Confirming the bind dialog for an unbound account sends the bind SMS through
            // runAction(2) on a worker thread.
            if (cmdBind == resultCode) {
                if (action == 99 && !bindPhone) {
                    new ActionThread(2, this).start();
                }
                bindDone = true;
                display.setCurrent(this);
                return;
            }
            // Accepting the agreement (99 or 8) persists notice=0 in record 3; anything else asks
            // for exit confirmation through cmdExitConfirm.
            if (cmdExit == resultCode) {
                if (action != 99 && action != 8) {
                    ListDialog dialog = new ListDialog(cmdExitConfirm, instance, "您确定要退出游戏吗？", "提示", "确定", "返回");
                    display.setCurrent(dialog);
                    return;
                }
                RecordStoreManager.saveEntry(3, "&notice=0");
                noticeEnabled = false;
                display.setCurrent(this);
                return;
            }
            if (cmdExitConfirm == resultCode) {
                if (action != 99 && action != 8) {
                    display.setCurrent(this);
                    return;
                }
                MM.exitApp();
                return;
            }
        }
    }

    /**
     * Repaints MM.screen rather than this object, which is why the static helpers can call it.
     */
    public static final void repaintScreen() {
        MM.screen.repaint();
    }

    /**
     * Group changes do not wrap, and both reload the group's games before resetting the selection
     * to its first entry.
     */
    static final void prevGroup() {
        if (groupIndex > 0) {
            groupIndex--;
            loadGroupGames(groupIndex);
            gameIndex = 0;
        }
    }

    static final void nextGroup() {
        if (groupIndex < groups.size() - 1) {
            groupIndex++;
            loadGroupGames(groupIndex);
            gameIndex = 0;
        }
    }

    /**
     * Filters allGames by the group number in entry[5], where a non-numeric value counts as -1 and
     * matches no group. An empty result requests the extra list with code 53 unless a kind-53
     * message is already active.
     */
    public static final void loadGroupGames(int groupNo) {
        System.out.println(new StringBuffer().append("groupIndex=").append(groupNo).toString());
        visibleGames.removeAllElements();
        for (int i = 0; i < allGames.size(); i++) {
            String[] entry;
            if (parseIntOr((entry = (String[]) allGames.elementAt(i))[5], -1) == groupNo) {
                visibleGames.addElement(entry);
            }
        }
        if (visibleGames.size() == 0 && Widgets.messageKind != 53) {
            requestBody = new StringBuffer().append("53&v=").append(MM.version).toString();
            Thread thread = new ActionThread(6, MainCanvas.instance);
            requestOwner = MainCanvas.instance;
            postFlag = false;
            Widgets.showMessage(null, 53);
            thread.start();
            repaintScreen();
        }
    }

    /**
     * Loads each icon only once; l1Image falls back to lImage when its own file is absent so
     * header drawing always has an overlay image.
     */
    static final void loadIcons() {
        if (headImage == null) {
            loadHeadImage();
        }
        if (gameIcon == null) {
            gameIcon = BaseCanvas.loadImage("/u/images/gameicon.png");
        }
        if (gameIconSel == null) {
            gameIconSel = BaseCanvas.loadImage("/u/images/gameiconExSel.png");
        }
        if (groupIcon == null) {
            groupIcon = BaseCanvas.loadImage("/u/images/group.png");
        }
        if (groupIconSel == null) {
            groupIconSel = BaseCanvas.loadImage("/u/images/group_sel.png");
        }
        if (coinIcon == null) {
            coinIcon = BaseCanvas.loadImage("/u/images/xf.png");
        }
        if (arrowIcon == null) {
            arrowIcon = BaseCanvas.loadImage("/u/images/arrow.png");
        }
        if (serverImage == null) {
            serverImage = BaseCanvas.loadImage("/u/images/server.png");
        }
        if (lImage == null) {
            lImage = BaseCanvas.loadImage("/u/images/l.png");
        }
        if (l1Image == null) {
            l1Image = BaseCanvas.loadImage("/u/images/l1.png");
        }
        if (l1Image == null) {
            l1Image = lImage;
        }
    }

    /**
     * Leaves headImage, lImage and l1Image loaded; loadIcons restores the others on the next paint
     * of the game list.
     */
    static final void releaseIcons() {
        gameIcon = null;
        gameIconSel = null;
        groupIcon = null;
        groupIconSel = null;
        coinIcon = null;
        arrowIcon = null;
        serverImage = null;
        System.gc();
    }

    /**
     * The avatar sheet is an 8 x 5 grid of 40 cells; avatarIndex picks column index % 8 and row
     * index / 8, e.g. 13 is column 5, row 1. headImage is created once at cell size and redrawn in
     * place on later calls.
     */
    static final void loadHeadImage() {
        Image sheet = BaseCanvas.loadImage("/u/images/heads.png");
        Widgets.sleepMillis(200L);
        if (sheet == null) {
            return;
        }
        int cellWidth = sheet.getWidth() / 8;
        int cellHeight = sheet.getHeight() / 5;
        if (headImage == null) {
            headImage = Image.createImage(cellWidth, cellHeight);
        }
        Graphics graphics;
        (graphics = headImage.getGraphics()).setColor(0);
        graphics.fillRect(0, 0, 40, 40);
        Widgets.drawImageFrame(graphics, sheet, 0, 0, 8, 5, avatarIndex % 8, avatarIndex / 8);
    }

    /**
     * Draws avatar, VIP overlay frame vipLevel - 1, both counters and the name line; a name line
     * wider than the space right-aligns the id and clips the name to what remains, and only a line
     * that fits gets the VIP 6 coloring.
     */
    public static final void drawUserHeader(Graphics graphics) {
        graphics.setColor(colorPalette[colorScheme][1]);
        graphics.fillRect(3, 3, BaseCanvas.screenWidth - 5, GameConfig.headerHeight - 3);
        graphics.setColor(colorPalette[colorScheme][2]);
        graphics.drawRect(3, 3, BaseCanvas.screenWidth - 6, GameConfig.headerHeight - 5);
        graphics.setColor(16777215);
        graphics.drawLine(5, GameConfig.headerHeight - 4, BaseCanvas.screenWidth - 5, GameConfig.headerHeight - 4);
        int avatarY = (GameConfig.headerHeight - headImage.getHeight()) / 2;
        graphics.drawImage(headImage, 15, avatarY, 20);
        TextDraw.drawAnimatedImage(graphics, l1Image, 15, avatarY, headImage.getWidth(), headImage.getHeight(), vipLevel - 1);
        graphics.setColor(colorPalette[colorScheme][2]);
        graphics.drawRect(15, avatarY, headImage.getWidth(), headImage.getWidth());
        int coinX = 15 + (headImage.getWidth() + 15);
        int coinY = GameConfig.headerHeight - BaseCanvas.defaultFont.getHeight() - 2;
        Widgets.drawImageFrame(graphics, coinIcon, coinX, coinY, 2, 1, 0, 0);
        int mailX = coinX + (coinIcon.getWidth() / 2 + 15);
        graphics.setColor(16777215);
        graphics.drawString(new StringBuffer().append("").append(mailCount).toString(), mailX, coinY - 3, 20);
        int moneyX = mailX + (BaseCanvas.defaultFont.stringWidth(new StringBuffer().append("").append(mailCount).toString()) + 15);
        Widgets.drawImageFrame(graphics, coinIcon, moneyX, coinY, 2, 1, 1, 0);
        int nameX = moneyX + (coinIcon.getWidth() / 2 + 15);
        graphics.setColor(16777215);
        graphics.drawString(new StringBuffer().append("").append(moneyCount).toString(), nameX, coinY - 3, 20);
        int textX = 25 + (headImage.getWidth() + 12);
        String nameLine = new StringBuffer().append(userName).append("(").append(userId).append(")").toString();
        if (BaseCanvas.defaultFont.stringWidth(nameLine) > BaseCanvas.screenWidth - textX) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.setColor(16777215);
            String idPart = new StringBuffer().append("(").append(userId).append(")").toString();
            int idWidth = BaseCanvas.defaultFont.stringWidth(idPart);
            graphics.drawString(idPart, (BaseCanvas.screenWidth - idWidth) - 3, 5, 20);
            graphics.setClip(textX, 5, ((BaseCanvas.screenWidth - textX) - idWidth) - 3, BaseCanvas.defaultFont.getHeight());
            graphics.drawString(userName, textX, 5, 20);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        } else if (vipLevel == 6) {
            TextDraw.drawColoredText(graphics, nameLine, textX, 5, 20, vipColors);
        } else {
            graphics.setColor(16777215);
            graphics.drawString(nameLine, textX, 5, 20);
        }
    }

    /**
     * Draws everything on one clipped line that scrolls left by nameScrollX; once the offset
     * passes the total width of name, counters and online count it resets to 0, so the line
     * restarts from the left.
     */
    public static final void drawUserHeaderCompact(Graphics graphics) {
        graphics.setColor(colorPalette[colorScheme][1]);
        graphics.fillRect(3, 3, BaseCanvas.screenWidth - 5, GameConfig.headerHeight - 3);
        graphics.setColor(colorPalette[colorScheme][2]);
        graphics.drawRect(3, 3, BaseCanvas.screenWidth - 6, GameConfig.headerHeight - 5);
        graphics.setColor(16777215);
        graphics.drawLine(5, GameConfig.headerHeight - 4, BaseCanvas.screenWidth - 5, GameConfig.headerHeight - 4);
        graphics.drawImage(headImage, 15, 3, 20);
        TextDraw.drawAnimatedImage(graphics, l1Image, 15, 3, headImage.getWidth(), headImage.getHeight(), vipLevel - 1);
        graphics.setColor(colorPalette[colorScheme][2]);
        graphics.drawRect(15, 3, headImage.getWidth(), headImage.getWidth());
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int infoX = 15 + headImage.getWidth() + 15;
        int scrollWidth = BaseCanvas.defaultFont.stringWidth(new StringBuffer().append(userName).append("  ").toString()) + coinIcon.getWidth() / 2 + 5 + BaseCanvas.defaultFont.stringWidth(new StringBuffer().append(mailCount).append("  ").toString()) + coinIcon.getWidth() / 2 + 5 + BaseCanvas.defaultFont.stringWidth(new StringBuffer().append(moneyCount).append("  ").toString()) + BaseCanvas.defaultFont.stringWidth(new StringBuffer().append("在线:").append(onlineCount).toString());
        if (nameScrollX > scrollWidth) {
            nameScrollX = 0;
        }
        int scrolledX = (15 + headImage.getWidth() + 15) - nameScrollX;
        int textY = (GameConfig.headerHeight - BaseCanvas.defaultFont.getHeight() - 2) / 2;
        graphics.setClip(infoX, 4, (BaseCanvas.screenWidth - infoX) - 5, (GameConfig.headerHeight - 3) - 3);
        String nameLine = new StringBuffer().append(userName).append("(").append(userId).append(")").append("  ").toString();
        if (vipLevel == 6) {
            TextDraw.drawColoredText(graphics, nameLine, scrolledX, textY, 20, vipColors);
        } else {
            graphics.setColor(16777215);
            graphics.drawString(nameLine, scrolledX, textY, 20);
        }
        int mailX = scrolledX + BaseCanvas.defaultFont.stringWidth(nameLine);
        Widgets.drawImageFrame(graphics, coinIcon, mailX, textY, 2, 1, 0, 0);
        int mailTextX = mailX + (coinIcon.getWidth() / 2 + 5);
        graphics.setColor(16777215);
        String mailText = new StringBuffer().append(mailCount).append("  ").toString();
        graphics.drawString(mailText, mailTextX, textY, 20);
        int moneyX = mailTextX + BaseCanvas.defaultFont.stringWidth(mailText);
        Widgets.drawImageFrame(graphics, coinIcon, moneyX, textY, 2, 1, 1, 0);
        int moneyTextX = moneyX + (coinIcon.getWidth() / 2 + 5);
        String moneyText = new StringBuffer().append(moneyCount).append("  ").toString();
        graphics.setColor(16777215);
        graphics.drawString(moneyText, moneyTextX, textY, 20);
        int onlineX = moneyTextX + BaseCanvas.defaultFont.stringWidth(moneyText);
        graphics.setColor(16777215);
        graphics.drawString(new StringBuffer().append("在线:").append(onlineCount).toString(), onlineX, textY, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void drawSoftKeysGame(Graphics graphics) {
        Widgets.drawArrowIcon(graphics, 99, 0);
        Widgets.drawArrowIcon(graphics, 98, 1);
    }

    /**
     * The group icon is a strip of 7 frames; when groupIndex would fall below the window, firstRow
     * scrolls so it is the last visible row, e.g. 4 rows on screen and groupIndex 5 give firstRow
     * 2, showing groups 2 to 5.
     */
    public static final void drawGroupList(Graphics graphics, Vector groupList) {
        int listTop = GameConfig.headerHeight;
        int iconWidth = groupIcon.getWidth();
        int listHeight = BaseCanvas.screenHeight - listTop - GameConfig.footerHeight;
        int rowsOnScreen = listHeight / (groupIcon.getHeight() / 7);
        graphics.setColor(229, 231, 243);
        graphics.fillRect(6, listTop, iconWidth, listHeight);
        int firstRow = 0;
        if (groupIndex >= rowsOnScreen) {
            firstRow = (groupIndex - rowsOnScreen) + 1;
        }
        for (int i = 0; i < rowsOnScreen; i++) {
            // The selected group is skipped in the loop and drawn later with groupIconSel, centred
            // on its row, over the highlight; a frame that does not parse falls back to 6.
            if (groupIndex == i + firstRow) {
                continue;
            }
            int groupPos;
            if ((groupPos = i + firstRow) >= groupList.size()) {
                break;
            }
            int frame = BaseCanvas.parseIntOr(((String[]) groupList.elementAt(groupPos))[1], 6);
            int rowY = listTop + i * (groupIcon.getHeight() / 7);
            Widgets.drawImageFrame(graphics, groupIcon, 6, rowY, 1, 7, 0, frame);
        }
        int rowH = groupIcon.getHeight() / 7;
        int selectedY = listTop + (groupIndex - firstRow) * rowH;
        graphics.setColor(colorPalette[colorScheme][4]);
        graphics.drawLine((6 + iconWidth) + 2, listTop, (6 + iconWidth) + 2, listTop + listHeight);
        graphics.drawRect((6 + iconWidth) + 4, listTop, (BaseCanvas.screenWidth - (6 + iconWidth + 4)) - 18, listHeight);
        graphics.setColor(colorPalette[colorScheme][1]);
        graphics.drawLine(6 + iconWidth + 6, listTop + 1, BaseCanvas.screenWidth - 19, listTop + 1);
        graphics.drawRect(8, selectedY + 1, iconWidth + 3, rowH - 3);
        graphics.drawRect(6 + iconWidth + 5, listTop + 1, (BaseCanvas.screenWidth - (6 + iconWidth + 4)) - 20, listHeight - 2);
        graphics.setColor(colorPalette[colorScheme][4]);
        graphics.fillRect(10, selectedY + 2, iconWidth + 3, rowH - 4);
        graphics.fillRect(6 + iconWidth + 6, listTop + 2, (BaseCanvas.screenWidth - (6 + iconWidth + 4)) - 21, listHeight - 3);
        if (groupFocus) {
            graphics.setColor(colorPalette[colorScheme][2]);
            graphics.fillRect(10, selectedY + 3, iconWidth - 8, rowH - 6);
        }
        if (groupList.size() <= groupIndex) {
            return;
        }
        int selectedFrame = BaseCanvas.parseIntOr(((String[]) groupList.elementAt(groupIndex))[1], 6);
        Widgets.drawImageFrame(graphics, groupIconSel, 6 + ((iconWidth - groupIconSel.getWidth()) / 2), selectedY + ((rowH - (groupIconSel.getHeight() / 7)) / 2), 1, 7, 0, selectedFrame);
        // The two arrow frames are drawn only when there are more groups than rows;
        // handleGroupTouch uses the same positions for previous and next.
        if (groupList.size() > rowsOnScreen) {
            Widgets.drawImageFrame(graphics, arrowIcon, 6, (listTop + listHeight) - arrowIcon.getHeight() / 2, 1, 2, 0, 0);
            Widgets.drawImageFrame(graphics, arrowIcon, 6 + iconWidth - arrowIcon.getWidth() - 1, (listTop + listHeight) - arrowIcon.getHeight() / 2, 1, 2, 0, 1);
        }
    }

    /**
     * Uses the same row geometry and firstRow as drawGroupList. Arrow taps step one group; other
     * taps pick the row, clamped to the last group, e.g. 3 groups and row 5 give group 2, then the
     * games are reloaded and focus moves to the groups.
     */
    public static final void handleGroupTouch(int x, int y) {
        int listTop = GameConfig.headerHeight;
        int iconWidth = groupIcon.getWidth();
        int listHeight;
        int rowsOnScreen = (listHeight = BaseCanvas.screenHeight - listTop - GameConfig.footerHeight) / (groupIcon.getHeight() / 7);
        int firstRow = 0;
        if (groupIndex >= rowsOnScreen) {
            firstRow = (groupIndex - rowsOnScreen) + 1;
        }
        if (Widgets.isInside(x, y, 3, listTop, iconWidth, listHeight)) {
            if (Widgets.isInside(x, y, 3, listTop + listHeight - arrowIcon.getHeight() / 2, arrowIcon.getWidth(), arrowIcon.getHeight() / 2)) {
                prevGroup();
                return;
            }
            if (Widgets.isInside(x, y, 3 + iconWidth - arrowIcon.getWidth() - 1, listTop + listHeight - arrowIcon.getHeight() / 2, arrowIcon.getWidth(), arrowIcon.getHeight() / 2)) {
                nextGroup();
                return;
            }
            int row;
            if ((row = (y - listTop) / (groupIcon.getHeight() / 7)) > groups.size() - 1) {
                row = groups.size() - 1;
            }
            // The selection resets only when a different group is chosen, so tapping the current
            // group keeps the selected game.
            if (groupIndex != row + firstRow) {
                gameIndex = 0;
            }
            groupIndex = row + firstRow;
            loadGroupGames(groupIndex);
            if (groupIndex > groups.size() - 1) {
                groupIndex = groups.size() - 1;
            }
            groupFocus = true;
        }
    }

    /**
     * Does nothing unless this canvas or MM.screen is on display. The ticker moves 3 px left per
     * tick and restarts at 204, the right edge of its 167 px clip at x 37, once its text has fully
     * left at the left edge; exceptions are swallowed but tickCount still advances.
     */
    public final void onTick() {
        try {
            if (MM.display.getCurrent() != this && MM.display.getCurrent() != MM.screen) {
                return;
            }
            tickerX -= 3;
            nameScrollX += 5;
            if (tickerX + BaseCanvas.defaultFont.stringWidth(tickerText) < 37) {
                tickerX = 204;
            }
            if (tickCount % 5 == 0) {
                blinkOn = !blinkOn;
            }
            super.repaint();
            // Garbage collection is requested on every 100th tick, including the first one when
            // tickCount is 0.
            if (tickCount % 100 == 0) {
                System.gc();
            }
        } catch (Exception e) {
        }
        tickCount++;
    }

    /**
     * Saves and restores the caller's clip so the ticker, clipped to a 167 x 20 box above the
     * footer, cannot change later drawing.
     */
    public static final void drawTickerText(Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(37, (BaseCanvas.screenHeight - GameConfig.footerHeight) + 4, 167, 20);
        graphics.setColor(0);
        graphics.drawString(tickerText, tickerX, (BaseCanvas.screenHeight - GameConfig.footerHeight) + 4, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Returns false without sending when the account is already bound or a credential is empty;
     * otherwise the result of sendSmsTo decides bindPhone in runAction(2).
     */
    public static final boolean tryBind() {
        if (bindPhone) {
            return false;
        }
        if (userId == null || password == null || userId.equals("") || password.equals("")) {
            return false;
        }
        signText = new StringBuffer().append("星游游戏城 016+").append(userId).append("+").append(password).toString();
        return BaseCanvas.sendSmsTo(signText, signKey);
    }

    // Action codes: 101 avatar picker, 102 website, 2 bind by SMS, 5 payment SMS, 4 invite SMS, 6 connect with requestBody.
    public final void runAction(int key) {
        // Code 101 opens the avatar picker; its result returns through onResult with cmdAvatar.
        if (key == 101) {
            PhotoGridCanvas grid = new PhotoGridCanvas("/u/images/heads.png", "头像选择", 8, 5, avatarIndex, cmdAvatar, this);
            MM.display.setCurrent(grid);
            return;
        }
        // Code 102 opens the website only when platform requests are enabled; otherwise a dialog
        // asks the user to open it by hand.
        if (key == 102) {
            if (!BaseCanvas.platformRequestEnabled) {
                ListDialog dialog = new ListDialog(ListDialog.plainRequestId, this, "您的手机不支持自动打开网页，请手动登录wap.xingyou.example", "提示", null, "返回");
                display.setCurrent(dialog);
                return;
            }
            BaseCanvas.openUrl(new StringBuffer().append("http://wap.xingyou.example/?pt=").append(GameConfig.clientTag).toString());
            return;
        }
        if (key == 2) {
            bindPhone = tryBind();
            if (bindPhone) {
                ListDialog.showAlert("绑定成功!");
            } else {
                ListDialog.showAlert("绑定失败!");
            }
            return;
        }
        // Each call counts one attempt and schedules the next until payRounds[payIndex] attempts
        // are made, e.g. option 0 sends 3 messages; the result tier then follows the number
        // accepted, so with option 0 and 2 accepted the middle message shows, and fewer than one
        // accepted resets the counters and keeps the overlay for a retry.
        if (key == 5) {
            payCount++;
            boolean sent;
            if (sent = BaseCanvas.sendSmsTo(new StringBuffer().append(payAppId).append("+").append(userId).append("+").append(GameConfig.clientTag).toString(), payToken)) {
                paySuccess++;
            }
            if (payCount < payRounds[payIndex]) {
                startPayTimer();
                repaintScreen();
                return;
            }
            payConfirmed = false;
            if (paySuccess < payRounds[2]) {
                ListDialog.showAlert("付费失败!");
                payCount = 0;
                paySuccess = 0;
            } else {
                payMode = false;
                if (paySuccess >= payRounds[0]) {
                    ListDialog.showAlert("付费成功.");
                } else if (paySuccess >= payRounds[1]) {
                    ListDialog.showAlert("付费成功.可玩20局");
                } else if (paySuccess >= payRounds[2]) {
                    ListDialog.showAlert("付费成功.可玩6局");
                }
                payCount = 0;
                paySuccess = 0;
                // After success the overlay images are set to null so a later payment overlay
                // loads them again for the current payFirstTry.
                payOptionImage = null;
                payOptionSel = null;
                payBackground = null;
            }
            return;
        }
        // Sends the invite text with a fixed suffix to the typed number; each number that is sent
        // is added to extraParam, e.g. two invites give "&rp=" followed by both numbers joined by
        // ";".
        if (key == 4) {
            try {
                String target = new StringBuffer().append(FormScreen.getTextField(1)).append("http://wap.xingyou.example/").toString();
                String param = FormScreen.getTextField(0);
                boolean sent;
                if (sent = BaseCanvas.sendSmsTo(target, param)) {
                    if (extraParam == null) {
                        extraParam = new StringBuffer().append("&rp=").append(param).toString();
                    } else {
                        extraParam = new StringBuffer().append(extraParam).append(";").append(param).toString();
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            return;
        }
        // An empty requestBody sends nothing; a transport that reports ready is cancelled first so
        // only one request is in flight.
        if (key == 6) {
            if (requestBody.length() < 1) {
                return;
            }
            if (BaseCanvas.getTransport() != null && BaseCanvas.getTransport().isReady()) {
                BaseCanvas.getTransport().cancel();
            }
            String port = GameConfig.portCodeA;
            int gameType = new QueryResponse(requestBody).getInt("gametype");
            String server = GameConfig.serverHost;
            // gametype 1 uses the backup host and serverPort, with a socket only for
            // connectionType 2; all other requests use HTTP for connectionType 0 or 1 and a socket
            // on portSuffixA for 2.
            if (gameType == 1) {
                server = GameConfig.backupHost;
                port = GameConfig.serverPort;
                if (BaseCanvas.connectionType == 2) {
                    port = GameConfig.portSuffixB;
                    BaseCanvas.transport = new SocketTransport();
                } else {
                    BaseCanvas.transport = new HttpTransport();
                }
            } else if (BaseCanvas.connectionType < 2) {
                BaseCanvas.transport = new HttpTransport();
            } else {
                BaseCanvas.transport = new SocketTransport();
                port = GameConfig.portSuffixA;
            }
            // requestOwner and postFlag come from the caller that prepared requestBody; a false
            // result closes the loading message and shows a connection failure alert.
            if (!BaseCanvas.transport.sendMessage(requestOwner, server, port, BaseCanvas.connectionType, BaseCanvas.connectionMode, GameConfig.servletPath, BaseCanvas.reverseSoftKeys, requestBody, postFlag)) {
                Widgets.hideMessage();
                ListDialog.showAlert("连接失败!");
                repaintScreen();
            }
        }
    }

    /**
     * Builds the agreement text for the notice dialog on every call.
     */
    public static final String getAgreementText() {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("1.星游官网严禁私下交易星元,对于用户私下倒卖星元,因此引起的受骗上当或损失由玩家自己负责,星游保留其追诉权!\n");
        buffer.append("2.利用游戏漏洞谋求利益,私下倒卖星元,一经发现,查证属实,封号处理.\n");
        buffer.append("3.盗取别人账号,窃取星元的行为,查证属实,封号处理.\n");
        buffer.append("4.星游游戏城不负责在处罚前通知用户的义务.对违规用户以封闭账号或终止服务的处罚时,处罚后应网站公告,实施其他处罚措施不需要事前或事后通知.\n");
        buffer.append("5.星游游戏城以通过星城网站、星城论坛、公告栏、系统信息等发布公告为主要通知方式,自公告发布之日起即为送达.星城在个别情况下会通过登录提示、电子邮件、常规信件或电话等方式通知,但没有以此方式进行个别通知的义务.\n");
        buffer.append("6.如用户对其游戏作弊行为的认定持有异议或对处罚内容不明确的,用户可以通过星游游戏城客服在线咨询.\n");
        buffer.append("7.为保护用户个人信息数据,星游游戏城不对用户或第三方提供系统记录的游戏作弊数据.\n");
        buffer.append("8.由于其他玩家作弊查证属实导致的个别玩家损失,星城会对作弊玩家行为进行相应处罚,并补偿受害玩家当时游戏帐户所记录的星元损失(积分不补偿).\n");
        buffer.append("9.由于网络原因如:游戏期间接受短信等导致网络掉线、信号不稳定导致掉线、网络延迟等给用户造成的损失,请用户资讯当地网络运营商或拨打10086,星城可给予部分解释但不给予赔偿.\n");
        buffer.append("10.由于用户手机故障如:手机重启、死机、与其他软件冲突等给用户造成损失的情况,请咨询手机厂商,星城可给予部分解释但不给予赔偿.\n");
        buffer.append("11.由于游戏客户端的升级维护导致数据的错误给玩家造成的损失,查证属实,星城给予部分解释并赔偿,升级维护以官网公告为准.\n");
        buffer.append("12.由于其他用户的窃取账号密码行为,经申报星城服务人员待工作人员查证属实后给予追回的责任.(注:只限1对1盗取,如玩家损失分布在多个\"正常账号\"上属于正常游戏行为,星城不给予赔偿) .\n");
        buffer.append("13.主动刷分,是指用户利用一个或多个账号为某特定账号送分的行为,查证属实,积分初始为8000处理.\n");
        buffer.append("14.被动刷分,是指用户在其他用户故意送分的情况下,仍和该用户进行游戏、接受该用户送分的行为,查证属实,积分初始为8000处理.\n");
        buffer.append("15.在接受星城游戏服务中合伙欺骗其他玩家谋取利益的行为,查证属实,封号处理.\n");
        buffer.append("16.在接受星城游戏服务中利用程序漏洞谋取个人利益的行为,查证属实,封号处理. \n");
        buffer.append("17.在游戏中主动挑起事端,进行语言方式的人身攻击且行为严重,查证属实,入黑处理.\n");
        buffer.append("18.在游戏中被动与其他玩家进行的语言方式的人身攻击且行为严重,查证属实,入黑处理.\n");
        buffer.append("\n本规则的修改权和最终解释权归星游游戏城所有.修改或解释本规则时,星游游戏城将以公告的方式通知用户,而不另对用户进行个别通知. 若用户不同意修改或解释的内容，可停止使用星城的服务,星城不承担退费、赔偿或者补偿等任何形式的责任,若用户继续使用星城的服务, 即视为用户已接受星游游戏城所修改或解释的内容.");
        return buffer.toString();
    }
}
