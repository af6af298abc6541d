/*
 * Converts rectangles given in percent of the screen into pixel positions, sizes, measure specs
 * and FrameLayout parameters, and holds a fixed table of video tile layouts. The screen size is
 * static state shared by every instance and is read each time a pixel getter runs, so
 * setScreenSize must be called first, and a later call rescales every rect at once. The table is
 * indexed by remote-tile count, then by position, and slot 0 of every row is the preview tile.
 */
package com.calnorio.webrtc;

import android.view.View;
import android.widget.FrameLayout;

class RendererRect {
    /**
     * Shared by all instances and zero until setScreenSize runs, so before that every horizontal
     * pixel value comes out as 0.
     */
    private static int screenWidth;
    private static int screenHeight;

    public int x()
    {
        // Percent to pixels, truncated toward zero: relativeX 80 on a 1080-wide screen gives
        // (int)(0.8 * 1080) = 864.
        return (int)((relativeX/100.0) * screenWidth);
    }

    public int y()
    {
        return (int)((relativeY/100.0) * screenHeight);
    }

    public int right()
    {
        // Built from separately truncated x and width, so tiles don't always reach the screen
        // edge: (66,0,33,50) on 1000 px gives x 660 and width 330, so right is 990.
        return x() + width();
    }

    public int bottom()
    {
        return y() + height();
    }

    public int width()
    {
        return (int)((relativeWidth/100.0) * screenWidth);
    }

    public int height()
    {
        return (int)((relativeHeight/100.0) * screenHeight);
    }

    public int measuredWidth()
    {
        // An EXACTLY spec makes a child measured with it take exactly width() pixels, whatever
        // size it asks for.
        return View.MeasureSpec.makeMeasureSpec(width(), View.MeasureSpec.EXACTLY);
    }

    public int measuredHeight()
    {
        return View.MeasureSpec.makeMeasureSpec(height(), View.MeasureSpec.EXACTLY);
    }

    public FrameLayout.LayoutParams getLayoutParams()
    {
        // The margins place the tile relative to the top-left of the parent FrameLayout, so pixel
        // positions match the screen only if that parent starts at the screen origin.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width(), height());
        layoutParams.leftMargin = x();
        layoutParams.topMargin = y();
        return layoutParams;
    }

    public String toString()
    {
        // Logs both the stored percentages and the pixel values they give at the current screen
        // size.
        return "relative: " + relativeX + "," + relativeY + "," + relativeWidth + "," + relativeHeight
                + "   actual:" + x() + "," + y() + "," + width() + "," + height();
    }

    /**
     * Percent of the screen, 0 to 100 in the table; these fields are public and mutable, and the
     * table shares its instances, so a change made through getRect is seen by every later caller.
     */
    public int relativeX;
    public int relativeY;
    public int relativeWidth;
    public int relativeHeight;
    public RendererRect(int relativeX, int relativeY, int relativeWidth, int relativeHeight) {
        this.relativeX = relativeX;
        this.relativeY = relativeY;
        this.relativeWidth = relativeWidth;
        this.relativeHeight = relativeHeight;
    }

    // the first rect of each line is the layout of the preview.
    private final static RendererRect[][] layouts = new RendererRect[][] {
        new RendererRect[] { new RendererRect(80, 80, 20, 20) },
            new RendererRect[] { new RendererRect(80, 80, 20, 20),
                    new RendererRect(0, 0, 100, 100) },
            new RendererRect[] { new RendererRect(80, 80, 20, 20),
                    new RendererRect(0, 20, 50, 50),
                                            new RendererRect(50, 20, 50, 50) },
            new RendererRect[] { new RendererRect(80, 80, 20, 20),
                    new RendererRect(0, 0, 50, 50),
                    new RendererRect(50, 0, 50, 50), new RendererRect(25, 50, 50, 50) },
            new RendererRect[] { new RendererRect(80, 80, 20, 20),
                    new RendererRect(0, 0, 50, 50),
                                            new RendererRect(50, 0, 50, 50), new RendererRect(0, 50, 50, 50),
                    new RendererRect(50, 50, 50, 50) },
            new RendererRect[] { new RendererRect(80, 80, 20, 20),
                    new RendererRect(0, 0, 33, 50),
                                            new RendererRect(33, 0, 33, 50), new RendererRect(66, 0, 33, 50),
                    new RendererRect(0, 50, 33, 50),
                                            new RendererRect(33, 50, 33, 50) },
            new RendererRect[] { new RendererRect(80, 80, 20, 20),
                    new RendererRect(0, 0, 33, 50),
                    new RendererRect(33, 0, 33, 50), new RendererRect(66, 0, 33, 50),
                    new RendererRect(0, 50, 33, 50), new RendererRect(33, 50, 33, 50),
                    new RendererRect(66, 50, 33, 50)},
            new RendererRect[] { new RendererRect(80, 80, 20, 20),
                    new RendererRect(0, 0, 33, 33),
                    new RendererRect(33, 0, 33, 33), new RendererRect(66, 0, 33, 33),
                    new RendererRect(0, 33, 33, 33), new RendererRect(33, 33, 33, 33),
                    new RendererRect(66, 33, 33, 33), new RendererRect(0, 66, 33, 33)},
            new RendererRect[] { new RendererRect(80, 80, 20, 20),
                    new RendererRect(0, 0, 33, 33),
                    new RendererRect(33, 0, 33, 33), new RendererRect(66, 0, 33, 33),
                    new RendererRect(0, 33, 33, 33), new RendererRect(33, 33, 33, 33),
                    new RendererRect(66, 33, 33, 33), new RendererRect(0, 66, 33, 33),
                new RendererRect(33, 66, 33, 33)}
    };

    /**
     * Row n holds n+1 rects, the preview plus n remote tiles, for n from 0 to 8; getRect(2, 1)
     * returns (0,20,50,50), the left half-width tile. Any index outside the table throws
     * ArrayIndexOutOfBoundsException.
     */
    public static RendererRect getRect(int count, int position) {
        return layouts[count][position];
    }

    /**
     * In every row the preview is the 20 percent square at (80,80), in the bottom-right corner.
     */
    public static RendererRect getPreviewRect(int count) {
        return layouts[count][0];
    }

    /**
     * Call this before any pixel value is read; width and height are taken as given.
     */
    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }


}
