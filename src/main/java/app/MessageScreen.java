/*
 * Shows a scrollable list of chat messages. Each message is wrapped into a group of lines, and its
 * sender id is kept at the same index in senderIds. Selection moves by group, while scrolling
 * moves by line. appendMessages adds groups at the end and starts a periodic timer. prependMessage
 * inserts a group at the top and shifts the selection and scroll position so the same message
 * stays in view. paint draws the dialog, the visible lines, a scroll track and the soft keys. The
 * key and pointer handlers move the selection and, for messages from other users, open the shared
 * Widgets menu. That menu offers reply, player information and add friend. goBack cancels the
 * timer and reports 99 or 98 to the navigator.
 */
package app;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageScreen extends BaseCanvas {

    ResultListener navigator;
    int parentScreenId;
    
    String title;
    String menuLabel;
    String backLabel;
    String[] actionLabels;
    
    Image facesImage;
    /**
     * Index of the selected message group, shared with senderIds, not an index of a line.
     */
    public int selectedIndex;
    /**
     * Number of wrapped lines scrolled above the first visible row.
     */
    int scrollOffset;
    /**
     * Vector of Vectors of String, one inner Vector of wrapped lines per message, in display
     * order.
     */
    Vector messageGroups;
    Vector senderIds;
    int lineHeight;
    boolean menuOpen;
    
    Timer refreshTimer;
    RefreshTask refreshTask;
    boolean blinkState;
    /**
     * Sum of all group sizes. It is kept in step whenever a group is added, and it drives the
     * scroll limits and the scroll track.
     */
    int totalLines;
    int visibleRows;

    public MessageScreen(String imagePath, String title, int maxWidth, int faceRows, int parentScreenId, ResultListener navigator) {
        this.title = "";
        this.menuLabel = "菜单";
        this.backLabel = "返回";
        this.actionLabels = new String[]{"回复", "玩家信息", "加为好友"};
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        this.messageGroups = new Vector();
        this.senderIds = new Vector();
        this.lineHeight = fontHeight + 2;
        this.menuOpen = false;
        this.refreshTimer = null;
        this.refreshTask = null;
        this.blinkState = false;
        this.totalLines = 0;
        this.parentScreenId = parentScreenId;
        this.navigator = navigator;
        this.title = title;
        
        this.facesImage = loadImage(imagePath);
        // Rows grow to fit one row of the faces image. For example, a 60-pixel image with 4 rows
        // gives 60 / 4 + 2 = 17, which is used when it exceeds fontHeight + 2.
        if (this.facesImage != null && this.facesImage.getHeight() / faceRows + 2 > this.lineHeight) {
            this.lineHeight = this.facesImage.getHeight() / faceRows + 2;
        }
        // 71 pixels of the screen height are set aside around the list. For example, a 320-pixel
        // screen with 17-pixel rows gives 249 / 17 = 14 visible rows.
        this.visibleRows = (screenHeight - 71) / this.lineHeight;
    }

    /**
     * senders must have at least as many entries as texts, because senders[i] is read for each
     * text. Selection and scroll are reset to the top.
     */
    public final void appendMessages(String[] texts, String[] senders) {
        this.menuOpen = false;
        this.selectedIndex = 0;
        this.scrollOffset = 0;

        // The timer is created only once. Its first tick comes after 1 s and the rest every 5 s,
        // and goBack cancels it.
        if (this.refreshTimer == null) {
            this.refreshTimer = new Timer();
            this.refreshTask = new RefreshTask(this);
            this.refreshTimer.scheduleAtFixedRate(this.refreshTask, 1000L, 5000L);
        }

        for (int i = 0; i < texts.length; ++i) {
            this.senderIds.addElement(senders[i]);
            // The wrap width leaves room for the left margin and the scroll track, matching the
            // highlight width used in drawMessages.
            Vector lines = Widgets.wrapText(texts[i], screenWidth - 28);
            boolean marked = false;

            // Lines before the one holding the '&' separator get a trailing '&' so they are drawn highlighted
            for (int j = lines.size() - 1; j >= 0; --j) {
                String line = (String) lines.elementAt(j);
                if (marked) {
                    lines.setElementAt(line + "&", j);
                } else if (line.indexOf("&") >= 0) {
                    marked = true;
                }
            }

            this.totalLines += lines.size();
            this.messageGroups.addElement(lines);
        }
    }

    public final void prependMessage(String text, String senderId) {
        // Empty or null text is ignored. A null sender is stored as an empty id, so no menu is
        // offered for that message.
        if (text != null && !text.equals("")) {
            if (senderId == null) {
                senderId = "";
            }

            Vector lines = Widgets.wrapText(text, screenWidth - 28);
            boolean marked = false;

            String line;
            for (int j = lines.size() - 1; j >= 0; --j) {
                line = (String) lines.elementAt(j);
                if (marked) {
                    lines.setElementAt(line + "&", j);
                } else if (line.indexOf("&") >= 0) {
                    marked = true;
                }
            }

            if (lines != null && lines.size() != 0) {
                this.totalLines += lines.size();
                this.messageGroups.insertElementAt(lines, 0);
                this.senderIds.insertElementAt(senderId, 0);
                // The new group shifts every index by one, so the same message stays selected. For
                // example, with selection 2 and scroll 4, a 3-line message gives selection 3 and
                // scroll 7.
                if (this.messageGroups.size() > 1) {
                    ++this.selectedIndex;
                } else {
                    this.selectedIndex = 0;
                }

                // When the list is at the top, the scroll stays 0 so the new message appears in
                // view. Otherwise the view keeps showing the same lines.
                if (this.scrollOffset > 0) {
                    this.scrollOffset += lines.size();
                }

                this.refresh();
            }
        }
    }

    protected final void paint(Graphics g) {
        g.setFont(defaultFont);
        Widgets.drawDialog(g, this.title, this.menuLabel, this.backLabel);
        this.drawMessages(g, 8, 37);
        // The track gets the content height and a negative pixel offset. For example, 30 lines of
        // 17 pixels with scroll 4 gives 510 and -68.
        if (this.totalLines > this.visibleRows) {
            Widgets.drawScrollTrack(g, 27, screenHeight - 27 - 29, this.totalLines * this.lineHeight, -this.scrollOffset * this.lineHeight, screenHeight - 37 - 29 - 5);
        }

        String senderId = "";
        if (this.senderIds.size() > this.selectedIndex) {
            senderId = (String) this.senderIds.elementAt(this.selectedIndex);
        }

        if (this.menuOpen) {
            Widgets.drawMenu(g);
        } else if (senderId.length() > 0 && !senderId.equals(MainCanvas.userId)) {
            Widgets.drawSoftKeys(g, "菜单", this.backLabel);
        } else {
            Widgets.drawSoftKeys(g, null, this.backLabel);
        }

    }

    public final void onKeyPress(int keyCode, int action) {
        this.playKeySound(action);
        int linesBefore;
        // Digit keys are remapped as in the image screen: '1' becomes select (99), and '3' and '7'
        // become back (98). Actions 1, 6 and 8 are the Canvas game actions UP, DOWN and FIRE.
        if (keyCode == 49) {
            action = 99;
        } else if (keyCode == 51 || keyCode == 55) {
            action = 98;
        }

        if (this.menuOpen) {
            // While the menu is open, up and down move the shared Widgets highlight within the
            // items, back closes the menu, and fire or select runs the highlighted item.
            if (action != 8 && action != 99) {
                if (action == 1 && Widgets.selectedIndex > 0) {
                    --Widgets.selectedIndex;
                } else if (action == 6 && Widgets.selectedIndex < Widgets.items.length - 1) {
                    ++Widgets.selectedIndex;
                } else if (action == 98) {
                    Widgets.menuOpen = false;
                    this.menuOpen = false;
                }
            } else {
                this.runMenuAction(Widgets.selectedIndex);
            }

            this.refresh();
        } else {
            if (action != 8 && action != 99) {
                if (action == 98) {
                    this.goBack(false);
                } else if (action == 1) {
                    linesBefore = 0;

                    // linesBefore counts the lines of all groups above the selected one, which is
                    // the line index where the selected group starts.
                    for (int group = 0; group < this.messageGroups.size() && group < this.selectedIndex; ++group) {
                        linesBefore += ((Vector) this.messageGroups.elementAt(group)).size();
                    }

                    // If the selected group's first line is hidden above, the view scrolls one
                    // line instead of changing the selection. If that line is the top visible row,
                    // the view scrolls and the selection moves up. For example, with groups [2,
                    // 3], selection 1 and scroll 2, this gives scroll 1 and selection 0.
                    if (linesBefore < this.scrollOffset) {
                        --this.scrollOffset;
                    } else if (this.scrollOffset == linesBefore && this.scrollOffset > 0) {
                        --this.scrollOffset;
                        --this.selectedIndex;
                    } else {
                        --this.selectedIndex;
                    }

                    if (this.selectedIndex <= 0) {
                        this.selectedIndex = 0;
                    }

                    if (this.scrollOffset <= 0) {
                        this.scrollOffset = 0;
                    }
                } else if (action == 6) {
                    linesBefore = 0;

                    // Here linesBefore is the index just past the selected group's last line,
                    // because the loop breaks after adding the selected group.
                    for (int group = 0; group < this.messageGroups.size(); ++group) {
                        linesBefore += ((Vector) this.messageGroups.elementAt(group)).size();
                        if (group >= this.selectedIndex) {
                            break;
                        }
                    }

                    // If the selected group runs past the bottom row, the view scrolls one line.
                    // If it ends exactly at the bottom, the view scrolls and the selection
                    // advances. For example, with 5 rows, groups [3, 4] and selection 0, the
                    // selection moves to 1, and later presses scroll until the clamp below stops
                    // them at 2.
                    if (linesBefore > this.scrollOffset + this.visibleRows) {
                        ++this.scrollOffset;
                    } else if (linesBefore == this.scrollOffset + this.visibleRows) {
                        ++this.scrollOffset;
                        ++this.selectedIndex;
                    } else {
                        ++this.selectedIndex;
                    }

                    if (this.selectedIndex >= this.messageGroups.size()) {
                        this.selectedIndex = this.messageGroups.size() - 1;
                    }

                    // Scrolling is capped so the last line sits on the bottom row. When everything
                    // fits, the cap is negative and is raised to 0 below.
                    if (this.scrollOffset >= this.totalLines - this.visibleRows) {
                        this.scrollOffset = this.totalLines - this.visibleRows;
                    }

                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                }
            } else {
                String senderId = "";
                if (this.senderIds.size() > this.selectedIndex) {
                    senderId = (String) this.senderIds.elementAt(this.selectedIndex);
                }

                if (senderId.length() > 0 && !senderId.equals(MainCanvas.userId)) {
                    this.openMenu();
                }
            }

            this.refresh();
        }
    }

    public final void onPointerRelease(int x, int y) {
        int choice;
        if (this.menuOpen) {
            if ((choice = Widgets.handleMenuPointer(x, y)) >= 0) {
                this.runMenuAction(choice);
                Widgets.menuOpen = false;
                Widgets.subMenuOpen = false;
                this.menuOpen = false;
            } else if (Widgets.isInSoftKeyArea(x, y, false)) {
                Widgets.menuOpen = false;
                Widgets.subMenuOpen = false;
                this.menuOpen = false;
            } else if (Widgets.isInSoftKeyArea(x, y, true)) {
                this.runMenuAction(Widgets.selectedIndex);
                Widgets.menuOpen = false;
                Widgets.subMenuOpen = false;
                this.menuOpen = false;
            }

            this.refresh();
        } else {
            if (Widgets.isInSoftKeyArea(x, y, false)) {
                this.goBack(false);
            } else if (Widgets.isInSoftKeyArea(x, y, true)) {
                String senderId = "";
                if (this.senderIds.size() > this.selectedIndex) {
                    senderId = (String) this.senderIds.elementAt(this.selectedIndex);
                }

                if (senderId.length() > 0 && !senderId.equals(MainCanvas.userId)) {
                    this.openMenu();
                }
            } else {
                // A tap on the scroll track above the thumb acts as one up press, and a tap below
                // the thumb acts as one down press. Both then return, because onKeyPress already
                // refreshes.
                if (Widgets.barVisible && Widgets.isInside(x, y, Widgets.barX, Widgets.barY, Widgets.barWidth, Widgets.fillY - Widgets.barY)) {
                    this.onKeyPress(-1, 1);
                    return;
                }

                if (Widgets.barVisible && Widgets.isInside(x, y, Widgets.barX, Widgets.fillY + Widgets.fillHeight, Widgets.barWidth, Widgets.barSpan - (Widgets.fillY - Widgets.barY) - Widgets.fillHeight)) {
                    this.onKeyPress(-1, 6);
                    return;
                }

                if (x < screenWidth - 11) {
                    if (Widgets.isInside(x, y, 8, 37, screenWidth - 8 - 20, this.lineHeight * this.visibleRows)) {
                        int tappedRow = (y - 37) / this.lineHeight;
                        int linesSoFar = 0;

                        for (int group = 0; group < this.messageGroups.size(); ++group) {
                            linesSoFar += ((Vector) this.messageGroups.elementAt(group)).size();
                            if (tappedRow + this.scrollOffset < linesSoFar) {
                                this.selectedIndex = group;
                                break;
                            }
                        }
                    }
                }
            }

            this.refresh();
        }
    }

    /**
     * Reports 99 when confirmed and 98 otherwise, under the id of the screen that opened this one.
     * Dropping the faces image means the screen should not be drawn again afterwards.
     */
    public final void goBack(boolean confirmed) {
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
        }
        this.refreshTimer = null;
        Widgets.menuOpen = false;
        this.facesImage = null;
        System.gc();
        this.navigator.onResult(this.parentScreenId, confirmed ? 99 : 98);
    }

    final void drawMessages(Graphics g, int xOffset, int yOffset) {
        if (this.messageGroups != null && this.messageGroups.size() > 0) {
            int linesBefore = 0;

            for (int group = 0; group < this.messageGroups.size(); ++group) {
                Vector lines = (Vector) this.messageGroups.elementAt(group);
                // Groups lying wholly above the scroll position are skipped. Drawing stops at the
                // first group that starts below the last visible row.
                if (linesBefore + lines.size() <= this.scrollOffset) {
                    linesBefore += lines.size();
                } else {
                    if (linesBefore >= this.scrollOffset + this.visibleRows) {
                        break;
                    }

                    for (int j = 0; j < lines.size(); ++j) {
                        if (linesBefore + j >= this.scrollOffset) {
                            String line = (String) lines.elementAt(j);
                            // Rows are placed relative to the scroll position, so line
                            // scrollOffset is drawn at yOffset.
                            int rowY = (linesBefore + j - this.scrollOffset) * this.lineHeight;
                            if (group == this.selectedIndex) {
                                g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][2]);
                                // Every visible line of the selected group gets the highlight
                                // background, so the whole message looks selected.
                                g.fillRect(xOffset + 2, yOffset + rowY - 1, screenWidth - xOffset - 20, this.lineHeight);
                            }

                            if (!line.equals("")) {
                                // Text before the first '&' is drawn in blue. The rest, which can
                                // include face images, is drawn just after it.
                                if (line.indexOf("&") >= 0) {
                                    g.setColor(0, 0, 255);
                                    g.drawString(line.substring(0, line.indexOf("&")), xOffset + 4, yOffset + rowY, 20);
                                    int afterX = xOffset + defaultFont.stringWidth(line.substring(0, line.indexOf("&")));
                                    g.setColor(0);
                                    Widgets.drawRichText(g, this.facesImage, line.substring(line.indexOf("&") + 1), yOffset + rowY, afterX + 4);
                                } else {
                                    g.setColor(0);
                                    Widgets.drawRichText(g, this.facesImage, line, yOffset + rowY, xOffset + 4);
                                }
                            }
                        }
                    }

                    linesBefore += lines.size();
                }
            }
        }

    }

    public final void refresh() {
        this.repaint();
    }

    final void openMenu() {
        // Each of the three actions has no submenu. The labels are shared through Widgets, and the
        // highlight is reset to the first item.
        String[][] subItems = new String[][]{null, null, null};
        Widgets.items = this.actionLabels;
        Widgets.subItems = subItems;
        Widgets.selectedIndex = 0;
        Widgets.menuOpen = true;
        this.menuOpen = true;
    }

    public final void onResult(int screenId, int result) {
        // Returns to this screen when the reply form, created with plainRequestId, reports back.
        if (ListDialog.plainRequestId == screenId) {
            MM.display.setCurrent(this);
        }

    }

    /**
     * Actions follow the order of actionLabels. 0 opens a reply form for the selected sender. 1
     * and 2 send command 24 with type 0 or type 2 through the transport.
     */
    final void runMenuAction(int action) {
        Widgets.menuOpen = false;
        this.menuOpen = false;
        String senderId = "";
        if (this.senderIds.size() > this.selectedIndex) {
            senderId = (String) this.senderIds.elementAt(this.selectedIndex);
        }

        if (action == 0) {
            TextDraw.peerUid = senderId;
            TextDraw.peerNick = this.lookupNick(senderId);
            ChatInputForm form = new ChatInputForm(ListDialog.plainRequestId, this);
            MM.display.setCurrent(form);
        } else if (action == 1) {
            getTransport().submit("24&type=0&touid=" + senderId + "&fromuid=" + MainCanvas.userId);
        } else if (action == 2) {
            getTransport().submit("24&type=2&touid=" + senderId + "&fromuid=" + MainCanvas.userId);
        }

    }

    public final void onTick() {
        try {
            // Exceptions are swallowed, so a failed repaint never escapes to the code that called
            // the tick.
            this.blinkState = !this.blinkState;
            this.refresh();
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Linear search matching each numeric id's decimal text. For example, ids {1001} and id "1001"
     * return nicks[0]. It returns null when there is no table or no match.
     */
    public final String lookupNick(String id) {
        if (TextDraw.ids == null) {
            return null;
        } else {
            for (int i = 0; i < TextDraw.ids.length; ++i) {
                if (Integer.toString(TextDraw.ids[i]).equals(id)) {
                    return TextDraw.nicks[i];
                }
            }

            return null;
        }
    }
}
