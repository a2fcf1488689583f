/*
 * Photo picker that cuts one sheet image into columns × rows equal cells and shows them as a
 * scrollable grid. Keys or taps move the static selectIndex, and the user confirms or cancels. The
 * result goes to the listener as 99 or 98, and cancelling sets selectIndex to -1, so the caller
 * reads the choice from that field. layoutGrid sizes the cells and how many fit on screen. paint
 * and handlePointer use the same position formula and share scrollOffset.
 */
package chat;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.BaseCanvas;
import app.MainCanvas;
import app.ResultListener;
import app.Widgets;

// 照片画布
public final class PhotoGridCanvas extends BaseCanvas {

	/**
	 * A sheet of columns columns by rows rows of equal cells. Each cell is one photo.
	 */
	Image image;
	int callerId;
	ResultListener listener;
	// 当前照片
	public static int selectIndex = 0;
	int columns = 0;
	int rows = 0;
	// 画廊名
	String title = "";
	String okLabel = "\u786E\u5B9A";
	String backLabel = "\u8FD4\u56DE";
	int topOffset;
	int leftMargin;
	int cellHeight;
	int cellWidth;
	int rowGap;
	int colGap;
	int visibleColumns;
	int visibleRows;
	/**
	 * Index of the first visible cell; paint and layoutGrid set it to multiples of visibleColumns.
	 */
	int scrollOffset;

	public PhotoGridCanvas(String path, String galleryName, int columns,
			int rows, int index, int id,
			ResultListener listener) {
		callerId = id;
		this.listener = listener;
		this.title = galleryName;
		selectIndex = index;
		this.columns = columns;
		this.rows = rows;
		image = loadImage(path);
		if (image != null)
			layoutGrid();
	}

	// 绘制遮罩
	public final void paint(Graphics g) {
		g.setFont(defaultFont);
		if (this.image == null) {
			g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][0]);
			g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		} else {
			try {
				// 当前视图看不到当前选中图片
				if (selectIndex < scrollOffset) {
					scrollOffset = selectIndex / visibleColumns * visibleColumns;
				} else if (selectIndex >= scrollOffset + visibleColumns
						* visibleRows) {
					scrollOffset = (selectIndex / visibleColumns - visibleRows
							+ 1)
							* visibleColumns;
				}
				if (scrollOffset < 0)
					scrollOffset = 0;
				g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][0]);
				g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
				Widgets.drawDialog(g, title, okLabel, backLabel);
				for (int i = 0; i < columns * rows; i++) {
					if (i >= scrollOffset
							&& i < scrollOffset + visibleColumns
									* visibleRows) {
						int y = topOffset + rowGap
								+ (i - scrollOffset) / visibleColumns
								* (rowGap + cellHeight);
						// The screen grid wraps at visibleColumns. drawImageFrame picks the sheet
						// cell by columns, so the two layouts can differ.
						int x = colGap + i % visibleColumns
								* (colGap + cellWidth);
						if (i == selectIndex) {
							g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][3]);
							g.drawRect(x - 2, y - 2, cellWidth + 3, cellHeight + 3);
							g.drawRect(x - 3, y - 3, cellWidth + 5, cellHeight + 5);
						}
						Widgets.drawImageFrame(g, image, x, y, columns, rows, i
								% columns, i / columns);
					}
				}
				Widgets.drawSoftKeys(g, okLabel, backLabel);
				// Content height counts screen rows rounded up; for example, 10 cells in 3 visible
				// columns give 3 full rows plus one partial row.
				int height = (columns * rows / visibleColumns)
						* (rowGap + cellHeight);
				if (columns * rows % visibleColumns != 0)
					height = height + rowGap + cellHeight;
				// Negative scroll position, one cell row plus gap per visible row scrolled past.
				int scrollY = -(scrollOffset / visibleColumns)
						* (rowGap + cellHeight);
				if (visibleColumns * visibleRows < columns * rows)
					Widgets.drawScrollTrack(g, topOffset, BaseCanvas.screenHeight
							- topOffset - 29, height, scrollY, BaseCanvas.screenHeight
							- 27 - 29 - 15);

			} catch (Exception exception) {
			}
		}
	}

	public final void onKeyPress(int i, int j) {
		playKeySound(j);
		if (i == 49)
			j = 99;
		else if (i == 51 || i == 55)
			j = 98;
		handleKey(j);
	}

	public final void onPointerRelease(int i, int j) {
		handlePointer(i, j);
	}

	/**
	 * Soft-key areas are checked first. Then, if the grid overflows, taps on the scroll track
	 * above or below the thumb move one screen row. Finally cells are hit-tested: tapping the
	 * selected cell confirms it, and tapping another cell selects it.
	 */
	public final void handlePointer(int i, int j) {
		if (Widgets.isInSoftKeyArea(i, j, false)) {
			handleKey(98);
		} else if (Widgets.isInSoftKeyArea(i, j, true)) {
			handleKey(99);
		}
		// Guards the divisions below when layoutGrid never ran or no cell fits across the screen.
		if (visibleColumns == 0)
			return;
		int gridRows = 0;
		gridRows = columns * rows / visibleColumns;
		if (columns * rows % visibleColumns != 0)
			gridRows++;
		if (visibleRows < gridRows) {
			if (Widgets.isInside(i, j, Widgets.barX, Widgets.barY,
					Widgets.barWidth, Widgets.fillY - Widgets.barY)) {
				selectIndex = selectIndex - visibleColumns;
				if (selectIndex < 0)
					selectIndex += visibleColumns;
			} else if (Widgets.isInside(
					i,
					j,
					Widgets.barX,
					Widgets.fillY + Widgets.fillHeight,
					Widgets.barWidth,
					Widgets.barSpan - (Widgets.fillY - Widgets.barY)
							- Widgets.fillHeight)) {
				selectIndex = selectIndex + visibleColumns;
				if (selectIndex >= columns * rows)
					selectIndex -= visibleColumns;
			}
			repaint();
		}
		
		int m = 0;
		// 设置当前照片
		for (m = 0; m < columns * rows; m++) {
			if (m >= scrollOffset
					&& m < scrollOffset + visibleColumns * visibleRows) {
				int y = topOffset + rowGap + (m - scrollOffset)
						/ visibleColumns * (rowGap + cellHeight);
				int x = colGap + m % visibleColumns * (colGap + cellWidth);
				if (Widgets.isInside(i, j, x, y, cellWidth, cellHeight)) {
					if (selectIndex == m) {
						finish(true);
						break;
					}
					selectIndex = m;
					refresh();
					return;
				}
			}
		}
		// No cell was hit.
		if (m == columns * rows)
			return;
		repaint();
	}

	/**
	 * Up wraps to the last cell, down wraps into the first row in the same column, right stops at
	 * the last cell and left stops at 0. Example: 3 visible columns, 10 cells, selectIndex 8, down
	 * gives 11, which wraps to 11 % 3 = 2.
	 */
	final void handleKey(int action) {
		switch (action) {
		default:
			break;

		case 99:
		case 8:
			finish(true);
			return;
		case 1:
			selectIndex = selectIndex - visibleColumns;
			if (selectIndex < 0)
				selectIndex = rows * columns - 1;
			break;

		case 6:
			selectIndex = selectIndex + visibleColumns;
			if (selectIndex >= rows * columns)
				selectIndex = selectIndex % visibleColumns;
			break;

		case 5:
			selectIndex = selectIndex + 1;
			if (selectIndex >= rows * columns)
				selectIndex -= 1;
			break;

		case 2:
			if (selectIndex != 0)
				selectIndex -= 1;
			break;

		case 96:
		case 98:
			finish(false);
			return;
		}
		refresh();
	}

	/**
	 * Cell size is the sheet size divided by columns and rows. Example: on a 240×320 screen with
	 * 60×80 cells, (240 − 20) / 66 gives 3 visible columns and (320 − 37 − 34) / 90 gives 2
	 * visible rows. Any exception, such as division by zero when no column fits, leaves the
	 * remaining fields unset.
	 */
	private final void layoutGrid() {
		try {
			Widgets.sleepMillis(200L);
			topOffset = 37;
			leftMargin = 10;
			cellHeight = image.getHeight() / rows;
			cellWidth = image.getWidth() / columns;
			rowGap = 10;
			colGap = 6;
			visibleColumns = (BaseCanvas.screenWidth - leftMargin * 2)
					/ (cellWidth + colGap);
			visibleRows = (BaseCanvas.screenHeight - topOffset - 29 - 5)
					/ (cellHeight + rowGap);
			if (selectIndex / visibleColumns < visibleRows)
				scrollOffset = 0;
			else
				scrollOffset = (selectIndex / visibleColumns - visibleRows + 1)
						* visibleColumns;
		} catch (Exception exception) {
		}
	}

	public final void finish(boolean confirmed) {
		// The sheet is released before reporting, so any later paint only fills the background.
		image = null;
		System.gc();
		if (!confirmed)
			selectIndex = -1;
		if (listener != null)
			listener.onResult(callerId, confirmed ? 99 : 98);
	}
	
	public final void refresh() {
		repaint();
	}

}
