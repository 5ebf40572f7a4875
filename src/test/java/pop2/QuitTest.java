package pop2;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * Exit ends the game, so this runs after every other test.
 */
public class QuitTest
{
    @Test
    public void exitPromptAndEndKeyEndTheGame() throws Exception
    {
        Phone.show(2);
        Thread loop = null;
        // Finds the thread running PrinceGame.run before it ends, so the test can wait for it.
        for(Thread thread : Thread.getAllStackTraces().keySet())
            if(Arrays.toString(thread.getStackTrace()).contains("PrinceGame.run"))
                loop = thread;
        PrinceGame.mainCursor = 6;
        Phone.press(-7);
        assertEquals(1, PrinceGame.state);
        Phone.press(-6);
        assertEquals(2, PrinceGame.state);
        Phone.press(-7);
        // Yes: no frame follows to wait for
        Phone.hold(-7);
        // Waits ten seconds at most, so a loop that never stops fails the next assertion instead
        // of hanging.
        loop.join(10000L);
        assertFalse(loop.isAlive());
        assertEquals(0, PrinceGame.running);
        // The End key clears the same flag that ended the loop
        PrinceGame.running = 1;
        PrinceSOT.game.keyPressed(-11);
        assertEquals(0, PrinceGame.running);
    }
}
