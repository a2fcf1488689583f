/*
 * Stand-in for the game server (not the real one): the Go tables. It seats two users at a table
 * (status 2 with pid=8), starts the game when both are ready, relays moves, passes and the scoring
 * messages, ends the game on a timeout, on a leave or when both agree to the scoring result, and
 * records the finished games for review (pid=304: a table of one, the same board in review mode).
 * It does not judge Go rules (the client does); it replays a record only to show it, and its
 * scoring result counts captured and dead stones.
 * The table's own statuses (app.TextDraw): 210 ready / the seats (&me&u{i}&n{i}&h{i}; also the
 * answer to commands that need no other), 211 start, 212 leave, 213 table chat
 * (&touid, empty for the table, &text; pushed as 213&fromuid&uname&text).
 * Go (game.geom.GoBoardCanvas): 201 move (&x&y&resultid) or review step (&k=8 first, 4 back,
 * 6 forward, 5 last), 202 pass, 203 scoring (req=start[&ok], end&d, result&ok), 18 timeout,
 * 207 review pick (&q) answered by 25 (the position).
 */
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TablePart implements Part {
    static final int GO = 8, REVIEW = 304, SIZE = 19;

    static class Table {
        final String[] seat = new String[2], dead = new String[2];
        final boolean[] ready = new boolean[2];
        final int[] cut = new int[2], agree = new int[2];
        boolean playing, review;
        int banker = 1, step;
        long last;
        List<int[]> moves = new ArrayList<>(); // seat, x, y
        Game game; // the record under review
    }

    static class Game {
        String name;
        int banker;
        List<int[]> moves;
    }

    final Map<String, Table> at = new HashMap<>();
    final List<Table> tables = new ArrayList<>();
    final List<Game> finished = new ArrayList<>();

    public synchronized String handle(int status, Map<String, String> req, String uid) {
        if (status == 2) {
            int pid = GameServer.toInt(req.get("pid"), 0);
            if (pid != GO && pid != REVIEW) return null;
            leave(uid);
            Table t = null;
            for (Table f : tables) {
                if (pid == GO && !f.review && !f.playing && (f.seat[0] == null || f.seat[1] == null)) t = f;
            }
            if (t == null) {
                tables.add(t = new Table());
                t.review = pid == REVIEW;
            }
            t.seat[t.seat[0] == null ? 0 : 1] = uid;
            at.put(uid, t);
            tellOther(t, uid, null);
            return "2&ok=1&gameid=24&" + seats(t, uid).substring(4);
        }
        Table t = at.get(uid);
        if (t == null) return null;
        int me = uid.equals(t.seat[0]) ? 0 : 1, other = 1 - me;
        switch (status) {
        case 210:
            t.ready[me] = true;
            if (t.review) {
                StringBuilder c = new StringBuilder();
                for (int i = 0; i < finished.size(); i++) c.append(i + 1).append('.').append(finished.get(i).name).append(';');
                return start(t) + "&dp=1&c=" + c;
            }
            if (t.playing || !t.ready[other] || t.seat[other] == null) return seats(t, uid);
            t.playing = true;
            t.banker = 1 - t.banker;
            t.moves = new ArrayList<>();
            t.cut[0] = t.cut[1] = 0;
            t.last = System.currentTimeMillis();
            endScoring(t);
            GameServer.push(t.seat[other], start(t) + "&dp=0");
            return start(t) + "&dp=0";
        case 212:
            leave(uid);
            return "212&ok=1";
        case 213:
            String chat = "213&fromuid=" + uid + "&uname=" + GameServer.nameOf(uid) + "&text=" + req.getOrDefault("text", "");
            String to = req.getOrDefault("touid", "");
            if (!to.isEmpty()) GameServer.push(to, chat);
            else tellOther(t, uid, chat);
            return seats(t, uid);
        case 201:
            if (t.review) return position(t, req.get("k"));
            if (!t.playing) return seats(t, uid);
            int x = GameServer.toInt(req.get("x"), -1), y = GameServer.toInt(req.get("y"), -1);
            long now = System.currentTimeMillis();
            t.cut[me] += (int) ((now - t.last) / 1000);
            t.last = now;
            t.moves.add(new int[] {me, x, y});
            String move = "201&idx=" + me + "&x=" + x + "&y=" + y + "&CUT0=" + t.cut[0] + "&CUT1=" + t.cut[1];
            tellOther(t, uid, move);
            int result = GameServer.toInt(req.get("resultid"), 0);
            return result == 0 ? move : move + "|" + finish(t, uid, result == 1 ? me : 0, result);
        case 202:
            if (t.playing) tellOther(t, uid, "202&idx=" + me);
            return seats(t, uid);
        case 203:
            return scoring(t, uid, me, req);
        case 18:
            if (!t.playing) return seats(t, uid);
            return finish(t, uid, other, 1);
        case 207:
            int n = GameServer.toInt(req.getOrDefault("q", "").split("\\.")[0], 0);
            if (!t.review || n < 1 || n > finished.size()) return seats(t, uid);
            t.game = finished.get(n - 1);
            return position(t, "5");
        default:
            return null;
        }
    }

    String scoring(Table t, String uid, int me, Map<String, String> req) {
        String kind = req.getOrDefault("req", ""), ok = req.get("ok");
        if (!t.playing) return seats(t, uid);
        if (kind.equals("start")) {
            String m = ok == null ? "203&req=start" : "203&req=start&ok=" + ok;
            endScoring(t);
            tellOther(t, uid, m);
            return ok == null ? seats(t, uid) : m;
        }
        if (kind.equals("end")) {
            t.dead[me] = req.getOrDefault("d", "");
            tellOther(t, uid, "203&req=dp&d=" + t.dead[me]);
            if (t.dead[1 - me] == null) return seats(t, uid);
            int[] score = score(t);
            String m = "203&req=end&result=黑方" + score[t.banker] + "子,白方" + score[1 - t.banker] + "子,"
                + (score[0] == score[1] ? "和棋" : score[t.banker] > score[1 - t.banker] ? "黑胜" : "白胜");
            tellOther(t, uid, m);
            return m;
        }
        if (!kind.equals("result")) return seats(t, uid);
        t.agree[me] = "1".equals(ok) ? 1 : -1;
        if (t.agree[me] < 0 || t.agree[1 - me] < 0) {
            endScoring(t);
            tellOther(t, uid, "203&req=start&ok=2");
            return "203&req=start&ok=2";
        }
        if (t.agree[1 - me] == 0) return seats(t, uid);
        int[] score = score(t);
        return finish(t, uid, score[0] > score[1] ? 0 : 1, score[0] == score[1] ? 2 : 1);
    }

    static void endScoring(Table t) {
        t.dead[0] = t.dead[1] = null;
        t.agree[0] = t.agree[1] = 0;
    }

    /** Ends the game: records it and tells both (the return is the caller's). */
    String finish(Table t, String uid, int winner, int result) {
        t.playing = false;
        t.ready[0] = t.ready[1] = false;
        Game g = new Game();
        g.name = GameServer.nameOf(t.seat[t.banker]) + "-" + GameServer.nameOf(t.seat[1 - t.banker]);
        g.banker = t.banker;
        g.moves = t.moves;
        finished.add(g);
        String m = "205&idx=" + winner + "&resultid=" + result + "&";
        for (int i = 0; i < 2; i++) {
            if (t.seat[i] != null && !t.seat[i].equals(uid)) GameServer.push(t.seat[i], m + seats(t, t.seat[i]));
        }
        return m + seats(t, uid);
    }

    void leave(String uid) {
        Table t = at.remove(uid);
        if (t == null) return;
        int me = uid.equals(t.seat[0]) ? 0 : 1;
        if (t.playing) finish(t, uid, 1 - me, 1);
        t.seat[me] = null;
        t.ready[me] = false;
        tellOther(t, uid, null);
        if (t.seat[1 - me] == null) tables.remove(t);
    }

    /** Pushes m (null: the seats) to the other player at the table. */
    void tellOther(Table t, String uid, String m) {
        for (String u : t.seat) {
            if (u != null && !u.equals(uid)) GameServer.push(u, m == null ? seats(t, u) : m);
        }
    }

    static String seats(Table t, String uid) {
        StringBuilder s = new StringBuilder("210&me=").append(uid.equals(t.seat[1]) ? 1 : 0);
        for (int i = 0; i < 2; i++) {
            String u = t.seat[i] == null ? "" : t.seat[i];
            s.append("&u").append(i).append('=').append(u).append("&n").append(i).append('=')
                .append(u.isEmpty() ? "" : GameServer.nameOf(u)).append("&h").append(i).append('=').append(GameServer.headOf(u));
        }
        return s.toString();
    }

    static String start(Table t) {
        return "211&X=" + SIZE + "&Y=" + SIZE + "&dwt=2&zhuang=" + t.banker + "&curstageno=0&ChuPaiMaxDelay=60"
            + "&ChuPaiMaxDelayTotal=0&CUT0=0&CUT1=0";
    }

    /** The review position after step k (8 first, 4 back, 6 forward, 5 last) as a 25 restore. */
    static String position(Table t, String k) {
        if (t.game == null) return seats(t, t.seat[0]);
        int all = t.game.moves.size();
        int step = "8".equals(k) ? 0 : "4".equals(k) ? t.step - 1 : "6".equals(k) ? t.step + 1 : all;
        t.step = Math.max(0, Math.min(all, step));
        int[][] board = new int[SIZE][SIZE], owner = new int[SIZE][SIZE];
        int[] caught = replay(t.game, t.step, board, owner);
        StringBuilder l = new StringBuilder();
        for (int i = 0; i < t.step; i++) {
            int[] m = t.game.moves.get(i);
            l.append(m[1]).append(':').append(m[2]).append(':').append(owner[m[1]][m[2]] == i + 1 ? board[m[1]][m[2]] : -1).append(';');
        }
        int[] lastMove = t.step > 0 ? t.game.moves.get(t.step - 1) : new int[] {0, -1, -1};
        return "25&X=" + SIZE + "&Y=" + SIZE + "&dwt=2&all_MoveCount=" + t.step + "&ChuPaiMaxDelay=60&zhuang=" + t.game.banker
            + "&curstageno=0&ChuPaiLeftTime=0&curX=" + lastMove[1] + "&curY=" + lastMove[2] + "&CUT0=0&CUT1=0"
            + "&ChuPaiMaxDelayTotal=0&removed_num0=" + caught[0] + "&removed_num1=" + caught[1]
            + "&CurClientState=301&CurwhosTurn=" + (1 - lastMove[0]) + "&myTurn=0&dp=1&l=" + l
            + (t.step > 0 ? "&CR=" + (char) ('a' + lastMove[1]) + (char) ('a' + lastMove[2]) : "");
    }

    /** Scores by captured stones plus the other side's dead stones (marked at the end). */
    static int[] score(Table t) {
        Game g = new Game();
        g.banker = t.banker;
        g.moves = t.moves;
        int[][] board = new int[SIZE][SIZE];
        int[] caught = replay(g, t.moves.size(), board, new int[SIZE][SIZE]);
        for (int s = 0; s < 2; s++) {
            for (String p : t.dead[s].split(",")) {
                String[] xy = p.split(":");
                int x = xy.length == 2 ? GameServer.toInt(xy[0], -1) : -1, y = x < 0 ? -1 : GameServer.toInt(xy[1], -1);
                if (x >= 0 && y >= 0 && x < SIZE && y < SIZE && board[x][y] != 0) caught[1 - s] += take(board, x, y, new int[SIZE][SIZE]);
            }
        }
        return caught;
    }

    /** Plays the first n moves with captures (board: 0 empty, 1 black, 2 white; owner: move number); returns captures by seat. */
    static int[] replay(Game g, int n, int[][] board, int[][] owner) {
        int[] caught = new int[2];
        for (int i = 0; i < n; i++) {
            int[] m = g.moves.get(i);
            int x = m[1], y = m[2], c = m[0] == g.banker ? 1 : 2;
            if (x < 0 || y < 0 || x >= SIZE || y >= SIZE) continue;
            board[x][y] = c;
            owner[x][y] = i + 1;
            int[][] near = {{x, y - 1}, {x - 1, y}, {x + 1, y}, {x, y + 1}};
            for (int[] p : near) {
                if (p[0] >= 0 && p[1] >= 0 && p[0] < SIZE && p[1] < SIZE && board[p[0]][p[1]] == 3 - c && !free(board, p[0], p[1]))
                    caught[m[0]] += take(board, p[0], p[1], owner);
            }
        }
        return caught;
    }

    /** Whether the group at x, y has a liberty. */
    static boolean free(int[][] board, int x, int y) {
        int c = board[x][y];
        boolean[][] seen = new boolean[SIZE][SIZE];
        List<int[]> todo = new ArrayList<>();
        todo.add(new int[] {x, y});
        while (!todo.isEmpty()) {
            int[] p = todo.remove(todo.size() - 1);
            if (p[0] < 0 || p[1] < 0 || p[0] >= SIZE || p[1] >= SIZE || seen[p[0]][p[1]]) continue;
            if (board[p[0]][p[1]] == 0) return true;
            if (board[p[0]][p[1]] != c) continue;
            seen[p[0]][p[1]] = true;
            todo.add(new int[] {p[0] + 1, p[1]});
            todo.add(new int[] {p[0] - 1, p[1]});
            todo.add(new int[] {p[0], p[1] + 1});
            todo.add(new int[] {p[0], p[1] - 1});
        }
        return false;
    }

    /** Removes the group at x, y; returns its size. */
    static int take(int[][] board, int x, int y, int[][] owner) {
        int c = board[x][y];
        board[x][y] = 0;
        owner[x][y] = 0;
        int n = 1;
        int[][] near = {{x, y - 1}, {x - 1, y}, {x + 1, y}, {x, y + 1}};
        for (int[] p : near) {
            if (p[0] >= 0 && p[1] >= 0 && p[0] < SIZE && p[1] < SIZE && board[p[0]][p[1]] == c) n += take(board, p[0], p[1], owner);
        }
        return n;
    }
}
