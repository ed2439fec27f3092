/*
 * Runs a football game on a full-screen 128x128 canvas. A thread in run repaints about every 90
 * ms, and paint dispatches on screenState to the staged loader, the sound prompt, the title, the
 * menus (which drawMenuScreen dispatches again on screenId through changeScreen) and the match
 * frame. The match frame updates the clock, the entities and the camera, then draws the wrapping
 * tile buffer, the court lines, the depth-sorted sprites and the HUD. Key events arrive as bit
 * masks in keyPressed and keyReleased, and each paint turns them into per-frame taps with
 * updateInput before drawing and clearPressed after. Static fields carry the chosen teams, the
 * tournament bracket and the menu cursor between screens, and saveOrLoad keeps tournament progress
 * and the match count in two record stores.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameCanvas extends FullCanvas implements Runnable {

    // result of computeProjection
    public static int projX;
    public static int projY;

    /**
     * Loop flag of run; stopGame clears it, and the thread then leaves its loop and destroys the
     * application.
     */
    private static boolean running = true;
    /**
     * Increased once per pass of the run loop, not per paint; the HUD uses it for blinking and for
     * refreshing the timer text every fourth frame.
     */
    public static long frameCount = 0L;

    /**
     * Top-level state read by paint: 8 loads resources behind the splash, 10 asks about sound, 9
     * shows the title, 2 shows the menu chosen by screenId, 3 prepares a match for one frame and 4
     * plays it.
     */
    public static int screenState = 8;
    /**
     * Frames spent in the current screenState: setScreen resets it to 0 and paint adds one after
     * every frame, so the loader in state 8 can trigger work on fixed even frame counts.
     */
    protected static int stateTimer = 0;

    /**
     * Present only during loading; it is cleared on loader frame 14 so the memory can be
     * reclaimed.
     */
    private static Image splashImage;

    /**
     * Title picture: setScreen loads it on entering state 9, and it is released when FIRE leaves
     * the title.
     */
    private static Image backgroundImage;
    /**
     * Shared sheet from which drawCornerIcon cuts arrows, the bracket page icon and rating stars
     * through clip windows and negative offsets.
     */
    private static Image cursorImage;

    /**
     * True only while the match frame in paint calls drawSprites; that is the sole case where
     * drawSprites advances animations, so redraws of the frozen pitch behind menus do not animate.
     */
    public static boolean drawingSprites;

    /**
     * The Graphics of the paint in progress; every static draw helper writes through it, so they
     * work only while paint is running.
     */
    private static Graphics graphics;

    /**
     * UI strings read by readTexts; screens address them by fixed indices.
     */
    public static String[] texts;

    /**
     * imageOffsets[imgIdx] = offset
     * imageOffsets[imgIdx + 1] = next offset
     */
    static int[] imageOffsets;  // image offsets in /imgs.b
    /**
     * Whole image pack; paint nulls it when the title is left, and loadImage returns null from
     * then on, so all images must be created before that.
     */
    private static byte[] imageData;
    private static String dataPath = "/cc.b";

    /**
     * The icons are stacked vertically in one image; drawIcon picks one by shifting the image up
     * by idx * 10 inside a 10x10 clip.
     */
    private static Image iconImage;  // team icons (10x10 each)
    /**
     * Per-screen frame counter: changeScreen resets it to 0 and drawMenuScreen increases it at the
     * end of each frame; blinking and the cheat-sequence reset depend on it.
     */
    private static int animFrame; // used for frame animation

    /**
     * Row of the main menu last confirmed; changeScreen(201) puts the cursor back there.
     */
    private static int lastMenuChoice = 0;
    static int selected = 0;  // The selected item on the screen
    /**
     * Set while the menus are opened from a running match; screens then return to the pause menu
     * 217 instead of the main menu, and drawBackground paints the frozen pitch behind them.
     */
    public static boolean resumeRequested = false;
    protected static int homeTactic = 0;
    protected static int awayTactic = 0;

    /**
     * Result of the last sendSms; it starts true so screen 221 first shows the normal pre-match
     * text rather than the failure text.
     */
    public static boolean messageSent = true;

    /**
     * Index of the first screen
     */
    public static int startScreenId = 201;

    /**
     * Menu screen drawn by drawMenuScreen while screenState is 2; change it only through
     * changeScreen, which also resets the scroll, cursor and animation state.
     */
    private static int screenId = GameCanvas.startScreenId;  // Index of current screen

    /**
     * 0 for a single match, 1 for a tournament, set from the main menu choice.
     */
    static int gameMode = 0;
    /**
     * Index 0 to 5 chosen on screen 202; it is turned into minutes there (3, 5, 7, 10, 15 or 20)
     * and then into matchDurationMs.
     */
    static int matchLength = 1;
    /**
     * Reaches 2 once the opponent is confirmed on screen 206.
     */
    static int phase = 0;         // 0 : choose my team, 1 : choose opp team
    static int selectedRow = 0;
    static int playerTeam = 0;
    static int opponentTeam = 1;
    static int homeKit = 0;
    static int awayKit = 0;
    /**
     * Tournament stage: -1 before a team is picked, 0 to 2 for the three group matchdays, 3 to 6
     * for the round of 16 up to the final, and 7 once the final is decided.
     */
    static int round;
    /**
     * Number of pairings in the current knockout stage; screen 220 loops over it when it moves
     * winners on.
     */
    static int roundSize;
    /**
     * The knockout rounds reuse the first planes: plane round - 3 holds that stage's pairings, so
     * the round of 16 overwrites group 0's rows once the groups are over.
     */
    static byte[][][] bracket = new byte[8][8][4];  // [group][pairing][home, away, home goals, away goals]
    static int selectedGroup;  // used for the group table screen
    static boolean eliminated; // indicator that the player has been eliminated

    /**
     * Created when screenState becomes 2 and dropped when it becomes 4; the kit screen animates it
     * to preview kits.
     */
    private static Player previewPlayer;

    /**
     * Y position of the first line of the scrolling text panels; changeScreen sets the start per
     * screen and drawScrollingText moves it up one pixel per frame.
     */
    private static int textScroll;

    public static int spacing = 12;

    /**
     * Group of playerTeam, found again by changeScreen on every screen change in tournament mode
     * as index / 4 in groupTeams.
     */
    private static int playerGroup;

    /**
     * Team ids in group order, four per group; a new tournament fills it with 0 to 31, so group g
     * holds teams 4g to 4g + 3.
     */
    private static byte[] groupTeams = new byte[32];

    /**
     * Cycles 0 to 3 under drawSelectorArrows to make the arrows bob.
     */
    public static int arrowPulse = 0;
    /**
     * Grows frame by frame on the main menu (up to 10) and the team list (up to 42) to animate the
     * highlight; arrow keys reset it to 0.
     */
    public static int highlightPulse = 0;
    /**
     * Y offset of the scrolling scoreboard; changeScreen resets it to 108 and drawScoreboard
     * lowers it by 2 per frame.
     */
    public static int scoreboardScroll = 0;
    /**
     * First of the five visible rows of the seven-row main menu, always 0, 1 or 2.
     */
    public static int pageStart = 0;
    public static int titleScroll = 0;
    /**
     * Index of the first entry visible in the scrolled lists of screens 206 and 218; selected +
     * subOffset is the entry under the cursor.
     */
    public static int subOffset = 0;
    public static int optionWidth = 45;
    public static int rowY;
    /**
     * 0 leaves the match for the main menu, 1 quits the application; screen 216 also shows
     * texts[31 + quitMode].
     */
    public static int quitMode;
    /**
     * Either 0 (left half of the bracket) or -123 (right half), set with LEFT and RIGHT on screen
     * 212.
     */
    public static int bracketScroll = 0;

    static final short[] powersOfTwo = new short[]{1, 2, 4, 8, 16, 32, 64, 128, 256};

    /**
     * Set by the SMS worker thread when sendSms returns; screen 221 reads and clears it on the
     * paint thread.
     */
    public static boolean resultReady = false;

    /**
     * Count of single matches stored in the "gamesav" record; when it is a multiple of 4 the kit
     * screen routes through the message screen 221.
     */
    public static int matchesPlayed = 0;

    private static int practiceStartX = -4;
    private static int practiceStartY = 8;

    /**
     * 1 for the first half, 2 for the second, 3 and 4 for the two extra-time halves, 99 for the
     * penalty shoot-out; nextPhase raises it by one.
     */
    public static int matchPhase;
    /**
     * Real milliseconds counted in the current phase; updateTimer adds time only during open play,
     * and nextPhase resets it.
     */
    public static long elapsedMs;
    private static long lastTickMs;
    public static int minutes;
    public static int seconds;
    /**
     * Game minutes in the current phase: 45 up to phase 2, 15 afterwards.
     */
    public static int halfLength;
    /**
     * Set when time ran out but the half could not be whistled yet; it stops the clock at the
     * limit until a later frame can end the half.
     */
    private static boolean halfEnded;

    /**
     * Largest view offsets, from the map size in pixels minus the 128-pixel view minus one; with
     * 112 by 64 tiles they are 767 and 383.
     */
    private static int maxPanX;
    private static int maxPanY;
    /**
     * Top-left corner of the 128x128 view in map pixels; it is always clamped between 0 and
     * maxPanX / maxPanY at the end of updateCamera.
     */
    protected static int viewX;
    protected static int viewY;
    /**
     * Move applied on the previous camera frame; a move in the opposite direction is dropped for
     * one frame.
     */
    private static int velX;
    private static int velY;
    /**
     * 0 makes updateCamera pick the ball or its carrier as the target, 2 runs a pan set up by
     * setCameraTarget, and 1 keeps the current target but tracks it like mode 0.
     */
    private static int cameraMode;
    /**
     * One-shot request that the next updateCamera jumps straight to the target; it is cleared when
     * used.
     */
    private static boolean snapCamera;
    private static Entity cameraTarget;
    private static boolean targetIsPlayer;

    /**
     * Pan state of camera mode 2: target view corner, per-frame step in 8.8 fixed point, frame
     * count and starting corner.
     */
    private static int targetX;
    private static int targetY;
    private static int stepX;
    private static int stepY;
    private static int stepCount;
    private static int startViewX;
    private static int startViewY;

    /**
     * When set, updateCamera reads the view from cameraX/cameraY, writes it back there, and shows
     * it 20 pixels lower.
     */
    public static boolean followCamera = false;

    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Set by mode 2 when the view has arrived at the pan target.
     */
    public static boolean cameraAtTarget = false;

    private static int mapWidthTiles = 7 * 2 * 8;
    private static int mapHeightTiles = 64;
    private static int tileWidth = 8;
    private static int tileHeight = 8;
    /**
     * One byte per tile, row by row, mapWidthTiles bytes per row; the top two bits are flip flags
     * and the low six the tile index.
     */
    private static byte[] tileMap;
    /**
     * Size of the wrapping off-screen buffer; 248 and 328 are multiples of the 8-pixel tile size,
     * so a tile never straddles the wrap.
     */
    private static int mapPixelWidth = 256 - 8;
    private static int mapPixelHeight = 336 - 8;
    private static Image mapImage;
    private static Graphics mapGraphics;
    private static DirectGraphics directGraphics;
    private static Image tileSheet;
    private static int tilesPerRow = 7;
    /**
     * Forces renderMap to redraw every visible tile; a camera snap sets it because the new view
     * may share nothing with the buffer.
     */
    public static boolean viewDirty;
    /**
     * Tile range currently held in the buffer; renderMap compares it with the new view to draw
     * only the strips that came into view.
     */
    private static int viewTileX1;
    private static int viewTileY1;
    private static int viewTileX2;
    private static int viewTileY2;

    // Court lines: 17 lines (x1, y1, x2, y2), 7 arcs (x, y, w, h, start, angle), 2 spots (x, y, w, h)
    private static short[] courtLines = new short[]{
            45, 439, 859, 439, 859, 439, 801, 81, 801, 81, 103, 81, 103, 81, 45, 439, 452, 439, 452, 81, 58, 359, 178, 359, 178, 359, 206, 160, 206, 160, 92, 160, 727, 359, 847, 359, 727, 359, 699, 160, 814, 160, 699, 160, 66, 311, 117, 311, 117, 311, 134, 208, 134, 208, 83, 208, 788, 311, 839, 311, 788, 311, 771, 208, 822, 208, 771, 208, 386, 210, 132, 100, 0, 360, 100, 192, 109, 124, 308, 87, 696, 198, 109, 124, 146, 87, 27, 424, 30, 30, 0, 66, 844, 429, 30, 30, 102, 56, 788, 61, 30, 30, 203, 57, 39, 66, 75, 30, 313, 40, 159, 260, 1, 1, 748, 260, 1, 1};

    /**
     * Frames since the ball sprite last advanced; the animation rate in drawSprites depends on
     * ball speed.
     */
    private static int ballAnimCounter = 0;
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Forces drawHud to rebuild the timer text this frame; paint clears it after the HUD is drawn.
     */
    public static boolean hudDirty;
    /**
     * Forces drawMatchLabel to reload the selected player's name; paint clears it after the HUD is
     * drawn.
     */
    public static boolean matchTextDirty;
    public static String timerText = null;
    public static String matchLabel = null;

    /**
     * Bits of the keys held down, set from the key event callbacks with the masks of keyToMask.
     */
    private static int keysDown = 0;
    /**
     * Keys that went down since the previous frame, recomputed by updateInput; all isKeyTapped
     * checks read it.
     */
    private static int keysPressed = 0;
    private static int prevKeysDown = 0;
    /**
     * Releases of keys that no frame has seen yet; clearPressed applies them after the frame, so a
     * press and release between two frames still counts as one tap.
     */
    private static int keysReleased = 0;
    /**
     * 0 for a normal match; 2 for the practice match from the main menu, which stops the clock,
     * hides the away outfield players and lets only the away goalkeeper think (mode 1 does the
     * last too); 3 gives the home team controller 1; 4 keeps the camera on the ball.
     */
    public static int playMode;

    /**
     * Runs between 83 and 123 while the power bar is shown; powerRising gives the direction of
     * travel.
     */
    public static int powerLevel = 0;
    public static boolean powerRising = true;
    public static boolean showPowerBar = false;

    private static Random random = new Random();

    public static int frameLimit = 230 - 1;

    /**
     * Entries for 0 to 90 whole degrees, ending at 256; sinOf, cosOf and angleOf extend it to the
     * full circle by symmetry.
     */
    static final short[] sinTable = new short[]{
            0, 4, 8, 13,
            17, 22, 26, 31,
            35, 40, 44, 48,
            53, 57, 61, 66,
            70, 74, 79, 83,
            87, 91, 95, 100,
            104, 108, 112, 116,
            120, 124, 127, 131,
            135, 139, 143, 146,
            150, 154, 157, 161,
            164, 167, 171, 174,
            177, 181, 184, 187,
            190, 193, 196, 198,
            201, 204, 207, 209,
            212, 214, 217, 219,
            221, 223, 226, 228,
            230, 232, 233, 235,
            237, 238, 240, 242,
            243, 244, 246, 247,
            248, 249, 250, 251,
            252, 252, 253, 254,
            254, 255, 255, 255,
            255, 255, 256,};

    /**
     * Same value as the last atanTable entry; computeAngle treats larger ratios, and a zero dx, as
     * straight up or down.
     */
    private static int atanLimit = 14666;

    /**
     * 90 increasing entries indexed by degree, compared against the ratio (dy << 8) / dx by
     * atan2BinarySearch.
     */
    static final int[] atanTable = new int[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 45, 49, 54, 59, 63, 68, 73, 78, 83, 88, 93, 98, 103, 108, 113, 119, 124, 130, 136, 141, 147, 153, 159, 166, 172, 179, 185, 192, 200, 207, 214, 222, 230, 238, 247, 256, 265, 274, 284, 294, 305, 316, 327, 339, 352, 365, 379, 394, 409, 426, 443, 461, 481, 502, 524, 548, 574, 603, 633, 666, 703, 743, 787, 837, 892, 955, 1026, 1108, 1204, 1317, 1451, 1616, 1821, 2084, 2435, 2926, 3660, 4884, 7330, 14666};

    /**
     * Input of atan2BinarySearch, set by computeAngle just before the search.
     */
    private static int tanRatio;

    /**
     * Fixed part of the labels file, 1408 bytes: 10-byte team records from offset 32 (32 teams end
     * at 351) and 3-byte player records from 352 (352 players end at 1407).
     */
    static byte[] dataBuffer;
    /**
     * Team names; longLabels holds the 352 player names, 11 per team in team order, read after the
     * fixed part of the labels file.
     */
    public static String[] shortLabels;
    public static String[] longLabels;

    /**
     * Three characters per team taken from bytes 3 to 5 of its team record.
     */
    private static String[] shortNames = new String[32];

    static String[] teamNames = new String[2]; // names of the chosen teams
    public static String[][] playerNames = new String[2][11];   // names of the chosen teams' players
    /**
     * Player p of chosen team t starts at t * 88 + p * 8; slots 0 to 3, 5 and 6 are grades (0
     * best), and loadTeam replaces slot 7 with the player's palette id.
     */
    public static byte[] playerStats = new byte[176]; // 2 teams x 11 players x 8 ratings
    public static byte[][] styleGrades = new byte[2][4]; // 2 chosen teams x 4 style grades
    private static byte[] teamColor = new byte[2];        // kit color of the chosen teams for home/away game
    /**
     * Chosen on the sound prompt and toggled from the menus; playSound does nothing while it is
     * false.
     */
    static boolean soundOn = true;
    static Sound[] sounds;
    static Sound currentSound = null;
    static int soundCount;
    /**
     * 0, 1 or 2, chosen on screen 202; pickVariant and pickBoolVariant return their first, second
     * or third argument by it.
     */
    public static int variant = 0;
    /**
     * Real time for 90 game minutes; screen 202 sets it to minutes * 60000, so the default 300000
     * makes each 45-minute half last 150 seconds.
     */
    private static int matchDurationMs = 300000;
    // whether a draw at the end of the half goes on into extra time
    private static boolean extraTimeAllowed = true;
    /**
     * Whether a draw after the second extra-time half goes on to penalties; screen 208 clears both
     * flags for tournament group matches.
     */
    private static boolean shootoutAllowed = true;

    public static final byte[] mapData = new byte[693];

    /**
     * Number of keys of the cheat sequence matched so far.
     */
    private static int cheatStep;
    private static boolean cheatEnabled;
    private static boolean debugMenuOpen;
    /**
     * Set by hideNotify and cleared by showNotify; while set, run yields without painting.
     */
    private static boolean hidden = false;

    /**
     * Both come from /sms.b at load time; sendSms does nothing while either is null.
     */
    public static String smsText = null;
    public static String smsNumber = null;

    /**
     * Key bits produced by keyToMask; the directions use 1 for up, 4 for right, 16 for down and 64
     * for left.
     */
    static final int FIRE = 0x100;
    private static final int RIGHT_SOFTKEY = 0x1000;
    private static final int LEFT_SOFTKEY = 0x2000;

    /**
     * Size of the buffer the image pack is read into; readResource stops when it is full.
     */
    private static final int IMAGES_FILE_SIZE = 15441;
    private static final String IMAGES_PATH = "/imgs.b";

    /**
     * readResource compares against this path to also read the team and player names that follow
     * the fixed block.
     */
    private static final String LABELS_PATH = "/aa.b";

    static {
        StarletFootball.instance.getAppProperty("MIDlet-Version");
    }

    /**
     * Maps world coordinates, with 8 fractional bits, to map pixels; x is scaled by a factor that
     * grows with y. With y = 0: 58 * 86016 / 672 >> 8 = 29, so x = 67584 gives 378 * 128 >> 8 =
     * 189 and projX = 641. At y = -86016 the factor is 349 and at y = 86016 it is 407; z only
     * lifts projY.
     */
    public static final void computeProjection(int x, int y, int z) {
        projX = 452 + ((349 + (58 * (y + 86016) / 672 >> 8)) * x / 528 >> 8);
        projY = 260 + (179 * y / 336 >> 8) - (z >> 8);
    }

    /**
     * Fixed-rate frame loop: repaint plus serviceRepaints makes paint finish before the loop
     * yields until 90 ms after the frame started, and a slower frame simply runs late.
     */
    public final void run() {
        while (running) {
            if (hidden) {
                Thread.yield();
                continue;
            }
            long deadline = System.currentTimeMillis() + 90L;
            repaint();
            serviceRepaints();
            while (System.currentTimeMillis() < deadline)
                Thread.yield();

            // Counted only for painted frames; hidden periods do not advance it.
            frameCount++;
        }
        // Reached only after stopGame clears running.
        StarletFootball.instance.destroyApp(true);
        StarletFootball.instance = null;
    }

    /**
     * Stops the current sound, ignoring any failure, then clears running; the frame loop stops
     * after the current pass.
     */
    private static void stopGame() {
        try {
            stopSound();
        } catch (Exception exception) {
        }
        running = false;
    }

    /**
     * Switching to state 2 builds the menu preview player from sprite 0, switching to 4 drops it
     * and forces a full HUD refresh, and switching to 9 loads the title picture if it is not yet
     * loaded; stateTimer restarts in every case.
     */
    public static final void setScreen(int i) {
        screenState = i;
        stateTimer = 0;
        if (i == 2)  // Create the preview player for the menus
        {
            previewPlayer = new Player();
            previewPlayer.sprite = Sprite.sprites[0];
            return;
        }
        if (i == 4) {
            previewPlayer = null;
            hudDirty = true;
            matchTextDirty = true;
            return;
        }
        if (i == 9 && backgroundImage == null) {
            backgroundImage = loadImage(4);
        }
    }

    /**
     * Reads input before dispatching, then counts the frame and applies deferred key releases. Any
     * exception is printed and swallowed so one failing frame does not stop the loop.
     */
    protected final void paint(Graphics g) {
        try {
            graphics = g;
            // Must run before any isKeyTapped of this frame, since it computes the taps from the
            // keys held since the last frame.
            updateInput();
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            switch (screenState) {
                case 2:
                    drawMenuScreen();
                    break;
                case 3:
                    // State 3 lasts one frame: the match is set up, music stops and the match
                    // state takes over.
                    initMatch();
                    stopSound();
                    setScreen(4);
                    break;
                case 4:  //  Game screen
                    // With the cheat enabled, an open debug menu replaces the whole match frame
                    // and the match does not advance.
                    if (cheatEnabled) {
                        updateDebugMenu();
                        if (debugMenuOpen) break;
                    }
                    // Order matters: the clock and world move first, the camera follows the new
                    // positions, and only then is the map drawn at the updated view.
                    updateTimer();
                    updateWorld();
                    updateCamera(false);
                    renderMap(viewX, viewY);
                    drawCourtLines();
                    // The selection and pass markers are hidden only when Match.state is above 2,
                    // Match.step is 4 and Match.counter is below 10010.
                    if (Match.state == 0 || Match.state == 1 || Match.state == 2 || Match.step != 4 || Match.counter >= 10010) {
                        Entity.selectionMarker.drawMarker(g, viewX, viewY, Player.selected);
                        Entity.passMarker.drawMarker(g, viewX, viewY, Match.passTarget);
                    }
                    resetClip();
                    // Sprites are clipped to the screen and drawn with drawingSprites set, so
                    // their animations advance only in this call.
                    drawingSprites = true;
                    g.setClip(0, 0, 128, 128);
                    drawSprites();
                    drawingSprites = false;
                    resetClip();
                    drawHud();
                    // The dirty flags last one frame: drawHud has used them, so they are cleared
                    // here.
                    if (hudDirty) hudDirty = false;
                    if (matchTextDirty) matchTextDirty = false;
                    updatePowerBar();
                    // The left soft key pauses: the menu state shows the pause screen and
                    // resumeRequested makes menus return there.
                    if (isKeyTapped(LEFT_SOFTKEY)) {
                        setScreen(2);
                        changeScreen(217);
                        resumeRequested = true;
                    }
                    break;
                case 8:
                    // The first loader frame reads the image pack and the splash; later frames
                    // draw the splash and run one loading step on each even stateTimer value, so
                    // the splash stays on screen while data loads.
                    if (splashImage == null) {
                        loadImages();
                        splashImage = loadImage(3);
                    } else {
                        g.setColor(0);
                        g.fillRect(0, 0, 128, 128);
                        g.drawImage(splashImage, 64, 50, 17);
                    }
                    if (stateTimer == 2) {
                        // Frame 2 reads the SMS details and the data file (texts, tile map,
                        // entities, sprites).
                        loadSmsInfo();
                        loadDataFile();
                        System.gc();
                    }
                    if (stateTimer == 4) loadSounds();
                    if (stateTimer == 6) {
                        loadLabels();
                        // Frame 6 reads the labels and then the stored count of played matches.
                        saveOrLoad(false, 2);
                    }
                    if (stateTimer == 8) {
                        initMapImage();
                        iconImage = loadImage(1);
                    }
                    if (stateTimer == 10) {
                        tileSheet = loadImage(5);
                    }
                    if (stateTimer == 12) {
                        cursorImage = loadImage(6);
                    }
                    // Frame 14 ends loading and moves to the sound prompt; the image pack stays
                    // loaded because the title still needs loadImage.
                    if (stateTimer == 14) {
                        splashImage = null;
                        setScreen(10);
                        System.gc();
                    }
                    break;
                case 9:
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 128);
                    g.drawImage(backgroundImage, 64, 0, 17);
                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    g.setColor(0xFFFFFF);
                    // The prompt text is drawn on 6 of every 10 frames, which makes it blink.
                    if (stateTimer % 10 < 6) {
                        g.setColor(0xFFFFFF);
                        g.drawString(texts[64], 64, 105, 17);
                    }
                    // Leaving the title frees the image pack, so loadImage returns null
                    // afterwards.
                    if (isKeyTapped(FIRE)) {
                        backgroundImage = null;
                        imageData = null;
                        imageOffsets = null;
                        setScreen(2);
                        System.gc();
                    }
                    break;
                case 10:
                    clearScreen(0);
                    // Row 0 of this two-row panel turns sound on, row 1 leaves it off.
                    drawPanel(14, 15, 100, 76, 10, 2, selected, 0x999999);
                    g.setColor(0xFFFFFF);
                    g.drawString(texts[76], 64, 23, 17);
                    g.drawString(texts[77], 64, 37, 17);
                    g.setColor(0xFFFFFF);
                    g.drawString(texts[7], 4, 115, 0);
                    moveSelection(2);
                    if (isKeyTapped(LEFT_SOFTKEY) || isKeyTapped(FIRE)) {
                        soundOn = selected == 0;
                        setScreen(9);
                        selected = 0;
                        if (soundOn) playSound(10);
                    }
                    break;
                default:
                    break;
            }
            stateTimer++;
            clearPressed();
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Loads the image pack (/imgs.b) if it's not already loaded
     */
    private static void loadImages() {
        // Layout of the pack: a little-endian image count, then one offset per image counted from
        // the end of that table. With a count of 7 the table ends at 32, so an entry of 100
        // becomes 132. Because an image's length is the gap to the next offset, only indices 0 to
        // count - 2 can be loaded.
        if (imageData != null) return;

        imageData = new byte[IMAGES_FILE_SIZE];
        readResource(IMAGES_PATH, imageData);
        int imgsFileImageCount = readIntLE(imageData, 0);

        imageOffsets = new int[imgsFileImageCount];
        int k = 4 * (1 + imgsFileImageCount);
        for (int i = 0; i < imgsFileImageCount; ++i)
            imageOffsets[i] = k + readIntLE(imageData, 4 * (1 + i));
    }

    /**
     * Load image at imgIdx
     */
    public static final Image loadImage(int imgIdx) {
        // Returns null once the pack has been released after the title screen.
        if (imageData == null) return null;

        int imageLength = imageOffsets[imgIdx + 1] - imageOffsets[imgIdx];
        return Image.createImage(imageData, imageOffsets[imgIdx], imageLength);
    }

    // ============================= DATA ====================================
    private static void loadDataFile() {
        // Every section begins with an unsigned short count and a table of 4-byte entries, and the
        // sections must be read in this order. A read failure is swallowed and leaves the
        // remaining fields unset.
        try {
            DataInputStream in = new DataInputStream(dataPath.getClass().getResourceAsStream(dataPath));
            int count = in.readUnsignedShort();
            in.skipBytes(count * 4);
            readTexts(in);
            readTileMap(in);
            readPlayers(in);
            readTeams(in);
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * The offset table is skipped because the strings are stored back to back and read in
     * sequence.
     */
    private static void readTexts(DataInputStream in) throws Exception {
        int textCount = in.readUnsignedShort();
        in.skipBytes(textCount * 4);
        texts = new String[textCount];
        for (int i = 0; i < textCount; ++i)
            texts[i] = in.readUTF();
    }

    /**
     * Unlike the other sections the table is kept, because its first entry gives the tile-map
     * length including a 5-byte header that is skipped here. The pan limits follow from the map
     * size.
     */
    private static void readTileMap(DataInputStream in) throws Exception {
        int offsetCount = in.readUnsignedShort();
        byte[] sectionSizes = new byte[offsetCount * 4];
        in.readFully(sectionSizes);
        in.skip(5L);
        tileMap = new byte[readInt(sectionSizes, 0) - 5];
        in.readFully(tileMap);
        maxPanX = (mapWidthTiles << 3) - 128 - 1;
        maxPanY = (mapHeightTiles << 3) - 128 - 1;
    }

    private static void readPlayers(DataInputStream in) throws Exception {
        int offsetCount = in.readUnsignedShort();
        in.skipBytes(offsetCount * 4);
        Entity.load(in);
    }

    /**
     * Each sprite record has two leading bytes that are skipped. The entities loaded by
     * readPlayers are given their sprite by kind here, so readPlayers has to run first.
     */
    private static void readTeams(DataInputStream in) throws Exception {
        int count = in.readUnsignedShort();
        Sprite.sprites = new Sprite[count];
        for (int i = 0; i < count; ++i) {
            in.skipBytes(2);
            Sprite.sprites[i] = new Sprite();
            Sprite.sprites[i].read(in);
        }
        for (int i = 0; i < Entity.count; ++i)
            Entity.all[i].sprite = Sprite.sprites[Entity.all[i].kind];
    }

    // ============================= MENUS ===================================

    private static void changeScreen(int id) {
        // Resets the per-screen scroll, cursor and animation state first, then runs the setup of
        // the target screen.
        screenId = id;
        textScroll = id == 214 ? 100 : 130;
        animFrame = 0;
        scoreboardScroll = 108;

        // Screen 216 opens on row 1, the row that returns without quitting.
        selected = id == 216 ? 1 : 0;
        // In tournament mode the player's group is looked up on every screen change, and the group
        // table starts on it.
        if (gameMode == 1) {
            for (int i = 0; i < groupTeams.length; ++i) {
                if (playerTeam == groupTeams[i]) {
                    playerGroup = i / 4;
                    break;
                }
            }
            selectedGroup = playerGroup;
        }

        if (id == 210)  // match result
        {
            // The result screen plays sound 5 when the home score is not below the away score,
            // otherwise sound 4.
            if (Match.homeTeam.score >= Match.awayTeam.score) playSound(5);
            else playSound(4);
            return;
        }
        if (id == 217) {
            resumeRequested = true;
            return;
        }
        // The main menu puts the cursor back on the last chosen row and allows extra time and
        // penalties again for single matches.
        if (id == 201) {
            selected = lastMenuChoice;
            extraTimeAllowed = true;
            shootoutAllowed = true;
            return;
        }
        if (id == 203) {
            // Loads the saved tournament so that "continue" on screen 203 has data to resume.
            saveOrLoad(false, 1);
            return;
        }
        if (id == 208)  // kit selection
        {
            // The kit screen starts with both teams in their first kit.
            awayKit = homeKit = 0;
            loadTeam(0, playerTeam, homeKit);
            loadTeam(1, opponentTeam, awayKit);
            return;
        }
        if (id == 205 || id == 215) {
            textScroll = 128 - spacing;
            return;
        }
        if (id == 206) {
            // Team choice restarts at the top of the list with team 0 previewed.
            phase = 0;   // turn to choose my team
            selected = subOffset = 0;
            loadTeam(phase, phase, 0);
            return;
        }
        if (id == 221) {
            textScroll = 86;
            return;
        }
        if (id == 218) {
            selected = 0;
            subOffset = 0;
        }
    }

    /**
     * Correct for values from -size up to 2 * size - 1: with size 7, -1 gives 6 and 7 gives 0.
     */
    private static int wrapIndex(int value, int size) {
        return (value + size) % size;
    }

    /**
     * DOWN moves to the next of i rows and UP to the previous one, wrapping at both ends.
     */
    static final void moveSelection(int i) {
        if (isKeyTapped(16)) {
            selected = wrapIndex(++selected, i);
            return;
        }
        if (isKeyTapped(1)) {
            selected = wrapIndex(--selected, i);
        }
    }

    /**
     * Clears the screen, draws and handles the current screenId, then resets the clip and advances
     * animFrame; taps are read inside each case, so one case runs per frame.
     */
    private static void drawMenuScreen() {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        switch (screenId) {
            case 201: {
                clearScreen(0x5387B8);
                graphics.setColor(0x8C9099);
                graphics.fillRect(0, 6, 128, 114);
                graphics.setColor(0xC4C4C4);
                graphics.fillRect(0, 6, 128, 14);
                graphics.fillRect(0, 120, 128, 4);
                graphics.setColor(0x5B616D);
                graphics.fillRect(43, 7, 85, 12);

                // The title text is clipped to the band and moves 3 pixels left per frame,
                // starting again at x 128 once titleScroll drops below -255.
                graphics.setClip(45, 7, 85, 12);
                graphics.setColor(0x999999);
                graphics.drawString(texts[63], titleScroll, 7, 20);

                graphics.setColor(0);
                graphics.drawString(texts[0], 4, 7, 20);

                graphics.setClip(0, 0, 128, 128);
                titleScroll -= 3;
                if (titleScroll + 300 < 45) titleScroll = 128;

                int k = 29;
                // Shows five of the seven rows starting at pageStart; row 3 also shows the sound
                // state.
                for (int idx = pageStart; idx < pageStart + 5; ++idx) {
                    String sName = idx == 3
                            ? texts[12 + idx] + "  " + texts[19 + (soundOn ? 0 : 1)]
                            : texts[12 + idx];

                    if (idx == selected) {
                        graphics.setColor(0xB9F4A4);
                        // The selected box widens by 4 pixels per frame of highlightPulse, from
                        // 100 up to 140 pixels at pulse 10.
                        graphics.fillRect(14 - 2 * highlightPulse, k, 100 + 4 * highlightPulse, 16);
                        graphics.setColor(0x54963B);
                        graphics.fillRect(15 - highlightPulse, k + 1, 98 + 2 * highlightPulse, 14);
                        graphics.setColor(0xFFFFFF);
                        graphics.drawString(sName, 64, k + 2, 17);
                        k += 18;
                        highlightPulse = highlightPulse < 10 ? ++highlightPulse : 10;
                    } else {
                        graphics.setColor(0xB9F4A4);
                        graphics.fillRect(14, k, 100, 16);
                        graphics.setColor(0x73A661);
                        graphics.fillRect(15, k + 1, 98, 14);
                        graphics.setColor(0xFFFFFF);
                        graphics.drawString(sName, 64, k + 2, 17);
                        k += 18;
                    }
                }
                // Moving down from the last visible row scrolls the page; from row 6 both wrap to
                // the top, so selected 4 on page 0 becomes selected 5 on page 1, and selected 6 on
                // page 2 becomes selected 0 on page 0.
                if (isKeyTapped(16))  // DOWN
                {
                    if (selected == (pageStart + 5 - 1)) {
                        if (pageStart == 2) pageStart = 0;
                        else pageStart++;
                    }
                    selected = wrapIndex(++selected, 7);
                    highlightPulse = 0;
                } else if (isKeyTapped(1))  // UP
                {
                    // Moving up mirrors this: from row 0 on page 0 the page becomes 2 and the
                    // cursor wraps to row 6.
                    if (selected == pageStart) {
                        if (pageStart == 0) pageStart = 2;
                        else pageStart--;
                    }
                    selected = wrapIndex(--selected, 7);
                    highlightPulse = 0;
                }
                if (isKeyTapped(FIRE) || isKeyTapped(LEFT_SOFTKEY)) {
                    lastMenuChoice = selected;
                    switch (selected) {
                        case 0:
                            gameMode = 0;
                            changeScreen(206);
                            break;
                        case 1:
                            gameMode = 1;
                            round = -1;
                            eliminated = false;
                            changeScreen(203);
                            break;
                        case 2:
                            // The practice match uses fixed teams 17 and 5 and skips the setup
                            // screens.
                            loadTeam(0, 17, 0);
                            loadTeam(1, 5, 0);
                            playMode = 2;
                            setScreen(3);
                            break;
                        // Sound OFF/ON
                        case 3:
                            try {
                                stopSound();
                            } catch (Exception e) {
                            }
                            soundOn = !soundOn;
                            break;
                        case 4:
                            changeScreen(215);
                            break;
                        case 5:
                            changeScreen(205);
                            break;
                        case 6:
                            quitMode = 1;
                            changeScreen(216);
                            break;
                        default:
                            break;
                    }
                }
                // Runs on every main-menu frame so the key sequence can be typed here.
                updateCheatCode();
                break;
            }
            case 202: { // match length and variant
                clearScreen(0x5387B8);
                drawFramedPanel(14, 30, 100, 60, 21, 2, selected, 0x999999, 20);
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(selected == 1 ? 0x000000 : 0x666666);
                // Indices 0 to 2 give 3, 5 and 7 minutes and indices 3 to 5 give 10, 15 and 20;
                // index 4 yields 15 and then a duration of 900000 ms.
                int lengthMinutes = matchLength < 3 ? 3 + matchLength * 2 : -5 + matchLength * 5;  // match length in minutes
                graphics.drawString(texts[23 + variant], 84, 75, 17);
                graphics.setColor(selected == 0 ? 0x000000 : 0x666666);
                graphics.drawString("" + lengthMinutes, 80, 56, 17);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(texts[1], 64, 35, 17);
                moveSelection(2);
                drawFooter(true, true, true);
                // LEFT and RIGHT change the value of the selected row, wrapping over 6 lengths or
                // 3 variants.
                if (isKeyTapped(64) || isKeyTapped(4))  // LEFT or RIGHT
                {
                    if (selected == 0) {
                        matchLength = wrapIndex(matchLength + (isKeyTapped(64) ? -1 : 1), 6);
                    } else if (selected == 1) {
                        variant = wrapIndex(variant + (isKeyTapped(64) ? -1 : 1), 3);
                    }
                } else if (isKeyTapped(FIRE) || isKeyTapped(LEFT_SOFTKEY)) {
                    // A single match goes on to the line-up (218), a tournament to team choice
                    // (206); the back key returns to the kit screen or to new/continue.
                    matchDurationMs = lengthMinutes * 60 * 1000;
                    if (gameMode == 0) changeScreen(218);
                    else if (gameMode == 1) changeScreen(206);
                } else if (isKeyTapped(RIGHT_SOFTKEY)) {
                    changeScreen(gameMode == 0 ? 208 : 203);
                }
                break;
            }
            case 203: { // tournament: new or continue
                drawBackground();
                drawPanel(2, 28, 124, 60, 34, 2, selected, 0x918E8E);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(texts[75], 64, 35, 17);
                drawFooter(true, true, true);
                moveSelection(2);
                if (isKeyTapped(FIRE) || isKeyTapped(LEFT_SOFTKEY)) {
                    if (selected == 0)  // new
                    {
                        // A new tournament puts teams 4g to 4g + 3 in group g and fills six
                        // pairings per group.
                        round = -1;
                        eliminated = false;
                        for (int i = 0; i < 32; ++i) groupTeams[i] = (byte) i;
                        // Rows 0 and 1 form matchday 0, rows 2 and 3 matchday 1, rows 4 and 5
                        // matchday 2; each team plays once per matchday and meets each rival once.
                        byte[][] matchRules = new byte[][]{
                                {0, 1},
                                {2, 3},
                                {0, 2},
                                {1, 3},
                                {0, 3},
                                {1, 2}
                        };
                        for (int group = 0; group < 8; ++group) {
                            for (int i = 0; i < 6; ++i) {
                                bracket[group][i][0] = groupTeams[group * 4 + matchRules[i][0]];
                                bracket[group][i][1] = groupTeams[group * 4 + matchRules[i][1]];
                            }
                        }
                        changeScreen(202);
                    } else if (selected == 1)  // continue
                    {
                        // Continue works only once round is above 0; finished or lost tournaments
                        // show the end screen, rounds up to 3 the group table, later rounds the
                        // bracket.
                        if (round > 0) {
                            loadTeam(0, playerTeam, 0);
                            if (eliminated || round == 7) {
                                changeScreen(207);
                            } else if (round < 4) changeScreen(211);
                            else changeScreen(212);
                        }
                    }
                } else if (isKeyTapped(RIGHT_SOFTKEY)) {
                    changeScreen(201);
                }
                break;
            }
            case 205:
                drawScrollingText(texts[78]);
                drawFooter(true, true, false);
                if (isKeyTapped(RIGHT_SOFTKEY) || isKeyTapped(FIRE)) {
                    changeScreen(resumeRequested ? 217 : 201);
                }
                break;
            case 206: {  // choose the teams
                drawHeader(2, 102, true, 2);
                drawOptionList(4, 26, 122, 5, selected, -1);
                // In the second phase the team already picked is tinted when its row is on the
                // current page.
                if (phase > 0 && playerTeam - subOffset >= 0 && playerTeam - subOffset < 5) {
                    graphics.setColor(playerTeam - subOffset == selected ? 0xB9F4A4 : 0x999999);
                    graphics.setClip(5, 27 + 15 * (playerTeam - subOffset), 117, 14);
                    graphics.fillRect(5, 27 + 15 * (playerTeam - subOffset), 117, 14);
                }
                for (int idx = 0; idx < 5; ++idx) {
                    // Five rows are visible, from subOffset to subOffset + 4.
                    drawIcon(6, 28 + 15 * idx, subOffset + idx);
                    graphics.setClip(0, 0, 128, 128);
                    graphics.setColor(0);
                    graphics.drawString(shortLabels[subOffset + idx], 18, 28 + 15 * idx, 20);
                }
                // The grades box slides in from the right: highlightPulse goes 0, 15, 30, 42, so
                // its width goes 3, 18, 33, 45 and the grades text appears once it reaches 42.
                int k = highlightPulse + 3;
                graphics.setClip(80 + optionWidth - k, 26 + 15 * selected, k, 16);
                graphics.setColor(0x999999);
                graphics.fillRect(80 + optionWidth - k, 26 + 15 * selected, k, 16);
                graphics.setColor(0x31512D);
                graphics.drawRect(80 + optionWidth - k, 26 + 15 * selected, k - 1, 15);

                if (gameMode == 0 && phase > 0 && playerTeam - subOffset < 5 && playerTeam - subOffset >= 0) {
                    // grades of the team already chosen
                    graphics.setClip(80, 26 + 15 * (playerTeam - subOffset), optionWidth, 16);
                    graphics.setColor(0x999999);
                    graphics.fillRect(80, 26 + 15 * (playerTeam - subOffset), optionWidth, 16);
                    graphics.setColor(0x31512D);
                    graphics.drawRect(80, 26 + 15 * (playerTeam - subOffset), optionWidth - 1, 15);
                    // The grades are letters taken from "SABC" by index, shown after two fixed
                    // label characters.
                    String ownGrades = "\u653b" + "SABC".charAt(styleGrades[0][0]) + " \u9632" + "SABC".charAt(styleGrades[0][1]);
                    graphics.setClip(80 + 3, 26 + 15 * (playerTeam - subOffset), optionWidth, 16);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(ownGrades, 80 + (optionWidth >> 1), 26 + 2 + 15 * (playerTeam - subOffset), 17);
                }
                String str = "\u653b" + "SABC".charAt(styleGrades[phase][0]) + " \u9632" + "SABC".charAt(styleGrades[phase][1]);
                if (highlightPulse >= optionWidth - 3) {
                    graphics.setClip(80 + optionWidth - highlightPulse, 26 + 15 * selected, optionWidth, 16);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(str, 80 + (optionWidth >> 1), 26 + 2 + 15 * selected, 17);
                    drawSelectorArrows(1, 90, 24 + 15 * selected + 7, 12, true);
                }
                highlightPulse = highlightPulse < (optionWidth * 2) / 3 ? (highlightPulse += optionWidth / 3) : optionWidth - 3;
                drawFooter(true, true, true);
                // UP and DOWN scroll the 32-team list: away from its ends the cursor stays on rows
                // 1 to 3 and the list moves; subOffset stops at 27 so the last entry is team 31,
                // and every move previews the team under the cursor.
                if (isKeyTapped(1) || isKeyTapped(16)) {
                    highlightPulse = 0;
                    scoreboardScroll = 0;
                    if (isKeyTapped(1))  // UP
                    {
                        if (subOffset > 0) {
                            if (selected > 1)
                                selected -= 1;
                            else
                                subOffset -= 1;
                        } else if (subOffset == 0) {
                            if (selected > 0)
                                selected -= 1;
                        }
                    } else if (isKeyTapped(16))  // DOWN
                    {
                        if (subOffset < (40 - 5) - 8) {
                            if (selected < 3)
                                selected += 1;
                            else
                                subOffset += 1;
                        } else if (subOffset == (40 - 5) - 8) {
                            if (selected < 4)
                                selected += 1;
                        }
                    }
                    loadTeam(phase, selected + subOffset, 0);
                } else if (isKeyTapped(FIRE) || isKeyTapped(LEFT_SOFTKEY)) {
                    // In a tournament the first pick is the player's team, after which round 0 is
                    // saved and the group table shown.
                    if (phase == 0 && gameMode == 1)  // tournament: my team
                    {
                        playerTeam = selected + subOffset;
                        round = 0;
                        saveOrLoad(true, 1);
                        changeScreen(211);
                    } else if (phase == 0) {
                        // In a single match the first pick is the player's team; the cursor then
                        // moves to row 1 if team 0 was picked, otherwise back to the top, so it
                        // does not start on the player's own team.
                        playerTeam = selected + subOffset;  // my team
                        phase++;    // turn to choose the opposition team
                        if (selected + subOffset == 0) selected = 1;
                        else selected = subOffset = 0;
                        loadTeam(1, selected + subOffset, 0);
                    } else if (phase == 1)  // the opposition team
                    {
                        // The second pick is the opponent; phase reaches 2 and the kit screen
                        // follows.
                        opponentTeam = selected + subOffset;
                        phase++;
                        changeScreen(208);
                    }
                } else if (isKeyTapped(RIGHT_SOFTKEY)) {
                    // Back in the second phase returns to the first pick; in the first phase it
                    // leaves the screen.
                    if (phase == 1) {
                        phase = 0;   // back
                        selected = subOffset = 0;
                        selectedRow = 0;
                        loadTeam(0, selectedRow, 0);
                    } else changeScreen(gameMode == 1 ? 202 : 201);
                }
                break;
            }
            case 207:  // eliminated or tournament won
                drawBackground();
                drawFooter(true, false, true);
                drawPanel(24, 39, 80, 40, -1, 0, 0, 0);
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0xFFFFFF);
                if (eliminated)
                    graphics.drawString(texts[60], 64, 53, 17);
                else if (round == 7) {
                    // The winning sound plays once, on the first frame of this screen.
                    if (animFrame == 1) playSound(10);
                    graphics.drawString(texts[61], 64, 53, 17);
                }
                if (isKeyTapped(FIRE) || isKeyTapped(LEFT_SOFTKEY)) changeScreen(201);
                break;
            case 208:  // kit selection
                drawHeader(2, 102, true, 3);
                drawFooter(true, true, true);
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0);
                graphics.drawString(teamNames[0], 8, 29, 20);
                graphics.drawString(teamNames[1], 128 - 8, 29, 24);
                graphics.setClip(0, 0, 128, 128);
                // Cells form a 2x2 grid: idx / 2 is the player's kit (0 home, 1 away) and idx % 2
                // the opponent's, and both preview palettes are rebuilt for every cell before
                // drawing it.
                for (int idx = 0; idx < 4; idx++) {
                    drawPanel(7 + (idx % 2) * 58, 42 + (idx >> 1) * 29, 56, 29, -1, 0, 0, (selected == idx ? 0xB9F4A4 : 0x918E8E));
                    buildKitPalette(0, playerTeam, idx / 2);  // home or away kit
                    buildKitPalette(1, opponentTeam, idx % 2);
                    // Only the selected cell animates, every second frame; the other cells show
                    // frame 44.
                    if (animFrame % 2 == 0 && idx == selected) previewPlayer.animate();
                    previewPlayer.setAnimation(26, false);
                    previewPlayer.sprite.drawFrame(graphics, 18 + (idx % 2) * 58, 65 + (idx / 2) * 29, previewPlayer.animSet, previewPlayer.animIndex, (selected == idx ? previewPlayer.frame : 44), 0);
                    previewPlayer.sprite.drawFrame(graphics, 52 + (idx % 2) * 58, 65 + (idx / 2) * 29, previewPlayer.animSet, previewPlayer.animIndex, (selected == idx ? previewPlayer.frame : 44), 1);
                }
                // Grid moves stop at the edges instead of wrapping.
                if (isKeyTapped(64) || isKeyTapped(4) || isKeyTapped(1) || isKeyTapped(16)) {
                    if (isKeyTapped(64))  // LEFT
                        selected = selected % 2 > 0 ? --selected : selected;
                    else if (isKeyTapped(4))  // RIGHT
                        selected = selected % 2 < 1 ? ++selected : selected;
                    else if (isKeyTapped(1))  // UP
                        selected = selected > 1 ? selected - 2 : selected;
                    else if (isKeyTapped(16))  // DOWN
                        selected = selected < 2 ? selected + 2 : selected;
                } else if (isKeyTapped(FIRE) || isKeyTapped(LEFT_SOFTKEY)) {
                    // Confirming loads both teams with the chosen kits; tournament group matches
                    // (round below 3) allow neither extra time nor penalties.
                    loadTeam(0, playerTeam, selected / 2);
                    loadTeam(1, opponentTeam, selected % 2);
                    if (gameMode == 1)  // tournament
                    {
                        if (round < 3) {
                            extraTimeAllowed = false;
                            shootoutAllowed = false;
                        } else {
                            extraTimeAllowed = true;
                            shootoutAllowed = true;
                        }
                        changeScreen(218);
                    } else if (gameMode == 0) {
                        // A single match passes through the message screen 221 whenever the count
                        // of played matches is a multiple of 4, the first match included.
                        if (matchesPlayed % 4 == 0) changeScreen(221);
                        else changeScreen(202);
                    }
                } else if (isKeyTapped(RIGHT_SOFTKEY)) {
                    // Back from a tournament kit screen goes to the round results (219) during the
                    // groups and to the bracket (212) later.
                    if (gameMode == 1) changeScreen(round < 3 ? 219 : 212);
                    else {
                        changeScreen(206);
                        phase = 0;
                    }
                }
                break;
            case 210:  // match result
                drawHeader(2, 104, true, 73);
                drawPanel(5, 32, 118, 69, -1, 0, 0, 0x7F7F7F);
                drawIcon(17, 50, playerTeam);
                drawIcon(104, 50, opponentTeam);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(Integer.toString(Match.homeTeam.score), 42, 50, 17);
                graphics.drawString(Integer.toString(Match.awayTeam.score), 89, 50, 17);
                graphics.drawString("-", 64, 50, 17);
                graphics.setColor(0);
                graphics.drawString(teamNames[0], 10, 70, 20);
                graphics.drawString(teamNames[1], 128 - 10, 70, 24);
                drawFooter(true, false, true);
                // The mask holds both keys, so either one confirms.
                if (isKeyTapped(FIRE | LEFT_SOFTKEY)) {
                    if (gameMode == 0) {
                        // A single match counts itself, saves the count and goes back to the main
                        // menu.
                        matchesPlayed++;
                        saveOrLoad(true, 2);
                        changeScreen(201);
                        playSound(10);
                    } else  // tournament
                    {
                        // Writes this matchday's two pairings in every group: idx / 2 picks the
                        // pairing (row round * 2 or round * 2 + 1) and idx % 2 the side, whose
                        // goals go to column 2 + side; the player's and opponent's sides get the
                        // real score and all other sides a random 0 to 4.
                        if (round < 3)  // groups
                        {
                            for (int group = 0; group < 8; ++group) {
                                for (int idx = 0; idx < 4; ++idx) {
                                    if (bracket[group][round * 2 + idx / 2][idx % 2] == playerTeam)
                                        bracket[group][round * 2 + idx / 2][2 + idx % 2] = (byte) Match.homeTeam.score;
                                    else if (bracket[group][round * 2 + idx / 2][idx % 2] == opponentTeam)
                                        bracket[group][round * 2 + idx / 2][2 + idx % 2] = (byte) Match.awayTeam.score;
                                    else
                                        bracket[group][round * 2 + idx / 2][2 + idx % 2] = (byte) randomRange(0, 4);
                                }
                            }
                        } else  // play-offs
                        {
                            // The player's tie gets the real score on the player's side; other
                            // ties get random goals, and a draw gives the home side one more goal,
                            // so screen 220 always finds a winner.
                            for (int idx = 0; idx < roundSize; ++idx) {
                                if (bracket[round - 3][idx][0] == playerTeam) {
                                    bracket[round - 3][idx][2] = (byte) Match.homeTeam.score;
                                    bracket[round - 3][idx][3] = (byte) Match.awayTeam.score;
                                } else if (bracket[round - 3][idx][1] == playerTeam) {
                                    bracket[round - 3][idx][3] = (byte) Match.homeTeam.score;
                                    bracket[round - 3][idx][2] = (byte) Match.awayTeam.score;
                                } else {
                                    bracket[round - 3][idx][2] = (byte) randomRange(0, 4);
                                    bracket[round - 3][idx][3] = (byte) randomRange(0, 4);
                                    if (bracket[round - 3][idx][2] == bracket[round - 3][idx][3])
                                        bracket[round - 3][idx][2]++;
                                }
                            }
                        }
                        changeScreen(220);
                    }
                }
                break;
            case 211: {  // group table
                drawHeader(2, 104, true, 4);
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0x31512D);
                graphics.fillRect(5, 42, 119, 62);
                graphics.setColor(0xFFFFFF);
                for (int idx = 0; idx < 6; idx++) graphics.drawString(texts[37 + idx], 32 + idx * 16, 29, 20);

                graphics.setClip(0, 0, 128, 128);
                drawPanel(22, 42, 101, 62, -1, 0, 0, 0x7F7F7F);
                drawFooter(true, true, true);
                // Per group slot: 0 points, 1 won, 2 lost, 3 drawn, 4 goals for, 5 goals against,
                // 6 the ranked mark used by rankTeams.
                short[][] scores = new short[4][7]; // 7 statistics for each of the 4 teams
                int[] indices = new int[4];
                // indices receives group slots from best to worst, so row r shows slot indices[r].
                rankTeams(selectedGroup, scores, indices);
                byte team;
                int count = 0;
                for (int idx = 0; idx < 4; idx++) {
                    team = groupTeams[4 * selectedGroup + indices[idx]];
                    // The player's team icon blinks, shown on 2 of every 4 frames.
                    if (playerTeam != team || animFrame % 4 < 2) drawIcon(9, 46 + idx * 14, team);
                }
                graphics.setColor(0xFFFFFF);
                for (int column = 0; column < 6; ++column) {
                    for (int row = 0; row < 4; ++row) {
                        // Columns 0 to 5 show won, drawn, lost, goals for, goals against and
                        // points.
                        int statIdx = 1;
                        if (column == 1) statIdx = 3;
                        if (column == 2) statIdx = 2;
                        if (column == 3) statIdx = 4;
                        if (column == 4) statIdx = 5;
                        if (column == 5) statIdx = 0;
                        graphics.drawString(Integer.toString(scores[indices[row]][statIdx]), 38 + column * 16, 46 + row * 14, 17);
                    }
                }
                if (isKeyTapped(64))  // LEFT
                {
                    selectedGroup = wrapIndex(--selectedGroup, 8);
                } else if (isKeyTapped(4))  // RIGHT
                {
                    selectedGroup = wrapIndex(++selectedGroup, 8);
                } else if (isKeyTapped(FIRE) || isKeyTapped(LEFT_SOFTKEY)) {
                    // During the groups the opponent is found in this matchday's two pairings;
                    // matchday 0 then shows the message screen and later matchdays the round
                    // results.
                    if (round < 3) {
                        if (bracket[playerGroup][round * 2][0] == playerTeam)
                            opponentTeam = bracket[playerGroup][round * 2][1];
                        else if (bracket[playerGroup][round * 2][1] == playerTeam)
                            opponentTeam = bracket[playerGroup][round * 2][0];
                        else if (bracket[playerGroup][round * 2 + 1][0] == playerTeam)
                            opponentTeam = bracket[playerGroup][round * 2 + 1][1];
                        else if (bracket[playerGroup][round * 2 + 1][1] == playerTeam)
                            opponentTeam = bracket[playerGroup][round * 2 + 1][0];
                        loadTeam(1, opponentTeam, 0);
                        changeScreen((round == 1 || round == 2) ? 219 : 221);
                        roundSize = 16;
                    } else  // groups are over: qualified or eliminated
                    {
                        // After the groups the teams ranked third and fourth in the player's group
                        // are out.
                        rankTeams(playerGroup, scores, indices);
                        eliminated = (groupTeams[playerGroup * 4 + indices[2]] == playerTeam || groupTeams[playerGroup * 4 + indices[3]] == playerTeam);
                        if (eliminated) changeScreen(207);
                        else  // build the round of 16
                        {
                            // Builds the round of 16: group i's winner is at home in pairing i and
                            // its runner-up away in pairing 7 - i, so group 0's winner meets group
                            // 7's runner-up.
                            roundSize = 8;
                            for (int idx = 0; idx < roundSize; ++idx) {
                                rankTeams(idx, scores, indices);
                                bracket[0][idx][0] = groupTeams[idx * 4 + indices[0]];
                                bracket[0][7 - idx][1] = groupTeams[idx * 4 + indices[1]];
                            }
                            changeScreen(212);
                        }
                    }
                } else if (isKeyTapped(RIGHT_SOFTKEY)) {
                    changeScreen(201);
                }
                break;
            }
            case 212:  // play-off bracket
                drawBackground();
                drawBracket();
                drawFooter(false, true, true);
                if (isKeyTapped(FIRE) || isKeyTapped(LEFT_SOFTKEY)) {
                    if (round == 7) changeScreen(201); // after the final
                    else {
                        // Pairings in this stage: round 3 gives powersOfTwo[3] = 8, then 4, 2 and
                        // 1 for the final; the scan takes the team in the other slot of the
                        // player's pairing as opponent.
                        roundSize = powersOfTwo[7 - round - 1];
                        for (int idx = 0; idx < roundSize * 2; ++idx) {
                            if (bracket[round - 3][idx / 2][idx % 2] == playerTeam) {
                                opponentTeam = bracket[round - 3][idx / 2][1 - idx % 2];
                            }
                        }
                        loadTeam(1, opponentTeam, 0);
                        changeScreen(221);
                    }
                } else if (isKeyTapped(RIGHT_SOFTKEY)) changeScreen(201);
                else if (isKeyTapped(64))  // LEFT
                {
                    bracketScroll = 0;
                } else if (isKeyTapped(4))  // RIGHT
                {
                    bracketScroll = -123;
                }
                break;
            case 214:  // group round results
                drawScoreboard();
                drawFooter(true, false, true);
                if (isKeyTapped(FIRE | LEFT_SOFTKEY)) {
                    changeScreen(211);
                }
                break;
            case 215:
                drawScrollingText(texts[79]);
                drawFooter(true, true, false);
                if (isKeyTapped(RIGHT_SOFTKEY) || isKeyTapped(FIRE)) {
                    changeScreen(resumeRequested ? 217 : 201);
                }
                break;
            case 216:  // confirm leaving the match or the game
                drawBackground();
                drawPanel(2, 28, 124, 60, 10, 2, selected, 0x918E8E);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(texts[31 + quitMode], 64, 35, 17);
                drawFooter(true, true, true);
                moveSelection(2);
                if (isKeyTapped(FIRE) || isKeyTapped(LEFT_SOFTKEY)) {
                    // Row 1 cancels; otherwise quitMode 0 leaves the match for the main menu and 1
                    // quits the application.
                    if (selected == 1) {
                        if (!resumeRequested) changeScreen(201);
                        else changeScreen(217);
                    } else if (quitMode == 0) {
                        selectedRow = 0;
                        changeScreen(201);
                        setScreen(2);
                        playSound(10);
                        resumeRequested = false;
                    } else {
                        stopGame();
                    }
                } else if (isKeyTapped(RIGHT_SOFTKEY)) {
                    if (!resumeRequested) changeScreen(201);
                    else changeScreen(217);
                }
                break;
            case 217: {  // pause menu during the match
                // The pitch and sprites are redrawn behind the pause panel without advancing any
                // animation.
                renderMap(viewX, viewY);
                drawSprites();
                drawPanel(16, 3, 96, 101, 28, 5, selected, 0x999999);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(texts[62], 64, 8, 17);
                drawFooter(true, true, true);
                moveSelection(5);
                if (isKeyTapped(RIGHT_SOFTKEY)) {
                    setScreen(4);
                    resumeRequested = false;
                } else if (isKeyTapped(FIRE | LEFT_SOFTKEY)) {
                    // Rows: resume, toggle sound, help text, leave the match, quit.
                    if (selected == 0) {
                        setScreen(4);
                        resumeRequested = false;
                    } else if (selected == 1) {
                        try {
                            stopSound();
                        } catch (Exception exception) {
                        }
                        soundOn = !soundOn;
                    } else if (selected == 2) {
                        setScreen(2);
                        changeScreen(215);
                    } else if (selected == 3) {
                        quitMode = 0;
                        changeScreen(216);
                    } else if (selected == 4) {
                        quitMode = 1;
                        changeScreen(216);
                    }
                }
                break;
            }
            case 218: {  // line-up of my team
                drawHeader(2, 102, true, 6);
                drawOptionList(4, 28, 122, 3, selected, -1);
                drawPanel(2, 73, 124, 34, -1, 0, 0, 0x918E8E);
                graphics.setClip(0, 0, 128, 128);
                // Three of the eleven players are visible at once, from subOffset on.
                for (int idx = 0; idx < 3; idx++) {
                    graphics.setClip(0, 29 + idx * 15, 128, 14);
                    graphics.setColor(0x7F7F7F);
                    graphics.fillRect(5, 29 + idx * 15, 25, 14);
                    graphics.setColor(0x31512D);
                    graphics.drawLine(30, 29 + idx * 15, 30, 29 + idx * 15 + 14);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(texts[56 + Match.homeTeam.players[idx + subOffset].role], 6, 30 + idx * 15, 20);
                    graphics.setColor(0);
                    graphics.drawString(playerNames[0][idx + subOffset], 32, 30 + idx * 15, 20);
                    // overall rating stars
                    int nBegin = (idx + subOffset) * 8;
                    int nPlayerGrade = starCount(playerStats[nBegin + 0], playerStats[nBegin + 1], playerStats[nBegin + 2], playerStats[nBegin + 3]);
                    for (int star = 0; star < nPlayerGrade; ++star) {
                        drawCornerIcon(4, 112 - 5 * star, 30 + idx * 15, true);
                    }
                }
                graphics.setClip(0, 0, 128, 128);
                // Six grades of the player under the cursor: labels 50 to 55 show grade slots 2,
                // 3, 1, 5, 0 and 6.
                int begin = (selected + subOffset) * 8;
                graphics.setColor(0xFFFFFF);
                for (int idx = 0; idx < 6; idx++) {
                    int statIdx = 2;
                    if (idx == 1) statIdx = 3;
                    if (idx == 2) statIdx = 1;
                    if (idx == 3) statIdx = 5;
                    if (idx == 4) statIdx = 0;
                    if (idx == 5) statIdx = 6;

                    graphics.setClip(0, 0, 128, 128);
                    graphics.drawString(texts[50 + idx] + " " + "SABC".charAt(playerStats[begin + statIdx]), 10 + idx % 3 * 38, 77 + idx / 3 * 15, 20);
                }
                drawFooter(true, true, true);
                // Confirm starts the match through screenState 3; opened from a paused match it
                // only returns to the pause menu.
                if (isKeyTapped(FIRE | LEFT_SOFTKEY)) {
                    if (resumeRequested) changeScreen(217);
                    else {
                        playMode = 0;
                        setScreen(3);
                    }
                } else if (isKeyTapped(RIGHT_SOFTKEY)) {
                    if (resumeRequested) changeScreen(217);
                    else {
                        if (gameMode == 0) changeScreen(202);
                        else changeScreen(208);
                    }
                } else if (isKeyTapped(85))  // any direction
                {
                    // Same scrolling as the team list, over 11 players: the cursor stays on row 1
                    // while subOffset runs from 0 to 8.
                    if (isKeyTapped(1)) {
                        if (subOffset > 0) {
                            if (selected > 1)
                                selected -= 1;
                            else subOffset -= 1;
                        } else if (subOffset == 0) {
                            if (selected > 0)
                                selected -= 1;
                        }
                    } else if (isKeyTapped(16))  // DOWN
                    {
                        if (subOffset < 8) {
                            if (selected < 1)
                                selected += 1;
                            else
                                subOffset += 1;
                        } else if (subOffset == 8) {
                            if (selected < 2)
                                selected += 1;
                        }
                    }
                }
                break;
            }
            case 219:  // round results
                drawScoreboard();
                if (isKeyTapped(FIRE | LEFT_SOFTKEY)) changeScreen(208);
                if (isKeyTapped(RIGHT_SOFTKEY)) changeScreen(211);
                break;
            case 220:  // advance to the next round
                // Runs for a single frame: the round advances, results are settled and another
                // screen takes over at once.
                round++;
                if (round > 3) {
                    eliminated = true;
                    // Each pairing's winner, the home side when home goals are not fewer, moves on
                    // to pairing idx / 2, slot idx % 2, of the next plane; the player stays in
                    // only if found among those winners.
                    for (int idx = 0; idx < roundSize; ++idx) {
                        if (bracket[round - 4][idx][2] >= bracket[round - 4][idx][3])  // home team wins
                        {
                            bracket[round - 3][idx / 2][idx % 2] = bracket[round - 4][idx][0];
                        } else  // away team wins
                        {
                            bracket[round - 3][idx / 2][idx % 2] = bracket[round - 4][idx][1];
                        }
                        if (bracket[round - 3][idx / 2][idx % 2] == playerTeam) eliminated = false;
                    }
                    if (eliminated || round == 7) changeScreen(207);
                    else changeScreen(212);
                } else  // groups
                {
                    changeScreen(214);
                }
                // save progress
                if (round < 3) {
                    saveOrLoad(true, 1);
                } else if (round <= 6) {
                    if (!eliminated) saveOrLoad(true, 1);
                }
                break;
            case 221: {  // message before the next match
                String text;
                if (messageSent) {
                    if (gameMode == 0) {
                        text = texts[68];
                    } else {
                        // '~' becomes the number of teams left: 32 on matchday 0, otherwise 1 <<
                        // (7 - round), so round 3 gives 16 and round 5 gives 4; the knockout text
                        // has two placeholders and so a second replacement.
                        text = replaceChar(round == 0 ? texts[65] : (round >= 3 && round < 6) ? texts[66] : texts[67], '~', "" + (round == 0 ? 32 : (1 << 7 - round)));
                        if (round >= 3 && round < 6) text = replaceChar(text, '~', "" + (1 << 7 - round));
                    }
                } else {
                    // Shown when the previous send failed.
                    text = texts[69];
                }
                drawFooter(true, true, true);
                drawScrollingText(text);
                drawFooter(true, true, true);
                if (isKeyTapped(FIRE | LEFT_SOFTKEY)) {
                    // Sending runs on its own thread so the frame loop keeps going; the result
                    // arrives through messageSent and resultReady.
                    new Thread() {
                        public final void run() {
                            messageSent = sendSms();
                            resultReady = true;
                        }
                    }.start();

                } else if (isKeyTapped(RIGHT_SOFTKEY)) {
                    changeScreen(201);
                    messageSent = true;
                }
                // After a successful send a single match is counted and goes to length choice, a
                // tournament to kits; after a failure the screen stays with the failure text.
                if (resultReady) {
                    textScroll = 76;
                    if (messageSent) {
                        if (gameMode == 0) {
                            matchesPlayed++;
                            changeScreen(202);
                        } else {
                            changeScreen(208);
                        }
                    }
                    resultReady = false;
                }
                break;
            }
            default:
                break;
        }
        resetClip();
        animFrame++;
    }

    public static final void resetClip() {
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Draws a small four-line triangle centred on (x, y) that points up, right, down or left for
     * id 0 to 3.
     */
    public static final void drawArrowIcon(Graphics g, int x, int y, int id) {
        g.setClip(0, 0, 128, 128);
        switch (id) {
            case 0: //UP
                g.drawLine(x, y - 2, x, y - 2);
                g.drawLine(x - 1, y - 1, x + 1, y - 1);
                g.drawLine(x - 2, y, x + 2, y);
                g.drawLine(x - 3, y + 1, x + 3, y + 1);
                return;
            case 1: //RIGHT
                g.drawLine(x - 1, y - 3, x - 1, y + 3);
                g.drawLine(x, y - 2, x, y + 2);
                g.drawLine(x + 1, y - 1, x + 1, y + 1);
                g.drawLine(x + 2, y, x + 2, y);
                return;
            case 2: //DOWN
                g.drawLine(x, y + 2, x, y + 2);
                g.drawLine(x - 1, y + 1, x + 1, y + 1);
                g.drawLine(x - 2, y, x + 2, y);
                g.drawLine(x - 3, y - 1, x + 3, y - 1);
                return;
            case 3: //LEFT
                g.drawLine(x + 1, y - 3, x + 1, y + 3);
                g.drawLine(x, y - 2, x, y + 2);
                g.drawLine(x - 1, y - 1, x - 1, y + 1);
                g.drawLine(x - 2, y, x - 2, y);
                break;
            default:
                break;
        }
    }

    /**
     * Adds a one-pixel black edge on the right and bottom, then shows icon idx through a 10x10
     * clip; idx 3 draws the strip at iY - 30.
     */
    static final void drawIcon(int iX, int iY, int idx) {
        int color = graphics.getColor();
        graphics.setColor(0);
        graphics.drawLine(iX + 10, iY + 1, iX + 10, iY + 10);
        graphics.drawLine(iX + 1, iY + 10, iX + 10, iY + 10);
        graphics.setColor(color);
        graphics.setClip(iX, iY, 10, 10);
        graphics.drawImage(iconImage, iX, iY - idx * 10, 0);
        resetClip();
    }

    // Scrolling text panel
    private static void drawScrollingText(String message) {
        // The title is text 16 for help screen 215, 17 for 205 and 70 for message 221. Text moves
        // up a pixel per frame and restarts at 106 once the last of n lines at 18-pixel spacing is
        // above y -8.
        int titleIndex = screenId != 221 ? (16 + (screenId == 215 ? 0 : 1)) : 70;
        drawHeader(2, 104, true, titleIndex);
        drawPanel(5, 32, 118, 69, -1, 0, 0, 0x7F7F7F);
        graphics.setClip(5, 37, 118, 59);
        int nEnd;
        if (screenId == 205)
            nEnd = drawWrappedText(message, 64, textScroll, 18, 0, 17);
        else nEnd = drawWrappedText(message, 15, textScroll, 18, 0, 20);
        textScroll--;
        if (textScroll + nEnd * 18 < -8) textScroll = 106;
    }

    /**
     * Adds a match result to the group statistics
     */
    static final void recordMatchResult(short[][] scores, byte teamA, byte teamB, byte goalsA, byte goalsB) {
        // Indices are group slots 0 to 3, not team ids. A 2-1 gives teamA 3 points, a win and
        // goals 2 for 1 against, and teamB a loss and 1 for 2 against; a draw gives both a point
        // and a drawn game.
        if (goalsA > goalsB) {
            scores[teamA][0] += 3;  // points
            scores[teamA][1]++; // games won
            scores[teamB][2]++; // games lost
        } else if (goalsA == goalsB) {
            scores[teamA][0] += 1;
            scores[teamB][0] += 1;
            scores[teamA][3]++;
            scores[teamB][3]++;
        } else {
            scores[teamB][0] += 3;
            scores[teamA][2]++;
            scores[teamB][1]++;
        }
        scores[teamA][4] += goalsA; // goals for
        scores[teamA][5] += goalsB; // goals against
        scores[teamB][4] += goalsB; // goals for
        scores[teamB][5] += goalsA; // goals against
    }

    /**
     * Returns the 0 to 3 slot of team id in the group; 0 when the id is absent.
     */
    private static int findSlot(int groupIndex, int id) {
        int nIndex = 0;
        for (int idx = groupIndex * 4; idx < groupIndex * 4 + 4; idx++) {
            if (groupTeams[idx] == id) {
                nIndex = idx;
                break;
            }
        }
        return nIndex % 4;
    }

    /**
     * Replays the round * 2 pairings played so far, then picks the best unranked slot four times
     * by points, then goal difference, then goals scored; on a full tie the later slot wins
     * because of the >= test. orderOut[0] is the leader.
     */
    static final void rankTeams(int groupIndex, short[][] statsOut, int[] orderOut) {
        for (int i = 0; i < 4; ++i) {
            for (int k = 0; k < 7; ++k) statsOut[i][k] = 0;
        }
        for (int g = 0; g < round * 2; g++) {
            recordMatchResult(statsOut,
                    (byte) findSlot(groupIndex, bracket[groupIndex][g][0]),
                    (byte) findSlot(groupIndex, bracket[groupIndex][g][1]),
                    bracket[groupIndex][g][2],
                    bracket[groupIndex][g][3]);
        }
        for (int rank = 0; rank < 4; ++rank) {
            orderOut[rank] = -1;
            for (int k = 0; k < 4; ++k) {
                if (statsOut[k][6] == 0) // not ranked yet
                {
                    if (orderOut[rank] == -1) orderOut[rank] = k;
                    else if (statsOut[k][0] > statsOut[orderOut[rank]][0]) // more points
                    {
                        orderOut[rank] = k;
                    } else if (statsOut[k][0] == statsOut[orderOut[rank]][0]) // equal points
                    {
                        if (statsOut[k][4] - statsOut[k][5] > statsOut[orderOut[rank]][4] - statsOut[orderOut[rank]][5]) // better goal difference
                        {
                            orderOut[rank] = k;
                        } else if (statsOut[k][4] - statsOut[k][5] == statsOut[orderOut[rank]][4] - statsOut[orderOut[rank]][5]) {
                            if (statsOut[k][4] >= statsOut[orderOut[rank]][4]) orderOut[rank] = k;
                        }
                    }
                }
            }
            statsOut[orderOut[rank]][6] = 1; // mark as ranked
        }
    }

    // slot 1: tournament progress, otherwise: number of matches played
    static final void saveOrLoad(boolean save, int slot) {
        // The tournament record is 229 bytes: length, variant, player team, round and eliminated
        // flag in bytes 0 to 4, groupTeams in 5 to 36, and the first six pairings of each of the 8
        // bracket planes, 4 bytes each, from 37 to 228. The other store keeps only matchesPlayed
        // in byte 0. Loading from an empty store adds a zero record so later saves can use
        // setRecord(1), and a failure closes the store and keeps the current values.
        byte[] data = new byte[229];
        RecordStore store = null;
        try {
            if (slot == 1) {
                store = RecordStore.openRecordStore("rfsav", true);
                if (save) {
                    data[0] = (byte) matchLength;
                    data[1] = (byte) variant;
                    data[2] = (byte) playerTeam;
                    data[3] = (byte) round;
                    data[4] = (byte) (eliminated ? 1 : 0);
                    System.arraycopy(groupTeams, 0, data, 5, 32);
                    for (int group = 0; group < 8; group++) {
                        for (int match = 0; match < 6; match++) {
                            System.arraycopy(bracket[group][match], 0, data, 37 + group * 6 * 4 + match * 4, 4);
                        }
                    }
                    if (store.getNumRecords() == 0) {
                        store.addRecord(data, 0, data.length);
                    } else {
                        store.setRecord(1, data, 0, data.length);
                    }
                } else if (store.getNumRecords() > 0) {
                    store.getRecord(1, data, 0);
                    matchLength = data[0];
                    variant = data[1];
                    playerTeam = data[2];
                    round = data[3];
                    eliminated = data[4] == 1;
                    System.arraycopy(data, 5, groupTeams, 0, 32);
                    for (int group = 0; group < 8; group++) {
                        for (int match = 0; match < 6; match++) {
                            System.arraycopy(data, 37 + group * 6 * 4 + match * 4, bracket[group][match], 0, 4);
                        }
                    }
                } else {
                    store.addRecord(data, 0, data.length);
                }
                store.closeRecordStore();
            } else {
                store = RecordStore.openRecordStore("gamesav", true);
                if (save) {
                    data[0] = (byte) matchesPlayed;
                    data[1] = 0;
                    if (store.getNumRecords() == 0) {
                        store.addRecord(data, 0, data.length);
                    } else {
                        store.setRecord(1, data, 0, data.length);
                    }
                } else if (store.getNumRecords() > 0) {
                    store.getRecord(1, data, 0);
                    matchesPlayed = data[0];
                } else {
                    store.addRecord(data, 0, data.length);
                }
                store.closeRecordStore();
            }
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    // Framed panel with option rows of a given height
    public static final void drawFramedPanel(int x, int y, int width, int height, int textIdx, int rows, int sel, int color, int rowHeight) {
        // Same frame as drawPanel with rows of rowHeight pixels stacked against the bottom: on
        // screen 202 (y 30, height 60, 2 rows of 20) they start at y 48. A color of -2 skips the
        // fill and a textIdx of -1 draws no rows.
        graphics.setClip(x, y, width + 1, height + 1);
        if (color != -2) {
            graphics.setColor(color);
            graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        }
        if (textIdx != -1) {
            drawOptionRows(x + 2, y + height - 2 - rowHeight * rows, width - 2, rows, sel, textIdx, rowHeight);
        }
        graphics.setColor(0);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(0x31512D);
        graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
    }

    // Framed panel with 15 pixel option rows
    public static final void drawPanel(int x, int y, int width, int height, int textIdx, int rows, int sel, int color) {
        // Fills the inside unless color is -2, puts rows of 15 pixels against the bottom edge when
        // textIdx is not -1, then draws black, white and dark green frames; on screen 10 (y 15,
        // height 76, 2 rows) the rows start at y 59.
        graphics.setClip(x, y, width + 1, height + 1);
        if (color != -2) {
            graphics.setColor(color);
            graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        }
        if (textIdx != -1) {
            drawOptionList(x + 2, y + height - 2 - 15 * rows, width - 2, rows, sel, textIdx);
        }
        graphics.setColor(0);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(0x31512D);
        graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
    }

    /**
     * With textIdx -1 only empty rows are drawn; the row whose text index is 29 also shows the
     * sound state, and screen 202 left-aligns its labels.
     */
    public static final void drawOptionList(int x, int y, int width, int count, int sel, int textIdx) {
        for (int row = 0; row < count; row++) {
            graphics.setClip(x, y, width + 1, 15 * count + 1);
            graphics.setColor(row == sel ? 0xB9F4A4 : 0x73A661);
            graphics.fillRect(x, y + 15 * row, width - 2, 15);
            graphics.setColor(0x31512D);
            graphics.drawRect(x, y + 15 * row, width - 2, 15);
            if (textIdx != -1) {
                if (row == sel) {
                    drawSelectorArrows(0, x + (width >> 1), y + 3 + 15 * sel, width - 10 >> 1, true);
                }
                graphics.setColor(row == sel ? 0 : 0x666666);
                if (textIdx + row == 29) {
                    graphics.drawString(texts[textIdx + row] + " " + texts[19 + (soundOn ? 0 : 1)], 64, y + 2 + 15 * row, 17);
                } else {
                    graphics.drawString(texts[textIdx + row], screenId == 202 ? x + 5 : 64, y + 2 + 15 * row, screenId == 202 ? 20 : 17);
                }
            }
        }
        graphics.setColor(0x31512D);
        graphics.setClip(0, 0, 176, 204);
        graphics.drawLine(x, y - 1, x + width - 2, y - 1);
        graphics.drawLine(x, y + 1 + 15 * count, x + width - 2, y + 15 * count + 1);
    }

    /**
     * Unlike drawOptionList, its text lines step by rowHeight + 1 and no selector arrows are
     * drawn.
     */
    public static final void drawOptionRows(int x, int y, int width, int count, int sel, int textIdx, int rowHeight) {
        for (int row = 0; row < count; row++) {
            graphics.setClip(x, y, width + 1, rowHeight * count + 1);
            graphics.setColor(row == sel ? 0xB9F4A4 : 0x73A661);
            graphics.fillRect(x, y + rowHeight * row, width - 2, rowHeight);
            graphics.setColor(0x31512D);
            graphics.drawRect(x, y + rowHeight * row, width - 2, rowHeight);
            if (textIdx != -1) {
                if (row == sel) {
                    graphics.setColor(row == sel ? 0 : 0x666666);
                }
                if (textIdx + row == 29) {
                    graphics.drawString(texts[textIdx + row] + " " + texts[19 + (soundOn ? 0 : 1)], 64, y + 2 + (rowHeight + 1) * row, 17);
                } else {
                    graphics.drawString(texts[textIdx + row], screenId == 202 ? x + 5 : 64, y + 2 + (rowHeight + 1) * row, screenId == 202 ? 20 : 17);
                }
            }
        }
        graphics.setColor(0x31512D);
        graphics.setClip(0, 0, 176, 204);
        graphics.drawLine(x, y - 1, x + width - 2, y - 1);
        graphics.drawLine(x, y + 1 + rowHeight * count, x + width - 2, y + rowHeight * count + 1);
    }

    public static final void clearScreen(int color) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 128, 128);
    }

    // Animated selection arrows: 0 - both sides of a row, 1 - up/down, 2 - bracket scroll
    public static final void drawSelectorArrows(int type, int x, int y, int spread, boolean animate) {
        // Type 0 draws chevrons on both sides of a row that close in with arrowPulse; type 1 draws
        // up and down icons hidden at the list ends; type 2 draws the bracket page icon, only on
        // screen 212. With animate set, arrowPulse cycles 0 to 3.
        if (type == 0) {
            graphics.setColor(0);
            int shift = screenId == 202 ? 30 : 0;
            graphics.drawLine(x + shift - spread + arrowPulse, y, x + shift + arrowPulse - spread + 4, y + 4);
            graphics.drawLine(x + shift - spread + arrowPulse, y + 9 - 1, x + shift + arrowPulse - spread + 4, y + 4);
            graphics.drawLine(x - arrowPulse + spread, y, x - arrowPulse + spread - 4, y + 4);
            graphics.drawLine(x - arrowPulse + spread, y + 9 - 1, x - arrowPulse + spread - 4, y + 4);
        } else if (type == 1) {
            if (screenId == 206 && selected != 4 || screenId == 218 && selected != 2) {
                drawCornerIcon(1, x, y + spread - arrowPulse, true);
            }
            if (selected != 0) {
                drawCornerIcon(1, x, y - spread + arrowPulse, false);
            }
        } else if (type == 2 && screenId == 212) {
            drawCornerIcon(2, x + spread - arrowPulse, y, bracketScroll == 0);
        }
        if (animate) {
            arrowPulse = arrowPulse < 3 ? ++arrowPulse : 0;
        }
    }

    // Draws a part of the cursor image, mirrored when not normal
    public static final void drawCornerIcon(int type, int x, int y, boolean normal) {
        // Each type is a fixed clip window into cursorImage, and the image offset chooses the part
        // shown; type 4 is the rating star. The flipped versions go through DirectGraphics.
        if (normal) {
            if (type == 1) {
                graphics.setClip(x, y, 9, 5);
                graphics.drawImage(cursorImage, x, y, 0);
                return;
            }
            if (type == 2) {
                graphics.setClip(x, y, 5, 9);
                graphics.drawImage(cursorImage, x, y - 5, 0);
                return;
            }
            if (type == 3) {
                graphics.setClip(x, y, 9, 18);
                graphics.drawImage(cursorImage, x - 9, y, 0);
                return;
            }
            if (type == 4) {
                graphics.setClip(x, y, 11, 11);
                graphics.drawImage(cursorImage, x - 18, y, 0);
            }
        } else {
            if (type == 1) {
                graphics.setClip(x, y, 9, 5);
                DirectUtils.getDirectGraphics(graphics).drawImage(cursorImage, x, y - 18 + 5, 0, DirectGraphics.FLIP_VERTICAL);
            }
            if (type == 2) {
                graphics.setClip(x, y, 5, 9);
                DirectUtils.getDirectGraphics(graphics).drawImage(cursorImage, x - 29 + 5, y - 5, 0, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
    }

    // Soft key bar at the bottom of the screen
    public static final void drawFooter(boolean bDrawBorders, boolean bRightSoftKey, boolean bLeftSoftKey) {
        // Anchors 24 and 20 put the right label at the right edge and the left label at the left
        // edge; screens 211 and 212 use text 0 as the right label and sit 2 pixels lower on 212.
        if (bDrawBorders) {
            graphics.setClip(2, 109, 124, 18);
            graphics.setColor(0x9E9E9E);
            graphics.fillRect(2, 109, 124, 18);
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(2, 109, 123, 17);
            graphics.setColor(0x31512D);
            graphics.drawRect(3, 110, 121, 15);
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, 128, 128);
        if (bRightSoftKey)
            graphics.drawString(texts[(screenId != 211 && screenId != 212) ? 8 : 0], 128 - 5, 109 + (screenId != 212 ? 3 : 5), 24);
        if (bLeftSoftKey)
            graphics.drawString(texts[9], 5, 109 + (screenId != 212 ? 3 : 5), 20);
    }

    /**
     * While a match is paused the menus sit on the frozen pitch, otherwise on a plain fill.
     */
    public static final void drawBackground() {
        graphics.setClip(0, 0, 128, 128);
        if (resumeRequested) {
            renderMap(viewX, viewY);
            drawSprites();
            return;
        }
        graphics.setColor(0x5387B8);
        graphics.fillRect(0, 0, 128, 128);
    }

    /**
     * Draws the frame and title, with a 24-pixel title band above a green body.
     */
    public static final void drawHeader(int y, int height, boolean bForeground, int titleTextIdx) {
        drawBackground();

        drawPanel(2, y, 124, height, -1, 0, 0, 0x918E8E);
        graphics.setColor(0x73A661);
        graphics.setClip(0, 0, 128, 128);
        graphics.fillRect(5, y + 24, 119, height - 2 - 24);
        graphics.setColor(0x31512D);
        graphics.drawLine(5, y + 24, 123 + 1, y + 24);
        graphics.drawLine(5, y + 24 + 1, 123 + 1, y + 24 + 1);

        graphics.setColor(0xFFFFFF);
        graphics.drawString(texts[titleTextIdx], 64, y + 5, 17);
    }

    // Number of stars (1-5) from four grades (0 = S ... 3 = C)
    public static final int starCount(int at0, int at1, int at2, int at3) {
        // Counts grades by letter (0 = S). S,S,B,C gives 5 stars, A,A,B,B gives 4, A,B,B,B gives
        // 3, B,B,B,C gives 2 and C,C,C,C gives 1.
        int[] stats = new int[]{0, 0, 0, 0};
        stats[at0]++;
        stats[at1]++;
        stats[at2]++;
        stats[at3]++;
        int score;
        if (stats[0] >= 2 || (stats[0] >= 1 && stats[1] >= 2)) score = 5;
        else if (stats[0] >= 1 && stats[1] >= 1 || stats[1] >= 3 || (stats[1] >= 2 && stats[2] >= 2)) score = 4;
        else if (!(stats[0] >= 1 || stats[1] >= 2) && !(stats[1] >= 1 && stats[2] >= 2)) score = !(stats[1] >= 1 || stats[2] >= 3) ? 1 : 2;
        else score = 3;
        return score;
    }

    /**
     * The left column lists both teams of pairings 0 to 3 of the round of 16, the right column
     * pairings 4 to 7, 196 pixels further right; bracketScroll chooses which half is on screen.
     */
    private static void drawBracket() {
        // Team names and icons of the round of 16
        for (int idx = 0; idx < 8; ++idx) {
            int boxY = 2 + idx * 14;

            // Left side
            int boxX = bracketScroll + 1;
            graphics.setClip(0, 0, 128, 128);
            // The player's team gets a brighter box, and its icon blinks on 5 of every 10 frames.
            boolean mine = (bracket[0][idx / 2][idx % 2] == playerTeam);
            graphics.setColor(mine ? 0xABE097 : 0x789F6A);
            graphics.fillRect(boxX, boxY - 1, 76, 13);
            graphics.setColor(0);
            graphics.drawString(shortLabels[bracket[0][idx / 2][idx % 2]], boxX + 2 + 13, boxY, 20);
            if (bracket[0][idx / 2][idx % 2] != playerTeam || (animFrame % 10) < 5)  // my team blinks
                drawIcon(boxX + 2, boxY, bracket[0][idx / 2][idx % 2]);

            // Right side
            boxX = bracketScroll + 1 + 31 + 164;
            graphics.setClip(0, 0, 128, 128);
            mine = (bracket[0][4 + idx / 2][idx % 2] == playerTeam);
            graphics.setColor(mine ? 0xABE097 : 0x789F6A);
            graphics.fillRect(boxX - 3 - 20, boxY - 1, 76, 13);
            graphics.setColor(0);
            graphics.drawString(shortLabels[bracket[0][4 + idx / 2][idx % 2]], boxX + 39, boxY, 24);
            if (bracket[0][4 + idx / 2][idx % 2] != playerTeam || (animFrame % 10) < 5)
                drawIcon(boxX + 40, boxY, bracket[0][4 + idx / 2][idx % 2]);
            graphics.setClip(0, 0, 128, 128);
        }

        graphics.setClip(0, 0, 128, 128);
        // Bracket lines
        for (int nRound = 4; nRound > 0; --nRound)   // 1st, 2nd, semi, final rounds
        {
            // Level 4 is the round of 16 with 16 slots, down to level 1, the final, with 2; even
            // slots are on the left side, odd ones on the right, and slot / 2 is the row on that
            // side.
            for (int slot = 0; slot < 2 << (nRound - 1); slot++) {
                int side = slot % 2;
                int sign = side * 2 - 1;
                // A level is coloured once its plane of the bracket is filled (round - 3 at least
                // 4 - level): one colour for the player's team, another for the others, grey
                // before.
                if (round > 6 - nRound)  // this round has been played
                {
                    if (nRound == 1) {
                        if (bracket[4 - nRound][0][side] == playerTeam)
                            graphics.setColor(0x28F419);
                        else graphics.setColor(0xF4B419);
                    } else if (bracket[4 - nRound][side * powersOfTwo[nRound - 2] + (slot >> 2)][(slot >> 1) % 2] == playerTeam)
                        graphics.setColor(0x28F419);
                    else graphics.setColor(0xF4B419);
                } else graphics.setColor(0x555555);
                // nY is this slot's row y, with rows 14 pixels apart at level 4 and spacing
                // doubling per level; nY2 is the y of the joined slot one level up, where the
                // vertical line ends. At level 3, nY = 7 + 28 * row.
                int nY = 7 * (powersOfTwo[4 - nRound] - 1) + slot / 2 * 14 * powersOfTwo[4 - nRound];
                int nY2 = 7 * (powersOfTwo[4 - nRound + 1] - 1) + slot / 2 / 2 * 14 * powersOfTwo[4 - nRound + 1];
                for (int j = 0; j < 2; j++)  // horizontal line
                    graphics.drawLine(bracketScroll + 1 + 41 + 164 * side - 35 * sign - 10 * (4 - nRound) * sign + side, 6 + nY + j,
                            bracketScroll + 1 + 41 + 164 * side - 35 * sign - 10 * (4 - nRound + 1) * sign, 6 + nY + j);
                if (nY > nY2) ++nY;
                else ++nY2;
                if (nRound != 1) {
                    // The vertical line is coloured only when the team in this slot appears in the
                    // next plane.
                    if (round > 6 - nRound + 1
                            && bracket[4 - (nRound - 1)][nRound == 2 ? 0 : slot % 2 * powersOfTwo[nRound - 1 - 2] + (slot >> 3)][nRound == 2 ? slot % 2 : (slot >> 2) % 2]
                            == bracket[4 - nRound][side * powersOfTwo[nRound - 2] + (slot >> 2)][(slot >> 1) % 2])  // this team went through
                    {
                        if (bracket[4 - nRound][side * powersOfTwo[nRound - 2] + (slot >> 2)][(slot >> 1) % 2] == playerTeam)
                            graphics.setColor(0x28F419);
                        else graphics.setColor(0xF4B419);
                    } else graphics.setColor(0x555555);
                    for (int j = 0; j < 2; j++)  // vertical line
                        graphics.drawLine(bracketScroll + 1 + 41 + 164 * side - 35 * sign - 10 * (4 - nRound + 1) * sign + j, 6 + nY,
                                bracketScroll + 1 + 41 + 164 * side - 35 * sign - 10 * (4 - nRound + 1) * sign + j, 6 + nY2);
                }
            }
        }

        drawSelectorArrows(2, (bracketScroll == 0 ? 128 - 10 : 5), 90, 0, true);
        drawCornerIcon(3, bracketScroll == 0 ? (128 - 12) : 3, 48, true);
    }

    public static final void drawScoreboard() {
        // Screen 214 shows the matchday just played with scores (round already advanced, hence
        // round - 1); screen 219 shows the coming matchday's pairings without scores.
        drawHeader(2, 104, true, screenId == 214 ? 5 : 36);
        drawPanel(5, 32, 118, 69, -1, 0, 0, 0x7F7F7F);
        drawFooter(true, true, true);
        rowY = scoreboardScroll;

        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < 16; ++i) {
            int group = i / 2;
            int row = (round - (screenId == 214 ? 1 : 0)) * 2 + (i % 2);
            if (i % 2 == 0) {
                rowY += 10;
                // Only lines with y between 38 and 85 are drawn, which keeps them inside the
                // panel.
                if (rowY > 37 && rowY < 86) {
                    resetClip();
                    graphics.drawString(texts[43] + " " + (char) ('A' + (i >> 1)), 64, rowY, 17);
                }
                rowY += 24;
            }
            if (rowY > 37 && rowY < 86)   // row is inside the panel
            {
                if (screenId == 214) {
                    resetClip();
                    graphics.drawString(bracket[group][row][2] + " - " + bracket[group][row][3], 64, rowY, 17);
                }
                drawIcon(30, rowY, bracket[group][row][0]);
                drawIcon(88, rowY, bracket[group][row][1]);
            }
            rowY += 14;
            if (rowY > 37 && rowY < 86) {
                resetClip();
                graphics.drawString(shortLabels[bracket[group][row][0]], 9, rowY, 20);
                graphics.drawString(shortLabels[bracket[group][row][1]], 118, rowY, 24);
            }
            rowY += 18;
        }
        // Scrolls up 2 pixels per frame and starts again from 106 once scoreboardScroll + 728
        // drops below 32.
        scoreboardScroll -= 2;
        if (scoreboardScroll + 728 < 32) scoreboardScroll = 106;
    }

    // Replaces the first occurrence of a character with a string
    public static final String replaceChar(String orString, char replace, String replaceWith) {
        // Only the first match is replaced, so text with two placeholders needs two calls.
        StringBuffer strBuff = new StringBuffer(orString);
        int strIndex;
        strIndex = orString.indexOf(replace);
        if (strIndex != -1) {
            strBuff.deleteCharAt(strIndex);
            return strBuff.insert(strIndex, replaceWith).toString();
        }
        return orString;
    }

    /**
     * Called once from screenState 3: sets controllers, sides and scores, resets all 22 players
     * and the kick-off, then moves the clock from phase 0 to phase 1.
     */
    private static void initMatch() {
        Match.homeTeam.controller = 0;
        Match.awayTeam.controller = 1;
        if (playMode == 3) Match.homeTeam.controller = 1;
        else if (playMode == 2) {
            Match.homeTeam.startX = practiceStartX;
            Match.homeTeam.startY = practiceStartY;
        }
        Match.attackingSide = 0;
        Match.homeTeam.attacksRight = true;
        Match.awayTeam.attacksRight = false;
        Match.homeTeam.score = 0;
        Match.awayTeam.score = 0;
        for (int team = 0; team < 2; ++team) {
            for (int player = 0; player < 11; player++) Match.teams[team].players[player].reset();
        }
        if (playMode == 2) {
            Match.startSetPiece(2, Match.attackingSide, 0, 0);
        }
        Match.startSetPiece(2, Match.attackingSide, 0, 0); // kick off
        matchPhase = 0;
        nextPhase();
    }

    /**
     * Goes from the match to the result screen in menu state.
     */
    public static final void showResults() {
        setScreen(2);
        changeScreen(210);
    }

    // A draw only goes on into extra time when the flag of that phase is set
    public static final boolean isMatchOver() {
        // Phases 1 and 3 never end the match; phase 2 ends it unless a draw may go to extra time,
        // phase 4 unless a draw may go to penalties, and 99 always ends it.
        boolean bGameOver = false;
        if (matchPhase == 2) {
            bGameOver = (!extraTimeAllowed || Match.homeTeam.score != Match.awayTeam.score);
        } else if (matchPhase == 4) {
            bGameOver = (!shootoutAllowed || Match.homeTeam.score != Match.awayTeam.score);
        } else if (matchPhase == 99) bGameOver = true; // after the penalties
        return bGameOver;
    }

    /**
     * Either shows the result, sets up the shoot-out after phase 4, or switches ends and kicks off
     * the next phase. Music stops except the two result sounds.
     */
    public static final void advanceMatch() {
        if (isMatchOver())
            showResults();
        else {
            if (matchPhase == 4) // penalty shoot-out
            {
                matchPhase = 99;
                Match.shootoutKicks = 0;
                Match.attackingSide = 0;
                Match.homeTeam.attacksRight = true;
                Match.awayTeam.attacksRight = false;
                Match.startSetPiece(8, Match.attackingSide, Match.PENALTY_SPOT, 0);
            } else {
                Match.attackingSide = 1 - Match.attackingSide;    // change sides
                Match.homeTeam.attacksRight = !Match.homeTeam.attacksRight;
                Match.awayTeam.attacksRight = !Match.awayTeam.attacksRight;
                Match.startSetPiece(2, Match.attackingSide, 0, 0); // kick off
                nextPhase();
            }
        }
        try {
            if (currentSound != sounds[5] && currentSound != sounds[4]) stopSound();
        } catch (Exception ee) {
        }
    }

    /**
     * Starts the next phase with the clock at zero; halfLength becomes 45 for phases 1 and 2 and
     * 15 after.
     */
    private static void nextPhase() {
        matchPhase++;
        elapsedMs = 0L;
        minutes = (matchPhase == 2 ? 45 : (matchPhase == 4 ? 15 : 0));
        seconds = 0;
        halfEnded = false;
        halfLength = (matchPhase <= 2 ? 45 : 15);
    }

    /**
     * The clock runs only in open play, so set pieces and the first frame just refresh lastTickMs
     * and are not counted. Game seconds are 5400 * elapsedMs / matchDurationMs: with 300000 ms,
     * 150000 ms elapsed gives 2700 s, which is 45:00, and the half ends.
     */
    private static void updateTimer() {
        if (stateTimer == 1 || Match.state != 0) {
            lastTickMs = System.currentTimeMillis();
            return;
        }
        if (playMode == 2) return;
        if (matchPhase == 99) return;
        if (!halfEnded) {
            long now = System.currentTimeMillis();
            elapsedMs += now - lastTickMs;
            lastTickMs = now;
            seconds = (int) (5400L * elapsedMs / matchDurationMs);
            minutes = seconds / 60;
            seconds %= 60;
        }
        // Once time is up, the half is whistled by set piece 9 only when Entity.ballState is not
        // 0, 1 or 2 and the ball is on the carrier's side of x 67584 or -67584; otherwise
        // halfEnded holds the clock at the limit until a later frame can whistle.
        if (minutes >= halfLength) // the half ends here
        {
            if (Entity.ballState != 2 && Entity.ballState != 0 && Entity.ballState != 1
                    && ((Player.ballCarrier == null ? Player.lastCarrier : Player.ballCarrier).team.attacksRight
                    ? Entity.ball.worldX < 67584 : Entity.ball.worldX > -67584)) {
                Match.startSetPiece(9, Match.attackingSide, Entity.ball.worldX, Entity.ball.worldY);
                halfEnded = false;
            } else  // stoppage time while the ball is in play
            {
                halfEnded = true;
            }
            minutes = halfLength;
            seconds = 0;
        }
        // The display adds the offset of the phase: 45 minutes in phase 2 and 15 in phase 4.
        if (matchPhase == 2) minutes += 45;
        else if (matchPhase == 4) {
            minutes += 15;
        }
    }

    private static void updateWorld() {
        // Entities in mode 0 update first, from last to first; while the match is frozen only ball
        // physics run after that.
        for (int idx = Entity.count - 1; idx >= 0; idx--) {
            Entity rd = Entity.all[idx];
            if (rd.mode == 0) rd.update();
        }
        if (Match.isFrozen()) {
            Entity.ball.updatePhysics();
            return;
        }
        Match.update();
        Match.homeTeam.update();
        Match.awayTeam.update();
        // Players think from 10 down to 0; in playMode 1 and 2 the away outfield players skip
        // thinking and only the away goalkeeper thinks.
        for (int idx = 10; idx >= 0; idx--) {
            Match.homeTeam.players[idx].think();
            if (playMode != 2 && playMode != 1)
                Match.awayTeam.players[idx].think();
            else if (idx == 0) Match.awayTeam.goalkeeper.think();
        }
        Entity.ball.updatePhysics();
    }

    /**
     * Returns the camera to following the ball or carrier; a requested snap happens on the next
     * updateCamera.
     */
    public static final void setCameraSnap(boolean bSnap) {
        cameraMode = 0;
        snapCamera = bSnap;
    }

    /**
     * Starts a pan toward a point moved 21 pixels across and 10 up or down by direction, centred
     * and clamped to the map. The longer axis moves nSpeed pixels per frame in 8.8 fixed point and
     * the other in proportion, so both arrive together: dx 100, dy 50 and speed 4 give steps 1024
     * and 512, which is 4 and 2 pixels. The pan is set up again only when the target changes.
     */
    public static final void setCameraTarget(boolean bSnap, int x, int y, int nSpeed, int nDirection) {
        switch (nDirection) {
            case 0:
                x -= 21;
                y -= 10;
                break;
            case 1:
                y -= 10;
                break;
            case 2:
                x += 21;
                y -= 10;
                break;
            case 3:
                x += 21;
                break;
            case 4:
                x += 21;
                y += 10;
                break;
            case 5:
                y += 10;
                break;
            case 6:
                x -= 21;
                y += 10;
                break;
            case 7:
                x -= 21;
                break;
            default:
                break;
        }
        cameraMode = 2;
        snapCamera = bSnap;
        if (targetX != x - 64 || targetY != y - 64) {
            targetX = x - 64;
            targetY = y - 64;
            targetX = clampValue(targetX, 0, maxPanX);
            targetY = clampValue(targetY, 0, maxPanY);
            if (followCamera) {
                viewX = cameraX;
                viewY = cameraY;
            }
            int nAbsDx = Math.abs(targetX - viewX);
            int nAbsDy = Math.abs(targetY - viewY);
            if (nAbsDx != 0 && nAbsDy != 0) {
                if (nAbsDx > nAbsDy) {
                    stepX = clampValue(nSpeed, 0, nAbsDx) << 8;
                    stepY = stepX * nAbsDy / nAbsDx;
                } else {
                    stepY = clampValue(nSpeed, 0, nAbsDy) << 8;
                    stepX = stepY * nAbsDx / nAbsDy;
                }
            } else {
                stepX = clampValue(nSpeed, 0, nAbsDx) << 8;
                stepY = clampValue(nSpeed, 0, nAbsDy) << 8;
            }
            if (targetX < viewX) stepX = -stepX;
            if (targetY < viewY) stepY = -stepY;
            stepCount = 0;
            startViewX = viewX;
            startViewY = viewY;
        }
    }

    /**
     * Modes 0 and 1 aim at the projected target with a look-ahead in the carrier's direction and
     * move toward it by limited steps; mode 2 follows the precomputed pan; a snap jumps there at
     * once. The result is clamped to the map.
     */
    public static final void updateCamera(boolean bSnap) {
        if (followCamera) {
            viewX = cameraX;
            viewY = cameraY;
        }
        if (snapCamera) {
            bSnap = true;
            snapCamera = false;
        }
        if (cameraMode == 0) {
            if (playMode != 4 && Player.ballCarrier != null && (Player.carryTime > 2 || Match.state != 0)) {
                if (Player.ballCarrier != null) cameraTarget = Player.ballCarrier;
                targetIsPlayer = true;
            } else {
                cameraTarget = Entity.ball;
                targetIsPlayer = false;
            }
        }
        if (cameraMode == 0 || cameraMode == 1) {
            computeProjection(cameraTarget.worldX, cameraTarget.worldY, 0);
            // In the follow modes the step is the gap between the target's projected ground point
            // and its drawn position, which clampStep then uses as the move limit.
            stepX = projX - cameraTarget.screenX;
            stepY = projY - cameraTarget.screenY;
            targetX = projX - 64;
            targetY = projY - 64;
            if (targetIsPlayer) {
                // look ahead in the carrier's direction
                switch (((Player) cameraTarget).direction) {
                    case 0:
                        targetY -= 10;
                        break;
                    case 1:
                    case 2:
                    case 3:
                        targetX += 21;
                        break;
                    case 4:
                        targetY += 10;
                        break;
                    case 5:
                    case 6:
                    case 7:
                        targetX -= 21;
                        break;
                    default:
                        break;
                }
            }
        }
        // A snap also marks the buffer dirty, because the new view may share no tiles with the old
        // one.
        if (bSnap) {
            viewDirty = true;
            viewX = targetX;
            viewY = targetY;
            velX = 0;
            velY = 0;
        } else if (cameraMode == 2) {
            cameraAtTarget = false;
            // The position is computed from the start and the frame count rather than added up, so
            // rounding does not build up; when the next point would pass the target, the view
            // lands on it instead.
            int nextX = startViewX + ((stepX * stepCount) >> 8);
            int nextY = startViewY + ((stepY * stepCount) >> 8);
            if (oppositeSides(targetX, targetY, viewX, viewY, nextX, nextY)) {
                viewX = targetX;
                viewY = targetY;
            } else if (viewX == targetX && viewY == targetY) {
                cameraAtTarget = true;
            } else {
                viewX = nextX;
                viewY = nextY;
                stepCount++;
            }
        } else {
            // Moves are limited by clampStep, and a move against the previous frame's direction is
            // dropped for one frame to keep the camera from jittering.
            int dx = targetX - viewX;
            int dy = targetY - viewY;

            int moveX = clampStep(dx, stepX);
            int moveY = clampStep(dy, stepY);
            boolean inverted = (velX > 0 && moveX < 0) || (velX < 0 && moveX > 0);
            if (inverted) moveX = 0;
            inverted = (velY > 0 && moveY < 0) || (velY < 0 && moveY > 0);
            if (inverted) moveY = 0;
            viewX += moveX;
            viewY += moveY;
            velX = moveX;
            velY = moveY;
        }
        viewX = clampValue(viewX, 0, maxPanX);
        viewY = clampValue(viewY, 0, maxPanY);
        // The clamped view is stored back, and the drawn view is shifted 20 pixels down and
        // clamped again.
        if (followCamera) {
            cameraX = viewX;
            cameraY = viewY;
            viewY += 20;
            viewX = clampValue(viewX, 0, maxPanX);
            viewY = clampValue(viewY, 0, maxPanY);
        }
    }

    /**
     * Returns the full distance when it is within |step|; otherwise |step| plus 1 (distance under
     * 16) or 2 in the direction of the distance. Delta 10 with step 4 gives 5, delta 40 with step
     * -3 gives 5, and delta -20 with step 3 gives -5.
     */
    private static int clampStep(int delta, int step) {
        int ad = (delta >= 0 ? delta : -delta);
        int xs = (step >= 0 ? step : -step);
        if (ad > xs) {
            if (delta > 0) {
                int nudge = (delta < 16 ? 1 : 2);
                if (step > 0) {
                    delta = nudge + step;
                } else {
                    delta = nudge - step;
                }
            } else {
                int nudge = delta > -16 ? -1 : -2;
                if (step < 0) {
                    delta = nudge + step;
                } else {
                    delta = nudge - step;
                }
            }
        }
        return delta;
    }

    /**
     * The tile buffer is a mutable image of 248 by 328 pixels, drawn through both Graphics and
     * DirectGraphics so tiles can be flipped.
     */
    private static void initMapImage() {
        mapImage = Image.createImage(mapPixelWidth, mapPixelHeight);
        mapGraphics = mapImage.getGraphics();
        directGraphics = DirectUtils.getDirectGraphics(mapGraphics);
    }

    // The map image is a wrapping buffer; only newly visible tiles are drawn into it
    private static void renderMap(int panX, int panY) {
        // The view covers tiles panX >> 3 to (panX + 128) >> 3, that is 17 columns and rows, and
        // the buffer is copied to the screen in up to four pieces where it wraps. With panX 200,
        // the source x goes from 200 to 80 after wrapping, so 48 pixels come from x 200 and 80
        // from x 0.
        int tx1 = panX >> 3;
        int ty1 = panY >> 3;
        int tx2 = (panX + 128) >> 3;
        int ty2 = (panY + 128) >> 3;
        if (viewDirty) {
            viewDirty = false;
            drawTiles(tx1, ty1, tx2, ty2);
            viewTileX1 = tx1;
            viewTileY1 = ty1;
            viewTileX2 = tx2;
            viewTileY2 = ty2;
        } else {
            if (viewTileX1 != tx1 || viewTileX2 != tx2) {
                int from;
                int to;
                // After a move left or up the new strip runs from the new start to just before the
                // old start; otherwise from just after the old end to the new end.
                if (viewTileX1 >= tx1 && viewTileX2 >= tx2) {
                    from = tx1;
                    to = viewTileX1 - 1;
                } else {
                    from = viewTileX2 + 1;
                    to = tx2;
                }
                drawTiles(from, ty1, to, ty2);
                viewTileX1 = tx1;
                viewTileX2 = tx2;
            }
            // Rows are redrawn across the new column range, so a diagonal move also fills the
            // corner.
            if (viewTileY1 != ty1 || viewTileY2 != ty2) {
                int from;
                int to;
                if (viewTileY1 >= ty1 && viewTileY2 >= ty2) {
                    from = ty1;
                    to = viewTileY1 - 1;
                } else {
                    from = viewTileY2 + 1;
                    to = ty2;
                }
                drawTiles(tx1, from, tx2, to);
                viewTileY1 = ty1;
                viewTileY2 = ty2;
            }
        }
        int offX1 = panX % mapPixelWidth;
        int offY1 = panY % mapPixelHeight;
        int offX2 = (panX + 128) % mapPixelWidth;
        int offY2 = (panY + 128) % mapPixelHeight;
        if (offX2 > offX1) {
            if (offY2 > offY1) {
                copyMapRegion(offX1, offY1, 128, 128, 0, 0);
            } else {
                copyMapRegion(offX1, offY1, 128, 128 - offY2, 0, 0);
                copyMapRegion(offX1, 0, 128, offY2, 0, 128 - offY2);
            }
        } else {
            if (offY2 > offY1) {
                copyMapRegion(offX1, offY1, 128 - offX2, 128, 0, 0);
                copyMapRegion(0, offY1, offX2, 128, 128 - offX2, 0);
            } else {
                copyMapRegion(offX1, offY1, 128 - offX2, 128 - offY2, 0, 0);
                copyMapRegion(offX1, 0, 128 - offX2, offY2, 0, 128 - offY2);
                copyMapRegion(0, offY1, offX2, 128 - offY2, 128 - offX2, 0);
                copyMapRegion(0, 0, offX2, offY2, 128 - offX2, 128 - offY2);
            }
        }
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Tile (tx, ty) goes to ((tx * 8) mod 248, (ty * 8) mod 328) in the buffer; rowSkip moves
     * mapIndex from the end of one row's range to the start of the next.
     */
    private static void drawTiles(int tx1, int ty1, int tx2, int ty2) {
        int mapIndex = ty1 * mapWidthTiles + tx1;
        int rowSkip = mapWidthTiles - 1 - tx2 + tx1;
        int destY = (ty1 << 3) % mapPixelHeight;
        int startCol = (tx1 << 3) % mapPixelWidth;
        for (int ty = ty1; ty <= ty2; ++ty) {
            int destX = startCol;
            for (int tx = tx1; tx <= tx2; ++tx) {
                byte tile = tileMap[mapIndex++];
                // bit 6 and 7 are the flip flags, the rest is the tile index
                int flags = Sprite.flipFlags((tile & 0x40) != 0, (tile & 0x80) != 0);
                // Source cell is column index % 7 and row index / 7 of the sheet: tile 10 comes
                // from (24, 8).
                byte tileIndex = (byte) (tile & 0x3f);
                int mx = tileIndex % tilesPerRow << 3;
                int my = tileIndex / tilesPerRow << 3;

                mapGraphics.setClip(destX, destY, tileWidth, tileHeight);
                if (flags == 0) Sprite.drawImage(mapGraphics, tileSheet, destX - mx, destY - my, 0);
                else {
                    // With a flip the whole sheet is mirrored, so the source cell is mirrored as
                    // well before the offset is taken.
                    if ((flags & DirectGraphics.FLIP_HORIZONTAL) != 0) mx = tileSheet.getWidth() - mx - tileWidth;
                    if ((flags & DirectGraphics.FLIP_VERTICAL) != 0) my = tileSheet.getHeight() - my - tileHeight;
                    directGraphics.drawImage(tileSheet, destX - mx, destY - my, 20, flags);
                }
                if ((destX += tileWidth) >= mapPixelWidth) destX -= mapPixelWidth;
            }
            mapIndex += rowSkip;
            if ((destY += tileHeight) >= mapPixelHeight) destY -= mapPixelHeight;
        }
    }

    /**
     * Shows the buffer part at (sx, sy) at screen position (dx, dy) by clipping and offsetting the
     * whole image.
     */
    private static void copyMapRegion(int sx, int sy, int width, int height, int dx, int dy) {
        graphics.setClip(dx, dy, width, height);
        graphics.drawImage(mapImage, dx - sx, dy - sy, 0);
    }

    // ========================= COURT LINES =======================
    static final void drawCourtLines() {
        // Line ends, arc boxes and spots are in map pixels, so the view offset is subtracted
        // before drawing.
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0xFFFFFF);
        for (int i = 0; i < 17; ++i)
            graphics.drawLine(courtLines[i * 4 + 0] - viewX, courtLines[i * 4 + 1] - viewY, courtLines[i * 4 + 2] - viewX, courtLines[i * 4 + 3] - viewY);
        for (int i = 0; i < 7; ++i)
            graphics.drawArc(courtLines[i * 6 + 68] - viewX, courtLines[i * 6 + 69] - viewY, courtLines[i * 6 + 70], courtLines[i * 6 + 71], courtLines[i * 6 + 72], courtLines[i * 6 + 73]);
        for (int i = 0; i < 2; ++i)
            graphics.fillRect(courtLines[i * 4 + 110] - viewX, courtLines[i * 4 + 111] - viewY, courtLines[i * 4 + 112], courtLines[i * 4 + 113]);
        resetClip();
    }

    // ============================ SPRITES DRAWING ============================

    private static void drawSprites() {
        // Mode 3 entities are skipped, mode 2 ones are drawn at once under everything, and the
        // rest are inserted into drawList by screen y so lower entities cover higher ones.
        Entity.drawCount = 0;
        int ballScreenX = 0;
        int ballScreenY = 0;
        Entity goal = null;
        int drawGoalFirst = 0;
        for (int i = 0; i < Entity.count; i++) {
            Entity rd = Entity.all[i];
            if (rd.mode != 3) {
                rd.project(viewX, viewY);
                if (rd.visible) {
                    if (rd.mode == 2)
                        rd.draw(graphics, viewX, viewY);
                    else {
                        // The ball is sorted by its shadow position, not its raised sprite; its
                        // real position is restored after sorting.
                        if (rd.kind == 2)  // sort the ball by its ground position
                        {
                            ballScreenX = rd.screenX;
                            ballScreenY = rd.screenY;
                            rd.screenX = Entity.shadowX;
                            rd.screenY = Entity.shadowY;
                        }
                        Player bp;
                        // In practice the away outfield players are left out, and only the away
                        // goalkeeper is drawn.
                        if (playMode != 2 || rd.kind != 0 || (bp = (Player) rd).team.index != 1 || bp.number == 0) {
                            if (rd.kind == 3) {
                                goal = rd;
                                // Between the goal lines the goal is drawn before all others;
                                // beyond them it is sorted like the rest.
                                if (Entity.ball.worldX < Entity.GOAL_LINE && Entity.ball.worldX > -Entity.GOAL_LINE) {
                                    drawGoalFirst = 1; // drawn before all the others
                                } else {
                                    insertSorted(rd);
                                }
                            } else {
                                insertSorted(rd);
                            }
                        }
                    }
                }
            }
        }
        Entity.ball.screenX = ballScreenX;
        Entity.ball.screenY = ballScreenY;
        // aiming dots
        if (Match.kickingTeam.controller == 0 && (Match.state == 3 || Match.state == 4 || Match.state == 5 || Match.state == 6 || Match.state == 7) && Match.step == 5) {
            graphics.setColor(0xFF0000);
            for (int dot = 0; dot < 3; dot++) {
                computeProjection(Entity.ball.worldX + cosOf(Match.aimAngle) * 20 * (dot + 1), Entity.ball.worldY + sinOf(Match.aimAngle) * 20 * (dot + 1), 0);
                graphics.fillArc(projX - viewX - 2, projY - viewY - 2, 5, 5, 0, 360);
            }
        }
        // near the goals the ball is drawn before or after the goal depending on its position
        if (Entity.ball.worldX > Entity.GOAL_LINE || Entity.ball.worldX < -Entity.GOAL_LINE) {
            int goalAt = -1;
            int ballAt = -1;
            for (int j = 0; j < Entity.drawCount; ++j) {
                Entity rd = Entity.drawList[j];
                if (rd.kind == 3) goalAt = j;
                else if (rd.kind == 2) ballAt = j;
            }
            if (goalAt != -1 && ballAt != -1) {
                if (goalAt < ballAt) {
                    if (!Entity.ballInFront()) {
                        for (int i = ballAt; i > goalAt; --i)
                            Entity.drawList[i] = Entity.drawList[i - 1];
                        Entity.drawList[goalAt] = Entity.ball;
                    }
                } else if (Entity.ballInFront()) {
                    for (int i = ballAt; i < goalAt; ++i)
                        Entity.drawList[i] = Entity.drawList[i + 1];
                    Entity.drawList[goalAt] = Entity.ball;
                }
            }
        }
        if (drawGoalFirst != 0)
            goal.draw(graphics, viewX, viewY);

        for (int j = 0; j < Entity.drawCount; ++j)
            Entity.drawList[j].draw(graphics, viewX, viewY);

        // Animations advance only in the match frame. The ball's speed (sum of the three axes,
        // capped at 1024) sets its interval 10 - speed / 64: speed 640 animates every frame, speed
        // 200 every eighth frame, and below 192 it does not animate.
        if (drawingSprites) {
            for (int i = 0; i < Entity.count; ++i) {
                Entity rd = Entity.all[i];
                if (rd.kind == 2) {
                    // the ball animates faster when it moves faster
                    int speed = (rd.speedX >= 0 ? rd.speedX : -rd.speedX)
                            + (rd.speedY >= 0 ? rd.speedY : -rd.speedY)
                            + (rd.speedZ >= 0 ? rd.speedZ : -rd.speedZ);
                    if (speed > 1024) speed = 1024;
                    int nEnd = 10 - (speed >> 6);
                    if (ballAnimCounter++ >= nEnd && nEnd < 8) {
                        ballAnimCounter = 0;
                        rd.animate();
                    }
                } else if (rd.mode != 3) {
                    rd.animate();
                }
            }
        }
    }

    // Inserts an entity into the draw list ordered by screen y
    private static void insertSorted(Entity rd) {
        // Entities with equal screen y keep their order, since a new one goes after them; later
        // entries shift up by one place.
        int j;
        for (j = 0; j < Entity.drawCount && Entity.drawList[j].screenY < rd.screenY; j++) {
        }
        for (int i = Entity.drawCount; i > j; --i)
            Entity.drawList[i] = Entity.drawList[i - 1];
        Entity.drawList[j] = rd;
        Entity.drawCount++;
    }

    private static void drawCenteredText(String text) {
        // Single-line message panel centred vertically around y 53 by font height.
        drawPanel(5, 40, 118, 24, -1, 0, 0, 0x7F7F7F);
        int h = graphics.getFont().getHeight();
        graphics.setColor(0xFFFFFF);
        graphics.drawString(text, 65, 53 - h / 2, 17);
    }

    // ======================= HUD ==================

    private static void drawHud() {
        // Practice shows only the arrow icon. Otherwise Match.state picks an overlay (goal with
        // blinking icon of the scorer, set-piece messages, shoot-out grid, end of half), and in
        // the match state the top bar shows score and time.
        if (playMode == 2) {
            graphics.setColor(0);
            graphics.fillRect(0, 128, 128, 0);
            graphics.setColor(0xFFFFFF);
            drawArrowIcon(graphics, 5, 123, 2);
            return;
        }
        switch (Match.state) {
            case 1:  // goal
                drawPanel(18, 39, 92, 40, -1, 0, 0, 0x7F7F7F);
                graphics.setColor(0xF9F49B);
                graphics.drawString(texts[74], 64, 43, 17);
                // the scoring team's icon blinks
                if (Match.scoringTeam != 1 || (Match.counter & 3) <= 1) {
                    drawIcon(23, 62, playerTeam);
                }
                if (Match.scoringTeam != 0 || (Match.counter & 3) <= 1) {
                    drawIcon(95, 62, opponentTeam);
                }
                graphics.setColor(0xFFFFFF);
                graphics.drawString(" - ", 64, 62, 17);
                graphics.drawString(Integer.toString(Match.homeTeam.score), 47, 62, 17);
                graphics.drawString(Integer.toString(Match.awayTeam.score), 81, 62, 17);
                break;
            case 3:
                drawCenteredText(texts[46]);
                break;
            case 4:
                drawCenteredText(texts[44]);
                break;
            case 5:
                drawCenteredText(texts[45]);
                break;
            case 6:
                drawCenteredText(texts[48]);
                break;
            case 7:
                drawCenteredText(texts[49]);
                break;
            case 8:
                if (matchPhase == 99)   // penalty shoot-out
                {
                    drawIcon(40, 93, playerTeam);
                    drawIcon(40, 106, opponentTeam);
                    graphics.setClip(39, 91, 12, 26);
                    graphics.setColor(0x31512D);
                    graphics.drawRect(39, 92, 11, 11);
                    graphics.drawRect(39, 105, 11, 11);
                    graphics.setClip(0, 0, 128, 128);
                    for (int col = 0; col < 5; col++) {
                        graphics.setColor(0x31512D);
                        graphics.fillRect(40 + 13 * (col + 1), 92, 12, 12);
                        graphics.fillRect(40 + 13 * (col + 1), 105, 12, 12);
                    }
                    graphics.setColor(0xFFFFFF);
                    // Shows shootoutKicks % 10 kicks, a remainder of 0 counting as 10, with the
                    // newest hidden on 3 of every 6 frames; kick idx goes to column idx / 2 and
                    // row idx % 2, ring for a goal and cross for a miss.
                    int i = Match.shootoutKicks % 10;
                    if (i == 0) i = 10;
                    if (frameCount % 6L > 2L) --i;
                    for (int idx = 0; idx < i; ++idx) {
                        int botX = 59 + 13 * (idx / 2);
                        int botY = 98 + 13 * (idx % 2);
                        if (Match.shootoutResults[idx])
                            graphics.drawArc(botX - 5, botY - 5, 10, 10, 0, 360);
                        else {
                            graphics.drawLine(botX - 3, botY - 3, botX + 3, botY + 3);
                            graphics.drawLine(botX - 3, botY + 3, botX + 3, botY - 3);
                        }
                    }
                    // During the shoot-out the top bar is skipped.
                    return;
                }
                break;
            case 9:
                if (matchPhase == 1 || matchPhase == 3) drawCenteredText(texts[72]);
                else if (matchPhase == 2 || matchPhase == 4) drawCenteredText(texts[71]);
                break;
            default:
                break;
        }

        if (screenState == 4) {
            graphics.setColor(0x999999);
            graphics.fillRect(36, 0, 56, 13);
            graphics.setColor(0x4A4940);
            graphics.drawRect(36, 0, 55, 13);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(95, 0, 30, 13);
            graphics.setColor(0x999999);
            graphics.drawRect(95, 0, 30, 13);
            graphics.setFont(smallFont);
            StringBuffer gameTimeText = new StringBuffer();
            // The timer text is rebuilt only every fourth frame or when hudDirty is set, and drawn
            // from timerText in between; the shoot-out shows a fixed text.
            if (hudDirty || (frameCount & 3L) == 0L) {
                graphics.setColor(0);
                graphics.fillRect(80, 0, 48, 0);
                graphics.setColor(0xFFFFFF);
                if (matchPhase == 99) gameTimeText.append("30:00");
                else {
                    if (minutes < 10) gameTimeText.append('0');
                    gameTimeText.append(minutes).append(":");
                    if (seconds < 10) gameTimeText.append('0');
                    gameTimeText.append(seconds);
                }
                timerText = gameTimeText.toString();
            }
            if (timerText != null) {
                graphics.setColor(0);
                graphics.drawString(timerText, 111, 2, 17);
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 80, 0);
            graphics.setColor(0xFFFFFF);
            gameTimeText.setLength(0);
            gameTimeText.append(Match.homeTeam.score).append('-').append(Match.awayTeam.score);
            smallFont.stringWidth(gameTimeText.toString());
            drawIcon(37, 2, playerTeam);
            graphics.drawString(gameTimeText.toString(), 64, 2, 17);
            drawIcon(81, 2, opponentTeam);
            graphics.setColor(0x4A4940);
            graphics.drawRect(36, 1, 11, 11);
            graphics.drawRect(80, 1, 11, 11);
            graphics.setColor(0);
            graphics.fillRect(0, 128, 128, 0);
            graphics.setColor(0xFFFFFF);
            drawArrowIcon(graphics, 5, 123, 2);
            drawMatchLabel();
        }
        graphics.setClip(0, 0, 128, 128);
    }

    // Name and role of the selected player
    private static void drawMatchLabel() {
        // The name is reloaded only when matchTextDirty is set; a coloured bar at 61 + role * 16
        // marks the player's role among four slots.
        Player bp;
        if ((bp = Player.selected) != null) {
            if (matchTextDirty) {
                matchLabel = playerNames[bp.team.index][bp.number];
            }
            if (matchLabel != null) {
                graphics.setColor(0x7C7A7A);
                graphics.fillRect(60, 108, 65, 19);
                graphics.setColor(0xA0A0A0);
                graphics.fillRect(60, 108, 65, 4);
                graphics.setColor(0xB7B7B7);
                graphics.drawRect(60, 108, 64, 18);
                graphics.drawLine(60, 111, 124, 111);
                for (int i = 0; i < 5; i++) {
                    graphics.drawLine(60 + i * 16, 108, 60 + i * 16, 111);
                }
                graphics.setColor(bp.role == 0 ? 0xDC370A :
                        bp.role == 1 ? 0x327DDB :
                                bp.role == 2 ? 0x0ECA00 : 0xF6D72D);
                graphics.fillRect(61 + bp.role * 16, 109, 15, 2);

                graphics.setColor(0xFFFFFF);
                graphics.drawString(matchLabel, 93, 113, 17);
            }
        }
        graphics.setClip(0, 0, 128, 128);
    }

    // Draws lines separated by '^', returns the number of lines
    private static int drawWrappedText(String s, int nXPos, int nYPos, int nLineSpacing, int nAlign, int nAnchor) {
        // Counts every line, including those outside the visible band, so callers know the total
        // height; on screens 205 and 215 only lines strictly between y 42 and 86 are drawn.
        int nLength = s.length();
        int nStartPos = 0;
        int nLineIdx = 0;
        int minY = 0;
        int maxY = 128;
        if (screenId == 205 || screenId == 215) {
            minY = 42;
            maxY = 128 - 42;
        }
        while (nStartPos < nLength) {
            int nEndCount;
            if ((nEndCount = s.indexOf('^', nStartPos)) == -1) nEndCount = nLength;
            if (nYPos > minY && nYPos < maxY) {
                String line = s.substring(nStartPos, nEndCount);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(line, nXPos, nYPos, nAnchor);
            }
            nYPos += nLineSpacing;
            nStartPos = nEndCount + 1;
            ++nLineIdx;
        }
        return nLineIdx;
    }

    // ================================= INPUT ====================================

    private static void updateInput() {
        // Tap bits are keys down now but not at the previous frame: prev 0001 and down 0101 give
        // pressed 0100; a key held across frames taps only once.
        keysPressed = ~prevKeysDown & keysDown;
        prevKeysDown = keysDown;
    }

    /**
     * Applies the releases that keyReleased held back, after the frame has seen the press.
     */
    private static void clearPressed() {
        keysDown &= ~keysReleased;
        keysReleased = 0;
    }

    protected final void keyPressed(int keyCode) {
        // Called on the event thread; it only sets bits, so a repeat of a held key adds nothing.
        keysDown |= keyToMask(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        // A key already seen by a frame is released at once; otherwise the release waits for
        // clearPressed so the tap is not lost.
        if ((prevKeysDown & keyToMask(keyCode)) != 0) {
            keysDown &= ~keyToMask(keyCode);
            return;
        }
        keysReleased |= keyToMask(keyCode);
    }

    public static final boolean isKeyDown(int keyMask) {
        return (keysDown & keyMask) != 0;
    }

    public static final boolean isKeyTapped(int keyMask) {
        return (keysPressed & keyMask) != 0;
    }

    public static final boolean anyGameKey() {
        // 4095 covers bits 1 to 2048: the directions, fire and all keypad keys, but not the soft
        // keys.
        return isKeyTapped(4095);
    }

    /**
     * Negative codes and the keypad digits 2, 4, 6, 8 and 5 give the same direction and fire bits;
     * the other digits, star and pound get bits of their own, and other codes give 0.
     */
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case -7:
                return RIGHT_SOFTKEY;
            case -6:
                return LEFT_SOFTKEY;
            case -5:
            case KEY_NUM5:
                return FIRE;
            case -4:
            case KEY_NUM6:
                return 4;
            case -3:
            case KEY_NUM4:
                return 64;
            case -2:
            case KEY_NUM8:
                return 16;
            case -1:
            case KEY_NUM2:
                return 1;
            case KEY_POUND:
                return 1024;
            case KEY_STAR:
                return 2048;
            case KEY_NUM0:
                return 512;
            case KEY_NUM1:
                return 128;
            case KEY_NUM3:
                return 2;
            case KEY_NUM7:
                return 32;
            case KEY_NUM9:
                return 8;
            default:
                return 0;
        }
    }

    // ======================= POWER BAR ===============================

    private static void updatePowerBar() {
        // Shown only in open play or a set piece, when the human side has the ball or nobody has
        // it, and the selected player can charge an aim. Its fill is powerLevel - 83, from 0 to 40
        // pixels, and it bounces between 83 and 123 by the player's chargeRate: at 120 with rate 5
        // it clamps to 123 and starts to fall.
        showPowerBar = (Match.state == 0 || Match.setPieceActive)
                && (Player.ballCarrier == null || Player.ballCarrier.team.controller == 0)
                && Player.selected != null && Player.selected.canCharge()
                && Player.aimStart != Player.aimEnd;
        if (!showPowerBar) return;

        int barX = 3;
        int barBottom = 104;
        int barTop = barBottom - 40;
        int filled = powerLevel - 83;
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(barX - 1, barTop - 1, 6, 42);
        graphics.setColor(0xFF0000);
        graphics.fillRect(barX, barBottom - filled, 4, filled);
        if (Player.actionState != 3 && (Player.selected == null || Player.selected.action != 4) || Match.state != 0 && Match.step != 9) {
            powerLevel += powerRising ? Player.selected.chargeRate : -Player.selected.chargeRate;
            if (powerLevel >= 123) {
                powerLevel = 123;
                powerRising = false;
                return;
            }
            if (powerLevel <= 83) {
                powerLevel = 83;
                powerRising = true;
            }
        }
    }

    /**
     * Big-endian 32-bit read; readShort is the big-endian 16-bit form.
     */
    public static final int readInt(byte[] buffer, int offset) {
        return (buffer[offset] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16
                | (buffer[offset + 2] & 0xff) << 8 | (buffer[offset + 3] & 0xff);
    }

    public static final short readShort(byte[] buff, int offset) {
        return (short) ((buff[offset] & 0xFF) << 8 | (buff[offset + 1] & 0xff));
    }

    /**
     * Little-endian 32-bit read, as used by the image and sound tables: bytes 16, 0, 0, 0 give 16.
     */
    public static final int readIntLE(byte[] buffer, int b) {
        return (buffer[b + 3] & 0xFF) << 24 | (buffer[b + 2] & 0xFF) << 16
                | (buffer[b + 1] & 0xFF) << 8 | buffer[b] & 0xFF;
    }

    public static final int clampValue(int value, int min, int max) {
        if (value > max) return max;
        if (value < min) return min;
        return value;
    }

    /**
     * Both bounds are included and may come in either order; randomRange(0, 4) returns 0 to 4.
     */
    public static final int randomRange(int min, int max) {
        if (max == min) return min;
        if (max < min) {
            int temp = min;
            min = max;
            max = temp;
        }
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Approximates the length as the larger component plus 3/8 of the smaller, using shifts: (300,
     * 400) gives 700 - 150 - 75 + 37 = 512, against an exact 500.
     */
    public static final int approxMagnitude(int dx, int dy) {
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        int mn = dx > dy ? dy : dx;
        return dx + dy
                - (mn >> 1)
                - (mn >> 2)
                + (mn >> 3);
    }

    /**
     * Works on values with 8 fractional bits: (dx >> 8) * dx is dx squared over 256, and isqrt
     * brings it back to the same units, so dx = dy = 2560 gives about 3620.
     */
    public static final int approxDistance(int dx, int dy) {
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        return isqrt((dx >> 8) * dx + (dy >> 8) * dy);
    }

    /**
     * Scales x by 256/200 and y by 256/175 before approximating, so the two axes weigh
     * differently.
     */
    public static final int scaledMagnitude(int x, int y) {
        return approxMagnitude((x << 8) / 200, (y << 8) / 175);
    }

    // True when (a, b) and (m, n) lie on opposite sides of the line through (c, d) perpendicular to their segment
    public static final boolean oppositeSides(int c, int d, int a, int b, int m, int n) {
        // Compares the signs of the projections of both points on the direction (a - m, b - n)
        // measured from (c, d).
        int A = a - m;
        int B = b - n;
        int C = m * c - a * c + n * d - b * d;
        return A * a + B * b + C > 0 ^ A * m + B * n + C > 0;
    }

    // True when the point is within the segment's span and closer to its line than thickness
    public static final boolean segmentHits(int px, int py, int ax, int ay, int bx, int by, int thickness) {
        // The first test checks that the point falls between a and b along the segment; the second
        // compares the cross product with thickness times the approximate segment length.
        int A = ax - bx;
        int B = ay - by;
        int C = bx * px - ax * px + by * py - ay * py;
        if (((A * ax + B * ay + C > 0 ? 1 : 0) ^ (A * bx + B * by + C > 0 ? 1 : 0)) != 0) {
            if (Math.abs(-B * px + A * py + (bx * ay - ax * by)) < thickness * approxMagnitude(A, B)) {
                return true;
            }
            return false;
        }
        return false;
    }

    // Newton's method square root in 8.8 fixed point
    public static final int isqrt(int n) {
        // Converges to y with y * y = 256 * n and stops once a step changes y by less than 256:
        // isqrt(256) returns 256 at once.
        int y = n;
        while (true) {
            int next = y + n / y * 256 >> 1;
            if ((y >= next ? y - next : next - y) < 256) {
                return y;
            }
            y = next;
        }
    }

    /**
     * Angle in whole degrees 0 to 360: sinOf(210) returns -sinTable[30], which is -127.
     */
    static final int sinOf(int angle) {
        if (angle <= 90) return sinTable[angle];
        if (angle <= 180) return sinTable[180 - angle];
        if (angle <= 270) return -sinTable[angle - 180];
        return -sinTable[360 - angle];
    }

    /**
     * Same table shifted by 90 degrees: cosOf(120) returns -sinTable[30].
     */
    static final int cosOf(int angle) {
        if (angle <= 90) return sinTable[90 - angle];
        if (angle <= 180) return -sinTable[angle - 90];
        if (angle <= 270) return -sinTable[270 - angle];
        return sinTable[angle - 270];
    }

    // Angle in degrees from a vector and its length, by a binary search in the sine table
    static final int angleOf(int dx, int dy, int l) {
        // The search narrows to two adjacent entries and takes the nearer. With dy = l / 2 the
        // ratio is 128, which lies between 127 at 30 and 131 at 31, so m is 30; the signs of dx
        // and dy then place it in the right quadrant.
        int ratio = (dy << 8) / l;
        if (ratio < 0) ratio = -ratio;

        int lo = 0;
        int hi = 90;
        int m = 45;
        while (sinTable[m] != ratio && lo < hi) {
            if (lo + 1 != hi) {
                if (ratio < sinTable[m]) hi = m;
                else lo = m;
                m = (lo + hi) >> 1;
                continue;
            }
            m = (ratio - sinTable[lo] < sinTable[hi] - ratio) ? lo : hi;
            break;
        }

        if (dx >= 0) {
            if (dy >= 0) return m;
            return 360 - m;
        }
        if (dy >= 0) return 180 - m;
        return m + 180;
    }

    /**
     * The table has no exact match for most ratios, so the last probed index is returned, which
     * may be one degree off.
     */
    private static int atan2BinarySearch() {
        int lo = 0;
        int hi = 89;
        int mid = 44;
        while (lo + 1 < hi) {
            mid = (lo + hi) >> 1;
            if (tanRatio == atanTable[mid]) return mid;
            if (tanRatio < atanTable[mid]) hi = mid;
            else lo = mid;
        }
        return mid;
    }

    /**
     * Result is 0 to 359 degrees with y growing downward on screen. dx = dy gives ratio 256, which
     * the search finds at 45.
     */
    public static final int computeAngle(int dx, int dy) {
        if (dx == 0) {
            tanRatio = atanLimit + 1;
        } else {
            tanRatio = ((dy << 8) / dx);
        }
        if (tanRatio < 0) tanRatio = -tanRatio;

        if (tanRatio > atanLimit) {
            if (dy > 0) return 90;
            if (dy == 0) return 0;
            return 270;
        }

        if (dx > 0) {
            if (dy > 0) return atan2BinarySearch();
            if (dy == 0) return 0;
            return 360 - atan2BinarySearch();
        }

        if (dy > 0) return 180 - atan2BinarySearch();
        if (dy == 0) return 180;
        return 180 + atan2BinarySearch();
    }

    // ============================= LABELS AND TEAM DATA =========================

    static final void loadLabels() {
        // The fixed block holds team and player records; the name strings that follow it are read
        // by readResource, which recognises this path.
        dataBuffer = new byte[1408];
        shortLabels = new String[32];
        longLabels = new String[352];
        readResource(LABELS_PATH, dataBuffer);
        buildShortNames();
    }

    private static void buildShortNames() {
        for (int i = 0; i < 32; ++i)
            shortNames[i] = new String(dataBuffer, 32 + 10 * i + 3, 3);
    }

    /**
     * A team record is 10 bytes: home kit colours, away kit colours, tactic, two bytes passed on
     * to loadPlayerStats, and style flags holding four 2-bit fields stored inverted, so flags
     * 11100100 give grades S, A, B, C. Players 1 to 10 then get kit palettes, with identical shoe
     * and sock colours sharing one, numbered from 4 + 11 * nTeamIdx.
     */
    static final void loadTeam(int nTeamIdx, int team, int nKit) {
        int k = 32 + 10 * team;

        teamNames[nTeamIdx] = playerLabel(team, -5);

        // home kit bytes
        byte homeTeamKitColor0 = dataBuffer[k++];
        byte homeTeamKitColor1 = dataBuffer[k++];
        byte homeTeamKitColor2 = dataBuffer[k++];

        // away kit bytes
        byte awayTeamKitColor0 = dataBuffer[k++];
        byte awayTeamKitColor1 = dataBuffer[k++];
        byte awayTeamKitColor2 = dataBuffer[k++];

        if (nTeamIdx == 0) {
            homeTactic = dataBuffer[k];
            Match.homeTeam.setTactic(homeTactic);
        } else {
            awayTactic = dataBuffer[k];
            Match.awayTeam.setTactic(awayTactic);
        }
        k++;
        teamColor[nTeamIdx] = (byte) (nKit == 0 ? homeTeamKitColor0 : awayTeamKitColor0);

        short icons = readShort(dataBuffer, k);
        k += 2;

        loadPlayerStats(team, nTeamIdx, icons);

        byte flags = dataBuffer[k];
        styleGrades[nTeamIdx][0] = (byte) (3 - ((flags >> 6) & 3));
        styleGrades[nTeamIdx][1] = (byte) (3 - ((flags >> 4) & 3));
        styleGrades[nTeamIdx][2] = (byte) (3 - ((flags >> 2) & 3));
        styleGrades[nTeamIdx][3] = (byte) (3 - (flags & 3));
        byte nColorTableIndex = 0;
        byte[][] pal = new byte[11][2];
        for (int playerIdx = 1; playerIdx < 11; playerIdx++) {
            int begin = nTeamIdx * 88 + playerIdx * 8;
            // Shoes come from the top two bits of slot 7 plus 12 and socks from the next three
            // bits plus 15; sock value 4 means socks match the shoes.
            byte shoes = (byte) (((playerStats[begin + 7] >> 6) & 3) + 12);
            byte socks = (byte) (((playerStats[begin + 7] >> 3) & 7) + 15);
            if (socks - 15 == 4)
                socks = shoes;
            boolean bSkip = false;
            for (int playerIdx2 = 1; playerIdx2 < nColorTableIndex; playerIdx2++) {
                if (pal[playerIdx2][0] == socks && pal[playerIdx2][1] == shoes) {
                    bSkip = true;  // this palette is already built
                    // Slot 7 is overwritten with the palette id, so it no longer holds the raw
                    // colour bits once the team is loaded.
                    playerStats[begin + 7] = (byte) (4 + 11 * nTeamIdx + playerIdx2);
                    break;
                }
            }
            if (!bSkip) {
                pal[nColorTableIndex][0] = socks;
                pal[nColorTableIndex][1] = shoes;
                if (nKit == 0) {
                    Sprite.buildPalette(4 + 11 * nTeamIdx + nColorTableIndex, 11, homeTeamKitColor0, homeTeamKitColor1, homeTeamKitColor2, shoes, socks);
                } else {
                    Sprite.buildPalette(4 + 11 * nTeamIdx + nColorTableIndex, 11, awayTeamKitColor0, awayTeamKitColor1, awayTeamKitColor2, shoes, socks);
                }
                playerStats[begin + 7] = (byte) (4 + 11 * nTeamIdx + nColorTableIndex);
                ++nColorTableIndex;
            }
        }
    }

    // Builds the kit palette of a team for the kit selection screen
    public static final void buildKitPalette(int nTeamIdx, int team, int nKit) {
        // Builds preview palette 0 or 1 from the team's home or away colours, without shoe or sock
        // colours.
        int k = 32 + 10 * team;
        byte kitColor0 = dataBuffer[k++];
        byte kitColor1 = dataBuffer[k++];
        byte kitColor2 = dataBuffer[k++];

        byte awayTeamKitColor0 = dataBuffer[k++];
        byte awayTeamKitColor1 = dataBuffer[k++];
        byte awayTeamKitColor2 = dataBuffer[k];

        if (nKit == 0) {
            Sprite.buildPalette(nTeamIdx, 11, kitColor0, kitColor1, kitColor2, 0, 0);
            return;
        }
        Sprite.buildPalette(nTeamIdx, 11, awayTeamKitColor0, awayTeamKitColor1, awayTeamKitColor2, 0, 0);
    }

    /**
     * A player record is 3 bytes: byte 0's low bits go to slot 7, byte 1 holds four inverted 2-bit
     * grades for slots 0 to 3, and byte 2 two more for slots 5 and 6; slot 4 is not written here.
     */
    static final void loadPlayerStats(int team, int nTeamIdx, short icons) {
        for (int i = 0; i < 11; ++i) {
            int k0 = nTeamIdx * 88 + i * 8;
            int k1 = 352 + 3 * (team * 11 + i);
            playerNames[nTeamIdx][i] = playerLabel(team, i);
            playerStats[k0 + 7] = (byte) (dataBuffer[k1] & 3);
            k1++;
            short b = dataBuffer[k1];
            playerStats[k0 + 0] = (byte) (3 - (b & 3));
            playerStats[k0 + 1] = (byte) (3 - ((b >> 2) & 3));
            playerStats[k0 + 2] = (byte) (3 - ((b >> 4) & 3));
            playerStats[k0 + 3] = (byte) (3 - ((b >> 6) & 3));
            k1++;
            playerStats[k0 + 5] = (byte) (3 - (dataBuffer[k1] & 3));
            playerStats[k0 + 6] = (byte) (3 - ((dataBuffer[k1] >> 2) & 3));
        }
    }

    /**
     * Reads a resource into the buffer; the labels file also holds team and player names
     */
    public static final int readResource(String resourceName, byte[] buffer) {
        // Reads until the buffer is full or the stream ends and returns the bytes read, or -1 on
        // failure.
        try {
            DataInputStream in = new DataInputStream(resourceName.getClass().getResourceAsStream(resourceName));
            int count = 0;
            int n;
            while (count < buffer.length && (n = in.read(buffer, count, buffer.length - count)) > 0)
                count += n;
            if (resourceName.equals(LABELS_PATH)) {
                for (int i = 0; i < 32; ++i)
                    shortLabels[i] = in.readUTF();

                for (int i = 0; i < 352; ++i)
                    longLabels[i] = in.readUTF();
            }
            in.close();
            return count;
        } catch (Exception e) {
            return -1;
        }
    }

    // team name for -5, otherwise the player's name
    static final String playerLabel(int team, int player) {
        // Team names are indexed by team, player names by team * 11 + player.
        if (player == -5) {
            return shortLabels[team];
        }
        return longLabels[team * 11 + player];
    }

    // ======================== SOUNDS SECTION ==================
    static final void loadSounds() {
        // The sound file holds a little-endian count of offsets, the offset table and then the
        // sounds back to back; offsets serve only for lengths, so there is one sound fewer than
        // offsets. A failure leaves the sounds unset.
        byte[] header = new byte[4];
        String soundPath = "/ee.b";
        try {
            DataInputStream in = new DataInputStream(soundPath.getClass().getResourceAsStream(soundPath));
            in.readFully(header);
            int offsetCount = readIntLE(header, 0);
            soundCount = offsetCount - 1;
            sounds = new Sound[soundCount];
            int[] offsets = new int[offsetCount];
            byte[] table = new byte[4 * offsetCount];
            in.readFully(table);
            for (int i = 0; i < offsetCount; i++) {
                offsets[i] = readIntLE(table, 4 * i);
            }
            for (int i = 0; i < soundCount; i++) {
                int length = offsets[i + 1] - offsets[i];
                byte[] data = new byte[length];
                in.readFully(data, 0, length);
                sounds[i] = new Sound(data, 1);
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Ids above 11 are ignored; any sound playing is stopped first so only one plays at a time.
     */
    static final void playSound(int soundId) {
        if (soundOn && soundId <= 11) {
            stopSound();
            currentSound = sounds[soundId];
            currentSound.setGain(255);
            currentSound.play(1);
        }
    }

    static final void stopSound() {
        if (currentSound != null && currentSound.getState() == 0)
            currentSound.stop();
    }

    /**
     * Returns the first, second or third argument for variant 0, 1 or 2; pickBoolVariant does the
     * same for flags.
     */
    public static final int pickVariant(int arcade, int normal, int strict) {
        if (variant == 0) return arcade;
        if (variant == 2) return strict;
        return normal;
    }

    public static final boolean pickBoolVariant(boolean arcade, boolean normal, boolean strict) {
        if (variant == 0) return arcade;
        if (variant == 2) return strict;
        return normal;
    }

    // Key sequence # 4 1 7 on the main menu enables the debug menu
    private static void updateCheatCode() {
        // Any other game-key tap resets the sequence, and so does the first frame of the main
        // menu; once complete the cheat stays on and a banner is drawn on the menu.
        if (!cheatEnabled) {
            if (animFrame == 1) cheatStep = 0;
            if ((cheatStep == 0 && isKeyTapped(1024))
                    || (cheatStep == 1 && isKeyTapped(64))
                    || (cheatStep == 2 && isKeyTapped(128))
                    || (cheatStep == 3 && isKeyTapped(32))) {
                ++cheatStep;
            } else if (anyGameKey()) {
                cheatStep = 0;
            }
            if (cheatStep == 4) cheatEnabled = true;
        }
        if (cheatEnabled) {
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0xFFFFFF);
            graphics.drawString("Cheat mode enabled", 0, 0, 0);
        }
    }

    private static void updateDebugMenu() {
        // Works only in open play; star toggles the menu, 1 ends the match through advanceMatch
        // from phase 4, and 2 or 3 gives a goal to one team.
        if (Match.state != 0) return;
        if (isKeyTapped(2048)) {
            debugMenuOpen = !debugMenuOpen;
            if (!debugMenuOpen) hudDirty = true;
        }
        if (debugMenuOpen) {
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setColor(0xFFFFFF);
            graphics.drawString("*: back", 0, 0, 0);
            graphics.drawString("1: power cut", 0, 15, 0);
            graphics.drawString("2: forza milan", 0, 30, 0);
            graphics.drawString("3: qiao inter", 0, 45, 0);

            if (isKeyTapped(128)) {
                matchPhase = 4;
                advanceMatch();
                debugMenuOpen = false;
                hudDirty = true;
            } else if (isKeyTapped(1)) {
                Match.startSetPiece(1, 1, 0, 0);
                Match.teams[0].score++;
                Match.step = 3;
                debugMenuOpen = false;
                hudDirty = true;
            } else if (isKeyTapped(2)) {
                Match.startSetPiece(1, 0, 0, 0);
                Match.teams[1].score++;
                Match.step = 3;
                debugMenuOpen = false;
                hudDirty = true;
            }
        }
    }

    protected final void hideNotify() {
        // Held keys are cleared, and a running match is paused into menu 217 so the game does not
        // go on while hidden.
        hidden = true;
        keysDown = 0;
        if (screenState == 4) {
            setScreen(2);
            changeScreen(217);
            resumeRequested = true;
        }
    }

    protected final void showNotify() {
        hidden = false;
    }

    // ==================== SMS ==================

    public static final void loadSmsInfo() {
        // Reads the number and the text as UTF strings; when the file is missing both stay null
        // and sendSms returns false.
        try {
            String smsPath = "/sms.b";
            DataInputStream in = new DataInputStream(smsPath.getClass().getResourceAsStream(smsPath));
            smsNumber = in.readUTF();
            smsText = in.readUTF();
            in.close();
        } catch (Exception e) {
        }
    }

    // Returns true only when the message was sent; a failed send returns false
    public static final boolean sendSms() {
        // Blocks until the send completes, which is why screen 221 calls it on a separate thread;
        // null details also return false.
        if (smsText != null && smsNumber != null) {
            boolean sent = true;
            try {
                String addr = "sms://+" + smsNumber;
                MessageConnection smsconn = (MessageConnection) Connector.open(addr);
                TextMessage tmessage = (TextMessage) smsconn.newMessage("text");
                tmessage.setPayloadText(smsText);
                smsconn.send(tmessage);
                smsconn.close();
            } catch (Exception a) {
                sent = false;
            }
            return sent;
        }
        return false;
    }
}
