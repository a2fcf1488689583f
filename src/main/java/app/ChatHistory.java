package app;

/**
 * The table chat's sending side (ChatInputForm): sends a line to TextDraw.peerUid (empty: the
 * whole table) and keeps it in the table's messages.
 */
public final class ChatHistory {

    private ChatHistory() {
    }

    public static final void sendMessage(String text) {
        BaseCanvas.getTransport().submit("213&touid=" + TextDraw.peerUid + "&text=" + text);
        TextDraw.addMessage(MainCanvas.userName, MainCanvas.userId, text);
    }
}
