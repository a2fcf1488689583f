package app;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game table: enters the table the server names by gameid, shows the game, runs its 1 s tick,
 * hands it keys, taps and server messages, and leaves back to the lobby. Keys 0 (table chat) and #
 * (the table's messages) are its own.
 *
 * The table's own statuses (the game's are its own, see GoBoardCanvas):
 * 210 client: ready to play (sent on entering and after a game); server: the seats
 *     &me=my seat&u{i}=uid (empty: free)&n{i}=nick&h{i}=avatar, also the answer to commands that
 *     need no other.
 * 211 server: the game starts (the game's start fields, loadStartState).
 * 212 client: leave the table; server: 212&ok=1, then the client is back in the lobby.
 * 213 client: &touid= (empty: the whole table)&text=; pushed as 213&fromuid&uname&text.
 */
public class TextDraw extends BaseCanvas {
    // chat target (uid, empty for the whole table) and nick for ChatInputForm
    public static String peerUid = "";
    public static String peerNick;
    // the table's players by seat
    public static int[] ids;
    public static String[] nicks;
    // the table's chat, oldest first: "nick&说：text" and the sender's uid
    static Vector messages = new Vector();
    static Vector senders = new Vector();

    public int state;
    public int myIndex;
    public int currentPlayer;
    public int timer;
    public String pathPrefix = "/";
    public int playerCount = 2;
    public int[] playerVisible = { -1, -1 };
    public int buttonX, buttonY, buttonWidth, buttonHeight;
    public int cardWidth, cardHeight;
    public Image menuIcon;
    public String titleText = "";
    public int lineCount;
    public String line1, line2, line3;
    public int dialogTarget = -1;
    public int dialogTimer;
    int[] heads = new int[2];
    Image headsImage;
    Timer tick;

    public static final void drawAnimatedImage(Graphics g, Image img, int x, int y, int w, int h, int frame) {
        if (frame < 0 || img == null) {
            return;
        }
        Widgets.drawImageFrame(g, img, x + w - img.getWidth() / 8, y + h - img.getHeight(), 8, 1, frame, 0);
    }

    public static final void drawColoredText(Graphics g, String text, int x, int y, int anchor, int[] rgb) {
        g.setColor(rgb[0], rgb[1], rgb[2]);
        g.drawString(text, x, y, anchor);
    }

    static final void addMessage(String nick, String uid, String text) {
        messages.addElement(nick + "&说：\n  " + text);
        senders.addElement(uid);
    }

    // the reply to entering a lobby entry that names a table
    public final void handleResponse(QueryResponse resp) {
        TextDraw game = GameConfig.createGame(resp.getInt("gameid"));
        Widgets.hideMessage();
        if (game == null) {
            MM.display.setCurrent(MM.screen);
            return;
        }
        game.resetGame();
        game.enter(resp);
    }

    final void enter(QueryResponse resp) {
        state = -2;
        titleText = "等待对家加入...";
        messages.removeAllElements();
        senders.removeAllElements();
        menuIcon = loadImage(pathPrefix + "f.png");
        buttonWidth = menuIcon.getWidth();
        buttonHeight = menuIcon.getHeight();
        buttonY = screenHeight - buttonHeight;
        headsImage = loadImage("/u/images/heads.png");
        cardWidth = headsImage.getWidth();
        cardHeight = headsImage.getHeight() / 5;
        applyServerState(resp);
        getTransport().attach(this);
        MM.display.setCurrent(this);
        tick = new Timer();
        tick.scheduleAtFixedRate(new RefreshTask(this), 1000L, 1000L);
        getTransport().submit("210");
    }

    public void applyServerState(QueryResponse resp) {
        myIndex = resp.getInt("me");
        ids = new int[playerCount];
        nicks = new String[playerCount];
        for (int i = 0; i < playerCount; i++) {
            String uid = resp.getString("u" + i);
            ids[i] = parseIntOr(uid, 0);
            nicks[i] = resp.getString("n" + i);
            heads[i] = resp.getInt("h" + i);
            playerVisible[i] = uid.length() > 0 ? 0 : -1;
        }
    }

    protected void onCommand(QueryResponse resp) {
        Vector parts = Widgets.splitString(resp.toString(), '|');
        for (int i = 0; i < parts.size(); i++) {
            QueryResponse r = new QueryResponse((String) parts.elementAt(i));
            int status = r.getStatus();
            if (status == 210) {
                applyServerState(r);
            } else if (status == 211) {
                loadStartState(r);
                playSoundIndex(0);
            } else if (status == 212) {
                leave();
                return;
            } else if (status == 213) {
                String from = r.getString("fromuid");
                addMessage(r.getString("uname"), from, r.getString("text"));
                for (int seat = 0; seat < playerCount; seat++) {
                    if (Integer.toString(ids[seat]).equals(from)) {
                        showMessage(seat, 1, r.getString("text"), null, null);
                    }
                }
                playSoundIndex(4);
            } else if (status == 24 && r.getString("msg").length() > 0) {
                // player info or a refused friend request, over the messages screen when it is shown
                Displayable shown = MM.display.getCurrent();
                ResultListener back = shown instanceof MessageScreen ? (ResultListener) shown : this;
                MM.display.setCurrent(new ListDialog(ListDialog.plainRequestId, back, r.getString("msg"), "玩家信息", null, "返回"));
            } else if (commandIsReady()) {
                handleServerMessage(r);
            }
        }
        refresh();
    }

    protected void onKeyPress(int keyCode, int action) {
        if (keyCode == Canvas.KEY_NUM0) {
            peerUid = "";
            peerNick = null;
            MM.display.setCurrent(new ChatInputForm(0, this));
        } else if (keyCode == Canvas.KEY_POUND) {
            int n = messages.size();
            String[] texts = new String[n];
            String[] from = new String[n];
            for (int i = 0; i < n; i++) {
                texts[i] = (String) messages.elementAt(n - 1 - i);
                from[i] = (String) senders.elementAt(n - 1 - i);
            }
            MessageScreen screen = new MessageScreen("/u/images/faces.png", "消息", screenWidth, 2, 0, this);
            screen.appendMessages(texts, from);
            MM.display.setCurrent(screen);
        } else if (action == 98) {
            onExitButton();
        } else {
            onKeyEvent(keyCode, action);
            afterGame();
        }
    }

    protected void onPointerRelease(int x, int y) {
        onPointerPressed(x, y);
        afterGame();
    }

    // the result has been seen (state -4): wait at the table for the next game
    final void afterGame() {
        if (state == -4) {
            state = -2;
            getTransport().submit("210");
            refresh();
        }
    }

    // the 1 s tick
    protected void onTick() {
        if (timer > 0) {
            timer--;
        }
        onTimerTick();
    }

    public void onResult(int source, int button) {
        closeDialog(true);
    }

    public void closeDialog(boolean repaint) {
        MM.display.setCurrent(this);
        if (repaint) {
            refresh();
        }
    }

    public void onExitButton() {
        // the server's 212 takes the table back to the lobby
        if (getTransport() == null || !getTransport().submit("212")) {
            leave();
        }
    }

    final void leave() {
        if (tick != null) {
            tick.cancel();
        }
        tick = null;
        if (getTransport() != null) {
            getTransport().stop();
        }
        releaseResources();
        MM.display.setCurrent(MM.screen);
        MainCanvas.repaintScreen();
    }

    protected void paint(Graphics g) {
        g.setFont(defaultFont);
        drawScreen(g);
    }

    public void refresh() {
        repaint();
    }

    public int nextPlayer(int i) {
        return (i + 1) % playerCount;
    }

    public void drawPlayerSlot(Graphics g, int seat, int x, int y) {
        Widgets.drawImageFrame(g, headsImage, x, y, 8, 5, heads[seat] % 8, heads[seat] / 8);
        g.setColor(0);
        g.drawString(nicks[seat], x + cardWidth / 8 + 2, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xEEC585);
        g.fillRect(x, y, w, h);
        g.setColor(0x806030);
        g.drawRect(x, y, w - 1, h - 1);
    }

    // the game's hooks
    public void resetGame() {
    }

    protected void loadStartState(QueryResponse resp) {
    }

    public void handleServerMessage(QueryResponse resp) {
    }

    public void drawScreen(Graphics g) {
    }

    public void onKeyEvent(int key, int type) {
    }

    public void onPointerPressed(int x, int y) {
    }

    public void onTimerTick() {
    }

    public boolean commandIsReady() {
        return true;
    }

    public void releaseResources() {
    }

    public void showMessage(int idx, int lines, String l1, String l2, String l3) {
    }
}
