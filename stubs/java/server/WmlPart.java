/*
 * Stand-in for the game server (not the real one): skeleton, filled by its owner.
 */
package server;

import java.util.Map;

public class WmlPart implements Part {
    public String handle(int status, Map<String, String> req, String uid) {
        return null;
    }

    /** A WML page (or a form's echo) for a plain GET or POST of pathAndQuery, or null when there is none. */
    public static String serve(String method, String pathAndQuery, String body) {
        return null;
    }
}
