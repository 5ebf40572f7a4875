/*
 * Checks the start screens, the main menu, options, instructions, about and saving, all in one
 * MicroEmulator run. It reads screens from PrinceGame.state and saved settings from the bytes that
 * saved() returns. Methods run in name order, and a_ runs first, so it alone sees the start from
 * the splash; the others go straight to a screen with Phone.show or Phone.ready. Progress and
 * settings are static and shared, so the tests that change them reset progress or save the
 * defaults before they end.
 */
package pop2;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start and the menus, as MicroEmulator runs the suite. Exit is QuitTest, which runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    @Test
    public void a_startShowsSplashLegalLoadingThenMenu()
    {
        // Launches the emulator only on the first call in the JVM, and returns once the canvas
        // exists.
        Phone.start();
        Phone.until("the legal page", () -> PrinceGame.state == 13);
        // pageScroll rising with no key pressed shows that the legal page scrolls by itself.
        Phone.until("the legal page to page itself", () -> PrinceGame.pageScroll > 0);
        Phone.until("press any key", () -> PrinceGame.state == 15);
        Phone.press(-5);
        Phone.until("the main menu", () -> PrinceGame.state == 2);
    }

    @Test
    public void b_menuCursorSkipsHiddenItems()
    {
        Phone.show(2);
        // Nothing saved: Continue (0) and Levels (2) are hidden
        PrinceGame.resetProgress();
        PrinceGame.mainCursor = 1;
        // Up from 1 skips the hidden Continue and wraps to the last item, 6.
        Phone.press(-1);
        assertEquals(6, PrinceGame.mainCursor);
        Phone.press(-2);
        assertEquals(1, PrinceGame.mainCursor);
        // Down from 1 skips the hidden Levels and lands on 3, the Options item that c_ opens.
        Phone.press(-2);
        assertEquals(3, PrinceGame.mainCursor);
        // The last level done: Levels shows, Continue stays hidden
        PrinceGame.levelCompleted[0] = 1;
        PrinceGame.levelCompleted[7] = 1;
        // The cursor is still at 3 from the last press, so the first up stops on the now shown
        // Levels at 2 and the second on 1.
        Phone.press(-1);
        Phone.press(-1);
        assertEquals(1, PrinceGame.mainCursor);
        Phone.press(-1);
        assertEquals(6, PrinceGame.mainCursor);
        // Leaves nothing completed for the tests after this one.
        PrinceGame.resetProgress();
    }

    /**
     * Reads one byte of record 1 and requires the record to be 50 bytes. In f_, byte 13 holds
     * levelCompleted[3], so completed levels start at byte 10; bytes 20, 21 and 22 hold sound,
     * hints and the control type. Opening with false makes a missing store throw instead of
     * creating one.
     */
    static byte saved(int i) throws Exception
    {
        RecordStore recordstore = RecordStore.openRecordStore("POP2RECORD", false);
        byte record[] = recordstore.getRecord(1);
        recordstore.closeRecordStore();
        assertEquals(50, record.length);
        return record[i];
    }

    @Test
    public void c_optionsToggleAndSaveHintsSoundAndControls() throws Exception
    {
        Phone.show(2);
        PrinceGame.mainCursor = 3;
        Phone.press(-7);
        assertEquals(16, PrinceGame.state);
        // From Back (3) down to Hints
        Phone.press(-2);
        // Hints start on, so the first select turns them off and writes byte 21 at once; the
        // second select turns them back on.
        Phone.press(-7);
        assertEquals(0, PrinceGame.hintsOn);
        assertEquals(0, saved(21));
        Phone.press(-7);
        assertEquals(1, saved(21));
        // The move to Sound plays a sound, which Sound off stops
        Phone.press(-2);
        // As these asserts read it, 0 is the sound playing and 1 the sound stopped.
        assertEquals(0, PrinceGame.sounds[9].getState());
        Phone.press(-7);
        assertEquals(0, PrinceGame.soundOn);
        assertEquals(0, saved(20));
        assertEquals(1, PrinceGame.sounds[9].getState());
        Phone.press(-7);
        assertEquals(1, saved(20));
        // Controls: the type cycles through five layouts and is saved on Back
        Phone.press(-2);
        Phone.press(-7);
        assertEquals(18, PrinceGame.state);
        Phone.press(-1);
        // The type starts at 0 here, so five selects give 1, 2, 3, 4 and then 0 again.
        for(int i = 1; i <= 5; i++)
        {
            Phone.press(-7);
            assertEquals(i % 5, PrinceGame.platform);
        }
        // A sixth select leaves type 1, the value that byte 22 holds after Back.
        Phone.press(-7);
        Phone.press(-2);
        Phone.press(-7);
        assertEquals(16, PrinceGame.state);
        assertEquals(1, saved(22));
        // On the 3650 layout key 2 selects (here Back), where on the 7650 it moves up
        PrinceGame.optionCursor = 3;
        // Key code 50 is the 2 key.
        Phone.press(50);
        assertEquals(2, PrinceGame.state);
        PrinceGame.platform = 0;
        Phone.show(16);
        PrinceGame.optionCursor = 3;
        // With the 7650 layout the same key moves the cursor up from Back to 2 instead.
        Phone.press(50);
        assertEquals(16, PrinceGame.state);
        assertEquals(2, PrinceGame.optionCursor);
    }

    @Test
    public void d_instructionsAndAboutPageOnThenReturn()
    {
        Phone.show(2);
        PrinceGame.mainCursor = 4;
        Phone.press(-7);
        assertEquals(20, PrinceGame.state);
        // Each press pages the instructions on by 10, and the third press leaves for the menu.
        Phone.press(-5);
        assertEquals(10, PrinceGame.pageScroll);
        Phone.press(-5);
        Phone.press(-5);
        assertEquals(2, PrinceGame.state);
        PrinceGame.mainCursor = 5;
        Phone.press(-7);
        assertEquals(11, PrinceGame.state);
        assertTrue(PrinceGame.infoString.contains("\n1.0.0 Java"));
        // Presses 5 at most ten times, so an about page that never closes fails the assert instead
        // of hanging the test.
        for(int i = 0; i < 10 && PrinceGame.state == 11; i++)
            Phone.press(53);
        assertEquals(2, PrinceGame.state);
    }

    @Test
    public void f_progressIsSavedAndLoadedBack() throws Exception
    {
        Phone.ready();
        SaveData.flags[0] = 1;
        PrinceGame.levelCompleted[3] = 1;
        PrinceGame.levelScore[3] = 300;
        PrinceGame.hintsOn = 0;
        PrinceGame.platform = 2;
        PrinceGame.saveProgress();
        assertEquals(1, saved(13));
        // Only the low byte of 300 is compared, masked on both sides because bytes are signed.
        assertEquals(300 & 0xff, saved(36) & 0xff);
        SaveData.flags[0] = 0;
        PrinceGame.levelCompleted[3] = 0;
        PrinceGame.levelScore[3] = 0;
        PrinceGame.hintsOn = 1;
        PrinceGame.platform = 0;
        PrinceGame.loadProgress();
        assertEquals(1, SaveData.flags[0]);
        assertEquals(1, PrinceGame.levelCompleted[3]);
        assertEquals(300, PrinceGame.levelScore[3]);
        assertEquals(0, PrinceGame.hintsOn);
        assertEquals(2, PrinceGame.platform);
        // Saves the defaults, hints on and the first layout, so the record left for later tests
        // holds no progress.
        PrinceGame.resetProgress();
        PrinceGame.hintsOn = 1;
        PrinceGame.platform = 0;
        PrinceGame.saveProgress();
    }
}
