/*
 * Checks Go rules on a GoBoardCanvas without a network. Each test gets a fresh 9 by 9 board and
 * feeds moves to handleServerMessage as 201 messages, then asks isOccupied, isValidMove,
 * removedCounts and deadStones. Seat 0 plays black and seat 1 white. Across these tests
 * removedCounts[i] is the number of stones seat i has taken.
 */
package game.geom;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.BaseCanvas;
import app.QueryResponse;
import testing.Client;

/** The Go rules the table rests on: stones arrive as the server's 201 moves; I am seat 0, black. */
public class GoRulesTest {
    /**
     * Replaced before every test by newBoard, so no stones carry over.
     */
    static GoBoardCanvas go;

    @BeforeClass
    public static void boot() throws Exception {
        Client.boot();
    }

    @Before
    public void newBoard() {
        go = new GoBoardCanvas();
        go.resetGame();
        go.loadStartState(new QueryResponse("211&X=9&Y=9&zhuang=0&curstageno=0&ChuPaiMaxDelay=60"));
    }

    /**
     * Builds the message from seat, x and y; for example play(1, 0, 0) sends "201&idx=1&x=0&y=0".
     */
    static void play(int seat, int x, int y) {
        go.handleServerMessage(new QueryResponse("201&idx=" + seat + "&x=" + x + "&y=" + y));
    }

    @Test
    public void aCaptureRemovesTheGroupAndCountsEachStoneOnce() {
        play(1, 0, 0);
        play(1, 1, 0);
        play(1, 0, 1);
        play(0, 2, 0);
        play(0, 0, 2);
        // White's group 0,0 1,0 0,1 has 1,1 as its only liberty. The stone touches two of its
        // stones, and the count must still be 3, not one per touching stone.
        play(0, 1, 1); // touches two stones of the same group
        assertFalse(go.isOccupied(0, 0) || go.isOccupied(1, 0) || go.isOccupied(0, 1));
        assertEquals(3, go.removedCounts[0]);
        assertEquals(0, go.removedCounts[1]);
    }

    @Test
    public void koRetakeIsRefusedUntilAMoveElsewhere() {
        play(0, 2, 0);
        play(0, 3, 1);
        play(0, 2, 2);
        play(1, 1, 0);
        play(1, 0, 1);
        play(1, 1, 2);
        play(0, 1, 1);
        // Black's 1,1 is then surrounded on all four sides and removed, while white's 2,1 keeps
        // only 1,1 as a liberty, so an immediate retake would repeat the position.
        play(1, 2, 1); // takes the black stone at 1,1
        assertFalse(go.isOccupied(1, 1));
        assertFalse("retaking at once is refused", go.isValidMove(1, 1));
        play(0, 8, 8);
        play(1, 8, 0);
        assertTrue("after moves elsewhere the retake is allowed", go.isValidMove(1, 1));
    }

    @Test
    public void suicideIsRefusedUnlessTheStoneCaptures() {
        play(1, 1, 0);
        play(1, 0, 1);
        assertFalse(go.isValidMove(0, 0));
        play(0, 2, 0);
        play(0, 1, 1); // now the white stone at 1,0 has only 0,0 left
        assertTrue(go.isValidMove(0, 0));
    }

    @Test
    public void scoringMarksTheTappedGroupOnly() {
        play(0, 2, 2);
        play(0, 2, 3);
        play(0, 6, 6);
        // Sets the state directly, skipping the scoring request, so that FIRE at the cursor marks
        // a group.
        go.state = 103;
        go.cursorX = 2;
        go.cursorY = 2;
        go.handleKeyAction(Canvas.KEY_NUM5, Canvas.FIRE);
        assertTrue(go.deadStones[2][2] && go.deadStones[2][3]);
        assertFalse("another group", go.deadStones[6][6]);
        assertFalse("an empty point", go.deadStones[4][4]);
    }

    @Test
    public void anEmptyReviewListIsDrawnTappedAndChosenSafely() {
        go.loadStartState(new QueryResponse("211&X=19&Y=19&zhuang=0&curstageno=0&ChuPaiMaxDelay=60&dp=1&c="));
        // dp=1 with an empty c list yields state 300. The draw, the taps and FIRE below must
        // neither throw nor leave that state.
        assertEquals(300, go.state);
        go.drawScreen(Image.createImage(240, 320).getGraphics());
        go.onPointerPressed(238, 100); // the scroll bar
        go.onPointerPressed(100, BaseCanvas.fontHeight + 4); // the first row
        go.handleKeyAction(Canvas.KEY_NUM5, Canvas.FIRE);
        assertEquals(300, go.state);
    }

    @Test
    public void aBoardThatFitsIsCentredAfterALargeOne() {
        go.loadStartState(new QueryResponse("211&X=29&Y=29&zhuang=0&curstageno=0&ChuPaiMaxDelay=60"));
        // boardOffsetX and boardOffsetY are static, so the 29 by 29 load sets them first and the 9
        // by 9 load must replace them.
        go.loadStartState(new QueryResponse("211&X=9&Y=9&zhuang=0&curstageno=0&ChuPaiMaxDelay=60"));
        int x = GoBoardCanvas.boardOffsetX, y = GoBoardCanvas.boardOffsetY;
        go.menuIcon = go.sideButtonImage; // the same f.png that entering a table loads
        go.drawScreen(Image.createImage(240, 320).getGraphics());
        // Drawing must keep the offsets the load computed.
        assertEquals("the grid was built at this offset", x, GoBoardCanvas.boardOffsetX);
        assertEquals(y, GoBoardCanvas.boardOffsetY);
    }
}
