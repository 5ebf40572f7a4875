// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: hands out a
// DirectGraphics that does its work with MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation)
            {
                // Only the manipulations the game asks for, as MIDP 2.0 transforms
                int transform = Sprite.TRANS_NONE;
                // Any other value, combined flags included, draws the image unturned here; Nokia's
                // DirectGraphics applies each manipulation it is given.
                if(manipulation == FLIP_HORIZONTAL)
                    transform = Sprite.TRANS_MIRROR;
                else
                if(manipulation == FLIP_VERTICAL)
                    transform = Sprite.TRANS_MIRROR_ROT180;
                else
                if(manipulation == ROTATE_180)
                    transform = Sprite.TRANS_ROT180;
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }

            public void fillPolygon(int xs[], int xOffset, int ys[], int yOffset, int count, int argbColor)
            {
                int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
                for(int i = 0; i < count; i++)
                {
                    left = Math.min(left, xs[xOffset + i]);
                    right = Math.max(right, xs[xOffset + i]);
                    top = Math.min(top, ys[yOffset + i]);
                    bottom = Math.max(bottom, ys[yOffset + i]);
                }
                int w = right - left;
                int h = bottom - top;
                if(w <= 0 || h <= 0)
                    return;
                // Even-odd test at each pixel centre; pixels outside stay fully transparent
                int argb[] = new int[w * h];
                for(int y = 0; y < h; y++)
                    for(int x = 0; x < w; x++)
                    {
                        boolean inside = false;
                        for(int i = 0, j = count - 1; i < count; j = i++)
                        {
                            int xi = xs[xOffset + i] - left, yi = ys[yOffset + i] - top;
                            int xj = xs[xOffset + j] - left, yj = ys[yOffset + j] - top;
                            if((yi * 2 > y * 2 + 1) != (yj * 2 > y * 2 + 1) && (x + 0.5) < (xj - xi) * (y + 0.5 - yi) / (double)(yj - yi) + xi)
                                inside = !inside;
                        }
                        if(inside)
                            argb[y * w + x] = argbColor;
                    }
                // An image with alpha, since drawImage blends on every host and drawRGB need not
                g.drawImage(Image.createRGBImage(argb, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
            }
        };
    }
}
