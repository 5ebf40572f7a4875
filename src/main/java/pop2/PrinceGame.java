/*
 * Runs the whole game screen. A thread loop calls update and then repaint once per frame, padding
 * each frame to frameDelay, and the integer state picks both the logic branch in update and the
 * drawing branch in paint. Key events are mapped through a per-phone-type table to eight slots;
 * update reads those slots and updateKeys ages them once per frame. Startup shows a logo and text,
 * then loadStep builds GameConfig and reads sounds, strings, animations, images, tile maps and
 * levels from resources, one step per frame. Play itself is handed to GameConfig, while this class
 * draws the scrolling tile map, menus, paged text and results, and saves progress in a record
 * store.
 */
package pop2;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that owns the game thread. The drawing helpers use the static screenGc and
 * directGc, which paint sets on entry and clears on exit, so they may only be called from inside
 * paint.
 */
public class PrinceGame extends FullCanvas implements Runnable
{
    /**
     * Owning MIDlet. initGame reads the version property from it, and run tells it to shut down
     * when the loop ends.
     */
    PrinceSOT midlet;
    /**
     * Built at load step 1. Play hands its update, draw and level loading to this object, so
     * states that use it are reachable only after loading has passed that step.
     */
    static GameConfig config;
    /**
     * The run loop continues while this is nonzero; the exit confirmation and the end key set it
     * to 0.
     */
    static byte running = 1;
    /**
     * Number of entries in sounds, which is one less than the count in the sound file header.
     * playSound and stopSounds use it as their bound.
     */
    static int soundCount;
    static Sound sounds[];
    // Key states: 1 pressed, 2 held, 3 double tap, -1 released, 0 idle
    static byte keyState[] = new byte[8];
    /**
     * Holds a press (1) or release (-1) that arrived before a frame had seen the previous change
     * of that slot. updateKeys moves it into keyState on the next frame, so a quick tap still
     * shows as pressed for one frame.
     */
    static byte keyPending[] = new byte[8];
    /**
     * Slot of the most recent press since resetInput, or -1. Several screens treat any value other
     * than -1 as "a key was pressed".
     */
    static byte lastKey = -1;
    /**
     * Frames since the last accepted press or resetInput, bumped by updateKeys. It also times the
     * level-start and startup screens and the double-tap window.
     */
    static int idleTicks;
    /**
     * While true, keyPressed and keyReleased drop their events. update clears it at the start of
     * each frame, and the level-start, startup-text and loading screens set it again every frame.
     */
    static boolean redraw = false;
    /**
     * Set by lockInput. Presses within 300 ms of inputLockTime are ignored, so one press moves a
     * menu cursor or turns a page only once.
     */
    static boolean inputLocked = false;
    static long inputLockTime = 0L;
    /**
     * Valid only while paint runs; paint nulls both at its end.
     */
    static Graphics screenGc;
    static DirectGraphics directGc;
    /**
     * Slots 1 and 2 hold the menu art drawn by clearScreen mode 2. Slot 0 is reused: first the
     * startup logo, then the image under the startup text, and from load step 6 on the full-screen
     * background for clearScreen mode 1.
     */
    static Image images[] = new Image[3];
    static Image fireImage;
    static Image waterImage;
    static Image miscImage;
    static Image princeImage;
    static Image sandmanImage;
    static Font font;
    static short fontHeight;
    /**
     * Off-screen map image used as a ring. Map pixel (x, y) lives at (x mod mapBufferWidth, y mod
     * mapBufferHeight), so scrolling only redraws the tile strips that come into view.
     */
    static Image mapBuffer;
    static Graphics mapGc;
    static DirectGraphics mapDirectGc;
    /**
     * Scratch 16 x 16 image for flipped or rotated tiles. drawTiles copies the tile here, then
     * draws it back through DirectGraphics with the manipulation.
     */
    Image flipBuffer;
    Graphics flipGc;
    /**
     * Which of the three tile sheets the current level uses; update chooses it when a level
     * starts.
     */
    static int tileSetIndex;
    static Image tileSets[] = new Image[3];
    /**
     * One map per level, two bytes per cell in row-major order. drawTiles and tileType read the
     * bit layout.
     */
    static byte tileData[][] = new byte[8][];
    static int mapWidths[] = new int[8];
    static int mapHeights[] = new int[8];
    /**
     * Default tile size. loadTiles overwrites both with each map header it reads, so the last
     * map's values remain.
     */
    static int tileWidth = 16;
    static int tileHeight = 16;
    /**
     * Makes the next drawMap call redraw the whole visible range into the buffer; set when a level
     * starts.
     */
    static boolean mapDirty;
    static int tileFlags;
    /**
     * Tiles across one row of the current sheet: the sheet width divided by tileWidth.
     */
    int tilesPerRow;
    /**
     * Tile column and row range currently drawn into mapBuffer. drawMap compares it with the new
     * view to find the strips it must redraw.
     */
    int viewLeft;
    int viewRight;
    int viewTop;
    int viewBottom;
    /**
     * Map buffer size in pixels, fixed at load step 5 from the tile size at that moment.
     */
    static int mapBufferWidth;
    static int mapBufferHeight;
    /**
     * Messages read from the strings resource and indexed by selectedMessage; lines inside each
     * message are separated by '^'.
     */
    static String levelStrings[];
    static boolean endingShown;
    /**
     * Index of the message shown during play, or -1 for none. While a message is set, play input
     * only pages through it.
     */
    static int selectedMessage;
    /**
     * Line of the message shown on the bottom row. A key press advances it, and drawPageLine
     * reports the end once it runs past the last line.
     */
    static int messageLine;
    /**
     * Time before which a key cannot advance the message; 0 means no delay. update resets it to 0
     * once that time has passed.
     */
    static long delayUntil;
    /**
     * Last loading step done, from 0 to 31. It goes back to 0 once loading ends or fails.
     */
    static int loadStep;
    /**
     * Lines already scrolled past in the current paged text. Every path into a paged-text screen
     * resets it to 0.
     */
    static int pageScroll;
    /**
     * Set by drawPagedText once the text has reached its end on screen. update reads it on the
     * next frame to leave that screen.
     */
    static boolean pageDone;
    /**
     * Main menu labels, indexed by mainCursor 0 to 6. drawMenu skips entries 0 and 2 while they
     * are hidden.
     */
    final String menuItems[] = {
        "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c", "\u041d\u043e\u0432\u0430\u044f \u0418\u0433\u0440\u0430", "\u0423\u0440\u043e\u0432\u043d\u0438", "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", "\u0418\u043d\u0441\u0442\u0440\u0443\u043a\u0446\u0438\u0438", "\u041e \u0418\u0433\u0440\u0435", "\u0412\u044b\u0445\u043e\u0434"
    };
    /**
     * Pause menu labels, indexed by menuCursor 0 to 3.
     */
    final String pauseItems[] = {
        "\u041f\u0430\u0443\u0437\u0430", "\u0413\u043b\u0430\u0432\u043d\u043e\u0435 \u041c\u0435\u043d\u044e", "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", "\u0412\u044b\u0445\u043e\u0434"
    };
    /**
     * Option labels. Entries 0 and 1 get the current hints and sound setting appended when drawn.
     */
    final String optionItems[] = {
        "\u041f\u043e\u0434\u0441\u043a\u0430\u0437\u043a\u0438: ", "\u0417\u0432\u0443\u043a: ", "\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435", "\u041d\u0430\u0437\u0430\u0434"
    };
    /**
     * Controls screen entries: entry 0 shows the phone type and its help text, and entry 1 leaves
     * the screen.
     */
    final String typeItems[] = {
        "\u0422\u0438\u043f", "\u041d\u0430\u0437\u0430\u0434"
    };
    final String introText;
    final String versionPrefix;
    static String infoString;
    final String infoText;
    final String creditsText;
    /**
     * Controls help, one string per platform code 0 to 4, with lines separated by '^'.
     */
    final String controlsHelp[];
    final String storyText;
    final String endingText;
    /**
     * Rank label and rank color, both indexed by score / 100 capped at 4.
     */
    final String rankNames[];
    final int rankColors[];
    /**
     * Bonus added to the score of each level, indexed by level number.
     */
    static final int levelBonus[] = {
        50, 60, 60, 70, 100, 160, 160, 320
    };
    /**
     * Set to 1 once a level has been won. The menus and the level list rely on the completed
     * levels forming a run from level 0.
     */
    static byte levelCompleted[] = new byte[8];
    /**
     * Settings held as 1 (on) or 0 (off), so 1 - value toggles them.
     */
    static byte soundOn = 1;
    static byte hintsOn = 1;
    /**
     * Persistent record layout (50 bytes): 0-9 SaveData.flags, 10-17 levelCompleted, 20 sound, 21
     * hints, 22 platform, 30-45 the eight scores, low byte first.
     */
    static byte saveBuffer[] = new byte[50];
    /**
     * Last score per level. It is stored as two bytes, so values round-trip as signed 16-bit
     * numbers.
     */
    static short levelScore[] = new short[8];
    /**
     * Screen code shared by update and paint: 0 play, 1 exit confirm, 2 main menu, 3 pause menu, 4
     * level start, 5 results, 6 startup logo, 7 erase confirm, 8 level list, 9 story, 10 ending,
     * 11 info, 12 level lost, 13 startup text, 14 loading, 15 wait for key, 16/17 options from
     * main menu or pause, 18/19 controls from main menu or pause, 20 intro text.
     */
    static int state;
    /**
     * Level chosen in the menus or started next. loadLevels leaves it at the last index it read.
     */
    static int levelIndex;
    /**
     * Level actually started, copied from levelIndex at level start; it is -1 until the first
     * level. The score and the results screen use it.
     */
    static int currentLevel;
    /**
     * Cursors of the main, pause, options and controls menus. -1 marks a closed menu, and state 1
     * checks menuCursor to choose between returning to the pause menu or the main menu.
     */
    static int mainCursor;
    static int menuCursor = -1;
    static int optionCursor = -1;
    static int typeCursor = -1;
    /**
     * Reset to 0 at level start; each hit takes 30 points off the level score.
     */
    static int hitCount;
    /**
     * Phone type 0 to 4. It picks the key table in keyPressed and keyReleased and the controls
     * help. It is detected at start but replaced by the saved value when a record loads.
     */
    static byte platform = 0;
    /**
     * Set for two of the detected types; stopSounds then also resets each gain.
     */
    static boolean slowDevice = false;
    static boolean startGame = false;
    /**
     * Minimum frame length in ms for the run loop. It is 0 during loading so steps run back to
     * back, and 70 after the first key past loading.
     */
    static long frameDelay = 80L;
    static long frameElapsed;
    /**
     * Start time of the current frame, shared by update and paint for timers and blinking.
     */
    static long now;
    /**
     * Holds the level start time in ms during play, the elapsed ms while paused, and the elapsed
     * seconds after a win, which the results screen shows.
     */
    static long levelStart;
    /**
     * paint draws nothing while this is false; initGame sets it once startup data is ready.
     */
    boolean loaded;
    /**
     * Scratch bytes for readShortStream, shared by every call.
     */
    static byte intBuffer[] = new byte[4];

    public PrinceGame(PrinceSOT midlet)
    {
        introText = "\u0412\u044b-\u041f\u0440\u0438\u043d\u0446 ,^\u0438 \u0432\u0430\u0448\u0430 \u043c\u0438\u0441\u0441\u0438\u044f^\u0437\u0430\u0442\u043e\u0447\u0438\u0442\u044c \u043f\u0435\u0441\u043a\u0438 \u0432\u0440\u0435\u043c\u0435\u043d\u0438^\u0432 \u043f\u0435\u0441\u043e\u0447\u043d\u044b\u0435 \u0447\u0430\u0441\u044b, ^\u043a\u043e\u0442\u043e\u0440\u044b\u0435  \u043e\u0441\u0432\u043e\u0431\u043e\u0434\u0438\u043b\u0438\u0441\u044c, ^\u0438 \u0443\u0431\u0438\u043b\u0438 \u0432\u0430\u0448 \u043d\u0430\u0440\u043e\u0434.^^\u0412 \u0432\u0430\u0448\u0435\u043c ^\u043f\u0443\u0442\u0435\u0448\u0435\u0441\u0442\u0432\u0438\u0438, \u0432\u044b^\u0431\u0443\u0434\u0435\u0442\u0435 \u0434\u0432\u0438\u0433\u0430\u0442\u044c \u0441\u0443\u043d\u0434\u0443\u043a\u0438^\u0438 \u0438\u0441\u043a\u0430\u0442\u044c \u043d\u0430\u043f\u0438\u0442\u043a\u0438,^\u0438\u0437\u0431\u0435\u0433\u0430\u0442\u044c \u0445\u0438\u0442\u0440\u044b\u0435^\u0441\u043c\u0435\u0440\u0442\u0435\u043b\u044c\u043d\u044b\u0435 \u043b\u043e\u0432\u0443\u0448\u043a\u0438,^\u043a\u0430\u043a \u043e\u0441\u0442\u0440\u044b\u0435 \u0448\u0438\u043f\u044b^\u043a\u043e\u0442\u043e\u0440\u044b\u0435 \u0431\u0443\u0434\u0443\u0442^\u043d\u0430 \u0432\u0430\u0448\u0435\u043c \u043f\u0443\u0442\u0438.^\u0420\u0435\u0448\u0438\u0442\u0435 \u043c\u043d\u043e\u0436\u0435\u0441\u0442\u0432\u043e^\u0440\u0430\u0437\u043d\u044b\u0445 \u0437\u0430\u0433\u0430\u0434\u043e\u043a \u0438^\u043f\u043e\u043a\u0430\u0436\u0438\u0442\u0435 \u0441\u0432\u043e\u0451 \u0443\u043c\u0435\u043d\u0438\u0435 \u0432^\u0432\u043b\u0430\u0434\u0435\u043d\u0438\u0438  \u043c\u0435\u0447\u043e\u043c^\u0438 \u043a\u0438\u043d\u0436\u0430\u043b\u043e\u043c \u043f\u0440\u043e\u0442\u0438\u0432^\u0432\u0440\u0430\u0433\u043e\u0432 - \u0438 \u0441\u0442\u0430\u043d\u044c\u0442\u0435^\u043f\u043e\u0431\u0435\u0434\u0438\u0442\u0435\u043b\u0435\u043c \u0432^\u044d\u0442\u043e\u043c \u044d\u043f\u0438\u0447. \u043a\u043e\u043d\u0444\u043b\u0438\u043a\u0442\u0435!";
        versionPrefix = "\u0412\u0435\u0440\u0441\u0438\u044f ";
        infoText = "\u0418\u043d\u0444\u043e \u0438 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0430:^^www.studioworks.example^support@studioworks.example^^\u041f\u0440\u0438\u043d\u0446 \u041f\u0435\u0440\u0441\u0438\u0438^\u041f\u0435\u0441\u043a\u0438 \u0412\u0440\u0435\u043c\u0435\u043d\u0438^";
        creditsText = "^Copyright 2003^Studioworks SA^Credits^^Project Manager^Alex Morel^^Producer^Lin Hao^^Game Designer^Lin Hao^Programmers^Tao Ren^Jin Yuan^Kai Dong^^Sound Designer^Marc Dupre^^Artists^Wen Li^Hui Zhen^Ying Fa^^Quality Assurance^Paul Renard^Luc Martin^Eric Blanc^Guy Roy^Remi Caron^Yves Lebrun^Hugo Simard^D.R. Fortin^Tran Van Loc^Marco Bellini^Simon Gagne^Liu Jun^Zhao Lei^He Qiang";
        controlsHelp = new String[] {
            "\u0418\u0434\u0442\u0438:^\u0414\u0436\u043e\u0439 \u0438\u043b\u0438^\u041a\u043d\u043e\u043f\u043a\u0438 2,4,6,8^\u0423\u0434\u0430\u0440:^\u041a\u043d 5^\u041f\u0440\u044b\u0436\u043e\u043a:^\u0414\u0436\u043e\u0439 \u0412\u0432\u0435\u0440\u0445 \u0438\u043b\u0438 \u041a\u043d 2",
            "\u0418\u0434\u0442\u0438:^\u0414\u0436\u043e\u0439^\u0423\u0434\u0430\u0440:^\u041a\u043d 1 \u0438\u043b\u0438 0^\u041f\u0440\u044b\u0436\u043e\u043a:^\u0414\u0436\u043e\u0439 \u0412\u0432\u0435\u0440\u0445,^\u041a\u043d * \u0438\u043b\u0438 #",
            "\u0418\u0434\u0442\u0438:^\u0414\u0436\u043e\u0439^\u0423\u0434\u0430\u0440:^\u041a\u043d 7^\u041f\u0440\u044b\u0436\u043e\u043a:^\u0414\u0436\u043e\u0439 \u0412\u0432\u0435\u0440\u0445 \u0438\u043b\u0438 \u041a\u043d 5",
            "\u0418\u0434\u0442\u0438:^\u0414\u0436\u043e\u0439 \u0438\u043b\u0438^\u041a\u043d\u043e\u043f\u043a\u0438 2,4,6,8^\u0423\u0434\u0430\u0440:^\u041a\u043d 5^\u041f\u0440\u044b\u0436\u043e\u043a:^\u0414\u0436\u043e\u0439 \u0412\u0432\u0435\u0440\u0445 \u0438\u043b\u0438 \u041a\u043d 2",
            "\u0418\u0434\u0442\u0438:^\u0414\u0436\u043e\u0439 \u0438\u043b\u0438^\u041a\u043d\u043e\u043f\u043a\u0438 2,4,6,8^\u0423\u0434\u0430\u0440:^\u041a\u043d 5^\u041f\u0440\u044b\u0436\u043e\u043a:^\u0414\u0436\u043e\u0439 \u0412\u0432\u0435\u0440\u0445 \u0438\u043b\u0438 \u041a\u043d 2"
        };
        storyText = "\u041c\u043d\u043e\u0433\u043e \u043b\u0443\u043d \u043d\u0430\u0437\u0430\u0434 \u0432 \u0434\u0440\u0435\u0432\u043d\u0435\u043c^\u043a\u043e\u0440\u043e\u043b\u0435\u0432\u0441\u0442\u0432\u0435 \u041f\u0435\u0440\u0441\u0438\u0438^\u041a\u043e\u0440\u043e\u043b\u044c \u0428\u0430\u0445\u0440\u0430\u043c\u0430\u043d \u0438 \u0435\u0433\u043e \u0441\u044b\u043d^\u041f\u0440\u0438\u043d\u0446 \u043f\u043b\u0430\u043d\u0438\u0440\u0443\u044e\u0442 \u0437\u0430\u0445\u0432\u0430\u0442\u0438\u0442\u044c^\u0437\u0430\u043c\u043e\u043a \u0438\u043d\u0434\u0438\u0439\u0441\u043a\u043e\u0433\u043e \u041c\u0430\u0445\u0430\u0440\u0430\u0434\u0436\u0438^\u0412 \u044d\u0442\u043e\u043c \u043f\u043b\u0430\u043d\u0435 \u0438\u043c \u043f\u043e\u043c\u043e\u0433^\u0412\u0438\u0437\u0438\u0440\u044c,\u043e\u043d \u043f\u0440\u043e\u0432\u0451\u043b \u041f\u0435\u0440\u0441\u0438\u0434^\u0430\u0440\u043c\u0438\u044e \u0432\u043e \u0434\u0432\u043e\u0440\u0435\u0446.\u041a\u043e\u0433\u0434\u0430^ \u0434\u0432\u043e\u0440\u0435\u0446 \u0431\u044b\u043b \u0440\u0430\u0437\u0433\u0440\u0430\u0431\u043b\u0435\u043d^\u0412\u0438\u0437\u0438\u0440\u044c \u043f\u043e\u043f\u0440\u043e\u0441\u0438\u043b,\u0447\u0442\u043e\u0431\u044b \u041f\u0440\u0438\u043d\u0446^\u0443\u043a\u0440\u0430\u043b \u043a\u0438\u043d\u0436\u0430\u043b.\u041a\u043e\u0442\u043e\u0440\u044b\u0439 \u0431\u044b\u043b^\u0437\u0430\u043f\u0435\u0440\u0442 \u0432 \u0441\u043e\u043a\u0440\u043e\u0432\u0438\u0449\u043d\u0438\u0446\u0435^\u041c\u0430\u0445\u0430\u0440\u0430\u0434\u0436\u0438 \u043f\u043e\u0434 \u043e\u0445\u0440\u0430\u043d\u043e\u0439^\u041d\u043e \u041f\u0440\u0438\u043d\u0446 \u043d\u0435 \u0437\u043d\u0430\u043b \u043e\u0434\u043d\u043e\u0433\u043e^\u0447\u0442\u043e \u0412\u0438\u0437\u0438\u0440\u044c \u043f\u043e\u043b\u043e\u0436\u0438\u043b \u0433\u043b\u0430\u0437^\u043d\u0430 \u0434\u0440\u0443\u0433\u043e\u0435:  \u0445\u043e\u0442\u0435\u043b^\n\u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c^ \u043a\u0438\u043d\u0436\u0430\u043b \u0432\u0440\u0435\u043c\u0435\u043d\u0438^    \n\u0447\u0442\u043e\u0431\u044b \u0443\u043f\u0440\u0430\u0432\u043b\u044f\u0442\u044c^  \u041f\u0435\u0441\u043a\u0430\u043c\u0438  \u0412\u0440\u0435\u043c\u0435\u043d\u0438!";
        endingText = "\u0418 \u0442\u0430\u043a\u0438\u043c \u043e\u0431\u0440\u0430\u0437\u043e\u043c ^\u041f\u0440\u0438\u043d\u0446 \u0441 \u043f\u043e\u043c\u043e\u0449\u044c\u044e \u043a\u0438\u043d\u0436\u0430\u043b\u0430^\u0432\u0435\u0440\u043d\u0443\u043b\u0441\u044f \u0434\u043e\u043c\u043e\u0439 \u0438 \u0434\u043b\u044f^\u0412\u0438\u0437\u0438\u0440\u044f \u0436\u0438\u0437\u043d\u044c \u0437\u0430\u043a\u043e\u043d\u0447\u0438\u043b\u0430\u0441\u044c.^ \u041f\u0435\u0441\u043a\u0438 \u0412\u0440\u0435\u043c\u0435\u043d\u0438^\u0432\u0435\u0440\u043d\u0443\u043b\u0438\u0441\u044c \u0432 \u043f\u0435\u0441.\u0447\u0430\u0441\u044b^\u0416\u0438\u0442\u0435\u043b\u0438 \u0418\u043d\u0434\u0438\u0438 \u0441\u043f\u0430\u0441\u0435\u043d\u044b.^\u0418 \u0436\u0438\u043b\u0438 \u043e\u043d\u0438 \u0434\u043e\u043b\u0433\u043e^\u0438 \u0441\u0447\u0430\u0441\u0442\u043b\u0438\u0432\u043e^\u0441\u043d\u043e\u0432\u0430 \u0432 \u043c\u0438\u0440\u0435  \u0438^\u043b\u044e\u0431\u0432\u0438, \u0430 \u043d\u0430\u0448 \u0433\u0435\u0440\u043e\u0439^- \u041f\u0440\u0438\u043d\u0446 -^\u043d\u0430\u0432\u0441\u0435\u0433\u0434\u0430 ,\u043e\u0441\u0442\u0430\u043d\u0435\u0442\u0441\u044f^\u0432 \u0438\u0445 \u0441\u0435\u0440\u0434\u0446\u0430\u0445!";
        rankNames = new String[] {
            "\u041a\u0432\u0430\u043b\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u044f", "\u0421\u0440\u0435\u0434\u043d\u0435", "\u042d\u043a\u0441\u043f\u0435\u0440\u0442", "\u041c\u0430\u0441\u0442\u0435\u0440", "\u0421\u0443\u043f\u0435\u0440\u041c\u0430\u0441\u0442\u0435\u0440 "
        };
        rankColors = new int[] {
            65278, 8322814, 16711168, 16678526, 16646144
        };
        this.midlet = midlet;
        // All layout offsets below are built from this font's height.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = (short)font.getHeight();
        // Loading restarts from step 0. loaded stays false until initGame finishes, so paint draws
        // nothing before then.
        loadStep = 0;
        loaded = false;
    }

    void initGame()
    {
        // Detects the phone type from the prefix of the microedition.platform property: codes 1 to
        // 4 for four known prefixes, and 0 for any other.
        String s = System.getProperty("microedition.platform");
        if(s.startsWith("Nokia3650"))
        {
            platform = 1;
        } else
        if(s.startsWith("NokiaN-Gage"))
        {
            platform = 2;
        } else
        if(s.startsWith("Nokia6600"))
        {
            // Two of the types are flagged as slow; only stopSounds reads the flag.
            slowDevice = true;
            platform = 3;
        } else
        if(s.startsWith("Nokia3660"))
        {
            slowDevice = true;
            platform = 4;
        } else
        {
            platform = 0;
        }
        // Menu art loads only once, because clearScreen mode 2 needs both slots.
        if(images[1] == null)
            loadImage(1, "/menu.png");
        if(images[2] == null)
            loadImage(2, "/splash.png");
        // Runs after detection, so a saved platform code replaces the detected one. It also
        // creates the record store, which saveProgress later opens without creating it.
        loadProgress();
        currentLevel = -1;
        // Text for the info screen: the info text, a version line with the MIDlet-Version
        // property, then the credits, all '^'-separated for drawPagedText.
        infoString = infoText + versionPrefix + "\n" + midlet.getAppProperty("MIDlet-Version") + " Java" + creditsText;
        // Sized for one 16-pixel tile; drawTiles copies flipped tiles through it.
        flipBuffer = Image.createImage(16, 16);
        flipGc = flipBuffer.getGraphics();
        // Logo that drawSoftIcon(2) draws under the startup text; state 13 frees the slot when
        // loading begins.
        loadImage(0, "/ubilogo.png");
        pageScroll = 0;
        // The startup text screen comes first; it pages itself and then starts loading.
        state = 13;
        // Initial main menu cursor: entry 1 with no progress, entry 2 when the last level is won,
        // and entry 0 otherwise.
        if(levelCompleted[0] == 0)
            mainCursor = 1;
        else
        if(levelCompleted[7] > 0)
            mainCursor = 2;
        else
            mainCursor = 0;
        loaded = true;
    }

    public void run()
    {
        // First call only. loaded is set briefly so one paint of state 6 draws the startup logo,
        // then cleared so that initGame finishes before anything else paints.
        if(!loaded)
        {
            loaded = true;
            redraw = true;
            state = 6;
            repaint();
            serviceRepaints();
            loaded = false;
            initGame();
            try
            {
                // Keeps the logo up for one second; resetInput then discards any presses made
                // meanwhile.
                Thread.sleep(1000L);
            }
            catch(Exception ex) { }
            resetInput();
        }
        while(running != 0)
        {
            // Frame start; update and paint use it as the clock for this frame.
            now = System.currentTimeMillis();
            // Nothing updates or paints while the canvas is hidden, but the loop keeps sleeping.
            if(isShown())
            {
                update();
                repaint();
                serviceRepaints();
            }
            try
            {
                frameElapsed = System.currentTimeMillis() - now;
                // The frame is padded to frameDelay. With 80 ms and 30 ms of work the thread
                // sleeps 50 ms. A frame that took at least frameDelay is not padded.
                if(frameElapsed >= 0L && frameElapsed < frameDelay)
                    Thread.sleep(frameDelay - frameElapsed);
            }
            catch(Exception ex) { }
        }
        // Reached once running has become 0.
        midlet.notifyDestroyed();
        midlet.destroyApp(true);
    }

    void pauseGame()
    {
        // Only play can pause. levelStart turns from a start time into elapsed ms, and resuming
        // turns it back with now - elapsed. Starting at 10000 and pausing at 25000 gives 15000;
        // resuming at 40000 gives a start of 25000, so a win at 45000 counts 20 s.
        if(state == 0)
        {
            menuCursor = 0;
            state = 3;
            levelStart = now - levelStart;
        }
    }

    /**
     * A won level is marked, scored and saved, and the results show. A lost one shows the lost
     * screen.
     */
    void finishLevel(boolean won)
    {
        if(won)
        {
            levelCompleted[levelIndex] = 1;
            // Elapsed play in whole seconds, kept in levelStart for the results screen.
            levelStart = (now - levelStart) / 1000L;
            // Score = 500 - seconds - 30 per hit + the level bonus. On the third level with 95 s
            // and 2 hits: 500 - 95 - 60 + 60 = 405, which the results screen ranks as 4.
            levelScore[levelIndex] = (short)(500L - levelStart - hitCount * 30 + levelBonus[currentLevel]);
            // Long or costly runs floor at 0 instead of going negative.
            if(levelScore[levelIndex] < 0)
                levelScore[levelIndex] = 0;
            playSound(8, 1);
            // Saved at once, so a won level persists even if the game is closed on the results
            // screen.
            saveProgress();
            state = 5;
        } else
        {
            // The lost screen offers a retry or the main menu.
            state = 12;
        }
    }

    static void updateKeys()
    {
        // Counts frames since the last press.
        idleTicks++;
        // Only slots 0 to 4 are aged: pressed becomes held and released becomes idle. If a queued
        // change is waiting, it takes effect instead.
        for(int i = 0; i <= 4; i++)
            if(keyPending[i] == 0)
            {
                if(keyState[i] == 1)
                    keyState[i] = 2;
                else
                if(keyState[i] == -1)
                    keyState[i] = 0;
            } else
            {
                keyState[i] = keyPending[i];
                keyPending[i] = 0;
            }

        // The soft key and select slots last one frame only. They are cleared after every update,
        // so one press acts once.
        keyState[5] = 0;
        keyState[6] = 0;
        keyState[7] = 0;
    }

    void update()
    {
        // Cleared first; the branches below set it again when key events must be dropped until the
        // next frame.
        if(redraw)
            redraw = false;
        switch(state)
        {
        // Play. With no message showing, GameConfig runs a frame unless slot 5, 6 or 7 is down,
        // which opens the pause menu instead.
        case 0:
            if(selectedMessage < 0)
            {
                if(keyState[5] < 1 && keyState[6] < 1 && keyState[7] < 1)
                {
                    config.update();
                    break;
                }
                // Input is cleared and locked before pausing, so the same press cannot also pick a
                // pause menu entry.
                resetInput();
                lockInput();
                pauseGame();
                break;
            }
            // A message is showing. A key press advances one line once any delay has run out, and
            // input is cleared every frame, so keys pressed during a message never reach play.
            if(delayUntil == 0L && lastKey != -1)
            {
                messageLine++;
                redraw = true;
                lockInput();
            } else
            if(now > delayUntil)
            {
                delayUntil = 0L;
            }
            resetInput();
            break;

        // Exit confirmation. The left soft key returns to the pause menu if it was open
        // (menuCursor >= 0), and to the main menu otherwise; the right soft key stops the loop.
        case 1:
            if(keyState[5] >= 1)
            {
                state = menuCursor >= 0 ? 3 : 2;
            } else
            if(keyState[6] >= 1)
                running = 0;
            break;

        // Main menu. The right soft key or a select key acts on the entry under mainCursor, and up
        // and down move it past hidden entries.
        case 2:
            if(keyState[6] >= 1)
            {
                switch(mainCursor)
                {
                case 0:
                    // Entry 0 starts the first level not yet won. If all levels are won,
                    // levelIndex stays as it was, but the entry is hidden in that case.
                    for(int i = 0; i < 8; i++)
                        if(levelCompleted[i] == 0)
                        {
                            levelIndex = i;
                            break;
                        }

                    state = 4;
                    idleTicks = 0;
                    break;

                case 1:
                    // Entry 1 asks for confirmation when progress exists; with no progress it
                    // shows the story, which clears progress when it ends.
                    if(levelCompleted[0] > 0)
                    {
                        state = 7;
                        break;
                    }
                    pageScroll = 0;
                    state = 9;
                    break;

                case 2:
                    // Entry 2 opens the list on the last level of the completed run from level 0.
                    for(int j = 0; j < 8 && levelCompleted[j] > 0; j++)
                        levelIndex = j;

                    state = 8;
                    break;

                case 3:
                    // Options open with the cursor on entry 3, the last one.
                    optionCursor = 3;
                    state = 16;
                    break;

                case 4:
                    pageScroll = 0;
                    state = 20;
                    break;

                case 5:
                    pageScroll = 0;
                    state = 11;
                    break;

                case 6:
                    // menuCursor is -1 here, so the exit confirmation returns to the main menu.
                    state = 1;
                    break;
                }
                playSound(11, 1);
                resetInput();
            } else
            if(keyState[0] == 1 || keyState[2] == 1)
            {
                playSound(9, 1);
                // Moves up with wrap, (c + 6) % 7, stepping over hidden entries. From entry 1, up
                // reaches entry 0, which is hidden after the last level or without progress, so
                // the cursor goes on to 6; without progress, entry 2 becomes 1.
                mainCursor = (mainCursor + 7 - 1) % 7;
                if(mainCursor == 0 && (levelCompleted[7] > 0 || levelCompleted[0] == 0))
                    mainCursor = 6;
                if(mainCursor == 2 && levelCompleted[0] == 0)
                    mainCursor = 1;
                lockInput();
            } else
            if(keyState[1] == 1 || keyState[3] == 1)
            {
                playSound(9, 1);
                // Moves down with wrap: a hidden entry 0 steps to 1, and a hidden entry 2 steps to
                // 3.
                mainCursor = (mainCursor + 1) % 7;
                if(mainCursor == 0 && (levelCompleted[7] > 0 || levelCompleted[0] == 0))
                    mainCursor = 1;
                if(mainCursor == 2 && levelCompleted[0] == 0)
                    mainCursor = 3;
                lockInput();
            }
            break;

        // Pause menu over the frozen level.
        case 3:
            if(keyState[6] >= 1)
            {
                switch(menuCursor)
                {
                // Entry 0 resumes play. The lock is dropped so play input works at once, and
                // levelStart becomes a start time again.
                case 0:
                    inputLocked = false;
                    inputLockTime = 0L;
                    menuCursor = -1;
                    state = 0;
                    levelStart = now - levelStart;
                    startGame = true;
                    break;

                case 1:
                    menuCursor = -1;
                    // Entry 1 leaves the level; levelStart is rebuilt when the next level starts.
                    state = 2;
                    playSound(12, 1);
                    break;

                case 2:
                    // Options from pause use state 17, which draws over the frozen level.
                    optionCursor = 3;
                    state = 17;
                    break;

                case 3:
                    // menuCursor stays 3, so the exit confirmation returns here.
                    state = 1;
                    break;
                }
                playSound(11, 1);
                resetInput();
            } else
            if(keyState[0] == 1 || keyState[2] == 1)
            {
                playSound(9, 1);
                // Wraps over the four entries: from 0, up gives (0 + 3) % 4 = 3.
                menuCursor = (menuCursor + 4 - 1) % 4;
                lockInput();
            } else
            if(keyState[1] == 1 || keyState[3] == 1)
            {
                playSound(9, 1);
                menuCursor = (menuCursor + 1) % 4;
                lockInput();
            }
            break;

        // Level start. Entering sets idleTicks to 0 and updateKeys bumps it to 1, so the setup
        // runs on the next frame, after this screen has been painted once.
        case 4:
            redraw = true;
            if(idleTicks == 1)
            {
                config.resetLevel();
                config.startLevel();
                mapDirty = true;
                // Levels 0 and 1 use sheet 0, levels 2 to 4 sheet 1, and levels 5 to 7 sheet 2.
                if(levelIndex < 2)
                    tileSetIndex = 0;
                else
                if(levelIndex > 4)
                    tileSetIndex = 2;
                else
                    tileSetIndex = 1;
                // Needs the sheet loaded and tileWidth set by loadTiles.
                tilesPerRow = tileSets[tileSetIndex].getWidth() / tileWidth;
                loadStep = 0;
                // No message, no delay and no hits yet, and the level clock starts now.
                selectedMessage = -1;
                messageLine = -1;
                delayUntil = 0L;
                hitCount = 0;
                levelStart = now;
                currentLevel = levelIndex;
                playSound(7, 1);
            } else
            if(idleTicks > 20)
            {
                // About 20 frames after setup, play begins with input cleared and locked.
                lockInput();
                resetInput();
                state = 0;
            }
            break;

        // Results. The right soft key goes on to the next level, or after the last level to the
        // ending with levelIndex back at 0. The left soft key returns to the main menu, except
        // after the last level.
        case 5:
            if(keyState[6] >= 1)
            {
                if(levelIndex == 7)
                {
                    levelIndex = 0;
                    pageScroll = 0;
                    resetInput();
                    state = 10;
                    playSound(14, 1);
                } else
                {
                    // Only levelIndex advances here; the level-start frame copies it to
                    // currentLevel.
                    levelIndex++;
                    state = 4;
                    idleTicks = 0;
                }
            } else
            if(keyState[5] >= 1 && levelIndex != 7)
            {
                // levelIndex also advances when going to the menu; main menu entry 0 sets it again
                // whenever some level is not yet won.
                levelIndex++;
                state = 2;
                playSound(12, 1);
            }
            break;

        // Erase confirmation. The right soft key shows the story, which clears progress when done;
        // the left soft key goes back to the main menu.
        case 7:
            if(keyState[6] >= 1)
            {
                pageScroll = 0;
                state = 9;
                resetInput();
            } else
            if(keyState[5] >= 1)
                state = 2;
            break;

        // Level list. The left soft key goes back, and the right soft key plays the highlighted
        // level if it has been won.
        case 8:
            if(keyState[5] >= 1)
            {
                playSound(11, 1);
                state = 2;
            } else
            if(keyState[6] >= 1)
            {
                if(levelCompleted[levelIndex] > 0)
                {
                    playSound(11, 1);
                    state = 4;
                    idleTicks = 0;
                }
            } else
            {
                int completed;
                // Counts completed levels in a run from level 0. The list wraps within that count,
                // so locked levels cannot be selected.
                for(completed = 0; completed < 8 && levelCompleted[completed] != 0; completed++) { }
                if(completed > 0)
                    if(keyState[0] == 1)
                    {
                        playSound(9, 1);
                        // Up wraps within the completed run: with 3 levels completed, index 0
                        // becomes (0 + 2) % 3 = 2.
                        levelIndex = (levelIndex + completed - 1) % completed;
                        lockInput();
                    } else
                    if(keyState[1] == 1)
                    {
                        playSound(9, 1);
                        levelIndex = (levelIndex + 1) % completed;
                        lockInput();
                    }
            }
            break;

        // After the story has shown its last page, a key clears progress and starts level 0.
        case 9:
            if(pageDone && lastKey != -1)
            {
                resetProgress();
                levelIndex = 0;
                state = 4;
                idleTicks = 0;
            }
            break;

        case 10:
            if(pageDone && lastKey != -1)
            {
                // After the ending, the main menu will open on entry 2.
                state = 15;
                mainCursor = 2;
                // The key that closed the ending must not also pass "press any key"
                resetInput();
            }
            break;

        // The info screen returns to the main menu after its last page.
        case 11:
            if(pageDone && lastKey != -1)
                state = 2;
            break;

        // Level lost: the right soft key retries the level, and the left soft key goes to the main
        // menu.
        case 12:
            if(keyState[6] >= 1)
            {
                state = 4;
                idleTicks = 0;
            } else
            if(keyState[5] >= 1)
            {
                state = 2;
                playSound(12, 1);
            }
            break;

        // The startup text pages itself. Every 21 frames a fake press (lastKey = 4) makes
        // drawPagedText turn a page; after the last page the logo is freed and loading starts with
        // no frame delay.
        case 13:
            redraw = true;
            if(idleTicks > 20)
            {
                idleTicks = 0;
                if(pageDone)
                {
                    images[0] = null;
                    frameDelay = 0L;
                    state = 14;
                } else
                {
                    lastKey = 4;
                }
            }
            break;

        // One loading step per frame, so the progress bar repaints between steps. Any exception
        // abandons loading and shows the main menu.
        case 14:
            try
            {
                redraw = true;
                loadStep();
            }
            catch(Exception ex)
            {
                loadStep = 0;
                state = 2;
            }
            break;

        // Any key leaves the wait screen and restores the normal frame delay.
        case 15:
            if(lastKey != -1)
            {
                playSound(12, 1);
                state = 2;
                frameDelay = 70L;
            }
            break;

        // Options: state 16 is opened from the main menu and 17 from pause. Each toggle is saved
        // at once.
        case 16:
        case 17:
            if(keyState[6] >= 1)
            {
                switch(optionCursor)
                {
                case 0:
                    hintsOn = (byte)(1 - hintsOn);
                    saveProgress();
                    break;

                case 1:
                    // Turning sound off also stops whatever is playing.
                    soundOn = (byte)(1 - soundOn);
                    if(soundOn == 0)
                        stopSounds();
                    saveProgress();
                    break;

                case 2:
                    typeCursor = 1;
                    // The controls screen keeps the same origin: 16 leads to 18, and 17 leads to
                    // 19.
                    state = state != 16 ? 19 : 18;
                    break;

                case 3:
                    optionCursor = -1;
                    // Entry 3 returns to the main menu from 16 and to the pause menu from 17.
                    state = state != 16 ? 3 : 2;
                    break;
                }
                playSound(11, 1);
                resetInput();
            } else
            if(keyState[0] == 1 || keyState[2] == 1)
            {
                playSound(9, 1);
                optionCursor = (optionCursor + 4 - 1) % 4;
                lockInput();
            } else
            if(keyState[1] == 1 || keyState[3] == 1)
            {
                playSound(9, 1);
                optionCursor = (optionCursor + 1) % 4;
                lockInput();
            }
            break;

        // Controls. Entry 0 cycles the phone type through 0 to 4, which changes the key table at
        // once. Entry 1 saves the choice and returns to the options screen it came from.
        case 18:
        case 19:
            if(keyState[6] >= 1)
            {
                switch(typeCursor)
                {
                case 0:
                    platform = (byte)((platform + 1) % 5);
                    break;

                case 1:
                    typeCursor = -1;
                    if(state == 18)
                        state = 16;
                    else
                        state = 17;
                    saveProgress();
                    break;
                }
                playSound(11, 1);
                resetInput();
            } else
            if(keyState[0] == 1 || keyState[2] == 1)
            {
                playSound(9, 1);
                typeCursor = (typeCursor + 2 - 1) % 2;
                lockInput();
            } else
            if(keyState[1] == 1 || keyState[3] == 1)
            {
                playSound(9, 1);
                typeCursor = (typeCursor + 1) % 2;
                lockInput();
            }
            break;

        // The intro text returns to the main menu after its last page.
        case 20:
            if(pageDone && lastKey != -1)
                state = 2;
            break;

        default:
            break;
        }
        // Keys are aged after the state logic, so a press reads as 1 for exactly one update before
        // it becomes held.
        updateKeys();
    }

    public void paint(Graphics g)
    {
        // Nothing draws until initGame is done, except the one forced startup paint in run.
        if(!loaded)
            return;
        if(g == null)
            return;
        // The helpers below draw through these two fields; they are cleared again at the end.
        screenGc = g;
        directGc = DirectUtils.getDirectGraphics(screenGc);
        switch(state)
        {
        // States drawn over the level: the map and GameConfig's drawing come first, then any menu
        // or message. The exit confirmation opened from the main menu (menuCursor < 0) uses the
        // menu background instead.
        case 0:
        case 1:
        case 3:
        case 17:
        case 19:
            if(state == 1 && menuCursor < 0)
            {
                clearScreen(2);
            } else
            {
                drawMap(GameConfig.cameraX, GameConfig.cameraY);
                config.draw();
                if(GameConfig.iconVisible)
                    drawSoftIcon(1);
            }
            if(state == 1)
            {
                drawText("\u0412\u044b \u0443\u0432\u0435\u0440\u0435\u043d\u044b ", -1, 70 - fontHeight, 0xfefefe, 0);
                drawText("\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 \u0438\u0433\u0440\u044b?", -1, 70, 0xfefefe, 0);
                drawSoftKeys("\u041d\u0435\u0442", "\u0414\u0430");
                break;
            }
            switch(state)
            {
            case 0:
                if(selectedMessage >= 0)
                {
                    // drawPageLine returns true once messageLine has passed the last '^' line.
                    // The message is then closed, and some message ranges trigger side effects on
                    // the actor and SaveData.
                    boolean closed = drawPageLine(levelStrings[selectedMessage], messageLine);
                    if(selectedMessage >= 19 && selectedMessage <= 21)
                        endingShown = true;
                    if(closed)
                    {
                        if(selectedMessage >= 16 && selectedMessage <= 18)
                            GameConfig.actor.setAction(6, 1);
                        if(selectedMessage >= 13 && selectedMessage <= 15)
                            SaveData.messageSeen = true;
                        selectedMessage = -1;
                        messageLine = -1;
                    }
                }
                break;

            case 3:
                drawMenu(80, menuCursor, 0xfefefe);
                break;

            case 17:
                drawMenu(80, optionCursor, 0xfefefe);
                break;

            case 19:
                drawMenu(60, typeCursor, 0xfefefe);
                break;

            default:
                break;
            }
            drawSoftIcon(0);
            break;

        case 2:
            // Entry 0 is hidden once the last level is won, so a cursor left there moves to the
            // level list.
            if(mainCursor == 0 && levelCompleted[7] > 0)
                mainCursor = 2;
            clearScreen(2);
            drawMenu(80, mainCursor, 0xfefefe);
            drawSoftIcon(0);
            break;

        case 4:
            clearScreen(2);
            drawText("\u0423\u0440\u043e\u0432\u0435\u043d\u044c  " + (levelIndex + 1), -1, 150, 0xfefefe, 0);
            drawText("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430...", -1, 150 + fontHeight, 0xfefefe, 0);
            break;

        case 5:
            {
                clearScreen(1);
                drawText("\u0412\u0420\u0415\u041c\u042f:  " + levelStart + "\u0441", -1, 60 - fontHeight, 0xfefefe, 0);
                drawText("\u0423\u0420\u041e\u041d:  " + hitCount, -1, 60, 0xfefefe, 0);
                drawText("\u041e\u0427\u041a\u0418: " + levelScore[currentLevel], -1, 60 + fontHeight, 0xfefefe, 0);
                // Rank is score / 100 capped at 4: 405 gives 4 and 260 gives 2.
                int rank = levelScore[currentLevel] / 100;
                if(rank > 4)
                    rank = 4;
                // The rank text blinks, showing during the second half of each second.
                if(now % 1000L > 500L)
                    drawText(rankNames[rank], -1, 60 + fontHeight * 2, rankColors[rank], 0);
                if(currentLevel == 7)
                    drawSoftKeys(null, "\u0414\u0430\u043b\u0435\u0435");
                else
                    drawSoftKeys("\u041c\u0435\u043d\u044e", "\u0414\u0430\u043b\u0435\u0435");
                break;
            }

        // Startup logo, drawn once on white before the slot is freed; only the first paint in run
        // reaches this state.
        case 6:
            loadImage(0, "/gameloft.png");
            if(images[0] != null)
            {
                screenGc.setClip(0, 0, 240, 320);
                screenGc.clipRect(0, 0, 240, 320);
                screenGc.setColor(255, 255, 255);
                screenGc.fillRect(0, 0, 240, 320);
                screenGc.drawImage(images[0], 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                images[0] = null;
            }
            break;

        case 7:
            clearScreen(2);
            drawText("\u0412\u044b \u0443\u0432\u0435\u0440\u0435\u043d\u044b ", -1, 70 - fontHeight, 0xfefefe, 0);
            drawText("\u0441\u0442\u0435\u0440\u0435\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435?", -1, 70, 0xfefefe, 0);
            drawSoftKeys("\u041d\u0435\u0442", "\u0414\u0430");
            break;

        case 8:
            clearScreen(1);
            drawLevelList(30);
            drawSoftKeys("\u041c\u0435\u043d\u044e", "\u0412\u044b\u0431\u043e\u0440");
            break;

        case 9:
            clearScreen(1);
            drawPagedText(storyText, 30, 10, 0xffe45f);
            drawSoftIcon(0);
            break;

        case 10:
            clearScreen(1);
            drawPagedText(endingText, 30, 10, 0xffe45f);
            drawSoftIcon(0);
            break;

        case 11:
            clearScreen(1);
            drawPagedText(infoString, 30, 10, 0xffe45f);
            drawSoftIcon(0);
            break;

        case 12:
            clearScreen(1);
            drawText("\u0423\u0440\u043e\u0432\u0435\u043d\u044c \u041f\u0440\u043e\u0438\u0433\u0440\u0430\u043d", -1, 70, 0xfefefe, 0);
            drawSoftKeys("\u041c\u0435\u043d\u044e", "\u0421\u043d\u043e\u0432\u0430");
            break;

        case 13:
            // Startup text. The logo under it appears only after the text has ended.
            clearScreen(0);
            drawPagedText("^\u00a9 2003 Studioworks.^Based on Prince^of Persia created^by Alan Kessler.^All Rights Reserved.^Studioworks and^the Studioworks logo^are trademarks^of Studioworks^in the US and/or^other countries.^^Prince of Persia^The Sands of Time^is a trademark of^Alan Kessler^used under license^by Studioworks.^^Available on^PlayStation 2,^PC CD-ROM^and GameBoyAdvance^www.^princegame.example^\n", 30, 10, 0xffe45f);
            if(pageDone)
                drawSoftIcon(2);
            break;

        case 14:
            clearScreen(2);
            // The percentage is taken over 30 steps and the bar over 31; both are hidden from step
            // 30 on.
            if(loadStep < 30)
            {
                drawText("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 (" + (loadStep * 100) / 30 + "%)", -1, 150 + fontHeight, 0xfefefe, 0);
                drawProgressBar(loadStep, 31);
            }
            break;

        case 15:
            clearScreen(2);
            // Blinks with a 400 ms period: shown for 200 ms, hidden for 200 ms.
            if(now % 400L < 200L)
                drawText("\u0416\u043c\u0438 \u043b\u044e\u0431\u0443\u044e \u043a\u043d\u043e\u043f\u043a\u0443", -1, 150, 0xffe45f, 0);
            break;

        case 16:
            clearScreen(2);
            drawMenu(80, optionCursor, 0xfefefe);
            drawSoftIcon(0);
            break;

        case 18:
            clearScreen(2);
            drawMenu(60, typeCursor, 0xfefefe);
            drawSoftIcon(0);
            break;

        case 20:
            clearScreen(1);
            drawPagedText(introText, 30, 10, 0xffe45f);
            drawSoftIcon(0);
            break;

        default:
            break;
        }
        screenGc = null;
        directGc = null;
    }

    /**
     * Draws s at (x, y) with a top-left anchor in the given color. x = -1 centers it on the
     * 240-pixel-wide screen. outline >= 0 draws a one-pixel outline in that color first, and
     * outline < 0 draws no outline.
     */
    static void drawText(String s, int x, int y, int color, int outline)
    {
        // A centered string 100 pixels wide starts at (240 - 100) / 2 = 70.
        if(x == -1)
            x = (240 - font.stringWidth(s)) / 2;
        screenGc.setFont(font);
        screenGc.setClip(0, 0, 240, 320);
        screenGc.clipRect(0, 0, 240, 320);
        // The outline is the text drawn four times, shifted one pixel in each direction, under the
        // main text.
        if(outline >= 0)
        {
            screenGc.setColor(outline);
            screenGc.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
            screenGc.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
            screenGc.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
            screenGc.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
        }
        screenGc.setColor(color);
        screenGc.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private void clearScreen(int mode)
    {
        screenGc.setClip(0, 0, 240, 320);
        screenGc.clipRect(0, 0, 240, 320);
        // Mode 0 fills black, mode 1 draws the full-screen image in slot 0, and mode 2 fills black
        // and then draws the two menu images anchored to the bottom and top. Mode 1 needs slot 0
        // loaded, since MIDP drawImage throws on a null image.
        switch(mode)
        {
        case 0:
            screenGc.setColor(0);
            screenGc.fillRect(0, 0, 240, 320);
            break;

        case 1:
            screenGc.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            break;

        case 2:
            screenGc.setColor(0);
            screenGc.fillRect(0, 0, 240, 320);
            screenGc.drawImage(images[2], 88, 320, Graphics.BOTTOM | Graphics.HCENTER);
            screenGc.drawImage(images[1], 88, 0, Graphics.TOP | Graphics.HCENTER);
            break;

        default:
            break;
        }
    }

    void drawShade(int x, int y, int width, int height)
    {
        screenGc.setClip(0, 0, 240, 320);
        screenGc.clipRect(0, 0, 240, 320);
        // Five points make a box whose right edge reaches one row lower than its bottom. It is
        // filled with ARGB 0x60ffffff, a translucent white, through DirectGraphics.
        int xs[] = {
            x, x + width, x + width, (x + width) - 1, x
        };
        directGc.fillPolygon(xs, 0, new int[] {
            y, y, y + height + 1, y + height, y + height
        }, 0, 5, 0x60ffffff);
    }

    private void drawMenu(int y, int cursor, int color)
    {
        // The menu drawn follows state, not the cursor passed in; the cursor only chooses the
        // highlighted entry.
        switch(state)
        {
        case 2:
            {
                // Levels is hidden when nothing is saved, and Continue also when all levels are done.
                boolean levelsHidden = levelCompleted[0] == 0;
                boolean continueHidden = levelCompleted[7] > 0 || levelCompleted[0] == 0;
                int height;
                // The shade is one row taller than the visible entries: 5 entries give 6 rows, and
                // 7 entries give 8.
                if(continueHidden && levelsHidden)
                    height = 6 * fontHeight;
                else
                if(!continueHidden && !levelsHidden)
                    height = 8 * fontHeight;
                else
                    height = 7 * fontHeight;
                // The shade starts half a row above the first entry at y.
                drawShade(40, 80 - (fontHeight >> 1), 96, height);
                // Brings a cursor of -1 into range, since (-1 + 7) % 7 = 6.
                cursor = (cursor + 7) % 7;
                for(int n = 0; n < 7; n++)
                {
                    // "Continue" is hidden without progress or after the last level, "Levels" without progress
                    if(n == 0 && continueHidden || n == 2 && levelsHidden)
                        continue;
                    if(n == cursor)
                        drawText(menuItems[n], -1, y, 0xffe45f, 0);
                    else
                        drawText(menuItems[n], -1, y, color, 0);
                    y += fontHeight;
                }
                break;
            }

        case 3:
            {
                // Four entries under a five-row shade.
                drawShade(40, 80 - (fontHeight >> 1), 96, 5 * fontHeight);
                cursor = (cursor + 4) % 4;
                for(int n = 0; n < 4; n++)
                {
                    String item = pauseItems[n];
                    if(n == cursor)
                        drawText(item, -1, y, 0xffe45f, 0);
                    else
                        drawText(item, -1, y, color, 0);
                    y += fontHeight;
                }
                break;
            }

        case 16:
        case 17:
            {
                drawShade(40, 80 - (fontHeight >> 1), 96, 5 * fontHeight);
                cursor = (cursor + 4) % 4;
                for(int n = 0; n < 4; n++)
                {
                    String item = optionItems[n];
                    if(n == 0)
                        item = item + (hintsOn == 0 ? "\u041d\u0435\u0442" : "\u0414\u0430");
                    else
                    if(n == 1)
                        item = item + (soundOn == 0 ? "\u041d\u0435\u0442" : "\u0414\u0430");
                    if(n == cursor)
                        drawText(item, -1, y, 0xffe45f, 0);
                    else
                        drawText(item, -1, y, color, 0);
                    y += fontHeight;
                }
                break;
            }

        case 18:
        case 19:
            {
                // The shade covers ten rows: the type line, the help lines under it, and the last
                // entry eight rows below.
                drawShade(40, 60 - (fontHeight >> 1), 96, 10 * fontHeight);
                cursor = (cursor + 2) % 2;
                for(int n = 0; n < 2; n++)
                {
                    String item = typeItems[n];
                    if(n == 0)
                    {
                        String prefix = item + "<";
                        String named;
                        // A label for each platform code; codes outside 0 to 4 use the label of
                        // code 0.
                        switch(platform)
                        {
                        case 0:
                            named = prefix + "7650";
                            break;

                        case 1:
                            named = prefix + "3650";
                            break;

                        case 2:
                            named = prefix + "N-Gage";
                            break;

                        case 3:
                            named = prefix + "6600";
                            break;

                        case 4:
                            named = prefix + "3660";
                            break;

                        default:
                            named = prefix + "7650";
                            break;
                        }
                        item = named + ">";
                        // controls help for the selected phone type, one line per '^' part
                        int lineY = y + fontHeight;
                        int start = 0;
                        String help = controlsHelp[platform];
                        // Splits on '^': "A^B" draws A, then B. A trailing '^' adds one empty
                        // line, because the loop runs while start is at most the length.
                        do
                        {
                            int end = help.indexOf('^', start);
                            if(end == -1)
                                end = help.length();
                            drawText(help.substring(start, end), -1, lineY, color, 0);
                            lineY += fontHeight;
                            start = end + 1;
                        } while(start <= help.length());
                    } else
                    {
                        // The second entry sits eight rows below the type line, past the help
                        // text.
                        y += fontHeight * 8;
                    }
                    if(n == cursor)
                        drawText(item, -1, y, 0xffe45f, 0);
                    else
                        drawText(item, -1, y, color, 0);
                }
                break;
            }

        default:
            break;
        }
    }

    private void drawLevelList(int y)
    {
        // Lists only the completed run from level 0, one row each, with the row at levelIndex
        // highlighted.
        for(int level = 0; level < levelCompleted.length && levelCompleted[level] != 0; level++)
            if(level == levelIndex)
                drawText("\u0423\u0440\u043e\u0432\u0435\u043d\u044c  " + (level + 1), -1, y + fontHeight * level, 0xffe45f, 0);
            else
                drawText("\u0423\u0440\u043e\u0432\u0435\u043d\u044c  " + (level + 1), -1, y + fontHeight * level, 0xfefefe, 0);

    }

    private static void drawSoftKeys(String left, String right)
    {
        // The left label sits 3 pixels from the left edge and the right label is right-aligned
        // with 2 pixels to spare, both on the bottom text row.
        if(left != null)
            drawText(left, 3, 320 - fontHeight, 0xfefefe, 0);
        if(right != null)
            drawText(right, 240 - font.stringWidth(right) - 2, 320 - fontHeight, 0xfefefe, 0);
    }

    private static void drawSoftIcon(int icon)
    {
        switch(icon)
        {
        // The clip shows only a 14 x 8 part of the misc image. Drawn at (61, 173), the window at
        // (161, 197) shows the image's pixels from (100, 24).
        case 0:
            screenGc.setClip(161, 197, 14, 8);
            screenGc.clipRect(161, 197, 14, 8);
            screenGc.drawImage(miscImage, 61, 173, Graphics.TOP | Graphics.LEFT);
            break;

        case 1:
            // Same method: an 18 x 22 window at (3, 3) shows the image from (110, 91).
            screenGc.setClip(3, 3, 18, 22);
            screenGc.clipRect(3, 3, 18, 22);
            screenGc.drawImage(miscImage, -107, -88, Graphics.TOP | Graphics.LEFT);
            break;

        case 2:
            // Skipped once the slot has been freed.
            if(images[0] != null)
            {
                screenGc.setClip(0, 0, 240, 320);
                screenGc.clipRect(0, 0, 240, 320);
                screenGc.drawImage(images[0], 88, 188, Graphics.BOTTOM | Graphics.HCENTER);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Outline of a 144-pixel bar filled in proportion to step / steps. Step 15 of 31 fills
     * 15 * 144 / 31 = 69 pixels.
     */
    private void drawProgressBar(int step, int steps)
    {
        screenGc.setClip(16, 150 + fontHeight * 2, 144, 5);
        screenGc.clipRect(16, 150 + fontHeight * 2, 144, 5);
        screenGc.setColor(0xffffff);
        screenGc.drawRect(16, 150 + fontHeight * 2, 144, 5);
        // Nothing is filled at step 0.
        if(step > 0)
            screenGc.fillRect(16, 150 + fontHeight * 2, (step * 144) / steps, 5);
    }

    // Draws one page of '^'-separated lines; a key press scrolls to the next page
    void drawPagedText(String text, int top, int lines, int color)
    {
        // pageScroll is the number of lines already paged past. Lines above the top are skipped
        // but still consumed.
        int start = 0;
        // With a 13-pixel font each line takes 14 pixels. At pageScroll 10 the first line starts
        // 140 pixels above top, so ten lines are skipped.
        int lineY = top - pageScroll * (fontHeight + 1);
        pageDone = false;
        // Stops once the page holds its number of lines: 10 lines starting at 30 end before y = 30
        // + 140 = 170.
        while(lineY < top + (fontHeight + 1) * lines)
        {
            int end = text.indexOf('^', start);
            if(end == -1)
                end = text.length();
            String line = text.substring(start, end);
            if(lineY >= top)
            {
                // A dark copy one pixel right and down gives a shadow.
                drawText(line, (240 - font.stringWidth(line)) / 2 + 1, lineY + 1, 0x444444, -1);
                drawText(line, -1, lineY, color, -1);
            }
            lineY += fontHeight + 1;
            start = end + 1;
            // Past the last line the page reports done and returns before the key check, leaving
            // the key for update to close the screen.
            if(start > text.length())
            {
                pageDone = true;
                return;
            }
        }
        if(lastKey != -1)
        {
            // A key press moves down one page of lines and locks input so one press turns only
            // one page.
            pageScroll += lines;
            lockInput();
            resetInput();
        }
    }

    /**
     * Draws only the given line of a '^'-separated message on the bottom row. It returns false
     * while that line exists and true once it is past the last line, which is when the caller
     * closes the message.
     */
    static boolean drawPageLine(String text, int line)
    {
        // Walks the lines while counting them. A negative line matches none, so the result is true
        // straight away.
        int start = 0;
        int current = 0;
        do
        {
            int end = text.indexOf('^', start);
            if(end == -1)
                end = text.length();
            if(current == line)
            {
                // Drawn in white with a black outline on the row just above the bottom edge.
                drawText(text.substring(start, end), -1, 320 - fontHeight - 1, 0xffffff, 0);
                return false;
            }
            start = end + 1;
            if(start > text.length())
                break;
            current++;
        } while(true);
        return true;
    }

    /**
     * Loads into images[slot], leaving the slot as it was on failure.
     */
    static boolean loadImage(int slot, String name)
    {
        try
        {
            // Any failure, such as a missing resource, returns false.
            images[slot] = Image.createImage(name);
            return true;
        }
        catch(Exception ex)
        {
            return false;
        }
    }

    void loadStep()
    {
        // Pre-increment, so the first call runs step 1. Step 1 builds GameConfig, 2 reads sounds,
        // 3 strings, 4 animations, 5 to 14 one image each, and each of steps 15 to 22 and 23 to 30
        // runs loadTiles or loadLevels once.
        switch(++loadStep)
        {
        case 1:
            config = new GameConfig();
            break;

        case 2:
            loadSounds();
            break;

        case 3:
            loadStrings();
            break;

        case 4:
            loadAnimations();
            break;

        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
            loadImageStep();
            break;

        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
            loadTiles();
            break;

        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
            loadLevels();
            break;

        case 31:
            // Step 31 ends loading and waits for a key, with input cleared and locked.
            loadStep = 0;
            lockInput();
            resetInput();
            state = 15;
            break;

        default:
            break;
        }
    }

    static void loadProgress()
    {
        try
        {
            // Creates the store if needed. Only a first record of exactly 50 bytes is accepted;
            // anything else, including a new empty store, clears progress instead.
            RecordStore store = RecordStore.openRecordStore("POP2RECORD", true);
            if(store.getNumRecords() > 0 && store.getRecord(1, saveBuffer, 0) == 50)
            {
                for(int i = 0; i < 10; i++)
                    SaveData.flags[i] = saveBuffer[i];

                for(int j = 0; j < 8; j++)
                    levelCompleted[j] = saveBuffer[j + 10];

                soundOn = saveBuffer[20];
                hintsOn = saveBuffer[21];
                platform = saveBuffer[22];
                for(int k = 0; k < 8; k++)
                    levelScore[k] = (short)((saveBuffer[k * 2 + 30] & 0xff) + (saveBuffer[k * 2 + 31] << 8));

            } else
            {
                resetProgress();
            }
            store.closeRecordStore();
        }
        catch(Exception ex) { }
    }

    /**
     * Clears flags and completed levels only. Sound, hints, platform and scores are kept.
     */
    static void resetProgress()
    {
        for(int i = 0; i < 10; i++)
            SaveData.flags[i] = 0;

        for(int j = 0; j < 8; j++)
            levelCompleted[j] = 0;

    }

    static void saveProgress()
    {
        try
        {
            // Opens without creating, so it relies on loadProgress having made the store. If
            // opening fails, nothing is saved and the exception is swallowed.
            RecordStore store = RecordStore.openRecordStore("POP2RECORD", false);
            for(int i = 0; i < 10; i++)
                saveBuffer[i] = SaveData.flags[i];

            for(int j = 0; j < 8; j++)
                saveBuffer[j + 10] = levelCompleted[j];

            saveBuffer[20] = soundOn;
            saveBuffer[21] = hintsOn;
            saveBuffer[22] = platform;
            for(int k = 0; k < 8; k++)
            {
                // Low byte first, then the high byte: 300 is written as 0x2C, 0x01.
                saveBuffer[k * 2 + 30] = (byte)levelScore[k];
                saveBuffer[k * 2 + 31] = (byte)(levelScore[k] >> 8);
            }

            // Record 1 is rewritten once it exists; the first save adds it.
            if(store.getNumRecords() > 0)
                store.setRecord(1, saveBuffer, 0, 50);
            else
                store.addRecord(saveBuffer, 0, 50);
            store.closeRecordStore();
        }
        catch(Exception ex) { }
    }

    static final int readShort(byte data[], int offset)
    {
        // Big-endian unsigned 16-bit. For bytes 0x01, 0xF0: value is 1, then (1 << 8) - 16 = 240,
        // plus 256 for the negative byte, giving 496 = 0x1F0.
        int value = data[offset++];
        if(value < 0)
            value += 256;
        value = (value << 8) + data[offset];
        if(data[offset] < 0)
            value += 256;
        return value;
    }

    static final int readInt(byte data[], int offset)
    {
        int value = 0;
        // Big-endian: 0x00, 0x00, 0x01, 0x2C gives 300. Each negative byte is corrected by adding
        // 256 after the shift.
        for(int j = 0; j < 4;)
        {
            value = (value << 8) + data[offset];
            if(data[offset] < 0)
                value += 256;
            j++;
            offset++;
        }

        return value;
    }

    /**
     * Reads length bytes starting at offset. The byte at the highest offset ends up most
     * significant: 0x10, 0x00, 0x00, 0x00 gives 16.
     */
    static int readLittleEndian(byte data[], int offset, int length)
    {
        int value = 0;
        for(int n = length - 1; n >= 0; n--)
        {
            value = (value << 8) + data[n + offset];
            if(data[n + offset] < 0)
                value += 256;
        }

        return value;
    }

    static int readShortStream(InputStream in)
    {
        try
        {
            // -1 is returned only when a read throws, as on a null stream. Two bytes read past the
            // end of the stream give 0xFFFF.
            for(int i = 0; i < 2; i++)
                intBuffer[i] = (byte)in.read();

            return readShort(intBuffer, 0);
        }
        catch(Exception ex)
        {
            return -1;
        }
    }

    static int readByteStream(InputStream in)
    {
        try
        {
            // Passes on -1 at the end of the stream as read() does, and also returns -1 when read
            // throws.
            return in.read();
        }
        catch(Exception ex)
        {
            return -1;
        }
    }

    /**
     * Returns length unless read() throws. Bytes past end of stream are stored as 0xFF, not
     * detected.
     */
    static int readFully(InputStream in, byte data[], int offset, int length)
    {
        try
        {
            for(int n = 0; n < length; n++)
                data[offset + n] = (byte)in.read();

            return length;
        }
        catch(Exception ex)
        {
            return -1;
        }
    }

    /**
     * Discards count bytes. The return value is always -1, and callers do not use it.
     */
    static int skipBytes(InputStream in, int count)
    {
        try
        {
            // Reads one byte at a time; a count of 0 or less reads nothing.
            for(int n = 0; n < count; n++)
                in.read();

        }
        catch(Exception ex) { }
        return -1;
    }

    int loadStrings()
    {
        try
        {
            int size = 0;
            // Layout: a 16-bit count, one 4-byte entry per string that is skipped, then each
            // string as a 16-bit length followed by UTF-8 bytes.
            InputStream in = getClass().getResourceAsStream("/s.bin");
            int count = readShortStream(in);
            skipBytes(in, count * 4);
            size += 2 + count * 4;
            // Each string must fit in this 256-byte buffer. A longer one ends loading through the
            // exception path and leaves the strings after it as they were.
            byte buffer[] = new byte[256];
            // The array is created on the first load only.
            if(levelStrings == null)
                levelStrings = new String[count];
            for(int n = 0; n < count; n++)
            {
                int length = readShortStream(in);
                readFully(in, buffer, 0, length);
                levelStrings[n] = new String(buffer, 0, length, "UTF-8");
                size += length;
            }

            in.close();
            return size;
        }
        catch(Exception ex)
        {
            return 0;
        }
    }

    int loadTiles()
    {
        try
        {
            // Layout: a 16-bit count, one 4-byte big-endian end offset per map, then the maps in
            // order. Each map is a 10-byte header of five 16-bit fields followed by its cells.
            InputStream in = getClass().getResourceAsStream("/p.bin");
            int count = readShortStream(in);
            byte offsets[] = new byte[count * 4];
            readFully(in, offsets, 0, count * 4);
            int size = 2 + count * 4;
            for(int n = 0; n < count; n++)
            {
                // A map's size is its end offset minus the previous one (0 for the first). End
                // offsets 210 and 410 make map 1 200 bytes long, 190 of them cells after the
                // header.
                int start = n <= 0 ? 0 : readInt(offsets, (n - 1) * 4);
                int length = readInt(offsets, n * 4) - start;
                tileFlags = readShortStream(in);
                mapWidths[n] = readShortStream(in);
                mapHeights[n] = readShortStream(in);
                // Each header overwrites the shared tile size, so the last map's values stay in
                // effect for every map.
                tileWidth = readShortStream(in);
                tileHeight = readShortStream(in);
                size += 10;
                length -= 10;
                tileData[n] = new byte[length];
                size += readFully(in, tileData[n], 0, length);
            }

            in.close();
            return size;
        }
        catch(Exception ex)
        {
            return 0;
        }
    }

    int loadLevels()
    {
        try
        {
            // Same layout as the tile file: a count, end offsets, then each level's bytes in
            // order.
            InputStream in = getClass().getResourceAsStream("/c.bin");
            int count = readShortStream(in);
            byte offsets[] = new byte[count * 4];
            readFully(in, offsets, 0, count * 4);
            int size = 2 + count * 4;
            for(int n = 0; n < count; n++)
            {
                // levelIndex is set to n for each call, so it is left at the last index.
                levelIndex = n;
                int start = n <= 0 ? 0 : readInt(offsets, (n - 1) * 4);
                int length = readInt(offsets, n * 4) - start;
                // Each level's byte length is passed to GameConfig, and its return value is added
                // to size.
                size += config.loadLevel(in, length);
            }

            in.close();
            return size;
        }
        catch(Exception ex)
        {
            return 0;
        }
    }

    int loadAnimations()
    {
        try
        {
            // Layout: a 16-bit count, then for each animation a 16-bit value that is read and
            // discarded, followed by the data SpriteData.load reads.
            InputStream in = getClass().getResourceAsStream("/a.bin");
            int count = readShortStream(in);
            int size = 2;
            GameConfig.animations = new SpriteData[count];
            for(int n = 0; n < count; n++)
            {
                readShortStream(in);
                size += 2;
                SpriteData animation = new SpriteData();
                GameConfig.animations[n] = animation;
                size += animation.load(in);
            }

            in.close();
            return size;
        }
        catch(Exception ex)
        {
            return 0;
        }
    }

    static void loadImageStep()
    {
        try
        {
            // Load steps 5 to 14 map to cases 0 to 9. Each image loads only when its field is
            // empty, and a failure is swallowed, leaving the field null.
            switch(loadStep - 5)
            {
            case 0:
                // Screen size plus two tiles, rounded down to a multiple of a power-of-two tile
                // size. tileWidth is still the default here, because loadTiles runs at step 15:
                // (240 + 32) & ~15 = 272 and (320 + 32) & ~15 = 352.
                mapBufferWidth = 240 + tileWidth * 2 & ~(tileWidth - 1);
                mapBufferHeight = 320 + tileHeight * 2 & ~(tileHeight - 1);
                mapBuffer = Image.createImage(mapBufferWidth, mapBufferHeight);
                mapGc = mapBuffer.getGraphics();
                mapDirectGc = DirectUtils.getDirectGraphics(mapGc);
                break;

            case 1:
                if(images[0] == null)
                    loadImage(0, "/story.png");
                break;

            case 2:
                if(miscImage == null)
                    miscImage = Image.createImage("/misc.png");
                break;

            case 3:
                if(princeImage == null)
                    princeImage = Image.createImage("/prince.png");
                break;

            case 4:
                if(sandmanImage == null)
                    sandmanImage = Image.createImage("/sandman.png");
                break;

            case 5:
                if(tileSets[0] == null)
                    tileSets[0] = Image.createImage("/level1_tile.png");
                break;

            case 6:
                if(tileSets[1] == null)
                    tileSets[1] = Image.createImage("/level2_tile.png");
                break;

            case 7:
                if(tileSets[2] == null)
                    tileSets[2] = Image.createImage("/level3_tile.png");
                break;

            case 8:
                if(fireImage == null)
                    fireImage = Image.createImage("/fire.png");
                break;

            case 9:
                if(waterImage == null)
                    waterImage = Image.createImage("/water.png");
                break;

            default:
                break;
            }
        }
        catch(Exception ex) { }
    }

    void loadSounds()
    {
        try
        {
            // Layout: a 4-byte count read low byte first, one 4-byte end offset per entry, then
            // the sound data back to back.
            InputStream in = getClass().getResourceAsStream("/sound.bin");
            byte header[] = new byte[4];
            readFully(in, header, 0, 4);
            // These 4-byte fields use readLittleEndian, so the byte at the highest offset is most
            // significant, unlike the other .bin files.
            soundCount = readLittleEndian(header, 0, 4) - 1;
            // The offset table holds soundCount + 1 entries. Entry 0 is read but unused, and sound
            // n ends at entry n + 1. A header value of 13 gives 12 sounds and 52 offset bytes.
            byte offsets[] = new byte[4 * soundCount + 4];
            readFully(in, offsets, 0, 4 * soundCount + 4);
            int start = 0;
            sounds = new Sound[soundCount];
            for(int n = 0; n < soundCount; n++)
            {
                int end = readLittleEndian(offsets, 4 * n + 4, 4);
                // Sound n spans from the previous end (0 for the first) to its own end.
                int length = end - start;
                byte data[] = new byte[length];
                readFully(in, data, 0, length);
                start = end;
                sounds[n] = new Sound(data, 1);
            }

            in.close();
        }
        catch(Exception ex) { }
    }

    /**
     * Plays a sound the given number of times. Any other playing sound is stopped first, so only
     * one plays at once. It does nothing when sound is off or the sound is out of range.
     */
    static void playSound(int sound, int loops)
    {
        // Indexes at or above soundCount return before anything is stopped, but a negative index
        // still stops the current sound first.
        if(soundOn == 0 || sound >= soundCount)
            return;
        stopSounds();
        if(sound < 0 || sounds == null || sounds[sound] == null)
            return;
        try
        {
            sounds[sound].play(loops);
        }
        catch(Exception ex) { }
    }

    /**
     * Stops every sound that is playing. On slow devices it also
     * resets each gain to 96.
     */
    static void stopSounds()
    {
        try
        {
            // Loops over soundCount entries, so it relies on loadSounds having set both soundCount
            // and sounds.
            for(int i = 0; i < soundCount; i++)
            {
                if(sounds[i].getState() == Sound.SOUND_PLAYING)
                    sounds[i].stop();
                if(slowDevice)
                    sounds[i].setGain(96);
            }

        }
        catch(Exception ex) { }
    }

    // Redraws only the tile columns and rows that scrolled into view, then blits the wrapped buffer
    void drawMap(int x, int y)
    {
        // The visible range is one tile wider than fits, since the view rarely lines up with
        // tiles. With 16-pixel tiles, x = 100 gives columns 6 to 6 + 15 + 1 = 22.
        int left = x / tileWidth;
        int right = (left + 240 / tileWidth) + 1;
        int top = y / tileHeight;
        int bottom = (top + 320 / tileHeight) + 1;
        // A full redraw also resets the remembered range, so the strip checks below find nothing
        // to do.
        if(mapDirty)
        {
            mapDirty = false;
            drawTiles(mapGc, left, top, right, bottom);
            viewLeft = left;
            viewTop = top;
            viewRight = right;
            viewBottom = bottom;
        }
        if(viewLeft != left)
        {
            int from;
            int to;
            // After scrolling right, only columns past the old right edge are drawn; after
            // scrolling left, only those before the old left edge.
            if(viewLeft < left)
            {
                from = viewRight + 1;
                to = right;
            } else
            {
                from = left;
                to = viewLeft - 1;
            }
            // This pass uses the new row range and the row pass below uses the new column range,
            // so a diagonal move covers the corner in both passes.
            drawTiles(mapGc, from, top, to, bottom);
            viewLeft = left;
            viewRight = right;
        }
        if(viewTop != top)
        {
            int from;
            int to;
            if(viewTop < top)
            {
                from = viewBottom + 1;
                to = bottom;
            } else
            {
                from = top;
                to = viewTop - 1;
            }
            drawTiles(mapGc, left, from, right, to);
            viewTop = top;
            viewBottom = bottom;
        }
        // Where the view starts and ends inside the ring buffer. With width 272 and x = 100: start
        // 100, end 340 % 272 = 68. An end before the start means the view wraps.
        int bufferX = x % mapBufferWidth;
        int bufferY = y % mapBufferHeight;
        int endX = (x + 240) % mapBufferWidth;
        int endY = (y + 320) % mapBufferHeight;
        if(endX > bufferX)
            if(endY > bufferY)
            {
                blitMap(bufferX, bufferY, 240, 320, 0, 0);
            } else
            {
                blitMap(bufferX, bufferY, 240, 320 - endY, 0, 0);
                blitMap(bufferX, 0, 240, endY, 0, 320 - endY);
            }
        else
        if(endY > bufferY)
        {
            // Horizontal wrap only: buffer columns 100 to 271 fill screen columns 0 to 171, and
            // buffer columns 0 to 67 fill 172 to 239.
            blitMap(bufferX, bufferY, 240 - endX, 320, 0, 0);
            blitMap(0, bufferY, endX, 320, 240 - endX, 0);
        } else
        {
            // Wraps both ways, so the screen is filled in four quadrants.
            blitMap(bufferX, bufferY, 240 - endX, 320 - endY, 0, 0);
            blitMap(bufferX, 0, 240 - endX, endY, 0, 320 - endY);
            blitMap(0, bufferY, endX, 320 - endY, 240 - endX, 0);
            blitMap(0, 0, endX, endY, 240 - endX, 320 - endY);
        }
    }

    /**
     * Draws map tiles from columns left..right and rows top..bottom (inclusive) into the wrapped
     * buffer g. Cells outside the map or with first byte -1 are filled black.
     */
    void drawTiles(Graphics g, int left, int top, int right, int bottom)
    {
        int level = levelIndex;
        // Start position in the ring buffer, wrapped the same way drawMap reads it.
        int y = top * tileHeight % mapBufferHeight;
        for(int row = top; row <= bottom; row++)
        {
            int x = left * tileWidth % mapBufferWidth;
            for(int col = left; col <= right; col++)
            {
                int cell = tileIndex(col, row);
                g.setClip(x, y, tileWidth, tileHeight);
                g.clipRect(x, y, tileWidth, tileHeight);
                byte first;
                // tileIndex gives -1 for cells outside the map, and a first byte of -1 marks an
                // empty cell.
                if(cell >= 0 && (first = tileData[level][cell]) != -1)
                {
                    // low bit of the first byte extends the tile number, the top two bits select flipping
                    int tile = (tileData[level][cell + 1] & 0xff) + ((first & 1) << 8);
                    // Sheet position of the tile: tile 37 on a sheet 10 tiles wide sits at column
                    // 7, row 3, which is pixel (112, 48) with 16-pixel tiles.
                    int sheetY = (tile / tilesPerRow) * tileHeight;
                    int sheetX = (tile % tilesPerRow) * tileWidth;
                    if((first & 0xc0) == 0)
                    {
                        // The clip limits this whole-sheet draw to the one cell.
                        g.drawImage(tileSets[tileSetIndex], x - sheetX, y - sheetY, Graphics.TOP | Graphics.LEFT);
                    } else
                    {
                        // Flipped tiles go through flipBuffer first; it is 16 x 16, so it holds
                        // one tile of the default size.
                        flipGc.drawImage(tileSets[tileSetIndex], -sheetX, -sheetY, Graphics.TOP | Graphics.LEFT);
                        int manipulation = 0;
                        if((first & 0x40) != 0)
                        {
                            // Both bits give 180 degrees, the same as a horizontal and vertical
                            // flip together. Bit 6 alone flips horizontally and bit 7 alone
                            // vertically.
                            if((first & 0x80) != 0)
                                manipulation |= DirectGraphics.ROTATE_180;
                            else
                                manipulation |= DirectGraphics.FLIP_HORIZONTAL;
                        } else
                        if((first & 0x80) != 0)
                            manipulation |= DirectGraphics.FLIP_VERTICAL;
                        mapDirectGc.drawImage(flipBuffer, x, y, Graphics.TOP | Graphics.LEFT, manipulation);
                    }
                } else
                {
                    g.setColor(0);
                    g.fillRect(x, y, tileWidth, tileHeight);
                }
                // x and y wrap around the buffer edges.
                x += tileWidth;
                if(x >= mapBufferWidth)
                    x -= mapBufferWidth;
            }

            y += tileHeight;
            if(y >= mapBufferHeight)
                y -= mapBufferHeight;
        }

    }

    int tileIndex(int col, int row)
    {
        int level = levelIndex;
        // Byte offset of the cell's first byte, or -1 outside the map. Width 40, column 5, row 2:
        // (2 * 40 + 5) * 2 = 170.
        if(col >= 0 && col < mapWidths[level] && row >= 0 && row < mapHeights[level])
            return (row * mapWidths[level] + col) * 2;
        return -1;
    }

    static byte tileType(int col, int row)
    {
        int level = levelIndex;
        if(col >= 0 && col < mapWidths[level] && row >= 0 && row < mapHeights[level])
        {
            // Bits 1 to 5 of the first byte. A first byte of 0x05 gives (0x05 & 0x3e) >> 1 = 2,
            // which is returned as 1.
            byte type = (byte)((tileData[level][(row * mapWidths[level] + col) * 2] & 0x3e) >> 1);
            // Raw types 2 and 1 are remapped to 1 and 3; other types pass through unchanged.
            if(type == 2)
                return 1;
            if(type == 1)
                return 3;
            return type;
        }
        // A cell outside the map counts as type 3, the same as raw type 1.
        return 3;
    }

    /**
     * Copies a width x height region at (srcX, srcY) of the map buffer to the screen at (x, y),
     * using the clip window.
     */
    void blitMap(int srcX, int srcY, int width, int height, int x, int y)
    {
        screenGc.setClip(x, y, width, height);
        screenGc.clipRect(x, y, width, height);
        screenGc.drawImage(mapBuffer, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    static void resetInput()
    {
        // Clears every slot, every pending change and lastKey, and restarts the idle count.
        idleTicks = 0;
        lastKey = -1;
        for(int i = 0; i < 8; i++)
        {
            keyState[i] = 0;
            keyPending[i] = 0;
        }

    }

    static void lockInput()
    {
        inputLocked = true;
        // Uses the wall clock rather than now, so the 300 ms window starts at the call itself.
        inputLockTime = System.currentTimeMillis();
    }

    /**
     * Maps a raw key code to a slot using the table for the current platform. The end key ends
     * the game loop directly.
     */
    protected void keyPressed(int keyCode)
    {
        // Events are dropped while redraw is set.
        if(redraw)
            return;
        if(inputLocked)
        {
            // A press within 300 ms of lockInput is ignored; the first press after that clears the
            // lock.
            if(System.currentTimeMillis() - inputLockTime <= 300L)
                return;
            inputLocked = false;
            inputLockTime = 0L;
        }
        int slot = -1;
        // Slots: 0 up, 1 down, 2 left, 3 right, 4 action during play, 5 left soft key, 6 right
        // soft key, or select in menus.
        switch(platform)
        {
        case 0:
        case 3:
        case 4:
            // Types 0, 3 and 4: keys 2, 4, 6 and 8 also move, while the other digits and the third
            // soft key act.
            switch(keyCode)
            {
            case KEY_END:
                running = 0;
                break;

            case KEY_SOFTKEY2:
                slot = 6;
                break;

            case KEY_SOFTKEY1:
                slot = 5;
                break;

            case KEY_SOFTKEY3:
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM3:
            case KEY_NUM5:
            case KEY_NUM7:
            case KEY_NUM9:
                // Action keys become the action slot during play and select everywhere else.
                lastKey = -1;
                if(state == 0)
                    slot = 4;
                else
                    slot = 6;
                break;

            case KEY_RIGHT_ARROW:
            case KEY_NUM6:
                slot = 3;
                break;

            case KEY_LEFT_ARROW:
            case KEY_NUM4:
                slot = 2;
                break;

            case KEY_DOWN_ARROW:
            case KEY_NUM8:
                slot = 1;
                break;

            case KEY_UP_ARROW:
            case KEY_NUM2:
                slot = 0;
                break;

            default:
                break;
            }
            break;

        case 1:
            // Type 1: all digits act, and '#' and '*' also mean up.
            switch(keyCode)
            {
            case KEY_END:
                running = 0;
                break;

            case KEY_SOFTKEY2:
                slot = 6;
                break;

            case KEY_SOFTKEY1:
                slot = 5;
                break;

            case KEY_SOFTKEY3:
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                lastKey = -1;
                if(state == 0)
                    slot = 4;
                else
                    slot = 6;
                break;

            case KEY_RIGHT_ARROW:
                slot = 3;
                break;

            case KEY_LEFT_ARROW:
                slot = 2;
                break;

            case KEY_DOWN_ARROW:
                slot = 1;
                break;

            case KEY_UP_ARROW:
            case KEY_POUND:
            case KEY_STAR:
                slot = 0;
                break;

            default:
                break;
            }
            break;

        case 2:
            // Type 2: key 5 means up during play and select elsewhere; the other digits act.
            switch(keyCode)
            {
            case KEY_END:
                running = 0;
                break;

            case KEY_SOFTKEY2:
                slot = 6;
                break;

            case KEY_SOFTKEY1:
                slot = 5;
                break;

            case KEY_SOFTKEY3:
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                lastKey = -1;
                if(state == 0)
                    slot = 4;
                else
                    slot = 6;
                break;

            case KEY_RIGHT_ARROW:
                slot = 3;
                break;

            case KEY_LEFT_ARROW:
                slot = 2;
                break;

            case KEY_DOWN_ARROW:
                slot = 1;
                break;

            case KEY_UP_ARROW:
                slot = 0;
                break;

            case KEY_NUM5:
                if(state == 0)
                    slot = 0;
                else
                    slot = 6;
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
        // A second press of left or right during play within 4 frames of the first sets 3, the
        // double tap. That branch leaves lastKey and the idle count alone.
        if(slot > -1)
            if(state == 0 && lastKey == slot && (lastKey == 2 || lastKey == 3) && idleTicks <= 4)
            {
                keyState[slot] = 3;
            } else
            {
                lastKey = (byte)slot;
                idleTicks = 0;
                // If a frame has not yet seen this slot's release, the press waits in keyPending
                // so the release shows first.
                if(keyState[slot] == -1)
                {
                    keyPending[slot] = 1;
                } else
                {
                    keyState[slot] = 1;
                    keyPending[slot] = 0;
                }
            }
    }

    /**
     * Release mapping mirrors keyPressed, but the soft keys and the end key are ignored and action keys
     * only count during play.
     */
    protected void keyReleased(int keyCode)
    {
        if(redraw)
            return;
        int slot = -1;
        // Soft keys and the end key need no release entry, because slots 5 to 7 are cleared every
        // frame anyway.
        switch(platform)
        {
        case 0:
        case 3:
        case 4:
            switch(keyCode)
            {
            case KEY_SOFTKEY3:
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM3:
            case KEY_NUM5:
            case KEY_NUM7:
            case KEY_NUM9:
                if(state == 0)
                    slot = 4;
                break;

            case KEY_RIGHT_ARROW:
            case KEY_NUM6:
                slot = 3;
                break;

            case KEY_LEFT_ARROW:
            case KEY_NUM4:
                slot = 2;
                break;

            case KEY_DOWN_ARROW:
            case KEY_NUM8:
                slot = 1;
                break;

            case KEY_UP_ARROW:
            case KEY_NUM2:
                slot = 0;
                break;

            default:
                break;
            }
            break;

        case 1:
            switch(keyCode)
            {
            case KEY_SOFTKEY3:
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                if(state == 0)
                    slot = 4;
                break;

            case KEY_RIGHT_ARROW:
                slot = 3;
                break;

            case KEY_LEFT_ARROW:
                slot = 2;
                break;

            case KEY_DOWN_ARROW:
                slot = 1;
                break;

            case KEY_UP_ARROW:
            case KEY_POUND:
            case KEY_STAR:
                slot = 0;
                break;

            default:
                break;
            }
            break;

        case 2:
            switch(keyCode)
            {
            case KEY_SOFTKEY3:
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                if(state == 0)
                    slot = 4;
                break;

            case KEY_RIGHT_ARROW:
                slot = 3;
                break;

            case KEY_LEFT_ARROW:
                slot = 2;
                break;

            case KEY_DOWN_ARROW:
                slot = 1;
                break;

            case KEY_UP_ARROW:
                slot = 0;
                break;

            case KEY_NUM5:
                if(state == 0)
                    slot = 0;
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
        // If a frame has not yet seen the press (state 1), the release waits in keyPending, so a
        // tap still counts as pressed for one frame.
        if(slot > -1)
            if(keyState[slot] == 1)
            {
                keyPending[slot] = -1;
            } else
            {
                keyState[slot] = -1;
                keyPending[slot] = 0;
            }
    }

    protected void hideNotify()
    {
        // Losing the screen during play opens the pause menu and stops the level clock.
        pauseGame();
    }

    /**
     * Needs no work: the run loop resumes updating and painting once isShown is true again.
     */
    protected void showNotify()
    {
    }
}
