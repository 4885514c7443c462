/*
 * Runs a complete top-down racing game on a 176×208 MIDP canvas: boot prompts, menus, profile
 * editing, level loading, the race loop and saved records. A worker thread calls repaint about
 * every 60 ms. Each paint folds the key masks gathered by keyPressed and keyReleased into
 * per-frame down, up and held sets, advances the screen chosen by state, and then draws that
 * screen, so game logic and rendering share the paint call. Screens change through setState, which
 * resets each screen's fields; menu screens slide in with slideIn and out with slideOut, and
 * slideOut calls setState when its exit animation ends. A race is built step by step in
 * STATE_RLOAD from the level_data and map_data resources, and finishRace ends it. Profiles, best
 * times and settings persist as decimal-text records in RMS record stores.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Much of the game state lives in static fields, and several are public (mapOffsetX, trackCells,
 * selectedLevel and others) so other classes can read them. As a result only one race and one
 * loaded profile exist at any time.
 */
public final class GameCanvas extends Canvas implements Runnable {
    // Constants
    private static final int COLOR_RED = 0xFF0000;
    /**
     * Colours are plain RGB with no alpha byte, as Graphics.setColor expects.
     */
    private static final int COLOR_WHITE = 0xFFFFFF;
    private static final int COLOR_BLACK = 0x000000;
    /**
     * This is the logical screen size that every layout coordinate below assumes. For example,
     * right-hand soft-key labels sit at x 174 and the loading bar is centred on x 88.
     */
    private static final int SCREEN_WIDTH = 176;
    private static final int SCREEN_HEIGHT = 208;
    /**
     * Target frame period in milliseconds. run sleeps to reach it, and each race frame adds it to
     * raceTimer, so race times count frames × 60 ms rather than wall-clock time.
     */
    private static final short TIME_LOOP = 60;

    // Key bits produced by keyCodeToMask()
    private static final int KEY_NUM0 = 0x1;
    /**
     * Each key has its own bit, so a screen can test several keys at once, as in KEY_FIRE |
     * KEY_NUM5, and keysHeld can track every key in one int.
     */
    private static final int KEY_NUM1 = 0x2;
    private static final int KEY_NUM2 = 0x4;
    private static final int KEY_NUM3 = 0x8;
    private static final int KEY_NUM4 = 0x10;
    private static final int KEY_NUM5 = 0x20;
    private static final int KEY_NUM6 = 0x40;
    private static final int KEY_NUM7 = 0x80;
    private static final int KEY_NUM8 = 0x100;
    private static final int KEY_NUM9 = 0x200;
    private static final int KEY_UP = 0x400;
    private static final int KEY_DOWN = 0x800;
    private static final int KEY_LEFT = 0x1000;
    private static final int KEY_RIGHT = 0x2000;
    private static final int KEY_FIRE = 0x4000;
    private static final int KEY_SOFT1 = 0x8000;
    private static final int KEY_SOFT2 = 0x10000;
    /**
     * Star is part of the same mask set, but paint checks it before any state logic, because it
     * opens and closes cheat entry on every screen.
     */
    private static final int KEY_STAR = 0x40000;
    private static final int KEY_POUND = 0x80000;

    // Game states
    private static final byte STATE_SOUND_SELECT = 0;
    /**
     * These values select the cases in paint, drawScreen and setState. They are bytes so that
     * state, nextSlideState and savedState can hold them.
     */
    private static final byte STATE_LOADING = 1;
    private static final byte STATE_INTRO = 2;
    private static final byte STATE_TITLE = 3;
    private static final byte STATE_GAME_PROF = 4;
    private static final byte STATE_PLLOAD = 5;
    private static final byte STATE_MENU = 6;
    /**
     * STATE_WORLD_TOUR through STATE_EXIT must stay consecutive and in the same order as
     * mainMenuItems. The main menu computes its target as STATE_WORLD_TOUR + menuIndex, so index
     * 5, About, gives 12, which is STATE_ABOUT.
     */
    private static final byte STATE_WORLD_TOUR = 7;
    private static final byte STATE_QUICK_RACE = 8;
    private static final byte STATE_TIMES = 9;
    private static final byte STATE_CONTROLS = 10;
    private static final byte STATE_OPTIONS = 11;
    private static final byte STATE_ABOUT = 12;
    private static final byte STATE_EXIT = 13;
    private static final byte STATE_RSELECT = 14;
    private static final byte STATE_CAR_SELECT = 15;
    private static final byte STATE_RLOAD = 16;
    private static final byte STATE_RACE = 17;
    private static final byte STATE_RESULTS = 18;
    private static final byte STATE_HUZZAH = 19;
    private static final byte STATE_CHAMPION = 20;
    /**
     * This state is entered and left by assigning state directly, in checkCheat and in paint,
     * never through setState. No screen setup runs, so the interrupted screen resumes exactly as
     * it was.
     */
    private static final byte STATE_SPLASH_CHEAT = 100;
    /**
     * Reached when DemoInfo reports the demo over, or when a won race advances selectedLevel to
     * DemoInfo.getLevelCount(). Its only input is the left soft key, which saves and quits.
     */
    private static final byte STATE_DEMOVER = 127;

    // Race modes
    private static final byte RACE_WORLD_TOUR = 1;
    /**
     * raceMode decides where a won race leads in STATE_RESULTS. World Tour goes to STATE_HUZZAH,
     * which advances the level and unlocks content. Quick Race goes back to race selection without
     * unlocking anything.
     */
    private static final byte RACE_QUICK_RACE = 2;

    /**
     * Step counter for states that take several frames: loading steps, the two intro fade phases,
     * and race-load steps. setState resets it to 0.
     */
    private int stage = 0;
    /**
     * run keeps looping only while this field refers to the thread that is running the loop.
     */
    private Thread gameThread = null;
    /**
     * Static so that the static quit paths in STATE_EXIT and STATE_DEMOVER can reach the MIDlet.
     */
    private static MainMidlet midlet = null;
    private static SoundPlayer sound = new SoundPlayer();
    /**
     * Small plain system font, set on the Graphics at the start of each drawScreen and in
     * drawTextList.
     */
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    static {
        // The remaining system fonts are requested once when the class loads. The returned objects
        // are not stored anywhere.
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    /**
     * Counts painted frames and wraps around as a byte. Blinking items test it with modulo: % 2
     * blinks every other frame, % 4 hides one frame in four, and % 10 hides one frame in ten.
     */
    private static byte frameCounter = 0;
    /**
     * Per-frame key sets built at the start of paint. keysDown holds keys pressed since the last
     * frame, keysUp holds keys released since then, and keysHeld holds keys still down.
     */
    private static int keysDown = 0, keysUp = 0, keysHeld = 0;
    /**
     * keyPressed and keyReleased write these between frames, and paint clears them right after
     * copying. A press that lands between two frames is therefore seen once in the next frame.
     */
    private int keyDownMask = 0, keyUpMask = 0;
    /**
     * The current screen. Change it through setState so the new screen's setup runs; the cheat
     * credits screen is the one exception.
     */
    private byte state = 0;

    // Settings
    private String[] soundLevelNames = {"OFF", "LO", "MED", "HI"};
    /**
     * Volume index 0 to 3, which matches soundLevelNames. The sound volume is 33 × index, giving
     * 0, 33, 66 or 99.
     */
    private static byte volumeLevel = 0;
    private static byte vibrateOn = 0;
    /**
     * Counts frames spent facing against the required track direction, capped at 127. The race
     * screen shows the warning once it passes 20.
     */
    private byte wrongWayTimer = 0;
    private byte raceMode = 0;


    // Effect variables
    private static int fadeValue = -1;
    /**
     * Full-screen ARGB overlay used by the intro fade. fadeValue is copied into every entry and
     * the buffer is drawn with alpha over the intro text; the field's -1 start value is replaced
     * with opaque black when the intro begins.
     */
    private int[] pixelBuffer = new int[SCREEN_WIDTH * SCREEN_HEIGHT];

    // Backgrounds
    private Image backgroundTile;
    /**
     * Index 0 is the colour car picture and index 1 the grey one. drawBackground chooses between
     * them using its carToShow argument.
     */
    private Image[] backgroundCars = new Image[2];
    private Image steeringImage;
    /**
     * Index 0 is the centre band, 1 the bent top piece (also used under the car card), 2 the left
     * slider and 3 the right slider, as drawBackground places them.
     */
    private Image[] panelImages = new Image[4];
    private Image panelTopImage;

    // Slide coordinates
    private int centerY = 45;
    /**
     * Half-height of the visible centre band: 0 when closed and 38 when fully open. drawBackground
     * clips the band to centerY ± panelHeight.
     */
    private int panelHeight = 0;
    /**
     * Current positions of the bent panel and the two sliders. slideIn and slideOut copy them from
     * the slide tables, one entry per frame.
     */
    private int bentPanelY, leftSliderX, rightSliderX;
    /**
     * Position in the slide tables. slideIn counts it up from 0, and slideOut counts it back down
     * to -1.
     */
    private byte slideIndex;
    /**
     * Seven steps each for the bent panel's y, the left slider's x and the right slider's right
     * edge. They are walked forward while sliding in and backward while sliding out. The right
     * slider ends on 176, the screen's right edge.
     */
    private int[] slideYTable = {25, 19, 15, 11, 8, 7, 6};
    private int[] slideXTable = {-77, -52, -32, -17, -7, -2, 0};
    private int[] slideXEndTable = {263, 238, 218, 193, 183, 178, 176};
    /**
     * Nine y steps for the third title image. Only the title path of slideIn uses them, which is
     * why that path runs slideIndex up to 8 while the panel tables stop at entry 6.
     */
    private int[] slideBarTable = {53, 59, 64, 68, 74, 77, 79, 81, 83};
    /**
     * x of the first title image. It starts 112 px off the left edge and moves 40 px per frame
     * until it reaches the centre, 88.
     */
    private int titleX = -112;
    /**
     * x of the second title image. It starts at 288 and moves left 40 px per frame to 88.
     */
    private int titleX2 = 288;
    private int titleY = 64;
    /**
     * The arrow bars start 9 px inside the band edges: the top arrow at 43 and the bottom arrow at
     * 45. slideIn pushes them out 2 px per frame and slideOut pulls them back.
     */
    private int buttonTopY = centerY - 11 + 9;
    private int buttonBottomY = centerY + 9 - 9;
    /**
     * Animation phase. 0 opens the band, 1 moves the title in, 2 slides the panels, 3 is idle, 4
     * slides the panels back, 5 moves the title out, 6 closes the band and 7 is finished. Input
     * handlers set 4 to start leaving a screen, even during the entry animation.
     */
    private byte slideState;

    // Race graphics
    private Image[] titleImages = new Image[3];
    private Image lapIcon;
    private Image timeIcon;
    private Image finalLapIcon;
    private Image lockIcon;
    private Image[] arrowImages = new Image[4];
    /**
     * The continent index also divides the levels: level = continentIndex × 5 + event. So "Asia"
     * covers levels 10 to 14.
     */
    private static String[] continentNames = {"N. America", "Europe", "Asia"};
    private static byte continentIndex = 0;
    private Image[] carIcons = new Image[3];
    private Image[] starImages = new Image[2];
    /**
     * Half-height of the car card's visible band, from 0 to 15. The browse keys respond only when
     * it is exactly 15.
     */
    private static int carCardSize = 0;
    /**
     * Per-frame change of carCardSize. It shrinks from 6 to 4 while the card opens and grows back
     * to 6 while it closes, which makes both trips land exactly on 15 and on 0.
     */
    private static int carCardStep = 6;
    private static byte carCardMode = 0;     // {0=NONE, 1=NEXT CAR, 2=PREVIOUS CAR, 3=CHOSEN}


    // Menus
    private String[] mainMenuItems = {
        "World Tour", "Quick Race", "Best Times", "Controls", "Options", "About", "Exit"
    };
    /**
     * Static so the run loop can set it when the canvas is hidden mid-race. The race's right soft
     * key toggles it.
     */
    private static boolean paused = false;
    private static String recordMessage = "";   // Shown when the player has broken a record
    /**
     * Event names indexed by selectedLevel % 5. That same event index chooses the rules in
     * STATE_RLOAD, finishRace and the results screen.
     */
    private String[] raceNames = {"Time Trial", "3 Lap Dash", "Rash Race", "Jump The Ramp", "The Finale"};

    // position images in top right of screen
    private Image[] positionImages = new Image[4];
    /**
     * positionImages is indexed by place - 1, so "1st" uses /pos_1.png.
     */
    private String[] placeNames = {"1st", "2nd", "3rd", "4th"};

    // Level data
    public static int mapOffsetX;       // scr_coordX = mapOffsetX + map_coordX
    /**
     * For example, with mapOffsetX -100 a map x of 150 appears at screen x 50.
     */
    public static int mapOffsetY;       // scr_coordY = mapOffsetY + map_coordY
    public static int mapPixelWidth;    // = mapColumns * 32
    public static int mapPixelHeight;   // = mapRows * 32
    /**
     * Read from level_data as signed bytes, so a map can have at most 127 columns and 127 rows.
     */
    private byte mapColumns;
    private byte mapRows;
    private byte messageTimer = 127;      // race start sequence: intro message, camera settling, then the 3-2-1 countdown
    private Image[] mapTiles;           // texture graphics for map
    /**
     * Indexed [column][row] and filled from map_data in loadLevel.
     */
    public static byte[][] mapCells;                    // map texture indices
    public static int firstWallTile, firstRampTile, firstSlowTile;  // tile index thresholds of the current continent
    /**
     * Names of the three profile slots. They are StringBuffers so the name editor can change
     * single characters in place.
     */
    private static StringBuffer[] profileNames = new StringBuffer[3];
    /**
     * Width of the name editor: the cursor runs from 0 to 7 and eight letter boxes are drawn.
     */
    private static byte nameLength = 8;
    private static boolean editingName = false;
    private static String nameBeforeEdit;  // the name as it was when Edit was pressed, for Cancel

    private static String[] statLabels = {"Acceleration", "Max. Speed", "Grip"};
    /**
     * Star counts out of 5 for each car slot (row) and each statLabels entry (column). The car
     * select screen fills that many stars.
     */
    private static int[][] carStats = {
        {2, 3, 1},
        {4, 3, 3},
        {5, 4, 5}
    };
    private static Car[] racers = new Car[4];    // racers[0] is the player
    /**
     * Starting value for best times where lower is better. formatTime shows it as 59:59:58,
     * because 999 ms / 17 = 58 and 3599 s is 59 min 59 s.
     */
    public static int timeLimit = 3599999;
    /**
     * Read from level_data. It sets every car's starting direction and, in Jump The Ramp, the
     * camera mode.
     */
    private byte startDirection = 0;
    /**
     * Read from level_data as [car][value], with x and y first. Jump The Ramp levels store none.
     */
    private int[][] startPositions;       // AI car start positions
    private byte menuIndex = 0;                   // current position within a menu
    /**
     * Checkpoint cells of the level, in lap order. [0] packs the required facing (low byte), cell
     * type (bits 8 to 15) and block layout (bits 16 to 23). [1] and [2] are the map x and y, and
     * [3] and [4] are width and height.
     */
    public static int[][] trackCells;
    /**
     * Set per event in STATE_RLOAD: 1 for Time Trial and Jump The Ramp, 3 for the others. The race
     * finishes when the player's laps reaches lapsToWin + 1.
     */
    public static byte lapsToWin;
    /**
     * Turbo level per continent, given to the player's car. Jump The Ramp ends when turboLevel
     * reaches 0, and the HUD bar is turboLevel × 2 px wide, which is 40 px at 20.
     */
    private byte[] carPower = {20, 20, 20};
    /**
     * Start-line data from level_data. [0] selects the orientation, and [1] and [2] give the map
     * position used by drawCheckerboard.
     */
    private static int[] trackStartData;
    /**
     * Race clock in milliseconds. It restarts when the countdown ends and advances 60 per racing
     * frame.
     */
    private static int raceTimer;
    /**
     * Frames left to show the lap time and the final-lap sign. It is set to 20 on each counted
     * lap.
     */
    private byte lapFlashTimer = 0;

    private static byte raceFinished;  // 0 while racing, then counts up to 10 after the finish
    public static int driveDistance;  // distance reached in Jump The Ramp
    /**
     * Result of finishRace. It decides the win sound, the results heading, the left soft-key label
     * and where that key leads.
     */
    private static boolean raceWon;

    // Race HUD
    private static int lapTimeShown;    // displays time taken at beginning of each lap
    private Vector messageLines = new Vector();
    /**
     * Height of the lower panel band that starts at y 78. It grows by 10 per frame up to 130,
     * where 78 + 130 reaches the screen bottom at 208. Screens draw their contents only once it
     * reaches 130.
     */
    private int panelOpenHeight = 78;

    // Race times
    private static int qualifyTime;
    /**
     * Targets for the current level, copied from qualifyTimes or qualifyDistances in STATE_RLOAD
     * and compared in finishRace.
     */
    private static int qualifyDistance;

    // Variables for which player has selected
    public static byte selectedProfile;
    /**
     * 0 to 14, equal to continent × 5 + event. For example, level 8 is Europe's Jump The Ramp.
     */
    public static byte selectedLevel;
    /**
     * The player's car slot. It also picks the sprite /car<slot>.png and sets the difficulty
     * passed to every car.
     */
    private static byte selectedCarSlot;

    private boolean painting = false;   // used to prevent concurrent access in the paint method
    private byte nextSlideState;

    /**
     * highestLevel is the highest level the loaded profile may race. unlockedCars is the highest
     * car slot it may choose. readProfile loads both per profile, and the reward screen raises
     * them.
     */
    private static byte highestLevel,
            unlockedCars;

    // Saved stuff
    private static int recordDistance;
    /**
     * Events 0, 1, 2 and 4 store race times in ms, where lower is better. Event 3 stores a Jump
     * The Ramp distance, where higher is better. That is why initProfiles, the best-times screen
     * and finishRace treat index 3 separately.
     */
    private static int[][] bestTimes = {// for 5 events
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0}
    }; // [continent][event]

    // Qualify target time/distance
    private int[] qualifyTimes = {37800, 33280, 40200};
    /**
     * The matching Time Trial targets in qualifyTimes are ms per continent, so 37800 shows as
     * 00:37:47. These Jump The Ramp targets are feet per continent: 400, 480 and 500.
     */
    private int[] qualifyDistances = {200 * 2, 240 * 2, 250 * 2};          //in feet
    // Collision block offsets inside a track cell, by cell layout
    private int[][] blockOffsetX = {
        {6, 15, 24, 35, 48, 61, 76},
        {35, 50, 64, 77, 88, 97, 106},
        {35, 50, 64, 77, 88, 97, 106},
        {6, 15, 24, 35, 48, 61, 76}
    };
    /**
     * The row is the cell's block layout, taken from bits 16 to 23 of trackCells[i][0]. Each row
     * lists seven 16 px blocks, and blockOffsetX and blockOffsetY give their offsets from the
     * cell's top-left corner.
     */
    private int[][] blockOffsetY = {
        {61, 48, 35, 24, 15, 6, 0},
        {0, 6, 15, 24, 35, 48, 61},
        {111, 105, 97, 87, 76, 63, 50},
        {50, 63, 76, 87, 97, 105, 111}
    };

    // CHEAT VARIABLES
    private static boolean cheatAlwaysWin = false;
    /**
     * True between the first and second star press. Digits 1, 3, 7 and 9 typed in that window go
     * into cheatBuffer. cheatAlwaysWin, set by one code, makes finishRace start every result as a
     * win.
     */
    private boolean cheatEntry = false;
    private Vector specialThanks = new Vector();

    /**
     * Holds at most four digits, as appendCheatChar enforces. checkCheat clears it.
     */
    private StringBuffer cheatBuffer = new StringBuffer();
    private static byte savedState = 0;
    /**
     * Frames left of the "Cheat Activated" notice, set to 16 by a matching code. While it is above
     * 0 and no entry is in progress, paint counts it down instead of running state logic.
     */
    private static byte cheatMessageTimer = 0;

    /**
     * setState(STATE_INTRO) fills the fade buffer with opaque black, and then the frame thread
     * starts. The game then opens on STATE_SOUND_SELECT, whose setup initialises TextRenderer and
     * loads the arrows. loadRecords creates the stores on a first run, loadSettings reads back the
     * slot, volume and vibration, and loadProfileNames reads the three names.
     */
    public GameCanvas(MainMidlet midlet) {
        GameCanvas.midlet = midlet;
        setFullScreenMode(true);
        setState(STATE_INTRO);
        gameThread = new Thread(this);
        gameThread.start();
        setState(STATE_SOUND_SELECT);

        // Load records from RMS
        loadRecords();
        loadSettings();
        loadProfileNames();
    }

    /**
     * Left empty because background handling happens in run, which checks isShown every frame.
     */
    public final void hideNotify() {
    }

    public final void showNotify() {
    }

    /**
     * Frame driver. It requests a paint and then sleeps the rest of the 60 ms period, so all game
     * logic runs on the paint call.
     */
    public final void run() {
        long timeNow = 0,
                timeToSleep = 0;

        // The loop ends once gameThread points at another thread or at null.
        while (gameThread == Thread.currentThread()) {
            // Any exception in a frame, including an interrupted sleep, is caught and ignored, and
            // the loop keeps going.
            try {
                // tells if game is in background
                if (!this.isShown() && state == STATE_RACE) {
                    // Only a race is paused automatically when the canvas is not shown. The player
                    // resumes it with the right soft key.
                    paused = true;
                }

                timeNow = System.currentTimeMillis();

                // repaint only requests a paint. The matching paint call runs input handling, the
                // state logic and the drawing.
                repaint();

                // set fps
                timeToSleep = TIME_LOOP - (System.currentTimeMillis() - timeNow);

                // An overlong frame gives a sleep of 0 rather than a negative value, for which
                // Thread.sleep would throw. For example, 15 ms spent gives a 45 ms sleep.
                if (timeToSleep < 0) {
                    timeToSleep = 0;
                }

                Thread.sleep(timeToSleep);
            } catch (Exception e) {
            }
        }

    }

    public final void paint(Graphics g) {
        // If a previous paint is still running, this frame is skipped entirely, so state is never
        // updated by two paints at once.
        if (painting) {
            return;
        }

        painting = true;

        // Update input (holds/taps)
        keysDown = keyDownMask;
        keysUp = keyUpMask;

        // keysHeld is the held-key state. A bit stays set from the press until the matching
        // release, which is what turning and the Controls screen use.
        keysHeld |= keyDownMask;
        // The press bit is set before the release bit is cleared. A key pressed and released
        // within one frame therefore appears in keysDown and keysUp but does not stay in keysHeld.
        keysHeld &= ~keyUpMask;   // released keys

        keyDownMask = 0;
        keyUpMask = 0;

        // The MAIN STATE ENGINE

        // '*' starts cheat entry, a second '*' checks the entered code
        if ((keysDown & KEY_STAR) != 0) {
            if (!cheatEntry) {
                cheatEntry = true;
            } else {
                checkCheat();
            }
        }

        // Only the digits 1, 3, 7 and 9 are collected, at most one per frame, tested in that
        // order. Those keys still reach the current screen's own handling as well.
        if (cheatEntry) {
            if ((keysDown & KEY_NUM1) != 0) {
                appendCheatChar('1');
            } else if ((keysDown & KEY_NUM3) != 0) {
                appendCheatChar('3');
            } else if ((keysDown & KEY_NUM7) != 0) {
                appendCheatChar('7');
            } else if ((keysDown & KEY_NUM9) != 0) {
                appendCheatChar('9');
            }
        }

        if (!cheatEntry && cheatMessageTimer > 0) {
            // Don't accept input during cheat messages
            cheatMessageTimer--;
        } else {
            // Accept input

            // Update level in case of cheating
            DemoInfo.setLevel(selectedLevel);

            // Each case updates one screen for this frame. drawScreen then draws the same state
            // after the switch.
            switch (state) {
                //===================
                // SOUND PROMPT STALK
                //===================
                case STATE_SOUND_SELECT:
                    // The left soft key turns sound and vibration on at full volume, and the right
                    // soft key turns both off. Either choice starts loading.
                    if ((keysDown & KEY_SOFT1) != 0) {
                        // Sound on
                        vibrateOn = 1;
                        volumeLevel = 3;
                        // Volume 3 × 33 gives 99.
                        sound.setVolume(33 * volumeLevel);
                        setState(STATE_LOADING);
                    } else if ((keysDown & KEY_SOFT2) != 0) {
                        // Sound off
                        vibrateOn = 0;
                        volumeLevel = 0;
                        sound.setVolume(33 * volumeLevel);
                        setState(STATE_LOADING);
                    }
                    break;

                //===================
                // LOADING STALK
                //===================
                case STATE_LOADING:
                    // One loading step per frame. Steps 0, 2, 3, 4 and 5 do the work, the other
                    // steps only advance the bar, and when stage reaches 10 the intro starts.
                    switch (stage) {
                        case 0:
                            sound.loadSounds();
                            break;
                        case 2:
                            backgroundTile = loadImage("/bg_tile.png");
                            backgroundCars[0] = loadImage("/bgcar_color.png");
                            backgroundCars[1] = loadImage("/bgcar_gray.png");
                            panelImages[0] = loadImage("/panel.png");
                            panelImages[1] = loadImage("/panel_ct.png");
                            panelImages[2] = loadImage("/panel_lt.png");
                            panelImages[3] = loadImage("/panel_rt.png");
                            panelTopImage = loadImage("/panel_ct_f.png");
                            titleImages[0] = loadImage("/txt_mons.png");
                            titleImages[1] = loadImage("/txt_carz.png");
                            titleImages[2] = loadImage("/txt_rally.png");
                            break;
                        case 3:
                            // Create static mathematical lookups for pre-calculated angular speed variations
                            FixedNumber x = new FixedNumber(0L, 0L), y = new FixedNumber(0L, 0L);

                            // These tables have 91 entries, covering 0..90 degrees. Row 0 holds
                            // sin (read for Y) and row 1 holds cos (read for X), both scaled by
                            // 1000 and rounded. Entry 0 is 0 and 1000; entry 90 is 1000 and 0.
                            for (int i = 0; i <= 90; i++) {
                                // For example, i = 30 stores 500 in row 0 and 866 in row 1, the
                                // sine and cosine of 30 degrees scaled by 1000.
                                y = FixedNumber.sin(FixedNumber.toRadians(new FixedNumber(i)));
                                y = FixedNumber.round(y.multiply(1000L));
                                Car.speedTable[0][i] = Integer.parseInt(y.toString());

                                x = FixedNumber.cos(FixedNumber.toRadians(new FixedNumber(i)));
                                x = FixedNumber.round(x.multiply(1000L));
                                Car.speedTable[1][i] = Integer.parseInt(x.toString());
                            }
                            break;
                        case 4:
                            // Icons
                            carIcons[0] = loadImage("/car0_icon.png");
                            carIcons[1] = loadImage("/car1_icon.png");
                            carIcons[2] = loadImage("/car2_icon.png");
                            starImages[0] = loadImage("/star_0.png");
                            starImages[1] = loadImage("/star_1.png");
                            lockIcon = loadImage("/lock.png");
                            break;
                        case 5:
                            steeringImage = loadImage("/steering.png");
                            break;
                        default:
                            break;
                    }

                    // drawScreen draws the bar stage × 14 px wide, so ten steps fill 140 px.
                    if (stage < 10) {
                        stage++;
                    } else {
                        setState(STATE_INTRO);
                    }

                    break;

                //===================
                // SPLASH
                //===================
                case STATE_INTRO:
                    // Update palette
                    for (int i = 0; i < pixelBuffer.length; i++) {
                        // The buffer is filled before this frame changes fadeValue, so the drawn
                        // overlay lags fadeValue by one frame.
                        pixelBuffer[i] = fadeValue;
                    }

                    // In an even stage, alpha falls by 0x0F per frame from 0xFF to 0, which takes
                    // 17 frames and reveals the text. In an odd stage, alpha rises back to 0xFF.
                    if (stage % 2 == 0) {
                        // Fade in
                        if (fadeValue != 0x00000000) {
                            fadeValue -= 0x0F000000;   // decrease alpha
                        } else {
                            stage++;
                        }
                    } else if (stage % 2 == 1) {
                        // Fade out
                        if (fadeValue != 0xFF000000) {
                            fadeValue += 0x0F000000;   // increase alpha
                        } else {
                            stage++;
                        }

                        // Checked right after the fade-out increment, so the title screen begins
                        // on the frame the fade-out completes.
                        if (stage == 2) {
                            setState(STATE_TITLE);
                        }
                    }

                    break;

                //===================
                // TITLE STALK
                //===================
                case STATE_TITLE:
                    // slideIn(true) adds the phase that moves the title images in. FIRE or 5
                    // starts slideOut toward profile selection even mid-animation, and setState
                    // runs once the band has closed.
                    if (slideState < 3) {
                        slideIn(true);
                    } else if (slideState > 3) {
                        slideOut(nextSlideState);
                    }

                    // Input
                    if ((keysDown & (KEY_FIRE | KEY_NUM5)) != 0) {
                        sound.playSound(1);
                        slideState = 4;
                        nextSlideState = STATE_GAME_PROF;
                    }

                    break;

                //===================
                // GAME PROFILES STALK
                //===================
                case STATE_GAME_PROF:
                    // Update animation
                    if (slideState < 3) {
                        slideIn(false);
                    } else if (slideState > 3) {
                        slideOut(nextSlideState);
                    }

                    // Input
                    if ((keysDown & KEY_SOFT1) != 0) {
                        // The left soft key loads the highlighted slot and the right soft key
                        // wipes it. The up and down keys cycle through the three slots.
                        selectedProfile = menuIndex;
                        slideState = 4;
                        nextSlideState = STATE_PLLOAD;
                    } else if ((keysDown & KEY_SOFT2) != 0) {
                        // Reset this profile
                        initProfiles(true);
                        // initProfiles resets all three names and the shared progress in memory,
                        // but only this slot is written. loadProfileNames then restores the other
                        // two names from their own stores.
                        saveProfile(menuIndex, true);
                        loadProfileNames();
                    } else if ((keysDown & (KEY_DOWN | KEY_NUM8)) != 0) {
                        // Wraps around: 0 → 1 → 2 → 0, and upward from 0 goes back to 2.
                        if (menuIndex < 2) {
                            menuIndex++;
                        } else {
                            menuIndex = 0;
                        }
                    } else if ((keysDown & (KEY_UP | KEY_NUM2)) != 0) {
                        if (menuIndex > 0) {
                            menuIndex--;
                        } else {
                            menuIndex = 2;
                        }
                    }

                    break;

                //===================
                // PROFILE LOAD STALK
                //===================
                case STATE_PLLOAD:
                    // Update animation
                    if (slideState < 3) {
                        slideIn(false);
                    } else if (slideState > 3) {
                        slideOut(nextSlideState);
                    }

                    // Update panel
                    if (panelOpenHeight < 130) {
                        // Opens the lower panel by 10 px per frame from the 0 that setState gave
                        // it. After 13 frames it reaches 130 and the screen's contents appear.
                        panelOpenHeight += 10;
                    }

                    // Input
                    if ((keysDown & KEY_SOFT1) != 0) {
                        // The left soft key means Update while editing and Ok otherwise. The right
                        // soft key means Cancel while editing and Edit otherwise.
                        if (editingName) {
                            // Save the name to RAM
                            editingName = false;

                            // Remove spaces on start and end of name
                            String temp = profileNames[selectedProfile].toString();
                            // Trimming removes the padding spaces the editor added, so "ABC     "
                            // becomes "ABC". The name is only stored when Ok is pressed later.
                            temp = temp.trim();
                            profileNames[selectedProfile] = new StringBuffer(temp);
                        } else {
                            // Save user currently in slot
                            saveProfile(selectedProfile, true);
                            // The store was just rewritten with saveProfile(selectedProfile,
                            // true). That call deletes the old store first, so the five records
                            // come back as ids 1 to 5, the order readProfile expects.
                            slideState = 4;
                            nextSlideState = STATE_MENU;
                        }
                    } else if ((keysDown & KEY_SOFT2) != 0) {
                        if (editingName) {
                            // Cancel restores the copy of the name taken when editing began.
                            editingName = false;
                            profileNames[selectedProfile] = new StringBuffer(nameBeforeEdit);
                        } else {
                            // Edit my name
                            editingName = true;
                            // The copy kept here is what Cancel restores.
                            nameBeforeEdit = profileNames[selectedProfile].toString();
                            // While editing, menuIndex is the cursor position within the name.
                            menuIndex = 0;
                        }
                    }

                    // Update name (if reqd)
                    if (editingName) {
                        // Pad the name with spaces up to the cursor so that position can be edited
                        while (profileNames[selectedProfile].length() <= menuIndex) {
                            // Padding happens every frame the cursor moves right, so the letter
                            // under the cursor always exists before the key handlers read it.
                            profileNames[selectedProfile].append(' ');
                        }

                        if ((keysDown & (KEY_LEFT | KEY_NUM4)) != 0) {
                            if (menuIndex > 0) {
                                menuIndex--;
                            }
                        } else if ((keysDown & (KEY_RIGHT | KEY_NUM6)) != 0) {
                            // The cursor stops at nameLength - 1, the eighth box, and does not
                            // wrap.
                            if (menuIndex < nameLength - 1) {
                                menuIndex++;
                            }
                        } else if ((keysDown & (KEY_UP | KEY_NUM2)) != 0) {
                            // Up steps back through the alphabet: 'C' becomes 'B', 'A' wraps to
                            // 'Z', and a blank becomes 'Z'. Any other character below 'A' is left
                            // unchanged.
                            if (profileNames[selectedProfile].charAt(menuIndex) != ' ') {
                                if (profileNames[selectedProfile].charAt(menuIndex) > 'A') {
                                    profileNames[selectedProfile].setCharAt(menuIndex, (char) (profileNames[selectedProfile].charAt(menuIndex) - 1));
                                } else if (profileNames[selectedProfile].charAt(menuIndex) == 'A') {
                                    profileNames[selectedProfile].setCharAt(menuIndex, 'Z');
                                }
                            } else if (profileNames[selectedProfile].charAt(menuIndex) == ' ') {
                                profileNames[selectedProfile].setCharAt(menuIndex, 'Z');
                            }
                        } else if ((keysDown & (KEY_DOWN | KEY_NUM8)) != 0) {
                            // Down steps forward: 'Y' becomes 'Z', 'Z' wraps to 'A', and a blank
                            // becomes 'A'. Characters above 'Z', such as lower-case letters, are
                            // left unchanged.
                            if (profileNames[selectedProfile].charAt(menuIndex) != ' ') {
                                if (profileNames[selectedProfile].charAt(menuIndex) < 'Z') {
                                    profileNames[selectedProfile].setCharAt(menuIndex, (char) (profileNames[selectedProfile].charAt(menuIndex) + 1));
                                } else if (profileNames[selectedProfile].charAt(menuIndex) == 'Z') {
                                    profileNames[selectedProfile].setCharAt(menuIndex, 'A');
                                }
                            } else if (profileNames[selectedProfile].charAt(menuIndex) == ' ') {
                                profileNames[selectedProfile].setCharAt(menuIndex, 'A');
                            }
                        } else if ((keysDown & KEY_NUM0) != 0) {
                            // 0 blanks the letter under the cursor. Trailing blanks are trimmed on
                            // Update.
                            profileNames[selectedProfile].setCharAt(menuIndex, ' ');
                        }
                    }

                    break;

                //===================
                // GAME MENU STALK
                //===================
                case STATE_MENU:

                    // Update panel
                    if (panelOpenHeight < 130) {
                        panelOpenHeight += 10;
                    }

                    // Update animation
                    if (slideState < 3) {
                        slideIn(false);
                    } else if (slideState > 3) {
                        slideOut(nextSlideState);
                    }

                    // Input
                    if ((keysDown & (KEY_DOWN | KEY_NUM8)) != 0) {
                        // Wraps over the seven menu items in both directions.
                        if (menuIndex < mainMenuItems.length - 1) {
                            menuIndex++;
                        } else {
                            menuIndex = 0;
                        }
                    } else if ((keysDown & (KEY_UP | KEY_NUM2)) != 0) {
                        if (menuIndex > 0) {
                            menuIndex--;
                        } else {
                            menuIndex = (byte) (mainMenuItems.length - 1);
                        }
                    } else if ((keysDown & (KEY_FIRE | KEY_NUM5)) != 0) {
                        // Give new menu graphics
                        slideState = 4;
                        // Menu position maps straight onto a state number. For example, Options at
                        // index 4 gives 11.
                        nextSlideState = (byte) (STATE_WORLD_TOUR + menuIndex);
                        // Both race modes go to race selection instead of their own states.
                        // raceMode records which mode was chosen, and the selector opens at the
                        // profile's highest level.
                        if (nextSlideState == STATE_WORLD_TOUR) {
                            // World Tour
                            sound.playSound(1);
                            raceMode = RACE_WORLD_TOUR;
                            nextSlideState = STATE_RSELECT;
                            selectedLevel = highestLevel;
                        } else if (nextSlideState == STATE_QUICK_RACE) {
                            // Quick Race
                            sound.playSound(1);
                            raceMode = RACE_QUICK_RACE;
                            nextSlideState = STATE_RSELECT;
                            selectedLevel = highestLevel;
                        }
                    }
                    break;

                //===================
                // BEST TIMES STALK
                //===================
                case STATE_TIMES:
                    // Update animation
                    if (slideState < 3) {
                        slideIn(false);
                    } else if (slideState > 3) {
                        slideOut(nextSlideState);
                    }


                    // Update panel
                    if (panelOpenHeight < 130) {
                        panelOpenHeight += 10;
                    }

                    // Input
                    if ((keysDown & (KEY_RIGHT | KEY_NUM6)) != 0) {
                        // Changing continent resets the row cursor. Continents stop at either end
                        // instead of wrapping.
                        menuIndex = 0;
                        if (continentIndex < continentNames.length - 1) {
                            continentIndex++;
                        }
                    } else if ((keysDown & (KEY_LEFT | KEY_NUM4)) != 0) {
                        menuIndex = 0;
                        if (continentIndex > 0) {
                            continentIndex--;
                        }
                    } else if ((keysDown & KEY_SOFT2) != 0) {
                        slideState = 4;
                        nextSlideState = STATE_MENU;
                    }

                    break;

                //===================
                // CONTROLS STALK
                //===================
                case STATE_CONTROLS:
                    // Update animation
                    if (slideState < 3) {
                        slideIn(false);
                    } else if (slideState > 3) {
                        slideOut(nextSlideState);
                    }

                    // Update panel
                    if (panelOpenHeight < 130) {
                        panelOpenHeight += 10;
                    }

                    // Input
                    if ((keysDown & KEY_SOFT2) != 0) {
                        slideState = 4;
                        nextSlideState = STATE_MENU;
                    }

                    break;

                //===================
                // OPTIONS STALK
                //===================
                case STATE_OPTIONS:
                    // Update animation
                    if (slideState < 3) {
                        slideIn(false);
                    } else if (slideState > 3) {
                        slideOut(nextSlideState);
                    }

                    // Update panel
                    if (panelOpenHeight < 130) {
                        panelOpenHeight += 10;
                    }

                    // Input
                    if ((keysDown & (KEY_DOWN | KEY_NUM8)) != 0) {
                        // There are only two rows, so 1 - menuIndex toggles between them for
                        // either direction key.
                        menuIndex = (byte)(1 - menuIndex);
                    } else if ((keysDown & (KEY_UP | KEY_NUM2)) != 0) {
                        menuIndex = (byte)(1 - menuIndex);
                    } else if ((keysDown & KEY_SOFT1) != 0) {
                        if (menuIndex == 0) {
                            // Change volume level
                            if (volumeLevel < soundLevelNames.length - 1) {
                                // Volume cycles OFF, LO, MED, HI and back to OFF.
                                volumeLevel++;
                            } else {
                                volumeLevel = 0;
                            }

                            // 33 × level gives 0, 33, 66 or 99.
                            sound.setVolume(33 * volumeLevel);
                        } else if (menuIndex == 1) {
                            // Toggle vibrate
                            vibrateOn = (byte) (1 - vibrateOn);
                        }
                    } else if ((keysDown & KEY_SOFT2) != 0) {
                        slideState = 4;
                        nextSlideState = STATE_MENU;
                    }

                    break;

                //===================
                // ABOUT STALK
                //===================
                case STATE_ABOUT:
                    // Update animation
                    if (slideState < 3) {
                        slideIn(false);
                    } else if (slideState > 3) {
                        slideOut(nextSlideState);
                    }

                    // Update panel
                    if (panelOpenHeight < 130) {
                        panelOpenHeight += 10;
                    }

                    // Input
                    if ((keysDown & KEY_SOFT2) != 0) {
                        slideState = 4;
                        nextSlideState = STATE_MENU;
                    }

                    break;

                //===================
                // EXIT CONFIRM STALK
                //===================
                case STATE_EXIT:
                    // Input
                    if ((keysDown & KEY_SOFT1) != 0) {
                        // Yes --> Quit
                        saveProfile(selectedProfile, true);
                        // The loaded profile is saved to a freshly rewritten store just before
                        // quitting.
                        midlet.quit(true);
                    } else if ((keysDown & KEY_SOFT2) != 0) {
                        // No --> Previous menu
                        setState(STATE_MENU);
                    }
                    break;

                //===================
                // RACE SELECTION STALK
                //===================
                case STATE_RSELECT:
                    // Update animation
                    if (slideState < 3) {
                        slideIn(false);
                    } else if (slideState > 3) {
                        slideOut(nextSlideState);
                    }

                    // Update panel
                    if (panelOpenHeight < 130) {
                        panelOpenHeight += 10;
                    }

                    // Input
                    if ((keysDown & (KEY_RIGHT | KEY_NUM6)) != 0) {
                        menuIndex = 0;
                        if (continentIndex < continentNames.length - 1) {
                            continentIndex++;
                        }
                    } else if ((keysDown & (KEY_LEFT | KEY_NUM4)) != 0) {
                        menuIndex = 0;
                        if (continentIndex > 0) {
                            continentIndex--;
                        }
                    } else if ((keysDown & (KEY_DOWN | KEY_NUM8)) != 0) {
                        if (menuIndex < raceNames.length - 1) {
                            menuIndex++;
                        } else {
                            menuIndex = 0;
                        }
                    } else if ((keysDown & (KEY_UP | KEY_NUM2)) != 0) {
                        if (menuIndex > 0) {
                            menuIndex--;
                        } else {
                            menuIndex = (byte) (raceNames.length - 1);
                        }
                    } else if ((keysDown & (KEY_FIRE | KEY_NUM5)) != 0) {
                        // The level comes from the two selectors. For example, Europe and Rash
                        // Race give 1 × 5 + 2 = 7.
                        byte nextLevel = (byte) (continentIndex * 5 + menuIndex);

                        // Locked levels, those above highestLevel, ignore the press.
                        if (nextLevel <= highestLevel) {
                            selectedLevel = nextLevel;
                            // Then, show car presentation
                            slideState = 4;
                            nextSlideState = STATE_CAR_SELECT;
                        }
                    } else if ((keysDown & KEY_SOFT2) != 0) {
                        slideState = 4;
                        nextSlideState = STATE_MENU;
                    }

                    break;

                //===================
                // CAR SELECT STALK
                //===================
                case STATE_CAR_SELECT:
                    // Update animation
                    if (slideState < 3) {
                        slideIn(false);
                    } else if (slideState > 3) {
                        slideOut(nextSlideState);
                    }

                    // Update panel
                    if (panelOpenHeight < 130) {
                        // The car card only starts animating once the panel is fully open at 130.
                        panelOpenHeight += 10;
                    } else {
                        // Update 'car select'
                        if (carCardMode == 0) {
                            // Not sliding, so pop up
                            if (carCardSize < 15) {
                                // With steps 6, 5 and 4 the size goes 0 → 6 → 11 → 15, ending
                                // exactly on the 15 that browsing requires.
                                carCardSize += carCardStep;

                                if (carCardStep > 4) {
                                    carCardStep--;
                                }
                            }
                        } else {
                            // Car changing? slide to new
                            if (carCardSize > 0) {
                                // Closing runs in reverse while the step grows back to 6: 15 → 11
                                // → 6 → 0.
                                carCardSize -= carCardStep;

                                if (carCardSize < 0) {
                                    carCardSize = 0;
                                }

                                if (carCardStep < 6) {
                                    carCardStep++;
                                }
                            } else {
                                // Once the card is closed, the car index moves and the mode
                                // returns to 0, so the next frames reopen the card for the new
                                // car. Mode 3 matches neither branch and leaves the card closed.
                                if (carCardMode == 1) {
                                    if (menuIndex < carIcons.length - 1) {
                                        carCardMode = 0;
                                        carCardSize = 0;
                                        menuIndex++;
                                    }
                                } else if (carCardMode == 2) {
                                    if (menuIndex > 0) {
                                        carCardMode = 0;
                                        carCardSize = 0;
                                        menuIndex--;
                                    }
                                }
                            }
                        }
                    }

                    // Input
                    if ((keysDown & (KEY_RIGHT | KEY_NUM6)) != 0) {
                        // Browsing is only accepted when the card is fully open (carCardSize ==
                        // 15), so a change cannot start mid-animation.
                        if (carCardSize == 15 && menuIndex < carIcons.length - 1) {
                            // Browsing only records the direction here. The card then closes, and
                            // the index changes once carCardSize reaches 0.
                            carCardMode = 1;
                        }
                    } else if ((keysDown & (KEY_LEFT | KEY_NUM4)) != 0) {
                        if (carCardSize == 15 && menuIndex > 0) {
                            carCardMode = 2;
                        }
                    } else if ((keysDown & (KEY_FIRE | KEY_NUM5)) != 0) {
                        // Slots up to unlockedCars can be picked. With unlockedCars at 0, only the
                        // first car can be chosen.
                        if (menuIndex <= unlockedCars) {
                            selectedCarSlot = menuIndex;
                            // Mode 3 closes the card during the slide-out without changing the
                            // car.
                            carCardMode = 3;

                            // Load car stuff
                            slideState = 4;
                            nextSlideState = STATE_RLOAD;
                        }
                    } else if ((keysDown & KEY_SOFT2) != 0) {
                        slideState = 4;
                        nextSlideState = STATE_RSELECT;
                    }

                    break;

                case STATE_RLOAD:
                    // One step per frame, as in STATE_LOADING. Case 1 sets up the rules and the
                    // level, case 2 the player, cases 3 to 5 the AI cars, and cases 6 and 7 the
                    // HUD images. When stage reaches 10 the race begins.
                    switch (stage) {
                        case 1:
                            // Race info
                            String info = "";
                            // Every race-wide value is reset here because Try Again re-enters this
                            // state with the same level.
                            raceFinished = 0;
                            driveDistance = 0;
                            racers[1] = racers[2] = racers[3] = null;
                            messageTimer = 127;
                            lapFlashTimer = 0;
                            raceTimer = 0;
                            wrongWayTimer = 0;

                            // Event rules chosen by selectedLevel % 5. They set the lap count and,
                            // for Time Trial and Jump The Ramp, the qualifying target for the
                            // continent.
                            switch (selectedLevel % 5) {
                                case 0:
                                    lapsToWin = 1;
                                    // For example, Europe's Time Trial, level 5, takes
                                    // qualifyTimes[1], 33280 ms, shown as 00:33:16.
                                    qualifyTime = qualifyTimes[selectedLevel / 5];
                                    info = "Complete the lap in " + formatTime(qualifyTime)
                                            + " to qualify for the next race.";
                                    break;
                                case 1:
                                    lapsToWin = 3;
                                    info = "Come first in this race to qualify for the next race.";
                                    break;
                                case 2:
                                    lapsToWin = 3;
                                    info = "3 laps of rash driving. Jump up the ramp or you'll lose speed.";
                                    break;
                                case 3:
                                    lapsToWin = 1;
                                    qualifyDistance = qualifyDistances[selectedLevel / 5];
                                    info = "Speed up and jump the ramp to travel atleast " + qualifyDistance + " feet. Avoid bumping into the boundaries or your top speed will decrease.";
                                    break;
                                case 4:
                                    lapsToWin = 3;
                                    info = "It's time for the final race of this continent.";
                                    break;
                                default:
                                    break;
                            }
                            // A 156 px line width leaves a margin inside the 166 px message box
                            // drawn at x 5. loadLevel, the next call, must run before the later
                            // steps, because the cars take their start positions, direction and
                            // map offset from it.
                            messageLines = wrapText(info, 156);

                            // Level graphics
                            loadLevel();
                            break;
                        case 2:
                            // Player car
                            String path = "/car" + selectedCarSlot + ".png";
                            // The player is placed at the screen centre, (88, 104), in screen
                            // coordinates. updateCollisions and isAhead compare it without adding
                            // mapOffset, while the map scrolls beneath it.
                            racers[0] = new Car(path, "/redcar.anu");
                            racers[0].setPosition(SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, startDirection);

                            racers[0].setControlMode((byte) 0);
                            // The player's difficulty is the slot plus one, while AI cars get the
                            // slot itself.
                            racers[0].setDifficulty(selectedCarSlot + 1);

                            // init camera
                            racers[0].setViewPosition(SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2);
                            if ((selectedLevel % 5) == 3) {
                                // Jump the Ramp uses a view mode depending on the start direction
                                racers[0].setViewMode(1 + startDirection * 3);
                            } else {
                                // Init 'normal' camera
                                racers[0].setViewMode(0);
                            }

                            // Turbo level
                            racers[0].setTurboLevel(carPower[selectedLevel / 5]);
                            break;
                        case 3:
                            // First AI car
                            String path1 = null;
                            // The AI sprite never matches the player's: slots 0 and 2 race against
                            // car1, and slot 1 races against car0.
                            if (selectedCarSlot == 0 || selectedCarSlot == 2) {
                                path1 = "/car1.png";
                            } else {
                                path1 = "/car0.png";
                            }

                            // Time Trial and Jump The Ramp have no AI cars, so racers[1] to
                            // racers[3] stay null from step 1.
                            if (!isSoloRace()) {
                                racers[1] = new Car(path1, "/redcar.anu");
                                // AI positions are map coordinates, so each AI camera starts at
                                // mapOffset plus the car's start position.
                                racers[1].setPosition(startPositions[0][0], startPositions[0][1], startDirection);
                                racers[1].setControlMode((byte) 1);
                                racers[1].setDifficulty(selectedCarSlot);
                                // AI acceleration is set relative to the player's: +1 for the
                                // first two AI cars and +2 for the third.
                                racers[1].setAccelRate((byte)(racers[0].accelRate + 1));
                                racers[1].setViewPosition(mapOffsetX + startPositions[0][0], mapOffsetY + startPositions[0][1]);
                                racers[1].setViewMode(0);
                            }
                        case 4:
                            // Second AI car
                            String path2 = null;
                            if (selectedCarSlot == 0 || selectedCarSlot == 2) {
                                path2 = "/car1.png";
                            } else {
                                path2 = "/car0.png";
                            }

                            if (!isSoloRace()) {
                                racers[2] = new Car(path2, "/redcar.anu");
                                racers[2].setPosition(startPositions[1][0], startPositions[1][1], startDirection);
                                racers[2].setControlMode((byte) 1);
                                racers[2].setDifficulty(selectedCarSlot);
                                racers[2].setAccelRate((byte)(racers[0].accelRate + 1));
                                racers[2].setViewPosition(mapOffsetX + startPositions[1][0], mapOffsetY + startPositions[1][1]);
                                racers[2].setViewMode(0);
                            }
                        case 5:
                            // Third AI car
                            String path3 = null;
                            if (selectedCarSlot == 0 || selectedCarSlot == 2) {
                                path3 = "/car1.png";
                            } else {
                                path3 = "/car0.png";
                            }

                            if (!isSoloRace()) {
                                racers[3] = new Car(path3, "/redcar.anu");
                                racers[3].setPosition(startPositions[2][0], startPositions[2][1], startDirection);
                                racers[3].setControlMode((byte) 1);
                                racers[3].setDifficulty(selectedCarSlot);
                                racers[3].setAccelRate((byte)(racers[0].accelRate + 2));
                                racers[3].setViewPosition(mapOffsetX + startPositions[2][0], mapOffsetY + startPositions[2][1]);
                                racers[3].setViewMode(0);
                            }

                        case 6:
                            // HUD
                            lapIcon = loadImage("/lap.png");
                            timeIcon = loadImage("/time.png");
                            finalLapIcon = loadImage("/finallap.png");
                        case 7:
                            // Positions
                            for (int i = 0; i < positionImages.length; i++) {
                                // Loads /pos_1.png to /pos_4.png into indices 0 to 3, so index
                                // place - 1 selects the right image.
                                positionImages[i] = loadImage("/pos_" + (i + 1) + ".png");
                            }
                            break;
                        default:
                            break;
                    }


                    if (stage < 10) {
                        stage++;
                    } else {
                        setState(STATE_RACE);
                    }
                    break;

                //===================
                // RACE STALK
                //===================
                case STATE_RACE:
                    // Input
                    if ((keysDown & KEY_SOFT2) != 0) {
                        // The right soft key toggles pause. While paused, the rest of the race
                        // logic is skipped but the frame is still drawn.
                        paused = !paused;
                    }

                    if (!paused) {
                        // messageTimer drives the start. From 127 down to 61 (67 frames) the
                        // briefing shows and the cameras settle, 60 to 1 is the countdown, and 0
                        // means racing.
                        if (messageTimer > 60) {
                            // Lock cameras on the cars
                            if (messageTimer > 60 + 13) {
                                // Cameras snap to their cars one frame apart: the player while the
                                // timer is above 73, then racers 1 to 3 down to above 70. After
                                // that, moveView alone moves them.
                                racers[0].resetCamera(0);
                            }

                            if (racers[1] != null && messageTimer > 60 + 12) {
                                racers[1].resetCamera(0);
                            }

                            if (racers[2] != null && messageTimer > 60 + 11) {
                                racers[2].resetCamera(0);
                            }

                            if (racers[3] != null && messageTimer > 60 + 10) {
                                racers[3].resetCamera(0);
                            }

                            // Decrease
                            messageTimer--;

                            // Update camera
                            racers[0].moveView(racers[0].posX, racers[0].posY);
                            for (int i = 1; i < racers.length; i++) {
                                if (racers[i] != null) {
                                    racers[i].moveView(mapOffsetX + racers[i].posX, mapOffsetY + racers[i].posY);
                                }
                            }
                        } else if (messageTimer > 0) {
                            // Play beeps
                            if (messageTimer == 60) {
                                // Beeps at 60, 40 and 20 mark the digits 3, 2 and 1 that
                                // drawScreen shows.
                                sound.playSound(2);
                            } else if (messageTimer == 40) {
                                sound.playSound(2);
                            } else if (messageTimer == 20) {
                                sound.playSound(2);
                            }

                            // Count down
                            messageTimer--;

                            // Start race?
                            if (messageTimer == 0) {
                                // The clock starts from 0 on the frame the countdown ends,
                                // together with the start sound.
                                raceTimer = 0;
                                sound.playSound(3);
                            }
                        } else if (raceFinished < 10) {
                            // While race is not over - accept input

                            // Increase flashcounter
                            if (raceFinished > 0) {
                                // raceFinished stays 0 while racing. finishRace sets it to 1, and
                                // this counts it up to 10, so cars keep running for about nine
                                // more frames before the results appear.
                                raceFinished++;
                            }

                            // Get input and save them
                            if ((keysDown & KEY_SOFT1) != 0) {
                                // The left soft key abandons the race and goes straight to the
                                // menu.
                                setState(STATE_MENU);
                            } // Accelerate / brake
                            else if ((keysDown & (KEY_UP | KEY_NUM2)) != 0) {
                                // Accelerate and brake send one event per key press. Turning is
                                // sent every frame while the key is held, and a stop event follows
                                // the release.
                                racers[0].handleEvent(0);
                            } else if ((keysDown & (KEY_DOWN | KEY_NUM8)) != 0) {
                                racers[0].handleEvent(3);
                            }

                            // Start turning
                            if ((keysHeld & (KEY_LEFT | KEY_NUM4)) != 0) {
                                racers[0].handleEvent(7);
                            }

                            if ((keysHeld & (KEY_RIGHT | KEY_NUM6)) != 0) {
                                racers[0].handleEvent(10);
                            }

                            // Stop turning
                            if ((keysUp & (KEY_LEFT | KEY_NUM4)) != 0) {
                                racers[0].handleEvent(8);
                            } else if ((keysUp & (KEY_RIGHT | KEY_NUM6)) != 0) {
                                racers[0].handleEvent(11);
                            }

                            // Remove ALL walls from all car's colliding values
                            for (int i = 0; i < racers.length; i++) {
                                // Wall flags are rebuilt each frame. updateCollisions sets them
                                // for the player only, and then checkCollision runs for every
                                // ordered pair of cars, so each pair is checked once from each
                                // car's side.
                                if (racers[i] != null) {
                                    racers[i].clearCollisions();
                                }
                            }

                            // Add wall to each car
                            updateCollisions();

                            // Check all collisions
                            for (int i = 0; i < racers.length; i++) {
                                for (int k = 0; k < racers.length; k++) {
                                    if (i != k && racers[i] != null && racers[k] != null) {
                                        racers[i].checkCollision(racers[k]);
                                    }
                                }
                            }

                            // Update racer
                            racers[0].update();
                            for (int i = 1; i < racers.length; i++) {
                                if (racers[i] != null) {
                                    racers[i].checkTriggers();
                                    racers[i].update();
                                }
                            }

                            // Sort racers
                            if(! isSoloRace() && raceFinished == 0)
                                sortRacers();

                            // End of race? - jump the ramp
                            if ((selectedLevel % 5) == 3 && racers[0].turboLevel == 0 && raceFinished == 0) {
                                // Jump The Ramp ends when the player's turbo runs out, not by
                                // laps.
                                finishRace();
                            }

                            // Increment raceTimer
                            raceTimer += TIME_LOOP;

                            // Reduce lap flasher
                            if (lapFlashTimer > 0) {
                                // Counts down the 20 frames of lap display set by
                                // updateCollisions.
                                lapFlashTimer--;
                            }
                        } else if (raceFinished == 10) {
                            // The win sound plays only on a win; the results screen follows either
                            // way.
                            if (raceWon) {
                                sound.playSound(4);
                            }
                            setState(STATE_RESULTS);
                        }
                    }
                    break;

                //===================
                // RESULTS STALK
                //===================
                case STATE_RESULTS:

                    // Update animation
                    if (slideState < 3) {
                        slideIn(false);
                    } else if (slideState > 3) {
                        slideOut(nextSlideState);
                    }
                    // Update panel
                    if (panelOpenHeight < 130) {
                        panelOpenHeight += 10;
                    }

                    // Input
                    if ((keysDown & KEY_SOFT1) != 0) {
                        // Win or lose race?
                        if (raceWon) {
                            slideState = 4;

                            // A win leads onward. Level 14 goes to the champion screen, World Tour
                            // goes to the reward screen, and Quick Race goes back to selection. A
                            // loss goes to the menu.
                            if (selectedLevel == 14) {
                                nextSlideState = STATE_CHAMPION;
                            } else if (raceMode == RACE_WORLD_TOUR) {
                                nextSlideState = STATE_HUZZAH;
                            } else if (raceMode == RACE_QUICK_RACE) {
                                nextSlideState = STATE_RSELECT;
                            }
                        } else {
                            slideState = 4;
                            nextSlideState = STATE_MENU;
                        }
                    } else if ((keysDown & KEY_SOFT2) != 0) {
                        // Try again
                        slideState = 4;
                        // Try Again keeps selectedLevel and rebuilds the race through STATE_RLOAD.
                        nextSlideState = STATE_RLOAD;
                    }

                    break;

                //===================
                // HUZZAH STALK
                //===================
                case STATE_HUZZAH:
                    // Update animation
                    if (slideState < 3) {
                        slideIn(false);
                    } else if (slideState > 3) {
                        slideOut(nextSlideState);
                    }


                    // Update panel
                    if (panelOpenHeight < 130) {
                        panelOpenHeight += 10;
                    }

                    // Input
                    if ((keysDown & (KEY_FIRE | KEY_NUM5)) != 0) {
                        slideState = 4;
                        // Returns to race selection, which opens on the level that setState just
                        // advanced to.
                        nextSlideState = STATE_RSELECT;
                    }

                    break;

                //===================
                // COMPLETE GAME
                //===================
                case STATE_CHAMPION:
                    // Update animation
                    if (slideState < 3) {
                        slideIn(false);
                    } else if (slideState > 3) {
                        slideOut(nextSlideState);
                    }


                    // Update panel
                    if (panelOpenHeight < 130) {
                        panelOpenHeight += 10;
                    }

                    // Input
                    if ((keysDown & (KEY_FIRE | KEY_NUM5)) != 0) {
                        slideState = 4;
                        nextSlideState = STATE_MENU;
                    }

                    break;

                //===================
                // DEMOVER STALK
                //===================
                case STATE_DEMOVER:
                    // Input
                    if ((keysDown & KEY_SOFT1) != 0) {
                        // Yes --> Quit
                        saveProfile(selectedProfile, true);
                        midlet.quit(true);
                    }

                    break;
                case STATE_SPLASH_CHEAT:
                    // Restores the interrupted state directly, so its setup does not run again.
                    if ((keysDown & (KEY_FIRE | KEY_NUM5)) != 0)
                        state = savedState;
                    break;

                default:
                    break;
            }
        }

        // Checked every frame after the state logic. Once the demo is over, its screen replaces
        // whatever state ran.
        if (DemoInfo.isDemoOver()) {
            setState(STATE_DEMOVER);
        }

        // Drawing follows the update on the same paint call, so each frame shows the state as it
        // stands after this frame's input.
        drawScreen(g);

        frameCounter++;

        painting = false;
    }

    //===================
    // STATE TRANSITIONS
    //===================
    private void setState(byte newState) {
        // Sets the new screen and runs its one-time setup. slideOut calls this when an exit
        // animation completes. Most menu screens reset the panels and panel height here, so their
        // entry animation starts from closed.
        state = newState;
        stage = 0;

        switch (state) {
            case STATE_SOUND_SELECT:
                // Initialises the text renderer and loads the four arrows. The screens use [0]
                // above, [1] below, [2] on the left and [3] on the right.
                TextRenderer.init();

                // Load arrows
                for (int i = 0; i < arrowImages.length; i++) {
                    arrowImages[i] = loadImage("/arr" + i + ".png");
                }

                break;
            case STATE_LOADING:
                break;
            case STATE_INTRO:
                // Starts fully opaque black: alpha 0xFF with colour 0.
                fadeValue = 0xFF000000;
                for (int i = 0; i < pixelBuffer.length; i++) {
                    pixelBuffer[i] = fadeValue;
                }

                break;

            case STATE_TITLE:
                resetPanels();
                sound.playSound(0);
                break;

            case STATE_GAME_PROF:
                resetPanels();
                // The arrows are pushed back 9 px inside the band so slideIn can slide them out
                // again.
                menuIndex = 0;
                buttonTopY = centerY - 11 + 9;
                buttonBottomY = centerY + 9 - 9;
                break;

            case STATE_PLLOAD:
                // Loads the chosen slot's name and progress into the shared static fields before
                // the screen shows them.
                readProfile(selectedProfile);
                editingName = false;
                panelOpenHeight = 0;
                resetPanels();
                break;

            case STATE_MENU:
                panelOpenHeight = 0;
                resetPanels();
                menuIndex = 0;
                buttonTopY = centerY - 11 + 9;
                buttonBottomY = centerY + 9 - 9;
                break;

            case STATE_WORLD_TOUR:
                break;

            case STATE_QUICK_RACE:
                break;

            case STATE_TIMES:
                panelOpenHeight = 0;
                resetPanels();
                break;

            case STATE_CONTROLS:
                panelOpenHeight = 0;
                resetPanels();
                break;

            case STATE_OPTIONS:
                panelOpenHeight = 0;
                resetPanels();
                menuIndex = 0;
                break;

            case STATE_ABOUT:
                panelOpenHeight = 0;
                resetPanels();
                // '^' marks forced line breaks for wrapText, and lines are wrapped to 166 px.
                messageLines = wrapText("Monster Carz Rally v" + MainMidlet.version + " ^www.gamesmith.example ^Digital and Mobile Entertainment ^Support :-  ^games@gamesmith.example", 166);
                break;

            case STATE_EXIT:
                break;

            case STATE_RSELECT:
                panelOpenHeight = 0;
                resetPanels();
                // Selection opens on the current level. For example, level 7 selects continent 1
                // and event 2.
                menuIndex = (byte) (selectedLevel % 5);
                continentIndex = (byte) (selectedLevel / 5);
                break;

            case STATE_CAR_SELECT:
                // The car card starts closed with its opening step at 6, so it pops open as soon
                // as the panel is fully open.
                carCardMode = 0;
                carCardSize = 0;
                carCardStep = 6;
                panelOpenHeight = 0;
                resetPanels();
                menuIndex = 0;
                break;

            case STATE_RLOAD:
                break;

            case STATE_RACE:
                break;

            case STATE_RESULTS:
                panelOpenHeight = 0;
                resetPanels();
                break;

            case STATE_HUZZAH:
                panelOpenHeight = 0;
                resetPanels();

                String info = "";
                // The results screen sends level 14 to STATE_CHAMPION, so this branch only guards
                // the last level and leaves it unchanged.
                if (selectedLevel == 14) {
                    System.out.println("Game completely complete!!!");
                    break;
                } else {
                    // A win advances to the next level. Finishing level 4, the first finale, gives
                    // 5, which opens the next continent and unlocks one more car.
                    selectedLevel++;
                    // Reaching the demo's level count ends play. The nested setState replaces this
                    // state, and the rest of this case is skipped.
                    if (selectedLevel == DemoInfo.getLevelCount()) {
                        setState(STATE_DEMOVER);
                    } else {
                        if ((selectedLevel % 5) == 0) {
                            // Give new continent as reward
                            if (highestLevel < selectedLevel) {
                                // highestLevel only grows, so replaying an earlier race never
                                // locks later ones.
                                highestLevel = selectedLevel;
                            }

                            // Unlock one car
                            if (unlockedCars < 3) {
                                // Unlocks are capped at 3.
                                unlockedCars++;
                            }
                        } else {
                            if (highestLevel < selectedLevel) {
                                highestLevel = selectedLevel;
                            }
                        }

                        // The message names what the newly reached level brings.
                        switch (selectedLevel % 5) {
                            case 0:
                                info = "You have finished with this continent, so go straight to the next. Select a better car, this is going to be one tough ride.";
                                break;
                            case 1:
                                info = "Congratulations! You have qualified for the next race - The 3 Lap Dash.";
                                break;
                            case 2:
                                info = "Great! You have unlocked a new event - The Rash Ride.";
                                break;
                            case 3:
                                info = "Good Going! New event unlocked - Jump The Ramp!";
                                break;
                            case 4:
                                info = "Fantastic! Time to go Full Throttle!";
                                break;
                            default:
                                break;
                        }
                        messageLines = wrapText(info, 156);
                    }
                }
                break;

            case STATE_CHAMPION:
                panelOpenHeight = 0;
                resetPanels();
                messageLines = wrapText("You have completed the Monster Carz Rally! Race again and break those old records.", 156);
                break;

            default:
                // Unknown states get no setup.
                return;
        }



    }

    //===================
    // DRAW ROUTINE
    //====================
    private void drawScreen(Graphics g) {
        // Clears the screen to black every frame, then draws either the cheat notice or the
        // current state, never both.
        g.setFont(font);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(COLOR_BLACK);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        if (cheatMessageTimer > 0) {
            // The notice box blinks on even frames while the text stays visible.
            if (frameCounter % 2 == 0) {
                g.setColor(COLOR_WHITE);
                g.drawRoundRect(SCREEN_WIDTH / 2 - 60, SCREEN_HEIGHT / 2 - 15, 120, 30, 15, 15);
            }
            TextRenderer.drawSmall(g, "Cheat Activated", SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, (byte) 36);
        } else {
            // Draw game state
            switch (state) {
                case STATE_SOUND_SELECT:
                    TextRenderer.drawLarge(g, "Sound?", SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, (byte) 36);

                    TextRenderer.drawSmall(g, "ON", 2, 206, (byte) 10);
                    TextRenderer.drawSmall(g, "OFF", 174, 206, (byte) 18);
                    break;
                case STATE_LOADING:
                    // Loading screen
                    TextRenderer.drawSmall(g, "loading", SCREEN_WIDTH / 2, 193, (byte) 34);
                    g.setColor(COLOR_WHITE);
                    // The bar is centred on x 88. At stage 5 it spans 53 to 123.
                    g.fillRect(88 - stage * 7, 198, stage * 7 << 1, 2);
                    break;

                case STATE_INTRO:
                    TextRenderer.drawLarge(g, "Gamesmith", SCREEN_WIDTH / 2, 60, (byte) 36);
                    TextRenderer.drawSmall(g, "Digital and Mobile Entertainment", SCREEN_WIDTH / 2, 80, (byte) 36);
                    TextRenderer.drawSmall(g, "presents", SCREEN_WIDTH / 2, 120, (byte) 33);
                    // Drawn last, over the text, with alpha processing on, so the fade buffer
                    // hides or reveals everything beneath it.
                    g.drawRGB(pixelBuffer, 0, SCREEN_WIDTH, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, true);
                    break;

                case STATE_TITLE:
                    // Draw panels
                    drawBackground(g, -1);

                    // Draw title
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    // Image [0] rests on centerY and [1] hangs just below it. [2] is clipped to
                    // below centerY + 38 and drops in as slideIn steps titleY.
                    g.drawImage(titleImages[0], titleX, centerY, Graphics.HCENTER + Graphics.BOTTOM);

                    // Title animation
                    g.drawImage(titleImages[1], titleX2, centerY + 5, Graphics.HCENTER + Graphics.TOP);
                    g.setClip(0, centerY + 38, SCREEN_WIDTH, SCREEN_HEIGHT - (centerY + 38));
                    g.drawImage(titleImages[2], SCREEN_WIDTH / 2, titleY, Graphics.HCENTER + Graphics.TOP);

                    // Draw options
                    if (frameCounter % 10 != 0) {
                        // The prompt is hidden one frame in ten, giving a short blink.
                        TextRenderer.drawSmall(g, "Press Joystick", SCREEN_WIDTH / 2, 198, (byte) 34);
                    }
                    break;

                case STATE_GAME_PROF:
                    // Draw panels
                    drawBackground(g, -1);

                    // Draw names
                    if (slideState > 1) {
                        // Names appear once the band has opened, from slideState 2 onward.
                        TextRenderer.drawLarge(g, profileNames[menuIndex].toString(), SCREEN_WIDTH / 2, centerY, (byte) 36);
                    }

                    // Draw menu view
                    g.setClip(SCREEN_WIDTH / 2 - 8, centerY - 11 - 9, 16, 9);
                    // Each arrow is clipped to a 16 × 9 strip just outside the band, so sliding
                    // buttonTopY and buttonBottomY moves it into view.
                    g.drawImage(arrowImages[0], SCREEN_WIDTH / 2, buttonTopY, Graphics.HCENTER + Graphics.BOTTOM);
                    g.setClip(SCREEN_WIDTH / 2 - 8, centerY + 9, 16, 9);
                    g.drawImage(arrowImages[1], SCREEN_WIDTH / 2, buttonBottomY, Graphics.HCENTER + Graphics.TOP);

                    // Draw options
                    TextRenderer.drawSmall(g, "Load", 5, 203, (byte) 10);
                    TextRenderer.drawSmall(g, "Reset", 171, 203, (byte) 18);
                    break;

                case STATE_PLLOAD:
                    // Draw background
                    drawBackground(g, 1);

                    if (!editingName) {
                        // Draw name
                        TextRenderer.drawLarge(g, profileNames[selectedProfile].toString(), SCREEN_WIDTH / 2, centerY, (byte) 36);

                        // Draw continent
                        TextRenderer.drawSmall(g, "Current location", SCREEN_WIDTH / 2, 120, (byte) 33);
                        // Shows the continent of the highest level. For example, highestLevel 11
                        // gives continentNames[2].
                        TextRenderer.drawSmall(g, continentNames[highestLevel / 5], SCREEN_WIDTH / 2, 140, (byte) 33);

                        // Draw options
                        TextRenderer.drawSmall(g, "Ok", 2, 203, (byte) 10);
                        TextRenderer.drawSmall(g, "Edit", 174, 203, (byte) 18);
                    } else {
                        // Draw edit type stuff
                        TextRenderer.drawLarge(g, "Enter Name", SCREEN_WIDTH / 2, centerY, (byte) 36);

                        // Eight letter boxes 20 px apart, centred at x 20, 40 and so on up to 160.
                        // Missing characters are drawn as blanks.
                        for (int i = 0; i < nameLength; i++) {
                            char charToDraw = ' ';
                            if (i < profileNames[selectedProfile].length()) {
                                charToDraw = profileNames[selectedProfile].charAt(i);
                            }

                            // Draw letters
                            charToDraw = Character.toUpperCase(charToDraw);

                            // Draw letter box
                            g.setColor(COLOR_WHITE);
                            g.drawRect(20 + i * 20 - 9, 111, 18, 18);

                            // Draw arrows
                            if (i == menuIndex) {
                                // Only the cursor's box gets the up and down arrows.
                                g.drawImage(arrowImages[0], 20 + i * 20, 110, Graphics.HCENTER + Graphics.BOTTOM);
                                g.drawImage(arrowImages[1], 20 + i * 20, 130, Graphics.HCENTER + Graphics.TOP);
                            }

                            // Draw letter
                            TextRenderer.drawSmall(g, "" + charToDraw, 20 + i * 20, 120, (byte) 36);
                        }

                        TextRenderer.drawSmall(g, "(Press 0 to delete)", SCREEN_WIDTH / 2, 160, (byte) 36);

                        // Draw options
                        TextRenderer.drawSmall(g, "Update", 2, 203, (byte) 10);
                        TextRenderer.drawSmall(g, "Cancel", 174, 203, (byte) 18);
                    }
                    break;

                case STATE_MENU:

                    // Draw panels
                    drawBackground(g, 0);

                    // Draw highlighter
                    if (slideState > 1) {
                        // The highlighted item is drawn large in the band once it has opened.
                        TextRenderer.drawLarge(g, mainMenuItems[menuIndex], SCREEN_WIDTH / 2, centerY, (byte) 36);
                    }

                    // Draw menu view
                    g.setClip(SCREEN_WIDTH / 2 - 8, centerY - 11 - 9, 16, 9);
                    g.drawImage(arrowImages[0], SCREEN_WIDTH / 2, buttonTopY, Graphics.HCENTER + Graphics.BOTTOM);
                    g.setClip(SCREEN_WIDTH / 2 - 8, centerY + 9, 16, 9);
                    g.drawImage(arrowImages[1], SCREEN_WIDTH / 2, buttonBottomY, Graphics.HCENTER + Graphics.TOP);

                    break;

                case STATE_TIMES:
                    drawBackground(g, 1);

                    TextRenderer.drawLarge(g, mainMenuItems[2], SCREEN_WIDTH / 2, centerY, (byte) 36);

                    TextRenderer.drawSmall(g, continentNames[continentIndex], SCREEN_WIDTH / 2, 90, (byte) 36);
                    if (continentIndex != 0) {
                        g.drawImage(arrowImages[2], 45, 90, Graphics.LEFT + Graphics.VCENTER);
                    }

                    if (continentIndex != continentNames.length - 1) {
                        g.drawImage(arrowImages[3], 131, 90, Graphics.RIGHT + Graphics.VCENTER);
                    }

                    if (slideState > 1) {
                        for (int i = 0; i < raceNames.length; i++) {
                            TextRenderer.drawSmall(g, raceNames[i], 5, 100 + i * 20, (byte) 9);
                            TextRenderer.drawSmall(g, ":", 95, 100 + i * 20, (byte) 33);

                            if (i == 3) {
                                // Jump The Ramp stores a distance
                                TextRenderer.drawSmall(g, "" + bestTimes[continentIndex][i], 100, 100 + i * 20, (byte) 9);
                            } else {
                                // Events that have not been raced show timeLimit, 59:59:58, as the
                                // best time.
                                TextRenderer.drawSmall(g, formatTime(bestTimes[continentIndex][i]), 100, 100 + i * 20, (byte) 9);
                            }
                        }

                        TextRenderer.drawSmall(g, "Back", 174, 203, (byte) 18);
                    }
                    break;

                case STATE_CONTROLS:
                    drawBackground(g, 1);

                    TextRenderer.drawLarge(g, mainMenuItems[3], SCREEN_WIDTH / 2, centerY, (byte) 36);

                    // Draw steering wheel
                    g.setClip(0, 78, SCREEN_WIDTH, panelOpenHeight);
                    // The wheel is clipped to the opening panel, so it is revealed together with
                    // the panel.
                    g.drawImage(steeringImage, SCREEN_WIDTH / 2, 140, Graphics.VCENTER + Graphics.HCENTER);

                    // The label follows the held key, with brake taking priority over the turns.
                    if ((keysHeld & (KEY_DOWN | KEY_NUM8)) != 0) {
                        TextRenderer.drawSmall(g, "Brake", SCREEN_WIDTH / 2, 135 - steeringImage.getHeight() / 2, (byte) 34);
                    } else if ((keysHeld & (KEY_LEFT | KEY_NUM4)) != 0) {
                        TextRenderer.drawSmall(g, "Turn left", SCREEN_WIDTH / 2, 135 - steeringImage.getHeight() / 2, (byte) 34);
                    } else if ((keysHeld & (KEY_RIGHT | KEY_NUM6)) != 0) {
                        TextRenderer.drawSmall(g, "Turn Right", SCREEN_WIDTH / 2, 135 - steeringImage.getHeight() / 2, (byte) 34);
                    }

                    // Each arrow shifts 2 px outward while its key is held, as a pressed effect.
                    if ((keysHeld & (KEY_DOWN | KEY_NUM8)) != 0) {
                        g.drawImage(arrowImages[1], SCREEN_WIDTH / 2, 152 + (steeringImage.getHeight() / 2), Graphics.HCENTER + Graphics.TOP);
                    } else {
                        g.drawImage(arrowImages[1], SCREEN_WIDTH / 2, 150 + (steeringImage.getHeight() / 2), Graphics.HCENTER + Graphics.TOP);
                    }

                    if ((keysHeld & (KEY_LEFT | KEY_NUM4)) != 0) {
                        g.drawImage(arrowImages[2], 76 - (steeringImage.getWidth() / 2), 140, Graphics.RIGHT + Graphics.VCENTER);
                    } else {
                        g.drawImage(arrowImages[2], 78 - (steeringImage.getWidth() / 2), 140, Graphics.RIGHT + Graphics.VCENTER);
                    }

                    if ((keysHeld & (KEY_RIGHT | KEY_NUM6)) != 0) {
                        g.drawImage(arrowImages[3], 100 + (steeringImage.getWidth() / 2), 140, Graphics.LEFT + Graphics.VCENTER);
                    } else {
                        g.drawImage(arrowImages[3], 98 + (steeringImage.getWidth() / 2), 140, Graphics.LEFT + Graphics.VCENTER);
                    }

                    // Draw options
                    TextRenderer.drawSmall(g, "Back", 174, 203, (byte) 18);

                    break;

                case STATE_OPTIONS:
                    drawBackground(g, 1);

                    TextRenderer.drawLarge(g, mainMenuItems[4], SCREEN_WIDTH / 2, centerY, (byte) 36);

                    // Draw menu items
                    if (panelOpenHeight >= 130) {
                        
                        // Row pitch of the two option rows, at y 110 and 140. The highlight box
                        // moves by this amount.
                        int SPACE = 30;
                        
                        g.setColor(COLOR_WHITE);
                        // A white rounded rectangle with a black one 2 px inside it leaves a 2 px
                        // border around the selected row.
                        g.fillRoundRect(0, 110 + menuIndex * SPACE - 7, SCREEN_WIDTH, SPACE + 2, 10, 10);
                        g.setColor(COLOR_BLACK);
                        g.fillRoundRect(2, 110 + menuIndex * SPACE - 7 + 2, SCREEN_WIDTH - 4, SPACE - 2, 10, 10);

                        TextRenderer.drawLarge(g, "volume", 5, 110, (byte) 9);
                        TextRenderer.drawLarge(g, soundLevelNames[volumeLevel], 125, 110, (byte) 9);

                        TextRenderer.drawLarge(g, "vibrate", 5, 140, (byte) 9);
                        if (vibrateOn == 1) {
                            TextRenderer.drawLarge(g, "on", 125, 140, (byte) 9);
                        } else {
                            TextRenderer.drawLarge(g, "off", 125, 140, (byte) 9);
                        }

                        // Options
                        TextRenderer.drawSmall(g, "Change", 2, 203, (byte) 10);
                        TextRenderer.drawSmall(g, "Back", 174, 203, (byte) 18);
                    }


                    break;

                case STATE_ABOUT:

                    drawBackground(g, 1);

                    TextRenderer.drawLarge(g, mainMenuItems[5], SCREEN_WIDTH / 2, centerY, (byte) 36);

                    if (panelOpenHeight >= 130) {
                        // Draw message
                        drawTextList(g, messageLines, 10, 15, SCREEN_WIDTH / 2, 100, (byte) 36, 0);

                        // Draw options
                        TextRenderer.drawSmall(g, "Back", 174, 203, (byte) 18);
                    }



                    break;

                case STATE_EXIT:
                    // Draw panels
                    g.setColor(COLOR_BLACK);
                    // The exit prompt has no background, just the text on the cleared black
                    // screen.
                    TextRenderer.drawLarge(g, "Leave?", SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, (byte) 36);

                    // Draw options
                    TextRenderer.drawSmall(g, "Yes", 2, 203, (byte) 10);
                    TextRenderer.drawSmall(g, "No", 174, 203, (byte) 18);
                    break;

                case STATE_RSELECT:
                    // Draw background
                    drawBackground(g, 1);

                    if (slideState > 1) {
                        byte nextLevel = -1;

                        // Draw continent name
                        TextRenderer.drawLarge(g, continentNames[continentIndex], SCREEN_WIDTH / 2, centerY, (byte) 36);

                        // Draw arrows
                        if (continentIndex != 0) {
                            g.drawImage(arrowImages[2], 5, centerY - 2, Graphics.LEFT + Graphics.VCENTER);
                        }

                        if (continentIndex != continentNames.length - 1) {
                            g.drawImage(arrowImages[3], 171, centerY - 2, Graphics.RIGHT + Graphics.VCENTER);
                        }

                        // Draw races
                        for (int i = 0; i < raceNames.length; i++) {
                            nextLevel = (byte) (continentIndex * 5 + i);
                            // Races above highestLevel get a lock icon to the left of their name.
                            if (nextLevel > highestLevel) {
                                g.drawImage(lockIcon, 30, 100 + i * 20, Graphics.RIGHT + Graphics.TOP);
                            }

                            // The selected race blinks by hiding on even frames.
                            if (i != menuIndex || frameCounter % 2 != 0) {
                                TextRenderer.drawSmall(g, raceNames[i], 40, 100 + i * 20, (byte) 9);
                            }
                        }

                        // Draw options
                        TextRenderer.drawSmall(g, "Back", 174, 203, (byte) 18);
                    }
                    break;

                case STATE_CAR_SELECT:
                    drawBackground(g, 1);

                    if (slideState > 1) {
                        // Draw heading
                        TextRenderer.drawLarge(g, "Choose Car", SCREEN_WIDTH / 2, centerY, (byte) 36);

                        // Draw moving car icons
                        g.setClip(SCREEN_WIDTH / 2 - 22, 100 - carCardSize, 45, carCardSize << 1);
                        // The card band is 2 × carCardSize tall around y 100, so the icon grows
                        // from a line to 30 px as carCardSize goes from 0 to 15.
                        g.drawImage(carIcons[menuIndex], SCREEN_WIDTH / 2, 100, Graphics.VCENTER + Graphics.HCENTER);

                        // A locked slot is covered with a rectangle filled in the current colour,
                        // with the lock icon on top.
                        if (menuIndex > unlockedCars) {
                            // Draw lock
                            g.fillRect(SCREEN_WIDTH / 2 - 22, 100 - carCardSize, 45, carCardSize << 1);
                            g.drawImage(lockIcon, SCREEN_WIDTH / 2, 100, Graphics.VCENTER + Graphics.HCENTER);
                        }

                        // Draw selectors
                        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

                        // The panel pieces sit on the card's top and bottom edges and move with
                        // it.
                        g.drawImage(panelTopImage, SCREEN_WIDTH / 2, 100 - carCardSize, Graphics.HCENTER + Graphics.BOTTOM);
                        g.drawImage(panelImages[1], SCREEN_WIDTH / 2, 100 + carCardSize, Graphics.HCENTER + Graphics.TOP);

                        if (menuIndex != 0) {
                            g.drawImage(arrowImages[2], 50, 100, Graphics.LEFT + Graphics.VCENTER);
                        }
                        if (menuIndex != continentNames.length - 1) {
                            g.drawImage(arrowImages[3], 126, 100, Graphics.RIGHT + Graphics.VCENTER);
                        }

                        // Draw car stats
                        for (int i = 0; i < statLabels.length; i++) {
                            // Draw label
                            TextRenderer.drawSmall(g, statLabels[i], 10, 130 + i * 20, (byte) 9);

                            // Draw stats
                            for (int k = 0; k < 5; k++) {
                                // Five empty stars per stat, with filled stars drawn over the
                                // first carStats values.
                                g.drawImage(starImages[0], 100 + k * 15, 130 + i * 20, Graphics.LEFT + Graphics.TOP);

                                if (k < carStats[menuIndex][i]) {
                                    g.drawImage(starImages[1], 100 + k * 15, 130 + i * 20, Graphics.LEFT + Graphics.TOP);
                                }
                            }
                        }

                        // Draw commands
                        TextRenderer.drawSmall(g, "Back", 174, 203, (byte) 18);
                    }
                    break;

                case STATE_RLOAD:
                    // Loading screen
                    TextRenderer.drawSmall(g, "loading", SCREEN_WIDTH / 2, 193, (byte) 34);
                    g.setColor(COLOR_WHITE);
                    g.fillRect(88 - stage * 7, 198, stage * 7 << 1, 2);

                    break;

                case STATE_RACE:
                    // Draw level; only the cells that are on-screen

                    // Get starting x -cell
                    int startX = -mapOffsetX >> 5;
                    // Seven columns and eight rows of 32 px tiles cover the 176 × 208 screen even
                    // when it is offset by part of a tile. For example, mapOffsetX -100 gives
                    // startX 3, and tile 3 is drawn at x -4.
                    int endX = 7;

                    // Ensure we don't cross the map boundary
                    if (startX + endX > mapColumns) {
                        // Near the right or bottom edge the range is cut so it never reads past
                        // the map.
                        endX = mapColumns - startX;
                    }

                    // Get starting y-cell
                    int startY = -mapOffsetY >> 5;
                    int endY = 8;

                    // Ensure we don't cross the map boundary !
                    if (startY + endY > mapRows) {
                        endY = mapRows - startY;
                    }

                    // Draw tiles using map index values
                    for (int i = startX; i < startX + endX; i++) {
                        for (int k = startY; k < startY + endY; k++) {
                            // mapCells is [column][row]. Each tile is drawn at its map position
                            // plus the scroll offset.
                            g.drawImage(mapTiles[mapCells[i][k]], mapOffsetX + (i << 5), mapOffsetY + (k << 5), Graphics.TOP + Graphics.LEFT);
                        }
                    }

                    // Draw checkerboard for starter marking
                    drawCheckerboard(g);

                    // Draw racers
                    for (int i = 1; i < racers.length; i++) {
                        // Opponents are drawn first so the player's car appears on top of them.
                        if (racers[i] != null && !isSoloRace() ) {
                            racers[i].render(g);
                        }
                    }

                    // Draw user
                    racers[0].render(g);

                    // Draw lap time
                    if (lapFlashTimer > 0) {
                        // The lap time appears only after a lap has been completed, from laps 2
                        // onward, and not after the finish.
                        if (racers[0].laps > 1 && racers[0].laps <= lapsToWin) {
                            TextRenderer.drawHud(g, formatTime(lapTimeShown), SCREEN_WIDTH / 2, 79, (byte) 34);
                        }

                        // Draw "final lap" message
                        if (! isSoloRace() && racers[0].laps == lapsToWin) {
                            // The final-lap sign appears only in races with opponents, during the
                            // flash after the last lap begins.
                            g.drawImage(finalLapIcon, SCREEN_WIDTH / 2, 64, Graphics.HCENTER + Graphics.BOTTOM);
                        }
                    }

                    // Draw laps
                    if (racers[0].laps > 0 && racers[0].laps <= lapsToWin) {
                        // The lap counter is hidden before the first crossing of the start (laps
                        // 0) and after the finish (laps above lapsToWin).
                        g.drawImage(lapIcon, 5, 5, Graphics.LEFT + Graphics.TOP);
                        TextRenderer.drawHud(g, "" + racers[0].laps + "/" + lapsToWin, 5, 15, (byte) 9);
                    }

                    // Draw race time
                    g.drawImage(timeIcon, SCREEN_WIDTH / 2, 2, Graphics.HCENTER + Graphics.TOP);
                    TextRenderer.drawHud(g, formatTime(raceTimer), SCREEN_WIDTH / 2, 15, (byte) 33);

                    // Draw position
                    if (! isSoloRace() && racers[0].place > 0) {
                        // place is the 1-based place set by sortRacers and selects the matching
                        // position image.
                        g.drawImage(positionImages[racers[0].place - 1], 171, 5, Graphics.RIGHT + Graphics.TOP);
                    }

                    // Drive indicators
                    if ((selectedLevel % 5) == 3) {
                        // jump the ramp - turbo level
                        TextRenderer.drawSmall(g, "Top Speed", 118, 183, (byte) 10);
                        g.setColor(COLOR_WHITE);
                        // The white bar is the turbo remaining and the red bar drawn over it is
                        // the current speed, both at 2 px per unit. Turbo 20 gives a 40 px bar.
                        g.fillRect(118, 188, racers[0].turboLevel << 1, 5);

                        g.setColor(COLOR_RED);
                        g.fillRect(118, 188, racers[0].speed << 1, 5);
                    }

                    // Draw wrong way warning box
                    if (wrongWayTimer > 20 && frameCounter % 4 != 0) {
                        // The warning appears after 20 wrong-way frames and blinks off one frame
                        // in four.
                        g.setColor(COLOR_BLACK);
                        g.fillRoundRect(SCREEN_WIDTH / 2 - (TextRenderer.textWidth("Wrong way!") / 2) - 10, 34, TextRenderer.textWidth("Wrong way!") + 20, 20, 10, 10);
                        g.setColor(COLOR_WHITE);
                        g.drawRoundRect(SCREEN_WIDTH / 2 - (TextRenderer.textWidth("Wrong way!") / 2) - 10, 34, TextRenderer.textWidth("Wrong way!") + 20, 20, 10, 10);

                        TextRenderer.drawSmall(g, "Wrong way!", SCREEN_WIDTH / 2, 44, (byte) 36);
                    }

                    // Draw race message or countdown
                    if (messageTimer > 60 + 14) {
                        // The briefing shows while messageTimer is 127 down to 75. Between 74 and
                        // 60 only the cameras move on screen.
                        g.setColor(COLOR_BLACK);
                        g.fillRoundRect(5, 30, 166, 20 * messageLines.size() + 15, 10, 10);
                        g.setColor(COLOR_WHITE);
                        g.drawRoundRect(5, 30, 166, 20 * messageLines.size() + 15, 10, 10);
                        drawTextList(g, messageLines, 10, 20, SCREEN_WIDTH / 2, 40, (byte) 33, 0);
                    } else if (messageTimer < 60) {
                        // Each digit is built from white rectangles with black ones 2 px smaller
                        // drawn over them, leaving outlined bars.
                        if (messageTimer > 40) {
                            // Countdown digit "3"
                            g.setColor(COLOR_WHITE);
                            g.fillRect(106, 57, 14, 94);
                            for (int i = 0; i < 3; i++) {
                                g.fillRect(56, 59 + (i * 40) - 2, 64, 14);
                            }

                            g.setColor(COLOR_BLACK);
                            g.fillRect(108, 59, 10, 90);
                            for (int i = 0; i < 3; i++) {
                                g.fillRect(58, 59 + i * 40, 60, 10);
                            }
                        } else if (messageTimer > 20) {
                            // Countdown digit "2"
                            g.setColor(COLOR_WHITE);
                            g.fillRect(106, 57, 14, 54);
                            g.fillRect(56, 97, 14, 54);
                            for (int i = 0; i < 3; i++) {
                                g.fillRect(56, 59 + (i * 40) - 2, 64, 14);
                            }

                            g.setColor(COLOR_BLACK);
                            g.fillRect(108, 59, 10, 50);
                            g.fillRect(58, 99, 10, 50);
                            for (int i = 0; i < 3; i++) {
                                g.fillRect(58, 59 + i * 40, 60, 10);
                            }
                        } else if (messageTimer > 0) {
                            // Countdown digit "1"
                            g.setColor(COLOR_WHITE);
                            g.fillRect(81, 57, 14, 94);

                            g.setColor(COLOR_BLACK);
                            g.fillRect(83, 59, 10, 90);
                        }
                    }

                    // Draw pause screen
                    if (paused) {
                        // A black strip across the middle carries the pause label. The race drawn
                        // underneath it stays visible.
                        g.setColor(COLOR_BLACK);
                        g.fillRect(0, 95, SCREEN_WIDTH, 18);
                        TextRenderer.drawSmall(g, "PAUSED", SCREEN_WIDTH / 2, 104, (byte) 36);
                    }
                    break;

                case STATE_RESULTS:
                    drawBackground(g, 1);

                    // Draw message?
                    if (slideState > 1) {
                        // Heading chosen by the outcome finishRace recorded.
                        if (raceWon) {
                            TextRenderer.drawLarge(g, "YOU WON!", SCREEN_WIDTH / 2, centerY, (byte) 36);
                        } else {
                            TextRenderer.drawLarge(g, "YOU LOST!", SCREEN_WIDTH / 2, centerY, (byte) 36);
                        }
                    }

                    // Draw option
                    if (panelOpenHeight >= 130) {
                        // Draw info
                        switch (selectedLevel % 5) {
                            case 0:
                                // Time trial
                                TextRenderer.drawSmall(g, "To qualify", 5, 110, (byte) 12);
                                TextRenderer.drawSmall(g, ":", 80, 110, (byte) 12);
                                TextRenderer.drawSmall(g, "" + formatTime(qualifyTime), 90, 110, (byte) 12);

                                TextRenderer.drawSmall(g, "Your time", 5, 130, (byte) 12);
                                TextRenderer.drawSmall(g, ":", 80, 130, (byte) 12);
                                // score is the race clock at the finish line, set in
                                // updateCollisions.
                                TextRenderer.drawSmall(g, "" + formatTime(racers[0].score), 90, 130, (byte) 12);
                                break;
                            case 1:
                                // 3 lap dash
                            case 2:
                                // rash race
                                TextRenderer.drawLarge(g, "" + placeNames[racers[0].place - 1] + "!", SCREEN_WIDTH / 2, 110, (byte) 36);
                                // placeNames is indexed by place - 1, as fixed by the last
                                // sortRacers run before the finish.
                                TextRenderer.drawSmall(g, "Race time", 5, 130, (byte) 12);
                                TextRenderer.drawSmall(g, ":", 80, 130, (byte) 12);
                                TextRenderer.drawSmall(g, "" + formatTime(racers[0].score), 90, 130, (byte) 12);
                                break;
                            case 3:
                                // jump
                                TextRenderer.drawSmall(g, "To qualify", 5, 110, (byte) 12);
                                TextRenderer.drawSmall(g, ":", 80, 110, (byte) 12);
                                TextRenderer.drawSmall(g, "" + qualifyDistance, 90, 110, (byte) 12);

                                TextRenderer.drawSmall(g, "Your distance", 5, 130, (byte) 12);
                                TextRenderer.drawSmall(g, ":", 80, 130, (byte) 12);
                                TextRenderer.drawSmall(g, "" + driveDistance, 90, 130, (byte) 12);
                                break;
                            case 4:
                                // finale
                                TextRenderer.drawLarge(g, "" + placeNames[racers[0].place - 1] + "!", SCREEN_WIDTH / 2, 110, (byte) 36);
                                TextRenderer.drawSmall(g, "Race time", 5, 130, (byte) 12);
                                TextRenderer.drawSmall(g, ":", 80, 130, (byte) 12);
                                TextRenderer.drawSmall(g, "" + formatTime(racers[0].score), 90, 130, (byte) 12);
                                break;
                            default:
                                break;
                        }

                        // Draw record message
                        if (frameCounter % 2 == 0) {
                            // recordMessage is empty unless finishRace found a record, and it
                            // blinks on even frames.
                            TextRenderer.drawSmall(g, recordMessage, SCREEN_WIDTH / 2, 150, (byte) 36);
                        }


                        // Draw options
                        if (raceWon) {
                            // The left soft key label matches what paint does with a win or a
                            // loss.
                            TextRenderer.drawSmall(g, "Next", 2, 203, (byte) 10);
                        } else {
                            TextRenderer.drawSmall(g, "Menu", 2, 203, (byte) 10);
                        }

                        TextRenderer.drawSmall(g, "Try again", 174, 203, (byte) 18);
                    }
                    break;

                case STATE_HUZZAH:
                    drawBackground(g, 1);

                    // Draw message?
                    if (slideState > 1) {
                        TextRenderer.drawLarge(g, "CONGRATS!", SCREEN_WIDTH / 2, centerY, (byte) 36);
                    }

                    // Draw option
                    if (panelOpenHeight >= 130) {
                        // Reward text from setState, shown once the panel is fully open.
                        drawTextList(g, messageLines, 10, 15, 15, 70, (byte) 9, 0);
                        TextRenderer.drawSmall(g, "Press Joystick", SCREEN_WIDTH / 2, 198, (byte) 34);
                    }
                    break;

                case STATE_CHAMPION:
                    drawBackground(g, 1);

                    // Draw message?
                    if (slideState > 1) {
                        TextRenderer.drawLarge(g, "CHAMPION!", SCREEN_WIDTH / 2, centerY, (byte) 36);
                    }

                    // Draw option
                    if (panelOpenHeight >= 130) {
                        drawTextList(g, messageLines, 10, 15, 10, 70, (byte) 9, 0);
                        TextRenderer.drawSmall(g, "Press Joystick", SCREEN_WIDTH / 2, 198, (byte) 34);
                    }
                    break;

                case STATE_SPLASH_CHEAT:
                    g.setColor(COLOR_WHITE);
                    g.drawRect(5, 5, 166, 198);
                    g.drawRect(7, 7, 162, 194);
                    // Credits text wrapped by checkCheat, drawn inside a double border.
                    drawTextList(g, specialThanks, 15, 20, 88, 20, (byte) 36, 0);
                    break;

                case STATE_DEMOVER:
                    // DemoInfo draws the whole demo-over screen.
                    DemoInfo.draw(g);
                    break;

                default:
                    break;
            }
        }
    }

    //===================
    // SLIDING ANIMATION
    //===================
    private void resetPanels() {
        // Puts every slide value back to its closed starting point. setState calls this so the
        // next screen slides in from scratch.
        panelHeight = 0;
        bentPanelY = slideYTable[0];
        leftSliderX = slideXTable[0];
        rightSliderX = slideXTable[0];

        titleX = -112;
        titleX2 = 288;
        titleY = slideBarTable[0];

        slideState = 0;
        slideIndex = 0;
    }

    /**
     * Advances the entry animation by one frame, moving slideState from 0 up to 3. With showTitle
     * set, phase 1 moves the title images in and phase 2 also steps titleY. Without it, phase 1 is
     * skipped. The arrow bars slide out in every phase.
     */
    private void slideIn(boolean showTitle) {
        // Slide-in
        if (slideState == 0) {
            // Widen orange bar
            if (panelHeight < 38) {
                // The band grows 0, 8, 16, 24, 32, 40. On the next frame it is clamped to 38 and
                // the phase advances.
                panelHeight += 8;
            } else {
                panelHeight = 38;

                if (showTitle) {
                    slideState = 1;
                } else {
                    slideState = 2;
                }
            }
        } else if (slideState == 1) {
            // Move title in
            if (titleX < SCREEN_WIDTH / 2) {
                // From -112 in steps of 40: -72, -32, 8, 48, 88. Reaching 88, the centre, ends the
                // phase. titleX2 moves from 288 to 88 in the same five steps.
                titleX += 40;
            }
            if (titleX2 > SCREEN_WIDTH / 2) {
                titleX2 -= 40;
            }

            if (titleX == SCREEN_WIDTH / 2) {
                slideState = 2;
            }
        } else if (slideState == 2) {
            // Slide panel bits
            if (slideIndex < slideYTable.length) {
                // Each table is guarded separately because the title path runs slideIndex up to 8,
                // past the seven panel entries.
                bentPanelY = slideYTable[slideIndex];
            }
            if (slideIndex < slideXTable.length) {
                leftSliderX = slideXTable[slideIndex];
            }
            if (slideIndex < slideXEndTable.length) {
                rightSliderX = slideXEndTable[slideIndex];
            }

            if (showTitle) {
                // With the title, the index runs from 0 to 8 over the nine title steps, and the
                // panels stop changing after entry 6. Without it, the index stops at 6.
                if (slideIndex < slideBarTable.length - 1) {
                    titleY = slideBarTable[slideIndex];
                    slideIndex++;
                } else {
                    slideState = 3;
                }
            } else {
                if (slideIndex < slideYTable.length - 1) {
                    slideIndex++;
                } else {
                    slideState = 3;
                }
            }
        }

        // Slide bars
        if (buttonTopY > centerY - 11) {
            // The arrows move 2 px per frame until they pass their targets. The top goes from 43
            // to 33 (target 34) and the bottom from 45 to 55 (target 54).
            buttonTopY -= 2;
        }

        if (buttonBottomY < centerY + 9) {
            buttonBottomY += 2;
        }
    }

    /**
     * Plays the entry animation backward and calls setState(nextState) when it finishes. The
     * current screen keeps handling input and drawing until then.
     */
    private void slideOut(byte nextState) {
        // Slide-out
        if (slideState == 4) {
            // Slide panel bits
            if (slideIndex < slideYTable.length && slideIndex >= 0) {
                // The index may start at 8 from a title screen, beyond the seven panel entries, so
                // each table is guarded.
                bentPanelY = slideYTable[slideIndex];
            }
            if (slideIndex < slideXTable.length && slideIndex >= 0) {
                leftSliderX = slideXTable[slideIndex];
            }
            if (slideIndex < slideXEndTable.length && slideIndex >= 0) {
                rightSliderX = slideXEndTable[slideIndex];
            }

            // Draw title
            if (slideIndex >= 0) {
                // slideBarTable has nine entries, so any index from 8 down to 0 is valid. The
                // phase ends once the index reaches -1.
                titleY = slideBarTable[slideIndex];
                slideIndex--;
            } else {
                slideState = 5;
            }
        } else if (slideState == 5) {
            // Move title out
            if (titleX > -SCREEN_WIDTH / 2 - 32) {
                // Non-title screens still have titleX at -112, which needs one step to pass -120.
                // The title screen needs six steps from 88.
                titleX -= 40;
            }
            if (titleX2 < 296) {
                titleX2 += 40;
            }

            if (titleX <= -SCREEN_WIDTH / 2 - 32) {
                slideState = 6;
            }
        } else if (slideState == 6) {
            // Shorten orange bar
            if (panelHeight > 0) {
                // From 38: 30, 22, 14, 6, -2. Then it is set to 0 and the next state begins.
                panelHeight -= 8;
            } else {
                panelHeight = 0;
                slideState = 7;
                // setState usually resets slideState to 0 through resetPanels. States that skip
                // resetPanels keep 7, so neither slideIn nor slideOut runs for them.
                setState(nextState);
            }
        }

        // Slide bars
        if (buttonTopY < centerY - 11 + 9) {
            // The arrows move back toward their hidden positions at 2 px per frame.
            buttonTopY += 2;
        }

        if (buttonBottomY > centerY + 9 - 9) {
            buttonBottomY -= 2;
        }
    }

    //===================
    // DRAW TEXT LIST
    //===================
    public static void drawTextList(Graphics gfx, Vector srcVector, int itemsPerPage, int lineGap, int xPos, int yPos, byte anchor, int pageIndex) {
        // Only one page is drawn, from item pageIndex * itemsPerPage, capped at the vector's end.
        // With 12 lines and 10 per page, page 0 draws 10 and page 1 draws 2. Lines are lineGap
        // pixels apart.
        int firstItem = pageIndex * itemsPerPage;
        // Red is set as the drawing colour before the lines are drawn.
        gfx.setColor(COLOR_RED);
        gfx.setFont(font);

        int endIndex = firstItem + itemsPerPage < srcVector.size() ? firstItem + itemsPerPage : srcVector.size();

        for (int i = firstItem; i < endIndex; i++) {
            TextRenderer.drawSmall(gfx, srcVector.elementAt(i).toString(), xPos, yPos, anchor);
            yPos += lineGap;
        }
    }

    /**
     * Splits text into lines no wider than maxTextWidth, measured with TextRenderer.textWidth,
     * breaking at spaces and at '^'. Each word is collected in tempBuff together with its trailing
     * space and moves into the line in strBuff when that space arrives. The text must end with a
     * non-space character so the last word is non-empty when it is checked after the loop.
     */
    public static Vector wrapText(String stringToSplit, int maxTextWidth) {
        Vector linesVector = new Vector(0);
        int stringLen = stringToSplit.length();
        int charIndex = 0;
        StringBuffer strBuff = new StringBuffer();
        StringBuffer tempBuff = new StringBuffer();

        while (charIndex < stringLen) {
            char charToAdd = stringToSplit.charAt(charIndex);
            // A '^' pushes the current line and starts a new one. A word still in tempBuff carries
            // over onto the next line, which is why the texts put a space before each '^'.
            charIndex++;

            // If newline, add string to linesVector
            if (charToAdd == '^') {
                // Add string to lines vector
                linesVector.addElement(strBuff.toString());

                // Reset buffers
                strBuff.delete(0, strBuff.length());
            } else {
                // Add characters to string and copy to temp buffer
                tempBuff.append(charToAdd);

                // If space was encountered, either add temp to strBuff or add strBuff to lines
                if (charToAdd == ' ') {
                    // The strict < means a line exactly maxTextWidth wide still breaks.
                    if (TextRenderer.textWidth(strBuff.toString()) + TextRenderer.textWidth(tempBuff.toString()) < maxTextWidth) {
                        // Word still fits on this line
                        strBuff.append(tempBuff);

                        // Reset temp buffer
                        tempBuff.delete(0, tempBuff.length());

                    } else {
                        // Otherwise, add strBuff to lines
                        linesVector.addElement(strBuff.toString());

                        // Reset line buffer
                        strBuff.delete(0, strBuff.length());

                        // Copy temp to str buff, and clear temp
                        strBuff.append(tempBuff);
                        // A word wider than the whole limit still gets a line of its own, because
                        // it starts the new line without being checked.
                        tempBuff.delete(0, tempBuff.length());
                    }
                }
            }
        }

        // Add the last word
        if (TextRenderer.textWidth(strBuff.toString()) + TextRenderer.textWidth(tempBuff.toString()) < maxTextWidth) {
            // Clear ^ character
            if (tempBuff.charAt(0) == '^') {
                tempBuff.deleteCharAt(0);
            }
            // The final word has no trailing space, so it is placed here with the same fit test.
            // For "Go fast now", if "now" does not fit, the result is "Go fast " and "now".
            strBuff.append(tempBuff);
            linesVector.addElement(strBuff.toString());
        } else {
            // Clear ^ character
            if (tempBuff.charAt(0) == '^') {
                tempBuff.deleteCharAt(0);
            }
            linesVector.addElement(strBuff.toString());
            linesVector.addElement(tempBuff.toString());
        }

        return linesVector;
    }

    //===================
    // OTHER GRAPHICS METHODS
    //===================
    // Draws background panels
    private void drawBackground(Graphics g, int carToShow) {
        // Draws the menu backdrop: tiles, the car picture or pictures, the sliding panels and the
        // centre band. carToShow -1 draws only the colour car. 0 or 1 draws backgroundCars[1 -
        // carToShow] over the full screen and backgroundCars[carToShow] inside the opening panel,
        // so with 1 the grey picture turns to colour as the panel opens.
        int i;
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        // Draw background tiles
        for (i = 0; i < 7; i++) {
            // Seven 32 px tiles reach 224 px, which covers the 208 px height.
            g.drawImage(backgroundTile, 0, i << 5, Graphics.LEFT + Graphics.TOP);
        }

        // Draw car images
        if (carToShow < 0) {
            // Only draw full color
            g.drawImage(backgroundCars[0], 0, SCREEN_HEIGHT, Graphics.LEFT + Graphics.BOTTOM);
        } else {
            // Draw one car image, then the other inside the panel area
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.drawImage(backgroundCars[1 - carToShow], 0, SCREEN_HEIGHT, Graphics.LEFT + Graphics.BOTTOM);

            g.setClip(0, 78, SCREEN_WIDTH, panelOpenHeight);
            // The clip starts at y 78 with panelOpenHeight, matching the panel the screens open.
            g.drawImage(backgroundCars[carToShow], 0, SCREEN_HEIGHT, Graphics.LEFT + Graphics.BOTTOM);
        }

        // Draw panels
        if (slideState > 0) {
            // Panels only drawn on slide state 1+

            // Bend orange panel
            g.setClip(SCREEN_WIDTH / 2 - 45, 0, 90, 17);
            // The bent piece is clipped to a 90 × 17 strip at the top and slides from y 25 up to 6
            // through slideYTable.
            g.drawImage(panelImages[1], SCREEN_WIDTH / 2, bentPanelY, Graphics.HCENTER + Graphics.TOP);

            // Draw sliders
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // The sliders sit at y 80. The left one is anchored by its left edge and the right one
            // by its right edge.
            g.drawImage(panelImages[2], leftSliderX, 80, Graphics.LEFT + Graphics.TOP);
            g.drawImage(panelImages[3], rightSliderX, 80, Graphics.RIGHT + Graphics.TOP);
        }

        // Orange peel
        g.setClip(0, centerY - panelHeight, SCREEN_WIDTH, panelHeight << 1);
        // The clip centerY ± panelHeight reveals the band from its middle outward, reaching y 7 to
        // 83 at panelHeight 38.
        g.drawImage(panelImages[0], SCREEN_WIDTH / 2, centerY, Graphics.HCENTER + Graphics.VCENTER);
    }

    //===================
    // OTHER METHODS
    //===================
    public static Image loadImage(String filename) {
        // Returns null when the image cannot be created, after printing the path, rather than
        // throwing.
        Image img = null;

        try {
            img = Image.createImage(filename);
        } catch (Exception e) {
            System.out.println("Error creating image :- " + filename);
        }

        return img;
    }

    public final void keyPressed(int keyCode) {
        // Key events only set pending bits. The next paint consumes them, so game logic never runs
        // inside key callbacks.
        keyDownMask |= keyCodeToMask(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // Releases are collected the same way into their own mask.
        keyUpMask |= keyCodeToMask(keyCode);
    }

    private static int keyCodeToMask(int keyCode) {
        // Codes -1 to -7 map to up, down, left, right, fire and the two soft keys. Digits, star
        // and pound use the standard Canvas constants. Any other code gives 0 and sets no bit.
        switch (keyCode) {
            case -1:
                return KEY_UP;

            case -2:
                return KEY_DOWN;

            case -3:
                return KEY_LEFT;

            case -4:
                return KEY_RIGHT;

            case -5:
                return KEY_FIRE;

            case -6:
                return KEY_SOFT1;

            case -7:
                return KEY_SOFT2;

            case Canvas.KEY_NUM0:
                return KEY_NUM0;

            case Canvas.KEY_NUM1:
                return KEY_NUM1;

            case Canvas.KEY_NUM2:
                return KEY_NUM2;

            case Canvas.KEY_NUM3:
                return KEY_NUM3;

            case Canvas.KEY_NUM4:
                return KEY_NUM4;

            case Canvas.KEY_NUM5:
                return KEY_NUM5;

            case Canvas.KEY_NUM6:
                return KEY_NUM6;

            case Canvas.KEY_NUM7:
                return KEY_NUM7;

            case Canvas.KEY_NUM8:
                return KEY_NUM8;

            case Canvas.KEY_NUM9:
                return KEY_NUM9;

            case Canvas.KEY_POUND:
                return KEY_POUND;

            case Canvas.KEY_STAR:
                return KEY_STAR;

        }

        return 0;
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // The edges are inclusive. A box at x 0 with width 10 and one at x 10 overlap, which is
        // why the block tests pass WIDTH - 1 to make a 16 px block cover x to x + 15.
        boolean collision = false;

        if (x1 + w1 >= x2 &&
                x1 <= x2 + w2 &&
                y1 + h1 >= y2 &&
                y1 <= y2 + h2) {
            collision = true;
        }

        return collision;
    }

    //===================
    // RECORDS STALK
    //===================
    private void loadRecords() {
        // listRecordStores returns null when the MIDlet has no stores yet, which marks a first
        // run. If any store exists, nothing is created.
        try {
            // Check for existing record store and return
            String stores[] = RecordStore.listRecordStores();
            if (stores != null) {
                return;
            }

            // No profiles found, create profile names and save user level and profileNumber to RMS
            saveSettings(false);
            // Settings are written first, with firstTime false, because there is no store yet to
            // delete.
            for (byte i = 0; i < 3; i++) {
                // Each pass resets the defaults, writes slot i and reads it back. After the loop,
                // the shared progress fields hold slot 2's values.
                initProfiles(true);
                saveProfile(i, false);
                readProfile(i);
            }

        } catch (Exception err) {
            System.out.println("Exception in checkForRecordStore(), error = " + err);
        }
    }

    private static void initProfiles(boolean firstTime) {
        // Default names and fresh progress: level 0, no extra cars, time bests at timeLimit and
        // the distance best at 0. This also resets the other two names in memory.
        profileNames[0] = new StringBuffer("ABC");
        profileNames[1] = new StringBuffer("PQR");
        profileNames[2] = new StringBuffer("XYZ");

        highestLevel = 0;
        unlockedCars = 0;
        recordDistance = 0;

        // Load best times
        for (int i = 0; i < bestTimes.length; i++) {
            for (int k = 0; k < bestTimes[i].length; k++) {
                // Index 3, Jump The Ramp, is a distance where higher wins, so it starts at 0.
                if (k == 3) {
                    bestTimes[i][k] = 0;
                } else {
                    bestTimes[i][k] = timeLimit;
                }
            }
        }
    }

    private static void loadProfileNames() {
        // Reads record 1, the name, from each of the three stores. An exception stops the loop and
        // leaves the later names as they were.
        try {
            for (int count = 0; count < 3; count++) {
                RecordStore rs = RecordStore.openRecordStore("recProfData" + count, false);

                byte[] data = new byte[1];

                // get and set data to rs
                if (rs.getRecordSize(1) > data.length) {
                    // The buffer starts at one byte and grows to the record size, so getRecord
                    // fits the whole record. It returns the length actually copied.
                    data = new byte[rs.getRecordSize(1)];
                }
                int len = rs.getRecord(1, data, 0);

                profileNames[count] = new StringBuffer(new String(data, 0, len));
                rs.closeRecordStore();
            }
        } catch (Exception err) {
            System.out.println("Exception in getProfileNamesFromRMS(), error = " + err);
        }
    }

    private static void readProfile(byte profileNo) {
        // Reads record ids 1 to 5 in the order saveProfile adds them: name, highest level,
        // unlocked cars, record distance, best times. Each value is stored as decimal text, and
        // only the first five records are used.
        try {
            RecordStore rs = RecordStore.openRecordStore("recProfData" + profileNo, false);

            int i = 0;

            while (i < rs.getNumRecords()) {
                byte[] data = new byte[1];

                // get and set data to rs
                if (rs.getRecordSize(1 + i) > data.length) {
                    data = new byte[rs.getRecordSize(1 + i)];
                }
                int len = rs.getRecord(1 + i, data, 0);
                String record = new String(data, 0, len);

                switch (i) {
                    case 0:
                        // name
                        profileNames[profileNo] = new StringBuffer(record);
                        break;
                    case 1:
                        // highest unlocked level
                        highestLevel = Byte.parseByte(record);
                        break;
                    case 2:
                        // unlocked Cars
                        unlockedCars = Byte.parseByte(record);
                        break;
                    case 3:
                        // record distance
                        recordDistance = Integer.parseInt(record);
                        break;
                    case 4:
                        // best times
                        for (int k = 0; k < bestTimes.length; k++) {
                            for (int a = 0; a < bestTimes[k].length; a++) {
                                // The best times are 15 values, continent by continent, each
                                // followed by '*'. Each pass cuts one value off the front, so
                                // "100*200*…" yields 100 and leaves "200*…".
                                String subStr = record.substring(0, record.indexOf('*'));
                                record = record.substring(record.indexOf('*') + 1);
                                bestTimes[k][a] = Integer.parseInt(subStr);
                            }
                        }
                        break;
                    default:
                        break;
                }
                i++;
            }
            rs.closeRecordStore();

        } catch (Exception err) {
            System.out.println("Exception in readProfData(), error = " + err);
        }
    }

    public static void saveProfile(byte profileNo, boolean firstTime) {
        // Writes the slot as five text records. firstTime true needs the store to exist:
        // deleteRecordStore throws otherwise, and the catch then skips the write. Deleting first
        // is what restarts the record ids at 1.
        try {
            if (firstTime) {
                RecordStore.deleteRecordStore("recProfData" + profileNo);
            }

            // write data to rs
            RecordStore rs = RecordStore.openRecordStore("recProfData" + profileNo, true);

            // save profile data
            for (int i = 0; i < 5; i++) {
                switch (i) {
                    case 0:
                        // name
                        String profileName = profileNames[profileNo].toString();
                        byte[] nameData = profileName.getBytes();
                        rs.addRecord(nameData, 0, nameData.length);
                        break;
                    case 1:
                        // highest unlocked level
                        String hUnLock = "" + highestLevel;
                        byte[] hUnLockData = hUnLock.getBytes();
                        rs.addRecord(hUnLockData, 0, hUnLockData.length);
                        break;
                    case 2:
                        // unlocked Cars
                        String uCarString = "" + unlockedCars;
                        byte[] uCarData = uCarString.getBytes();
                        rs.addRecord(uCarData, 0, uCarData.length);
                        break;
                    case 3:
                        // record distance
                        String recordDistString = "" + recordDistance;
                        byte[] recordDistData = recordDistString.getBytes();
                        rs.addRecord(recordDistData, 0, recordDistData.length);
                        break;
                    case 4:
                        // best times
                        String bestTimeString = "";
                        for (int k = 0; k < bestTimes.length; k++) {
                            for (int a = 0; a < bestTimes[k].length; a++) {
                                // Each value is followed by '*', the separator readProfile splits
                                // on.
                                bestTimeString += ("" + bestTimes[k][a] + "*");
                            }
                        }
                        byte[] bestTimeData = bestTimeString.getBytes();
                        rs.addRecord(bestTimeData, 0, bestTimeData.length);
                        break;
                    default:
                        break;
                }
            }
            rs.closeRecordStore();
        } catch (Exception err) {
            System.out.println("Error in loadProfDataIntoRMS = " + err);
        }
    }

    //===================
    //   RACE STALK
    //===================
    private void loadLevel() {
        // Reads the level's layout from level_data, cuts the tile images, sets the tile thresholds
        // and reads the cell indices from map_data. Both files are read from fixed byte positions
        // per [continent][event].
        int continentIndex = selectedLevel / 5;
        int raceIndex = selectedLevel % 5;
        int tileCount = 0;
        int fileOffset = 0;

        // Events 0 to 2 of a continent share one block, so Time Trial, 3 Lap Dash and Rash Race
        // use the same track data.
        int[][] levelDataOffsets = {
            {//na
                0, 0, 0, 408, 584
            },
            {//europe
                1232, 1232, 1232, 1720, 1936
            },
            {//asia
                2744, 2744, 2744, 3392, 3648
            }
        };

        fileOffset = levelDataOffsets[continentIndex][raceIndex];
        try {
            // Load level info file
            InputStream is = this.getClass().getResourceAsStream("/level_data");
            DataInputStream in = new DataInputStream(is);

            // Skip to the level in file
            in.skipBytes(fileOffset);

            // Read actual info
            tileCount = in.readInt();

            // Jump The Ramp blocks carry no AI start positions. Other events read a count and a
            // width, then count × width ints.
            if (raceIndex != 3) {
                int startCount = in.readInt();
                int startValues = in.readInt();
                startPositions = new int[startCount][startValues];
                for (int i = 0; i < startCount; i++) {
                    for (int k = 0; k < startValues; k++) {
                        startPositions[i][k] = in.readInt();
                    }
                }
            }

            // Values read after the start positions, in file order, with ints big-endian as
            // DataInputStream reads them.
            startDirection = in.readByte();

            mapOffsetX = in.readInt();
            mapOffsetY = in.readInt();

            // Rows come before columns in the file.
            mapRows = in.readByte();
            mapColumns = in.readByte();
            // 32 px per tile, so 20 columns give 640 px.
            mapPixelWidth = mapColumns << 5;
            mapPixelHeight = mapRows << 5;

            int cellCount = in.readInt();
            int cellIndexCount = in.readInt();
            // Checkpoint cells are read row by row, with the row width taken from the file.
            trackCells = new int[cellCount][cellIndexCount];
            for (int i = 0; i < cellCount; i++) {
                for (int z = 0; z < cellIndexCount; z++) {
                    trackCells[i][z] = in.readInt();
                }
            }

            // Start line data
            int dataSize = in.readByte();
            // The number of start-line ints comes from a single byte. drawCheckerboard reads
            // entries 0 to 2.
            trackStartData = new int[dataSize];
            for (int i = 0; i < trackStartData.length; i++) {
                trackStartData[i] = in.readInt();
            }

            is.close();

        } catch (Exception e) {
            System.out.println("Error loading data from level_data :- " + e);
        }

        // Load map sprites
        try {
            Image sprites = Image.createImage("/map" + continentIndex + ".png");
            // The tile sheet is a horizontal strip. Tile i is cut from x = i * 32, and
            // tileCount gives the count.
            mapTiles = new Image[tileCount];

            for (int i = 0; i < mapTiles.length; i++) {
                int x = i << 5;
                int y = 0;
                // Each tile is a 32 × 32 cut of the strip, taken without any transform.
                mapTiles[i] = Image.createImage(sprites, x, y, 32, 32, Sprite.TRANS_NONE);
            }
        } catch (Exception e) {
            System.out.println("Error creating map sprites :- " + e);
        }

        // set cell values
        switch (continentIndex) {
            // Tile index thresholds for each continent's tile sheet. North America and Asia share
            // the same values.
            case 0:
                //na
                firstWallTile = 70;
                firstRampTile = 64;
                firstSlowTile = 68;
                break;
            case 1:
                //europe
                firstWallTile = 7;
                firstRampTile = 1;
                firstSlowTile = 5;
                break;
            case 2:
                //asia
                firstWallTile = 70;
                firstRampTile = 64;
                firstSlowTile = 68;
                break;
            default:
                break;
        }

        // Read map cell indices
        int[][] mapDataOffsets = {
            {//na
                0, 3417, 6834, 10251, 16393
            },
            {//europe
                23893, 30453, 37013, 43573, 48873
            },
            {//asia
                58873, 65273, 71673, 78073, 82073
            }
        };

        fileOffset = mapDataOffsets[continentIndex][raceIndex];
        // mapCells is [column][row], while the file stores one row after another.
        mapCells = new byte[mapColumns][mapRows];

        try {
            InputStream is = this.getClass().getResourceAsStream("/map_data");
            DataInputStream in2 = new DataInputStream(is);

            // Skip to the map in file
            in2.skipBytes(fileOffset);

            int[] RGBData = new int[mapColumns * mapRows];
            int k = 0;

            for (int i = 0; i < mapRows; i++) {
                for (int h = 0; h < mapColumns; h++) {
                    mapCells[h][i] = in2.readByte();
                    // Bytes 128 to 255 read as negative and are clamped to tile 0.
                    if (mapCells[h][i] < 0) {
                        mapCells[h][i] = 0;
                    }

                    // Add RGB to array
                    if (h != 0 && h != mapColumns - 1 && i != 0 && i != mapRows - 1) {
                        if (mapCells[h][i] < firstWallTile) {
                            RGBData[k] = 0xFFC8C8C8;
                        } else {
                            RGBData[k] = 0x9F000000;
                        }
                    } else {
                        RGBData[k] = 0xFFFFFFFF;
                    }
                    k++;
                }
            }

            // Create the image from whole array at once
            Image.createRGBImage(RGBData, mapColumns, mapRows, true);

            is.close();

        } catch (Exception e) {
            System.out.println("Error loading map indices :- " + e);
        }
    }

    private static void drawCheckerboard(Graphics g) {
        // trackStartData[0] equal to 0 draws a strip 8 squares wide and 2 tall (128 × 32 px); any
        // other value draws one 2 wide and 8 tall. [1] and [2] place its top-left corner in map
        // coordinates. Squares whose row and column add up to an even number are black.
        if (trackStartData[0] == 0) {
            // 8 x 2 squares
            for (int i = 0; i < 8; i++) {
                for (int k = 0; k < 2; k++) {
                    if ((k == 0 && i % 2 == 0) || (k == 1 && i % 2 == 1)) {
                        g.setColor(COLOR_BLACK);
                    } else {
                        g.setColor(COLOR_WHITE);
                    }
                    g.fillRect(mapOffsetX + trackStartData[1] + (i << 4), mapOffsetY + trackStartData[2] + (k << 4), 16, 16);
                }
            }
        } else {
            // 2 x 8 squares
            for (int i = 0; i < 2; i++) {
                for (int k = 0; k < 8; k++) {
                    if ((i == 0 && k % 2 == 0) || (i == 1 && k % 2 == 1)) {
                        g.setColor(COLOR_BLACK);
                    } else {
                        g.setColor(COLOR_WHITE);
                    }
                    g.fillRect(mapOffsetX + trackStartData[1] + (i << 4), mapOffsetY + trackStartData[2] + (k << 4), 16, 16);
                }
            }
        }
    }

    private void updateCollisions() {
        // Tests the player against every track cell. An overlapped cell becomes the checkpoint,
        // laps are counted in checkpoint order, blocks set the hit flags, straight bumps cost
        // speed, and the facing drives the wrong-way timer. Only racers[0] is handled here.
        int carX = racers[0].posX;
        int carY = racers[0].posY;
        int cellX = 0;
        int cellY = 0;

        // Check collisions for all walls
        for (int i = 0; i < trackCells.length; i++) {
            cellX = mapOffsetX + trackCells[i][1];
            cellY = mapOffsetY + trackCells[i][2];

            // A 20 × 20 box around the player's screen position is tested against the cell, which
            // mapOffset moves into screen space.
            if (rectsOverlap(carX - 10, carY - 10, 20, 20, cellX, cellY, trackCells[i][3], trackCells[i][4])) {
                // Store checkpoint
                racers[0].checkpoint = (byte) i;

                // If its the next one, store it in checkpoints
                if (i == racers[0].nextCheckpoint) {
                    // Checkpoints must be reached in order. Overlapping any other cell only
                    // changes checkpoint, not the lap count.
                    racers[0].checkpoint = (byte) i;
                    racers[0].nextCheckpoint = (byte) (racers[0].checkpoint + 1);

                    // Test if user completes a lap
                    if (racers[0].nextCheckpoint == trackCells.length) {
                        // Yes - store new lap, and continue
                        racers[0].nextCheckpoint = 0;
                        // Clearing lapCounted lets the next visit to cell 0 count a lap.
                        // lapCounted then stops a recount while the car stays on cell 0.
                        racers[0].lapCounted = false;
                    }

                    // New lap begins
                    if (racers[0].checkpoint == 0 && !racers[0].lapCounted) {
                        // Increase lap
                        if (racers[0].laps > 0) {
                            // A crossing while laps is 0 only starts lap 1, so no lap time is
                            // taken.
                            lapTimeShown = racers[0].elapsedTime;

                            // bestLapTime keeps the shortest lap seen so far.
                            if (racers[0].elapsedTime < racers[0].bestLapTime) {
                                racers[0].bestLapTime = racers[0].elapsedTime;
                            }

                            // Reset new time
                            racers[0].elapsedTime = 0;
                        }

                        // Example with four cells in a 3-lap race, nextCheckpoint at 0 and
                        // lapCounted false: cell 0 makes laps 1. Cells 1 to 3 follow, and cell 3
                        // wraps nextCheckpoint to 0. Cell 0 then makes laps 2 and shows that lap's
                        // time. laps 4 means three laps are done.
                        racers[0].laps++;

                        // Ignore previous checkpoint
                        racers[0].lapCounted = true;

                        // Turn on flasher
                        lapFlashTimer = 20;

                        // Track if exceeded finish line
                        if (racers[0].laps == lapsToWin + 1) {
                            // Set user to success
                            racers[0].score = raceTimer;
                            // score holds the total race time in ms at the crossing, which
                            // finishRace compares with the best time.
                            finishRace();
                        }
                    }
                }

                // Collision block layout of this cell
                byte blockLayout = (byte) (trackCells[i][0] >> 16);

                // Bits 16 to 23 are read as a signed byte, so a layout of 0xFF reads -1 and the
                // cell has no blocks.
                if (blockLayout >= 0) {

                    byte facing = racers[0].direction;

                    // boost code
                    if (racers[0].boosting) {
                        // While boosting, the front and back probes use the boost direction
                        // instead of the facing.
                        facing = racers[0].boostDirection;
                    }

                    byte WIDTH = 16, HEIGHT = 16;
                    // Each cell layout has seven 16-pixel collision blocks, positioned by
                    // blockOffsetX/blockOffsetY[blockLayout][k]. The player's 32-pixel box is
                    // tested against each block first. Only on a hit are the 4-pixel front and
                    // back probes tested.
                    for (int k = 0; k < 7; k++) {
                        // Offset from the car centre to its front
                        int carFrontX = 16 * Car.dirX[facing] * Car.speedTable[1][Car.angleIndexX[facing]] / 1000;
                        // The probe sits 16 px along the facing: direction sign × the cos or sin
                        // entry of speedTable, divided by 1000. A table value of 1000 gives 16 px
                        // and 707, the 45° entry, gives 11.
                        int carFrontY = 16 * Car.dirY[facing] * Car.speedTable[0][Car.angleIndexY[facing]] / 1000;

                        // A 32 × 32 box around the car is tested first. Only on a hit are the two
                        // 4 × 4 probes tested, front and back.
                        if (rectsOverlap(carX - 16, carY - 16, 32, 32, cellX + blockOffsetX[blockLayout][k], cellY + blockOffsetY[blockLayout][k], WIDTH - 1, HEIGHT - 1)) {
                            // for front
                            if (rectsOverlap(carX + carFrontX - 2, carY + carFrontY - 2, 4, 4, cellX + blockOffsetX[blockLayout][k], cellY + blockOffsetY[blockLayout][k], WIDTH - 1, HEIGHT - 1)) {
                                racers[0].hitFront = true;
                            }

                            // for back
                            if (rectsOverlap(carX - carFrontX - 2, carY - carFrontY - 2, 4, 4, cellX + blockOffsetX[blockLayout][k], cellY + blockOffsetY[blockLayout][k], WIDTH - 1, HEIGHT - 1)) {
                                racers[0].hitBack = true;
                            }
                        }

                        // for side
                        byte sideDir = (byte) (racers[0].direction - 4);

                        // The side direction is the car's own direction turned four of sixteen
                        // steps back, wrapped. Direction 2 gives 14. Side probes run for every
                        // block, whether or not the 32 px box hit it.
                        if (sideDir < 0) {
                            sideDir += 16;
                        }

                        int carSideX = 16 * Car.dirX[sideDir] * Car.speedTable[1][Car.angleIndexX[sideDir]] / 1000;
                        int carSideY = 16 * Car.dirY[sideDir] * Car.speedTable[0][Car.angleIndexY[sideDir]] / 1000;

                        if (rectsOverlap(carX + carSideX - 2, carY + carSideY - 2, 4, 4, cellX + blockOffsetX[blockLayout][k], cellY + blockOffsetY[blockLayout][k], WIDTH - 1, HEIGHT - 1)) {
                            // The probe toward direction - 4 sets hitRight, and the opposite probe
                            // sets hitLeft.
                            racers[0].hitRight = true;
                        }

                        if (rectsOverlap(carX - carSideX - 2, carY - carSideY - 2, 4, 4, cellX + blockOffsetX[blockLayout][k], cellY + blockOffsetY[blockLayout][k], WIDTH - 1, HEIGHT - 1)) {
                            racers[0].hitLeft = true;
                        }
                    }
                }

                // Get cell type
                byte cellType = (byte) (trackCells[i][0] >> 8);

                // Add block bounce
                if (i == racers[0].checkpoint && cellType == 0) {
                    // Applies only on the current checkpoint cell of type 0 (bits 8 to 15), while
                    // actionTicks is -1, and when the cell does not start in the map's first 32 px
                    // column or row. The car must point straight along y (directions 0 or 8) or
                    // along x (4 or 12).
                    if (racers[0].actionTicks == -1 && (trackCells[i][1] >> 5) != 0 && (racers[0].direction == 0 || racers[0].direction == 8)) {
                        // The car's half-width is 16 less 5. A car at x 116 against a cell edge at
                        // screen x 105 gives 116 - 11 = 105 ≤ 105, which counts as a bump.
                        if (racers[0].posX - 16 + 5 <= mapOffsetX + trackCells[i][1]) {
                            // bumping the left edge
                            if (racers[0].speed > 5) {
                                // Each bump takes 3 off the speed, but only while the speed is
                                // above 5.
                                racers[0].speed -= 3;
                            }

                        } // bumping the right edge
                        else if (racers[0].posX + 16 - 5 >= mapOffsetX + trackCells[i][1] + trackCells[i][3]) {

                            if (racers[0].speed > 5) {
                                racers[0].speed -= 3;
                            }
                        }
                    } else if (racers[0].actionTicks == -1 && (trackCells[i][2] >> 5) != 0 && (racers[0].direction == 4 || racers[0].direction == 12)) {
                        if (racers[0].posY - 16 + 5 <= mapOffsetY + trackCells[i][2]) {

                            if (racers[0].speed > 5) {
                                racers[0].speed -= 3;
                            }

                        } else if (racers[0].posY + 16 - 5 >= mapOffsetY + trackCells[i][2] + trackCells[i][4]) {

                            if (racers[0].speed > 5) {
                                racers[0].speed -= 3;
                            }
                        }
                    }
                }

                boolean rightWay = true;
                // The required facing is the low byte of the checkpoint cell's first value. 0, 4,
                // 8 and 12 are checked, and any other value counts as the right way.
                byte requiredFacing = (byte) trackCells[racers[0].checkpoint][0];

                // A facing within four steps either side of the required one counts as the right
                // way. Required 4 accepts 0 to 8, and required 12 accepts 8 to 15 and 0.
                switch (requiredFacing) {
                    case 0:
                        if (racers[0].direction < 12 && racers[0].direction > 4) {
                            rightWay = false;
                        }
                        break;
                    case 4:
                        if (racers[0].direction > 8) {
                            rightWay = false;
                        }
                        break;
                    case 8:
                        if (!(racers[0].direction >= 4 && racers[0].direction <= 12)) {
                            rightWay = false;
                        }
                        break;
                    case 12:
                        if (racers[0].direction < 8 && racers[0].direction > 0) {
                            rightWay = false;
                        }
                        break;
                    default:
                        break;
                }

                if (rightWay) {
                    wrongWayTimer = 0;
                } else {
                    // Capped at 127, the largest value a byte holds.
                    if (wrongWayTimer < 127) {
                        wrongWayTimer++;
                    }
                }
            }
        }
    }

    /**
     * This is an insertion sort of the four racers by isAhead. It dereferences racers[1..3], so it
     * must only run when the AI cars exist (not in the single-car events). Each racer ends
     * with its place, 1 to 4.
     */
    private void sortRacers() {
        // Sort player
        Vector tempRacers = new Vector();

        // Add player first
        tempRacers.addElement(racers[0]);

        // Add second car at appropriate position
        if (isAhead(racers[0], racers[1])) {
            // Racer 1 goes behind the player if the player is ahead, otherwise in front.
            tempRacers.addElement(racers[1]);
        } else {
            tempRacers.insertElementAt(racers[1], 0);
        }

        // Add third at appropriate position
        boolean addedFinished = false;
        // Racer 2 is inserted in front of the first car it is not behind, and the flag stops a
        // second insert as the loop reaches later entries. Example: [P, A1] with racer 2 behind P
        // but ahead of A1 gives [P, racer 2, A1].
        for (int i = 0; i < tempRacers.size(); i++) {
            Car carForComparison = (Car) tempRacers.elementAt(i);

            if (!addedFinished && !isAhead(carForComparison, racers[2])) {
                addedFinished = true;
                tempRacers.insertElementAt(racers[2], i);
            }
        }

        // If position not found, put at last
        if (!addedFinished) {
            // A car behind everyone is appended last. Racer 3 follows the same steps below.
            tempRacers.addElement(racers[2]);
        }

        // Add fourth at appropriate position
        addedFinished = false;
        for (int i = 0; i < tempRacers.size(); i++) {
            Car carForComparison = (Car) tempRacers.elementAt(i);

            if (!addedFinished && !isAhead(carForComparison, racers[3])) {
                addedFinished = true;
                tempRacers.insertElementAt(racers[3], i);
            }
        }

        // If position not found, put at last
        if (!addedFinished) {
            tempRacers.addElement(racers[3]);
        }

        // Update order to flag
        for (int i = 0; i < tempRacers.size(); i++) {
            Car temp = (Car) tempRacers.elementAt(i);
            // Each car's place becomes its 1-based rank, which the HUD and the results screen use.
            temp.place = (byte) (i + 1);
        }
    }

    private static boolean isAhead(Car c1, Car c2) {
        // Returns TRUE if c1 is ahead of c2, else FALSE
        byte requiredFacing;
        // Compares laps, then checkpoint, then progress along the required facing of c1's
        // checkpoint cell. Equal positions count as c1 ahead, and an unrecognised facing gives
        // false.
        boolean retVal = false;

        if (c1.laps > c2.laps) {
            retVal = true;
        } else if (c1.laps < c2.laps) {
            retVal = false;
        } else {
            // Laps equal, determine position of second car and compare

            if (c1.checkpoint > c2.checkpoint) {
                retVal = true;
            } else if (c1.checkpoint < c2.checkpoint) {
                retVal = false;
            } else {
                // Same checkpoint

                int c1x = c1.posX;
                int c1y = c1.posY;

                int c2x = c2.posX;
                int c2y = c2.posY;

                // AI car positions are map coordinates, so convert them to screen coordinates
                if (c1.controlMode != 0) {
                    c1x += mapOffsetX;
                    c1y += mapOffsetY;
                }

                if (c2.controlMode != 0) {
                    c2x += mapOffsetX;
                    c2y += mapOffsetY;
                }

                // Same checkpoint, determine which car has advanced most
                requiredFacing = (byte) trackCells[c1.checkpoint][0];
                // Facing 0 moves toward smaller y, 4 toward larger x, 8 toward larger y and 12
                // toward smaller x. With facing 4, c1x 120 and c2x 100 put c1 ahead.
                switch (requiredFacing) {
                    case 0:
                        if (c1y <= c2y) {
                            retVal = true;
                        } else {
                            retVal = false;
                        }
                        break;

                    case 4:
                        if (c1x >= c2x) {
                            retVal = true;
                        } else {
                            retVal = false;
                        }
                        break;

                    case 8:
                        if (c1y >= c2y) {
                            retVal = true;
                        } else {
                            retVal = false;
                        }
                        break;
                    case 12:
                        if (c1x <= c2x) {
                            retVal = true;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        return retVal;
    }

    private static boolean isSoloRace() {
        // Time Trial (event 0) and Jump The Ramp (event 3) are raced alone, with racers[1] to
        // racers[3] left null.
        if(selectedLevel % 5 == 0 || selectedLevel % 5 == 3 )
            return true;
        return false;
    }

    public static void finishRace() {
        // Determine if user succeeded based on best-times
        raceFinished = 1;

        // raceWon starts as the cheat flag, so with the cheat on every result counts as won.
        // Otherwise the event's test below decides.
        raceWon = cheatAlwaysWin;

        recordMessage = "";

        // bestTimes is indexed [continent][event]. Level 8 updates bestTimes[1][3].
        switch (selectedLevel % 5) {
            case 0:
                // Time trial
                if (racers[0].score < bestTimes[selectedLevel / 5][selectedLevel % 5]) {
                    bestTimes[selectedLevel / 5][selectedLevel % 5] = racers[0].score;
                    recordMessage = "New Record!";
                }

                // A Time Trial qualifies when score is at most qualifyTime; an equal time counts.
                if (racers[0].score <= qualifyTime) {
                    raceWon = true;
                }
                break;
            case 1:
                // 3 lap dash
            case 2:
                // rash race
            case 4:
                // finale
                if (racers[0].score < bestTimes[selectedLevel / 5][selectedLevel % 5]) {
                    bestTimes[selectedLevel / 5][selectedLevel % 5] = racers[0].score;
                    recordMessage = "New Record!";
                }

                // place is the value from the previous frame's sortRacers, because
                // updateCollisions calls this before sortRacers runs in the same frame.
                if (racers[0].place == 1) {
                    raceWon = true;
                }
                break;
            case 3:
                // jump
                if (driveDistance > bestTimes[selectedLevel / 5][selectedLevel % 5]) {
                    bestTimes[selectedLevel / 5][selectedLevel % 5] = driveDistance;
                    recordMessage = "New Record!";
                }

                // A Jump The Ramp run qualifies when it reaches at least qualifyDistance feet; an
                // equal distance counts.
                if (driveDistance >= qualifyDistance) {
                    raceWon = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Formats milliseconds as MM:SS:FF, where FF is the leftover milliseconds divided by 17,
     * giving 0 to 58. For example, 61234 gives 01:01:13. Minutes are not capped, so 100 minutes or
     * more print three digits.
     */
    private static String formatTime(int time) {
        StringBuffer buff = new StringBuffer();

        int millis = time % 1000;
        int frames = millis / 17;

        int secs = time / 1000;
        int shortSecs = secs % 60;
        int minutes = secs / 60;

        if (minutes < 10) {
            buff.append("0" + minutes);
        } else {
            buff.append(minutes);
        }

        buff.append(":");

        if (shortSecs < 10) {
            buff.append("0" + shortSecs);
        } else {
            buff.append(shortSecs);
        }

        buff.append(":");

        if(frames < 10) {
            buff.append("0"+frames);
        } else
            buff.append(frames);

        return buff.toString();
    }

    // Vibrates the phone for time ms if vibration is on
    public static void vibrate(int time) {
        // Returns at once while vibration is off, so callers need not check the setting.
        if (vibrateOn == 0) {
            return;
        }

        MainMidlet.display.vibrate(time);
    }

    /**
     * Writes three text records, in the order loadSettings reads them back: profile slot, volume
     * and vibration. As with saveProfile, firstTime true deletes the store first and needs it to
     * exist.
     */
    public static void saveSettings(boolean firstTime) {
        try {
            if (firstTime) {
                RecordStore.deleteRecordStore("gameData");
            }

            // write data to rs
            RecordStore rs = RecordStore.openRecordStore("gameData", true);

            // save settings
            for (int i = 0; i < 3; i++) {
                switch (i) {
                    case 0:
                        // selected profile
                        String profile = "" + selectedProfile;
                        byte[] profData = profile.getBytes();
                        rs.addRecord(profData, 0, profData.length);
                        break;
                    case 1:
                        // volume level
                        String volume = "" + volumeLevel;
                        byte[] volumeData = volume.getBytes();
                        rs.addRecord(volumeData, 0, volumeData.length);
                        break;
                    // i is 2 here, the vibration record.
                    default:
                        // vibrate on or not
                        String vibrate = "" + vibrateOn;
                        byte[] vibrateData = vibrate.getBytes();
                        rs.addRecord(vibrateData, 0, vibrateData.length);
                        break;
                }
            }
            rs.closeRecordStore();
        } catch (Exception err) {
            System.out.println("Error in writeSettingsToRMS() = " + err);
        }
    }

    private static void loadSettings() {
        try {
            // openRecordStore with false throws when the store is missing, and the catch keeps the
            // current values.
            RecordStore rs = RecordStore.openRecordStore("gameData", false);

            int i = 0;

            while (i < rs.getNumRecords()) {
                byte[] data = new byte[1];

                // get and set data to rs
                if (rs.getRecordSize(1 + i) > data.length) {
                    data = new byte[rs.getRecordSize(1 + i)];
                }
                int len = rs.getRecord(1 + i, data, 0);
                String record = new String(data, 0, len);

                switch (i) {
                    case 0:
                        // profile number
                        selectedProfile = Byte.parseByte(record);
                        break;
                    case 1:
                        // volume
                        volumeLevel = Byte.parseByte(record);
                        break;
                    case 2:
                        // vibrate on or not
                        vibrateOn = Byte.parseByte(record);
                        break;
                    default:
                        break;
                }
                i++;
            }
            rs.closeRecordStore();

        } catch (Exception err) {
            System.out.println("Error in readSettingsFromRMS() = " + err);
        }
    }

    //=========
    // CHEATS
    //=========

    // CHEAT ROUTINES
    private void appendCheatChar(char newChar) {
        // Keeps at most four digits. Later presses are ignored until the buffer is checked.
        if (cheatBuffer.length() < 4) {
            cheatBuffer.append(newChar);
        }
    }

    // Call the cheat code
    private void checkCheat() {
        try {
            // Only an empty buffer fails to parse, because it holds at most four of the digits 1,
            // 3, 7 and 9. The catch then just ends entry.
            int code = Integer.parseInt(cheatBuffer.toString());
            System.out.println("checkCheat = " + code);

            switch (code) {
                case 1379:
                    // level cheat
                    cheatMessageTimer = 16;
                    // All fifteen levels, 0 to 14, become selectable.
                    highestLevel = 14;
                    break;
                case 3791:
                    // Car cheat
                    cheatMessageTimer = 16;
                    // Car slots 0 to 2 all become selectable.
                    unlockedCars = 2;
                    break;
                case 7913:
                    // Every race counts as won
                    cheatMessageTimer = 16;
                    cheatAlwaysWin = true;
                    break;
                case 9999:
                    String credits = "SPECIAL THANKS :- ^Concept : ^Alex Carter ^Graphix : ^Jordan Hale ^Programming : ^Sam Ridley ^Testing : ^Casey Morgan";
                    // The credits are wrapped for drawTextList, and this code starts no cheat
                    // notice.
                    specialThanks = wrapText(credits, 156);
                    // The state is swapped directly, bypassing setState. FIRE in
                    // STATE_SPLASH_CHEAT restores it.
                    savedState = state;
                    state = STATE_SPLASH_CHEAT;
                    break;
                default:
                    break;
            }

            // Reset cheat variables
            cheatEntry = false;
            // The buffer is cleared for the next entry whether or not the code matched.
            cheatBuffer.setLength(0);

        } catch (Exception err) {
            System.out.println("error in checkCheat() " + err);
            // Ends entry so that cheatMessageTimer and the screen's normal input run again.
            cheatEntry = false;
        }
    }
}
