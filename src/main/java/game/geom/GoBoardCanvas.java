/*
 * Runs one side of a networked Go game on a MIDP canvas, plus a browser for stored game records.
 * Key and pointer input move a cursor, place stones, toggle a three-item menu or mark dead stones.
 * Each local action is submitted to the server as a text request that starts with a status number,
 * and replies come back through handleServerMessage, which dispatches on that status. Board cells
 * hold -1 for empty, 1 for the banker side's stones and 2 for the other side's. The inherited
 * state number picks both the input branch and what drawScreen paints. The capture and group
 * searches share the visited grid and clear it before each search.
 */
package game.geom;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import app.BaseCanvas;
import app.MM;
import app.QueryResponse;
import app.TextDraw;
import app.Widgets;

/**
 * Gets state, timer, the player indices, the banner text fields and refresh from the TextDraw
 * hierarchy, since they are used here without being declared. Implementing CommandListener lets
 * the confirmation Forms built by showDialog report their OK or BACK command to commandAction.
 */
public final class GoBoardCanvas extends TextDraw implements CommandListener
{
    /**
     * Scratch flags shared by hasLiberties, markGroup, findCaptures and getGroupAt. Each search
     * calls clearVisited first and reads the flags afterwards, so two searches must not run
     * interleaved.
     */
    private boolean[][] visited;	// 存放当前点是不是已处理

    /**
     * Player index that plays black. myColor, opponentColor, applyMoveMessage and playStone map an
     * index to colour 1 when it equals this value and to 2 otherwise; resetGame sets it to -1
     * until the start response arrives.
     */
    public int bankerSide;
    // 黑子：1，白子：2，空点：-1
    private int[][] board;
    public int cursorX, cursorY;		// 游标位置 {x ~ [0, gridWidth), y ~ [0, gridHeight)}
    /**
     * Point the local player may not play on next. canPlaceStone rejects it, playStone clears it
     * on every move, and playStone sets it only after an opponent move that captured exactly one
     * stone while the capturing stone has one liberty.
     */
    protected Point koPoint;
    /**
     * One entry per playStone call: the vector of captured points, or null when nothing was taken.
     * resetGame must create it before initBoardState, which empties it.
     */
    private Vector captureHistory;	// 记录吃子历史
    /**
     * findCaptures appends "x:y," here for every point it collects, including during the trial
     * searches in canPlaceStone; handleBoardTap empties it after each local move is sent.
     */
    private String captureLog = "";

    /**
     * Indexed by player index. The move request sends the local entry, and the status line shows
     * both entries, using 1 - myIndex for the opponent.
     */
    int[] removedCounts;		// 记录两个玩家各提了多少子
    /**
     * handleBoardTap flips these during scoring; drawStone paints a small square on every true
     * cell in a colour that contrasts with the local stones.
     */
    boolean[][] deadStones;	// true if stone is marked as dead
    /**
     * Holds one flag per marked group, stored only at the stone that was tapped. Its true cells
     * become the x:y list that the end-of-scoring request sends.
     */
    boolean[][] markedGroups;
    public static int cellSize = 9; 	// 两个点之间的距离（像素）
    public static int boardOffsetX = 3, boardOffsetY = 3;	 // 最左（上）边的点离屏幕边缘的距离（像素）
    private boolean boardScrolls = false; 	// 棋盘放不下时为true，按游标滚动显示
    /**
     * Pixel inset used as the board origin in scroll mode, and as the edge beyond which drawStone,
     * the star points and drawGrid do not draw.
     */
    private int margin = 11;
    static int gridWidth = 9, gridHeight = 9; 	// 横、竖的路数，默认9路棋盘
    int lastMoveX = -1, lastMoveY = -1;   // 上一个落子的坐标，-1表示没有
    /**
     * Seconds allowed per move. It is reloaded into timer after each move, pass and counted
     * timeout, and both start and restore responses overwrite it.
     */
    public static int moveTimeLimit = 60;

    /**
     * A strip of three frames: frame 0 is a black stone, frame 1 a white stone and frame 2 the
     * overlay that drawPendingMarks paints.
     */
    public static Image stoneImage;
    public static Image boardBuffer;
    /**
     * Holds both halves of the menu strip side by side; drawMenuBar shows the right half for
     * usable items and the left half for disabled ones.
     */
    public static Image menuImage;
    public static Image arrowImage;
    public static int[] tabWidths = new int[]{ 45, 45, 29 };	// 菜单三项的宽度
    /**
     * Height of the clip rectangle for each menu tab, and of the bar that drawMenuBar centres
     * vertically.
     */
    public static int menuHeight = 18;
    public Image sideButtonImage;
    private boolean[][] pendingMarks;	// 对家点目标出的死子
    /**
     * State saved when the menu opens (state 60) and restored when it closes. drawMenuBar and the
     * FIRE branch read it to decide which items are usable.
     */
    private int previousState = -1;
    private int menuIndex = 0;		     // 菜单当前选中项的下标
    private boolean diagramMode = false; 	// 是否显示全盘缩略图
    /**
     * Running move count sent as all_MoveCount. Local moves add one when sent, opponent moves add
     * one in applyMoveMessage, and a restore takes the server's value.
     */
    int moveCount = 0;
    /** 游戏总的限时 */
    public int totalTimeLeft = 0;
    /** 累积用时   CUT0、CUT1 */
    public int[] cutTimes = new int[2];
    /**
     * Toggled in drawBoardContents whenever timer is a multiple of 7 while a total clock is set.
     * It alternates the top line between the move timer and the total clock, and the bottom line
     * between the local and opponent capture counts.
     */
    public boolean blinkOn = false;
    /**
     * Suffix for the turn line, such as a timeout count. playStone clears it on every move.
     */
    String timeoutText = "";
    /**
     * Timeouts counted since the last stone; playStone resets it to 0, so the limit applies to
     * consecutive timeouts only.
     */
    int timeoutCount = 0;
    /**
     * Replaced by the server's dwt value when that value is positive.
     */
    int maxTimeouts = 2; 	// Maximum number of timeouts allowed
    /** 是否打谱 */
    int reviewMode = 0;
    /**
     * State number for the record list. Both input handlers and drawScreen test it before anything
     * else.
     */
    int listState = 300;

    /**
     * Names of stored records. The name at listSelected is sent with request 207 when chosen.
     */
    Vector reviewList = new Vector();
    int listSelected = 0;
    /**
     * Index of the first visible row. Keys move it by whole pages of listVisibleRows, so rows are
     * shown in fixed pages.
     */
    int listTopIndex = 0;
    String reviewMenuTitle = "打谱菜单选项";
    int listVisibleRows = 0;
    /**
     * State entered after a record is requested from the list.
     */
    int selectedState = 301;

    /**
     * Two lowercase letters giving column and row from 'a', so "dd" is (3,3); the string is read
     * only in review mode.
     */
    String crossMarks = "";
    String triangleMarks = "";
    String circleMarks = "";
    String squareMarks = "";
    /**
     * Entries separated by semicolons, each four characters long; drawBoardContents reads
     * characters 0, 1 and 3.
     */
    String labelMarks = "";
    public static Image markImage;
    /** 棋盘工具条 */
    public Image reviewBarImage;
    /** 数字图片，10帧 */
    public Image numberImage;
    /**
     * Points "x:y" in play order, filled by restoreGameState. An entry's position plus one is the
     * number drawn on that stone.
     */
    Vector moveHistory = new Vector();
    boolean showMoveNumbers = false;
    /**
     * Tells commandAction which reply to send: 15 (0x0f) answers a scoring request and 16 (0x10)
     * answers a scoring result.
     */
    int dialogAction = 0;

    public GoBoardCanvas()
    {
        // Prefix for every image path loaded in initBoardState.
        pathPrefix = "/g/";
    }

    /**
     * Must run before initBoardState, which empties captureHistory and writes both entries of
     * removedCounts. A currentPlayer of -1 means it is nobody's turn.
     */
    public final void resetGame()
    {
        captureHistory  = new Vector();

        removedCounts   = new int[playerCount];
        bankerSide      = -1;
        currentPlayer   = -1;
    }

    /**
     * Rebuilds all per-cell grids at the current gridWidth × gridHeight and picks the cell size
     * and offsets. It then loads the images, paints the background buffer, centres the cursor and
     * zeroes the clocks and capture counts. Callers set the grid size first.
     */
    private final void initBoardState()
    {
        moveCount = 0;
        board              = new int[gridWidth][gridHeight];
        pendingMarks = new boolean[gridWidth][gridHeight];
        visited            = new boolean[gridWidth][gridHeight];
        deadStones  = new boolean[gridWidth][gridHeight];
        markedGroups   = new boolean[gridWidth][gridHeight];
        // Worked case, 176×208 screen without pointer on a 9×9 board: 174/9 = 19 and 198/9 = 22,
        // so k = 19, cellSize = 19, boardOffsetX = (176-152)/2 = 12 and boardOffsetY = (208-152)/2
        // = 28. For a 19×19 board on 128×128, both quotients are 6, which is below 9, so scroll
        // mode is chosen.
        int availWidth = BaseCanvas.screenWidth - 2, availHeight = BaseCanvas.screenHeight - 10;		// 可用于棋盘的宽度、高度

        if (BaseCanvas.hasPointer)
            availHeight = BaseCanvas.screenHeight - 2 * buttonHeight;		// 触屏设备留出按钮的位置
        // Reset to 9 so the comparison below is always against the 9-pixel minimum, not a size
        // left by an earlier board.
        cellSize = 9;

        int i = availWidth / gridWidth;	// 每个格子的横向尺寸
        int j = availHeight / gridHeight;	// 每个格子的竖向尺寸
        int k = i < j ? i : j;		// 选两者小
        if (k < cellSize)		{				// 格子太小，改为固定大小并滚动显示
            boardScrolls = true;
            boardOffsetX = margin;
            boardOffsetY = margin;
            cellSize = 9;
        }
        else
        {
            boardScrolls = false;
            cellSize = k;
            boardOffsetX = (BaseCanvas.screenWidth - cellSize * (gridWidth - 1)) / 2;
            boardOffsetY = (BaseCanvas.screenHeight - cellSize * (gridHeight - 1)) / 2;
        }

        stoneImage         = BaseCanvas.loadImage(pathPrefix + "qz2.png");		// 棋子图片
        menuImage           = BaseCanvas.loadImage(pathPrefix + "menu.png");
        arrowImage          = BaseCanvas.loadImage(pathPrefix + "arrow.png");
        markImage            = BaseCanvas.loadImage(pathPrefix + "wq_ex.png");
        reviewBarImage  = BaseCanvas.loadImage(pathPrefix + "dp_.png");
        numberImage      = BaseCanvas.loadImage(pathPrefix + "num.png");

        // On 128-pixel-high screens no buffer is built, and drawScreen calls drawGrid every frame
        // instead. The buffer must be painted after cellSize and the offsets above are final.
        if (BaseCanvas.screenHeight != 128)
        {
            boardBuffer = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            buildBoardBuffer();		// 画棋盘背景到boardBuffer
        }
        sideButtonImage =  BaseCanvas.loadImage(pathPrefix + "f.png");

        // Needs a non-null captureHistory, so resetGame must have run earlier.
        captureHistory.removeAllElements();
        cursorX = gridWidth / 2;
        cursorY = gridHeight / 2;
        lastMoveX = -1;
        lastMoveY = -1;
        // markedGroups is not touched here, but it was newly allocated above, so all its cells are
        // already false.
        for (i = 0; i < gridWidth; i++)
        {
            for (j = 0; j < gridHeight; j++)
            {
                board[i][j] = -1; // -1：空
                visited[i][j] = false;
                deadStones[i][j] = false;
                pendingMarks[i][j] = false;
            }
        }

        totalTimeLeft = 0;
        cutTimes[0] = 0;
        cutTimes[1] = 0;
        removedCounts[0] = 0;
        removedCounts[1] = 0;
    }

    /**
     * Reads the size first because initBoardState allocates the grids from gridWidth and
     * gridHeight. It then takes side, clocks and mode from the start response and ends in play
     * state 102, or in the record list when dp is 1.
     */
    protected final void loadStartState(QueryResponse response)
    {
        int w = response.getInt("X");
        int h = response.getInt("Y");
        if (w > 0 && h > 0)
        {
            gridWidth  = w;
            gridHeight = h;
        }
        int wt = response.getInt("dwt");
        if (wt > 0) maxTimeouts = wt;

        initBoardState();
        // A non-numeric side value makes Integer.parseInt throw NumberFormatException, which
        // leaves the game only half set up.
        bankerSide    = Integer.parseInt(response.getString("zhuang"));
        currentPlayer = bankerSide;
        Integer.parseInt(response.getString("curstageno"));
        moveTimeLimit = response.getInt("ChuPaiMaxDelay");
        totalTimeLeft  = response.getInt("ChuPaiMaxDelayTotal");
        // NOTE: if totalTimeLeft > 0 it means countdown time is limited.
        cutTimes[0] = response.getInt("CUT0");
        cutTimes[1] = response.getInt("CUT1");

        // 102 is the play state: board taps place stones, onTimerTick counts timeouts and the turn
        // line is drawn.
        state = 102;

        timer = moveTimeLimit;
        reviewMode = response.getInt("dp");
        if (reviewMode == 1)
        {
            state = listState;
            reviewList.removeAllElements();

            String list = response.getString("c");
            if(!list.equals(""))
            {
                splitInto(reviewList, list, ";");
            }
            // Rows that fit below the title. With a 208-pixel screen and a 16-pixel font this is
            // 206/18 + 1 = 12.
            listVisibleRows = (BaseCanvas.screenHeight - 2) / (BaseCanvas.fontHeight + 2) + 1;
        }

        refresh();
    }

    /**
     * On a result screen (-103, -104 or -105) any key moves to state -4 with a sound. States -2,
     * -6 and -5 ignore keys entirely.
     */
    public final void onKeyEvent(int key, int type)
    {
        if (state == -103 || state == -104 || state == -105)
        {
            state = -4;
            BaseCanvas.playSoundIndex(6);
            refresh();
            return;
        }
        if (state == -2 || state == -6 || state == -5) return;

        handleKeyAction(key, type);
    }

    /**
     * vkey is the raw key code and dir its game action. In review mode the number keys 2, 4, 5, 6
     * and 8 are caught by vkey before their UP, LEFT, FIRE, RIGHT or DOWN meaning moves the
     * cursor. Inside each branch the list screen is checked first, then review mode, then the
     * menu, then the cursor.
     */
    public final void handleKeyAction(int vkey, int dir)
    {
        // 显示缩略图时只响应3键
        if(diagramMode && vkey != Canvas.KEY_NUM3) return;

        switch (dir)
        {
            case Canvas.UP:
                {
                    if(this.state == listState)
                    {
                        if(listSelected > 0)
                        {
                            listSelected--;
                            // Paging back: with 12 rows, top 12 and selection 12, the selection
                            // drops to 11, which is below 12, so top becomes 0.
                            if(listSelected < listTopIndex)
                                listTopIndex -= listVisibleRows;
                        }
                        refresh();
                        return;
                    }
                    if(reviewMode == 1 && vkey == Canvas.KEY_NUM2)
                    {
                        showMoveNumbers = !showMoveNumbers;
                        refresh();
                        return;
                    }

                    // The menu has no vertical movement, so up and down are swallowed there.
                    if(state == 60) return;

                    if (cursorY > 0)
                    {
                        cursorY--;
                        refresh();
                        return;
                    }
                }
                break;

            case Canvas.LEFT:
                {
                    if(state == 60)
                    {
                        menuIndex--;
                        // Wraps left from item 0 to item 2.
                        if(menuIndex < 0)
                            menuIndex = 2;
                        refresh();
                        return;
                    }
                    if(reviewMode == 1 && vkey == Canvas.KEY_NUM4)
                    {
                        // Review navigation: the server receives "201&k=4" and answers with the
                        // new position. Note that in this branch the menu check runs before the
                        // review key, while in the RIGHT branch key 6 is checked first.
                        StringBuffer sb = new StringBuffer();
                        sb.append(201);
                        sb.append("&k=4");
                        BaseCanvas.getTransport().submit(sb.toString());
                        return;
                    }
                    if (cursorX > 0)
                    {
                        cursorX--;
                        refresh();
                        return;
                    }
                }
                break;

            case Canvas.RIGHT:
                {
                    if(reviewMode == 1 && vkey == Canvas.KEY_NUM6)
                    {
                        StringBuffer sb = new StringBuffer();
                        sb.append(201);
                        sb.append("&k=6");
                        BaseCanvas.getTransport().submit(sb.toString());
                        return;
                    }
                    if(state == 60)
                    {
                        menuIndex++;
                        if(menuIndex >= 3)
                            menuIndex = 0;
                        refresh();
                        return;
                    }
                    if (cursorX < gridWidth - 1)
                    {
                        cursorX++;
                        refresh();
                        return;
                    }
                }
                break;

            case Canvas.DOWN:
                {
                    if(this.state == listState)
                    {
                        if(listSelected < reviewList.size() - 1)
                        {
                            // Paging forward happens when the selection sits on the last visible
                            // row: with 12 rows, top 0 and selection 11, top becomes 12 and the
                            // selection 12.
                            if(listSelected - listTopIndex == listVisibleRows - 1)
                                listTopIndex += listVisibleRows;
                            listSelected++;
                        }
                        refresh();
                        return;
                    }
                    if(reviewMode == 1 && vkey == Canvas.KEY_NUM8)
                    {
                        StringBuffer sb = new StringBuffer();
                        sb.append(201);
                        sb.append("&k=8");
                        BaseCanvas.getTransport().submit(sb.toString());
                        return;
                    }

                    if(state == 60) return;
                    if (cursorY < gridHeight - 1)
                    {
                        cursorY++;
                        refresh();
                        return;
                    }
                }
                break;

            case Canvas.FIRE:
                {
                    if(this.state == listState)
                    {
                        if(reviewList.size() == 0) return;
                        // Sends the chosen record name and switches to selectedState; an empty
                        // list does nothing.
                        BaseCanvas.getTransport().submit("207&q=" + reviewList.elementAt(listSelected));
                        this.state = selectedState;
                        refresh();
                        return;
                    }
                    if(reviewMode == 1)
                    {
                        StringBuffer sb = new StringBuffer();
                        sb.append(201);
                        sb.append("&k=5");
                        BaseCanvas.getTransport().submit(sb.toString());
                        return;
                    }
                    if(state == 60)
                    {
                        // Scoring can be requested only from play state 102. The client then waits
                        // in state 101 for the opponent's answer.
                        if (menuIndex == 0 && previousState == 102)
                        {
                            BaseCanvas.getTransport().submit("203&req=start");
                            state = 101;
                        }
                        else if (menuIndex == 1 && previousState >= 103)
                        {
                            // Builds "x:y," for each marked group cell, scanning row by row. For
                            // example, groups tapped at (2,3) and (5,1) give "5:1,2:3,".
                            String deadPoints = "";
                            for (int i = 0; i < gridHeight; i++)
                            {
                                for (int j = 0; j < gridWidth; j++)
                                {
                                    if (markedGroups[j][i])  deadPoints = deadPoints + j + ":" + i + ",";
                                }
                            }
                            BaseCanvas.getTransport().submit("203&req=end"
                                    + "&d=" + deadPoints
                                    + "&dcolor=" + opponentColor());
                            state = 100;
                        }
                        else if(menuIndex == 2 && myIndex == currentPlayer && previousState == 102)
                        {
                            // 告诉服务器本方pass
                            BaseCanvas.getTransport().submit("202");
                            currentPlayer = nextPlayer(myIndex);
                            this.state = 102;
                        }
                        refresh();
                        return;
                    }

                    handleBoardTap(cursorX, cursorY);
                }
                break;

            default :
                {
                    // Key 1 toggles the menu, saving the current state on the way in and restoring
                    // it on the way out.
                    if (vkey == Canvas.KEY_NUM1)
                    {
                        if (this.state == 60)
                            this.state = previousState;
                        else
                        {
                            previousState = state;
                            state = 60;
                        }
                        refresh();
                        return;
                    }
                    if(vkey == Canvas.KEY_NUM3)
                    {
                        // Key 3 toggles the whole-board overview; while it is shown,
                        // handleKeyAction drops every other key.
                        diagramMode = !diagramMode;
                        refresh();
                        return;
                    }
                }
                break;
        }
    }

    /**
     * Runs canPlaceStone's trial placement for every empty cell. It returns true only when no
     * point on the board is legal.
     */
    final boolean noMovesLeft()
    {
        for (int i = 0; i < gridWidth; i++)
            for (int j = 0; j < gridHeight; j++)
                if (isValidMove(i, j))
                    return false;
        return true;
    }

    /**
     * States above 102 are scoring: a tap on a local stone flips that whole group between dead and
     * alive. In other states the tap is a move, which goes through only on the local turn at a
     * legal point and is then sent to the server.
     */
    private final void handleBoardTap(int x, int y)
    {
        if(state == 101)
            return;
        if(state > 102)
        {
            if(x < 0) return;
            // Mark dead stones
            int pColor = myColor();
            if(board[cursorX][cursorY] == pColor)
            {
                Vector group = getGroupAt(cursorX, cursorY);
                // The tapped stone is flipped here and every other stone in the group in the loop.
                // An unmarked three-stone group therefore becomes all dead with anyDead true, and
                // a second tap makes it all alive with anyDead false.
                deadStones[cursorX][cursorY] = !deadStones[cursorX][cursorY];
                boolean anyDead = false;
                for (int k = 0; k < group.size(); k++)
                {
                    Point p = (Point)group.elementAt(k);
                    if(cursorX != p.x || cursorY != p.y)
                        deadStones[p.x][p.y] = !deadStones[p.x][p.y];
                    if(deadStones[p.x][p.y])
                        anyDead = true;
                    // Clears any flag left on another stone of the group, so the group ends with a
                    // single flag at the tapped point.
                    if(markedGroups[p.x][p.y])
                        markedGroups[p.x][p.y] = false;
                }
                markedGroups[cursorX][cursorY] = anyDead;
                refresh();
            }
            else
            {
                showMessage(myIndex, 2, "错误!点目时必须", "点中自已的死子", "");
            }
        }
        else
        {
            if (myIndex != currentPlayer) return;
            if (!isValidMove(x, y)) return;

            int pColor = myColor();
            // The stone goes on the board before playStone so that findCaptures sees the filled
            // point when it counts liberties of neighbouring groups.
            board[x][y] = pColor;
            playStone(myIndex, x, y);

            int moveResult = 0;		// 0：普通，1：胜，2：和
            // isWinningMove returns false for every input, so the result sent here is 0, or 2 when
            // no legal point is left.
            if (isWinningMove(x, y, pColor)) moveResult = 1;
            else if (noMovesLeft())       moveResult = 2;

            currentPlayer = nextPlayer(myIndex);
            // Restarts the move timer except while waiting for a dialog answer (99) or in the
            // scoring states above 102.
            if(state <= 102 && state != 99) timer = moveTimeLimit;
            refresh();

            // Example: the third local move at (4,5) with two stones taken in total sends
            // "201&x=4&y=5&resultid=0&all_MoveCount=3&removed_num=2".
            StringBuffer sb = new StringBuffer();
            sb.append(201);
            sb.append("&x=");
            sb.append(x);
            sb.append("&y=");
            sb.append(y);
            sb.append("&resultid=");
            sb.append(moveResult);
            sb.append("&all_MoveCount=" + (++moveCount));
            sb.append("&removed_num=" + removedCounts[myIndex]);
            BaseCanvas.getTransport().submit(sb.toString());

            captureLog = "";
            BaseCanvas.playSoundIndex(1);

        }
    }

    /**
     * Bounds are checked before occupancy because isOccupied indexes the board without a range
     * check; the && chain stops at the first failure.
     */
    public final boolean isValidMove(int x, int y)
    {
        if (!isOffBoard(x, y) && !isOccupied(x, y))
            if (canPlaceStone(x, y))
                return true;
        return false;
    }

    /**
     * Returns true when none of the four neighbours holds a stone of the given colour and exactly
     * one of them is empty. Off-board points and opposite-colour stones count for neither.
     */
    public final boolean isKoPoint(int x, int y, int color)
    {
        Point p[] = new Point[4];

        p[0] = new Point(x, y - 1);
        p[1] = new Point(x - 1, y);
        p[2] = new Point(x + 1, y);
        p[3] = new Point(x, y + 1);

        int liberties = 0;
        for (int i = 0; i < 4; i++)
        {
            if (isInside(p[i]) && board[p[i].x][p[i].y] == -1)
                liberties++;
            else if (isInside(p[i]) && board[p[i].x][p[i].y] == color)
                return false;
        }
        if (liberties == 1)
            return true;
        return false;
    }

    // 返回true表示可以在此落子
    public final boolean canPlaceStone(int x, int y)
    {
        // Decides legality without changing the board, because every trial stone is removed before
        // returning. A point with an empty neighbour is legal at once. Otherwise the stone is
        // placed on trial, and the search checks whether any local group next to the nearest
        // opposite stone would have no liberty. If none would, the move is legal. If one would,
        // the move is legal only when it is not the ko point and it would capture an opposite
        // group.
        int myColor = myColor();
        int oppColor = opponentColor();
        Point p[] = new Point[4];

        p[0] = new Point(x, y - 1);
        p[1] = new Point(x - 1, y);
        p[2] = new Point(x + 1, y);
        p[3] = new Point(x, y + 1);

        for (int i = 0; i < 4; i++)
            if (isInside(p[i]) && board[p[i].x][p[i].y] == -1)
                return true;

        board[x][y] = myColor;
        int startX = 0, startY = 0, dist = gridWidth * gridHeight;

        // Finds the opposite stone nearest by Manhattan distance; ties keep the first one found
        // scanning column by column. With no opposite stone, the search starts from (0,0).
        for (int i = 0; i < gridWidth; i++)
            for (int j = 0; j < gridHeight; j++)
                if (board[i][j] == oppColor && Math.abs(i - x) + Math.abs(j - y) < dist)
                {
                    startX = i;
                    startY = j;
                    dist   = Math.abs(i - x) + Math.abs(j - y);
                }
        Vector ownCaptured = findCaptures(startX, startY, oppColor, false);
        board[x][y] = -1;

        if (ownCaptured == null) return true;

        // Refuses an immediate retake at the ko point recorded by playStone.
        if (koPoint != null && koPoint.x == x && koPoint.y == y) return false;

        board[x][y] = myColor;
        Vector captured = findCaptures(x, y, myColor, false);
        board[x][y] = -1;
        if (captured != null)
            return true;

        return false;
    }

    public final boolean isWinningMove(int x, int y, int color)
    {
        return false;
    }

    /**
     * True for any coordinate outside 0 to gridWidth-1 by 0 to gridHeight-1.
     */
    private final boolean isOffBoard(int x, int y)
    {
        if (x < gridWidth && x >= 0 && y < gridHeight && y >= 0)
            return false;
        else return true;
    }

    /**
     * No range check; callers test bounds first.
     */
    public final boolean isOccupied(int x, int y)
    {
        if (board[x][y] == 1 || board[x][y] == 2) return true;
        return false;
    }

    /**
     * Handles the three scoring messages. A start reply's ok value means accepted (1), refused (0)
     * or marks rejected (2); any other value is a new request from the opponent. "dp" delivers the
     * opponent's dead points for review, and "end" delivers the result to accept or refuse.
     */
    final void handleRequestMessage(QueryResponse response)
    {
        if("start".equals(response.getString("req")))
        {
            if("1".equals(response.getString("ok")))
            {
                timer = 18000;
                state = 103;
                showMessage(myIndex, 2, "选中自已的死子", "开始点目！", null);
                refresh();
            }
            else if("0".equals(response.getString("ok")))
            {
                // Back to previous state
                state = 102;
                // Shown in the opponent's banner slot, since it is the opponent who refused.
                showMessage(1 - myIndex, 1, "不同意点目！", null, null);
            }
            else if("2".equals(response.getString("ok")))
            {
                state = 103;
                showMessage(myIndex, 2, "对家不同意点目结果", "重新开始点目！", null);

                // Marks are thrown away by allocating fresh grids, so scoring restarts from an
                // unmarked board.
                pendingMarks = new boolean[gridWidth][gridHeight];
                markedGroups = new boolean[gridWidth][gridHeight];
                deadStones = new boolean[gridWidth][gridHeight];
                refresh();
            }
            else
            {
                // The dialog's answer is sent by commandAction as action 15. The client waits in
                // state 99 until then.
                showRequestDialog("请求点目", "对手请求点目，您是否同意？", "请求点目");
                state = 99;
            }
        }
        else if("dp".equals(response.getString("req")))
        {
            // d holds "x:y," entries. Each one expands to its whole group, which is marked in
            // pendingMarks. Malformed or out-of-range entries and empty cells are skipped, but a
            // non-numeric coordinate throws NumberFormatException.
            String d = response.getString("d");
            String[] pg = splitString(d, ",");		// 所有的点，每点由,分隔
            for(int i=0; i<pg.length; i++)
            {
                if(pg[i] == null || pg[i].equals("")) continue;

                String[] p = splitString(pg[i], ":");		// 每个p存放x:y的值
                if(p.length != 2) continue;
                int px = Integer.parseInt(p[0]),
                    py = Integer.parseInt(p[1]);
                if(!isInBounds(px, py)) continue;

                // Single out dead stones
                Vector group = getGroupAt(px, py);
                if(group == null) continue;
                for(int k=0; k<group.size(); k++)
                {
                    Point pb = (Point)group.elementAt(k);
                    pendingMarks[pb.x][pb.y] = true;
                }

            }
            // In state 104, drawBoardContents shows the "please check" line and the pending
            // overlay, and onTimerTick returns early.
            state = 104;
            refresh();
            try { Thread.sleep(4000);} catch(InterruptedException ie){}

        }
        else if("end".equals(response.getString("req")))
        {
            // The answer to the result dialog goes out as "203&req=result&ok=1" or "ok=0".
            state = 99;
            String r = response.getString("result");
            showRequestDialog("点目结果", r + "，您是否同意？", "点目结果");
        }
    }

    /**
     * Applies a move reported by the server for player idx. Out-of-range coordinates are ignored
     * before anything changes. Otherwise the point becomes the last-move mark, the clocks are
     * refreshed, and the stone is placed and captures are resolved through playStone.
     */
    private final void applyMoveMessage(QueryResponse response)
    {
        int idx = Integer.parseInt(response.getString("idx"));
        int mx = Integer.parseInt(response.getString("x"));
        int my = Integer.parseInt(response.getString("y"));
        if (!isInBounds(mx, my)) return;
        lastMoveX = mx;
        lastMoveY = my;
        cutTimes[0] = response.getInt("CUT0");
        cutTimes[1] = response.getInt("CUT1");

        // Local moves were already counted when they were sent, so only the other player's moves
        // are counted here.
        if(idx != myIndex) moveCount++;
        int pColor = (idx == bankerSide) ? 1 : 2;
        // The stone is written before playStone so the capture search sees the filled point.
        board[lastMoveX][lastMoveY] = pColor;

        playStone(idx, lastMoveX, lastMoveY);
        BaseCanvas.playSoundIndex(1);

        currentPlayer = nextPlayer(idx);

        timer = moveTimeLimit;
        refresh();
    }

    /**
     * Grid to pixels: with cellSize 19 and offset 12, column 3 lands at x = 69. Points pushed near
     * the edges by scrolling are skipped so stones do not cover the frame. Types other than 1 and
     * 2 draw nothing.
     */
    public final void drawStone(Graphics g, int x, int y, int type)
    {
        int tX = cellSize * x + boardOffsetX;
        int tY = cellSize * y + boardOffsetY;

        if (tX < margin - 5 || tY < margin - 5 || tX >= BaseCanvas.screenWidth - 5 || tY >= BaseCanvas.screenHeight - 5)
            return;

        // Draw stones: 1 black, 2 white
        if (type == 1) Widgets.drawImageFrame(g, stoneImage, tX - stoneImage.getHeight() / 2, tY - stoneImage.getHeight() / 2, 3, 1, 0, 0);
        if (type == 2) Widgets.drawImageFrame(g, stoneImage, tX - stoneImage.getHeight() / 2, tY - stoneImage.getHeight() / 2, 3, 1, 1, 0);

        if(state >= 103)
        {
            // A white square on black local stones and a black square on white ones, so the dead
            // marker stays visible.
            if (myColor() == 1) g.setColor(255, 255, 255);
            else if (myColor() == 2) g.setColor(0, 0, 0);
            if(deadStones[x][y]) g.fillRect(tX - 2,tY - 2, 4,4);
        }
    }

    /**
     * Draws the outcome text for states -103, -104 and -105 with a prompt line below it; any key
     * or tap then leaves through state -4.
     */
    final void drawGameResult(Graphics g)
    {
        g.setColor(255, 255, 255);
        g.setFont(Font.getDefaultFont());
        String msg = "";
        if(this.state == -103)
            msg = "恭喜，您赢了";
        if(this.state == -104)
            msg = "您输了，请加油";
        if(this.state == -105)
            msg = "平 局";
        g.drawString(msg, BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);

        g.drawString("任意键继续...", BaseCanvas.screenWidth / 2,
            g.getFont().getHeight() + 2 + BaseCanvas.screenHeight / 2,
            Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * A panel sized to the title plus 4 pixels, centred on screen. lineCount is zeroed before the
     * banners so they draw only the player slots, without message text.
     */
    final void drawMessageBox(Graphics g)
    {
        int dw = g.getFont().stringWidth(titleText) + 4,
            dh = g.getFont().getHeight() + 4;
        int dx = (BaseCanvas.screenWidth - dw) / 2,
            dy = (BaseCanvas.screenHeight - dh) / 2;

        drawPanel(g, dx, dy, dw, dh);
        g.setColor(0);
        g.drawString(titleText, dx + 2, dy + 2, Graphics.TOP | Graphics.LEFT);
        if(BaseCanvas.hasPointer)
            g.drawImage(menuIcon, buttonX, buttonY, Graphics.TOP | Graphics.LEFT);

        lineCount = 0;
        for(int i = 0; i < playerCount; i++)
            this.drawMessageBanner(g, i);
    }

    /**
     * Rows are fontHeight apart, starting at fontHeight + 2. The selected row is filled black and
     * its text drawn in the background colour. The thumb on the right is dh pixels tall and placed
     * by listSelected: a 208-pixel screen, 16-pixel font and 20 entries give dh = 188/20 = 9.
     */
    final void drawReviewList(Graphics g)
    {
        g.setColor(0xA78016);
        g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

        g.setColor(0);
        g.drawRect(1, 1, BaseCanvas.screenWidth-2, BaseCanvas.screenHeight-2);
        g.drawString(reviewMenuTitle, 2, 2,
            Graphics.TOP | Graphics.LEFT);
        g.drawLine(1, BaseCanvas.fontHeight + 2,
            BaseCanvas.screenWidth, BaseCanvas.fontHeight + 2);

        // Draw list
        int len = reviewList.size(), rows, y, dh, dx, dy;
        for(int i=listTopIndex; i<len; i++)
        {
            String name = (String)reviewList.elementAt(i);
            rows = i - listTopIndex;

            y = (BaseCanvas.fontHeight * (rows + 1)) + 2;
            if(i == listSelected)
            {
                g.fillRect(2, y, BaseCanvas.screenWidth-3, BaseCanvas.fontHeight);
                g.setColor(0xA78016);
            }
            else g.setColor(0);
            g.drawString(name, 2, y, Graphics.TOP | Graphics.LEFT);
        }

        // Draw index bar
        if(len == 0) return;
        g.setColor(0);
        g.drawLine(BaseCanvas.screenWidth - 8, BaseCanvas.fontHeight + 3,
            BaseCanvas.screenWidth - 8, BaseCanvas.screenHeight - 2);

        g.setColor(0xDDDDDD);
        g.fillRect(BaseCanvas.screenWidth - 7, BaseCanvas.fontHeight + 3,
            6, BaseCanvas.screenHeight - BaseCanvas.fontHeight - 4);
        dh = (BaseCanvas.screenHeight - BaseCanvas.fontHeight - 4) / len;
        dx = BaseCanvas.screenWidth - 7;
        dy = BaseCanvas.fontHeight + 3 + dh * listSelected;
        g.setColor(0xFFFFFF);
        g.drawRect(dx, dy, 5, dh);
        g.setColor(0xBBBBBB);
        g.fillRect(dx+1, dy+1, 4, dh-1);
    }

    /**
     * Draw precedence: record list, then overview, then the state -2 message box, then the board
     * with its overlays. Result screens draw the board background and the result text but no
     * stones.
     */
    public final void drawScreen(Graphics g)
    {
        // 打谱
        if(state == listState)
        {
            drawReviewList(g);
            return;
        }

        if(diagramMode)
        {
            drawOverview(g);
            return;
        }


        if(state == -2)
        {
            g.setColor(0xA78016);
            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            drawMessageBox(g);
            return;
        }

        // Scrolls so the cursor stays visible. On a 128-pixel width, limited = 112 and maxX = 12,
        // so cursorX 15 gives boardOffsetX = 11 - 3×9 = -16, putting column 15 at x = 119.
        int limited = BaseCanvas.screenWidth - margin - 5;
        if (boardScrolls)
        {
            int maxX = limited / cellSize;
            if (cursorX > maxX)
                boardOffsetX = margin - (cursorX - maxX) * cellSize;
            else
                boardOffsetX = margin;
            limited = BaseCanvas.screenHeight - margin - 5;
            int maxY = limited / cellSize;
            if (cursorY > maxY)
                boardOffsetY = margin - (cursorY - maxY) * cellSize;
            else
                boardOffsetY = margin;
        }

        // Paint borders and board
        if(BaseCanvas.screenHeight != 128)
            g.drawImage(boardBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        else drawGrid(g);

        g.setColor(0);

        // 19路棋盘画星位
        if(gridWidth == 19)
        {
            for(int i = 0; i < gridHeight; i++)
            {
                for(int j = 0; j < gridWidth; j++)
                {
                    if (boardOffsetX + i * cellSize + 1 < margin ||  boardOffsetY + j * cellSize + 1 < margin ||
                        boardOffsetX + i * cellSize - 1 > BaseCanvas.screenWidth - margin ||
                        boardOffsetY + j * cellSize - 1 > BaseCanvas.screenHeight - margin)
                    continue;

                    if((i == 3 || i == 9 || i == 15) && (j == 3 || j == 9 || j == 15))
                        g.fillRect(boardOffsetX + i * cellSize - 1, boardOffsetY + j * cellSize - 1, 3, 3);
                }
            }
        }

        if (state == -103 || state == -104 || this.state == -105)
        {
            drawGameResult(g);
            return;
        }

        drawBoardContents(g);


        drawDialogBanner(g);

        // Waiting notices: 100 after sending the scoring result, 101 after requesting scoring, and
        // 99 while a dialog answer is pending.
        if(this.state == 100 || state == 101 || state == 99)
        {
            String msg = "";
            if(state == 100)
                msg = "完成点目请等待对家";
            if(state == 101)
                msg = "等待对家确定点目";
            if(state == 99)
                msg = "等待对家响应";

            int tw = g.getFont().stringWidth(msg) + 4,
                th = g.getFont().getHeight() + 4;
            int tx = (BaseCanvas.screenWidth - tw) / 2;
            int ty = (BaseCanvas.screenHeight - th) / 2;

            drawPanel(g, tx, ty, tw, th);
            g.setColor(0x000000);
            g.drawString(msg, tx + 2, ty + 2, Graphics.TOP | Graphics.LEFT);
        }
        else if(state == 60) // 按键菜单
            drawMenuBar(g);
    }

    /**
     * Draws the stones, then the scroll indicators, the cursor and last-move boxes, and the status
     * text for the current state. It then adds the pointer buttons and, in review mode, the
     * toolbar, the move numbers and the annotation marks.
     */
    final void drawBoardContents(Graphics g)
    {
        for (int y = 0; y < gridHeight; y++)
            for (int x = 0; x < gridWidth; x++)
            {
                drawStone(g, x, y, board[x][y]);
            }

        if(boardScrolls)
        {
            //Draw board boundary marks
            int boardX = boardOffsetX < 0 ? 0 : margin;
            int boardY = boardOffsetY < 0 ? 0 : margin;
            g.setColor(0xFFFFFF);
            g.drawLine(boardX, BaseCanvas.screenHeight - 4, BaseCanvas.screenWidth - 3, BaseCanvas.screenHeight - 4);
            g.drawLine(boardX, BaseCanvas.screenHeight - 3, BaseCanvas.screenWidth - 3, BaseCanvas.screenHeight - 3);
            g.drawLine(BaseCanvas.screenWidth - 4, boardY, BaseCanvas.screenWidth - 4, BaseCanvas.screenHeight - 3);
            g.drawLine(BaseCanvas.screenWidth - 3, boardY, BaseCanvas.screenWidth - 3, BaseCanvas.screenHeight - 3);

            g.setColor(0xFF0000);
            g.drawRect(boardX - boardOffsetX + margin, BaseCanvas.screenHeight - 5, BaseCanvas.screenWidth / 2, 3);
            g.drawRect(BaseCanvas.screenWidth - 5, boardY - boardOffsetY + margin, 3, BaseCanvas.screenHeight / 2);
        }

        // The cursor is black when the local player is black and white otherwise; the last-move
        // box uses the opposite colour.
        g.setColor( myIndex == bankerSide ? 0x000000 : 0xFFFFFF);
        g.drawRect(boardOffsetX + cursorX * cellSize - cellSize / 2 - 1, boardOffsetY + cursorY * cellSize - cellSize / 2 - 1, cellSize + 2, cellSize + 2);
        // Skipped when no move has been recorded (-1) or when the box would begin at or left of,
        // or at or above, the screen edge.
        if (boardOffsetX +   lastMoveX * cellSize - cellSize / 2 - 1 > 0 && boardOffsetY + lastMoveY * cellSize - cellSize / 2 - 1 > 0 && lastMoveX >= 0 && lastMoveY >= 0) {
            // 标出上一手的位置
            g.setColor( myIndex == bankerSide ? 0xFFFFFF : 0x000000);
            g.drawRect(boardOffsetX +   lastMoveX * cellSize - cellSize / 2 - 1,
                       boardOffsetY + lastMoveY * cellSize - cellSize / 2 - 1, cellSize + 1, cellSize + 1);
        }

        String msg = myIndex == bankerSide ? "执黑请落子": "执白请落子";
        String turn = myIndex == currentPlayer ? msg : "等待对家落子";
        String timeText = "";
        if(timer > 0) timeText = "[" + String.valueOf(timer) + "]";

        g.setColor(0xFF0000);
        if (totalTimeLeft > 0)
        {
            // Remaining total time is totalTimeLeft minus what the player to move has used. With
            // 600 and 125 used this is 475, shown as "[7:55]"; seconds are not zero-padded, so 5
            // seconds shows as ":5".
            int remaining = totalTimeLeft - cutTimes[currentPlayer];
            int minutes = remaining / 60;
            int seconds = remaining - minutes * 60;
            if(timer%7 == 0) blinkOn = !blinkOn;
            if(blinkOn)
            {
                turn = myIndex == currentPlayer ? "我的剩余时间" : "对家剩余时间";
                timeText = "[" + String.valueOf(minutes) + ":" + String.valueOf(seconds) + "]";
            }
        }

        // Show current turn and time remaining
        if(state == 102)
        {
            g.drawString(turn + timeText + timeoutText, BaseCanvas.screenWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);

            // The bottom line alternates with blinkOn between the local and opponent capture
            // counts.
            if(blinkOn)
                g.drawString("我提子:" + removedCounts[myIndex], BaseCanvas.screenWidth / 2,
                    BaseCanvas.screenHeight - BaseCanvas.fontHeight - 3, Graphics.HCENTER | Graphics.TOP);
            else
                g.drawString("对家提子:" + removedCounts[1 - myIndex], BaseCanvas.screenWidth / 2,
                    BaseCanvas.screenHeight - BaseCanvas.fontHeight - 3, Graphics.HCENTER | Graphics.TOP);
        }

        if(state == 103)
            g.drawString("请点目", BaseCanvas.screenWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);

        if(this.state == 104)
        {
            g.drawString("对家点目完成,请检查", BaseCanvas.screenWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);
            drawPendingMarks(g);
        }

        // Draw menubar.
        if(BaseCanvas.hasPointer)
        {
            g.drawImage(menuIcon, buttonX, buttonY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(sideButtonImage, BaseCanvas.screenWidth, buttonY, Graphics.TOP | Graphics.RIGHT);

            if(reviewMode == 1)
            {
                // Draw control toolbar
                g.drawImage(reviewBarImage, (BaseCanvas.screenWidth - reviewBarImage.getWidth()) / 2,
                    BaseCanvas.screenHeight - reviewBarImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }

        // Draw comment marks
        if(reviewMode == 1)
        {
            if(this.showMoveNumbers)
            {
                int ih = numberImage.getHeight(),
                    iw = numberImage.getWidth() / 10;
                // Numbers only the stones still on the board; points emptied by captures are
                // skipped.
                for(int i=0; i<moveHistory.size(); i++)
                {
                    String pos = (String)moveHistory.elementAt(i);
                    String[] pxy = splitString(pos, ":");
                    int px = Integer.parseInt(pxy[0]),
                        py = Integer.parseInt(pxy[1]);
                    if((board[px][py] != 1) &&
                            (board[px][py] != 2))
                        continue;

                    int tx = px * cellSize + boardOffsetX,
                        ty = py * cellSize + boardOffsetY;
                    boolean hasHundreds=false,
                    hasTens=false;
                    int n = i+1;
                    // Digits come from a 10-frame strip and are centred on the stone. For 123, the
                    // 1 is drawn at tx - 1.5·iw, the 2 at tx - iw/2 and the 3 at tx + iw/2; for
                    // 45, the 4 is at tx - iw and the 5 at tx; for 7, the digit is at tx - iw/2.
                    if(n/100>0) {
                        int d = n/100;
                        Widgets.drawImageFrame(g, numberImage, tx - iw -
                            (iw/2), ty - ih/2,
                            10, 1, d, 0);
                        hasHundreds=true;
                    }
                    if(n>=10) {
                        // The tens digit is (n mod 100) / 10, so 123 gives 2.
                        int d = (n-100*(n/100) )/
                            10;
                        if(hasHundreds)
                            Widgets.drawImageFrame(g, numberImage,
                                tx -(iw/2), ty - ih/2,
                                10, 1, d, 0);
                        else
                            Widgets.drawImageFrame(g, numberImage,
                                tx - iw, ty - ih/2, 10, 1,
                                d, 0);
                        hasTens=true;
                    }
                    // The units digit is n mod 10, written out with divisions, so 123 gives 3.
                    int u = n-100*(n/100) -
                        ((n-100*(n/100) ) /
                        10)*10;
                    if(hasHundreds&&hasTens)
                        Widgets.drawImageFrame(g, numberImage,
                            tx+(iw/2), ty - ih/2, 10, 1,
                            u, 0);
                    else if(hasTens)
                        Widgets.drawImageFrame(g, numberImage, tx,
                            ty - ih/2, 10, 1, u, 0);
                    else
                        Widgets.drawImageFrame(g, numberImage,
                            tx-(iw/2), ty - ih/2, 10, 1,
                            u, 0);
                }
            }
            // Frames in the 28-frame mark strip are 0 cross, 1 triangle, 2 circle and 3 square.
            // The coordinate test uses a fixed limit of 19, whatever the board size.
            if(!crossMarks.equals("") && crossMarks.length() == 2)
            {
                int px = crossMarks.charAt(0) - 'a';
                int py = crossMarks.charAt(1) - 'a';
                if(px >= 0 && px < 19 && py >= 0 && py < 19)
                {
                    int tx = px * cellSize + boardOffsetX,
                        ty = py * cellSize + boardOffsetY;
                    Widgets.drawImageFrame(g, markImage, tx - markImage.getHeight() / 2, ty - markImage.getHeight() / 2,
                        28, 1, 0, 0);
                }
            }
            if(!triangleMarks.equals("") && triangleMarks.length() == 2)
            {
                int px = triangleMarks.charAt(0) - 'a';
                int py = triangleMarks.charAt(1) - 'a';
                if(px >= 0 && px < 19 && py >= 0 && py < 19)
                {
                    int tx = px * cellSize + boardOffsetX,
                        ty = py * cellSize + boardOffsetY;
                    Widgets.drawImageFrame(g, markImage, tx - markImage.getHeight() / 2, ty - markImage.getHeight() / 2,
                        28, 1, 1, 0);
                }
            }
            if(!circleMarks.equals("") && circleMarks.length() == 2)
            {
                int px = circleMarks.charAt(0) - 'a';
                int py = circleMarks.charAt(1) - 'a';
                if(px >= 0 && px < 19 && py >= 0 && py < 19)
                {
                    int tx = px * cellSize + boardOffsetX,
                        ty = py * cellSize + boardOffsetY;
                    Widgets.drawImageFrame(g, markImage, tx - markImage.getHeight() / 2, ty - markImage.getHeight() / 2,
                        28, 1, 2, 0);
                }
            }
            if(!squareMarks.equals("") && squareMarks.length() == 2)
            {
                int px = squareMarks.charAt(0) - 'a';
                int py = squareMarks.charAt(1) - 'a';
                if(px >= 0 && px < 19 && py >= 0 && py < 19)
                {
                    int tx = px * cellSize + boardOffsetX,
                        ty = py * cellSize + boardOffsetY;
                    Widgets.drawImageFrame(g, markImage, tx - markImage.getHeight() / 2, ty - markImage.getHeight() / 2,
                        28, 1, 3, 0);
                }
            }
            if(!labelMarks.equals(""))
            {
                String[] labels = splitString(labelMarks, ";");
                for(int j=0; j<labels.length; j++)
                {
                    // Each label takes its point from characters 0 and 1; character 2 is not read.
                    // Character 3 picks the frame, so 'a' gives frame 4 and 'b' frame 5.
                    if(labels[j].length() != 4)
                        continue;
                    int px = labels[j].charAt(0) - 'a';
                    int py = labels[j].charAt(1) - 'a';
                    int type = labels[j].charAt(3) -'a' +4;
                    if(px >= 0 && px < 19 && py >= 0 && py < 19)
                    {
                        int tx = px * cellSize + boardOffsetX,
                            ty = py * cellSize + boardOffsetY;
                        Widgets.drawImageFrame(g, markImage, tx - markImage.getHeight()/2,
                            ty - markImage.getHeight()/2, 28, 1, type, 0);
                    }

                }
            }
        }
    }

    /**
     * Paints stone frame 2 over every point in the opponent's proposed dead groups while state 104
     * is shown.
     */
    private final void drawPendingMarks(Graphics g)
    {
        for(int px=0; px<gridWidth; px++)
            for(int py=0; py<gridHeight; py++)
            {
                if(pendingMarks[px][py])
                {
                    int tX = cellSize * px + boardOffsetX,
                        tY = cellSize * py + boardOffsetY;
                    Widgets.drawImageFrame(g, stoneImage, tX - stoneImage.getHeight() / 2,
                        tY - stoneImage.getHeight() / 2, 3, 1, 2, 0);
                }
            }
    }

    /**
     * Draws the player slot for idx at the bottom for the local player and at the top for the
     * opponent. When lineCount is positive, it adds a message panel as wide as the longest of the
     * three lines plus 4, placed above the local slot or below the opponent's. A negative
     * playerVisible entry hides both.
     */
    public final void drawMessageBanner(Graphics g, int idx)
    {
        if(idx < 0) return;
        if(playerVisible[idx] < 0) return;

        int px = 0 , py = 0,
            dw = 0, dh = 0,
            mx = 0,
            my = 0;

        if(lineCount > 0)
        {
            if(line1 != null)
                dw = g.getFont().stringWidth(line1);
            if(line2 != null)
                dw = Math.max(g.getFont().stringWidth(line2), dw);
            if(line3 != null)
                dw = Math.max(g.getFont().stringWidth(line3), dw);
            dw += 4;

            dh = g.getFont().getHeight() * lineCount + 4;
        }

        if(idx == myIndex)
        {
            px = (BaseCanvas.screenWidth - cardWidth / 8) / 2;
            py = BaseCanvas.screenHeight - cardHeight - 2;
            mx = (BaseCanvas.screenWidth - dw) / 2;
            my = py - dh;
        }
        else
        {
            px = (BaseCanvas.screenWidth - cardWidth / 8) / 2;
            py = 0;
            mx = (BaseCanvas.screenWidth - dw) / 2;
            my = 0 + cardHeight + 2;
        }
        drawPlayerSlot(g, idx, px, py);

        // To draw message box ...
        if(lineCount <= 0) return;

        drawPanel(g, mx, my, dw, dh);

        g.setColor(0x000000);
        mx += 2;
        my += 2;
        if(lineCount > 0 && line1 != null)
        {
            g.drawString(line1, mx, my, Graphics.TOP | Graphics.LEFT);
            my += g.getFont().getHeight();
        }
        if(lineCount > 1 && line2 != null)
        {
            g.drawString(line2, mx, my, Graphics.TOP | Graphics.LEFT);
            my += g.getFont().getHeight();
        }
        if(lineCount > 2 && line3 != null)
            g.drawString(line3, mx, my, Graphics.TOP | Graphics.LEFT);
    }

	public final void onPointerPressed(int x, int y) {
		if(state == -103 || state == -104 || state == -105) {
			state = -4; // 结束游戏
			BaseCanvas.playSoundIndex(6);
			refresh();

		} else if(state == this.listState) {
			// Row under the tap: with a 16-pixel font, y = 40 gives 38/16 - 1 = 1, the second
			// visible row. A first tap selects the row, and a tap on the already selected row
			// opens it.
			int selected = (y - 2) / BaseCanvas.fontHeight - 1;
			int len = reviewList.size();
			if(len == 0) return;
			if(x > BaseCanvas.screenWidth - 7) // Scrollbar
			{
				// A tap on the scrollbar jumps to the page holding that position. With dh 9, a
				// 16-pixel font and y = 64, the index is (64-20)/9 = 4, which rounds down to page
				// start 0 when 12 rows fit.
				int dh = (BaseCanvas.screenHeight - BaseCanvas.fontHeight - 4) / len;
				listTopIndex = ((y - BaseCanvas.fontHeight - 4) / dh);
				listTopIndex = (listTopIndex / listVisibleRows) * listVisibleRows;
				listSelected = listTopIndex;
			} else if(listSelected == listTopIndex + selected) {
				BaseCanvas.getTransport().submit("207&q=" + reviewList.elementAt(listSelected));
				this.state = selectedState;
			} else if(selected >= 0) {
				if(listTopIndex + selected < len)
					listSelected = listTopIndex + selected;
			}
			refresh();
		} else if(state < 102 && state != -2 || !Widgets.isInside(x, y, buttonX, buttonY, buttonWidth, buttonHeight)) {
			// The right-hand button toggles the menu the same way key 1 does.
			if(state >= 60 && Widgets.isInside(x, y, BaseCanvas.screenWidth - buttonWidth, buttonY, buttonWidth, buttonHeight)) 	{
				if(state == 60)
					state = previousState;
				else {
					previousState = state;
					state = 60;
				}
				refresh();
			} else {
				if(state == 60) {
					// Tabs are hit-tested left to right from a centred origin. A hit selects the
					// tab and runs the FIRE branch of handleKeyAction, so taps and keys share one
					// menu path.
					int tw = BaseCanvas.defaultFont.stringWidth("请求点目完成点目pass");
					int th = BaseCanvas.defaultFont.getHeight();
					int tx = (BaseCanvas.screenWidth - tw) / 2;
					int ty = BaseCanvas.screenHeight / 2;

					int tabx = 0;
					for(int it = 0 ; it < 3; it++) {
						if(Widgets.isInside(x, y, tx + tabx, ty, tabWidths[it], th)) {
							menuIndex = it;
							handleKeyAction(Canvas.KEY_NUM5, Canvas.FIRE);
							return;
						}
						tabx += tabWidths[it];
					}
				}

				if(state >= 102) {
					// Adding half a cell before dividing snaps to the nearest intersection. With
					// cellSize 19 and offset 12, x = 80 gives (80 + 9 - 12)/19 = 4. Java division
					// truncates toward zero, so small negative values still map to 0.
					int tx = x + (cellSize / 2) - boardOffsetX;
					int ty = y + (cellSize / 2) - boardOffsetY;

					tx /= cellSize;
					ty /= cellSize;
					cursorX = tx;
					cursorY = ty;
					if(cursorX < gridWidth && cursorX >= 0 && cursorY < gridHeight && cursorY >= 0)
						handleBoardTap(cursorX, cursorY);

					// Control toolbar
					if(reviewMode == 1 && x > ((BaseCanvas.screenWidth - reviewBarImage.getWidth()) / 2) && y > BaseCanvas.screenHeight - reviewBarImage.getHeight()) {
						// Five equal slots on the toolbar send the same requests as keys 8, 4, 5
						// and 6; the fifth toggles move numbers like key 2.
						int dw = reviewBarImage.getWidth() / 5;
						int idx = x - (BaseCanvas.screenWidth - reviewBarImage.getWidth()) / 2;
						idx /= dw;
						if(idx == 0) {
							StringBuffer sb = new StringBuffer();

							sb.append(201);
							sb.append("&k=8");
							BaseCanvas.getTransport().submit(sb.toString());
						} else if(idx == 1) {
							StringBuffer sb = new StringBuffer();
							sb.append(201);
							sb.append("&k=4");
							BaseCanvas.getTransport().submit(sb.toString());
						} else if(idx == 2) {
							StringBuffer sb = new StringBuffer();
							sb.append(201);
							sb.append("&k=5");
							BaseCanvas.getTransport().submit(sb.toString());
						} else if(idx == 3) {
							StringBuffer sb = new StringBuffer();
							sb.append(201);
							sb.append("&k=6");
							BaseCanvas.getTransport().submit(sb.toString());
						} else if(idx == 4) {
							showMoveNumbers = !showMoveNumbers;
							refresh();
						}
					}
				}
				return;
			}
		} else
			onExitButton();
	}

    /**
     * Draws the banner only while a positive state, a target player and a running dialogTimer are
     * all set.
     */
    final void drawDialogBanner(Graphics g)
	{
		if(state <= 0) return;
		if(dialogTarget < 0) return;
		if(dialogTimer<= 0) return;

		drawMessageBanner(g, dialogTarget);
	}

    /**
     * First counts down the message banner; showMessage starts it at 3 ticks. When the move timer
     * reaches 0 in play state 102, the opponent's timeout only updates the text, while the local
     * player's timeout is counted until maxTimeouts is reached, after which "18&req=1" is sent
     * instead. With maxTimeouts 2, the first two zeros show counts 1 and 2, and the third sends
     * the request.
     */
    public final void onTimerTick()
	{
		if(state > 0 && dialogTarget >= 0)
			if(dialogTimer > 0) dialogTimer--;
		// State 104, and a timer set negative by handleMoveResult, stop the clocks entirely.
		if(state == 104 || timer < 0) return;
		if(timer <= 0)
		{
			if(state != 102)
				return;
			if(myIndex != currentPlayer)
				timeoutText = "[对家超时" + (timeoutCount + 1) + "次]";
			else if(timeoutCount >= maxTimeouts)
			{
				// Inform the server that I have timed out
				BaseCanvas.getTransport().submit("18&req=1");
				return;
			}
			else
				timeoutText = "[超时" + (timeoutCount + 1) + "次]";
			timer = moveTimeLimit;
			timeoutCount++;
		}

		// Charges one unit of the total clock to the player whose turn it is; both branches update
		// the same entry.
		if(totalTimeLeft > 0)
		{
			if(myIndex == currentPlayer)
				cutTimes[myIndex] ++;
			else
				cutTimes[currentPlayer]++;
		}

		refresh();
	}

    public final boolean isInside(Point p)
    {
        if (p.x < gridWidth && p.x >= 0 && p.y < gridHeight && p.y >= 0)
            return true;
        else return false;
    }

    public final boolean isInBounds (int x, int y)
    {
        if (x < gridWidth && x >= 0 && y < gridHeight && y >= 0)
            return true;
        else return false;
    }

    /**
     * A recursive search over same-coloured stones that returns true as soon as any stone touches
     * an empty point. When it returns false, visited holds exactly the group, which findCaptures
     * reads back. Callers clear visited first, because a stone already visited returns true.
     * Recursion depth grows with group size.
     */
    public final boolean hasLiberties (int[][] board, Point p)
    {
        if (visited[p.x][p.y]) return true;
        visited[p.x][p.y] = true;

        Point ll[] = new Point[4];

        ll[0] = new Point(p.x, p.y - 1);
        ll[1] = new Point(p.x - 1, p.y);
        ll[2] = new Point(p.x + 1, p.y);
        ll[3] = new Point(p.x, p.y + 1);

        for (int i = 0; i < 4; i++) // 东南西北是否有空点
        {
            if (isInside(ll[i]) && board[ll[i].x][ll[i].y] == -1)
                return true;
        }
        for (int i = 0; i < 4; i++)
            if (isInside(ll[i])	&& !visited[ll[i].x][ll[i].y]
                    && board[ll[i].x][ll[i].y] == board[p.x][p.y]
                    && (hasLiberties(board, ll[i])
                    ))
                return true;
        return false;
    }

    public final int myColor()
    {
        return (myIndex == bankerSide ? 1 : 2);
    }

    public final int opponentColor()
    {
        return (myIndex != bankerSide ? 1 : 2);
    }

    // 清除visited标记
    public final void clearVisited()
    {
        // Must run before every search that uses visited, because flags left from one search would
        // cut the next one short.
        for (int k = 0; k < gridWidth; k++)
            for (int m = 0; m < gridHeight; m++)
                if (visited[k][m]) visited[k][m] = false;
    }

    public final void noteCell(int x, int y)
    {
        new Point(x, y);
    }

    /**
     * For each of the four neighbours that holds a stone of a different colour than color, tests
     * that stone's group for liberties. Every stone of a group with none is collected, logged to
     * captureLog and, when removeStones is set, cleared from the board. Returns null when nothing
     * is collected. Example: black at (1,0) next to a lone white (0,0) whose other neighbour (0,1)
     * is black collects [(0,0)].
     */
    public final Vector findCaptures(int startX, int startY, int color, boolean removeStones)
    {
        Point ll[] = new Point[4];
        ll[0] = new Point(startX, startY - 1);
        ll[1] = new Point(startX - 1, startY);
        ll[2] = new Point(startX + 1, startY);
        ll[3] = new Point(startX, startY + 1);
        Vector captured = new Vector();
        for (int i = 0; i < 4; i++)
        {
			// Cleared per neighbour so each group's visited flags come only from its own search.
			clearVisited();
            if (isInside(ll[i]) && board[ll[i].x][ll[i].y] != -1 &&board[ll[i].x][ll[i].y] != color)
            {
                if (!hasLiberties(board, ll[i]))
                {
                    for (int x = 0; x < gridWidth; x++)
                        for (int y = 0; y < gridHeight; y++)
                        {
                            if (visited[x][y])
                            {
                                Point p = new Point(x, y);
                                // Skips points that Vector.contains already finds, so a group
                                // touching the new stone on two sides is not counted twice.
                                if (!captured.contains(p))
                                {
                                    captured.addElement(p);
                                    captureLog = captureLog + x + ":" + y + ",";
                                }
                                if (removeStones)
                                {
                                    board[x][y] = -1;
                                    noteCell(x, y);
                                }
                            }
                        }
                }
            }
        }
        if (captured.size() > 0)
            return captured;
        else return null;
    }

 public final void removeCaptured(Vector points)
 {
     if (points == null) return;
     for (int i = 0; i < points.size(); i++)
     {
         Point p = (Point)points.elementAt(i);
         // Empties each listed point and leaves other cells as they are.
         clearCell(p.x, p.y);
     }
 }

     public final void clearCell(int x, int y)
     {
         board[x][y] = -1;
         new Point(x, y);
     }

     /**
      * Resolves captures for a stone already written at (x,y) by player idx, records them in
      * captureHistory and adds them to idx's capture count. It also resets the timeout count and
      * recomputes the ko point.
      */
     public final synchronized void playStone(int idx, int x, int y)
     {
         timeoutText = "";
         timeoutCount = 0;

         int color = (idx == bankerSide) ? 1 : 2;
         Vector captured = findCaptures(x, y, color, true);
         captureHistory.addElement(captured);
         removeCaptured(captured);
         koPoint = null;

         if(captured != null)
         {
             removedCounts[idx] += captured.size();
             // Look for simple Ko
             if (captured.size() == 1 && idx != myIndex)
             {
                 Point p = (Point)captured.firstElement();
                 if (isKoPoint(x, y, color)) koPoint = p;
             }
         }
     }

     /**
      * Floods from (x,y) through stones of the same colour and returns every cell it reached, or
      * null for an empty starting point. It overwrites visited.
      */
     public final Vector getGroupAt(int x, int y)
     {
         if(board[x][y] == -1) return null;
         clearVisited();
         markGroup((byte)x, (byte)y, board[x][y]);

         Vector group = new Vector();
         for(int i=0; i< gridWidth; i++)
             for(int j=0; j<gridHeight; j++)
             {
                 if(visited[i][j] && board[i][j] != -1)
                 {
                     noteCell(i, j);
                     group.addElement(new Point(i, j));
                 }
             }

         if (group.size() > 0)
             return group;
         else

             return null;
     }

    /**
     * Sets the banner for player idx with up to three lines. dialogTimer 3 keeps it on screen for
     * three onTimerTick calls.
     */
    public final void showMessage(int idx, int lines, String l1, String l2, String l3)
    {
        lineCount = lines;
        line1 = l1;
        line2 = l2;
        line3 = l3;
        dialogTarget = idx;
        dialogTimer = 3;
        refresh();
    }

    public final void showRequestDialog(String title, String content, String name)
    {
        // The name picks the reply action, 15 for a scoring request and 16 for a scoring result;
        // any other name shows nothing.
        if(name.equals("请求点目"))
            showDialog(title, "确认", "取消", content, 15);
        else if(name.equals("点目结果"))
            showDialog(title, "确认", "取消", content, 16);
    }

    public final boolean commandIsReady()
    {
        return true;
    }

     public final void handleServerMessage(QueryResponse response)
     {
         // Routes each server reply by status: 25 full restore, 201 move, 202 pass, 203 scoring,
         // 205 game result and 207 record list. Status 204 and any unknown status are ignored.
         switch (response.getStatus()) {
             case 25:
                 restoreGameState(response);
                 break;

             case 201:	// 落子
                 applyMoveMessage(response);
                 break;

             case 202:	// pass
                 handlePass(response);
                 break;

             case 203:	// 点目请求
                 handleRequestMessage(response);
                 break;

             case 204:
                 break;

             case 205:	// 对局结果
                 handleMoveResult(response);
                 break;

             case 207:	// 打谱列表
                 {
                     // A new list replaces the old entries, returns to the list screen and selects
                     // the first entry.
                     String list = response.getString("c");
                     if(!list.equals(""))
                     {
                         splitInto(reviewList, list, ";");
                     }
                     state = listState;
                     listSelected = 0;
                     refresh();
                 }
                 break;

             default:
                 break;
         }
     }

 private final void restoreGameState(QueryResponse response)
 {
     // Resynchronises a game in progress: size and limits first, so initBoardState allocates the
     // right grids, then clocks, capture counts, state, turn and local index from the server. The
     // state set to 102 just after is overwritten by CurClientState.
     int w = response.getInt("X");
     int h = response.getInt("Y");
     if (w > 0 && h > 0)
     {
         gridWidth  = w;
         gridHeight = h;
     }
     int wt = response.getInt("dwt");
     if (wt > 0) maxTimeouts = wt;

     initBoardState();

     moveCount    = response.getInt("all_MoveCount");
     moveTimeLimit = response.getInt("ChuPaiMaxDelay");
     bankerSide   = Integer.parseInt(response.getString("zhuang"));
     currentPlayer = bankerSide;
     Integer.parseInt(response.getString("curstageno"));

     state = 102;
     timer = response.getInt("ChuPaiLeftTime");
     cursorX = response.getInt("curX");
     cursorY = response.getInt("curY");
     if (!isInBounds(cursorX, cursorY))
     {
         cursorX = gridWidth / 2;
         cursorY = gridHeight / 2;
     }

     cutTimes[0] = response.getInt("CUT0");
     cutTimes[1] = response.getInt("CUT1");
     totalTimeLeft = response.getInt("ChuPaiMaxDelayTotal");
     removedCounts[0] = response.getInt("removed_num0");
     removedCounts[1] = response.getInt("removed_num1");

     state = response.getInt("CurClientState");
     currentPlayer = response.getInt("CurwhosTurn");
     myIndex = response.getInt("myTurn");

     // Stones come as "x:y:colour;" entries: "3:3:1;15:15:2" places black at (3,3) and white at
     // (15,15) and records "3:3" and "15:15" in moveHistory. Short or out-of-range entries are
     // skipped.
     String l = response.getString("l");
     String[] pl = splitString(l, ";");
     moveHistory.removeAllElements();
     for(int i=0; i<pl.length; i++)
     {
         String[] pe = splitString(pl[i], ":");
         if(pe.length < 3) continue;
         int px = Integer.parseInt(pe[0]),
             py = Integer.parseInt(pe[1]);
         if(!isInBounds(px, py)) continue;
         board[px][py] = Integer.parseInt(pe[2]);
         moveHistory.addElement(pe[0] + ":" + pe[1]);
     }

     reviewMode = response.getInt("dp");
     if(reviewMode == 1)
     {
         // Load up the initial markers
         crossMarks = response.getString("MA");
         triangleMarks = response.getString("TR");
         circleMarks = response.getString("CR");
         squareMarks = response.getString("SQ");
         labelMarks = response.getString("LB");
         BaseCanvas.playSoundIndex(1);
     }
     refresh();
 }

     private final void handleMoveResult(QueryResponse response)
     {
         // Result 1 is a win for player idx and 2 a draw. Setting timer to -1 makes onTimerTick
         // return before it touches the clocks.
         int idx = Integer.parseInt(response.getString("idx"));
         int moveResult = Integer.parseInt(response.getString("resultid"));
         currentPlayer = -1;

         applyServerState(response);

         BaseCanvas.playSoundIndex(4);
         if (moveResult == 1)
         {
             if (myIndex == idx) state = -103;
             else state = -104;
         }
         else if (moveResult == 2)
             state = -105;
         timer = -1;
         refresh();
     }

    // 分割"a,b,c,d"为a b c d
	public static final String[] splitString(String s, String sep)
	{
		// Returns the pieces as an array. Empty pieces are dropped by splitInto, so "a,,b" gives
		// two elements.
		Vector v = new Vector();
		splitInto(v, s, sep);

		String []res = new String[v.size()];
		v.copyInto(res);
		return res;
	}

	/**
	 * Clears pool, then adds each non-empty piece between separators in order; a null or empty
	 * input leaves pool empty. "1:2,3:4," split on "," yields "1:2" and "3:4", and a trailing
	 * separator adds nothing.
	 */
	public static final void splitInto(Vector pool, String s, String sep)
	{
		pool.removeAllElements();
		if(s == null || s.length() == 0)
		{
			return;
		}

		int sl = sep.length();
		int cur = 0, prev = 0;

		while (cur < s.length())
		{
			cur = s.indexOf(sep, prev);
			if(cur != -1)
			{
				// A separator at index 0 adds nothing, since the piece before it is empty.
				if(cur > 0)
				{
					String tmp = s.substring(prev, cur);
					if(tmp.length() > 0)
						pool.addElement(tmp);
				}
				prev = cur + sl;
			}
			else // 将最后一个分隔符后面的部分提取出来
			{
				String tmp = s.substring(prev);
				if(tmp.length() > 0)
					pool.addElement(tmp);
				break;
			}
		}
	}

 /**
  * Moves the turn to the player after idx, restarts the move timer and shows "pass!" in the
  * opponent's banner slot.
  */
 private final void handlePass(QueryResponse response)
 {
     int idx = Integer.parseInt(response.getString("idx"));
     currentPlayer = nextPlayer(idx);
     timer = moveTimeLimit;

     showMessage(1 - myIndex, 1, "pass！", null, null);
     refresh();
 }

    /* Draw the menubar */
     private final void drawMenuBar(Graphics g)
     {
         // Lays the three tabs side by side in the centre of the screen with an arrow above the
         // selected one. Each tab is clipped from menuImage: item 1 is drawn from the disabled
         // left half unless the saved state is 103 or 104, and items 0 and 2 unless it is 102. The
         // full clip is restored after each tab.
         int dw = tabWidths[0] + tabWidths[1] + tabWidths[2];
         int dx = (BaseCanvas.screenWidth - dw) / 2,
             dy = (BaseCanvas.screenHeight - menuHeight) / 2;

         int curw = 0;
         for(int i=0; i<3; i++)
         {
             // Highlight current menuItem
             if(i == menuIndex)
                 g.drawImage(arrowImage, dx + curw + tabWidths[i] / 2 - arrowImage.getWidth() / 2, dy - arrowImage.getHeight() - 2,
                 Graphics.TOP | Graphics.LEFT);
             g.setClip(dx + curw, dy, tabWidths[i], menuHeight);
             // 不可用的菜单项画图片左半部分（灰色）
             if(previousState != 103 && previousState != 104 && i == 1)
                 g.drawImage(menuImage, dx - dw, dy, Graphics.TOP | Graphics.LEFT);
             else if(previousState != 102 && (i == 0 || i == 2))
                 g.drawImage(menuImage, dx - dw, dy, Graphics.TOP | Graphics.LEFT);
             else
                 g.drawImage(menuImage, dx, dy, Graphics.TOP | Graphics.LEFT);
             g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
             curw += tabWidths[i];
         }
     }

    // 从(px, py)出发，标记同色子连成的块
    private final void markGroup(byte px, byte py, int color)
    {
        // An iterative flood fill with a Vector as a stack. Cells are marked visited when pushed,
        // so no cell enters the stack twice and the search ends after each stone of the group has
        // been popped once.
        Vector pg = new Vector();
        pg.addElement(new Point(px, py));

        while(!pg.isEmpty())
        {
            // Remove point from the stack
            Point pcur = (Point)pg.lastElement();
            pg.removeElementAt(pg.size() - 1);
            visited[pcur.x][pcur.y] = true;

            // Mark north, south, west, east neighbors
            if(isInBounds(pcur.x, pcur.y - 1) && !visited[pcur.x][pcur.y-1] &&          // north
               board[pcur.x][pcur.y-1] == color)
            {
                visited[pcur.x][pcur.y - 1] = true;
                pg.addElement(new Point(pcur.x, pcur.y - 1));
            }

            if(isInBounds(pcur.x, pcur.y + 1) && !visited[pcur.x][pcur.y+1] &&          // south
               board[pcur.x][pcur.y+1] == color)
            {
                visited[pcur.x][pcur.y + 1] = true;
                pg.addElement(new Point(pcur.x, pcur.y + 1));
            }

            if(isInBounds(pcur.x - 1, pcur.y) && !visited[pcur.x-1][pcur.y] &&          // west
               board[pcur.x-1][pcur.y] == color)
            {
                visited[pcur.x - 1][pcur.y] = true;
                pg.addElement(new Point(pcur.x - 1, pcur.y));
            }

            if(isInBounds(pcur.x + 1, pcur.y) && !visited[pcur.x+1][pcur.y] &&          // east
               board[pcur.x+1][pcur.y] == color)
            {
                visited[pcur.x + 1][pcur.y] = true;
                pg.addElement(new Point(pcur.x + 1, pcur.y));
            }
        }
    }

    // Draw board overview diagram
    private final void drawOverview(Graphics g)
    {
        // Clear screen
        g.setColor(0xA78016);
        // Scales the whole board to fit the smaller screen side. On 176×208 with 19 lines,
        // cellSide = 176/19 = 9, the half side is 4 and dx = (176 - 171)/2 = 2. Grid squares join
        // the stone centres, and stones are filled circles.
        g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

        int minDim = (BaseCanvas.screenWidth > BaseCanvas.screenHeight ? BaseCanvas.screenHeight : BaseCanvas.screenWidth);
        int cellSide = minDim / gridWidth;
        int halfSide = cellSide / 2;
        int dx = (BaseCanvas.screenWidth - cellSide * gridWidth) / 2,
            dy = (BaseCanvas.screenHeight - cellSide * gridWidth) / 2;

        for(int i=0; i<gridWidth; i++)
            for(int j=0; j<gridHeight; j++)
            {
                // Draw board grids
                if(i + 1 < gridWidth && j + 1 < gridHeight)
                {
                    g.setColor(0);
                    g.drawRect(dx + halfSide + i * cellSide,
                        dy + halfSide + j * cellSide,
                        cellSide, cellSide);
                }

                if(board[i][j] == 1)
                {
                    g.setColor(0, 0, 0);
                    g.fillArc(dx + i * cellSide, dy + j * cellSide,
                        cellSide, cellSide, 0, 360);
                }
                if(board[i][j] == 2)
                {
                    g.setColor(255, 255, 255);
                    g.fillArc(dx + i * cellSide, dy + j * cellSide,
                        cellSide, cellSide, 0, 360);
                }
            }
    }

    public final void showDialog(String title, String left, String right,
        String text, int action)
    {
        // 已经有对话框时不再弹出
        if(MM.display.getCurrent().getClass().getName().indexOf("Form") > -1)
            return;

        dialogAction = action;
        Form f = new Form(title);
        f.append(new StringItem(null, text));
        if(left != null)
            f.addCommand(new Command(left, Command.OK, 1));
        if(right != null)
            f.addCommand(new Command(right, Command.BACK, 1));
        f.setCommandListener(this);
        MM.display.setCurrent(f);
    }

    public final void commandAction(Command c, Displayable d)
    {
        int cmdType = c.getCommandType();
        // Sends the scoring-request answer; OK maps to "1", anything else to "0". On acceptance
        // the timer is also raised.
        if(dialogAction == 0x0f)	// 请求点目
        {
            BaseCanvas.getTransport().submit("203&req=start" +
                "&ok=" + (cmdType == Command.OK ? "1" : "0"));
            if(cmdType == Command.OK)
            timer = 180 * 100;
        }
        else if(dialogAction == 0x10)	// 点目结果
        {
            BaseCanvas.getTransport().submit("203&req=result" +
                "&ok=" + (cmdType == Command.OK ? "1" : "0"));
        }
        // Runs for every command, so the dialog closes whichever button was chosen.
        closeDialog(true);
    }

    public final void releaseResources()
    {
        // Drops the image and game references at shutdown; resetGame and initBoardState must run
        // again before the board is used.
        sideButtonImage = null;

        stoneImage = null;
        boardBuffer = null;
        captureHistory = null;
        removedCounts = null;
    }

    // 画棋盘背景到boardBuffer
    public void buildBoardBuffer()
	{
        // Paints the wooden background, a four-pixel bevel and one square per cell between
        // adjacent intersections. Squares that would reach within 5 pixels of the right or bottom
        // edge are skipped, so the grid stops short of the frame.
        Graphics g = boardBuffer.getGraphics();
        g.setColor(0xA78016);
		g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

		g.setColor(0xD2BE82);
		g.drawRect(0, 0, BaseCanvas.screenWidth-1, BaseCanvas.screenHeight-1);
		g.setColor(0xA99273);
		g.drawRect(1, 1, BaseCanvas.screenWidth-3, BaseCanvas.screenHeight-3);
		g.setColor(0xEEC585);
		g.drawRect(2, 2, BaseCanvas.screenWidth-5, BaseCanvas.screenHeight-5);
		g.setColor(0xEEC585);
		g.drawRect(3, 3, BaseCanvas.screenWidth-7, BaseCanvas.screenHeight-7);
		for(int i=0; i<gridHeight; i++)
			for(int j=0; j<gridWidth; j++)
			{
				int iX = i * cellSize + boardOffsetX;
				int iY = j * cellSize + boardOffsetY;

                if (iX + cellSize > BaseCanvas.screenWidth - 5 || iY + cellSize > BaseCanvas.screenHeight - 5)
					continue;

                if(i < gridWidth-1 && j < gridHeight-1)
                {
                    g.setColor(0,0,0);
                    g.drawRect(iX, iY, cellSize, cellSize);
                }
			}
	}
    public final void drawGrid(Graphics g)
    {
        // Used on 128-pixel-high screens instead of the buffer; its lines are laid from margin.
        // With a 128×128 screen, cellSize 9 and margin 11, (128 - 16)/9 = 12 cells fit, capped at
        // gridWidth - 1, so a 9×9 board draws 9 lines each way.
        g.setColor(0xA78016);
        g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

        g.setColor(0xD2BE82);
        g.drawRect(0, 0, BaseCanvas.screenWidth-1, BaseCanvas.screenHeight-1);
        g.setColor(0xA99273);
        g.drawRect(1, 1, BaseCanvas.screenWidth-3, BaseCanvas.screenHeight-3);
        g.setColor(0xEEC585);
        g.drawRect(2, 2, BaseCanvas.screenWidth-5, BaseCanvas.screenHeight-5);
        g.setColor(0xEEC585);
        g.drawRect(3, 3, BaseCanvas.screenWidth-7, BaseCanvas.screenHeight-7);

		g.setColor(0);
        int maxSize = BaseCanvas.screenWidth;
		if(BaseCanvas.screenHeight < BaseCanvas.screenWidth)
			maxSize = BaseCanvas.screenHeight;
		int maxCellWidth = (maxSize - margin - 5) / cellSize;
		if(maxCellWidth >= gridWidth - 1)
			maxCellWidth = gridWidth - 1;

		// Draw horizontal lines
		for(int i=0; i<=maxCellWidth; i++)
			g.drawLine(margin, margin + i * cellSize,
				margin + maxCellWidth * cellSize, margin + i * cellSize);
		// Draw vertical lines
		for(int i=0; i<=maxCellWidth; i++)
			g.drawLine(margin + i * cellSize, margin,
				margin + i * cellSize, margin + maxCellWidth * cellSize);
    }
}
