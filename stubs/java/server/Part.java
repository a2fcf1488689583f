/*
 * Stand-in for the game server (not the real one): one area of its commands.
 */
package server;

import java.util.Map;

public interface Part {
    /** The reply (decoded, not yet escaped) to a command of the logged-in user uid, or null when the command is not this part's. */
    String handle(int status, Map<String, String> req, String uid);
}
