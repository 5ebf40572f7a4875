// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the members the game
// calls, implemented by DirectUtils.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int ROTATE_180 = 180;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);

    void fillPolygon(int xs[], int xOffset, int ys[], int yOffset, int count, int argbColor);
}
