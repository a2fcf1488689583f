/*
 * Static drawing and input helpers for a canvas UI. They draw a loading screen with an
 * auto-scrolling message, a connecting progress band, soft-key bars, a pop-up menu with one level
 * of submenus, three kinds of scroll bar, outlined text, sprite-sheet frames and inline face
 * icons, and they also provide string-splitting, word-wrap and hex helpers. Draw and input calls
 * share state through public static fields. drawMenu computes the menu geometry that
 * handleMenuPointer hit-tests, and each scroll-bar entry point stores its arguments in the bar
 * fields before a fill routine reads them. showMessage and hideMessage set the message state, and
 * drawLoadingScreen advances animTick and scrollOffset on every frame.
 */
package app;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Unqualified names such as screenWidth, screenHeight, fontHeight, defaultFont, hasPointer,
 * reverseSoftKeys and parseIntOr are resolved through the BaseCanvas hierarchy.
 */
public final class Widgets extends BaseCanvas
{
    // Fields
    public static int itemHeight;
    /**
     * Only ever cleared in this class, by a tap outside the menus or by key 98.
     */
    public static boolean menuOpen;
    /**
     * Top-level menu labels; subItems is indexed in parallel, so it must have at least
     * items.length entries.
     */
    public static String[] items;
    /**
     * Index of the highlighted row in items and subItems, also used as the submenu's parent.
     */
    public static int selectedIndex;
    /**
     * menuTop, menuHeight and menuWidth are recomputed by every drawMenu call; menuLeft is only
     * changed when reverseSoftKeys is set and otherwise keeps its initial value.
     */
    public static int menuTop;
    public static int menuLeft;
    public static int menuHeight;
    public static int menuWidth;
    /**
     * While true, handleMenuKey routes keys to the submenu and drawMenu draws it beside the
     * selected row.
     */
    public static boolean subMenuOpen;
    /**
     * A null entry means the matching top-level item has no submenu and is picked directly.
     */
    public static String[][] subItems;
    public static int subSelected;
    /**
     * Submenu geometry, written by drawMenu and read by handleMenuPointer for hit-testing.
     */
    public static int subTop;
    public static int subLeft;
    public static int subHeight;
    public static int subWidth;
    public static int scrollStep;
    /**
     * Set to true by each bar fill routine; nothing here resets it.
     */
    public static boolean barVisible;
    /**
     * The bar fields are shared by the three scroll-bar variants: each entry point writes them and
     * then calls its fill routine, so the last bar drawn wins.
     */
    public static int barX;
    public static int barY;
    public static int barSpan;
    public static int barWidth;
    public static int fillY;
    /**
     * fillY and fillHeight hold the thumb rectangle computed by the most recent bar drawing.
     */
    public static int fillHeight;
    public static int barMax;
    public static int barValue;
    public static int barStep;
    /**
     * Frame counter: it cycles the loading bar in drawLoadingScreen and runs from 0 to 100 in
     * drawConnecting; showMessage resets it.
     */
    public static int animTick;
    public static int progressTarget;
    public static String message;
    /**
     * Set by showMessage and cleared by hideMessage.
     */
    public static boolean loading;
    public static int messageKind;
    /**
     * Index of the first wrapped line that drawLoadingScreen shows; it advances every 20 frames.
     */
    public static int scrollOffset;

    static
    {
        // Static initialization
        menuOpen = false;
        items = new String[0];
        selectedIndex = 6;
        menuTop = 0;
        menuLeft = 1;
        menuHeight = 0;
        menuWidth = 0;
        subMenuOpen = false;
        subItems = new String[0][];
        subSelected = 0;
        subTop = 0;
        subLeft = 0;
        subHeight = 0;
        subWidth = 0;
        scrollStep = 30;
        barVisible = false;
        barX = 0;
        barY = 0;
        // Takes whatever screenHeight holds when this class is initialised; Java initialises
        // superclass statics first.
        barSpan = screenHeight;
        fillY = 0;
        fillHeight = 8;
        barValue = 0;
        barStep = 0;
        progressTarget = 50;
        message = "\u6b22\u8fce\u8fdb\u5165\u661f\u5149\u6e38\u620f\u57ce";
        loading = false;
        messageKind = 0;
        scrollOffset = 0;

        // Shade table, built but never used
        int[][] shades = {
            { 2649640, 2648359, 2450212, 2317602, 2118943, 1920796, 1787417, 1654552, 1325076, 1126417 },
            { 10027008, 9437184, 8650752, 7733248, 6750208, 5570560, 4456448, 3342336, 2293760, 1376256 },
            { 3368703, 3170800, 2906332, 2576069, 2245803, 1915022, 1518961, 1122901, 792378, 462114 }
        };
    }

    // Drawing methods
    public final void paint(Graphics g)
    {
    }

    /**
     * Draws a full-screen frame, a title, an animated bar, and a box holding the message wrapped
     * and auto-scrolled; every call also advances the animation state.
     */
    public static final void drawLoadingScreen(Graphics g)
    {
        g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][4]);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][1]);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        g.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
        g.setColor(0);

        // Anchor 33 is HCENTER|BOTTOM, so the title sits above the y point and the second line
        // (17, HCENTER|TOP) just below it; in smaller modes only the title is drawn, top-anchored.
        if (GameConfig.screenMode >= 2) {
            g.drawString("\u6b22\u8fce\u8fdb\u5165\u661f\u5149\u6e38\u620f\u57ce", screenWidth / 2, screenHeight / 10, 33);
            g.drawString("gamecity.example", screenWidth / 2, (screenHeight / 10) + 2, 17);
        } else {
            g.drawString("\u6b22\u8fce\u8fdb\u5165\u661f\u5149\u6e38\u620f\u57ce", screenWidth / 2, screenHeight / 10, 17);
        }

        int x = screenWidth / 10;
        int y = screenHeight / 5;
        g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][1]);
        g.drawRect(x, y, (screenWidth / 5) * 4, 10);
        // The fill width is animTick modulo the inner width, so the bar grows and restarts; with a
        // 240-wide screen the outline is 192 wide and the fill cycles through 0..187.
        g.fillRect(x + 2, y + 2, animTick % (((screenWidth / 5) * 4) - 4), 7);

        // The message box starts square; if fewer than 37 px would remain below it, its height
        // shrinks to leave exactly 37.
        int w = ((screenWidth / 5) * 4);
        int h = w;
        if ((screenHeight - h - y) < 37) h = (screenHeight - y - 37);
        // Centres the box in the lower four fifths: with a 240x320 screen, y=64 and w=h=192, so y
        // becomes 64+(256-192)/2=96.
        y = y + ((((screenHeight * 4) / 5) - h) / 2);

        g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][2]);
        g.fillRect(x, y, w, h);
        g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][1]);
        g.drawRect(x, y, w, h);
        g.fillRect(x, y, w, 2);
        g.fillRect(x, y + h - 2, w, 2);
        g.setColor(0);

        // Wraps 15 px narrower than the box; wrapText then breaks once a line reaches width-10,
        // which leaves a margin for the 6 px left indent.
        Vector lines = wrapText(message, w - 15);
        // The clip keeps glyphs inside the box; it is restored before the arrow icon is drawn.
        g.setClip(x, y, w, h);

        x = x + 6;
        int topY = y;
        y = y + 5;

        // Drawing starts at scrollOffset and stops before a line whose bottom would pass the box's
        // lower edge.
        for (int i = scrollOffset; i < lines.size() && (y + fontHeight + 2) <= (topY + h); i++) {
            String line = (String)lines.elementAt(i);
            g.drawString(line, x, y, 20);
            y += fontHeight + 2;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        drawArrowIcon(g, 98, 1);

        animTick++;
        int visibleLines = h / (fontHeight + 2);
        // Every 20 frames the view scrolls one line while lines.size()-scrollOffset >
        // visibleLines-1, then jumps back to 0; with 10 lines and visibleLines 6, offsets run 0..5
        // and then reset.
        if (animTick % 20 == 0) {
            if (lines.size() - scrollOffset > visibleLines - 1) {
                scrollOffset++;
            } else {
                scrollOffset = 0;
            }
        }
    }

    /**
     * Draws a 29 px band at the bottom holding a cancel label on the right and a progress frame on
     * the left whose fill grows with animTick.
     */
    public static final void drawConnecting(Graphics g)
    {
        g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][3]);
        g.fillRect(0, screenHeight - 29, screenWidth, 29);

        int w = g.getFont().stringWidth("\u53d6\u6d88") + 4;
        int x0 = screenWidth - w - 5;
        int y0 = screenHeight - 29;

        g.setColor(0);
        g.drawString("\u53d6\u6d88", x0 + w / 2 + 1, y0 + 3, 17);

        // The label position above uses the Graphics font while this width uses defaultFont; the
        // frame spans everything left of the label.
        int progressWidth = screenWidth - defaultFont.stringWidth("\u53d6\u6d88") - 6;
        g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][1]);
        g.drawRect(0, screenHeight - 29, progressWidth, 28);
        // progressWidth/100 is integer division, so the fill grows in whole-pixel steps: with
        // progressWidth 200 it grows by 2 px per tick and reaches 200 at tick 100.
        g.fillRect(2, (screenHeight - 29) + 2, animTick * (progressWidth / 100), 24);

        // Status text is red, or green under colour scheme 2.
        int textColor = 0xff0000;
        if (MainCanvas.colorScheme == 2) textColor = 0xff00;
        g.setColor(textColor);
        g.drawString("\u6b63\u5728\u8fde\u63a5...", progressWidth / 2, screenHeight - 29 + 2, 17);

        // animTick takes the values 0..100 inclusive and then wraps to 0.
        if (animTick == 100) {
            animTick = 0;
        } else {
            animTick++;
        }
    }

    /**
     * Starts a new message cycle: scrolling and animation restart from zero and loading is set; a
     * null text keeps the previous message but still resets the state.
     */
    public static final void showMessage(String text, int type)
    {
        scrollOffset = 0;
        loading = true;
        animTick = 0;
        if (text != null) {
            message = text;
        }
        messageKind = type;
    }

    public static final void hideMessage()
    {
        loading = false;
        messageKind = 0;
    }

    /**
     * Draws a grey tooltip with a raised bevel: white top and left edges, a grey inner shadow and
     * a black outer shadow on the bottom and right. The lines reach x+w and y+h, so the drawn box
     * is one pixel larger than w by h.
     */
    public static final void drawTooltip(Graphics g, String text, int x, int y, boolean highlight)
    {
        int w = defaultFont.stringWidth(text) + 10;
        int h = defaultFont.getHeight() + 6;

        // Background
        g.setColor(212, 208, 200);
        g.fillRect(x, y, w, h);

        // Border
        g.setColor(0xffffff);
        g.drawLine(x, y, x + w, y);
        g.drawLine(x, y, x, y + h);
        g.setColor(128, 128, 128);
        g.drawLine(x, y + h - 1, x + w, y + h - 1);
        g.drawLine(x + w - 1, y, x + w - 1, y + h);
        g.setColor(0);
        g.drawLine(x, y + h, x + w, y + h);
        g.drawLine(x + w, y, x + w, y + h);

        // Text
        if (highlight) {
            drawOutlinedText(g, text, x + 4, y + 2, 20);
        } else {
            g.drawString(text, x + 4, y + 2, 20);
        }
    }

    /**
     * Outlines an octagon in c1: four straight edges inset cr+1 from each corner, joined by four
     * diagonals. With w=20 and cr=2 the top edge runs from x+3 to x+16.
     */
    public static final void drawBeveledBox(Graphics g, int x, int y, int w, int h, int cr, int c1)
    {
        g.setColor(c1);
        g.drawLine(x + cr + 1, y, x + w - cr - 2, y);
        g.drawLine(x + cr + 1, y + h - 1, x + w - cr - 2, y + h - 1);
        g.drawLine(x, y + cr + 1, x, y + h - cr - 2);
        g.drawLine(x + w - 1, y + cr + 1, x + w - 1, y + h - cr - 2);
        g.drawLine(x + cr + 1, y, x, y + cr + 1);
        g.drawLine(x, y + h - cr - 2, x + cr + 1, y + h - 1);
        g.drawLine(x + w - cr - 2, y, x + w - 1, y + cr + 1);
        g.drawLine(x + w - 1, y + h - cr - 2, x + w - cr - 2, y + h - 1);
    }

    /**
     * Fills a 24 px title band inside the 3 px double border drawn by drawDialog, with white
     * centred text.
     */
    public static final void drawTitleBar(Graphics g, String title)
    {
        g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][1]);
        g.fillRect(3, 3, screenWidth - 6, 24);
        g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][2]);
        g.drawLine(3, 3, screenWidth - 5, 3);
        g.drawLine(3, 24, screenWidth - 5, 24);
        g.setColor(0xffffff);
        g.drawString(title, screenWidth / 2, 5, 17);
    }

    /**
     * Lays out and draws the pop-up menu above the soft-key bar and stores the geometry for
     * handleMenuPointer. itemHeight is assigned only here, so pointer handling relies on a prior
     * draw.
     */
    public static final void drawMenu(Graphics g)
    {
        int visibleItems;

        drawSoftKeys(g, "\u9009\u62e9", "\u8fd4\u56de");
        menuWidth = 0;
        // Each row is the font height plus 2; the highlight fills only the font height, which
        // leaves a 2 px gap between rows.
        itemHeight = g.getFont().getHeight() + 2;

        for (int i = 0; i < items.length; i++) {
            if (g.getFont().stringWidth(items[i]) > menuWidth) {
                menuWidth = g.getFont().stringWidth(items[i]);
            }
        }

        // Five pixels of top padding; the extra 18 px of width covers the 5 px text indent and the
        // submenu arrow drawn at menuWidth-8.
        menuHeight = items.length * itemHeight + 5;
        menuWidth += 18;

        // With reversed soft keys the menu is right-aligned against the screen edge.
        if (reverseSoftKeys) {
            menuLeft = screenWidth - menuWidth - 1;
        }

        // Rows that fit between the 29 px soft-key bar and the 27 px title area, less 3 px; at 320
        // px high with 18 px rows that is (320-59)/18 = 14.
        visibleItems = (screenHeight - 29 - 27 - 3) / itemHeight;
        if (visibleItems >= items.length) {
            menuTop = screenHeight - menuHeight - 29;
        } else {
            menuTop = screenHeight - 29 - visibleItems * itemHeight - 5;
        }

        // A long menu is clipped to visibleItems rows directly above the bar. If the selection
        // lies beyond them, menuTop shifts so the selected row becomes the last visible one: with
        // selectedIndex 16 and 18 px rows, row 16 ends at screenHeight-29.
        if (visibleItems < items.length) {
            g.setClip(0, screenHeight - 29 - visibleItems * itemHeight - 3, screenWidth, visibleItems * itemHeight + 3);
            if (selectedIndex >= visibleItems) {
                menuTop = screenHeight - 29 - (selectedIndex + 1) * itemHeight - 5;
            }
        }

        // Draw menu background
        g.setColor(247, 247, 247);
        g.fillRect(menuLeft, menuTop, menuWidth, menuHeight);
        g.setColor(182, 180, 156);
        g.drawRect(menuLeft, menuTop, menuWidth, menuHeight);

        // Draw menu items
        for (int i = 0; i < items.length; i++) {
            if (i == selectedIndex) {
                g.setColor(189, 66, 11);
                g.fillRect(menuLeft + 1, menuTop + 5 + i * itemHeight, menuWidth - 2, g.getFont().getHeight());
                // Items with a submenu get a right arrow, white on the highlight and black
                // otherwise.
                if (subItems[i] != null) {
                    drawArrowRight(g, menuLeft + menuWidth - 8, menuTop + 5 + i * itemHeight + 3, 0xffffff);
                }
                g.setColor(0xffffff);
                g.drawString(items[i], menuLeft + 5, menuTop + 5 + i * itemHeight, 20);
            } else {
                if (subItems[i] != null) {
                    drawArrowRight(g, menuLeft + menuWidth - 8, menuTop + 5 + i * itemHeight + 3, 0);
                }
                g.setColor(0);
                g.drawString(items[i], menuLeft + 5, menuTop + 5 + i * itemHeight, 20);
            }
        }

        // The clip is reset here so the submenu, which may extend past the clipped band, is drawn
        // whole.
        g.setClip(0, 0, screenWidth, screenHeight);

        // Draw submenu if open
        if (subMenuOpen && subItems[selectedIndex] != null) {
            subWidth = 0;
            for (int i = 0; i < subItems[selectedIndex].length; i++) {
                if (g.getFont().stringWidth(subItems[selectedIndex][i]) > subWidth) {
                    subWidth = g.getFont().stringWidth(subItems[selectedIndex][i]);
                }
            }

            subHeight = subItems[selectedIndex].length * itemHeight + 5;
            subWidth += 18;
            // The submenu's top lines up with the selected row, but it is pushed up so its bottom
            // stays at least 16 px above the screen's bottom edge.
            subTop = menuTop + 5 + selectedIndex * itemHeight;

            if (subHeight + subTop > screenHeight - 16) {
                subTop = screenHeight - 16 - subHeight;
            }

            // The submenu opens to the right of the menu, clamped to the screen edge; with
            // reversed keys it opens to the left, clamped to x=1.
            if (!reverseSoftKeys) {
                subLeft = menuWidth + 1;
                if (subLeft + subWidth > screenWidth) {
                    subLeft = screenWidth - subWidth;
                }
            } else {
                subLeft = menuLeft - 1 - subWidth;
                if (subLeft < 1) {
                    subLeft = 1;
                }
            }

            g.setColor(247, 247, 247);
            g.fillRect(subLeft, subTop, subWidth, subHeight);
            g.setColor(182, 180, 156);
            g.drawRect(subLeft, subTop, subWidth, subHeight);

            for (int i = 0; i < subItems[selectedIndex].length; i++) {
                if (i == subSelected) {
                    g.setColor(189, 66, 11);
                    g.fillRect(subLeft + 1, subTop + 5 + i * itemHeight, subWidth - 2, g.getFont().getHeight());
                }

                if (i == subSelected) {
                    g.setColor(0xffffff);
                } else {
                    g.setColor(0);
                }
                g.drawString(subItems[selectedIndex][i], subLeft + 5, subTop + 5 + i * itemHeight, 20);
            }
        }
    }

    /**
     * Maps a tap to a menu action and returns a picked index, or -1. A tap on a plain row that is
     * already selected returns it; the first tap only selects. A row with a submenu opens it
     * instead. The value alone does not say which list was picked: subMenuOpen stays true after a
     * submenu pick and is false after a top-level pick.
     */
    public static final int handleMenuPointer(int x, int y)
    {
        if (isInside(x, y, menuLeft, menuTop, menuWidth, menuHeight)) {
            // Row from the y offset below the 5 px padding: with menuTop 100 and 18 px rows, y=141
            // gives (141-105)/18 = 2; the result is then clamped to a valid row.
            int item = (y - menuTop - 5) / itemHeight;

            if (item < 0) {
                item = 0;
            } else if (item > items.length - 1) {
                item = items.length - 1;
            }

            // Tapping a row that has a submenu always reopens it with the first entry highlighted,
            // so such rows are never returned directly.
            if (subItems[item] != null) {
                selectedIndex = item;
                subSelected = 0;
                subMenuOpen = true;
            } else if (item == selectedIndex) {
                subMenuOpen = false;
                return item;
            } else {
                selectedIndex = item;
                subMenuOpen = false;
            }
        } else if (subMenuOpen && isInside(x, y, subLeft, subTop, subWidth, subHeight)) {
            // Same row arithmetic and two-tap confirmation as the top-level menu, applied to the
            // submenu's own rectangle.
            int sub = (y - subTop - 5) / itemHeight;

            if (sub < 0) {
                sub = 0;
            } else if (sub > subItems[selectedIndex].length - 1) {
                sub = subItems[selectedIndex].length - 1;
            }

            if (sub == subSelected) {
                return subSelected;
            } else {
                subSelected = sub;
            }
        } else {
            // A tap outside both menus closes the submenu and clears menuOpen.
            menuOpen = false;
            subMenuOpen = false;
        }

        return -1;
    }

    /**
     * Handles key navigation and returns a picked index, or -1. Keys 1 and 6 move the selection
     * back and forward, wrapping at both ends; 8 and 99 confirm. Inside a submenu, key 2 closes
     * it; at top level, key 5 opens the selected item's submenu.
     */
    public static final int handleMenuKey(int keyState, int keyCode)
    {
        // Key 98 closes the submenu and clears menuOpen, but handling continues below.
        if (keyCode == 98) {
            subMenuOpen = false;
            menuOpen = false;
        }

        // After key 98 subMenuOpen is already false, so control reaches the top-level branch,
        // where 98 matches no case and -1 is returned.
        if (subMenuOpen) {
            if (keyCode == 2) {
                subMenuOpen = false;
            } else if (keyCode == 1 && subSelected > 0) {
                subSelected--;
            } else if (keyCode == 1 && subSelected == 0) {
                subSelected = subItems[selectedIndex].length - 1;
            } else if (keyCode == 6 && subSelected < subItems[selectedIndex].length - 1) {
                subSelected++;
            } else if (keyCode == 6 && subSelected == subItems[selectedIndex].length - 1) {
                subSelected = 0;
            } else if (keyCode == 8 || keyCode == 99) {
                // Returns the submenu index and leaves subMenuOpen true, which callers can use to
                // tell it from a top-level pick.
                return subSelected;
            }
        } else {
            if (keyCode == 5 && subItems[selectedIndex] != null) {
                subSelected = 0;
                subMenuOpen = true;
            } else if (keyCode == 1 && selectedIndex > 0) {
                selectedIndex--;
            } else if (keyCode == 1 && selectedIndex == 0) {
                selectedIndex = items.length - 1;
            } else if (keyCode == 6 && selectedIndex < items.length - 1) {
                selectedIndex++;
            } else if (keyCode == 6 && selectedIndex == items.length - 1) {
                selectedIndex = 0;
            } else if ((keyCode == 8 || keyCode == 99) && subItems[selectedIndex] == null) {
                // Confirming a plain item returns its index; confirming an item with a submenu
                // opens the submenu instead.
                return selectedIndex;
            } else if ((keyCode == 8 || keyCode == 99) && subItems[selectedIndex] != null) {
                subSelected = 0;
                subMenuOpen = true;
            }
        }

        return -1;
    }

    /**
     * Fills the 29 px soft-key bar, draws two white rules along its top, then labels the left key
     * as code 99 and the right as 98; a null label is skipped.
     */
    public static final void drawSoftKeys(Graphics g, String left, String right)
    {
        g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][3]);
        g.fillRect(3, screenHeight - 29, screenWidth - 6, 29);
        g.setColor(0xffffff);
        g.drawLine(3, screenHeight - 29, screenWidth - 6, screenHeight - 29);
        g.drawLine(3, (screenHeight - 29) + 2, screenWidth - 6, (screenHeight - 29) + 2);
        g.setColor(0);

        if (left != null) {
            drawSoftKeyLabel(g, left, 99);
        }

        if (right != null) {
            drawSoftKeyLabel(g, right, 98);
        }
    }

    /**
     * Hit-tests the bottom 29 px strip against one soft key's zone. The zone reaches from the
     * key's screen edge to a threshold built from a fixed sample label's width plus 15 plus one
     * icon frame's half width. With reversed keys the logical left key's zone sits on the right
     * edge.
     */
    public static final boolean isInSoftKeyArea(int x, int y, boolean isLeft)
    {
        if (y < screenHeight - 29) {
            return false;
        }

        int threshold = defaultFont.stringWidth("\u4e24\u5b57") + 15 + (MainCanvas.menuImage.getWidth() / 2);

        if (!reverseSoftKeys) {
            if (isLeft && x > threshold) return false;
            if (!isLeft && x < screenWidth - threshold) return false;
        } else {
            if (isLeft && x < screenWidth - threshold) return false;
            if (!isLeft && x > threshold) return false;
        }

        return true;
    }

    /**
     * Draws a right-pointing triangle 4 px wide and 7 px tall (rows y+1..y+7) from shrinking
     * vertical lines.
     */
    public static final void drawArrowRight(Graphics g, int x, int y, int color)
    {
        g.setColor(color);
        g.drawLine(x, y + 1, x, y + 7);
        g.drawLine(x + 1, y + 2, x + 1, y + 6);
        g.drawLine(x + 2, y + 3, x + 2, y + 5);
        g.drawLine(x + 3, y + 4, x + 3, y + 4);
    }

    /**
     * Draws an 8 px wide, 4 px tall downward triangle, always in black.
     */
    public static final void drawArrowDown(Graphics g, int x, int y)
    {
        g.setColor(0);
        g.drawLine(x, y + 1, x + 7, y + 1);
        g.drawLine(x + 1, y + 2, x + 6, y + 2);
        g.drawLine(x + 2, y + 3, x + 5, y + 3);
        g.drawLine(x + 3, y + 4, x + 4, y + 4);
    }

    /**
     * Thumb-only bar with a fixed width of 10 px and no track; the arguments go into the shared
     * bar fields before drawing.
     */
    public static final void drawThumbBar(Graphics g, int x, int y, int h, int max, int val, int step)
    {
        barStep = step;
        barX = x;
        barY = y;
        barSpan = h;
        barMax = max;
        barValue = val;
        barWidth = 10;
        drawThumbFill(g);
    }

    /**
     * Maps the value and step proportionally onto the span. With span 100, max 50, val 45 and step
     * 10: fillY=90 and height 20; 90+20 passes 100, so the thumb is pulled up to barY+80.
     */
    static final void drawThumbFill(Graphics g)
    {
        barVisible = true;
        fillY = barValue * barSpan / barMax;

        // A negative value is mirrored to a positive offset rather than clamped.
        if (fillY < 0) {
            fillY = -fillY;
        }

        fillY += barY;
        // The thumb is at least 5 px tall so it stays visible when step is small next to max.
        fillHeight = barStep * barSpan / barMax;

        if (fillHeight < 5) {
            fillHeight = 5;
        }

        if (fillY + fillHeight > barY + barSpan) {
            fillY = barY + barSpan - fillHeight;
        }

        g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][1]);
        g.fillRect(barX, fillY, barWidth, fillHeight);
    }

    /**
     * Like drawThumbBar, but with a caller-chosen width and a filled, outlined track drawn behind
     * the thumb.
     */
    public static final void drawScrollBar(Graphics g, int x, int y, int h, int w, int max, int val, int step)
    {
        barStep = step;
        barX = x;
        barY = y;
        barSpan = h;
        barMax = max;
        barValue = val;
        barWidth = w;
        drawScrollBarFill(g);
    }

    static final void drawScrollBarFill(Graphics g)
    {
        barVisible = true;
        g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][4]);
        // The track extends one pixel left of and above the thumb area, and one past it at the
        // bottom.
        g.fillRect(barX - 1, barY - 1, barWidth + 1, barSpan + 2);
        g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][3]);
        g.drawRect(barX - 1, barY - 1, barWidth + 1, barSpan + 2);

        // This is the same proportional mapping as drawThumbFill: offset = val*span/max, and
        // max must be non-zero.
        fillY = barValue * barSpan / barMax;
        if (fillY < 0) {
            fillY = -fillY;
        }

        fillY += barY;
        fillHeight = barStep * barSpan / barMax;

        if (fillHeight < 5) {
            fillHeight = 5;
        }

        if (fillY + fillHeight > barY + barSpan) {
            fillY = barY + barSpan - fillHeight;
        }

        g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][1]);
        g.fillRect(barX, fillY, barWidth, fillHeight);
    }

    /**
     * A scroll bar at the right screen edge, 4 px wide or 12 px on pointer devices, inset 2 px
     * inside the given y and h.
     */
    public static final void drawScrollTrack(Graphics g, int y, int h, int max, int val, int step)
    {
        barX = screenWidth - 8;
        barWidth = 4;

        if (hasPointer) {
            barX = screenWidth - 14;
            barWidth = 12;
        }

        barStep = step;
        barY = y + 2;
        barSpan = h - 4;
        barMax = max;
        barValue = val;
        drawScrollThumb(g);
    }

    static final void drawScrollThumb(Graphics g)
    {
        barVisible = true;
        g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][4]);
        // The track runs from barX-2 for barWidth pixels; the thumb below starts at barX-1 and is
        // barWidth-2 wide, which leaves a 1 px margin on each side.
        g.fillRect(barX - 2, barY - 2, barWidth, barSpan + 4);
        g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][3]);
        g.drawRect(barX - 2, barY - 2, barWidth - 1, barSpan + 3);

        fillY = barValue * barSpan / barMax;
        if (fillY < 0) {
            fillY = -fillY;
        }

        fillY += barY;
        fillHeight = barStep * barSpan / barMax;

        if (fillHeight < 5) {
            fillHeight = 5;
        }

        if (fillY + fillHeight > barY + barSpan) {
            fillY = barY + barSpan - fillHeight;
        }

        g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][1]);
        g.fillRect(barX - 1, fillY, barWidth - 2, fillHeight);
    }

    /**
     * Draws a soft-key label with its icon: key 99 uses frame 0 of the two-frame menuImage and key
     * 98 uses frame 1. Normally 99 is on the left and 98 on the right; reversed keys swap the
     * sides but keep each key's frame. Any other code draws nothing.
     */
    public static final void drawSoftKeyLabel(Graphics g, String label, int keyCode)
    {
        // The left label starts 3 px past one icon frame's width beyond x=10, which clears the
        // icon drawn at x=10.
        int offset = 10 + (MainCanvas.menuImage.getWidth() / 2);
        int y = (screenHeight - 29) + 3;
        int width = g.getFont().stringWidth(label);

        if (reverseSoftKeys) {
            if (keyCode == 99) {
                int x = screenWidth - width - 10 - MainCanvas.menuImage.getWidth();
                g.drawString(label, x + width / 2, y + 3, 17);
                drawImageFrame(g, MainCanvas.menuImage, x + width + 6, y + 5, 2, 1, 0, 0);
            } else if (keyCode == 98) {
                g.drawString(label, offset + 3, y + 3, 20);
                drawImageFrame(g, MainCanvas.menuImage, 10, y + 5, 2, 1, 1, 0);
            }
        } else {
            if (keyCode == 98) {
                int x = screenWidth - width - 10 - MainCanvas.menuImage.getWidth();
                g.drawString(label, x + width / 2, y + 3, 17);
                drawImageFrame(g, MainCanvas.menuImage, x + width + 6, y + 5, 2, 1, 1, 0);
            } else if (keyCode == 99) {
                g.drawString(label, offset + 3, y + 3, 20);
                drawImageFrame(g, MainCanvas.menuImage, 10, y + 5, 2, 1, 0, 0);
            }
        }
    }

    /**
     * A variant without the +3/+5 vertical offsets that centres the left-side label. Any code
     * other than the right-side one falls to the left, so unknown codes are still drawn, and the
     * left icon sits at x=7.
     */
    public static final void drawSoftKeyLabelAlt(Graphics g, String label, int keyCode)
    {
        int offset = 10 + MainCanvas.menuImage.getWidth();
        int y = (screenHeight - 29) + 3;
        int width = g.getFont().stringWidth(label);

        if (reverseSoftKeys) {
            if (keyCode == 99) {
                int x = screenWidth - width - 10 - MainCanvas.menuImage.getWidth();
                g.drawString(label, x + width / 2, y, 17);
                drawImageFrame(g, MainCanvas.menuImage, x + width + 6, y, 2, 1, 0, 0);
            } else {
                // The offset here uses the full image width, not one frame, so the centred label
                // sits further right than in drawSoftKeyLabel.
                g.drawString(label, offset + width / 2 + 1, y, 17);
                drawImageFrame(g, MainCanvas.menuImage, 7, y, 2, 1, 1, 0);
            }
        } else {
            if (keyCode == 98) {
                int x = screenWidth - width - 10 - MainCanvas.menuImage.getWidth();
                g.drawString(label, x + width / 2, y, 17);
                drawImageFrame(g, MainCanvas.menuImage, x + width + 6, y, 2, 1, 1, 0);
            } else {
                g.drawString(label, offset + width / 2 + 1, y, 17);
                drawImageFrame(g, MainCanvas.menuImage, 7, y, 2, 1, 0, 0);
            }
        }
    }

    /**
     * Black text with a white halo on all sides.
     */
    public static final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor)
    {
        drawOutlinedTextColors(g, 0, 0xffffff, 0xffffff, text, x, y, anchor);
    }

    /**
     * The first border colour is drawn at the up-left offsets and the second at the down-right; a
     * negative colour skips that pass. The text is drawn last so it stays on top.
     */
    public static final void drawOutlinedTextColors(Graphics g, int textColor, int borderColor1, int borderColor2, String text, int x, int y, int anchor)
    {
        if (borderColor1 >= 0) {
            g.setColor(borderColor1);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x - 1, y - 1, anchor);
        }

        if (borderColor2 >= 0) {
            g.setColor(borderColor2);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x + 1, y + 1, anchor);
        }

        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws one frame (col,row) of a sprite sheet split into cols by rows equal cells at x,y. It
     * clips to the frame intersected with the current clip, draws the whole image shifted so the
     * chosen cell lands at x,y, then restores the caller's clip.
     */
    public static final void drawImageFrame(Graphics g, Image image, int x, int y, int cols, int rows, int col, int row)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int drawW;
        int drawH;
        int drawX;
        int drawY;
        int srcW;
        int srcH;

        if (image == null) {
            return;
        }

        // With a 40x20 image, cols 2 and col 1, each frame is 20x20 and the image is drawn at
        // x-20, so its right half shows at x.
        drawW = image.getWidth() / cols;
        drawH = image.getHeight() / rows;
        drawX = x;
        drawY = y;
        srcW = drawW;
        srcH = drawH;

        // setClip replaces the clip instead of intersecting it, so the overlap with the saved clip
        // is computed by hand: with x=5 and clipX=10 the visible part starts at 10 and is 15 px
        // wide.
        if (drawX < clipX) {
            drawX = clipX;
            srcW = drawW + x - clipX;
        }

        if (drawY < clipY) {
            drawY = clipY;
            srcH = drawH + y - clipY;
        }

        if (srcW + x > clipX + clipW) {
            srcW = clipX + clipW - x;
        }

        if (srcH + y > clipY + clipH) {
            srcH = clipY + clipH - y;
        }

        g.setClip(drawX, drawY, srcW, srcH);
        g.drawImage(image, x - col * drawW, y - row * drawH, 20);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Any exception from sleeping, including an interruption, is swallowed and the call simply
     * returns.
     */
    public static final void sleepMillis(long millis)
    {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Half-open rectangle test (right and bottom edges excluded); it is always false on devices
     * without a pointer.
     */
    public static final boolean isInside(int px, int py, int x, int y, int w, int h)
    {
        if (hasPointer && px >= x && py >= y && px < w + x && py < h + y) {
            return true;
        }
        return false;
    }

    /**
     * Splits on delim. Null, empty, or a string equal to just the delimiter yields an empty
     * Vector. Consecutive delimiters give empty pieces, but a trailing delimiter adds none: "a,,b"
     * gives "a","","b", while "a," gives only "a".
     */
    public static final Vector splitString(String s, char delim)
    {
        Vector result = new Vector();
        int start;
        int end;

        if (s != null && !s.equals("") && !s.equals(String.valueOf(delim))) {
            end = s.indexOf(delim);

            if (end == -1) {
                result.addElement(s);
            } else {
                start = 0;

                // The loop ends once start passes the last character; end falls back to the string
                // length for the final piece.
                while (start < s.length()) {
                    String part = s.substring(start, end);
                    result.addElement(part);
                    start = end + 1;
                    end = s.indexOf(delim, start);
                    if (end == -1) {
                        end = s.length();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Word-wraps text to a pixel width and returns one Vector of lines, paragraph after paragraph;
     * a null text returns null. Each newline-separated paragraph is cut whenever a candidate line
     * of at least 5 characters measures width-10 px or more, and its tail becomes the last line.
     */
    public static final Vector wrapText(String text, int width)
    {
        Vector paragraphs = new Vector();
        Vector lines;
        String para;
        int start = 0;

        if (text == null) return null;

        lines = splitString(text, '\n');

        for (int i = 0; i < lines.size(); i++) {
            para = (String)lines.elementAt(i);
            start = 0;

            for (int j = 0; j < para.length(); j++) {
                if (j - start >= 5) {
                    String line = para.substring(start, j);
                    if (defaultFont.stringWidth(line) >= width - 10) {
                        String tag = "/f12/";
                        int tagLen = tag.length();
                        // Keeps a face tag such as "/f12/" whole: the search begins tagLen-1
                        // characters before j, and if j falls inside the found tag the line ends
                        // before it. For "abc/f12/def" with a break at j=5, tagPos=3, so the line
                        // is "abc" and the next line starts at the tag.
                        int searchStart = j - tagLen + 1;
                        if (searchStart < 0) searchStart = 0;
                        int tagPos = para.indexOf("/f", searchStart);
                        if (j > tagPos && j < tagPos + tagLen) {
                            line = para.substring(start, tagPos);
                            j = tagPos;
                        }
                        paragraphs.addElement(line);
                        start = j;
                    }
                }
            }

            // The remainder of the paragraph is always added, even when empty.
            paragraphs.addElement(para.substring(start, para.length()));
        }

        lines.removeAllElements();
        return paragraphs;
    }

    /**
     * Parses pairs of uppercase hex digits. An odd length adds an extra byte; its single-character
     * piece makes hexPairToByte return 0, so "ABC" gives {0xAB, 0}. A lowercase letter reaches
     * Integer.parseInt and throws NumberFormatException.
     */
    public static final byte[] hexToBytes(String hex)
    {
        int len = hex.length() / 2;
        if (hex.length() % 2 != 0) len++;

        byte[] result = new byte[len];

        for (int i = 0; i < hex.length(); i += 2) {
            String byteStr = hex.substring(i, Math.min(i + 2, hex.length()));
            result[i / 2] = hexPairToByte(byteStr);
        }

        return result;
    }

    /**
     * Returns two uppercase hex digits; masking with 0xf after the shift removes sign extension,
     * so (byte)-1 gives "FF" and 10 gives "0A".
     */
    public static final String byteToHex(byte b)
    {
        String hi;
        String lo;
        int temp;

        switch (temp = b >> 4 & 0xf) {
            case 10: hi = "A"; break;
            case 11: hi = "B"; break;
            case 12: hi = "C"; break;
            case 13: hi = "D"; break;
            case 14: hi = "E"; break;
            case 15: hi = "F"; break;
            default: hi = Integer.toString(temp); break;
        }

        switch (temp = b & 0xf) {
            case 10: lo = hi + "A"; break;
            case 11: lo = hi + "B"; break;
            case 12: lo = hi + "C"; break;
            case 13: lo = hi + "D"; break;
            case 14: lo = hi + "E"; break;
            case 15: lo = hi + "F"; break;
            default: lo = hi + Integer.toString(temp); break;
        }

        return lo;
    }

    /**
     * Combines two hex digits as high<<4 | low; "C3" gives 12<<4|3 = 195, which the byte cast
     * turns into -61. Any input that is not exactly two characters returns 0.
     */
    static final byte hexPairToByte(String hex)
    {
        int val = 0;

        if (hex.length() != 2) return 0;

        String hi = hex.substring(0, 1);
        int value;

        if (hi.equals("A")) value = 10;
        else if (hi.equals("B")) value = 11;
        else if (hi.equals("C")) value = 12;
        else if (hi.equals("D")) value = 13;
        else if (hi.equals("E")) value = 14;
        else if (hi.equals("F")) value = 15;
        else value = Integer.parseInt(hi);

        val = (value & 0xf) << 4;

        String lo = hex.substring(1, 2);
        if (lo.equals("A")) value = 10;
        else if (lo.equals("B")) value = 11;
        else if (lo.equals("C")) value = 12;
        else if (lo.equals("D")) value = 13;
        else if (lo.equals("E")) value = 14;
        else if (lo.equals("F")) value = 15;
        else value = Integer.parseInt(lo);

        val |= value & 0xf;
        return (byte)val;
    }

    /**
     * Draws text at (x,y) with inline face icons written as "/fN/". N in 0..21 selects a cell of
     * an 11x2 sheet; note that y comes before x in the parameters. For "hi/f13/yo" it draws "hi",
     * then the cell at col 2, row 1, then "yo".
     */
    public static final void drawRichText(Graphics g, Image faces, String text, int y, int x)
    {
        int index;
        int iconEnd;

        while (faces != null && text != null && text.length() != 0) {
            index = text.indexOf("/f");
            if (index < 0) break;

            // The closing slash is searched from index+1, so it is the slash after the "f".
            iconEnd = text.indexOf("/", index + 1);
            if (iconEnd < 0) break;

            int iconId = parseIntOr(text.substring(index + "/f".length(), iconEnd), -1);
            // With a valid id the text before the tag is drawn alone. Otherwise, including when
            // parseIntOr falls back to -1, the whole tag is drawn as plain text.
            int end = (iconId >= 0 && iconId < 22) ? (index > 0 ? index : 0) : (iconEnd + 1);
            String part = text.substring(0, end);

            g.drawString(part, x, y, 20);
            x += defaultFont.stringWidth(part);

            if (iconId >= 0 && iconId < 22) {
                drawImageFrame(g, faces, x, y, 11, 2, iconId % 11, iconId / 11);
                x += faces.getWidth() / 11 + 1;
            }

            // Consumes through the closing slash and moves on; whatever remains after the last
            // tag, or all of the text when faces is null, is drawn after the loop.
            text = text.substring(iconEnd + 1);
        }

        g.drawString(text, x, y, 20);
    }

    /**
     * Centres one menuImage frame 16 px from a side edge and 16 px above the bottom. It goes on
     * the right for key 98 normally or key 99 with reversed keys, and on the left otherwise. State
     * 0 or 1 picks the frame; any other state draws nothing. With a 240 px screen and 20 px
     * frames, the right position is x=214.
     */
    public static final void drawArrowIcon(Graphics g, int key, int state)
    {
        int y = screenHeight - 16;
        int width = MainCanvas.menuImage.getWidth() / 2;
        int x = 16 - width / 2;
        y -= MainCanvas.menuImage.getHeight() / 2;

        if (key == 98 && !reverseSoftKeys) {
            x = screenWidth - 16 - width / 2;
        } else if (key == 99 && reverseSoftKeys) {
            x = screenWidth - 16 - width / 2;
        }

        if (state == 0) {
            drawImageFrame(g, MainCanvas.menuImage, x, y, 2, 1, 0, 0);
        } else if (state == 1) {
            drawImageFrame(g, MainCanvas.menuImage, x, y, 2, 1, 1, 0);
        }
    }

    /**
     * Background first, then the title and soft-key bars, and the double border last so it is
     * drawn over both bars' ends.
     */
    public static final void drawDialog(Graphics g, String title, String leftKey, String rightKey)
    {
        g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][4]);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawTitleBar(g, title);
        drawSoftKeys(g, leftKey, rightKey);
        g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][1]);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        g.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
    }
}
