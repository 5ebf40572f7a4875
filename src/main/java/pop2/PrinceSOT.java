package pop2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the one canvas, shows it and starts its thread, which runs the whole
 * game loop.
 */
public class PrinceSOT extends MIDlet
{
    // GameConfig reaches the canvas through this to call finishLevel
    static PrinceGame game;

    protected void startApp()
    {
        // A later start, after the phone paused the MIDlet, only shows the canvas again
        if(game == null)
        {
            game = new PrinceGame(this);
            // This runs only on the first start; the one thread keeps running across pauses.
            new Thread(game).start();
        }
        // The canvas is shown on every start, including after a pause.
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        PrinceGame.running = 0;
    }
}
