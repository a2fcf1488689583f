/*
 * A scrollable text dialog drawn on a canvas, plus a separate static message box shared by all
 * instances. The constructor wraps the message into lines, and paint draws a header tab, a
 * bordered list box, the rows from scrollIndex down, soft-key labels, two arrow glyphs and, when
 * rows overflow, a scrollbar. Key and pointer input either move scrollIndex and repaint, or report
 * 99, 98 or 8 to the listener with ownerId and then drop the images. The static part works on its
 * own: setMessage or showAlert fill the text and buttons, paintMessage draws them and records
 * buttonBounds, and hitButton reads those bounds, so it only sees buttons after a paintMessage
 * call.
 */
package app;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListDialog extends BaseCanvas {
  public static int plainRequestId = 0;

  private ListDialog self = this;

  /**
   * Wrapped message lines as Strings; itemCount is refreshed from its size at the start of each
   * paint.
   */
  Vector items; // 内容

  ResultListener listener;

  Image facesImage; // 表情图

  Image headerIcon;

  /**
   * margin, top and innerWidth are recomputed at the start of each paint, because paint uses top
   * as a running y cursor and leaves it moved down.
   */
  int innerWidth; // 边框

  int top; // 边框

  int margin; // 边框

  int rowHeight; // 选项

  /**
   * Absolute index of the first line drawn in the list box.
   */
  int scrollIndex; // 选项

  int itemCount; // 选项数量

  /**
   * Set only in paint, so key or pointer input that arrives before the first paint compares
   * against 0.
   */
  int visibleRows; // 可见选项个数

  String title;

  String okLabel;

  String cancelLabel;

  /**
   * The static fields from here on belong to the message box and are shared by every dialog.
   */
  static String messageText;

  static String[] buttonLabels;

  static int selectedButton;

  static int[][] buttonBounds;

  /**
   * When set, the row at absolute index 1 is drawn with a frame image and colored text. Every path
   * that reports a result clears it.
   */
  static boolean rowSelected = false;

  int ownerId = 0;

  public ListDialog(int ownerId, ResultListener callback, String message,
      String heading, String primaryLabel, String secondaryLabel) {
    // row height is the font height plus spacing
    this.rowHeight = BaseCanvas.fontHeight + 2;

    // For example, a 240 px screen gives a margin of 13 and an innerWidth of 214.
    this.margin = BaseCanvas.screenWidth / 18;
    this.top = 17;
    this.innerWidth = BaseCanvas.screenWidth - this.margin * 2;

    this.ownerId = ownerId;
    this.listener = callback;
    this.title = heading;
    this.okLabel = primaryLabel;
    this.cancelLabel = secondaryLabel;
    this.items = new Vector();
    this.scrollIndex = 0;

    // The wrap width leaves 6 px more room on pointer devices, which matches the scrollbar width
    // of 10 there against 4 on other devices.
    if (BaseCanvas.hasPointer)
      this.items = Widgets.wrapText(message, this.innerWidth - 24);
    else
      this.items = Widgets.wrapText(message, this.innerWidth - 18);

    // Loaded for each instance and nulled by releaseImages. paint reads headerIcon's size, so the
    // dialog has to be painted before its images are released.
    this.facesImage = BaseCanvas.loadImage("/u/images/faces.png");
    this.headerIcon = BaseCanvas.loadImage("/u/images/shap.png");
  }

  public final void paint(Graphics g) {
    g.setFont(BaseCanvas.defaultFont);
    g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][4]);
    g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

    // If items is null, itemCount keeps its previous value.
    if (this.items != null) {
      this.itemCount = this.items.size();
    }

    this.margin = BaseCanvas.screenWidth / 18;
    this.top = 17;
    this.innerWidth = BaseCanvas.screenWidth - (this.margin * 2);

    g.setColor(0);
    g.setFont(Font.getFont(0, 1, 16));
    // Anchor 33 is HCENTER|BOTTOM, so the bold title sits centred on the first third of the width,
    // with its baseline at the bottom of the header icon.
    g.drawString(this.title, this.margin + this.innerWidth / 3, this.top
        + this.headerIcon.getHeight(), 33);
    g.setFont(BaseCanvas.defaultFont);

    g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][2]);
    // The tab fills the right third of the box (from 2/3 of innerWidth to the right edge) and is
    // as tall as the header icon.
    g.fillRect(this.margin + this.innerWidth / 3 * 2, this.top, this.innerWidth
        - this.innerWidth / 3 * 2, this.headerIcon.getHeight());
    g.drawImage(this.headerIcon, this.margin + this.innerWidth / 3 * 2,
        this.top, 20);
    g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][1]);
    // Draws a diagonal from the icon's bottom-left to a point one icon-height to the right at the
    // top, then the tab's top and right edges.
    g.drawLine(this.margin + this.innerWidth / 3 * 2, this.top
        + this.headerIcon.getHeight(), this.margin + this.innerWidth / 3 * 2
        + this.headerIcon.getHeight(), this.top);
    g.drawLine(this.margin + this.innerWidth / 3 * 2
        + this.headerIcon.getWidth(), this.top, this.margin + this.innerWidth,
        this.top);
    g.drawLine(this.margin + this.innerWidth, this.top, this.margin
        + this.innerWidth, this.top + this.headerIcon.getHeight());
    // The list box starts below the header and ends 32 px above the screen bottom, which leaves
    // room for the soft keys and the arrows.
    this.top += this.headerIcon.getHeight();
    int listHeight = BaseCanvas.screenHeight - this.top;

    listHeight -= 32;
    g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][2]);
    g.fillRect(this.margin, this.top, this.innerWidth, listHeight);
    g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][1]);
    g.drawLine(this.margin, this.top, this.margin + this.innerWidth / 3 * 2,
        this.top);
    g.drawLine(this.margin, this.top, this.margin, this.top + listHeight);
    g.drawLine(this.margin + this.innerWidth, this.top, this.margin
        + this.innerWidth, this.top + listHeight);
    g.drawLine(this.margin, this.top + listHeight, this.margin + this.innerWidth,
        this.top + listHeight);
    // Rows start 8 px inside the box, and 15 px come off the usable height for the rows.
    this.top += 8;
    listHeight -= 15;

    // For example, a usable height of 200 with rowHeight 16 gives 12 visible rows.
    this.visibleRows = listHeight / this.rowHeight;
    // Jumps back to the top when every row fits or the index is out of range. The upper bound is
    // itemCount-3, so with 10 items an index of 8 resets to 0.
    if (this.visibleRows >= this.itemCount || this.scrollIndex < 0
        || this.scrollIndex > this.itemCount - 3) {
      this.scrollIndex = 0;
    }

    for (int row = 0; row < this.visibleRows; row++) {
      g.setColor(0);

      // Stops early when the list has fewer remaining lines than visibleRows.
      if (row + this.scrollIndex > this.itemCount - 1)
        break;
      String item = (String) this.items.elementAt(row + this.scrollIndex);
      if (rowSelected && this.scrollIndex + row == 1) {
        Widgets.drawImageFrame(g, MainCanvas.l1Image, this.margin + 8, this.top,
            8, 1, 5, 0);
        TextDraw.drawColoredText(g, item, this.margin + 25, this.top, 20,
            MainCanvas.vipColors);
      } else
        Widgets.drawRichText(g, this.facesImage, item, this.top, this.margin + 8);
      this.top += this.rowHeight;
    }

    // Each label is drawn only if given. The same labels decide whether 99 or 98 can be reported.
    if (this.okLabel != null)
      Widgets.drawSoftKeyLabelAlt(g, this.okLabel, 99);
    if (this.cancelLabel != null) {
      Widgets.drawSoftKeyLabelAlt(g, this.cancelLabel, 98);
    }
    g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][1]);
    // Two small triangles centred near the bottom: one points up from ty to ty+6, and one points
    // down from ty+8 to ty+14, with ty at screenHeight-26.
    int x = BaseCanvas.screenWidth / 2;
    int ty = BaseCanvas.screenHeight - 29 + 3;

    g.drawLine(x, ty, x - 5, ty + 6);
    g.drawLine(x - 5, ty + 6, x + 5, ty + 6);
    g.drawLine(x, ty, x + 5, ty + 6);

    g.drawLine(x - 5, ty + 8, x + 5, ty + 8);
    g.drawLine(x + 5, ty + 8, x, ty + 8 + 6);
    g.drawLine(x - 5, ty + 8, x, ty + 8 + 6);

    // The scrollbar models the content as itemCount*rowHeight pixels, offset by
    // -scrollIndex*rowHeight, in a track of listHeight.
    if (this.visibleRows < this.itemCount) {
      if (!BaseCanvas.hasPointer)
        Widgets.drawScrollBar(g, this.margin + this.innerWidth - 6,
            20 + this.rowHeight, listHeight, 4, this.itemCount * this.rowHeight,
            -this.scrollIndex * this.rowHeight, listHeight);
      else
        Widgets.drawScrollBar(g, this.margin + this.innerWidth - 12,
            20 + this.rowHeight, listHeight, 10, this.itemCount
                * this.rowHeight, -this.scrollIndex * this.rowHeight,
            listHeight);
    }
    // Two outlines, 2 px apart, frame the whole screen.
    g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][1]);
    g.drawRect(0, 0, BaseCanvas.screenWidth - 1, BaseCanvas.screenHeight - 1);
    g.drawRect(2, 2, BaseCanvas.screenWidth - 1 - 4, BaseCanvas.screenHeight - 1 - 4);
  }

  /**
   * Taps on the scrollbar track above the thumb act as key 1 and taps below it as key 6, using the
   * bar geometry Widgets kept from the last drawScrollBar. Soft-key checks still run afterwards.
   */
  protected final void onPointerRelease(int x, int y) {
    if (this.visibleRows < this.itemCount) {
      if (Widgets.isInside(x, y,
          Widgets.barX - 2,
          Widgets.barY, Widgets.barWidth, Widgets.fillY - Widgets.barY))
        onKeyPress(-1, 1);
      else if (Widgets.isInside(x, y,
          Widgets.barX - 2,
          Widgets.fillY + Widgets.fillHeight,
          Widgets.barWidth,
          Widgets.barSpan - (Widgets.fillY - Widgets.barY) - Widgets.fillHeight))
        onKeyPress(-1, 6);
    }
    // A soft-key tap reports 99 or 98 only when that label exists. Otherwise the tap falls through
    // to a plain repaint.
    if ((Widgets.isInSoftKeyArea(x, y, true)) && (this.okLabel != null)) {
      rowSelected = false;
      this.listener.onResult(this.ownerId, 99);
      releaseImages();
      return;
    }
    if ((Widgets.isInSoftKeyArea(x, y, false)) && (this.cancelLabel != null)) {
      rowSelected = false;
      this.listener.onResult(this.ownerId, 98);
      releaseImages();
      return;
    }
    // Keeps the shared scrollbar value in step with scrollIndex before redrawing.
    Widgets.barValue = this.scrollIndex;
    repaint();
  }

  public final void onKeyPress(int raw, int key) {
    playKeySound(key);
    // The raw codes are remapped before any check, so they override whatever key was passed.
    if (raw == 49)
      key = 99;
    else if ((raw == 51) || (raw == 55))
      key = 98;

    // Scrolling down stops at itemCount-visibleRows. For example, 10 items with 4 visible allow
    // indexes 0 to 6.
    if ((key == 1) && (this.scrollIndex > 0))
      this.scrollIndex -= 1;
    else if ((key == 6) && (this.scrollIndex < this.itemCount - this.visibleRows)
        && (this.visibleRows < this.itemCount)) {
      this.scrollIndex += 1;
    }

    // After a result the images are released, and return skips the repaint.
    if ((key == 99) && (this.okLabel != null)) {
      rowSelected = false;
      this.listener.onResult(this.ownerId, 99);
      releaseImages();
      return;
    }
    if ((key == 98) && (this.cancelLabel != null)) {
      rowSelected = false;
      this.listener.onResult(this.ownerId, 98);
      releaseImages();
      return;
    }
    // Key 8 is reported no matter which labels are set.
    if (key == 8) {
      rowSelected = false;
      this.listener.onResult(this.ownerId, 8);
      releaseImages();
      return;
    }
    Widgets.barValue = this.scrollIndex;
    self.repaint();
  }

  /**
   * Drops this dialog's image references and asks for a collection. Later paints would need the
   * images again.
   */
  public final void releaseImages() {
    this.facesImage = null;
    this.headerIcon = null;
    System.gc();
  }

  /**
   * Gates paintMessage. showAlert sets it, and hitButton clears it when a selected button is
   * tapped again.
   */
  public static boolean messageShown = false;

  /**
   * Stores the message content only. It does not set messageShown, so the box stays hidden unless
   * that flag is set.
   */
  public static final void setMessage(String msg, String[] btns, int sel) {
    messageText = msg;
    buttonLabels = btns;
    selectedButton = sel;
  }

  public static final void paintMessage(Graphics g) {
    if (!messageShown)
      return;
    // boxW is the box width, 8/9 of the screen width; boxX is the left edge that centres the box.
    // For a 240 px screen, boxW is 213 and boxX is 13.
    int boxW = BaseCanvas.screenWidth * 8 / 9;
    int boxX = (BaseCanvas.screenWidth - boxW) / 2;

    int width = BaseCanvas.defaultFont.stringWidth(messageText);
    // Estimates rows as the text width over the inner width, plus 5. For example, a 400 px text in
    // a 213 px box gives 400/195 = 2, plus 5, for 7 rows, each font height plus 2 tall.
    int rows = width / (boxW - 18) + 5;
    int height = rows * (BaseCanvas.defaultFont.getHeight() + 2);
    int boxY = (BaseCanvas.screenHeight - height) / 2;
    // A grey face with a light top-left edge and dark bottom-right edges gives a raised look.
    g.setColor(212, 208, 200);
    g.fillRect(boxX, boxY, boxW, height);

    g.setColor(255, 255, 255);
    g.drawLine(boxX + 1, boxY + 1, boxX + boxW, boxY);
    g.drawLine(boxX + 1, boxY + 1, boxX, boxY + height);
    g.setColor(64, 64, 64);
    g.drawLine(boxX + boxW, boxY + height, boxX + boxW, boxY);
    g.drawLine(boxX + boxW, boxY + height, boxX, boxY + height);
    g.setColor(128, 128, 128);
    g.drawLine(boxX + boxW - 1, boxY + height - 1, boxX + boxW - 1, boxY);
    g.drawLine(boxX + boxW - 1, boxY + height - 1, boxX, boxY + height - 1);

    // A dark title strip sits one font-height tall, with a small grey close box drawn as an X at
    // its right end.
    int y = boxY + 3;
    g.setColor(33, 60, 126);
    g.fillRect(boxX + 3, y, boxW - 6, BaseCanvas.defaultFont.getHeight());

    int w = BaseCanvas.defaultFont.getHeight() - 4;
    g.setColor(212, 208, 200);
    g.fillRect(boxX + boxW - w - 6, y + 2, w, w);
    g.setColor(0);
    g.drawLine(boxX + boxW - w - 5, y + 3, boxX + boxW - 8, y + w);
    g.drawLine(boxX + boxW - w - 5, y + 1 + w, boxX + boxW - 8, y + 3);

    y += BaseCanvas.defaultFont.getHeight();
    y += BaseCanvas.defaultFont.getHeight() / 2;
    g.drawString(messageText, boxX + 5, y, 20);

    y += BaseCanvas.defaultFont.getHeight() * 3 / 2;
    // One button is centred and shown as selected. Its bounds are the label width plus 8 by the
    // font height plus 4. With any count other than 1 or 2, nothing is drawn and the old
    // buttonBounds stay.
    if (buttonLabels.length == 1) {
      int x = boxX + boxW / 2
          - BaseCanvas.defaultFont.stringWidth(buttonLabels[0]) / 2;
      Widgets.drawTooltip(g, buttonLabels[0], x, y, true);

      buttonBounds = new int[][] {
          { x, y,
              BaseCanvas.defaultFont.stringWidth(buttonLabels[0]) + 8,
              BaseCanvas.defaultFont.getHeight() + 4 } };
    } else if (buttonLabels.length == 2) {
      // The first button sits 4/3 of its padded width left of centre, and the second sits 1/3 of
      // it right of centre. For example, a 40 px label pads to 48, so the buttons start at
      // centre-64 and centre+16, leaving a 32 px gap.
      int firstX = boxX + boxW / 2
          - (BaseCanvas.defaultFont.stringWidth(buttonLabels[0]) + 8) * 4 / 3;
      Widgets.drawTooltip(g, buttonLabels[0], firstX, y, selectedButton == 0);
      int secondOffset = (BaseCanvas.defaultFont.stringWidth(buttonLabels[0]) + 8) / 3;
      Widgets.drawTooltip(g, buttonLabels[1], boxX + boxW / 2 + secondOffset, y,
          selectedButton == 1);

      buttonBounds = new int[][] {
          { boxX + boxW / 2
              - (BaseCanvas.defaultFont.stringWidth(buttonLabels[0]) + 8) * 4 / 3,
              y,
              BaseCanvas.defaultFont.stringWidth(buttonLabels[0]) + 8,
              BaseCanvas.defaultFont.getHeight() + 4 },
          { boxX + boxW / 2 + secondOffset, y,
              BaseCanvas.defaultFont.stringWidth(buttonLabels[1]) + 8,
              BaseCanvas.defaultFont.getHeight() + 4 } };
    }
  }

  /**
   * The first tap on a button only selects it and returns -1. A tap on the button that is already
   * selected hides the box and returns its index.
   */
  public static final int hitButton(int x, int y) {
    if (buttonBounds == null)
      return -1;

    for (int i = 0; i < buttonBounds.length; i++) {
      if (Widgets.isInside(x, y, buttonBounds[i][0], buttonBounds[i][1],
          buttonBounds[i][2], buttonBounds[i][3])) {
        if (selectedButton == i) {
          messageShown = false;
          return i;
        }
        selectedButton = i;
        return -1;
      }
    }
    return -1;
  }

  /**
   * Shows a single-button box with that button preselected, so one tap on it confirms.
   */
  public static final void showAlert(String message) {
    messageShown = true;

    setMessage(message, new String[] { "确定" }, 0);
  }
}
