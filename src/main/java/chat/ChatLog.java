/*
 * Per-friend conversation history that keeps at most 15 ChatMessage entries and drops the oldest
 * first. addMessage appends an undelivered message and raises hasUnread. addReadMessage appends an
 * already-delivered message without touching the flag. takeUnread hands undelivered messages out
 * one call at a time.
 */
package chat;

import java.util.Vector;

public final class ChatLog {
	Vector messages;
	// 是否有未显示消息
	boolean hasUnread;
	// 好友号
	String id;
	// 好友名
	String name;
	// 头像序号
	int headIndex;
	// 好友状态：在线|离线
	boolean online;
	public boolean temporary;

	public ChatLog(String name, String id, int headIndex, int online, String status) {
		messages = new Vector();
		hasUnread = false;
		this.id = null;
		this.name = null;
		this.headIndex = 0;
		this.online = false;
		temporary = false;
		this.id = id;
		this.name = name;
		this.headIndex = headIndex;
		// Only the value 1 counts as online.
		this.online = (online == 1);
	}

	public final void addMessage(int type, String body, String sender,
			String detail, String sourceId) {
		// The 16th message removes index 0, keeping the list at 15.
		if (messages.size() >= 15)
			messages.removeElementAt(0);
		ChatMessage chatmessage;
		(chatmessage = new ChatMessage()).type = type;
		chatmessage.sender = sender;
		chatmessage.body = body;
		chatmessage.detail = detail;
		chatmessage.sourceId = sourceId;
		messages.addElement(chatmessage);
		hasUnread = true;
	}

	public final void addReadMessage(int type, String body, String sender,
			String messageId) {
		if (messages.size() >= 15)
			messages.removeElementAt(0);
		ChatMessage chatmessage;
		(chatmessage = new ChatMessage()).type = type;
		chatmessage.sender = sender;
		chatmessage.body = body;
		chatmessage.detail = messageId;
		chatmessage.delivered = true;
		messages.addElement(chatmessage);
	}

	/**
	 * Returns null when no unread flag is set. Otherwise it returns a vector holding at most the
	 * oldest undelivered message, now marked delivered. It then recomputes hasUnread, so callers
	 * repeat the call until it returns null to drain the backlog.
	 */
	public final Vector takeUnread() {
		if (!hasUnread)
			return null;
		Vector taken = new Vector();
		for (int i = 0; i < messages.size(); i++) {
			ChatMessage chatmessage;
			if (!(chatmessage = (ChatMessage) messages.elementAt(i)).delivered) {
				taken.addElement(chatmessage);
				chatmessage.delivered = true;
				messages.setElementAt(chatmessage, i);
				break;
			}
		}
		hasUnread = false;
		for (int j = 0; j < messages.size(); j++) {
			if (!((ChatMessage) messages.elementAt(j)).delivered) {
				hasUnread = true;
				break;
			}
		}
		return taken;
	}

}
