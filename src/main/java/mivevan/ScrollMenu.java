/*
 * Draws a vertical menu of button images with text labels. It shows a window of at most four rows
 * out of itemCount items and keeps one selected index that wraps at both ends. moveSelection
 * changes the selection, and updateWindow then slides the window so the selection stays visible.
 * paint draws the window and, when not every item fits, a scrollbar whose thumb marks the
 * selection. indexAt maps a pointer position to a row of the window.
 */
package mivevan;

import javax.microedition.lcdui.Graphics;

public final class ScrollMenu
{

   
   private GameCanvas canvas;
   private int originX;
   private int originY;
   private int itemWidth;
   private int itemHeight;
   private int rowHeight;
   private int selected;
   private int firstVisible;
   private int lastVisible;
   private int maxVisible;
   private int itemCount;
   private int drawIndex;
   private int barX;
   private int barY;
   private int barWidth;
   private int barHeight;
   private int anchor;
   
    

  
    public ScrollMenu(GameCanvas canvas, int itemCount)
    {
        this.canvas = canvas;
        this.itemCount = itemCount;
        originX = this.canvas.screenWidth / 2;
        originY = 90 + this.canvas.bottomOffset / 2;
        rowHeight = 50;
        barWidth = 10;
        maxVisible = 4;
        itemWidth = this.canvas.buttonSelect.getWidth();
        itemHeight = this.canvas.buttonSelect.getHeight();
        anchor = Graphics.HCENTER | Graphics.TOP;
        drawIndex = 0;
        selected = 0;
        // With fewer items than four, the window shows them all and no scrollbar is drawn.
        if (this.itemCount < maxVisible)
        {
            maxVisible = this.itemCount;
        }
        // Three quarters across the screen: with screenWidth 240, originX is 120 and barX is 180.
        barX = this.canvas.screenWidth - originX / 2;
        barY = originY;
        barHeight = (maxVisible - 1) * rowHeight + itemHeight;
        // Rounds the bar down to a multiple of itemCount so each item gets an equal whole-pixel
        // segment. With itemHeight 40 the bar is 190; for 6 items it becomes 186, with 31-pixel
        // segments. itemCount must be positive, because zero divides by zero and throws
        // ArithmeticException.
        barHeight = barHeight / this.itemCount * this.itemCount;
        updateWindow();
    }
    /**
     * Keeps the window [firstVisible, lastVisible) around the selection. Example with 6 items and
     * 4 rows: moving down to index 4 shifts the window to 1 to 5. Wrapping down to 0 resets it to
     * 0 to 4, and wrapping up to 5 jumps it to 2 to 6.
     */
    private void updateWindow()
    {
        if (maxVisible == itemCount || selected == 0)
        {
            firstVisible = 0;
            lastVisible = maxVisible;
        }
        else if (selected == itemCount - 1)
        {
            firstVisible = itemCount - maxVisible;
            lastVisible = itemCount;
        }
        else if (selected == lastVisible)
        {
            lastVisible = selected + 1;
            firstVisible = lastVisible - maxVisible;
        }
        else if (selected == firstVisible - 1)
        {
            firstVisible = selected;
            lastVisible = firstVisible + maxVisible;
        }
        else if (lastVisible >= itemCount)
        {
            lastVisible = itemCount;
            firstVisible = lastVisible - maxVisible;
        }
        else
        {
            lastVisible = firstVisible + maxVisible;
        }
    }
    
       public final void paint(Graphics gfx)
    {
        drawIndex = firstVisible;
        while (drawIndex < lastVisible)
        {
            if (drawIndex == selected)
            {
                // On devices without pointer input the selection always shows the selected image.
                // With pointer input it does so only while the menu item is pressed.
                if (!canvas.pointerSupported)
                {
                    gfx.drawImage(canvas.buttonSelect, originX, originY + (drawIndex - firstVisible) * rowHeight, anchor);
                }
                else if (canvas.menuScreen.itemPressed)
                {
                    gfx.drawImage(canvas.buttonSelect, originX, originY + (drawIndex - firstVisible) * rowHeight, anchor);
                }
                else
                {
                    gfx.drawImage(canvas.buttonUnselect, originX, originY + (drawIndex - firstVisible) * rowHeight, anchor);
                }
            }
            else
            {
                gfx.drawImage(canvas.buttonUnselect, originX, originY + (drawIndex - firstVisible) * rowHeight, anchor);
            }
            // The text is centred vertically inside the button by offsetting it half the height
            // difference between button and font.
            TextDrawer.drawText(gfx, canvas.menuScreen.menuItems[drawIndex], originX, originY + (itemHeight - TextDrawer.fontHeight) / 2 + (drawIndex - firstVisible) * rowHeight, anchor, TextDrawer.fontHeight, 3);
            TextDrawer.drawText(gfx, canvas.menuScreen.menuItems[drawIndex], originX, originY + (itemHeight - TextDrawer.fontHeight) / 2 + (drawIndex - firstVisible) * rowHeight, anchor, TextDrawer.fontHeight, 3);
            TextDrawer.drawText(gfx, canvas.menuScreen.menuItems[drawIndex], originX, originY + (itemHeight - TextDrawer.fontHeight) / 2 + (drawIndex - firstVisible) * rowHeight, anchor, TextDrawer.fontHeight, 3);
            TextDrawer.drawText(gfx, canvas.menuScreen.menuItems[drawIndex], originX, originY + (itemHeight - TextDrawer.fontHeight) / 2 + (drawIndex - firstVisible) * rowHeight, anchor, TextDrawer.fontHeight, 3);
            drawIndex++;
        }
        if (itemCount > maxVisible)
        {
            gfx.setColor(0, 0, 0);
            gfx.fillRect(barX, barY, barWidth, barHeight);
            gfx.setColor(255, 255, 255);
            gfx.drawRect(barX, barY, barWidth, barHeight);
            // The thumb sits at the selected item's segment. With 31-pixel segments and selection
            // 2, it starts 62 pixels below barY.
            gfx.fillRect(barX, barY + barHeight / itemCount * selected, barWidth, barHeight / itemCount);
        }
    }
    
       public final void moveSelection(int direction)
    {
        switch (direction)
        {
            case -2:
                // Down (-2) and up (-1) both wrap around the ends. Other codes change nothing.
                if (selected == itemCount - 1)
                {
                    selected = 0;
                }
                else
                {
                    selected++;
                }
                updateWindow();
                break;
               
            case -1:
                if (selected == 0)
                {
                    selected = itemCount - 1;
                }
                else
                {
                    selected--;
                }
                updateWindow();
            default:
                break;
        }
    }
       
       public final int indexAt(int x, int y)
    {
        // The result counts rows from the top of the window, not the item index. Rows are shifted
        // up by a fifth of rowHeight: with rowHeight 50, y = originY + 45 gives (45 + 10) / 50 =
        // 1. The last 10 pixels of the bottom row, and anything outside the button width, return
        // -1.
        if (x >= originX - itemWidth / 2 && x <= originX + itemWidth / 2 && y >= originY && y < originY + (lastVisible - firstVisible) * rowHeight - rowHeight / 5)
        {
            return Math.abs(originY - rowHeight / 5 - y) / rowHeight;
        }
        return -1;
    }
    
       public final int getSelected()
    {
        return selected;
    }
    
       public final void setSelected(int index)
    {
        // Indices at or above maxVisible are ignored, and the window is not recomputed here.
        if (index < maxVisible)
        {
            selected = index;
        }
    }
    
}
