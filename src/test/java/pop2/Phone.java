package pop2;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Test helper: starts the suite once in MicroEmulator, headless and in this JVM, and drives its
 * canvas as the host does.
 */
class Phone
{
    static boolean started;

    static PrinceGame start()
    {
        if(!started)
        {
            started = true;
            // Records are kept in memory, so a run starts with nothing saved.
            Thread thread = new Thread(() -> Headless.main(new String[] {
                "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "--propertiesjad", "target/pop2.jad", "pop2.PrinceSOT"
            }));
            // As a daemon, the emulator does not keep the JVM alive after the tests.
            thread.setDaemon(true);
            thread.start();
        }
        // Every caller waits here, including callers after the first, until the canvas exists.
        until("the canvas", () -> PrinceSOT.game != null);
        return PrinceSOT.game;
    }

    /**
     * Started, loaded and past "press any key".
     */
    static PrinceGame ready()
    {
        start();
        // frameDelay turns 70 only when "press any key" is left
        until("loading", () -> PrinceGame.state == 15 || PrinceGame.frameDelay == 70L);
        if(PrinceGame.state == 15)
            press(-5);
        return PrinceSOT.game;
    }

    static void until(String what, BooleanSupplier condition)
    {
        // After 30 seconds the failure reports the state, the prince's position and flags, and key
        // states 0 and 3.
        long end = System.currentTimeMillis() + 30000L;
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
                fail("timed out waiting for " + what + " (state " + PrinceGame.state + ")" + (GameConfig.actor == null ? "" : " " + GameConfig.actor.x + "," + GameConfig.actor.y + " g" + GameConfig.actor.onGround + " l" + GameConfig.actor.loops + " t" + GameConfig.actor.timer + " k" + PrinceGame.keyState[0] + PrinceGame.keyState[3]));
            sleep(5);
        }
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch(InterruptedException ex) { }
    }

    // Waits for n more frames of the game loop
    static void ticks(int n)
    {
        for(int i = 0; i < n; i++)
        {
            // now changes once a frame, so each change seen counts one frame.
            long now = PrinceGame.now;
            until("a frame", () -> PrinceGame.now != now);
        }
    }

    static void hold(int code)
    {
        // keyPressed drops keys for 300 ms after a menu move and while a screen redraws each frame
        until("input", () -> !PrinceGame.redraw && (!PrinceGame.inputLocked || System.currentTimeMillis() - PrinceGame.inputLockTime > 300L));
        PrinceSOT.game.keyPressed(code);
    }

    static void release(int code)
    {
        PrinceSOT.game.keyReleased(code);
        // Two frames pass so the loop has run with the release before the next step.
        ticks(2);
    }

    static void press(int code)
    {
        hold(code);
        release(code);
    }

    /**
     * Loads a level and waits for play, as Continue and the level list start one.
     */
    static Actor play(int level)
    {
        ready();
        // Input is cleared so a key held by an earlier step does not carry into the level.
        PrinceGame.resetInput();
        PrinceGame.levelIndex = level;
        PrinceGame.idleTicks = 0;
        // State 4 loads the level, and state 0 is play.
        PrinceGame.state = 4;
        until("play", () -> PrinceGame.state == 0);
        return GameConfig.actor;
    }

    // The first object of a kind in the level being played
    static Actor find(int kind)
    {
        for(int i = 0; i < PrinceGame.config.actors.length; i++)
            if(PrinceGame.config.actors[i].kind == kind)
                return PrinceGame.config.actors[i];
        return null;
    }

    /**
     * Shows a screen directly, as the code that leads to it would.
     */
    static void show(int state)
    {
        ready();
        PrinceGame.resetInput();
        PrinceGame.state = state;
        ticks(2);
    }
}
