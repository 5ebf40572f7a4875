// Stand-in for a porting layer's full-screen canvas that no registry serves: a MIDP 2.0 Canvas
// in full-screen mode, so the game gets the whole 240x320 screen.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas
{
    public FullCn()
    {
        setFullScreenMode(true);
    }
}
