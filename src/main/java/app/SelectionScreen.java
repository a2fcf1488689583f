/*
 * Shows a scrollable list of strings with a highlighted selection. It reports the choice to a
 * ResultListener as 99 for confirm or 98 for back, under the code given at construction. Keys and
 * pointer taps move selected and scrollTop, and paint draws only the rows that fit above the
 * soft-key bar. selected is static, so the caller reads the chosen index from
 * SelectionScreen.selected after the callback, and each new screen resets it to 0. setItems must
 * be called before the screen is painted or receives keys.
 */
package app;

import javax.microedition.lcdui.Graphics;

public final class SelectionScreen extends BaseCanvas
{

    public SelectionScreen(String heading, int code, ResultListener callback)
    {
        title = "";
        selected = 0;
        scrollTop = 0;
        rowHeight = fontHeight + 2;
        resultCode = code;
        listener = callback;
        title = heading;
        selected = 0;
    }

    public final void setItems(String list[])
    {
        items = list;
    }

    protected final void paint(Graphics g)
    {
        g.setFont(defaultFont);
        Widgets.drawDialog(g, title, "\u786E\u5B9A", "\u8FD4\u56DE");
        drawItems(g, 8, 37);
        // The scroll track appears only when all rows plus 71 pixels exceed the screen height. Its
        // offset is scrollTop rows, in pixels.
        if (items.length * rowHeight + 71 > screenHeight)
            Widgets.drawScrollTrack(g, 27, screenHeight - 27 - 29, rowHeight * items.length, -(scrollTop * rowHeight), (screenHeight - 37) - 29 - 5);
        Widgets.drawSoftKeys(g, "\u786E\u5B9A", "\u8FD4\u56DE");
    }

    public final void onKeyPress(int keyCode, int action)
    {
        playKeySound(action);
        // Whatever action was, 49 confirms and 51 or 55 go back. Action 8 shows the selected item in
        // full, and 1 and 6 move up and down.
        if (keyCode == 49)
            action = 99;
        else
        if (keyCode == 51 || keyCode == 55)
            action = 98;
        if (action == 99)
            submit(true);
        else
        if (action == 8)
        {
            ListDialog detailDialog = new ListDialog(ListDialog.plainRequestId, this, items[selected], "\u8BE6\u7EC6\u4FE1\u606F", null, "\u8FD4\u56DE");
            MM.display.setCurrent(detailDialog);
        } else
        if (action == 98)
            submit(false);
        else
        if (action == 1)
        {
            // Moving up stops at 0, and scrollTop follows selected upward when the selection moves
            // above the top visible row.
            if (items.length > 0)
            {
                if (selected > 0)
                    selected--;
                if (selected < scrollTop)
                    scrollTop = selected;
            }
        } else
        if (action == 6)
        {
            int k = 0;
            if (selected < items.length - 1)
            {
                selected++;
                // k is how many rows fit. With screenHeight 320 and rowHeight 18, 249 / 18 = 13,
                // so selecting index 13 sets scrollTop to 1.
                k = (screenHeight - 71) / rowHeight;
                if ((selected - k) + 1 > scrollTop)
                    scrollTop = (selected + 1) - k;
            }
        }
        repaint();
    }

    public final void onPointerRelease(int x, int y)
    {
        if (Widgets.isInSoftKeyArea(x, y, false))
            submit(false);
        else
        if (Widgets.isInSoftKeyArea(x, y, true))
            submit(true);
        else
        {
            // Taps on the scroll track above the filled part act as up, and taps below it act as
            // down.
            if (Widgets.barVisible && Widgets.isInside(x, y, Widgets.barX, Widgets.barY, Widgets.barWidth, Widgets.fillY - Widgets.barY))
            {
                onKeyPress(-1, 1);
                return;
            }
            if (Widgets.barVisible && Widgets.isInside(x, y, Widgets.barX, ((Widgets.fillY + Widgets.fillHeight) - Widgets.barY) + Widgets.barY, Widgets.barWidth, Widgets.barSpan - (Widgets.fillY - Widgets.barY) - Widgets.fillHeight))
            {
                onKeyPress(-1, 6);
                return;
            }
            // The rightmost 11 pixels are left to the scroll track. Rows are hit-tested at y 37
            // plus their offset from scrollTop, which matches where drawItems draws them. Tapping
            // the selected row confirms, and tapping another row selects it.
            if (x < screenWidth - 11)
            {
                for (int k = 0; k < items.length; k++)
                {
                    if (k < scrollTop || !Widgets.isInside(x, y, 1, (k - scrollTop) * rowHeight + 27 + 10, screenWidth, rowHeight))
                        continue;
                    if (selected == k)
                        submit(true);
                    else
                        selected = k;
                }

            }
        }
        repaint();
    }

    public final void submit(boolean confirmed)
    {
        System.gc();
        listener.onResult(resultCode, confirmed ? 99 : 98);
    }

    final void drawItems(Graphics g, int x, int y)
    {
        if (items != null && items.length > 0)
        {
            for (int i = 0; i < items.length; i++)
            {
                if (i < scrollTop)
                    continue;
                int rowY = y + rowHeight * (i - scrollTop);
                // Drawing stops before a row would reach 34 pixels from the bottom. An empty
                // string still gets the highlight but no text.
                if (rowY + rowHeight > screenHeight - 29 - 5)
                    break;
                String item = items[i];
                if (i == selected)
                {
                    g.setColor(MainCanvas.colorPalette[MainCanvas.colorScheme][2]);
                    g.fillRect(x + 2, rowY - 1, (screenWidth - x) - 20, rowHeight);
                }
                if (!item.equals(""))
                {
                    g.setColor(0);
                    g.drawString(item, x + 4, rowY, 20);
                }
            }

            return;
        }
    }

    /**
     * The detail dialog's result only brings the list back.
     */
    public final void onResult(int i, int j)
    {
        MM.display.setCurrent(this);
    }

    public static int selected = 0;
    int resultCode;
    ResultListener listener;
    String title;
    int scrollTop;
    String items[];
    int rowHeight;

}
