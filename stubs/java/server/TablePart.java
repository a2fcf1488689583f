/*
 * Stand-in for the game server (not the real one): skeleton, filled by its owner.
 */
package server;

import java.util.Map;

public class TablePart implements Part {
    public String handle(int status, Map<String, String> req, String uid) {
        return null;
    }
}
