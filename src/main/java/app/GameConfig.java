/*
 * Static settings for the client: connection strings, seat and layout tables, screen sizes, and
 * the lookups that turn a server game type into a table canvas and a game id into a label.
 * createGame is the entry point for a table. For each listed type it first calls setGameType,
 * which stores the type and points activeLayout and activeOffsets at one pair of the shared layout
 * arrays, and then it builds the canvas. getGameName and getHelpText return fixed text. No method
 * here depends on the others being called earlier, except that the active layout fields stay unset
 * until setGameType runs.
 */
package app;

import game.geom.GoBoardCanvas;

public final class GameConfig {
  public static String gameName, defaultId = "demo0001";
  /**
   * 16777215 is 0xFFFFFF, all RGB channels at full.
   */
  public static int backgroundColor = 16777215,
      seatCoords[][] = { { 6, 17 }, { 6, 71 }, { 6, 107 } },
      seatPositions[][] = { { 2, 137, 35, 24 },
          { 136, 137, 35, 24 } },
      screenMode = 2;
  /**
   * primaryHost is copied from serverHost once, when the class initialises, so a later change to
   * serverHost does not reach it. The port suffixes keep their leading colon because
   * SocketTransport appends the port straight after the host.
   */
  public static String clientTag = "xowq_Big_Midp1_240",
      serverHost = "203.0.113.10",
      primaryHost = serverHost,
      portCodeA = "85",
      portCodeB = "85",
      portSuffixA = ":84",
      backupHost = "203.0.113.10",
      serverPort = "7001",
      portSuffixB = ":84",
      servletPath = "/servlet/server.ServerServlet",
      gatewayHost = "10.0.0.172:80";
  /**
   * setGameType uses these in pairs: E with F, C with D, and A with B. The arrays in each pair
   * have the same length, which is 2, 3 and 4 entries respectively.
   */
  public static int[] layoutA = { -13, 9, 35, 9 },
      layoutB = { 13, 36, 13, -17 },
      layoutC = { -9, 28, 9 },
      layoutD = { 27, 27, -15 },
      layoutE = { -13, 35 },
      layoutF = { 13, 13 },
      activeLayout,
      activeOffsets;
  public static int layoutType, selectedGameId;
  /**
   * levels holds a single entry.
   */
  public static int cellSize = 11, cardSize = 8,
      levels[] = { 8 };

  public static String tableImageName = "table.png";
  public static int headerHeight = 55, footerHeight = 27;

  private GameConfig() {
  }

  /**
   * Returns null for unlisted types, so callers must handle null. Every listed type selects layout
   * 2 before the canvas is created.
   */
  public static final TextDraw createGame(int gameType) {
    switch (gameType) {
      case 24:
        // setGameType runs before the constructor, so activeLayout and activeOffsets already point
        // at E and F while the GoBoardCanvas is being built.
        setGameType(2);
        return new GoBoardCanvas();
      case 11:
      case 17:
      case 18:
        setGameType(2);
        return new GoBoardCanvas();
      default:
        return null;
    }
  }

  /**
   * Any unlisted id gets the default label.
   */
  public static final String getGameName(int gameId) {
    // Sixteen ids have their own label. Each case returns at once, so the order of the cases has
    // no effect.
    switch (gameId) {
      case 19:
        return "\u68ad\u54c8";
      case 5:
        return "\u6597\u5730\u4e3b";
      case 31:
        return "\u53f0\u7403";
      case 1:
        return "\u4e94\u5b50\u68cb";
      case 2:
        return "\u62d6\u62c9\u673a";
      case 12:
        return "\u4fc4\u7f57\u65af";
      case 13:
        return "\u62f1\u732a";
      case 10:
        return "\u5bf9\u5bf9\u78b0";
      case 4:
        return "\u9ebb\u5c06";
      case 18:
        return "\u624e\u91d1\u82b1";
      case 3:
        return "\u4e2d\u56fd\u8c61\u68cb";
      case 8:
        return "\u56f4\u68cb";
      case 9:
        return "\u8fde\u8fde\u770b";
      case 7:
        return "\u8dd1\u7684\u5feb";
      case 11:
        return "\u6ce1\u6ce1\u9f99";
      case 6:
        return "\u9504\u5927\u5730";
      default:
        return "\u670d\u52a1\u5217\u8868";
    }
  }

  /**
   * activeLayout and activeOffsets stay null until this runs. 2 selects E/F, 3 selects C/D, and
   * any other value A/B. The arrays are shared, not copied.
   */
  public static final void setGameType(int gameType) {
    // The raw value is stored whatever branch follows. For example, setGameType(5) leaves
    // layoutType at 5 while activeLayout falls back to layoutA.
    layoutType = gameType;
    if (gameType == 2) {
      activeLayout = layoutE;
      activeOffsets = layoutF;
    } else if (gameType == 3) {
      activeLayout = layoutC;
      activeOffsets = layoutD;
    } else {
      activeLayout = layoutA;
      activeOffsets = layoutB;
    }
  }

  public static final String getHelpText() {
    // The buffer only presizes; longer text still grows it.
    StringBuffer sb = new StringBuffer(500);
    // The text is fixed. Each numbered step is written as a separate "1.", "2." or "3." prefix
    // followed by its own line.
    sb.append("[\u6e38\u620f\u7b80\u4ecb]\uff1a\n\u201c\u661f\u8fb0\u201d\u8054\u7f51\u68cb\u724c\u7cfb\u5217\u6e38\u620f\n");
    sb.append("[\u4f7f\u7528\u65b9\u6cd5]:\n");
    sb.append("1.");
    sb.append("\u7b2c\u4e00\u6b21\u4f7f\u7528\uff0c\u8fdb\u5165\u6e38\u620f\u83dc\u5355\uff0c\u9009\u4e2d\u201c\u7528\u6237\u6ce8\u518c\u201d\u9009\u9879\uff0c\u8fdb\u884c\u6ce8\u518c\u3002\n");
    sb.append("2.");
    sb.append("\u4ee5\u540e\u4f7f\u7528\uff0c\u8fdb\u5165\u6e38\u620f\u83dc\u5355\uff0c\u9009\u4e2d\u201c\u5f00\u59cb\u6e38\u620f\u201d\u9009\u9879\uff0c\u5373\u53ef\u5f00\u59cb\u6e38\u620f\u3002\n");
    sb.append("3.");
    sb.append("\u8fdb\u5165\u6e38\u620f\u684c\u540e\uff0c\u53ef\u81ea\u7531\u9009\u62e9\u5bf9\u624b\u5f00\u5c40\u3002\n");
    sb.append("[\u64cd\u4f5c\u65b9\u6cd5/\u6309\u952e\u63a7\u5236]:\n");
    sb.append("\u6309\u65b9\u5411\u952e\u6216\u6570\u5b57\u952e(2/4/6/8)\u9009\u62e9,");
    sb.append("0\u952e\u4e0e\u540c\u684c/\u5ba4\u804a\u5929,#\u952e\u67e5\u770b\u6d88\u606f\n");

    return sb.toString();
  }
}
