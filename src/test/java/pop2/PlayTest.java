/*
 * Plays the levels in the same MicroEmulator run as the menu tests, checking loading, movement,
 * combat, messages, exits, losing, pausing and the menus that start a level. Most tests start a
 * level with Phone.play, then move the prince by setting his x directly. They then wait with
 * Phone.until for a rule to fire and read the result from the PrinceGame and GameConfig statics.
 * Methods run in name order, and win() drives whole levels with key presses for the last test.
 * Tests that depend on hints set hintsOn first, and several call resetProgress before they end.
 */
package pop2;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The levels, as MicroEmulator runs the suite.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
    @Test
    public void a_loadingReadsAllData()
    {
        // Waits until loading is over, so every table checked below is filled.
        Phone.ready();
        Set<Integer> messages = new HashSet<>();
        for(int k = 0; k < 8; k++)
        {
            assertTrue(PrinceGame.mapHeights[k] >= 20);
            assertTrue(PrinceGame.mapWidths[k] >= 30);
            assertEquals(2 * PrinceGame.mapWidths[k] * PrinceGame.mapHeights[k], PrinceGame.tileData[k].length);
            // Steps four bytes per object. Message places and exits with a parameter of 0 or more
            // name a message, and there must be 22 distinct ones, matching the 22 level strings.
            for(int i = 0; i < GameConfig.levels[k].length; i += 4)
                if(GameConfig.levels[k][i + 3] >= 0 && GameConfig.levels[k][i] >= 4)
                    messages.add((int)GameConfig.levels[k][i + 3]);
        }
        assertEquals(22, messages.size());
        assertEquals(10, GameConfig.animations.length);
        assertEquals(2, GameConfig.animations[9].frameCount);
        assertEquals(22, PrinceGame.levelStrings.length);
        assertEquals("Кинжал вернул^пески в часы!", PrinceGame.levelStrings[21]);
        assertEquals(15, PrinceGame.soundCount);
    }

    @Test
    public void b_newGameAsksThenShowsStoryAndStartsLevelOne()
    {
        Phone.show(2);
        // Sets progress and the dagger so the test can see New Game clear them.
        PrinceGame.levelCompleted[0] = 1;
        SaveData.flags[0] = 1;
        PrinceGame.mainCursor = 1;
        Phone.press(-7);
        // With a level completed, New Game asks first (state 7), and -6 declines while keeping the
        // progress.
        assertEquals(7, PrinceGame.state);
        Phone.press(-6);
        assertEquals(2, PrinceGame.state);
        assertEquals(1, PrinceGame.levelCompleted[0]);
        // The first select opens the question again, and the second confirms and shows the story,
        // state 9, which -5 pages until play starts.
        Phone.press(-7);
        Phone.press(-7);
        assertEquals(9, PrinceGame.state);
        while(PrinceGame.state == 9)
            Phone.press(-5);
        Phone.until("play", () -> PrinceGame.state == 0);
        assertEquals(0, PrinceGame.currentLevel);
        assertEquals(0, PrinceGame.levelCompleted[0]);
        assertFalse(GameConfig.iconVisible);
    }

    @Test
    public void c1_princeWalksIsBlockedJumpsAndLands()
    {
        PrinceGame.hintsOn = 0;
        Actor prince = Phone.play(0);
        // Level 1 puts the prince on tile row 16, so resetLevel sets his feet at 16 * 16 + 16 =
        // 272.
        assertEquals(272, prince.y);
        Phone.hold(-4);
        // The wall at column 14 stops him, and the camera has followed
        Phone.until("the wall", () -> prince.x == 14 * 16 - 7);
        Phone.ticks(3);
        assertEquals(14 * 16 - 7, prince.x);
        // The camera is not clamped by the map edge here, so it sits 120 pixels left of him.
        assertEquals(prince.x - 120, GameConfig.cameraX);
        // The jump sets vy to -16, and right, still held, carries him over the wall.
        Phone.press(-1);
        Phone.until("the jump", () -> prince.y < 240);
        Phone.until("landing past the wall", () -> prince.onGround && prince.x > 15 * 16 + 6);
        Phone.release(-4);
        assertEquals(272, prince.y);
        // A ledge holds him from above; down drops him through it
        Actor dropped = Phone.play(1);
        // Placed at the middle of column 11, above the ledge of row 14. He falls onto it and stops
        // at its top, y 224, because he comes down from above.
        dropped.x = 11 * 16 + 8;
        dropped.y = 200;
        Phone.until("the ledge", () -> dropped.onGround && dropped.y == 14 * 16);
        // Down moves him one pixel into the ledge, to y 225. oldY is then below the ledge top, so
        // move no longer catches him and he falls to the floor.
        Phone.press(-2);
        Phone.until("the floor", () -> dropped.onGround && dropped.y == 272);
    }

    @Test
    public void c2_strikeDestroysSandmanAndTouchesHurt()
    {
        PrinceGame.hintsOn = 0;
        Actor prince = Phone.play(2);
        Actor sandman = Phone.find(1);
        Actor fire = Phone.find(2);
        // A still sandman keeps the distances below exact.
        sandman.vx = 0;
        // Eight pixels apart is under the 12 that touches allows, so the sandman hurts him.
        prince.x = sandman.x - 8;
        Phone.until("a hit", () -> PrinceGame.hitCount == 1);
        // Keys are read only once timer is 10 or less, and a strike also needs him on the ground.
        Phone.until("the knock back", () -> prince.timer <= 10 && prince.onGround);
        // Facing right from 20 pixels away, the sword's middle lands at sandman.x - 6, well within
        // the 14 that update allows.
        prince.x = sandman.x - 20;
        prince.left = false;
        Phone.press(-5);
        assertFalse(sandman.alive);
        // Touches hurt only while timer is 0, so he is moved to the fire only after it runs out.
        Phone.until("no more knock back", () -> prince.timer == 0);
        prince.x = fire.x - 8;
        Phone.until("a hit", () -> PrinceGame.hitCount == 2);
    }

    @Test
    public void d_messagesShowLineByLineByTheRules() throws Exception
    {
        PrinceGame.hintsOn = 1;
        SaveData.messageSeen = false;
        Actor prince = Phone.play(0);
        // Hint 0 at column 4, two lines
        prince.x = 4 * 16 + 8;
        Phone.until("hint 0", () -> PrinceGame.selectedMessage == 0);
        assertEquals(0, PrinceGame.messageLine);
        // Each -5 pages one line; after the last line the hint closes and selectedMessage returns
        // to -1.
        Phone.press(-5);
        assertEquals(1, PrinceGame.messageLine);
        Phone.press(-5);
        Phone.until("the hint to close", () -> PrinceGame.selectedMessage == -1);
        // Hint 13 at column 8 shows once
        prince.x = 8 * 16 + 8;
        Phone.until("hint 13", () -> PrinceGame.selectedMessage == 13);
        Phone.press(-5);
        Phone.press(-5);
        Phone.until("the hint to close", () -> SaveData.messageSeen);
        // On this new start of the level, hint 13 stays hidden because messageSeen is now set.
        prince = Phone.play(0);
        prince.x = 8 * 16 + 8;
        Phone.ticks(3);
        assertEquals(-1, PrinceGame.selectedMessage);
        // No hints with hints off
        PrinceGame.hintsOn = 0;
        prince = Phone.play(0);
        prince.x = 4 * 16 + 8;
        Phone.ticks(3);
        assertEquals(-1, PrinceGame.selectedMessage);
        // Message 16 gives the dagger, kept through saving and loading
        prince = Phone.play(2);
        assertFalse(GameConfig.iconVisible);
        prince.x = 28 * 16 + 8;
        Phone.until("message 16", () -> PrinceGame.selectedMessage == 16);
        Phone.press(-5);
        Phone.press(-5);
        // The dagger appears only after the message has been paged through.
        Phone.until("the dagger", () -> GameConfig.iconVisible);
        PrinceGame.saveProgress();
        SaveData.flags[0] = 0;
        // Loading restores flags[0], and startLevel turns it into iconVisible in level 4.
        PrinceGame.loadProgress();
        Phone.play(3);
        assertTrue(GameConfig.iconVisible);
        PrinceGame.resetProgress();
    }

    @Test
    public void e_exitShowsResultsThenNextLevelOrMenu() throws Exception
    {
        PrinceGame.hintsOn = 0;
        Actor prince = Phone.play(0);
        // Column 45 of level 1 holds the exit, and touching it finishes the level as won.
        prince.x = 45 * 16 + 8;
        Phone.until("the results", () -> PrinceGame.state == 5);
        assertEquals(1, PrinceGame.levelCompleted[0]);
        // Byte 10 of the saved record is levelCompleted[0], and it is already written when the
        // results show.
        assertEquals(1, MenuTest.saved(10));
        assertTrue(PrinceGame.levelScore[0] > 0);
        // On the results screen, -7 goes on to the next level and -6 returns to the menu.
        Phone.press(-7);
        Phone.until("level 2", () -> PrinceGame.state == 0 && PrinceGame.currentLevel == 1);
        GameConfig.actor.x = 45 * 16 + 8;
        Phone.until("the results", () -> PrinceGame.state == 5);
        Phone.press(-6);
        assertEquals(2, PrinceGame.state);
        assertEquals(2, PrinceGame.levelIndex);
        PrinceGame.resetProgress();
    }

    @Test
    public void f_spikesAndWaterLoseTheLevelThenRetryOrMenu()
    {
        PrinceGame.hintsOn = 0;
        Actor prince = Phone.play(0);
        // Puts him at the left edge of column 33, where the tiles under his body lose the level
        // and show state 12.
        prince.x = 33 * 16;
        Phone.until("the spikes", () -> PrinceGame.state == 12);
        // -7 retries, starting the level again with the prince back at the middle of column 2.
        Phone.press(-7);
        Phone.until("the level again", () -> PrinceGame.state == 0 && GameConfig.actor.x == 2 * 16 + 8);
        prince = Phone.play(3);
        prince.x = 10 * 16;
        Phone.until("the water", () -> PrinceGame.state == 12);
        Phone.press(-6);
        assertEquals(2, PrinceGame.state);
    }

    @Test
    public void g_pauseMenuStopsTheClock()
    {
        PrinceGame.hintsOn = 0;
        Phone.play(0);
        // -6 pauses the game (state 3).
        Phone.press(-6);
        assertEquals(3, PrinceGame.state);
        long played = PrinceGame.levelStart;
        Phone.sleep(1500L);
        Phone.press(-7);
        assertEquals(0, PrinceGame.state);
        assertTrue(PrinceGame.now - PrinceGame.levelStart < played + 1000L);
        // Options and the exit prompt return to pause, main menu leaves
        Phone.press(-7);
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(-7);
        assertEquals(17, PrinceGame.state);
        Phone.press(-7);
        assertEquals(3, PrinceGame.state);
        Phone.press(-2);
        Phone.press(-7);
        assertEquals(1, PrinceGame.state);
        Phone.press(-6);
        assertEquals(3, PrinceGame.state);
        Phone.press(-1);
        Phone.press(-1);
        Phone.press(-7);
        assertEquals(2, PrinceGame.state);
        // Losing the screen pauses
        Phone.play(0);
        // hideNotify, which the canvas gets when it loses the screen, pauses the game at once.
        PrinceSOT.game.hideNotify();
        assertEquals(3, PrinceGame.state);
        Phone.press(-2);
        Phone.press(-7);
        assertEquals(2, PrinceGame.state);
    }

    @Test
    public void h_continueAndLevelList()
    {
        Phone.show(2);
        PrinceGame.levelCompleted[0] = 1;
        PrinceGame.levelCompleted[1] = 1;
        // With levels 1 and 2 done, Continue starts level 3.
        PrinceGame.mainCursor = 0;
        Phone.press(-7);
        Phone.until("level 3", () -> PrinceGame.state == 0 && PrinceGame.currentLevel == 2);
        Phone.show(2);
        PrinceGame.mainCursor = 2;
        Phone.press(-7);
        // The level list opens (state 8) on levelIndex 1 here; up moves to the first level before
        // -7 plays it.
        assertEquals(8, PrinceGame.state);
        assertEquals(1, PrinceGame.levelIndex);
        Phone.press(-1);
        Phone.press(-7);
        Phone.until("level 1", () -> PrinceGame.state == 0 && PrinceGame.currentLevel == 0);
        PrinceGame.resetProgress();
    }

    // Runs right, jumping walls, pits and fire, striking sandmen and paging messages
    static void win(int level)
    {
        Actor prince = Phone.play(level);
        // Each level must be won within 90 seconds.
        long end = System.currentTimeMillis() + 90000L;
        while(PrinceGame.state == 0)
        {
            assertTrue("level " + (level + 1) + " not won", System.currentTimeMillis() < end);
            // The tile column 14 pixels ahead of his middle.
            int ahead = (prince.x + 14) >> 4;
            boolean strike = false;
            // Jumps when the tile ahead at foot height is a wall, or when the tile ahead under his
            // feet is not solid, which is a pit.
            boolean jump = PrinceGame.tileType(ahead, (prince.y - 1) >> 4) == 3 || PrinceGame.tileType(ahead, prince.y >> 4) != 3;
            for(int i = 0; i < PrinceGame.config.actors.length; i++)
            {
                Actor a = PrinceGame.config.actors[i];
                // A live sandman 1 to 25 pixels ahead lies within the sword's reach, which update
                // allows up to 27 pixels ahead.
                if(a.alive && a.kind == 1 && a.x - prince.x > 0 && a.x - prince.x < 26)
                    strike = true;
                // Fire within 30 pixels ahead is jumped.
                if(a.kind == 2 && a.x - prince.x > 0 && a.x - prince.x < 30)
                    jump = true;
            }
            // An open message takes the keys, so it is paged first; only then come the strike, the
            // jump and the run.
            if(PrinceGame.selectedMessage >= 0)
                Phone.press(-5);
            else
            if(prince.onGround && strike)
                Phone.press(-5);
            else
            if(prince.onGround && jump)
                Phone.press(-1);
            else
            if(PrinceGame.keyState[3] != 3)
            {
                // update gives the 6-pixel run only when keyState[3] is 3, so right is pressed and
                // then held again until it reads 3.
                Phone.press(-4);
                Phone.hold(-4);
            }
            // Waits one frame between decisions so that each press takes effect.
            Phone.ticks(1);
        }
        Phone.release(-4);
        // State 5 is the results screen.
        assertEquals("level " + (level + 1) + " lost at " + prince.x, 5, PrinceGame.state);
    }

    @Test
    public void i_everyLevelIsWonFromItsStartThenTheEndingShows()
    {
        PrinceGame.hintsOn = 0;
        for(int k = 0; k < 8; k++)
            win(k);
        // After the last level's results, -7 shows the ending (state 10), which -5 pages to state
        // 15; its key then opens the menu with the cursor on Levels.
        Phone.press(-7);
        assertEquals(10, PrinceGame.state);
        while(PrinceGame.state == 10)
            Phone.press(-5);
        assertEquals(15, PrinceGame.state);
        Phone.press(-5);
        assertEquals(2, PrinceGame.state);
        assertEquals(2, PrinceGame.mainCursor);
        // Clears the progress that the eight wins saved and turns hints back on.
        PrinceGame.resetProgress();
        PrinceGame.hintsOn = 1;
    }
}
