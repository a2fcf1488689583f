/*
 * Plain record for one chat entry; delivered marks whether ChatLog has handed it out.
 */
package chat;

public final class ChatMessage {

	public int type = 0;
	public String sender;
	public String body;
	public String sourceId;
	public boolean delivered;
	public String detail;

	public ChatMessage() {
		type = 0;
	}
}
