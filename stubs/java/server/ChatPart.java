/*
 * Stand-in for the game server (not the real one): the friends chat. It keeps, per user, the friends,
 * pending friend requests, whether the user is in the chat (presence), the messages held until the user
 * enters the chat (they ride on the last page of the friend list), and the uploaded photos; it relays between users through GameServer.push.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatPart implements Part {
    static final int PAGE = 10, CHUNK = 500;
    final Map<String, Set<String>> friends = new HashMap<>();
    /** who asked whom: target uid -> the uids asking */
    final Map<String, Set<String>> requests = new HashMap<>();
    final Set<String> inChat = new HashSet<>();
    final Map<String, List<String>> held = new HashMap<>();
    final Map<String, ByteArrayOutputStream> uploads = new HashMap<>();
    final List<byte[]> photos = new ArrayList<>();

    public synchronized String handle(int status, Map<String, String> req, String uid) {
        String to = req.getOrDefault("touid", "");
        switch (status) {
        case 2:
            if (!"100".equals(req.get("pid"))) return null;
            inChat.add(uid);
            tellFriends(uid, presence(uid, 1));
            return page(uid, 0);
        case 23:
            return page(uid, GameServer.toInt(req.get("start"), 0));
        case 45:
            inChat.remove(uid);
            tellFriends(uid, "45&uid=" + uid + "&isLogin=0");
            return "45&ok=1&uid=" + uid + "&isLogin=0";
        case 6:
            if (GameServer.nameOf(to) == null) return "47&ok=0&msg=用户" + to + "不存在";
            int type = GameServer.toInt(req.get("type"), 0);
            deliver(to, message(type, uid, req.getOrDefault("url", ""), req.getOrDefault("text", "")));
            return ack(uid);
        case 24:
            int t = GameServer.toInt(req.get("type"), 0);
            if (t == 0) return "24&type=0&msg=" + profile(to);
            if (t == 2) {
                String refused = request(uid, to);
                return "24&type=2&ok=" + (refused == null ? "1" : "0&msg=" + refused) + "&fromuid=" + uid + "&touid=" + to;
            }
            if (t != 3 || !friendsOf(uid).remove(to)) return "24&type=" + t + "&ok=0&fromuid=" + uid + "&touid=" + to;
            friendsOf(to).remove(uid);
            String gone = "24&type=3&ok=1&fromuid=" + uid + "&touid=" + to;
            deliver(to, gone);
            return gone;
        case 46:
            return friendRequest(GameServer.toInt(req.get("type"), 0), uid, to, req.get("seluid"));
        case 50:
            return upload(uid, req);
        case 44:
            String url = req.getOrDefault("url", "");
            if (!url.startsWith("photo/")) return null;
            return download(url, GameServer.toInt(req.get("start"), 0));
        default:
            return null;
        }
    }

    Set<String> friendsOf(String uid) {
        return friends.computeIfAbsent(uid, k -> new LinkedHashSet<>());
    }

    boolean on(String uid) {
        return inChat.contains(uid) && GameServer.isOnline(uid);
    }

    /** Pushed now to a user in the chat, else held until the user enters it. */
    void deliver(String uid, String m) {
        if (on(uid)) GameServer.push(uid, m);
        else held.computeIfAbsent(uid, k -> new ArrayList<>()).add(m);
    }

    void tellFriends(String uid, String m) {
        for (String f : friendsOf(uid)) {
            if (on(f)) GameServer.push(f, m);
        }
    }

    /** The reply to a command that has nothing else to answer: whatever is queued for the user, or "8". */
    static String ack(String uid) {
        String queued = GameServer.takePushes(uid);
        return queued == null ? "8" : queued;
    }

    static String message(int type, String from, String url, String text) {
        return "6&type=" + type + "&fromuid=" + from + "&uname=" + GameServer.nameOf(from) + "&msgfromuid=" + from
            + "&url=" + url + "&text=" + text;
    }

    String presence(String uid, int login) {
        int on = on(uid) ? 1 : 0;
        return "45&uid=" + uid + "&isLogin=" + login + "&uname=" + GameServer.nameOf(uid) + "&ustate="
            + (on == 1 ? "在线" : "离线") + "&uimg=" + GameServer.headOf(uid) + "&uon=" + on;
    }

    String page(String uid, int start) {
        List<String> all = new ArrayList<>(friendsOf(uid));
        StringBuilder r = new StringBuilder();
        int n = 0;
        for (int i = start; i < all.size() && n < PAGE; i++) {
            String f = all.get(i), k = "&u" + ++n;
            boolean on = on(f);
            r.append(k).append("_name=").append(GameServer.nameOf(f)).append(k).append("_id=").append(f)
                .append(k).append("_state=").append(on ? "在线" : "离线").append(k).append("_img=")
                .append(GameServer.headOf(f)).append(k).append("_On=").append(on ? 1 : 0);
        }
        if (start + n < all.size()) return "23&type=3&isEnd=0&ucount=" + n + "&start=" + start + r;
        for (String m : held.getOrDefault(uid, new ArrayList<>())) r.append('|').append(m);
        held.remove(uid);
        return "23&type=3&isEnd=1&ucount=" + n + "&start=" + start + r;
    }

    String profile(String uid) {
        String name = GameServer.nameOf(uid);
        if (name == null) return "用户" + uid + "不存在";
        return "XO号:" + uid + "\n昵称:" + name + "\n状态:" + (on(uid) ? "在线" : "离线") + "\n好友:"
            + friendsOf(uid).size() + "人";
    }

    /** A asks B to be friends: B gets it as a type 3 message. Returns why not, or null when asked. */
    String request(String from, String to) {
        if (GameServer.nameOf(to) == null || to.equals(from)) return "无法添加" + to + "为好友";
        if (friendsOf(from).contains(to)) return GameServer.nameOf(to) + "已经是您的好友";
        requests.computeIfAbsent(to, k -> new HashSet<>()).add(from);
        deliver(to, message(3, from, "", GameServer.nameOf(from) + "(" + from + ")请求加您为好友"));
        return null;
    }

    String friendRequest(int type, String uid, String to, String sel) {
        if (type == 4) {
            StringBuilder data = new StringBuilder();
            synchronized (GameServer.class) {
                for (GameServer.Account a : GameServer.accounts.values()) {
                    boolean match = sel == null ? GameServer.isOnline(a.uid) && !a.uid.equals(uid) : a.uid.equals(sel);
                    if (match) data.append(data.length() > 0 ? ";" : "").append(a.uid).append(',').append(a.name)
                        .append(",保密,保密,保密");
                }
            }
            if (data.length() == 0)
                return "46&type=4&ok=0&text=" + (sel == null ? "现在没有其他在线玩友" : "没有找到xo号为" + sel + "的玩友");
            return "46&type=4&ok=1&data=" + data;
        }
        if (type == 1) {
            String refused = request(uid, to);
            return refused == null ? "46&type=1&ok=1" : "47&ok=0&msg=" + refused;
        }
        Set<String> asking = requests.getOrDefault(uid, new HashSet<>());
        if (type != 2 && type != 3 || !asking.remove(to)) return "46&type=" + type + "&ok=0&text=请求已失效";
        String name = GameServer.nameOf(uid);
        if (type == 3) {
            deliver(to, "47&ok=0&msg=" + name + "拒绝了您的好友请求");
            return "46&type=3&ok=1";
        }
        friendsOf(uid).add(to);
        friendsOf(to).add(uid);
        deliver(to, presence(uid, 1));
        deliver(to, "47&ok=1&msg=" + name + "同意了您的好友请求");
        return presence(to, on(to) ? 1 : 0);
    }

    String upload(String uid, Map<String, String> req) {
        String data = req.getOrDefault("data", "");
        int start = GameServer.toInt(req.get("start"), -1), len = GameServer.toInt(req.get("len"), -1);
        if ("1".equals(req.get("isfirst"))) uploads.put(uid, new ByteArrayOutputStream());
        ByteArrayOutputStream got = uploads.get(uid);
        if (got == null) return "50&ok=0&isEnd=1&msg=图片上传已中断,请重新发送";
        if (start == got.size() && len == data.length() && len % 2 == 0) {
            for (int i = 0; i < len; i += 2) got.write(Integer.parseInt(data.substring(i, i + 2), 16));
            if ("1".equals(req.get("isEnd"))) {
                uploads.remove(uid);
                photos.add(got.toByteArray());
                return "50&ok=1&start=" + got.size() + "&isEnd=1&url=photo/" + photos.size() + ".png";
            }
        }
        return "50&ok=1&start=" + got.size() + "&isEnd=0";
    }

    String download(String url, int start) {
        int n = GameServer.toInt(url.substring(6).replace(".png", ""), 0);
        byte[] b = n >= 1 && n <= photos.size() ? photos.get(n - 1) : new byte[0];
        int len = Math.max(0, Math.min(CHUNK, b.length - start));
        StringBuilder hex = new StringBuilder();
        for (int i = start; i < start + len; i++) hex.append(String.format("%02X", b[i] & 255));
        return "44&start=" + start + "&len=" + len + "&allLen=" + b.length + "&data=" + hex;
    }
}
