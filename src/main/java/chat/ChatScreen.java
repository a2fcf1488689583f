/*
 * Shows the chat friend list as a canvas and drives the whole chat flow: it loads friends from
 * paged server replies, keeps online friends before offline ones and makes entries with unread
 * messages shake. Key presses, taps and the menu either act on the selected friend or open a child
 * screen, such as a dialog, text box, camera or form. Each child screen is created with a request
 * id, and its result comes back through onResult keyed by that id. Server replies reach onCommand
 * as '|'-joined records, dispatched by status code. The animation thread starts only once the last
 * friend page has arrived, and stops when the user leaves.
 */
package chat;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import app.BaseCanvas;
import app.FormScreen;
import app.ImageDownloadScreen;
import app.ImageUploadScreen;
import app.ListDialog;
import app.MM;
import app.MainCanvas;
import app.MessageScreen;
import app.QueryResponse;
import app.ResultListener;
import app.SelectionScreen;
import app.Widgets;

public final class ChatScreen extends BaseCanvas implements Runnable, CommandListener {

	/**
	 * Menu positions map to the executeMenuItem cases 0 to 5; position 4 (add friend) is the only
	 * one allowed while the list is empty.
	 */
	String[] menuItems = { "聊天", "拍照", "查看资料", "聊天记录", "添加好友", "删除好友" };

	int callerId;
	ResultListener host;
	/**
	 * ChatLog entries, online ones inserted at the front and offline ones appended; loading stops
	 * adding at 50 entries.
	 */
	Vector friends = new Vector();
	int scrollOffset = 0;
	/**
	 * Absolute index into friends, while scrollOffset is the index of the first visible row.
	 */
	int selectedIndex = 0;
	Image headIcon;
	Image offlineIcon;

	/**
	 * Ends the run loop; set when the user leaves through action 98.
	 */
	boolean stopped = false;
	/**
	 * Cycles 0 to 3 every 400 ms in run; paint uses it to jiggle entries that have unread
	 * messages.
	 */
	int animFrame = 0;
	/**
	 * Unread messages taken from the selected friend on FIRE; onResult for ids 2 and 4 reads its
	 * first element, so FIRE must have filled it first.
	 */
	Vector messages;
	/**
	 * Records from a search reply, split on ';'; each record is ',' separated and needs at least 5
	 * fields to be shown; requestIndex is the one on screen.
	 */
	Vector requests = new Vector();
	int requestIndex = 0;
	/**
	 * Kept so onResult for ids 12 and 13 can read the typed text back and reopen the box with an
	 * addition.
	 */
	TextBox inputBox;


	public ChatScreen(int resultId, ResultListener listener) {
		callerId = resultId;
		host = listener;
		scrollOffset = 0;
		headIcon = loadImage("/u/images/heads_small.png");
		offlineIcon = loadImage("/u/images/dishead.png");
	}

	public final void paint(Graphics g) {
		g.setFont(defaultFont);

		int currentY = 37;

		// Row height is the larger of one fifth of the head sheet height (the sheet is drawn as 5
		// rows) and the font height, plus 4; e.g. a 100 px sheet and a 16 px font give 20 + 4 =
		// 24.
		int lineHeight = (headIcon.getHeight() / 5 > fontHeight ? headIcon.getHeight() / 5 : fontHeight) + 4;

		Widgets.drawDialog(g, "聊天", "菜单", "返回");

		// Stops at the end of the list or once a row would start below the screen bottom.
		for (int i = scrollOffset; i < friends.size() && currentY <= screenHeight; i++, currentY += lineHeight) {
            final ChatLog friend = (ChatLog) friends.elementAt(i);
            int drawX = 10;
            int drawY = currentY;

            // Each animation frame shifts an unread entry 2 px along a different diagonal, so it
            // shakes as run advances animFrame.
            if (friend.hasUnread) {
                if (animFrame == 0) {
                    drawX -= 2;
                    drawY -= 2;
                } else if (animFrame == 1) {
                    drawX += 2;
                    drawY += 2;
                } else if (animFrame == 2) {
                    drawX += 2;
                    drawY -= 2;
                } else if (animFrame == 3) {
                    drawX -= 2;
                    drawY += 2;
                }
            }
            // The highlight uses the unshifted row position, so the selection bar stays still
            // while the entry shakes.
            if (selectedIndex == i) {
                g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][2]);
                g.fillRect(10, currentY, screenWidth - (10 + 20) - 8, defaultFont.getHeight());
                g.setColor(0x0);
            } else if (friend.online) {
                g.setColor(0x0);
            } else {
                g.setColor(0x808080);
            }
            if (friend.online) {
                // headIndex picks a frame from an 8-column by 5-row sheet; index 13 gives column
                // 13 % 8 = 5, row 13 / 8 = 1.
                Widgets.drawImageFrame(g, headIcon, drawX, drawY, 8, 5, friend.headIndex % 8, friend.headIndex / 8);
                g.drawString(friend.name, drawX + headIcon.getWidth() / 8 + 3, drawY, 20);
            } else {
                Widgets.drawImageFrame(g, offlineIcon, drawX, drawY, 1, 1, 0, 0);
                g.drawString(friend.name, drawX + offlineIcon.getWidth() + 3, drawY, 20);
            }
        }

		int totalHeight = lineHeight * friends.size();
		int viewableHeight = screenHeight - 27 - 29 - 15;
		
		// The scroll track is drawn only when all rows are taller than the visible area; the thumb
		// offset is the height of the rows scrolled past.
		if(totalHeight > viewableHeight)
			Widgets.drawScrollTrack(g, 27, screenHeight - 27 - 29, totalHeight, lineHeight * scrollOffset, viewableHeight);

		Widgets.drawTitleBar(g, "聊天");

		if (Widgets.menuOpen) {
			Widgets.drawMenu(g);
		} else {
			Widgets.drawSoftKeys(g, "菜单", "返回");
		}
		
		// Painted last so a pending message overlays the list, title and menu.
		ListDialog.paintMessage(g);
	}

	public final void onKeyPress(int keyCode, int action){
		
		playKeySound(action);
		
		// Keys 1, 3 and 7 are remapped to the private actions 99 (open menu) and 98 (leave);
		// onPointerRelease reuses the same codes for the soft keys.
		if(keyCode == KEY_NUM1){
			//快捷键打开菜单
			action = 99;
		}
		else if(keyCode == KEY_NUM3 || keyCode == KEY_NUM7){
			//快捷键返回
			action = 98;
		}
		
		// While a message is shown, keys only dismiss it (FIRE) and nothing reaches the list.
		if (ListDialog.messageShown) {
			if (action == FIRE) {
				ListDialog.messageShown = false;
			}
			repaint();
			return;
		}

		if (Widgets.menuOpen) {
			int choice = Widgets.handleMenuKey(keyCode, action);
			if (choice >= 0) {
				Widgets.menuOpen = false;
				Widgets.subMenuOpen = false;
				executeMenuItem(choice);
			}
			refresh();
			return;
		}

		switch (action) {
		case 99:
			Widgets.items = menuItems;
			// Every submenu is null, so the menu stays one level deep.
			Widgets.subItems = new String[menuItems.length][];
			for (int i = 0; i < Widgets.subItems.length; i++) {
				Widgets.subItems[i] = null;
			}
			Widgets.selectedIndex = 0;
			Widgets.menuOpen = true;
			Widgets.subMenuOpen = false;
			break;
		case 98:
			// Leaving sends a logout notice and blocks for 1000 ms. It then stops the animation
			// thread, reports 99 to the host and cancels the transport, in that order.
			getTransport().submit("45&isLoin=0");
			Widgets.sleepMillis(1000);
			Widgets.menuOpen = false;
			stopped = true;
			host.onResult(callerId, 99);
			getTransport().cancel();
			break;
		case UP:
			if (selectedIndex > 0) {
				selectedIndex--;
			}
			// Pulls the window up so the new selection stays the first visible row at worst.
			if (scrollOffset > selectedIndex) {
				scrollOffset = selectedIndex;
			}
			break;
		case DOWN:
			if (selectedIndex < friends.size() - 1) {
				selectedIndex++;
			}

			int lh = (headIcon.getHeight() / 5 > fontHeight ? headIcon.getHeight() / 5 : fontHeight) + 4;
			int contentArea = screenHeight - 29 - 27;
			// lines is how many rows fit; e.g. screenHeight 320 gives 264 / 24 = 11. With
			// selectedIndex 11 and scrollOffset 0, 0 + 10 < 11, so scrollOffset becomes 1.
			int lines = contentArea / lh;
			if (scrollOffset + lines - 1 < selectedIndex) {
				scrollOffset = selectedIndex + 1 - lines;
			}
			break;

		case FIRE: {
			if (friends.isEmpty())
				break;
			// With unread messages, the first one is shown in a dialog whose id encodes the
			// message type. The id comes back to onResult as from: text gives 1, picture 2, 3 for
			// type 2, friend request 4 and type 4 gives 5. An unknown type gives id 0 and no left
			// label. Without unread messages an empty input box opens.
			ChatLog fr = (ChatLog) friends.elementAt(selectedIndex);
			if (fr.hasUnread) {
				// The returned vector is kept in messages so later onResult calls can reach the
				// message shown here.
				messages = fr.takeUnread();
				if (messages.size() > 0) {
					ChatMessage msg = (ChatMessage) messages.elementAt(0);
					String title = msg.sender + "(" + fr.id + ") 说:\n" + msg.body;
					String leftLabel = null;
					String rightLabel = null;
					int op = 0;
					switch (msg.type) {
					case 0:
						leftLabel = "回复";
						rightLabel = "返回";
						op = 1;
						break;
					case 1:
						leftLabel = "下载";
						rightLabel = "返回";
						op = 2;
						break;
					case 2:
						leftLabel = "播放";
						rightLabel = "返回";
						op = 3;
						break;
					case 3:
						leftLabel = "同意";
						rightLabel = "不同意";
						op = 4;
						break;
					case 4:
						rightLabel = "返回";
						op = 5;
						break;
					default:
						break;
					}

					ListDialog dialog = new ListDialog(op, this, title, "聊天消息", leftLabel, rightLabel);
					MM.display.setCurrent(dialog);
				}
			} else {
				showInputBox("");
			}
			break;
		}
		}
		refresh();
	}

	final void showInputBox(String text) {
		// Allows up to 500 characters. commandAction tells the four commands apart only by their
		// types: OK sends, ITEM opens faces, HELP opens phrases, BACK closes.
		inputBox = new TextBox("录入", "", 500, 0);
		inputBox.setString(text);
		inputBox.addCommand(new Command("确认", Command.OK, 1));
		inputBox.addCommand(new Command("表情", Command.ITEM, 1));
		inputBox.addCommand(new Command("常用语", Command.HELP, 1));
		inputBox.addCommand(new Command("返回", Command.BACK, 0));
		inputBox.setCommandListener(this);
		MM.display.setCurrent(inputBox);
	}
	
	public final void onPointerRelease(int x, int y) {

		// Taps are handled in priority order: message overlay, open menu, soft keys (right is
		// back, left is menu), scroll track, then list rows.
		if(ListDialog.messageShown){
			ListDialog.hitButton(x, y);
			repaint();
			return;
		}
		
		if (Widgets.menuOpen) {
			int choice = Widgets.handleMenuPointer(x, y);
			if (choice >= 0) {
				Widgets.menuOpen = false;
				Widgets.subMenuOpen = false;
				executeMenuItem(choice);
			}
			refresh();
			return;
		}
		
		if(Widgets.isInSoftKeyArea(x, y, false)){
			onKeyPress(1, 98);
			return;
		}
		else if(Widgets.isInSoftKeyArea(x, y, true)){
			onKeyPress(1, 99);
			return;
		}

		int lineHeight = (headIcon.getHeight() / 5 > fontHeight ? headIcon.getHeight() / 5 : fontHeight) + 4;

		boolean scrolls = lineHeight * friends.size() > screenHeight - 27 - 29;
		if (!friends.isEmpty()) {
            // A tap on the track above the thumb scrolls up one row, and one below it scrolls down
            // one row.
            if (scrolls && Widgets.isInside(x, y, Widgets.barX, Widgets.barY, Widgets.barWidth, Widgets.fillY - Widgets.barY)) {
                scrollOffset--;
            } else if (scrolls && Widgets.isInside(x, y, Widgets.barX, Widgets.fillY + Widgets.fillHeight, Widgets.barWidth, Widgets.barSpan - (Widgets.fillY - Widgets.barY) - Widgets.fillHeight)) {
                scrollOffset++;
            } else if (x < screenWidth - 11) {
                // Row index from the tap, clamped to the visible list; e.g. lineHeight 24, y 80
                // gives (80 - 27) / 24 = 2, so with scrollOffset 1 it selects friend 3.
                int lineIndex = (y - 27) / lineHeight;

                if (lineIndex < 0) {
                    lineIndex = 0;
                } else if (lineIndex > friends.size() - 1 - scrollOffset) {
                    lineIndex = friends.size() - 1 - scrollOffset;
                }

                // Tapping the already selected row acts like FIRE, so the first tap selects and
                // the second opens.
                if (lineIndex + scrollOffset == selectedIndex) {
                    onKeyPress(1, FIRE);
                } else {
                    selectedIndex = lineIndex + scrollOffset;
                }
            }
        }
		refresh();
	}

	public final void executeMenuItem(int menuId) {

		// Every action except add friend needs a valid selection; otherwise a notice dialog is
		// shown instead.
		if (                
			(selectedIndex < 0 || selectedIndex >= friends.size() || friends.size() <= 0) && menuId != 4) {
			ListDialog dialog = new ListDialog(ListDialog.plainRequestId, this, "您还没有好友，不能执行此操作,请先添加好友。", "消息", null, "返回");
			MM.display.setCurrent(dialog);
			return;
		}

		switch (menuId) {

		case 0:
			//聊天
			onKeyPress(1, FIRE); 
			refresh();
			break;
		case 1:			
			//拍照
			CameraCapture cs = new CameraCapture(6, this);
			if (cs.startCamera()) {
				MM.display.setCurrent(cs);
			} else {
				ListDialog dialog = new ListDialog(ListDialog.plainRequestId, this, "摄像头启动失败,"+"请您确认手机自带摄像头或者与客服联系"+"010-55501234"+".", "消息", null, "返回");
                MM.display.setCurrent(dialog);
			}
			
			break;
		case 2:
    		//查看资料
   			ChatLog fr = (ChatLog) friends.elementAt(selectedIndex);
            // Requests the friend's profile (type 0); the reply arrives in onCommand as code 24
            // type 0 and is shown in a dialog.
            getTransport().submit("24&type=0&touid=" + fr.id + "&fromuid=" + MainCanvas.userId);
            break;
        case 3:
            //聊天记录
            MessageScreen view = new MessageScreen("/u/images/faces.png", "聊天记录", 11, 2, ListDialog.plainRequestId, this);

            fr = (ChatLog) friends.elementAt(selectedIndex);
            // Each stored message becomes sender, '&' and the text; the sender array has the same
            // length and holds only empty strings.
            String[] texts = new String[fr.messages.size()];
            for (int i = 0; i < fr.messages.size(); i++) {
                final ChatMessage m = (ChatMessage) fr.messages.elementAt(i);
                texts[i] = m.sender + "&" + "说：\n  " + m.body;
            }

            String[] senders = new String[fr.messages.size()];
            for (int i = 0; i < senders.length; i++) {
                senders[i] = "";
            }
            view.appendMessages(texts, senders);
            MM.display.setCurrent(view);
            break;
        case 4:
            //添加好友
            FormScreen fs = new FormScreen("添加好友", 8, this);
            fs.addCommand(new Command("确认", Command.OK, 1));
            fs.addCommand(new Command("返回", Command.BACK, 0));
                
            fs.append(new TextField("xo号:", null, 12, TextField.NUMERIC));
            fs.append("不添写xo号时默认搜索所有在线玩友");
            MM.display.setCurrent(fs);
            break;

			
		case 5:
			fr = (ChatLog) friends.elementAt(selectedIndex);
			// Dialog id 9 confirms; onResult then sends the delete request (24, type 3).
			ListDialog dialog = new ListDialog(9, this, "确定要删除" + fr.name + "吗?", "消息", "确定", "返回");
			MM.display.setCurrent(dialog);
			break;
		}
	}

	public final void onCommand(QueryResponse response) {
		// Each '|' part is parsed as its own response and handled in order. Branches that return
		// drop any parts still queued.
		Vector commands = Widgets.splitString(response.toString(), '|');

		while (!commands.isEmpty()) {
			response = new QueryResponse((String) commands.elementAt(0));

			int messageCode = response.getStatus();
			commands.removeElementAt(0);

			// Code 23 is one page of the friend list; only type 3 is handled.
			if (messageCode == 23) {
				int type = response.getInt("type");
				int isEnd = response.getInt("isEnd");
				int ucount = response.getInt("ucount");
				int startIndex = response.getInt("start");

				if (type != 3) {
					return;
				}

				// Registers this screen with the transport so later replies reach onCommand.
				getTransport().attach(this);

				// Entry fields are numbered from 1 (u1_name, u2_name, ...). An entry with a null
				// id, or one that throws while parsing, is skipped without stopping the page.
				for (int i = 0; i < ucount; i++) {
					try {
						if (friends.size() >= 50) {
							break;
						}
						String name = response.getString("u" + (i + 1) + "_name");
						String id = response.getString("u" + (i + 1) + "_id");
						String status = response.getString("u" + (i + 1) + "_state");
						int avatar = response.getInt("u" + (i + 1) + "_img");
						int onlineFlag = response.getInt("u" + (i + 1) + "_On");

						ChatLog friend = new ChatLog(name, id, avatar, onlineFlag, status);
						if (friend.id == null) {
							continue;
						} else {
							if (friend.online)
								friends.insertElementAt(friend, 0);
							else
								friends.addElement(friend);
						}
					} catch (Exception e) {
						System.out.println(e.toString());
					}
				}

				// isEnd 0 asks for the next page starting after this one; e.g. start 0 with 10
				// entries requests start=10. The last page shows the list and starts the animation
				// thread.
				if (isEnd == 0) {
					getTransport().submit("23&type=" + type + "&start=" + (startIndex + ucount));
					return;
				} else {
					MM.display.setCurrent(this);
					new Thread(this).start();
				}
			} else if (messageCode == 6) {
				playMidi("/u/sound/friend_msg.mid", 1);
				int type = response.getInt("type");
				String senderId = response.getString("fromuid");
				String senderName = response.getString("uname");
				String msgSource = response.getString("msgfromuid");
				String detail = response.getString("url");
				if (msgSource.trim().equals("")) {
					msgSource = senderId;
				}
				playSoundIndex(4);
				String msg = response.getString("text");

				boolean exists = false;
				ChatLog fr = null;
				for (int i = 0; i < friends.size(); i++) {
					fr = (ChatLog) friends.elementAt(i);
					// A known friend gets the message under the friend's stored name. An unknown
					// sender becomes a temporary entry at the front through addIncomingMessage.
					if (senderId.equals(fr.id)) {
						exists = true;
						fr.addMessage(type, msg, fr.name, detail, msgSource);
						break;
					}
				}

				if (!exists) {
					fr = new ChatLog(senderName, senderId, 0, 1, "在线");
					addIncomingMessage(fr, msg, type, detail, msgSource);
				}

				// An offline sender moves to the first offline slot, just after the online block;
				// e.g. [A on, B on, C off, D off] with a message from D gives [A, B, D, C].
				if (fr != null && !fr.online) {
					int index = friends.size() - 1;

					for (int i = 0; i < friends.size(); i++) {
						ChatLog tmp = (ChatLog) friends.elementAt(i);
						if (!tmp.online) {
							index = i;
							break;
						}
					}
					friends.removeElement(fr);
					friends.insertElementAt(fr, index);
				}
			} else if (messageCode == 46) {
				response.getString("fromuid");
				response.getString("touid");
				response.getString("text");
				response.getString("uname");
				int op = response.getInt("type");
				int ok;
				// Only the search result (type 4) is handled; a reply without ok 1 shows its text
				// and stops processing.
				if (op == 4) {
					ok = response.getInt("ok");
					if (ok != 1) {
						ListDialog dialog = new ListDialog(ListDialog.plainRequestId, this, response.getString("text"), "消息", null, "返回");
						MM.display.setCurrent(dialog);
						return;
					}
					// Results start from the first record and are browsed through showRequest and
					// onResult id 11.
					requests = Widgets.splitString(response.getString("data"), ';');
					requestIndex = 0;
					showRequest();
				}
			} else if (messageCode == 45) {
				playSoundIndex(4);
				String uid = response.getString("uid");
				int isLogin = response.getInt("isLogin");

				boolean exists = false;
				ChatLog fr = null;
				for (int i = 0; i < friends.size(); i++) {
					fr = (ChatLog) friends.elementAt(i);
					if (fr.id.equals(uid)) {
						exists = true;
						break;
					}
				}

				if (exists) {
					fr.online = isLogin == 1;

					friends.removeElement(fr);
					if (isLogin == 1) {
						friends.insertElementAt(fr, 0);
					} else {
						friends.addElement(fr);
					}
					continue;
				}

				String id = response.getString("uid");
				String name = response.getString("uname");
				String status = response.getString("ustate");
				int avatar = response.getInt("uimg");
				int onlineFlag = response.getInt("uon");

				fr = new ChatLog(name, id, avatar, onlineFlag, status);
				// An unknown user from this notice is added only with an id and a non-empty name.
				if (fr.id == null || fr.name == null || fr.name.equals(""))
					continue;
				else if (fr.online)
					friends.insertElementAt(fr, 0);
				else
					friends.addElement(fr);
			} else if (messageCode == 24) {

				int type = response.getInt("type");
				String senderId = response.getString("fromuid");
				String targetId = response.getString("touid");
				int ok = response.getInt("ok");
				String msg = response.getString("msg");

				// Type 0 is the profile reply; a successful type 3 is a deletion. In a deletion
				// the other party is removed, whichever side the local user was on.
				if (type == 0) {
					ListDialog dialog = new ListDialog(ListDialog.plainRequestId, this, msg, "个人信息", null, "返回");
					MM.display.setCurrent(dialog);
					return;
				}

				if (type == 3 && ok == 1) {
					for (int i = 0; i < friends.size(); i++) {
						ChatLog curr = (ChatLog) friends.elementAt(i);

						if (senderId.equals(MainCanvas.userId)) {
							if (curr.id.equals(targetId)) {
								friends.removeElementAt(i);
								break;
							}
						} else if (targetId.equals(MainCanvas.userId)) {
							if (curr.id.equals(senderId)) {
								friends.removeElementAt(i);
								break;
							}
						}
					}
					// Keeps the selection in range after removal; e.g. three friends with index 2
					// selected become two, so the index drops to 1. An empty list gives 0.
					if (selectedIndex > friends.size() - 1)
						selectedIndex = friends.size() - 1;
					if (selectedIndex < 0)
						selectedIndex = 0;
					continue;
				} else {
					return;
				}
			} else if (messageCode == 47) {
				response.getInt("ok");
				String msg = response.getString("msg");
				ListDialog.showAlert(msg);
			}
		}
	}
	
	public final void refresh() {
		repaint();
	}

	public final void run() {
		while (!stopped) {

			// Repaints only while this canvas is on screen; the frame still advances in the
			// background.
			if (MM.display.getCurrent() == this) {
				repaint();
			}

			animFrame = (animFrame + 1) % 4;

			Widgets.sleepMillis(400);

		}
	}

	/**
	 * from is the request id given to the child screen and to is its result. 99 means confirm in
	 * most branches. Branches that don't return fall through to showing this canvas.
	 */
	public final void onResult(int from, int to) {

		if (from == 6) {
            // The snapshot is cleared after any camera result; confirming starts the upload as id
            // 14.
            CameraCapture.snapshot = null;
            if (to == 99) {
                ImageUploadScreen screen = new ImageUploadScreen(14, this);
                screen.start("", "");
                return;
            }
        } else if (from == 14) {
            if (to == 99) {
                final ChatLog fr = (ChatLog) friends.elementAt(selectedIndex);
                // After a confirmed upload, the picture message (type 1) goes to the selected
                // friend with the upload's result URL.
                String message = "6&type=" + 1 + "&text=图片信息&touid=" + fr.id + "&touname=" + fr.name + "&fromuid=" + MainCanvas.userId + "&uname=" + MainCanvas.userName + "&url=" + ImageUploadScreen.resultUrl;
                getTransport().submit(message);
            }
            MM.display.setCurrent(this);
		} else if (from == 2) {
			removeDeleted();

			if (to != 99) {
				MM.display.setCurrent(this);
				return;
			}

			// Picture dialog confirmed: downloads from the detail of the message stored by FIRE.
			ChatMessage msg = (ChatMessage) messages.elementAt(0);

			ImageDownloadScreen screen = new ImageDownloadScreen(ListDialog.plainRequestId, this);
			screen.startDownload(msg.detail);
			MM.display.setCurrent(screen);

			return;
		} else if (from == 1) {
			if (to == 99) {
				showInputBox("");
				return;
			} else {
				removeDeleted();
			}
		} else if (from == 4) {
			// Answer to a friend request goes back to the message's source id: type 2 accepts and
			// adds this user's online flag and avatar, any other result sends type 3.
			ChatMessage msg = (ChatMessage) messages.elementAt(0);

			StringBuffer sb = new StringBuffer();
			ChatLog fr;
			sb.append(46);
			sb.append("&fromuid=" + MainCanvas.userId);
			sb.append("&touid=" + msg.sourceId);
			sb.append("&uname=" + MainCanvas.userName);

			if (to == 99) {
				sb.append("&type=" + 2);
				sb.append("&uon=" + 1 + "&uimg=" + MainCanvas.avatarIndex);

				fr = (ChatLog) friends.elementAt(selectedIndex);
				fr = null;
			} else {
				sb.append("&type=" + 3);
			}

			getTransport().submit(sb.toString());
			removeDeleted();
		} else if (from == 9) {

			if (to == 99) {
				ChatLog fr = (ChatLog) friends.elementAt(selectedIndex);
				getTransport().submit("24&type=3&touid=" + fr.id + "&fromuid=" + MainCanvas.userId);
			}
		} else if (from == 8) {
			if (to == 4) {
				StringBuffer sb = new StringBuffer();
				sb.append(46);
				sb.append("&type=4");

				if (!FormScreen.getTextField(0).trim().equals("")) {
					sb.append("&seluid=" + FormScreen.getTextField(0).trim());
				}

				getTransport().submit(sb.toString());
			}
		} else if (from == 11) {
			if (to == 4) {
				StringBuffer sb = new StringBuffer();
				sb.append(46);
				sb.append("&type=1");
				sb.append("&fromuid=" + MainCanvas.userId);
				String line = (String) requests.elementAt(requestIndex);
				Vector fields = Widgets.splitString(line, ',');
				sb.append("&touid=" + fields.elementAt(0));
				sb.append("&uname=" + MainCanvas.userName);

				getTransport().submit(sb.toString());

				Alert alert = new Alert("信息", "请求已发送.", null, AlertType.INFO);
				MM.display.setCurrent(alert);
				return;
			} else if (to == 8) {
				if (requestIndex < requests.size() - 1) {
					requestIndex++;
				} else {
					requestIndex = 0;
				}
				showRequest();
				return;
			} else if (to == 2) {
				if (requestIndex > 0) {
					requestIndex--;
				} else {
					requestIndex = requests.size() - 1;
				}
				showRequest();
				return;
			}
		} else if (from == 12) {
			String text = inputBox.getString();
			if (to == 99) {
				// A chosen face is appended as a '/f' marker with the picker index, and the box
				// reopens with the combined text.
				text += "/f" + PhotoGridCanvas.selectIndex + "/";
			}
			showInputBox(text);
			return;
		} else if (from == 13) { 
			String text = inputBox.getString(); 
			if (to == 99) { 
				// A chosen common phrase is appended to the typed text.
				text += MainCanvas.chatNames[SelectionScreen.selected]; 
			} 
			showInputBox(text); 
			return; 
		} else if (from == 15) {
			// Re-registers with the transport and restarts the animation thread before showing the
			// list.
			getTransport().attach(this);
			MM.display.setCurrent(this);
			new Thread(this).start();
		}
		MM.display.setCurrent(this);
	}

	public final void commandAction(Command c, Displayable d) {
		// Only the input text box uses this listener, so the displayable is cast straight to
		// TextBox.
		String text = ((TextBox) d).getString();

		if (c.getCommandType() == Command.OK) {
			// Sends the text to the selected friend and stores it as an already read message under
			// this user's name.
			ChatLog fr = (ChatLog) friends.elementAt(selectedIndex);
			getTransport().submit("6&text=" + text + "&touid=" + fr.id + "&touname=" + fr.name + "&fromuid=" + MainCanvas.userId + "&uname=" + MainCanvas.userName);
			fr.addReadMessage(0, text, MainCanvas.userName, "");
		} 
		else if (c.getCommandType() == Command.ITEM) {
			PhotoGridCanvas picker = new PhotoGridCanvas("/u/images/faces.png", "表情选择", 11, 2, 0, 12, this);
			MM.display.setCurrent(picker);
			// The face picker and phrase list return here through onResult, which rebuilds the box
			// from inputBox, so the text survives.
			return;
		}
		else if (c.getCommandType() == Command.HELP) { 
			SelectionScreen sc = new SelectionScreen("常用语", 13, this); 
			sc.setItems(MainCanvas.chatNames); 
			MM.display.setCurrent(sc); 
			return; 
		} 
		
		removeDeleted();
		MM.display.setCurrent(this);
	}

	public final void removeDeleted() {
		// Walks backwards so removing an entry does not shift entries not yet visited. Temporary
		// entries are dropped once they have no unread messages, and the selection is clamped
		// afterwards.
		for (int i = friends.size() - 1; i >= 0; i--) {
			ChatLog fr = (ChatLog) friends.elementAt(i);
			if (fr.temporary && !fr.hasUnread) {
				friends.removeElementAt(i);
			}
		}
		if (selectedIndex > friends.size() - 1)
			selectedIndex = friends.size() - 1;
		if (selectedIndex < 0)
			selectedIndex = 0;
	}

	public final void addIncomingMessage(ChatLog fr, String text, int type, String detail, String msgFrom) {
		// Marked temporary so removeDeleted drops the stranger once the messages are read.
		fr.temporary = true;
		friends.insertElementAt(fr, 0);
		fr.addMessage(type, text, fr.name, detail, msgFrom);
	}

	public final void showRequest() {
		// Shows nothing for an index out of range or a record with fewer than 5 fields; the form
		// reports to onResult with id 11.
		if (requestIndex < 0 || requestIndex >= requests.size())
			return;
		String line = (String) requests.elementAt(requestIndex);
		Vector fields = Widgets.splitString(line, ',');

		if (fields.size() < 5)
			return;

		FormScreen fs = new FormScreen("信息", 11, this);
		fs.append("xo号:" + fields.elementAt(0));
		fs.append("\n姓名:" + fields.elementAt(1));
		fs.append("\n年龄:" + fields.elementAt(2));
		fs.append("\n性别:" + fields.elementAt(3));
		fs.append("\n城市:" + fields.elementAt(4));
		fs.addCommand(new Command("下一个", Command.BACK, 1));
		fs.addCommand(new Command("上一个", Command.ITEM, 0));
		fs.addCommand(new Command("确认", Command.OK, 0));
		fs.addCommand(new Command("返回", Command.CANCEL, 0));
		MM.display.setCurrent(fs);
	}

	
}
