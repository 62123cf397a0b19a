/*
 * Runs the whole game on its own thread: run calls runApp, which sets up the canvas and record
 * store, shows the logo, splash and title, and then stays in runMainMenu until its exit entry is
 * chosen. The start entry goes through runOptionsMenu to runGame, which calls playLevel once per
 * stage. Each playLevel frame updates the timer, checks for game over, renders, calls tick, reads
 * controls, collects items, moves and spawns sprites, and then moves the camera. Nearly all game
 * state is static and shared by these methods: the player's position and the stateFlags bit set,
 * two fixed Sprite pools in which a name of "NULL" marks a free slot, the camera, and the timers.
 * Almost every waiting loop calls tick, which repaints and runs the pause menu; quitting from
 * there throws GameException, which unwinds to runGame or run.
 */
package Shadow;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class MainPRG extends Piglet implements Runnable {

    private Display display;
    public GameScreen canvas;
    static LanguageLines texts;
    Font font;
    TileMap tileMap;
    public Thread gameThread;
    Class appClass;
    public int launchCount;
    Runtime runtime;
    long startTime;
    long pauseTime;
    boolean running;
    long lastTime;
    int loadCounter;
    int errorCount;
    /**
     * Read by playSfx before every sound, toggled from the pause menu (key 3) and the main menu,
     * and stored as saveData[2].
     */
    static boolean soundEnabled = true;
    /**
     * When true, the main menu gains the texts.get(6) entry, which blinks and does nothing when
     * chosen, and a cleared stage shows texts.get(46) and ends the run instead of going on.
     */
    static boolean bonusEnabled = false;
    /**
     * Set per stage by loadStage, false only for stages 2, 4 and 5. It decides whether tile 16
     * counts in isSolidTile and isWallTile, and what collectItem leaves in a picked-up cell.
     */
    static boolean altTiles;
    public String[] menuItems;
    static int menuIndex = 0;
    static int menuCount = 0;
    static int defaultDelay = 40;
    /**
     * Font height, set in initGame; menus, the results screen and the soft-key labels space their
     * rows by it.
     */
    static int lineHeight;
    /** Y offset of drawn text. */
    static int textOffsetY = 0;
    static int countdown = 0;
    /**
     * Save record as digit values, one per byte: [0] is progressMain, [1] progressAlt, [2] sound
     * on when nonzero; the remaining bytes are read and written back unchanged.
     */
    byte[] saveData;
    /**
     * One row per digit 0 to 9 of the numbers image: x, y, width, height. Each x equals the
     * previous x plus its width, and drawDigits advances by the width column, so digits pack
     * without gaps.
     */
    static final short[][] digitRegions = {
        {0, 0, 5, 6},
        {5, 0, 4, 6},
        {9, 0, 5, 6},
        {14, 0, 5, 6},
        {19, 0, 5, 6},
        {24, 0, 5, 6},
        {29, 0, 5, 6},
        {34, 0, 4, 6},
        {38, 0, 5, 6},
        {43, 0, 5, 6}
    };
    /**
     * Eight frames of the second character's image, indexed by the frame drawPlayer picks: 0 to 3
     * walking (0 also standing), 4 throwing, 5 crouching or game over, 6 crouched throw, 7 in the
     * air.
     */
    static final short[][] kaedeRegions = {
        {0, 0, 19, 34},
        {19, 0, 19, 34},
        {38, 0, 17, 34},
        {55, 0, 18, 34},
        {73, 0, 27, 34},
        {100, 0, 21, 34},
        {121, 0, 28, 34},
        {149, 0, 19, 34}
    };
    /**
     * The same eight-frame layout for the first character's image; drawPlayer draws this one 2 px
     * lower.
     */
    static final short[][] musashiRegions = {
        {0, 0, 18, 34},
        {18, 0, 15, 34},
        {33, 0, 16, 34},
        {49, 0, 18, 34},
        {67, 0, 26, 34},
        {93, 0, 21, 34},
        {114, 0, 28, 34},
        {143, 0, 16, 34}
    };
    /**
     * Six skeleton frames: 0 to 2 for a skeleton with vx zero or positive, 3 to 5 for one whose vx
     * is negative.
     */
    static final short[][] skeletonRegions = {
        {0, 0, 22, 34},
        {22, 0, 16, 34},
        {38, 0, 20, 34},
        {58, 0, 22, 34},
        {80, 0, 16, 34},
        {96, 0, 20, 34}
    };
    /**
     * Chooses the second character: its player and shuriken images, 6 health instead of 10, three
     * times the ammo, and progressAlt instead of progressMain. Toggled in runOptionsMenu.
     */
    static boolean secondCharacter = false;
    /**
     * Set by finishVerilStage; it ends the playLevel loop and skips the results screen.
     */
    static boolean levelEnded;
    /**
     * Set when Murasaki's health reaches 0: updateSprites stops calling move on every sprite,
     * drawMurasaki blinks, and playLevel ends the run after a closing banner.
     */
    static boolean bossDefeated;
    /**
     * Time the current walk, jump, fall or game over began; handleControls measures walk distance
     * and the jump arc from it, and renderFrame the game-over fade.
     */
    static long stateTime;
    /**
     * Time of the last step, paired with moveFrameCount below; a jump within doubleTapMs of a
     * step, or fewer than five handleControls calls after it, keeps FLAG_WALKING.
     */
    static long lastMoveMs;
    /**
     * Number of handleControls calls since the last step; left and right reset it to 0.
     */
    static long moveFrameCount;
    /**
     * Time fire was pressed: the shuriken leaves just over 100 ms later and FLAG_THROWING clears
     * after 200 ms.
     */
    static long actionMs;
    /**
     * True from a fire press until the single shuriken of that press has been thrown.
     */
    static boolean throwPending;
    /**
     * While true, checkPlayerHit ignores every sprite and drawPlayer blinks; drawPlayer clears it
     * once more than 2000 ms have passed since lastHitMillis.
     */
    static boolean invulnerable;
    /**
     * Reward for rank A in showResults; the next playLevel turns it into about 20 s of
     * invulnerability.
     */
    static boolean shieldPending;
    static boolean resetFlag;
    static long lastHitMillis;
    static final int ROW_HEIGHT = 34;
    static final int TILE_SIZE = 16;
    static final int HALF_TILE = 8;
    static int playerX;
    static int playerY;
    static int jumpStartX;
    static int jumpStartY;
    static int prevPlayerX;
    static int prevPlayerY;
    /**
     * Bit set of the FLAG_ values; facing is kept apart. Assigning a single flag, as starting a
     * walk and game over do, drops every other bit.
     */
    static int stateFlags;
    /**
     * FACING_RIGHT (0) or FACING_LEFT (2); drawPlayer passes it with bit 0 set to drawSpriteFrame.
     */
    static int facing;
    static int health;
    static int maxHealth;
    /**
     * Current stage, 1 to 7. Stage 6 is the Veril fight with torch traps and flames; stage 7 has
     * the rising row from getRisingRowY and the Murasaki boss.
     */
    static int stage;
    static final int LAST_STAGE = 7;
    /**
     * Set by playIntro when the Veril entrance ends; only then can shurikens hurt Veril and the
     * torch cycle run.
     */
    static boolean verilActive;
    /**
     * Recomputed every frame while verilActive. It widens Veril's drawn frame, fills the trap
     * tiles and lets flames spawn.
     */
    static boolean torchOn;
    static long verilStartMs;
    static long lastFlameMs;
    static boolean verilDefeated;
    /**
     * Count of tile-21 pickups made by collectItem this stage, shown against killTotal on the
     * status bar and scored as a percentage in showResults.
     */
    static int kills;
    static int killTotal;
    /**
     * Shots left; throwShuriken does nothing at 0. Each pickup adds 50 with no cap at maxAmmo.
     */
    static int ammo;
    static int maxAmmo;
    /**
     * Shurikens that left the view without a hit, and shurikens thrown; showResults turns the pair
     * into the hit percentage.
     */
    static int missed;
    static int thrownCount;
    /**
     * When true, throwing does not use ammo and pickups add none. Set for stages 6 and 7 and by
     * rank B, cleared at game over and at the start of showResults.
     */
    static boolean infiniteAmmo;
    /**
     * Enemies whose health reached 0, compared in showResults against totalTargets, the count of
     * top-layer markers taken in playLevel before any spawn.
     */
    static int enemiesKilled;
    static int totalTargets;
    /**
     * Continues left; runGame starts with 1 and rank S adds one.
     */
    static int continues;
    /**
     * Start of the stage clock. secondsLeft is timeBudget minus whole seconds since timerBase, so
     * moving timerBase forward adds time.
     */
    static long timerBase;
    static long timeBudget;
    /**
     * Seconds from rank C (150) or D (50), added to the next stage's timeBudget by setupStage and
     * cleared at game over.
     */
    static int bonusTime;
    static int secondsLeft;
    /**
     * Percent handed to drawLoading; setLoadProgress sets it back to -1 right after each drawing.
     */
    static int loadProgress = -1;
    static int loopCount = 0;
    static int unusedCounter = 0;
    /**
     * Highest round unlocked for the second and the first character, 1 to 4; loaded from and saved
     * to saveData, raised by finishVerilStage and capped at 4 in runGame.
     */
    static int progressAlt;
    static int progressMain;
    /**
     * Round chosen in runOptionsMenu, 1 to 4. It sets skeleton health (round + 3) and Veril health
     * (30 * round), picks the player palette, and finishVerilStage raises it.
     */
    static int round;
    /**
     * World pixel position of the view's top-left corner; updateCamera eases it toward the player.
     */
    static int cameraX = 0;
    static int cameraY = 100;
    static final int MAX_SPRITES = 100;
    static final int MAX_SHURIKENS = 4;
    /**
     * Fixed enemy pool filled by spawnSprite into the first slot named "NULL"; with all 100 slots
     * in use, further spawns are dropped.
     */
    static Sprite[] sprites = new Sprite[MAX_SPRITES];
    /**
     * Fixed pool of four shurikens; with all four in flight, a throw does nothing and costs no
     * ammo.
     */
    static Sprite[] shurikens = new Sprite[MAX_SHURIKENS];
    static int spriteCursor = 0;
    static int dialogIndex = 0;
    /**
     * redrawNeeded asks drawHud for the full status frame, hudDirty only for the changing numbers;
     * drawHud clears both.
     */
    static boolean redrawNeeded = true;
    static boolean hudDirty = false;
    static final int TARGET_FPS = 60;
    static final int TILE_BLOCK = 64;
    static final int JUMP_MS = 800;
    /** Maximum delay between a step and a jump for the jump to carry the player forward. */
    static int doubleTapMs;
    static final int SHOT_INTERVAL_MS = 200;
    static final int INVULN_MS = 2000;
    static final int TRAIL_INTERVAL_MS = 200;
    static final int DIALOG_MS = 3000;
    static final int SPLIT_MS = 20;
    static final int ROW_GAP = 20;
    static final int SPRITE_HEIGHT = 34;
    static final int TEXT_MARGIN = 10;
    static final int ICON_SIZE = 15;
    static final int SPLIT_HALF = 50;
    static final int WALK_FRAMES = 4;
    static final int HUD_ROW = 25;
    static final int MENU_SPACING = 5;
    static final int WINDOW_SIZE = 80;
    static final int ARROW_Y = 90;
    static final int NUDGE_PX = 20;
    /**
     * Tile where the Murasaki marker was found; updateSprites stops Murasaki when it crosses that
     * column's pixel x.
     */
    static int bossTileX;
    static int bossTileY;
    static final int HAND_WIDTH = 92;
    static final int HAND_HEIGHT = 70;
    static int handLOffset;
    static int handROffset;
    /**
     * Set when the stage 7 boss marker fires; it stops SkeletonC spawns and turns off the
     * rising-row camera cap and loss rule.
     */
    static boolean bossSpawned;
    static final int RADAR_H = 30;
    static final int CELL_SIZE = 16;
    static final int SHURIKEN_W = 24;
    static final int FLAME_MS = 1500;
    static final int WINDOW_W = 96;
    static final int WINDOW_H = 128;
    /**
     * Last four positions from recordTrail, oldest at index 0 and newest at index 3.
     */
    static int[] trailX = new int[4];
    static int[] trailY = new int[4];
    static long lastTrailMillis;
    static final int FLAG_NONE = 0;
    static final int FACING_LEFT = 2;
    static final int FACING_RIGHT = 0;
    static final int FLAG_WALKING = 16;
    static final int FLAG_JUMPING = 32;
    static final int FLAG_CROUCH = 64;
    static final int FLAG_THROWING = 128;
    static final int FLAG_SLIDE = 256;
    static final int FLAG_LOCKED = 512;
    static final int FLAG_FALLING = 1024;
    static final int FLAG_GAME_OVER = 2048;
    static final int SFX_NONE = 0;
    static final int SFX_START = 1;
    static final int TEXT_VERIL_INTRO = 47;
    static final int ACTION_LEFT = 1;
    static final int ACTION_RIGHT = 2;
    static final int ACTION_UP = 3;
    static final int ACTION_DOWN = 4;
    static final int ACTION_FIRE = 5;
    static final int ACTION_BACK = 6;
    static final int ACTION_MENU = 7;
    static final int ACTION_PAUSE = 8;
    static int frameCount;
    static final int BOB_MENU_CENTER = 1;
    static final int BOB_MENU_UP = 2;
    static final int BOB_MENU_DOWN = 3;
    static final int BOB_MENU_CURSOR = 4;
    static final int BOB_MESSAGE_BOX = 5;
    static final int BOB_ARROWS = 7;
    static final int BOB_TITLE = 8;
    static final int BOB_STATUS = 15;
    static final int BOB_STATUS_UP = 16;
    static final int BOB_CHARA = 22;
    static final int BOB_PLAYER = 30;
    static final int BOB_SHURIKEN = 31;
    static final int BOB_WINDOW = 34;
    static final int BOB_MURASAKI = 35;
    static final int BOB_HAND = 40;
    static final int BOB_SKELETON = 41;
    static final int BOB_VERIL = 43;
    static final int BOB_FLAME = 49;
    static final int BOB_GRASS_FAST = 50;
    static final int BOB_GRASS_SLOW = 51;
    static final int BOB_NUMBERS = 55;
    static final int BOB_TILESET = 56;
    static final int BOB_BACKDROP = 90;
    /** Pixel offset of the tile map's origin on the screen. */
    int mapOffsetX;
    /** Pixel offset of the tile map's origin on the screen. */
    int mapOffsetY;
    /** Text of the dialog currently on-screen. */
    String text;
    /** Center anchor position of the dialog on the X-axis. */
    int textX;
    /** Center anchor position of the dialog on the Y-axis. */
    int textY;
    /** Number of milliseconds since the beginning of the dialog sliding in. */
    int elapsed;
    /** Duration of the sliding in/out motion, in millisecond. */
    int textDuration;
    /**
     * Rebuilt with the same six string settings before every VservManager call.
     */
    static Hashtable configHashTable;
    /**Controls the first time instance of the startApp().*/
    static boolean isStartInstanceRunning;

    /**
     * Body of gameThread. A GameException escaping runApp ends the MIDlet through
     * destroyApp(true).
     */
    public void run() {
        try {
            runApp();
        } catch (GameException e) {
            destroyApp(true);
        }
    }

    /**
     * Puts the game canvas on the display.
     */
    public void startMainApp() {
        display.setCurrent(canvas);
    }

    /**
     * Pauses the canvas before reporting the paused state to the platform.
     */
    public void pauseMainApp() {
        canvas.pauseGame();
        notifyPaused();
    }

    /**
     * Builds the settings table and shows the VservManager end screen; the unconditional flag is
     * not read here.
     */
    public void destroyMainApp(boolean unconditional) {
        configHashTable = new Hashtable();
        configHashTable.put("appId", "YOUR_VSERV_APP_ID");
        configHashTable.put("cancelLabel", "Quit");
        configHashTable.put("fetchDataMessage", "Loading");
        configHashTable.put("adTitle", "Spcl Offer");
        configHashTable.put("viewMandatory", "false");
        configHashTable.put("skipLabel", "Cancel");
        VservManager vservManager = new VservManager(this, configHashTable);
        vservManager.showAtEnd();
    }

    public static void reset() {
    }

    /**
     * Same settings and the same showAtEnd call as destroyMainApp.
     */
    public void showVservAd() {
        configHashTable = new Hashtable();
        configHashTable.put("appId", "YOUR_VSERV_APP_ID");
        configHashTable.put("cancelLabel", "Quit");
        configHashTable.put("fetchDataMessage", "Loading");
        configHashTable.put("adTitle", "Spcl Offer");
        configHashTable.put("viewMandatory", "false");
        configHashTable.put("skipLabel", "Cancel");
        VservManager vservManager = new VservManager(this, configHashTable);
        vservManager.showAtEnd();
    }

    /**
     * Sounds play only while soundEnabled is set; runMainMenu passes -1 loops for the title music.
     */
    public void playSfx(int soundId, int loops, int volume) {
        if (soundEnabled) {
            canvas.playSoundAt(soundId, loops, volume);
        }
    }

    /**
     * Leaves in-game drawing before a menu, message or banner screen; resumeGame undoes it. With
     * back true, as from the pause menu, it also resumes the canvas and sets textOnly so that only
     * the star key pauses. Outside stage 6 the canvas is initialised again.
     */
    public void leaveGame(boolean back) {
        if (back) {
            canvas.resumeGame();
            canvas.textOnly = true;
        }
        tileMap.clearBuffer();
        if (stage != LAST_STAGE - 1) {
            canvas.init(false, this);
        }
        redrawNeeded = true;
    }

    /**
     * With back true it reverses leaveGame's changes, clearing textOnly and calling
     * canvas.pauseGame, which handleInput follows with canvas.resumeGame. Outside stage 6 it
     * releases the canvas and rebuilds the tile buffer; in stage 6 it only initialises the canvas
     * when its graphics are gone.
     */
    public void resumeGame(boolean back) {
        if (back) {
            canvas.textOnly = false;
            canvas.pauseGame();
        }
        if (stage != LAST_STAGE - 1) {
            canvas.release();
            tileMap.createBuffer(0, 4, 2);
        } else if (canvas.graphics == null) {
            canvas.init(false, this);
        }
        redrawNeeded = true;
    }

    /**
     * Limits the map's screen offset with a 4 px margin: the left or top edge may sit at most 4 px
     * in from the screen edge, and the right or bottom edge must come within 4 px of the far edge.
     * The far-edge test runs second and wins when the map is smaller than the screen: a 64 px wide
     * map on a 176 px screen ends at offset 176 - 64 - 4 = 108, whatever the first test chose.
     */
    private void clampCamera(int mapPixelWidth, int mapPixelHeight) {
        int margin = 4;
        if (mapOffsetX > margin) {
            mapOffsetX = margin;
        }
        if (mapOffsetX + mapPixelWidth < canvas.screenWidth - margin) {
            mapOffsetX = canvas.screenWidth - mapPixelWidth - margin;
        }
        if (mapOffsetY > margin) {
            mapOffsetY = margin;
        }
        if (mapOffsetY + mapPixelHeight < canvas.screenHeight - margin) {
            mapOffsetY = canvas.screenHeight - mapPixelHeight - margin;
        }
    }

    /**
     * Map overview in which each tile becomes scale × scale px; scale is the larger of the two fit
     * ratios, at least 1. Unexplored cells are grey, walls and solids black, and the player dot
     * blinks. A map larger than the screen scrolls 5 * scale px per key press; fire or back
     * leaves.
     */
    private void runRadarView() throws GameException {
        int scale = canvas.max(canvas.screenWidth / tileMap.mapWidth, canvas.screenHeight / tileMap.mapHeight);
        if (scale < 1) {
            scale = 1;
        }
        int mapW = tileMap.mapWidth * scale;
        int mapH = tileMap.mapHeight * scale;
        // Scroll step per key press; the player marker itself is always drawn 5 × 5 px.
        int dotSize = 5 * scale;
        // A map that fits is placed around the screen center; a larger one is placed so the
        // player's cell sits at the center. clampCamera then applies its margins.
        if (mapW <= canvas.screenWidth && mapH <= canvas.screenHeight) {
            mapOffsetX = canvas.centerX - mapW / 2;
            mapOffsetY = canvas.centerY - mapH / 2;
        } else {
            mapOffsetX = canvas.centerX - playerX / TILE_SIZE * scale;
            mapOffsetY = canvas.centerY - playerY / TILE_SIZE * scale;
        }
        clampCamera(mapW, mapH);
        // Start time used only for the blinking marker.
        long startMs = canvas.getGameTime();
        boolean redraw = true;
        do {
            // The map is repainted only on entry and after a scroll; between repaints only the
            // marker is redrawn over it.
            if (redraw) {
                canvas.fillRectGray(0, 0, canvas.screenWidth, canvas.screenHeight, 64);
                canvas.fillRectGray(mapOffsetX, mapOffsetY, mapW, mapH, 255);
                for (int col = 0; col < tileMap.mapWidth; col++) {
                    for (int row = 0; row < tileMap.mapHeight; row++) {
                        // seen holds one entry per 2 × 2 block of tiles.
                        if (tileMap.seen[col / 2][row / 2] == 0) {
                            canvas.fillRectGray(col * scale + mapOffsetX,
                                    row * scale + mapOffsetY, scale, scale, 128);
                        } else {
                            byte tile = tileMap.tiles[0][col][row];
                            if (isWallTile(tile) || isSolidTile(tile)) {
                                canvas.fillRectGray(col * scale + mapOffsetX, row * scale +
                                        mapOffsetY, scale, scale, 0);
                            }
                        }
                    }
                }
                redraw = false;
            }
            long elapsedMs = canvas.getGameTime() - startMs;
            // Gray level of the marker is the absolute sine times 2, with the angle advancing one
            // degree per 10 ms, so the marker fades in and out every 1.8 s.
            int blink = canvas.abs(canvas.sine((int) (elapsedMs / 10L % 360L))) * 2;
            canvas.setGray(blink);
            canvas.graphics.fillRect(playerX / TILE_SIZE * scale + mapOffsetX - 2,
                    playerY / TILE_SIZE * scale + mapOffsetY - 2, 5, 5);
            // tick repaints and runs the pause menu; a quit chosen there throws out of this view.
            tick();
            // Scrolling is allowed only along an axis on which the scaled map is larger than the
            // screen.
            if (mapW > canvas.screenWidth) {
                if (isKeyPressed(ACTION_LEFT, true)) {
                    mapOffsetX += dotSize;
                    redraw = true;
                }
                if (isKeyPressed(ACTION_RIGHT, true)) {
                    mapOffsetX -= dotSize;
                    redraw = true;
                }
            }
            if (mapH > canvas.screenHeight) {
                if (isKeyPressed(ACTION_UP, true)) {
                    mapOffsetY += dotSize;
                    redraw = true;
                }
                if (isKeyPressed(ACTION_DOWN, true)) {
                    mapOffsetY -= dotSize;
                    redraw = true;
                }
            }
            clampCamera(mapW, mapH);
        } while (!isKeyPressed(ACTION_FIRE, true) && !isKeyPressed(ACTION_BACK, true));
        canvas.setGray(0);
    }

    /**
     * Runs inside every tick. Star always toggles pause; the two soft keys do too unless textOnly
     * is set. While paused in game, 1 shows help and 2 the radar view, each wrapped in
     * leaveGame(true) and resumeGame(true); 3 toggles sound when extendedMenu is on; pound resumes
     * the canvas and throws GameException, ending the run. Each handled key is cleared first so
     * one press acts once. Returns whether the canvas is still paused.
     */
    private boolean handleInput() throws GameException {
        if (canvas.isKeyHeld(Canvas.KEY_STAR) ||
                (!canvas.textOnly && (isBackPressed() || isFirePressed()))) {
            canvas.setKeyState(Canvas.KEY_STAR, false);
            if (canvas.paused) {
                canvas.resumeGame();
            } else {
                canvas.pauseGame();
            }
        }
        // Menu keys are read only in game; while paused on a text screen only star has an effect.
        if (canvas.paused && !canvas.textOnly) {
            if (canvas.isKeyHeld(Canvas.KEY_NUM1)) {
                canvas.setKeyState(Canvas.KEY_NUM1, false);
                leaveGame(true);
                showHelp();
                resumeGame(true);
                // resumeGame(true) paused the canvas again, so it is resumed here to leave the
                // pause menu.
                canvas.resumeGame();
            }
            if (canvas.isKeyHeld(Canvas.KEY_NUM2)) {
                canvas.setKeyState(Canvas.KEY_NUM2, false);
                leaveGame(true);
                runRadarView();
                resumeGame(true);
                canvas.resumeGame();
            }
            if (canvas.isKeyHeld(Canvas.KEY_NUM3) && GameScreen.extendedMenu) {
                canvas.setKeyState(Canvas.KEY_NUM3, false);
                soundEnabled = !soundEnabled;
                tick();
            }
            if (canvas.isKeyHeld(Canvas.KEY_POUND)) {
                canvas.setKeyState(Canvas.KEY_POUND, false);
                canvas.resumeGame();
                throw new GameException();
            }
        }
        return canvas.paused;
    }

    /**
     * Stores whether the pause menu is offered, runs handleInput if so, and repaints the given
     * region. When the game is paused with the menu on, it then blocks, polling handleInput every
     * 100 ms until the pause ends, and afterwards clears all keys and sets redrawNeeded so the
     * next frame repaints the whole status bar.
     */
    public void updateFrame(int x, int y, int width, int height, boolean showPauseMenu)
            throws GameException {
        canvas.showPauseMenu = showPauseMenu;
        if (canvas.showPauseMenu) {
            handleInput();
        }
        canvas.repaintRegion(x, y, width, height);
        if (!canvas.paused || !canvas.showPauseMenu) {
            return;
        }
        while (handleInput()) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
        canvas.clearKeys();
        redrawNeeded = true;
    }

    /**
     * Repaints the whole screen with the pause menu enabled; the waiting loops call it once per
     * pass.
     */
    public void tick() throws GameException {
        updateFrame(0, 0, canvas.screenWidth, canvas.screenHeight, true);
    }

    /**
     * Maps an action to game-action states or number keys: 4, 6, 2 and 8 for the directions, 5 for
     * fire, 7 for back. Fire and back also accept key codes -21 and -20 on small screens, and
     * pause accepts only key code -12 on other screens. With consume true a hit clears every held
     * key, not only this one, so later checks in the same pass see no keys.
     */
    private boolean isKeyPressed(int action, boolean consume) {
        boolean pressed = false;
        if (action == ACTION_LEFT) {
            if (canvas.gameActionHeld[Canvas.LEFT] || canvas.isKeyHeld(Canvas.KEY_NUM4)) {
                pressed = true;
            }
        }
        if (action == ACTION_RIGHT) {
            if (canvas.gameActionHeld[Canvas.RIGHT] || canvas.isKeyHeld(Canvas.KEY_NUM6)) {
                pressed = true;
            }
        }
        if (action == ACTION_UP) {
            if (canvas.gameActionHeld[Canvas.UP] || canvas.isKeyHeld(Canvas.KEY_NUM2)) {
                pressed = true;
            }
        }
        if (action == ACTION_DOWN) {
            if (canvas.gameActionHeld[Canvas.DOWN] || canvas.isKeyHeld(Canvas.KEY_NUM8)) {
                pressed = true;
            }
        }
        if (action == ACTION_FIRE) {
            if (canvas.gameActionHeld[Canvas.FIRE] || (
                canvas.isKeyHeld(Canvas.KEY_NUM5) || (canvas.isKeyHeld(-21) && GameScreen.smallScreen))) {
                pressed = true;
            }
        }
        if (action == ACTION_BACK) {
            if (canvas.gameActionHeld[Canvas.GAME_A] || (
                canvas.isKeyHeld(Canvas.KEY_NUM7) || (canvas.isKeyHeld(-20) && GameScreen.smallScreen))) {
                pressed = true;
            }
        }
        if (action == ACTION_PAUSE) {
            if (canvas.isKeyHeld(-12) && !GameScreen.smallScreen) {
                pressed = true;
            }
        }
        if (pressed && consume) {
            canvas.clearKeys();
        }
        return pressed;
    }

    /**
     * Draws the loading screen for loadProgress percent: a partly revealed title image when it is
     * loaded, otherwise a bar with a label.
     */
    void drawLoading() {
        int percent = loadProgress;
        // Nothing is drawn before the canvas has graphics.
        if (canvas.graphics == null) {
            return;
        }
        canvas.clearScreen();
        canvas.setGray(0);
        canvas.graphics.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
        if (canvas.bobs[BOB_TITLE] != null) {
            int x = canvas.centerX - canvas.bobs[BOB_TITLE].getWidth() / 2;
            int y = canvas.centerY - 35;
            // Clip height is percent of the title's height: 50 % of a 40 px title shows its top 20
            // rows.
            canvas.graphics.setClip(0, y, canvas.screenWidth,
                    canvas.bobs[BOB_TITLE].getHeight() * percent / 100);
            canvas.drawBob(BOB_TITLE, x, y, 0);
            canvas.resetClip();
        } else {
            int x = canvas.centerX - 47;
            int y = canvas.centerY - 10;
            canvas.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                    Font.STYLE_PLAIN, Font.SIZE_SMALL));
            canvas.setGray(255);
            canvas.graphics.fillRect(x, y, 93, 21);
            canvas.graphics.setColor(255, 0, 0);
            // Red fill grows with percent: 40 % gives 40 * 93 / 100 = 37 px of the 93 px bar.
            canvas.graphics.fillRect(x, y, percent * 93 / 100, 21);
            canvas.setGray(0);
            canvas.graphics.drawRect(x + 1, y + 1, 90, 18);
            String label = texts.get(14);
            // A lookup result of "NULL" is replaced by a fixed label.
            if (label.equals("NULL")) {
                label = "Please Wait";
            }
            canvas.graphics.drawString(label, canvas.centerX, y + 4, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws and repaints the loading screen at once, then sets loadProgress back to -1; the
     * loaders call it between resources.
     */
    void setLoadProgress(int percent) {
        loadProgress = percent;
        if (canvas.graphics != null) {
            drawLoading();
        }
        canvas.repaintRegion(0, 0, canvas.screenWidth, canvas.screenHeight);
        loadProgress = -1;
    }

    /**
     * Builds frameCount - 1 recoloured copies of the backdrop at BOB_BACKDROP + step, each with 16
     * grey palette entries. Entry k / 3 gets k * 3 + step * 250 / frameCount, capped at 255. With
     * frameCount 3, step 1 gives 83 for k = 0 and 218 for k = 45; step 2 gives 166 and 255.
     */
    private void fadeInBackdrop(String resPath) throws GameException {
        canvas.loadBob(BOB_BACKDROP, resPath);
        byte[] paletteValues = new byte[48];
        for (int step = 1; step < frameCount; step++) {
            for (int k = 0; k < 48; k += 3) {
                int value = k * 3 + step * 250 / frameCount;
                if (value > 255) {
                    value = 255;
                }
                byte b = (byte) value;
                paletteValues[k + 2] = b;
                paletteValues[k + 1] = b;
                paletteValues[k] = b;
            }
            canvas.loadPaletteBob(BOB_BACKDROP + step, resPath, paletteValues);
        }
        paletteValues = null;
    }

    /**
     * Loads the title, menu and message images and the title music, moving the loading screen from
     * 20 to 80 %. runGame passes false when a run ends, so the character picture is not reloaded
     * then.
     */
    private void loadTitleAssets(boolean includeChara) throws GameException {
        canvas.loadBob(BOB_TITLE, "/pics/title_screen.png");
        setLoadProgress(20);
        fadeInBackdrop("/pics/title_screen_backdrop.png");
        canvas.loadSoundFile(SFX_START, "/sound/start");
        setLoadProgress(30);
        canvas.loadBob(BOB_MESSAGE_BOX, "/pics/info_message.png");
        setLoadProgress(40);
        if (includeChara) {
            canvas.loadBob(BOB_CHARA, "/pics/chara_full.png");
        }
        setLoadProgress(60);
        canvas.loadBob(BOB_MENU_CURSOR, "/pics/shuriken1.png");
        setLoadProgress(80);
        canvas.loadBob(BOB_MENU_CENTER, "/pics/menu_center.png");
        canvas.loadBob(BOB_MENU_UP, "/pics/menu_up.png");
        canvas.loadBob(BOB_MENU_DOWN, "/pics/menu_down.png");
        canvas.loadBob(BOB_ARROWS, "/pics/double_arrow.png");
    }

    /**
     * Frees every image slot and the title music; runGame calls it before loading the game assets,
     * and runApp at exit.
     */
    private void unloadAssets() {
        for (int i = 0; i < canvas.bobs.length; i++) {
            canvas.freeBob(i);
        }
        canvas.releaseSound(SFX_START);
        System.gc();
    }

    /**
     * Loads the player image for the chosen character. Round 1 uses the file's own colours; later
     * rounds load a recoloured copy through loadPaletteBob with a 48-byte table of 16 three-byte
     * colours, filled from a base set, then round-specific bytes for rounds 2 to 4, then
     * character-specific bytes, later writes replacing earlier ones.
     */
    private void loadCharacterSprite() {
        byte[] paletteValues = new byte[48];
        String path;
        if (secondCharacter) {
            path = "/pics/kaede.png";
        } else {
            path = "/pics/musashi.png";
        }
        if (round == 1) {
            canvas.loadBob(BOB_PLAYER, path);
        } else {
            paletteValues[0] = 0;
            paletteValues[5] = 0;
            paletteValues[6] = 16;
            paletteValues[7] = -1;
            paletteValues[8] = 16;
            paletteValues[33] = -1;
            paletteValues[34] = -1;
            paletteValues[35] = -1;
            paletteValues[36] = -1;
            paletteValues[37] = -1;
            paletteValues[38] = -1;
            paletteValues[39] = -1;
            paletteValues[40] = -1;
            paletteValues[41] = -1;
            paletteValues[42] = -1;
            paletteValues[43] = -1;
            paletteValues[44] = -1;
            paletteValues[45] = -1;
            paletteValues[46] = -1;
            paletteValues[47] = -1;
            if (round == 2) {
                paletteValues[9] = -101;
                paletteValues[10] = 37;
                paletteValues[11] = 107;
                paletteValues[12] = -112;
                paletteValues[13] = 92;
                paletteValues[14] = 24;
                paletteValues[15] = -43;
                paletteValues[16] = 97;
                paletteValues[17] = -85;
                paletteValues[18] = -48;
                paletteValues[19] = -121;
                paletteValues[20] = 40;
                paletteValues[21] = -10;
                paletteValues[22] = -50;
                paletteValues[23] = -28;
                paletteValues[24] = -20;
                paletteValues[25] = -71;
                paletteValues[26] = 118;
                paletteValues[27] = -9;
                paletteValues[28] = 115;
                paletteValues[29] = 66;
                paletteValues[30] = -1;
                paletteValues[31] = -50;
                paletteValues[32] = -124;
            }
            if (round == 3) {
                paletteValues[9] = 50;
                paletteValues[10] = -126;
                paletteValues[11] = 88;
                paletteValues[12] = 96;
                paletteValues[13] = 96;
                paletteValues[14] = 96;
                paletteValues[15] = 84;
                paletteValues[16] = -66;
                paletteValues[17] = -120;
                paletteValues[18] = -102;
                paletteValues[19] = -104;
                paletteValues[20] = -104;
                paletteValues[21] = -94;
                paletteValues[22] = -34;
                paletteValues[23] = -64;
                paletteValues[24] = -53;
                paletteValues[25] = -55;
                paletteValues[26] = -55;
                paletteValues[27] = -111;
                paletteValues[28] = 47;
                paletteValues[29] = 9;
                paletteValues[30] = -58;
                paletteValues[31] = -128;
                paletteValues[32] = 18;
            }
            if (round == 4) {
                paletteValues[9] = -101;
                paletteValues[10] = -110;
                paletteValues[11] = 1;
                paletteValues[12] = 57;
                paletteValues[13] = 57;
                paletteValues[14] = 57;
                paletteValues[15] = -40;
                paletteValues[16] = -58;
                paletteValues[17] = 0;
                paletteValues[18] = 92;
                paletteValues[19] = 92;
                paletteValues[20] = 92;
                paletteValues[21] = -1;
                paletteValues[22] = -10;
                paletteValues[23] = 95;
                paletteValues[24] = 126;
                paletteValues[25] = 126;
                paletteValues[26] = 126;
                paletteValues[27] = -9;
                paletteValues[28] = -109;
                paletteValues[29] = 107;
                paletteValues[30] = -2;
                paletteValues[31] = -28;
                paletteValues[32] = -70;
            }
            if (secondCharacter) {
                paletteValues[3] = 0;
                paletteValues[4] = 33;
                paletteValues[5] = 33;
            } else {
                paletteValues[3] = 114;
                paletteValues[4] = 33;
                paletteValues[5] = 92;
                paletteValues[9] = 33;
                paletteValues[10] = 107;
                paletteValues[11] = -108;
                paletteValues[15] = 107;
                paletteValues[16] = -75;
                paletteValues[17] = -34;
                paletteValues[21] = -75;
                paletteValues[22] = -1;
                paletteValues[23] = -1;
            }
            canvas.loadPaletteBob(BOB_PLAYER, path, paletteValues);
        }
        paletteValues = null;
        System.gc();
    }

    /**
     * Loads the in-game sounds and the status, numbers, player, message and shuriken images. The
     * sound ids match the playSfx calls elsewhere: 2 at stage start, 3 for results, 4 when the run
     * is lost, 5 for an enemy killed, 6 for the player hit, 7 for a pickup.
     */
    private void loadGameAssets() throws GameException {
        canvas.loadSoundFile(2, "/sound/levelstart");
        canvas.loadSoundFile(3, "/sound/levelend");
        canvas.loadSoundFile(4, "/sound/endgame");
        canvas.loadSoundFile(5, "/sound/enemy_death");
        canvas.loadSoundFile(6, "/sound/chara_hit");
        canvas.loadSoundFile(7, "/sound/secret");
        setLoadProgress(10);
        canvas.loadBob(BOB_STATUS, "/pics/status_screen.png");
        canvas.loadBob(BOB_STATUS_UP, "/pics/status_screen_up.png");
        canvas.loadBob(BOB_NUMBERS, "/pics/numbers.png");
        setLoadProgress(20);
        loadCharacterSprite();
        canvas.loadBob(BOB_MESSAGE_BOX, "/pics/info_message.png");
        if (secondCharacter) {
            canvas.loadBob(BOB_SHURIKEN, "/pics/shuriken2.png");
        } else {
            canvas.loadBob(BOB_SHURIKEN, "/pics/shuriken1.png");
        }
        setLoadProgress(50);
    }

    /**
     * Disposes the tile map and frees every image slot; runGame calls it when a run ends, before
     * saving.
     */
    private void releaseAssets() {
        if (tileMap != null) {
            tileMap.dispose();
            tileMap = null;
        }
        for (int i = 0; i < canvas.bobs.length; i++) {
            canvas.freeBob(i);
        }
        System.gc();
    }

    /**
     * Order matters: the sine table is built before anything animates, and canvas.init runs before
     * graphics and its font are read.
     */
    private void initGame() throws GameException {
        runtime = Runtime.getRuntime();
        canvas.buildSineTable();
        canvas.init(true, this);
        canvas.loadResourceIndex("/images");
        font = canvas.graphics.getFont();
        canvas.clearScreen();
        // The play area is the full width and all but the bottom 35 px, which the status bar uses;
        // every world-to-screen conversion adds clipLeft and clipTop.
        canvas.clipLeft = 0;
        canvas.clipTop = 0;
        canvas.clipRight = canvas.screenWidth;
        canvas.clipBottom = canvas.screenHeight - 35;
        doubleTapMs = 500;
        // Three backdrop brightness levels: fadeInBackdrop makes two recoloured copies in the
        // slots after BOB_BACKDROP.
        frameCount = 3;
        lineHeight = canvas.graphics.getFont().getHeight();
        loadTitleAssets(true);
        setLoadProgress(95);
        // Both Sprite pools are filled once here and only reset between stages, so their slots are
        // never null afterwards.
        for (int i = 0; i < MAX_SPRITES; i++) {
            sprites[i] = new Sprite(canvas.getGameTime());
        }
        for (int i = 0; i < MAX_SHURIKENS; i++) {
            shurikens[i] = new Sprite(canvas.getGameTime());
        }
    }

    /**
     * World to screen: cameraX 100, clipLeft 0 and worldX 150 give 50.
     */
    int toScreenX(int worldX) {
        return worldX +
                canvas.clipLeft - cameraX;
    }

    int toScreenY(int worldY) {
        return worldY + canvas.clipTop - cameraY;
    }

    /**
     * True only when the sprite's whole box lies inside the play area: a Skeleton (box -10 to 10)
     * whose x is 5 px right of the view's left edge has its left side at -5, so it is neither
     * drawn nor able to touch the player.
     */
    private boolean isOnScreen(Sprite s) {
        int right = s.x + s.boundRight - cameraX;
        int left = s.x + s.boundLeft - cameraX;
        int bottom = s.y + s.boundBottom - cameraY;
        int top = s.y + s.boundTop - cameraY;
        return left >= 0 && top >= 0 &&
                right <= canvas.clipRight - canvas.clipLeft &&
                bottom <= canvas.clipBottom - canvas.clipTop;
    }

    /**
     * Veril's frame is 49 px tall. With the torch off it shows image columns 0 to 14; with the
     * torch on, columns 15 to 33, plus an extra 15 × 11 px piece under the frame cut from higher
     * up in the image.
     */
    private void drawVerilFrame(int bobId, int x, int y) {
        int offset;
        int width;
        if (torchOn) {
            offset = -15;
            width = 19;
        } else {
            offset = 0;
            width = 15;
        }
        canvas.graphics.setClip(x, y, width, 49);
        canvas.drawBob(bobId, x + offset, y, 1);
        if (!torchOn) {
            return;
        }
        canvas.graphics.setClip(x, y + 49, 15, 11);
        canvas.drawBob(bobId, x + 4, y + 11, 1);
    }

    private void drawVeril(Sprite s) {
        drawVerilFrame(s.bobId, toScreenX(s.x) - 7, toScreenY(s.y));
    }

    /**
     * After the boss is beaten it is hidden every other 500 ms, counted from its start time.
     * Frames are 80 px wide and centered on the sprite's x.
     */
    private void drawMurasaki(Sprite s) {
        if (bossDefeated && (canvas.getGameTime() - s.startTime) / 500L % 2L == 0L) {
            return;
        }
        int x = toScreenX(s.x) - 40;
        int y = toScreenY(s.y);
        canvas.drawStripFrame(s.bobId, x, y, 0, 80, 1);
    }

    /**
     * Fills the hand's 92 × 70 box with a flat colour, then draws a 16 px column of one tileset
     * cell down its inner edge (the right side for the left hand): cell column 6 for the left
     * hand, 7 for the right, cell row 1, repeated every 16 px and cut at the box bottom.
     */
    void drawHand(Sprite s) {
        int x = toScreenX(s.x) - HAND_WIDTH / 2;
        int y = toScreenY(s.y);
        canvas.graphics.setClip(x, y, HAND_WIDTH, HAND_HEIGHT);
        canvas.applyClip();
        canvas.graphics.setColor(8413184);
        canvas.graphics.fillRect(x, y, HAND_WIDTH, HAND_HEIGHT);
        int startY = y;
        int endY = y + HAND_HEIGHT;
        int handX;
        if (s.name == "MurasakiHandL") {
            handX = x + HAND_WIDTH - TILE_SIZE;
        } else {
            handX = x;
        }
        for (int rowY = startY; rowY < endY; rowY += TILE_SIZE) {
            canvas.graphics.setClip(handX, rowY, TILE_SIZE,
                    canvas.min(TILE_SIZE, endY - rowY));
            if (s.name == "MurasakiHandL") {
                canvas.drawBob(tileMap.imageIndex, handX - TILE_SIZE * 6, rowY - TILE_SIZE, 1);
            } else {
                canvas.drawBob(tileMap.imageIndex, handX - TILE_SIZE * 7, rowY - TILE_SIZE, 1);
            }
        }
    }

    /**
     * Animated backdrop for windows. The angle now / 10 % 720 is used only in its first 180
     * values, so brighter images appear for 1.8 s of every 7.2 s; with frameCount 3, sine values
     * 36 to 71 choose BOB_BACKDROP + 1 and 72 to 107 BOB_BACKDROP + 2.
     */
    private void drawTiledBackground(int x, int y, int width, int height, long now) {
        int phase = (int) (now / 10L % 720L);
        int swing;
        if (phase >= 0 && phase < 180) {
            swing = canvas.sine(phase);
            if (swing < 0) {
                swing = 0;
            }
        } else {
            swing = 0;
        }
        int bobId = BOB_BACKDROP + swing * frameCount / 108;
        // The 64 px tiles scroll left and down one pixel per 10 ms, wrapping every 640 ms.
        int startX = x - (int) (now / 10L % 64L);
        for (int yy = y + (int) (now / 10L % 64L) - 64; yy < y + height; yy += 64) {
            for (int xx = startX; xx < x + width; xx += 64) {
                canvas.drawBob(bobId, xx, yy, 1);
            }
        }
    }

    /**
     * Draws each fully visible Window sprite as a 96 × 128 opening bottom-centered on the sprite,
     * with the animated backdrop and grass behind the window image.
     */
    private void drawWindows(long now) {
        for (int i = 0; i < MAX_SPRITES; i++) {
            Sprite s = sprites[i];
            if (s.name != "NULL" && isOnScreen(s) && s.name.equals("Window")) {
                int x = toScreenX(s.x) - 48;
                int y = toScreenY(s.y) - 128;
                canvas.graphics.setClip(x, y, WINDOW_W, WINDOW_H);
                drawTiledBackground(x, y, WINDOW_W, WINDOW_H, now);
                drawGrassTiles(x, x + WINDOW_W, now);
                canvas.drawBob(s.bobId, x, y, 1);
            }
        }
    }

    /**
     * Draws each live, fully visible enemy by its name; a name that matches no branch is not
     * drawn.
     */
    private void drawSprites(long now) {
        for (int i = 0; i < MAX_SPRITES; i++) {
            Sprite s = sprites[i];
            if (s.name == "NULL" || !isOnScreen(s)) {
                continue;
            }
            if (s.name.startsWith("Skeleton")) {
                // Skeleton frames change every 16000 / 60 ms (about 267 ms) in the order 0, 1, 2,
                // 1. Moving left adds 3, which uses skeletonRegions rows 3 to 5; the x offset lines
                // up the narrower frames.
                int frame = (int) (now * 60L / 16000L % 4L);
                if (frame == 3) {
                    frame = 1;
                }
                if (s.vx < 0) {
                    frame = frame + 3;
                }
                // Shifts the narrower frames right: 2 px for frames 1 and 2, 4 px for frame 4.
                int offset = 0;
                if (frame == 1) {
                    offset = 2;
                }
                if (frame == 2) {
                    offset = 2;
                }
                if (frame == 4) {
                    offset = 4;
                }
                canvas.drawSpriteFrame(s.bobId, toScreenX(s.x) - 10 + offset,
                        toScreenY(s.y) - 34, frame,
                        skeletonRegions, 1);
            }
            if (s.name == "Veril") {
                drawVeril(s);
            }
            if (s.name == "FlameA") {
                // Three 16 px flame frames, changing every 200 ms.
                int frame = (int) (now / 200L % 3L);
                canvas.drawStripFrame(s.bobId, toScreenX(s.x) - 8,
                        toScreenY(s.y), frame, 16, 1);
            }
            if (s.name == "Murasaki") {
                drawMurasaki(s);
            }
            if (s.name.startsWith("MurasakiHand")) {
                drawHand(s);
            }
        }
    }

    /**
     * Picks one frame in priority order: game over 5, throwing 4 (6 when crouched), airborne 7,
     * crouching 5, walking cycling 1, 2, 3, 0. Standing uses 0.
     */
    private void drawPlayer(long now) {
        int frame = 0;
        if ((stateFlags & FLAG_GAME_OVER) != 0) {
            frame = 5;
        }
        // A shield from playLevel puts lastHitMillis 18 s ahead, so now - lastHitMillis stays
        // negative for 18 s and the player blinks on the slower 400 ms cycle, then on the 200 ms
        // cycle for the last 2 s.
        if (now - lastHitMillis > INVULN_MS) {
            invulnerable = false;
        }
        // Blink while invulnerable, faster during the last part.
        if (invulnerable && frame == 0) {
            if (now - lastHitMillis - INVULN_MS > -INVULN_MS) {
                if (now / 200L % 2L == 0L) {
                    return;
                }
            } else if (now / 400L % 2L == 0L) {
                return;
            }
        }
        if ((stateFlags & FLAG_THROWING) != 0 && frame == 0) {
            if ((stateFlags & FLAG_CROUCH) != 0) {
                frame = 6;
            } else {
                frame = 4;
            }
        }
        if ((stateFlags & (FLAG_FALLING | FLAG_JUMPING)) != 0 && frame == 0) {
            frame = 7;
        }
        if ((stateFlags & FLAG_CROUCH) != 0 && frame == 0) {
            frame = 5;
        }
        if ((stateFlags & FLAG_WALKING) != 0 && frame == 0) {
            // Walk frames advance every 7000 / 60 ms, about 117 ms: 1 at 0 ms, 2 at 117 ms, 3 at
            // 234 ms, 0 at 350 ms, then around again.
            frame = ((int) (now - stateTime) * 60 / 7000 + 1) % 4;
        }
        // The image is drawn 8 px left of playerX and 34 px above playerY, so the player position
        // is the center of the feet.
        int x = toScreenX(playerX) - HALF_TILE;
        int y = toScreenY(playerY) - 34;
        if (secondCharacter) {
            canvas.drawSpriteFrame(BOB_PLAYER, x, y, frame, kaedeRegions, facing | 1);
        } else {
            canvas.drawSpriteFrame(BOB_PLAYER, x, y + 2, frame, musashiRegions, facing | 1);
        }
    }

    /**
     * The second character's shuriken uses frame 0 or 1 of a 16 px strip by direction; the first
     * character's spins through three 12 px frames every 100 ms.
     */
    private void drawShurikens(long now) {
        for (int i = 0; i < MAX_SHURIKENS; i++) {
            Sprite s = shurikens[i];
            if (s.name == "NULL") {
                continue;
            }
            int screenX = toScreenX(s.x);
            int screenY = toScreenY(s.y);
            if (secondCharacter) {
                if (s.vx > 0) {
                    canvas.drawStripFrame(s.bobId, screenX, screenY, 0, 16, 1);
                } else {
                    canvas.drawStripFrame(s.bobId, screenX, screenY, 1, 16, 1);
                }
            } else {
                int frame = (int) (now / 100L % 3L);
                canvas.drawStripFrame(s.bobId, screenX, screenY, frame, 12, 1);
            }
        }
    }

    public void waitMillisOrNothing() {
    }

    /**
     * Two grass strips at the top of the play area: 64 px blocks scrolling right one pixel per 50
     * ms and, 11 px lower, one per 100 ms. Each strip starts one block left of left so no gap
     * opens as it scrolls.
     */
    private void drawGrassTiles(int left, int right, long now) {
        int limit = canvas.min(canvas.clipRight - canvas.clipLeft + TILE_BLOCK, right);
        for (int x = left - TILE_BLOCK; x < limit; x += TILE_BLOCK) {
            canvas.drawBob(BOB_GRASS_FAST, (int) (now / 50L % 64L) + x, canvas.clipTop, 1);
        }
        for (int x = left - TILE_BLOCK; x < limit; x += TILE_BLOCK) {
            canvas.drawBob(BOB_GRASS_SLOW, (int) (now / 100L % 64L) + x, canvas.clipTop + 11, 1);
        }
    }

    private void updateTileMap(long now) {
        tileMap.draw(cameraX, cameraY, 0);
    }

    /**
     * Draws lines in one colour over the play area or the whole screen. A thickness of 2 or more
     * gives horizontal lines that far apart; 1 or less becomes 2 and adds vertical lines, a grid.
     * Callers fade by shrinking thickness: at game over 7 - elapsed * 7 / 3000 gives 7 at 0 ms, 4
     * at 1500 ms and 1 near 3000 ms.
     */
    private void drawScanlines(int thickness, int r, int g, int b, boolean fullScreen) {
        int startX;
        int endX;
        int startY;
        int endY;
        if (fullScreen) {
            startX = 0;
            endX = canvas.screenWidth;
            startY = 0;
            endY = canvas.screenHeight;
        } else {
            startX = canvas.clipLeft;
            endX = canvas.clipRight;
            startY = canvas.clipTop;
            endY = canvas.clipBottom;
        }
        if (thickness < 1) {
            thickness = 1;
        }
        canvas.graphics.setColor(r, g, b);
        if (thickness == 1) {
            thickness = 2;
            for (int px = startX; px < endX; px += thickness) {
                canvas.graphics.drawLine(px, startY, px, endY);
            }
        }
        for (int py = startY; py < endY; py += thickness) {
            canvas.graphics.drawLine(startX, py, endX, py);
        }
    }

    /**
     * Draws one frame: tile map, optional full-screen grey grid, player, enemies, shurikens,
     * game-over lines and status bar. Bit 0 of flags, set by waitAndUpdate, adds the grid and
     * leaves out the shurikens and the status bar top.
     */
    void renderFrame(int flags) {
        long now = canvas.getGameTime();
        // A failure inside the tile map draw is ignored so the rest of the frame is still drawn.
        try {
            updateTileMap(now);
        } catch (Exception e) {
        }
        if ((flags & 1) != 0) {
            drawScanlines(2, 80, 80, 80, true);
        }
        canvas.graphics.setColor(255, 0, 0);
        drawPlayer(now);
        drawSprites(now);
        if ((flags & 1) == 0) {
            drawShurikens(now);
        }
        canvas.resetClip();
        if ((stateFlags & FLAG_GAME_OVER) != 0) {
            drawScanlines(7 - (int) (now - stateTime) * 7 / DIALOG_MS, 0, 0, 0, false);
        }
        // The status bar is drawn only when something on it changed.
        if (redrawNeeded || hudDirty) {
            drawHud(redrawNeeded);
        }
        if ((flags & 1) == 0) {
            canvas.drawBob(BOB_STATUS_UP, canvas.centerX - 64, canvas.screenHeight - 40, 0);
        }
        onFrameEnd();
    }

    /**
     * Slides the message box open from textX: two halves of width w grow outward, w = halfWidth *
     * elapsed / textDuration, and the text is clipped to the opened part. With halfWidth 40 and
     * textDuration 300, 150 ms gives 20 px per side. Once elapsed reaches textDuration the box is
     * drawn whole.
     */
    void drawDialogText() {
        canvas.graphics.setFont(canvas.font);
        int halfWidth = canvas.bobs[BOB_MESSAGE_BOX].getWidth() / 2;
        if (elapsed < textDuration) {
            int w = halfWidth * elapsed / textDuration;
            if (w > halfWidth) {
                w = halfWidth;
            }
            canvas.graphics.setClip(textX - w, 0, w, canvas.screenHeight + 1);
            canvas.drawBob(BOB_MESSAGE_BOX, textX - w, textY, 0);
            canvas.graphics.setClip(textX, 0, w, canvas.screenHeight + 1);
            canvas.drawBob(BOB_MESSAGE_BOX, textX - halfWidth * 2 + w, textY, 0);
            canvas.graphics.setClip(textX - w, 0, w * 2, canvas.screenHeight + 1);
            canvas.setGray(0);
            canvas.drawTextCentered(0, textX, textY + 6, text);
            canvas.resetClip();
        } else {
            canvas.drawBob(BOB_MESSAGE_BOX, textX - halfWidth, textY, 0);
            canvas.setGray(0);
            canvas.drawTextCentered(0, textX, textY + 6, text);
        }
    }

    /**
     * Shows a message centered on the anchor and keeps calling tick until durationMs plus the
     * slide-in time have passed, 1300 ms for 1000 with the 300 ms slide-in. Unless forceWait is
     * set, fire or back after the slide-in ends it early and makes it return true; otherwise it
     * returns false. The message is also printed to standard output.
     */
    boolean showMessage(String message, int anchorX, int anchorY,
            int durationMs, boolean forceWait)
            throws GameException {
        boolean accepted = false;
        System.out.println(message);
        int halfWidth = canvas.bobs[BOB_MESSAGE_BOX].getWidth() / 2;
        text = message;
        textX = anchorX;
        // textY is the box's top, half its height above the anchor.
        textY = anchorY - canvas.bobs[BOB_MESSAGE_BOX].getHeight() / 2;
        long startMs = canvas.getGameTime();
        do {
            elapsed = (int) (canvas.getGameTime() - startMs);
            if (canvas.graphics != null) {
                drawDialogText();
            }
            tick();
            if (!forceWait && elapsed > textDuration) {
                if (isKeyPressed(ACTION_FIRE, true)) {
                    accepted = true;
                }
                if (isKeyPressed(ACTION_BACK, true)) {
                    accepted = true;
                }
            }
        } while (!accepted && elapsed < durationMs + textDuration);
        text = "";
        return accepted;
    }

    /**
     * Skippable by key once the slide-in is over.
     */
    boolean showMessage(String message, int anchorX, int anchorY, int durationMs) throws GameException {
        return showMessage(message, anchorX, anchorY, durationMs, false);
    }

    /**
     * Centered on the screen.
     */
    boolean showMessage(String message, int durationMs, boolean forceWait) throws GameException {
        return showMessage(message, canvas.centerX, canvas.centerY, durationMs, forceWait);
    }

    /**
     * Centered on the screen and never skippable.
     */
    boolean showMessage(String message, int durationMs) throws GameException {
        return showMessage(message, canvas.centerX, canvas.centerY, durationMs, true);
    }

    /**
     * Down and up move menuIndex within 0 to menuCount - 1, wrapping at both ends.
     */
    void moveMenuSelection() {
        if (isKeyPressed(ACTION_DOWN, true)) {
            if (menuIndex + 1 < menuCount) {
                menuIndex++;
            } else {
                menuIndex = 0;
            }
        }
        if (isKeyPressed(ACTION_UP, true)) {
            if (menuIndex > 0) {
                menuIndex--;
            } else {
                menuIndex = menuCount - 1;
            }
        }
    }

    /**
     * Milliseconds to frames at 60 per second: 500 ms gives 30. A walk moves one pixel per such
     * frame.
     */
    int millisToFrames(long ms, int fps) {
        return (int) ms * 60 / 1000;
    }

    /**
     * For the first JUMP_MS the angle runs from 270 at 0 ms through 0 (360) at 400 ms to 89 near
     * 800 ms, and the result is sine * 64 / 100. After that it goes down in a straight line, (800
     * - elapsed) * 64 / 200: 0 at 800 ms, -64 at 1000 ms.
     */
    int jumpHeight(long elapsedMs) {
        if (elapsedMs < JUMP_MS) {
            return canvas.sine((int) ((elapsedMs * 180L / JUMP_MS + 270L) % 360L)) * 64 / 100;
        }
        return (int) (JUMP_MS - elapsedMs) * 64 / 200;
    }

    /**
     * Floor tiles: 4, 5, 6 and 15 to 18, with 16 counted only while altTiles is set.
     */
    private boolean isSolidTile(int tile) {
        if (tile == 16 && !altTiles) {
            return false;
        }
        return tile == 4 || tile == 5 || tile == 6 ||
                tile == 15 || tile == 16 || tile == 17 ||
                tile == 18;
    }

    /**
     * Side-blocking tiles: 3 and 15 to 20, with 16 counted only while altTiles is set. Tiles 15 to
     * 18 are both floor and wall.
     */
    private boolean isWallTile(int tile) {
        if (tile == 16 && !altTiles) {
            return false;
        }
        return tile == 3 || tile == 15 || tile == 16 || tile == 17 ||
                tile == 18 || tile == 19 || tile == 20;
    }

    /**
     * Tries 100 evenly spaced points on the path from the previous to the current position and
     * stops at the first whose probe, shifted by dx, hits a wall. The decrement is undone by the
     * loop's own increment, so i ends on that point; with no hit it reaches 100, the current
     * position. Going from 100 to 140 with the first hit at i = 50, the player ends at x 120.
     */
    private void pullBackFromWall(int dx) {
        boolean clear = false;
        int i = 0;
        for (; i < 100 && !clear; i++) {
            if (isBlocked((prevPlayerX * (100 - i) + playerX * i) / 100 + dx,
                    (prevPlayerY * (100 - i) + playerY * i) / 100)) {
                i--;
                clear = true;
            }
        }
        int newX = (prevPlayerX * (100 - i) + playerX * i) / 100;
        int newY = (prevPlayerY * (100 - i) + playerY * i) / 100;
        playerX = newX;
        playerY = newY;
    }

    private void setPlayerHeight(int height) {
        playerY = jumpStartY - height;
    }

    /**
     * Sets playerX to jumpStartX plus distance in the facing direction. Walls are probed every
     * TILE_SIZE, working back from step px beyond the target. If any probe is blocked, FLAG_WALKING is
     * dropped and pullBackFromWall pulls the player back along the path from the previous position.
     */
    private void walkPlayer(int distance) {
        int dir;
        if (facing == FACING_LEFT) {
            dir = -1;
        } else {
            dir = 1;
        }
        int step = 6;
        boolean blocked = false;
        // For distance 30 the probes sit 36 and 20 px from jumpStartX; the loop ends once i passes
        // distance.
        for (int i = 0; distance - i > 0; i = i + TILE_SIZE) {
            if (isBlocked(jumpStartX + dir * (step + distance - i), playerY)) {
                stateFlags &= ~FLAG_WALKING;
                blocked = true;
            }
        }
        playerX = jumpStartX + dir * distance;
        if (blocked) {
            pullBackFromWall(dir * step);
        }
    }

    /**
     * Uses the first free shuriken slot, starting 8 px ahead of the player and 23 px above the
     * feet, 17 when crouched. The second character's shuriken flies at 200, 2 px lower, with
     * damage 2; the first character's at 100 with damage 3.
     */
    private void throwShuriken(long now) {
        if (ammo <= 0) {
            return;
        }
        for (int i = 0; i < MAX_SHURIKENS; i++) {
            Sprite s = shurikens[i];
            if (s.name == "NULL") {
                int dir = 1;
                if (facing == FACING_LEFT) {
                    dir = -1;
                }
                int offsetY = 23;
                if ((stateFlags & FLAG_CROUCH) != 0) {
                    offsetY = 17;
                }
                int x = playerX + dir * HALF_TILE;
                int y = playerY - offsetY;
                if (secondCharacter) {
                    s.spawn("shuriken", x, y + 2, 200 * dir, 0, BOB_SHURIKEN, 0, 2, now);
                } else {
                    s.spawn("shuriken", x, y, 200 * dir / 2, 0, BOB_SHURIKEN, 0, 3, now);
                }
                if (!infiniteAmmo) {
                    ammo--;
                }
                thrownCount++;
                hudDirty = true;
                return;
            }
        }
    }

    /**
     * Fills the first free sprite slot. Skeletons get health round + 3 and damage 1, moving left
     * at 20; SkeletonB adds 3 health, damage 2 and speed 26 (-20 * 4 / 3); SkeletonC adds 6,
     * damage 3 and speed 30. In round 2 a SkeletonB has 8 health. A kind that no branch matches
     * leaves the slot free.
     */
    private void spawnSprite(String kind, int x, int y) {
        for (int i = 0; i < MAX_SPRITES; i++) {
            Sprite s = sprites[i];
            if (s.name == "NULL") {
                if (kind.startsWith("Skeleton")) {
                    s.setBox(-10, -34, 10, 0);
                    int health = round + 3;
                    int damage = 1;
                    int bobId = BOB_SKELETON;
                    int vx = -20;
                    if (kind.equals("SkeletonB")) {
                        health += 3;
                        damage = 2;
                        vx = vx * 4 / 3;
                    }
                    if (kind.equals("SkeletonC")) {
                        health += 6;
                        damage = 3;
                        vx = vx * 3 / 2;
                    }
                    s.spawn(kind, x, y + TILE_SIZE, vx, 0, bobId,
                            health, damage, canvas.getGameTime());
                }
                // Veril's health grows with the round, 30 per round.
                if (kind == "Veril") {
                    s.spawn(kind, x, y + TILE_SIZE, 0, 0, BOB_VERIL, 30 * round, 3, canvas.getGameTime());
                    s.setBox(-7, 0, 7, 50);
                }
                if (kind == "Murasaki") {
                    s.spawn(kind, x, y, 0, 0, BOB_MURASAKI, 150, 3, canvas.getGameTime());
                    s.setBox(-40, 0, 40, 90);
                }
                // Hands ignore x and start half a hand inside the map's left or right edge;
                // updateSprites places them every frame anyway.
                if (kind.startsWith("MurasakiHand")) {
                    if (kind == "MurasakiHandL") {
                        handLOffset = 0;
                        s.spawn(kind, HAND_WIDTH / 2, y, 0, 0, BOB_HAND, 0, 2, canvas.getGameTime());
                    }
                    if (kind == "MurasakiHandR") {
                        handROffset = 0;
                        s.spawn(kind, TILE_SIZE * tileMap.mapWidth - HAND_WIDTH / 2, y, 0, 0, BOB_HAND, 0, 2,
                                canvas.getGameTime());
                    }
                    s.setBox(-HAND_WIDTH / 2, 0, HAND_WIDTH / 2, HAND_HEIGHT);
                }
                if (kind == "FlameA") {
                    s.spawn(kind, x, y, 0, 30, BOB_FLAME, 0, 1, canvas.getGameTime());
                    s.setBox(-5, 6, 5, 12);
                }
                if (kind == "Window") {
                    s.spawn(kind, x, y + TILE_SIZE, 0, 0, BOB_WINDOW, 0, 1, canvas.getGameTime());
                    s.setBox(-WINDOW_W / 2, -WINDOW_H, WINDOW_W / 2, 0);
                }
                return;
            }
        }
    }

    /**
     * Reads the keys once per frame and moves the player: throws, walks, crouches, jumps and
     * falls, then checks enemy contact and stores this position for the next frame's sweep. active
     * records whether anything is in progress; when nothing is, only FLAG_CROUCH survives.
     */
    private void handleControls() {
        long now = canvas.getGameTime();
        boolean active = false;
        boolean upJump = false;
        // A throw blocks walking until FLAG_THROWING clears; on the ground it also ends the walk
        // and restarts stateTime.
        if (isKeyPressed(ACTION_FIRE, false) && (stateFlags & FLAG_THROWING) == 0) {
            actionMs = now;
            if ((stateFlags & (FLAG_FALLING | FLAG_JUMPING)) == 0) {
                stateTime = now;
                stateFlags &= ~FLAG_WALKING;
            }
            stateFlags |= FLAG_THROWING;
            throwPending = true;
            active = true;
        }
        if (isKeyPressed(ACTION_LEFT, false) && (stateFlags & FLAG_THROWING) == 0) {
            if ((stateFlags & (FLAG_FALLING | FLAG_JUMPING)) == 0) {
                if ((stateFlags & FLAG_CROUCH) != 0) {
                    // While crouched, left and right only turn the player.
                    facing = FACING_LEFT;
                } else {
                    // A walk sets the position to jumpStartX plus elapsed frames in the facing
                    // direction, 60 px per second: holding for 500 ms puts the player 30 px from
                    // where the walk began. A turn or a fresh start resets stateTime and
                    // jumpStartX and replaces every flag with FLAG_WALKING.
                    if ((stateFlags & FLAG_WALKING) != 0 && facing == FACING_LEFT) {
                        walkPlayer(millisToFrames(now - stateTime, TARGET_FPS));
                    } else {
                        facing = FACING_LEFT;
                        stateFlags = FLAG_WALKING;
                        stateTime = now;
                        jumpStartX = playerX;
                    }
                    lastMoveMs = now;
                    moveFrameCount = 0L;
                }
            }
            active = true;
        }
        if (isKeyPressed(ACTION_RIGHT, false) && (stateFlags & FLAG_THROWING) == 0) {
            if ((stateFlags & (FLAG_FALLING | FLAG_JUMPING)) == 0) {
                if ((stateFlags & FLAG_CROUCH) != 0) {
                    facing = FACING_RIGHT;
                } else {
                    if ((stateFlags & FLAG_WALKING) != 0 && facing == FACING_RIGHT) {
                        walkPlayer(millisToFrames(now - stateTime, TARGET_FPS));
                    } else {
                        facing = FACING_RIGHT;
                        stateFlags = FLAG_WALKING;
                        stateTime = now;
                        jumpStartX = playerX;
                    }
                    lastMoveMs = now;
                    moveFrameCount = 0L;
                }
            }
            active = true;
        }
        // Up is consumed, which clears every key, so down and back are not seen in the same call.
        // Up stands from a crouch; otherwise it jumps like back.
        if (isKeyPressed(ACTION_UP, true)) {
            if ((stateFlags & FLAG_CROUCH) != 0) {
                stateFlags = FLAG_NONE;
            } else {
                upJump = true;
            }
            active = true;
        }
        if (isKeyPressed(ACTION_DOWN, false)) {
            if ((stateFlags & (FLAG_FALLING | FLAG_JUMPING)) == 0) {
                stateFlags |= FLAG_CROUCH;
            }
            active = true;
        }
        moveFrameCount += 1L;
        if (isKeyPressed(ACTION_BACK, false) || upJump) {
            if ((stateFlags & (FLAG_FALLING | FLAG_JUMPING)) == 0) {
                stateFlags &= ~FLAG_CROUCH;
                stateFlags |= FLAG_JUMPING;
                // A jump right after a step carries the player forward.
                if (now - lastMoveMs < doubleTapMs || moveFrameCount < 5L) {
                    stateFlags |= FLAG_WALKING;
                }
                stateTime = now;
                jumpStartX = playerX;
                jumpStartY = playerY;
            }
            active = true;
        }
        if ((stateFlags & FLAG_THROWING) != 0) {
            long held = now - actionMs;
            // The shuriken leaves once, just over 100 ms after the press; the throw pose ends
            // after 200 ms.
            if (held > 100L && throwPending) {
                throwShuriken(now);
                throwPending = false;
            }
            if (held > 200L) {
                stateFlags &= ~FLAG_THROWING;
            }
            active = true;
        }
        // Nonzero exactly when FLAG_JUMPING is set. ~FLAG_FALLING always keeps the FLAG_JUMPING
        // bit, so the falling state does not change this test. The player rises for the first 400
        // ms of a jump. After that, FLAG_FALLING hands the rest of the arc to the block below,
        // which reuses the same stateTime.
        if ((stateFlags & FLAG_JUMPING & (~stateFlags | ~FLAG_FALLING)) != 0) {
            long elapsedMs = now - stateTime;
            if (elapsedMs < 400L) {
                setPlayerHeight(jumpHeight(elapsedMs));
                if ((stateFlags & FLAG_WALKING) != 0) {
                    walkPlayer(millisToFrames(elapsedMs, TARGET_FPS));
                }
                active = true;
            } else {
                stateFlags |= FLAG_FALLING;
            }
        }
        // Walking off a floor starts a fall with stateTime backdated by JUMP_MS, so jumpHeight
        // starts at 0 and goes down 64 px every 200 ms.
        if (!isSolidAt(playerX, playerY, TILE_SIZE) && (stateFlags & (FLAG_FALLING | FLAG_JUMPING)) == 0) {
            stateFlags |= FLAG_FALLING;
            jumpStartX = playerX;
            jumpStartY = playerY;
            stateTime = now - JUMP_MS;
            active = true;
        }
        if ((stateFlags & FLAG_FALLING) != 0) {
            long elapsedMs = now - stateTime;
            int lift = jumpHeight(elapsedMs);
            playerY = jumpStartY - lift;
            if ((stateFlags & FLAG_WALKING) != 0 && elapsedMs < JUMP_MS) {
                int delay;
                if ((stateFlags & FLAG_JUMPING) != 0) {
                    delay = 0;
                } else {
                    delay = JUMP_MS;
                }
                walkPlayer(millisToFrames(elapsedMs - delay, TARGET_FPS));
            }
            // For a jump the floor search starts 64 px above jumpStartY, so a floor up to that
            // high can be landed on; for a fall it starts at jumpStartY.
            int drop;
            if ((stateFlags & FLAG_JUMPING) != 0) {
                drop = -64;
            } else {
                drop = 0;
            }
            // Find the first floor tile below the jump start.
            while (!isSolidAt(playerX, jumpStartY + drop, TILE_SIZE)) {
                drop += TILE_SIZE;
            }
            // Lands once the drop below the start, -lift, reaches the floor found: with jumpStartY
            // 200 and the floor at drop 16, the player lands at 216 when lift reaches -16. drop is
            // always a multiple of 16, so the rounding keeps it as it is.
            if (-lift >= drop) {
                playerY = jumpStartY + drop / TILE_SIZE * TILE_SIZE;
                active = false;
            } else {
                active = true;
            }
        }
        if (!active) {
            stateFlags &= FLAG_CROUCH;
            stateTime = 0L;
        }
        // prevPlayer is saved after the hit test so checkPlayerHit sees the whole move made this
        // frame.
        checkPlayerHit(now);
        prevPlayerX = playerX;
        prevPlayerY = playerY;
    }

    /**
     * Spins for ms without calling tick, so nothing is repainted and no key is read until it
     * returns.
     */
    void waitMillis(long ms) {
        long startMs = canvas.getGameTime();
        while (canvas.getGameTime() - startMs < ms) {
        }
    }

    void onFrameEnd() {
    }

    private int getRisingRowY() {
        // A pixel row that starts at the value tileToPixelY(79) returns and moves up by one pixel
        // every 80 ms since timerBase. In stage 7, before the boss appears, it caps cameraY. A
        // player more than screenHeight + 34 px below this row loses.
        return tileMap.tileToPixelY(79) - (int) ((canvas.getGameTime() - timerBase) / 80L);
    }

    /**
     * Aims the view 17 px above the player's center line and one sixth of its width ahead in the
     * facing direction. Mid-jump it uses the midpoint of the start and current y, in stage 6 it
     * aims a fifth of the height higher, and crouching lowers it 17 px. Each call moves halfway:
     * from 0 toward 100 it goes 50, 75, 87, which is why playLevel calls it 100 times before play
     * starts.
     */
    private void updateCamera() {
        int screenW = canvas.clipRight - canvas.clipLeft;
        int screenH = canvas.clipBottom - canvas.clipTop;
        int px = playerX;
        int py = playerY;
        if ((stateFlags & FLAG_JUMPING) != 0) {
            py = (jumpStartY + playerY) / 2;
        }
        int targetX = px - screenW / 2;
        int targetY = py - screenH / 2 - 17;
        if (stage == 6) {
            targetY -= screenH / 5;
        }
        if (facing == FACING_RIGHT) {
            targetX += screenW / 6;
        }
        if (facing == FACING_LEFT) {
            targetX -= screenW / 6;
        }
        if ((stateFlags & FLAG_CROUCH) != 0) {
            targetY += 17;
        }
        cameraX = (cameraX + targetX) / 2;
        cameraY = (cameraY + targetY) / 2;
        // The rising-row cap comes before the map limits, which are applied last and win over it.
        if (stage == 7 && !bossSpawned) {
            int risingRowY = getRisingRowY();
            if (cameraY > risingRowY) {
                cameraY = risingRowY;
            }
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraX > tileMap.pixelWidth() - screenW) {
            cameraX = tileMap.pixelWidth() - screenW;
        }
        if (cameraY > tileMap.pixelHeight() - screenH) {
            cameraY = tileMap.pixelHeight() - screenH;
        }
    }

    private int getTileAtPlayer() {
        return tileMap.tileAt(playerX, playerY, 0);
    }

    /**
     * For width 16 it samples x, x - 7 and x + 7 at height y; any floor tile among them counts.
     */
    private boolean isSolidAt(int x, int y, int width) {
        int left = tileMap.tileAt(x, y, 0);
        int mid1 = tileMap.tileAt(x - width / 2 + 1, y, 0);
        int mid2 = tileMap.tileAt(x + width / 2 - 1, y, 0);
        return isSolidTile(left) || isSolidTile(mid1) || isSolidTile(mid2);
    }

    /**
     * Checks for wall tiles at two heights, 5 px and 28 px above the feet.
     */
    private boolean isBlocked(int x, int y) {
        int lower = tileMap.tileAt(x, y - 5, 0);
        int upper = tileMap.tileAt(x, y - 28, 0);
        return isWallTile(lower) || isWallTile(upper);
    }

    /**
     * Pushes a sprite 8 px in the sign's direction and sets its start time and startX to match,
     * the same pair updateSprites resets when it pins a sprite.
     */
    private void applyKnockback(Sprite sprite, int sign, long now) {
        sprite.setStartTime(now);
        sprite.x += 8 * sign;
        sprite.startX = sprite.x;
    }

    /**
     * Applies a shuriken's damage to the first enemy that s.hits reports for the span fromX to toX
     * at y, and returns whether one was hit. Only skeletons, Murasaki, and Veril once active are
     * tested.
     */
    private boolean checkSpriteHit(int fromX, int toX, int y, int damage, int knockDir, long now) {
        for (int i = 0; i < MAX_SPRITES; i++) {
            Sprite s = sprites[i];
            // && binds tighter than ||, so verilActive gates only the Veril test.
            if (!s.name.equals("NULL")
                    && (s.name.startsWith("Skeleton") || s.name.equals("Murasaki") || s.name.equals("Veril") && verilActive)
                    && s.hits(fromX, toX, y)) {
                s.health -= damage;
                if (s.health <= 0) {
                    enemiesKilled++;
                    playSfx(5, 1, 90);
                    // Veril keeps its name; finishVerilStage removes it after the closing scene.
                    if (s.name.equals("Veril")) {
                        verilDefeated = true;
                    } else {
                        // A beaten Murasaki also keeps its name, so it stays drawn and blinking;
                        // its two hands are removed.
                        if (s.name.equals("Murasaki")) {
                            for (int j = 0; j < MAX_SPRITES; j++) {
                                if (sprites[j].name.startsWith("MurasakiHand")) {
                                    sprites[j].name = "NULL";
                                }
                            }
                            bossDefeated = true;
                            return true;
                        }
                        s.name = "NULL";
                    }
                } else {
                    // A survivor is pushed 8 px the way the shuriken flew; Veril and Murasaki then
                    // start moving back the other way at 20.
                    applyKnockback(s, canvas.sign(knockDir), now);
                    if (s.name.equals("Veril") || s.name == "Murasaki") {
                        s.vx = -canvas.sign(knockDir) * 20;
                        s.setStartTime(now);
                        s.startX = s.x;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Tests every live, on-screen sprite except windows against the box the player swept since the
     * last frame. The first hit returns, so there is at most one hit per frame. Enemy boxes are
     * scaled to half their size (two thirds for Murasaki hands). For a Skeleton (boundLeft -10,
     * boundRight 10) this means a hit when minX - 14 < s.x < maxX + 14.
     */
    private boolean checkPlayerHit(long now) {
        int minX = 0;
        int minY = 0;
        int maxX = 0;
        int maxY = 0;
        boolean bounds = true;
        if (invulnerable) {
            return false;
        }
        for (int i = 0; i < MAX_SPRITES; i++) {
            Sprite s = sprites[i];
            if (s.name == "NULL" || s.name.equals("Window") || !isOnScreen(s)) {
                continue;
            }
            // The player's sweep between the previous and the current frame.
            if (bounds) {
                if (prevPlayerX < playerX) {
                    minX = prevPlayerX;
                    maxX = playerX;
                } else {
                    maxX = prevPlayerX;
                    minX = playerX;
                }
                if (prevPlayerY < playerY) {
                    minY = prevPlayerY;
                    maxY = playerY;
                } else {
                    maxY = prevPlayerY;
                    minY = playerY;
                }
                bounds = false;
            }
            int mul;
            int div;
            // Murasaki hands use two thirds of their box, other sprites half.
            if (s.name.startsWith("MurasakiHand")) {
                mul = 2;
                div = 3;
            } else {
                mul = 1;
                div = 2;
            }
            int overlapLeft = minX - s.boundRight * mul / div - 8 - 1;
            int overlapRight = maxX - s.boundLeft * mul / div + 8 + 1;
            int overlapTop;
            // The player's height in this test is 11 px when crouching and 25 px otherwise.
            if ((stateFlags & FLAG_CROUCH) != 0) {
                overlapTop = minY - s.boundBottom * mul / div - 11;
            } else {
                overlapTop = minY - s.boundBottom * mul / div - 25;
            }
            int overlapBottom = maxY - s.boundTop * mul / div;
            if (s.x < overlapRight && s.x > overlapLeft && s.y < overlapBottom && s.y > overlapTop) {
                // Murasaki and its hands are not pushed back by a hit.
                if (!s.name.startsWith("Murasaki")) {
                    applyKnockback(s, canvas.sign(s.x - playerX), now);
                }
                invulnerable = true;
                health -= s.damage;
                hudDirty = true;
                playSfx(6, 1, 90);
                lastHitMillis = now;
                // A flame is used up when it hits.
                if (s.name == "FlameA") {
                    s.name = "NULL";
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Moves each shuriken and tests the path it covered this frame, widened by 6 px at each end:
     * moving from 100 to 110 it tests 94 to 116. A shuriken more than 20 px outside the play area
     * is dropped and counted as missed. Nothing moves while paused.
     */
    private void updateShurikens(long now) {
        if (canvas.paused) {
            return;
        }
        for (int i = 0; i < MAX_SHURIKENS; i++) {
            Sprite s = shurikens[i];
            if (s.name == "NULL") {
                continue;
            }
            if (toScreenX(s.x) < canvas.clipLeft - 20 || toScreenX(s.x) > canvas.clipRight + 20) {
                s.name = "NULL";
                missed++;
                continue;
            }
            int oldX = s.x;
            s.move(now);
            int dx;
            if (oldX < s.x) {
                dx = -6;
            } else {
                dx = 6;
            }
            if (checkSpriteHit(oldX + dx, s.x - dx, s.y, s.damage, s.vx, now)) {
                s.name = "NULL";
            }
        }
    }

    /**
     * Takes at most one sample per 200 ms, shifting the three older samples down one place.
     */
    private void recordTrail(int x, int y, long now) {
        if (now - lastTrailMillis < TRAIL_INTERVAL_MS) {
            return;
        }
        lastTrailMillis = now;
        for (int i = 0; i < 3; i++) {
            trailX[i] = trailX[i + 1];
            trailY[i] = trailY[i + 1];
        }
        trailX[3] = x;
        trailY[3] = y;
    }

    /**
     * Scans pixel by pixel from from toward to, end excluded, and returns the first x whose tile
     * is not a floor tile; with none it returns to, and when both are equal, from.
     */
    private int findFreeTile(int from, int to, int y) {
        if (from == to) {
            return from;
        }
        if (from < to) {
            for (int x = from; x < to; x++) {
                if (!isSolidTile(tileMap.tileAt(x, y, 0))) {
                    return x;
                }
            }
            return to;
        }
        for (int x = from; x > to; x--) {
            if (!isSolidTile(tileMap.tileAt(x, y, 0))) {
                return x;
            }
        }
        return to;
    }

    /**
     * Advances every live sprite by its name's rules; while bossDefeated is set no sprite's move
     * is called, though the per-name rules still run. Nothing happens while paused.
     */
    private void updateSprites(long now) {
        if (canvas.paused) {
            return;
        }
        for (int i = 0; i < MAX_SPRITES; i++) {
            Sprite s = sprites[i];
            if (s.name == "NULL") {
                continue;
            }
            int oldX = s.x;
            if (!bossDefeated) {
                s.move(now);
            }
            // Skeletons look 11 px ahead. Off the map (tile -1) their health is set to 0. At a gap
            // they reverse, and startX is set where the look-ahead first meets a non-solid pixel.
            if (s.name.startsWith("Skeleton")) {
                int ahead;
                if (s.vx > 0) {
                    ahead = 11;
                } else {
                    ahead = -11;
                }
                int tile = tileMap.tileAt(s.x + ahead, s.y, 0);
                if (tile == -1) {
                    s.health = 0;
                } else if (!isSolidTile(tile)) {
                    // Turn around at the edge of the floor.
                    s.vx *= -1;
                    s.setStartTime(now);
                    // The new path restarts from the last free pixel between the old and new
                    // look-ahead points, minus the look-ahead itself.
                    s.startX = findFreeTile(oldX + ahead, s.x + ahead, s.y) - ahead;
                    s.startY = s.y;
                }
            }
            // A flame is removed once its y passes the pixel value tileToPixelX(21) returns.
            if (s.name == "FlameA" && s.y > tileMap.tileToPixelX(21)) {
                s.name = "NULL";
            }
            if (s.name == "Veril") {
                // Veril never goes left of tile column 25's pixel x; reaching it pins and stops it
                // there.
                int limit = tileMap.tileToPixelX(25);
                if (s.x < limit) {
                    s.startX = limit;
                    s.x = s.startX;
                    s.vx = 0;
                }
                int div;
                if (verilActive) {
                    div = 1;
                } else {
                    div = 2;
                }
                // Bobs around startY by sine * 10 / 100 while active, one cycle per 1.8 s; before
                // that, half the amplitude at half the speed.
                s.y = s.startY + canvas.sine((int) (now / (div * 5) % 360L)) * 10 / div / 100;
                if (verilActive) {
                    // The torch is off for the first 4 s of every 48 s after verilStartMs and on
                    // for the other 44 s: off at 50 s (50000 / 4000 = 12, and 12 % 12 = 0), on
                    // again at 53 s.
                    if ((int) ((now - verilStartMs) / 4000) % 12 == 0) {
                        torchOn = false;
                    } else {
                        torchOn = true;
                    }
                    // The trap tiles follow the torch every frame.
                    setTrapTiles(torchOn);
                }
            }
            if (s.name == "Murasaki" && !bossDefeated) {
                // Murasaki bobs by sine * 20 / 100, one cycle per 3.6 s, and stops on crossing
                // bossTileX's pixel column from either side.
                s.y = s.startY + canvas.sine((int) (now / 10L % 360L)) * 20 / 100;
                int limit = tileMap.tileToPixelX(bossTileX);
                if (s.x < limit && s.vx < 0 || s.x > limit && s.vx > 0) {
                    s.startX = limit;
                    s.x = s.startX;
                    s.vx = 0;
                }
            }
            if (s.name.startsWith("MurasakiHand")) {
                if (s.name == "MurasakiHandL") {
                    // Each hand rests two tiles inside its edge of the map; while the sine is
                    // positive it reaches inward by swing * 48 / 100 px, up to three tiles.
                    s.x = -HAND_WIDTH / 2 + TILE_SIZE * 2;
                } else {
                    s.x = TILE_SIZE * tileMap.mapWidth + HAND_WIDTH / 2 - TILE_SIZE * 2;
                }
                int swing = canvas.sine((int) (now / 10L % 360L));
                if (swing > 0) {
                    int dir;
                    if (s.name == "MurasakiHandL") {
                        dir = 1;
                    } else {
                        dir = -1;
                    }
                    s.x = s.x + dir * (swing * TILE_SIZE * 3 / 100);
                }
                // When the swing is below -20 and more than 1800 ms have passed since its last
                // reset, the hand's startY is set 35 px above the player's previous y and its
                // start time restarts.
                if (swing < -20 && now - s.startTime > 1800L) {
                    s.startY = prevPlayerY - 35;
                    s.setStartTime(now);
                }
            }
        }
    }

    private void updateExtras() {
    }

    /**
     * Spawns sprites from top-layer markers in the view plus two tiles on each side, clamped to
     * the map. Marker 28 is an enemy: SkeletonA in stages 1 to 3, SkeletonB in 4 and 5, Veril in
     * 6, SkeletonC in 7 until the boss appears; marker 29 in stage 7 starts the boss once the
     * player is above tile row 20. Every marker in the window is set to 0 after its checks,
     * whether or not anything spawned.
     */
    private void spawnFromMarkers() {
        int w = canvas.clipRight - canvas.clipLeft;
        int h = canvas.clipBottom - canvas.clipTop;
        int startX = cameraX - TILE_SIZE * 2;
        if (startX < 0) {
            startX = 0;
        }
        int endX = cameraX + TILE_SIZE * 2 + w;
        if (endX > tileMap.pixelWidth()) {
            endX = tileMap.pixelWidth();
        }
        int startY = cameraY - TILE_SIZE * 2;
        if (startY < 0) {
            startY = 0;
        }
        int endY = cameraY + TILE_SIZE * 2 + h;
        if (endY > tileMap.pixelHeight()) {
            endY = tileMap.pixelHeight();
        }
        for (int x = startX; x < endX; x += TILE_SIZE) {
            for (int y = startY; y < endY; y += TILE_SIZE) {
                int tile = tileMap.tileAt(x, y, tileMap.layerCount() - 1);
                if (tile > 0) {
                    int cellX = x / TILE_SIZE * TILE_SIZE;
                    int cellY = y / TILE_SIZE * TILE_SIZE;
                    if (stage == 7) {
                        if (tile == 28 && !bossSpawned) {
                            spawnSprite("SkeletonC", cellX, cellY);
                        }
                        // Starting the boss empties the sprite pool, frees the skeleton image and
                        // clears the map buffer before loading the Murasaki image, then spawns
                        // Murasaki and both hands.
                        if (tile == 29 && playerY < tileMap.tileToPixelY(20)) {
                            for (int i = 0; i < MAX_SPRITES; i++) {
                                sprites[i].name = "NULL";
                            }
                            canvas.freeBob(BOB_SKELETON);
                            System.gc();
                            tileMap.clearBuffer();
                            loadMurasakiSprite();
                            bossTileX = x / TILE_SIZE;
                            bossTileY = y / TILE_SIZE;
                            bossSpawned = true;
                            spawnSprite("Murasaki", cellX, cellY);
                            spawnSprite("MurasakiHandL", cellX, cellY);
                            spawnSprite("MurasakiHandR", cellX, cellY);
                        }
                    }
                    if (stage == 6 && tile == 28) {
                        spawnSprite("Veril", cellX, cellY);
                    }
                    if (stage < 6 && tile == 28) {
                        if (stage >= 1 && stage <= 3) {
                            spawnSprite("SkeletonA", cellX, cellY);
                        }
                        if (stage == 4 || stage == 5) {
                            spawnSprite("SkeletonB", cellX, cellY);
                        }
                    }
                    tileMap.setTile(0, x, y, tileMap.layerCount() - 1);
                }
            }
        }
        long now = canvas.getGameTime();
        // In stage 6, while the torch is on, one flame drops every 1500 ms from y 0 at tile column
        // 13 plus canvas.randomScale(14).
        if (stage == 6 && torchOn && now - lastFlameMs > FLAME_MS) {
            lastFlameMs = now;
            spawnSprite("FlameA", tileMap.tileToPixelX((int) canvas.randomScale(14L) + 13), 0);
        }
    }

    /**
     * Writes tile 5, a floor tile, or 0 into fifteen fixed layer-0 cells: row 11 columns 19 to 22,
     * row 14 columns 15 to 18, 24 and 25, row 17 columns 19 to 21, and row 20 columns 16 and 17.
     * The cells are addressed directly, so the map must be at least 26 tiles wide and 21 high.
     */
    private void setTrapTiles(boolean on) {
        int value;
        if (on) {
            value = 5;
        } else {
            value = 0;
        }
        for (byte x = 19; x <= 22; x++) {
            tileMap.tiles[0][x][11] = (byte) value;
        }
        for (byte x = 15; x <= 18; x++) {
            tileMap.tiles[0][x][14] = (byte) value;
        }
        tileMap.tiles[0][24][14] = (byte) value;
        tileMap.tiles[0][25][14] = (byte) value;
        for (byte x = 19; x <= 21; x++) {
            tileMap.tiles[0][x][17] = (byte) value;
        }
        tileMap.tiles[0][16][20] = (byte) value;
        tileMap.tiles[0][17][20] = (byte) value;
    }

    /**
     * Plays Veril's entrance: for 3 s, row 6 columns 13 to 27 and the trap tiles flash together
     * between tile 5 and 0 every 300 ms while frames render with the player's flags cleared. Then
     * the row is emptied, the flags restored, a banner shown, and Veril activated at y 80.
     * findSprite returns null when no sprite has the name, so a Veril sprite must already be
     * spawned.
     */
    private void playIntro() throws GameException {
        Sprite v = findSprite("Veril");
        int savedFlags = stateFlags;
        stateFlags = FLAG_NONE;
        long startMs = canvas.getGameTime();
        long nowMs;
        do {
            nowMs = canvas.getGameTime();
            byte lit = (byte) (nowMs / 300L % 2L * 5L);
            for (int i = 13; i <= 27; i++) {
                tileMap.tiles[0][i][6] = lit;
            }
            if (lit == 5) {
                setTrapTiles(true);
            } else {
                setTrapTiles(false);
            }
            renderFrame(0);
            tick();
        } while (nowMs - startMs < 3000L);
        for (int i = 13; i <= 27; i++) {
            tileMap.tiles[0][i][6] = 0;
        }
        stateFlags = savedFlags;
        showBanner(texts.get(TEXT_VERIL_INTRO));
        verilActive = true;
        verilStartMs = canvas.getGameTime();
        v.startY = TILE_SIZE * 5;
        v.y = v.startY;
    }

    /**
     * First sprite whose name equals the argument, or null when there is none.
     */
    private Sprite findSprite(String name) {
        for (int i = 0; i < MAX_SPRITES; i++) {
            Sprite s = sprites[i];
            if (s.name.equals(name)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Draws one 24 px column of the message-box image stretched to the given height: image rows 0
     * to 7 at the top, rows 8 to 15 repeated for each middle 8 px band, and rows 16 to 23 for the
     * bottom band. bobOffsetX picks the image column, clipOffsetX the screen column.
     */
    private void drawBoxColumn(int x, int y, int width, int height, int bobOffsetX, int clipOffsetX) {
        canvas.graphics.setClip(x + clipOffsetX, y, 24, 8);
        canvas.drawBob(BOB_MESSAGE_BOX, x + bobOffsetX, y, 0);
        for (int i = 1; i < height / 8 - 1; i++) {
            canvas.graphics.setClip(x + clipOffsetX, y + i * 8, 24, 8);
            canvas.drawBob(BOB_MESSAGE_BOX, x + bobOffsetX, y + (i - 1) * 8, 0);
        }
        canvas.graphics.setClip(x + clipOffsetX, y + height - 8, 24, 8);
        canvas.drawBob(BOB_MESSAGE_BOX, x + bobOffsetX, y + height - 24, 0);
    }

    /**
     * Shows text two lines per page in a framed box: each page is typed out one character per
     * tick, then a small marker blinks in the bottom-right corner until fire is pressed. Lines
     * come from findLineBreak with the box width less 10 px. textOnly is held the whole time, so
     * only the star key pauses.
     */
    private void showScrollingText(int x, int y, int width, int height, String text)
            throws GameException {
        int lastX = x + width - 24;
        int lastY = y + height - 16;
        int lineW = width - 10;
        int lineStart = 0;
        int lineEnd = findLineBreak(text, lineStart, lineW);
        int nextEnd = findLineBreak(text, lineEnd, lineW);
        canvas.textOnly = true;
        do {
            drawBoxColumn(x, y, width, height, 0, 0);
            drawBoxColumn(x, y, width, height, 1, 1);
            for (int i = 0; i < width - 48; i += 24) {
                drawBoxColumn(x, y, width, height, i, i + 24);
                drawBoxColumn(x, y, width, height, i + 1, i + 25);
            }
            drawBoxColumn(x, y, width, height, width - 100, width - 24);
            drawBoxColumn(x, y, width, height, width - 101, width - 25);
            canvas.resetClip();
            canvas.setGray(0);
            for (int i = lineStart + 1; i <= lineEnd; i++) {
                canvas.graphics.drawSubstring(text, lineStart, i - lineStart,
                        x + 6, y + 6, Graphics.TOP | Graphics.LEFT);
                tick();
            }
            // A second line is typed only when text remains after the first.
            if (lineEnd + 1 < text.length()) {
                for (int i = lineEnd + 1; i <= nextEnd; i++) {
                    canvas.graphics.drawSubstring(text, lineEnd, i - lineEnd,
                            x + 6, y + 18, Graphics.TOP | Graphics.LEFT);
                    tick();
                }
            }
            // Blink the "next page" marker until the player confirms.
            do {
                // The marker is plain white one second in three and shows a small red figure the
                // rest of the time.
                if (canvas.getGameTime() / 1000L % 3L == 0L) {
                    canvas.setGray(255);
                    canvas.graphics.fillRect(lastX, lastY, 8, 8);
                } else {
                    canvas.setGray(0);
                    canvas.graphics.fillRect(lastX, lastY, 8, 8);
                    canvas.graphics.setColor(255, 0, 0);
                    canvas.graphics.drawLine(lastX + 2, lastY + 1, lastX + 5, lastY + 1);
                    canvas.graphics.drawLine(lastX + 2, lastY + 2, lastX + 2, lastY + 2);
                    canvas.graphics.drawLine(lastX + 2, lastY + 3, lastX + 5, lastY + 3);
                    canvas.graphics.drawLine(lastX + 5, lastY + 4, lastX + 5, lastY + 4);
                    canvas.graphics.drawLine(lastX + 2, lastY + 5, lastX + 5, lastY + 5);
                }
                canvas.setGray(0);
                tick();
            } while (!isKeyPressed(ACTION_FIRE, true));
            // The next page starts where this page's second line ended.
            lineStart = nextEnd;
            lineEnd = findLineBreak(text, lineStart, lineW);
            nextEnd = findLineBreak(text, lineEnd, lineW);
        } while (lineStart < text.length());
        canvas.resetClip();
        canvas.fillRectGray(0, 0, canvas.screenWidth, canvas.screenHeight, 0);
        canvas.textOnly = false;
        redrawNeeded = true;
    }

    /**
     * A 48 px tall box, 10 px narrower than the screen, 2 px above its bottom.
     */
    private void showBanner(String text) throws GameException {
        int w = canvas.screenWidth - 10;
        int h = 48;
        showScrollingText(canvas.centerX - w / 2, canvas.screenHeight - h - 2, w, h, text);
    }

    /**
     * Keeps the scene running without player control: sprites move and the camera follows, with
     * the grey grid of renderFrame(1) on top.
     */
    private void waitAndUpdate(int durationMs) throws GameException {
        long startMs = canvas.getGameTime();
        long nowMs;
        do {
            nowMs = canvas.getGameTime();
            renderFrame(1);
            tick();
            updateSprites(nowMs);
            updateCamera();
        } while (nowMs - startMs < durationMs);
    }

    /**
     * Ends the Veril stage: the player is put at tile column 21, row 11, a cell setTrapTiles(true)
     * fills with floor; Veril's rest height drops three tiles and flames are removed before a 5 s
     * scene. round then goes up, unlock progress is updated, a banner may show, and levelEnded
     * ends the stage.
     */
    private void finishVerilStage() throws GameException {
        playerX = tileMap.tileToPixelX(21);
        playerY = tileMap.tileToPixelY(11);
        verilActive = false;
        torchOn = false;
        Sprite v = findSprite("Veril");
        v.startY = v.startY + TILE_SIZE * 3;
        setTrapTiles(true);
        for (int i = 0; i < MAX_SPRITES; i++) {
            if (sprites[i].name == "FlameA") {
                sprites[i].name = "NULL";
            }
        }
        waitAndUpdate(5000);
        round++;
        // Progress moves only when this character was at its unlock limit. Reaching round 4 also
        // needs the other character at 2 or more, else round steps back: the first character at 3
        // with progressAlt 1 stays at 3. Reaching 4 unlocks it for both.
        if ((secondCharacter && round - 1 == progressAlt) || (!secondCharacter && round - 1 == progressMain)) {
            if (secondCharacter) {
                if (round == 4 && progressMain < round - 2) {
                    round--;
                }
                progressAlt = round;
            } else {
                if (round == 4 && progressAlt < round - 2) {
                    round--;
                }
                progressMain = round;
            }
            if (round == 4) {
                progressAlt = 4;
                progressMain = 4;
            }
        }
        int index = -1;
        // When the two characters' progress is more than one round apart, the banner is text 49 or
        // 50 by which one is ahead; otherwise rounds 2, 3, 4 and 5 pick texts 51, 52, 53 and 48.
        if ((round - progressMain > 1 && secondCharacter) || (round - progressAlt > 1 && !secondCharacter)) {
            if (progressAlt > progressMain) {
                index = 2;
            } else {
                index = 3;
            }
        }
        if (index == -1) {
            if (round == 2) {
                index = 4;
            }
            if (round == 3) {
                index = 5;
            }
            if (round == 4) {
                index = 6;
            }
            if (round == 5) {
                index = 1;
            }
        }
        if (index != -1) {
            showBanner(texts.get(47 + index));
        }
        levelEnded = true;
        v.name = "NULL";
    }

    /**
     * Moves shurikens and sprites, handles stage 6's end and entrance, then spawns from markers.
     * The entrance starts once tile column 25's left edge, 400 px, is less than screenWidth - 24
     * px right of cameraX: with cameraX 300 and a 128 px screen, 100 < 104.
     */
    private void updateLevel() throws GameException {
        long now = canvas.getGameTime();
        updateShurikens(now);
        updateSprites(now);
        if (stage == 6) {
            if (verilDefeated) {
                finishVerilStage();
                return;
            }
            if (25 * TILE_SIZE - cameraX < canvas.screenWidth - 24 && !verilActive) {
                playIntro();
            }
        }
        spawnFromMarkers();
    }

    /**
     * Looks for exit tile 7 in five columns, two tiles each side of a point 8 px ahead and 24 px
     * above the feet.
     */
    private boolean isExitAhead() {
        int dx;
        if (facing == FACING_RIGHT) {
            dx = 8;
        } else {
            dx = -8;
        }
        int x = playerX + dx;
        int y = playerY - 3 * TILE_SIZE / 2;
        for (int i = -2; i <= 2; i++) {
            if (tileMap.tileAt(x + TILE_SIZE * i, y, 0) == 7) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks up tile 21 in the cell 8 px ahead at 8 px above the feet and in the cell one tile
     * higher. Taken cells become 0 with altTiles, or 16 without, which then is neither floor nor
     * wall.
     */
    private void collectItem() {
        boolean collected = false;
        int replacement;
        if (altTiles) {
            replacement = 0;
        } else {
            replacement = 16;
        }
        int x = playerX - 8;
        if (facing == FACING_RIGHT) {
            x += 16;
        }
        int y = playerY - TILE_SIZE / 2;
        if (tileMap.tileAt(x, y, 0) == 21) {
            tileMap.setTile(replacement, x, y, 0);
            collected = true;
        }
        int upperY = y - TILE_SIZE;
        if (tileMap.tileAt(x, upperY, 0) == 21) {
            tileMap.setTile(replacement, x, upperY, 0);
            collected = true;
        }
        if (collected) {
            kills++;
            playSfx(7, 1, 100);
            // Ammo rises by 50 per pickup even past maxAmmo.
            if (!infiniteAmmo) {
                ammo += 50;
            }
            // Moving timerBase forward by 40000 ms adds 40 s to the countdown in updateTimer. It
            // also lowers the stage 7 row from getRisingRowY by 500 px (40000 / 80).
            timerBase += 40000L;
            tileMap.dirty = true;
            hudDirty = true;
        }
    }

    /**
     * Shows the continues left, then counts down 9 to 0 with one skippable message per second; a
     * key press on any of them accepts and returns true.
     */
    private boolean showContinuePrompt() throws GameException {
        showMessage(texts.get(19) + " (" + continues + ")", 1000);
        for (int i = 9; i >= 0; i--) {
            if (showMessage(texts.get(20) + " " + i, 1000, false)) {
                return true;
            }
        }
        return false;
    }

    private void loadVerilSprite() {
        canvas.freeBob(BOB_VERIL);
        canvas.loadBob(BOB_VERIL, "/pics/veril.png");
    }

    private void loadMurasakiSprite() {
        canvas.loadBob(BOB_MURASAKI, "/pics/murasaki.png");
    }

    /**
     * Variant A is the plain skeleton image; B and C set a few palette bytes and load a recoloured
     * copy into the same slot.
     */
    private void loadEnemySprite(int bobId, String variant) {
        byte[] paletteValues = new byte[48];
        String path = "/pics/skeleton.png";
        canvas.freeBob(bobId);
        if (variant.equals("A")) {
            canvas.loadBob(bobId, path);
            return;
        }
        paletteValues[9] = -1;
        paletteValues[10] = -1;
        paletteValues[11] = -1;
        paletteValues[7] = -96;
        if (variant.equals("B")) {
            paletteValues[3] = -96;
            paletteValues[6] = -1;
        }
        if (variant.equals("C")) {
            paletteValues[5] = -96;
            paletteValues[8] = -1;
        }
        canvas.loadPaletteBob(bobId, path, paletteValues);
    }

    private void loadStage() throws GameException {
        // Stages 2, 4 and 5 use tile2.png with altTiles false. There, tile 16 is cleared from
        // layer 0 and isSolidTile and isWallTile ignore it.
        if (stage != 2 && stage != 4 && stage != 5) {
            altTiles = true;
        } else {
            altTiles = false;
        }
        // Frees every image from the tileset slot BOB_TILESET upward before the new map loads.
        for (int i = BOB_TILESET; i < canvas.bobs.length; i++) {
            canvas.freeBob(i);
        }
        if (tileMap != null) {
            tileMap.dispose();
        }
        tileMap = new TileMap(canvas, canvas.clipLeft, canvas.clipTop, canvas.clipRight, canvas.clipBottom);
        setLoadProgress(70);
        if (altTiles) {
            tileMap.loadTileset("/pics/tile1.png", BOB_TILESET);
        } else {
            tileMap.loadTileset("/pics/tile2.png", BOB_TILESET);
        }
        setLoadProgress(80);
        // The map file name is built from the stage number.
        tileMap.loadMap("/pics/map" + stage + ".MAP", stage, 2);
        setLoadProgress(85);
        if (altTiles) {
            tileMap.addFlatBlock((short) 3, 8939008);
        } else {
            tileMap.addFlatBlock((short) 22, 10375732);
        }
        if (!altTiles) {
            for (int col = 0; col < tileMap.mapWidth; col++) {
                for (int row = 0; row < tileMap.mapHeight; row++) {
                    if (tileMap.tiles[0][col][row] == 16) {
                        tileMap.tiles[0][col][row] = 0;
                    }
                }
            }
        }
        tileMap.setClearColor(0, 0, 0);
        setLoadProgress(90);
        // Image variant by stage: A for 1 and 2, B for 3 and 4, C for 5 and 7; stage 6 loads Veril
        // and the flame instead. spawnFromMarkers picks kinds by its own stage ranges, so stage 3
        // spawns SkeletonA stats with the B image.
        if (stage != 6) {
            if (stage <= 2) {
                loadEnemySprite(BOB_SKELETON, "A");
            }
            if (stage == 3 || stage == 4) {
                loadEnemySprite(BOB_SKELETON, "B");
            }
            if (stage == 5 || stage == 7) {
                loadEnemySprite(BOB_SKELETON, "C");
            }
        } else {
            loadVerilSprite();
            canvas.freeBob(BOB_FLAME);
            canvas.loadBob(BOB_FLAME, "/pics/flame.png");
        }
    }

    /**
     * Fresh player state at the position setupStage chose: no motion, facing right, full health.
     * The jump and previous positions equal the current one so the first hit sweep covers no
     * distance.
     */
    void resetLevelState() {
        throwPending = false;
        invulnerable = false;
        resetFlag = false;
        jumpStartX = playerX;
        jumpStartY = playerY;
        prevPlayerX = playerX;
        prevPlayerY = playerY;
        stateFlags = FLAG_NONE;
        facing = FACING_RIGHT;
        health = maxHealth;
    }

    /**
     * timeBudget 300 with 12.5 s gone since timerBase gives 288; the status bar is marked only
     * when the whole second changes. The clock freezes after game over.
     */
    private void updateTimer(long now) {
        if ((stateFlags & FLAG_GAME_OVER) != 0) {
            return;
        }
        int left = (int) (timeBudget - (now - timerBase) / 1000L);
        if (left != secondsLeft) {
            secondsLeft = left;
            hudDirty = true;
        }
    }

    /**
     * Starts game over when health is 0 or less, the timer reads exactly 0, or in stage 7 before
     * the boss the player is more than screenHeight + 34 px below the rising row. stateFlags
     * becomes only FLAG_GAME_OVER, so playLevel stops reading controls, and rewards carried from
     * the last results are dropped.
     */
    private void checkGameOver() {
        long now = canvas.getGameTime();
        if ((stateFlags & FLAG_GAME_OVER) != 0) {
            return;
        }
        if (health <= 0 || secondsLeft == 0 ||
                (playerY - getRisingRowY() > canvas.screenHeight + 34 && !bossSpawned && stage == 7)) {
            stateFlags = FLAG_GAME_OVER;
            stateTime = now;
            infiniteAmmo = false;
            invulnerable = false;
            redrawNeeded = true;
            bonusTime = 0;
        }
    }

    /**
     * Plays the loss sound, names the cause and offers a continue. Accepting spends one and
     * returns true, so runGame calls playLevel again on the same stage, which was not advanced;
     * otherwise it shows the game-over text and returns false, ending the run.
     */
    private boolean handleOutOfLives(long now) throws GameException {
        playSfx(4, 1, 100);
        if (health <= 0) {
            showMessage(texts.get(21), 3000);
        } else if (secondsLeft == 0) {
            showMessage(texts.get(22), 3000);
        }
        if (continues > 0 && showContinuePrompt()) {
            canvas.stopSoundAt(4);
            continues--;
            redrawNeeded = true;
            return true;
        }
        showMessage(texts.get(18), 3000);
        canvas.stopSoundAt(4);
        return false;
    }

    /**
     * Draws exactly digits places, highest first, with leading zeros: 42 in three places draws 0,
     * 4, 2, and 1234 draws 234. Each step moves right by that digit's width.
     */
    void drawDigits(int x, int y, int value, int digits) {
        for (int p = digits; p > 0; p--) {
            int place = 1;
            for (int j = 0; j < p - 1; j++) {
                place = place * 10;
            }
            int digit = value / place % 10;
            canvas.drawSpriteFrame(BOB_NUMBERS, x, y, digit, digitRegions, 0);
            x += digitRegions[digit][2];
        }
    }

    /**
     * Draws the status bar 40 px above the bottom. A full redraw also draws the static frame,
     * blacking out the strip when the bar image is narrower than the screen. Then kills and
     * killTotal are drawn as single digit frames, the timer and ammo as three digits over filled
     * boxes, a shuriken icon, and a 48 px health bar: 5 of 10 health fills 24 px.
     */
    void drawHud(boolean fullRedraw) {
        int hudY = canvas.screenHeight - 40;
        if (fullRedraw && canvas.bobs[BOB_STATUS_UP].getWidth() < canvas.screenWidth) {
            canvas.fillRectGray(0, hudY + 6, canvas.screenWidth, 40, 0);
        }
        int hudX = canvas.centerX - 64;
        canvas.drawBob(BOB_STATUS_UP, hudX, hudY, 0);
        hudY += 6;
        if (fullRedraw) {
            canvas.drawBob(BOB_STATUS, hudX, hudY, 0);
            canvas.drawStripFrame(BOB_STATUS, hudX + 64, hudY, 0, 64, 2);
            canvas.resetClip();
        }
        canvas.setGray(198);
        canvas.drawSpriteFrame(BOB_NUMBERS, hudX + 26, hudY + 11, kills, digitRegions, 0);
        canvas.drawSpriteFrame(BOB_NUMBERS, hudX + 35, hudY + 11, killTotal, digitRegions, 0);
        if (fullRedraw) {
            canvas.graphics.setClip(hudX + 63, hudY + 5, 18, 11);
            canvas.drawBob(BOB_STATUS, hudX + 40, hudY - 3, 0);
        }
        canvas.graphics.fillRect(hudX + 65, hudY + 7, 14, 8);
        drawDigits(hudX + 65, hudY + 8, secondsLeft, 3);
        canvas.resetClip();
        if (fullRedraw) {
            canvas.graphics.fillRect(hudX + 81, hudY + 8, 40, 13);
            canvas.graphics.fillRect(hudX + 110, hudY + 6, 10, 16);
            canvas.graphics.setClip(hudX + 104, hudY + 9, 18, 11);
            canvas.drawBob(BOB_STATUS, hudX + 103, hudY, 0);
        }
        canvas.graphics.fillRect(hudX + 106, hudY + 10, 14, 8);
        drawDigits(hudX + 106, hudY + 11, ammo, 3);
        if (secondCharacter) {
            // The icon follows ammo: an x offset of |ammo % 6 - 3| for the second character, frame
            // ammo % 3 for the first.
            canvas.drawStripFrame(BOB_SHURIKEN, hudX + 88 + canvas.abs(ammo % 6 - 3), hudY + 12, 0, 16, 0);
        } else {
            canvas.drawStripFrame(BOB_SHURIKEN, hudX + 89, hudY + 10, ammo % 3, 12, 0);
        }
        canvas.resetClip();
        canvas.graphics.fillRect(hudX + 40, hudY + 24, 48, 5);
        canvas.graphics.setColor(204, 85, 85);
        canvas.graphics.fillRect(hudX + 40, hudY + 24, health * 48 / maxHealth, 5);
        redrawNeeded = false;
        hudDirty = false;
    }

    /**
     * Sets per-stage ammo, seconds, pickup target and start tile. The second character gets three
     * times the ammo and 6 health, the first 10. bonusTime is then added: stage 2 after a D rank
     * gets 750 s. With infinite ammo the count is set to 999.
     */
    private void setupStage() {
        bossSpawned = false;
        // Stages 6 and 7 always run with infinite ammo.
        if (stage >= 6) {
            infiniteAmmo = true;
        }
        switch (stage) {
        case 1:
            maxAmmo = 30;
            timeBudget = 300L;
            killTotal = 3;
            playerX = tileMap.tileToPixelX(2);
            playerY = tileMap.tileToPixelY(5);
            break;
        case 2:
            maxAmmo = 70;
            timeBudget = 700L;
            killTotal = 7;
            playerX = tileMap.tileToPixelX(7);
            playerY = tileMap.tileToPixelY(57);
            break;
        case 3:
            maxAmmo = 100;
            timeBudget = 700L;
            killTotal = 9;
            playerY = tileMap.tileToPixelY(9);
            playerX = tileMap.tileToPixelX(28);
            break;
        case 4:
            maxAmmo = 250;
            timeBudget = 999L;
            killTotal = 9;
            playerX = tileMap.tileToPixelX(4);
            playerY = tileMap.tileToPixelY(8);
            break;
        case 5:
            maxAmmo = 250;
            timeBudget = 999L;
            killTotal = 9;
            playerX = tileMap.tileToPixelX(85);
            playerY = tileMap.tileToPixelY(5);
            break;
        case 6:
            timeBudget = 300L;
            killTotal = 0;
            playerX = tileMap.tileToPixelX(2);
            playerY = tileMap.tileToPixelY(6);
            // The flame timer starts with the stage, so the first flame can come 1500 ms after it
            // once the torch is on.
            lastFlameMs = canvas.getGameTime();
            verilActive = false;
            torchOn = false;
            verilDefeated = false;
            break;
        case 7:
            timeBudget = 300L;
            killTotal = 0;
            playerX = tileMap.tileToPixelX(2);
            playerY = tileMap.tileToPixelY(78);
            break;
        default:
            break;
        }
        if (secondCharacter) {
            maxAmmo *= 3;
            maxHealth = 6;
        } else {
            maxHealth = 10;
        }
        timeBudget += bonusTime;
        if (infiniteAmmo) {
            maxAmmo = 999;
        }
    }

    /**
     * Counts the shown percentage up with progress / 10 until it reaches the real value: at
     * progress 400 a 75 % stat shows 40 % and a 30 % stat shows 30 %.
     */
    private void showStat(String label, int x, int y, int progress, int percent) {
        canvas.drawTextLeft(0, x, y, label);
        if (percent < progress / 10) {
            canvas.drawTextLeft(0, x + 60, y, percent + "%");
        } else {
            canvas.drawTextLeft(0, x + 60, y, progress / 10 + "%");
        }
    }

    /**
     * Ends a cleared stage: 2 s of fading lines over the last frame, a message, then five
     * percentages counted up on a brightening screen (progress reaches 1000 after 5 s), a 5 s
     * wait, and a rank with its reward for the next stage.
     */
    private void showResults() throws GameException {
        long startMs = canvas.getGameTime();
        infiniteAmmo = false;
        invulnerable = false;
        bonusTime = 0;
        stateFlags = FLAG_NONE;
        long nowMs;
        do {
            nowMs = canvas.getGameTime();
            renderFrame(0);
            drawScanlines(4 - (int) (nowMs - startMs) * 4 / 2000, 80, 80, 80, true);
            tick();
        } while (nowMs - startMs < 2000L);
        playSfx(3, 1, 100);
        canvas.fillRectGray(0, 0, canvas.screenWidth, canvas.screenHeight, 80);
        tick();
        canvas.setGray(0);
        showMessage(texts.get(23), 3000);
        canvas.fillRectGray(0, 0, canvas.screenWidth, canvas.screenHeight, 0);
        tick();
        canvas.setGray(0);
        // Percentages of time left in the budget, health, enemies killed out of totalTargets
        // markers, pickups out of killTotal, and hits; with no throws the hit rate is 100.
        int timePct = (int) (secondsLeft * 100 / timeBudget);
        int healthPct = health * 100 / maxHealth;
        int enemyPct = enemiesKilled * 100 / totalTargets;
        int killPct = kills * 100 / killTotal;
        int hitPct;
        if (thrownCount != 0) {
            hitPct = 100 - missed * 100 / thrownCount;
        } else {
            hitPct = 100;
        }
        long countStartMs = canvas.getGameTime();
        int x = canvas.centerX - 43;
        int lineGap = canvas.max(12, lineHeight);
        int progress;
        do {
            progress = (int) (canvas.getGameTime() - countStartMs) / 5;
            if (progress > 1000) {
                progress = 1000;
            }
            int shade = progress * 255 / 1000;
            canvas.fillRectGray(0, 0, canvas.screenWidth, canvas.screenHeight, shade);
            canvas.setGray(0);
            int y0 = canvas.centerY - 30;
            showStat(texts.get(24), x, y0, progress, timePct);
            int y1 = y0 + lineGap;
            showStat(texts.get(25), x, y1, progress, healthPct);
            int y2 = y1 + lineGap;
            showStat(texts.get(26), x, y2, progress, enemyPct);
            int y3 = y2 + lineGap;
            showStat(texts.get(27), x, y3, progress, killPct);
            int y4 = y3 + lineGap;
            showStat(texts.get(28), x, y4, progress, hitPct);
            tick();
        } while (progress != 1000);
        waitMillis(5000L);
        canvas.stopSoundAt(3);
        // Score is time + 2 × health + enemies + 3 × pickups + hits, plus 300 for all pickups and
        // 100 each for full health, all enemies and no misses. 50 % time, 80 % health, all enemies
        // and pickups and 90 % hits give 50 + 160 + 100 + 300 + 90 + 300 + 100 = 1100, rank S.
        int total = timePct + healthPct * 2 + enemyPct + killPct * 3 + hitPct;
        if (killPct == 100) {
            total = total + 300;
        }
        if (healthPct == 100) {
            total = total + 100;
        }
        if (enemyPct == 100) {
            total = total + 100;
        }
        if (hitPct == 100) {
            total = total + 100;
        }
        canvas.fillRectGray(0, 0, canvas.screenWidth, canvas.screenHeight, 0);
        tick();
        String rankLabel = texts.get(29);
        // Ranks: S from 1000 adds a continue, A from 800 a shield, B from 650 infinite ammo, C
        // from 500 150 s, D from 300 50 s, E nothing.
        if (total >= 1000) {
            showMessage(rankLabel + ": S", 3000);
            showMessage(texts.get(30) + " +1", 2000);
            continues++;
        }
        if (total >= 800 && total < 1000) {
            showMessage(rankLabel + ": A", 3000);
            showMessage(texts.get(31), 2000);
            shieldPending = true;
        }
        if (total >= 650 && total < 800) {
            showMessage(rankLabel + ": B", 3000);
            showMessage(texts.get(32), 2000);
            infiniteAmmo = true;
        }
        if (total >= 500 && total < 650) {
            showMessage(rankLabel + ": C", 3000);
            showMessage(texts.get(33) + " +150", 2000);
            bonusTime = 150;
        }
        if (total >= 300 && total < 500) {
            showMessage(rankLabel + ": D", 3000);
            showMessage(texts.get(33) + " +50", 2000);
            bonusTime = 50;
        }
        if (total < 300) {
            showMessage(rankLabel + ": E", 3000);
            showMessage(texts.get(34), 2000);
        }
    }

    /**
     * Counts every positive cell of the top layer, the marker layer, over the whole map.
     */
    private int countMarkers() {
        int count = 0;
        int layer = tileMap.layerCount() - 1;
        for (int y = 0; y < tileMap.mapHeight; y++) {
            for (int x = 0; x < tileMap.mapWidth; x++) {
                if (tileMap.tiles[layer][x][y] > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Plays one stage and returns true when runGame should call it again: after a continue (same
     * stage), after the results screen (next stage), or when the Veril stage ends in round 5
     * (round steps back to 4 for stage 7). It returns false when the run ends: pause key, loss
     * without continue, bonusEnabled, the boss beaten, or the Veril stage ending in an earlier
     * round.
     */
    private boolean playLevel() throws GameException {
        long now = canvas.getGameTime();
        for (int i = 0; i < MAX_SPRITES; i++) {
            sprites[i].reset(now);
        }
        for (int i = 0; i < MAX_SHURIKENS; i++) {
            shurikens[i].reset(now);
        }
        canvas.release();
        loadStage();
        // Counted before play starts, because spawnFromMarkers zeroes markers as they spawn.
        totalTargets = countMarkers();
        setupStage();
        resetLevelState();
        kills = 0;
        ammo = maxAmmo;
        thrownCount = 0;
        missed = 0;
        enemiesKilled = 0;
        // The camera is settled with 100 easing steps before the first frame.
        timerBase = canvas.getGameTime();
        for (int i = 0; i < 100; i++) {
            updateCamera();
        }
        secondsLeft = (int) timeBudget;
        redrawNeeded = true;
        canvas.repaintRegion(0, 0, canvas.screenWidth, canvas.screenHeight);
        playSfx(2, 1, 100);
        showMessage(texts.get(15) + " " + stage, 500);
        long startMs = canvas.getGameTime();
        // timerBase is set again after the stage message, so the message's time is not counted.
        timerBase = startMs;
        resumeGame(false);
        canvas.textOnly = false;
        levelEnded = false;
        bossDefeated = false;
        if (shieldPending) {
            shieldPending = false;
            invulnerable = true;
            // A shield lasts 20 s, since invulnerability ends 2000 ms after lastHitMillis.
            lastHitMillis = startMs + 20000L - 2000L;
        }
        // Frames run until the exit tile is ahead, the Veril stage ends or the boss falls.
        do {
            long frameNow = canvas.getGameTime();
            updateTimer(frameNow);
            checkGameOver();
            if (canvas.graphics != null) {
                // A drawing failure, or a NullPointerException inside tick, skips only that part
                // of the frame.
                try {
                    renderFrame(0);
                } catch (Exception e) {
                }
            }
            try {
                tick();
            } catch (NullPointerException e) {
            }
            Thread.yield();
            if ((stateFlags & FLAG_GAME_OVER) == 0) {
                handleControls();
                collectItem();
            }
            updateLevel();
            updateCamera();
            // The pause key ends the run at once.
            if (isKeyPressed(ACTION_PAUSE, true)) {
                return false;
            }
            // Game over plays out for 3 s of fading lines before the loss handling.
            if ((stateFlags & FLAG_GAME_OVER) != 0 && frameNow - stateTime > 3000L) {
                leaveGame(false);
                canvas.textOnly = true;
                return handleOutOfLives(frameNow);
            }
        } while (!isExitAhead() && !levelEnded && !bossDefeated);
        leaveGame(false);
        canvas.textOnly = true;
        // After the boss, 5 s of the scene and a closing banner end the run.
        if (bossDefeated) {
            waitAndUpdate(5000);
            showBanner(texts.get(54));
            return false;
        }
        // stage goes up before results, so a Veril ending in round 5 goes on to stage 7.
        stage++;
        if (!levelEnded) {
            showResults();
            if (bonusEnabled) {
                showMessage(texts.get(46), 3000, false);
                return false;
            }
            return true;
        }
        if (round != 5) {
            return false;
        }
        round--;
        return true;
    }

    /**
     * Runs one play session from stage 1 with one continue. Quitting from the pause menu throws
     * GameException, caught here to clear the map and initialise the canvas again. Either way
     * progress is capped at 4, images are freed, the save is written, and the title assets except
     * the character picture are reloaded for the menu.
     */
    private void runGame() throws GameException {
        canvas.stopSoundAt(SFX_START);
        unloadAssets();
        loadGameAssets();
        loopCount = 0;
        continues = 1;
        stage = 1;
        infiniteAmmo = false;
        invulnerable = false;
        bonusTime = 0;
        canvas.textOnly = false;
        try {
            while (playLevel()) {
            }
        } catch (GameException e) {
            tileMap.clearBuffer();
            releaseAssets();
            canvas.init(false, this);
        }
        if (progressAlt > 4) {
            progressAlt = 4;
        }
        if (progressMain > 4) {
            progressMain = 4;
        }
        canvas.textOnly = true;
        releaseAssets();
        writeSaveData();
        loadTitleAssets(false);
    }

    /**
     * Menu backdrop: 48 × 32 px tiles scrolling up and left one pixel per 100 ms and wrapping
     * every 96, with every other column shifted down 16 px. The brightness level follows the
     * positive half of a sine, one degree per 10 ms.
     */
    void drawBackground() {
        long now = canvas.getGameTime();
        int offset = (int) (now / 100L % 96L);
        int startX = -offset;
        int startY = -offset - 32;
        int sineVal = canvas.sine((int) (now / 10L % 360L));
        if (sineVal < 0) {
            sineVal = 0;
        }
        int bobId = BOB_BACKDROP + sineVal * frameCount / 108;
        for (int y = startY; y < canvas.screenHeight; y += 32) {
            int parity = 1;
            for (int x = startX; x < canvas.screenWidth; x += 48) {
                if (x + 48 >= 0 && y + 48 >= 0) {
                    canvas.drawBob(bobId, x, y + 8 * (parity + 1), 0);
                }
                parity *= -1;
            }
        }
    }

    /**
     * Draws a framed list at x, y: an 8 px top piece, center pieces stacked to cover menuCount ×
     * lineHeight with the last one clipped, and a bottom piece. Rows are centered 30 px right of
     * x. The entry equal to texts.get(6) is hidden one 200 ms step in three. With showCursor, a
     * spinning shuriken swaying with the sine marks menuIndex.
     */
    void drawMenuList(int x, int y, boolean showCursor) {
        long now = canvas.getGameTime();
        int startY = y;
        int rowHeight = canvas.bobs[BOB_MENU_CENTER].getHeight();
        canvas.drawBob(BOB_MENU_UP, x, y, 0);
        y += 8;
        int i;
        for (i = 0; i < menuCount * lineHeight - rowHeight; i += rowHeight) {
            canvas.drawBob(BOB_MENU_CENTER, x, y, 0);
            y += rowHeight;
        }
        int remaining = menuCount * lineHeight - i + 1;
        canvas.graphics.setClip(0, y, canvas.screenWidth, remaining);
        canvas.drawBob(BOB_MENU_CENTER, x, y, 0);
        canvas.resetClip();
        // The bottom piece's y rounds the list height down to an even number: 3 rows of 13 px put
        // it at y + 8 + 38 + 1.
        int bottomY = startY + 8 + menuCount * lineHeight / 2 * 2 + 1;
        canvas.drawBob(BOB_MENU_DOWN, x, bottomY, 0);
        int rowY = startY + 8;
        for (int row = 0; row < menuCount; row++) {
            if (menuItems[row] != texts.get(6) || now / 200L % 3L > 0L) {
                canvas.drawTextCentered(1, x + 30, rowY, menuItems[row]);
            }
            rowY += lineHeight;
        }
        if (showCursor) {
            int bob = canvas.sine((int) (now / 2L % 360L)) / 30;
            canvas.drawStripFrame(BOB_MENU_CURSOR, x - bob - 14, startY + 8 + lineHeight * menuIndex,
                    (int) (now / 100L % 3L), 12, 0);
            canvas.resetClip();
        }
    }

    /**
     * Title image centered, one sixteenth of the height down, swaying up and down by sine / 20.
     */
    void drawMenuLogo() {
        int bob = canvas.sine((int) (canvas.getGameTime() / 10L % 360L)) / 20;
        canvas.drawBob(BOB_TITLE, canvas.screenWidth / 2 - canvas.bobs[BOB_TITLE].getWidth() / 2,
                canvas.screenHeight / 16 + bob, 0);
    }

    /**
     * Returns where a line starting at start should end to fit maxWidth. Measuring begins 15
     * characters in; characters are added until the width reaches maxWidth, remembering the last
     * space, and the break goes just after it, or on it within two characters of the end. With no
     * space, the line grows one character at a time and the last end still narrower than maxWidth
     * is returned. If the text ends first, its length is returned.
     */
    private int findLineBreak(String s, int start, int maxWidth) {
        Font font = canvas.graphics.getFont();
        int length = s.length();
        int pos = start + 15;
        int lastSpace = -1;
        do {
            if (pos >= length) {
                return length;
            }
            if (s.charAt(pos) == ' ' && pos != start) {
                lastSpace = pos;
                if (lastSpace < s.length() - 2) {
                    lastSpace++;
                }
            }
            pos++;
        } while (font.stringWidth(s.substring(start, pos)) < maxWidth);
        if (lastSpace >= 0) {
            return lastSpace;
        }
        // No space found: break in the middle of the word.
        int end = start;
        int previous;
        do {
            previous = end;
            end++;
        } while (font.stringWidth(s.substring(start, end)) < maxWidth);
        return previous;
    }

    /**
     * Shows a text resource full screen, wrapped to the screen width less 10 px. Non-interactive
     * screens scroll one row per 800 ms until the end; interactive ones page with up and down by
     * the screen height rounded down to whole rows. The loop ends on fire. A missing resource only
     * prints an error.
     */
    void showTextFile(String resPath, boolean interactive, boolean showVersion) throws GameException {
        if (!canvas.resourceExists(resPath)) {
            System.out.println("Error: " + resPath);
            return;
        }
        showMessage(texts.get(14), canvas.centerX, canvas.centerY, 0);
        String[] lines = texts.loadLines(resPath);
        if (showVersion) {
            // Entry 7 of the loaded lines gets the MIDlet-Version property appended, so such a
            // file needs at least eight lines.
            lines[7] = lines[7] + getAppProperty("MIDlet-Version");
        }
        // First pass counts the wrapped lines, second pass fills them in.
        String[] wrapped = new String[1];
        for (int pass = 0; pass < 2; pass++) {
            int count = 0;
            for (int i = 0; i < lines.length; i++) {
                int start = 0;
                do {
                    int end = findLineBreak(lines[i], start, canvas.screenWidth - 10);
                    if (pass > 0) {
                        wrapped[count] = lines[i].substring(start, end);
                    }
                    start = end;
                    count++;
                } while (start < lines[i].length());
            }
            if (pass == 0) {
                wrapped = new String[count];
            }
        }
        int rowHeight = canvas.graphics.getFont().getHeight();
        int pageTop = canvas.screenHeight / rowHeight * rowHeight;
        int scrollStep = 800;
        long startMs = canvas.getGameTime();
        // Scrolling stops 30 px past the last row: 40 rows of 12 px on a 160 px screen give 480 -
        // 160 + 30 = 350.
        int maxScroll = wrapped.length * rowHeight - canvas.screenHeight + 30;
        int scroll = 0;
        int autoScroll;
        if (!interactive) {
            autoScroll = 1;
        } else {
            autoScroll = 0;
        }
        int lastScroll = -1;
        do {
            long nowMs = canvas.getGameTime();
            int previous = lastScroll;
            // The position is the base plus elapsed time × rowHeight / 800 while auto-scrolling;
            // on leaving 0 to maxScroll it is clamped, auto-scroll stops, and the base is fixed
            // there.
            lastScroll = (int) (autoScroll * (nowMs - startMs) * rowHeight / scrollStep) + scroll;
            if (lastScroll < 0 || lastScroll > maxScroll) {
                if (lastScroll > maxScroll) {
                    lastScroll = maxScroll;
                }
                if (lastScroll < 0) {
                    lastScroll = 0;
                }
                autoScroll = 0;
                startMs = nowMs;
                scroll = lastScroll;
            }
            if (interactive) {
                if (isKeyPressed(ACTION_DOWN, true)) {
                    startMs = nowMs;
                    scroll = lastScroll + pageTop;
                }
                if (isKeyPressed(ACTION_UP, true)) {
                    startMs = nowMs;
                    scroll = lastScroll - pageTop;
                }
            }
            // The page is redrawn only when the position changed. Small screens draw only rows
            // wholly above the last row's space; others also draw rows partly on screen.
            if (previous != lastScroll) {
                canvas.fillRectGray(0, 0, canvas.screenWidth, canvas.screenHeight, 128);
                canvas.setGray(0);
                for (int i = 0; i < wrapped.length; i++) {
                    int rowY = i * rowHeight - lastScroll;
                    if (rowY >= 0 && rowY < canvas.screenHeight - rowHeight ||
                            !GameScreen.smallScreen && rowY > -rowHeight && rowY < canvas.screenHeight) {
                        canvas.graphics.drawString(wrapped[i], 5,
                                rowY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            tick();
            Thread.yield();
        } while (!isKeyPressed(ACTION_FIRE, true) || isBackPressed() || isFirePressed());
        wrapped = null;
        lines = null;
        System.gc();
    }

    /**
     * The about file scrolls by itself and carries the version number.
     */
    void showAbout() throws GameException {
        showTextFile("/game_about.txt", false, true);
    }

    /**
     * Help is paged by key.
     */
    void showHelp() throws GameException {
        showTextFile("/game_help.txt", true, false);
    }

    /**
     * Levels 1 to 4 map to texts 35 to 38 in parentheses; anything else gives the string "NULL".
     */
    private String levelLabel(int level) {
        if (level >= 1 && level <= 4) {
            return "(" + texts.get(34 + level) + ")";
        }
        return "NULL";
    }

    /**
     * The top 6 rows of the 13 px arrow image show only when up is true, the bottom 6 only when
     * down is true; with both false nothing shows.
     */
    private void drawArrows(int x, int y, boolean up, boolean down) {
        canvas.graphics.setClip(0, y, canvas.screenWidth, 13);
        if (!down) {
            canvas.graphics.clipRect(0, y, canvas.screenWidth, 6);
        }
        if (!up) {
            canvas.graphics.clipRect(0, y + 7, canvas.screenWidth, 6);
        }
        canvas.drawBob(BOB_ARROWS, x, y, 0);
        canvas.resetClip();
    }

    /**
     * Character and round select. Each column lists a character and its chosen round; left or
     * right switches character, up and down move that character's round between 1 and its unlocked
     * progress. Fire starts a 1 s fade and then sets round and returns true; back returns false.
     * The round choices are local copies, lost on back.
     */
    private boolean runOptionsMenu() throws GameException {
        long heldMs = 0L;
        int centerX = canvas.centerX;
        int halfWidth = canvas.bobs[BOB_MESSAGE_BOX].getWidth() / 2;
        int altLevel = progressAlt;
        int mainLevel = progressMain;
        // On screens under 100 px the heading is shown once as a message instead of being drawn
        // each frame.
        if (canvas.screenHeight < 100) {
            drawBackground();
            showMessage(texts.get(39), 1500);
        }
        do {
            long now = canvas.getGameTime();
            int second;
            if (secondCharacter) {
                second = 1;
            } else {
                second = 0;
            }
            drawBackground();
            int bob = canvas.sine((int) (now / 10L % 360L)) / 30;
            int baseY = canvas.screenHeight - 55;
            // Both columns share menuItems: three rows, the third blank.
            menuItems[2] = "";
            menuCount = 3;
            menuItems[0] = texts.get(40);
            menuItems[1] = levelLabel(mainLevel);
            // Only the selected column sways, as bob is multiplied by 1 or 0.
            drawMenuList(canvas.screenWidth / 4 - 30, baseY + bob * (1 - second), false);
            menuItems[0] = " " + texts.get(41);
            menuItems[1] = " " + levelLabel(altLevel);
            drawMenuList(canvas.screenWidth * 3 / 4 - 30, baseY + bob * second, false);
            // Arrows blink, hidden one 500 ms step in three, and show only the directions the
            // round can still move.
            if (now / 500L % 3L > 0L) {
                if (secondCharacter) {
                    drawArrows(canvas.screenWidth * 3 / 4 - 6, baseY + bob + 36,
                            altLevel > 1, altLevel < progressAlt);
                } else {
                    drawArrows(canvas.screenWidth / 4 - 6, baseY + bob + 36,
                            mainLevel > 1, mainLevel < progressMain);
                }
            }
            int titleY = 5;
            if (canvas.screenHeight >= 100) {
                canvas.drawBob(BOB_MESSAGE_BOX, centerX - halfWidth, titleY, 0);
                canvas.drawTextCentered(0, centerX, titleY + 6, texts.get(39));
            }
            if (heldMs == 0L) {
                if (isKeyPressed(ACTION_LEFT, true) || isKeyPressed(ACTION_RIGHT, true)) {
                    secondCharacter = !secondCharacter;
                }
                if (isKeyPressed(ACTION_UP, true)) {
                    if (secondCharacter) {
                        if (--altLevel < 1) {
                            altLevel = 1;
                        }
                    } else if (--mainLevel < 1) {
                        mainLevel = 1;
                    }
                }
                if (isKeyPressed(ACTION_DOWN, true)) {
                    if (secondCharacter) {
                        altLevel++;
                        if (altLevel > progressAlt) {
                            altLevel = progressAlt;
                        }
                    } else {
                        mainLevel++;
                        if (mainLevel > progressMain) {
                            mainLevel = progressMain;
                        }
                    }
                }
            } else {
                // After 1 s of fade the chosen round is committed.
                if (now - heldMs > 1000L) {
                    if (secondCharacter) {
                        round = altLevel;
                    } else {
                        round = mainLevel;
                    }
                    return true;
                }
                drawScanlines(7 - (int) (now - heldMs) * 6 / 1000, 0, 0, 0, true);
            }
            tick();
            // A fire press sets heldMs; the following passes fade and ignore the arrow keys, and
            // another fire press restarts the 1 s fade.
            if (isKeyPressed(ACTION_FIRE, true) || isFirePressed()) {
                heldMs = canvas.getGameTime();
            }
        } while (!isKeyPressed(ACTION_BACK, true) && !isBackPressed());
        return false;
    }

    /**
     * Two soft-key labels in the bottom corners, each over a menu frame piece placed from the
     * wider label's width.
     */
    void drawTwoLabels(String label1, String label2) {
        int w1 = canvas.graphics.getFont().stringWidth(label1);
        int w2 = canvas.graphics.getFont().stringWidth(label2);
        int maxWidth;
        if (w1 > w2) {
            maxWidth = w1;
        } else {
            maxWidth = w2;
        }
        int leftX = maxWidth - canvas.bobs[BOB_MENU_UP].getWidth() + 6;
        int rightX = canvas.screenWidth - maxWidth - 6;
        int y = canvas.screenHeight - lineHeight - 8;
        canvas.drawBob(BOB_MENU_UP, leftX, y, 0);
        canvas.drawBob(BOB_MENU_CENTER, leftX, y + 8, 0);
        canvas.drawTextLeft(0, 2, canvas.screenHeight - lineHeight, label1);
        canvas.drawBob(BOB_MENU_UP, rightX, y, 0);
        canvas.drawBob(BOB_MENU_CENTER, rightX, y + 8, 0);
        canvas.drawTextLeft(0, canvas.screenWidth - w2 - 2, canvas.screenHeight - lineHeight, label2);
    }

    /**
     * Consumes a press of key code -21; isKeyPressed accepts the same code for fire on small
     * screens.
     */
    boolean isFirePressed() {
        return canvas.consumeKey(-21);
    }

    /**
     * Consumes a press of key code -20; isKeyPressed accepts the same code for back on small
     * screens.
     */
    boolean isBackPressed() {
        return canvas.consumeKey(-20);
    }

    /**
     * Main menu loop. The item list is rebuilt each pass, since the sound entry appears only with
     * extendedMenu and the bonus entry only with bonusEnabled; the chosen item is matched by text,
     * not position. Start goes through runOptionsMenu to runGame and then restarts the music;
     * about and help reset the cursor to the top; the exit entry ends the loop.
     */
    void runMainMenu() throws GameException {
        boolean exit = false;
        long startMs = canvas.getGameTime();
        playSfx(SFX_START, -1, 100);
        playSfx(SFX_START, -1, 100);
        while (!exit) {
            int count = 0;
            menuItems[count] = texts.get(2);
            count++;
            if (GameScreen.extendedMenu) {
                String soundLabel;
                if (soundEnabled) {
                    soundLabel = texts.get(9);
                } else {
                    soundLabel = texts.get(10);
                }
                menuItems[count] = texts.get(8) + " " + soundLabel;
                count++;
            }
            menuItems[count] = texts.get(4);
            count++;
            menuItems[count] = texts.get(5);
            count++;
            if (bonusEnabled) {
                menuItems[count] = texts.get(6);
                count++;
            }
            menuItems[count] = texts.get(7);
            count++;
            menuCount = count;
            drawBackground();
            int listY;
            if (canvas.screenHeight < 120) {
                listY = 0;
            } else {
                drawMenuLogo();
                // On taller screens the list ends a row plus 8 px above the bottom, leaving room
                // for the soft-key labels; below 120 px it starts at the top with no logo.
                listY = canvas.screenHeight - (menuCount + 1) * lineHeight - 8;
            }
            drawMenuList(canvas.centerX - 30, listY, true);
            // Soft-key labels show always on screens over 90 px, otherwise one second in three.
            if (canvas.screenHeight > 90 ||
                    (canvas.getGameTime() - startMs) / 1000L % 3L == 0L) {
                drawTwoLabels(texts.get(12), texts.get(45));
            }
            tick();
            Thread.yield();
            moveMenuSelection();
            if (!isKeyPressed(ACTION_FIRE, true) && !isFirePressed()) {
                continue;
            }
            String selected = menuItems[menuIndex];
            if (selected.equals(texts.get(2))) {
                if (runOptionsMenu()) {
                    runGame();
                }
                playSfx(SFX_START, -1, 100);
            }
            if (selected.startsWith(texts.get(8))) {
                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    playSfx(SFX_START, -1, 100);
                } else {
                    canvas.stopSoundAt(SFX_START);
                }
            }
            if (selected.equals(texts.get(4))) {
                showAbout();
                menuIndex = 0;
            }
            if (selected.equals(texts.get(5))) {
                showHelp();
                menuIndex = 0;
            }
            if (selected.equals(texts.get(6))) {
            }
            if (selected.equals(texts.get(7))) {
                exit = true;
            }
        }
    }

    /**
     * Title screen, held until fire. When the character picture does not cover the screen, the
     * tiled backdrop is drawn behind it. The prompt sits at four fifths of the height, at most 20
     * px from the bottom, bobbing with the sine; on screens of 100 px or less the title image is
     * left out and the prompt hides one 500 ms step in four.
     */
    void runTitle() throws GameException {
        boolean exit = false;
        int midX = canvas.centerX;
        int halfWidth = canvas.bobs[BOB_MESSAGE_BOX].getWidth() / 2;
        int promptY = canvas.screenHeight / 5 * 4;
        if (promptY > canvas.screenHeight - 20) {
            promptY = canvas.screenHeight - 20;
        }
        boolean noBackdrop = canvas.bobs[BOB_CHARA].getWidth() < canvas.screenWidth ||
                canvas.bobs[BOB_CHARA].getHeight() < canvas.screenHeight;
        long startMs = canvas.getGameTime();
        do {
            long elapsedMs = canvas.getGameTime() - startMs;
            if (noBackdrop) {
                drawBackground();
            }
            canvas.drawBob(BOB_CHARA, canvas.centerX - canvas.bobs[BOB_CHARA].getWidth() / 2, 0, 0);
            if (canvas.screenHeight > 100) {
                canvas.drawBob(BOB_TITLE, canvas.centerX - canvas.bobs[BOB_TITLE].getWidth() / 2,
                        canvas.screenHeight / 3, 0);
            }
            if (canvas.screenHeight > 100 || elapsedMs / 500L % 4L > 0L) {
                int bob = canvas.sine((int) (elapsedMs / 10L % 360L)) / 20;
                canvas.drawBob(BOB_MESSAGE_BOX, midX - halfWidth, promptY + bob, 0);
                canvas.drawTextCentered(0, midX, promptY + bob + 6, texts.get(11));
            }
            tick();
            Thread.yield();
            if (isKeyPressed(ACTION_FIRE, true)) {
                exit = true;
            }
        } while (!exit);
    }

    /**
     * Opens the ShadowData record store, adds a default record when it is empty, and reads the
     * last record. Each setting is one ASCII digit, and subtracting 48 ('0') gives its value, so
     * the default "111000000000000" means progress 1 for both characters and sound on. If the
     * store does not open or the read fails, the default is used.
     */
    void loadSaveData() {
        String data = "111000000000000";
        if (canvas.openStore("ShadowData")) {
            if (canvas.recordCount() == 0) {
                canvas.addRecord("", "111000000000000");
            }
            try {
                int nextRecordID = canvas.recordStore.getNextRecordID();
                data = canvas.readLastRecord(nextRecordID);
                System.out.println("Load saved data: " + data);
            } catch (Exception e) {
            }
        }
        // Each byte is stored as an ASCII digit.
        saveData = data.getBytes();
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] -= 48;
        }
        progressMain = saveData[0];
        progressAlt = saveData[1];
        if (saveData[2] == 0) {
            soundEnabled = false;
        } else {
            soundEnabled = true;
        }
    }

    /**
     * Copies progress and sound into saveData, then writes it to record 1 as ASCII digits and
     * converts it back, so saveData holds values between calls. If getNextRecordID throws, as for
     * a store that is not open, nothing is written.
     */
    void writeSaveData() {
        saveData[0] = (byte) progressMain;
        saveData[1] = (byte) progressAlt;
        if (soundEnabled) {
            saveData[2] = 1;
        } else {
            saveData[2] = 0;
        }
        int recordId;
        try {
            canvas.recordStore.getNextRecordID();
            recordId = 1;
        } catch (Exception e) {
            return;
        }
        try {
            for (int i = 0; i < saveData.length; i++) {
                saveData[i] += 48;
            }
            for (int i = 0; i < saveData.length; i++) {
                System.out.print(saveData[i] + ", ");
            }
            System.out.println("");
            canvas.recordStore.setRecord(recordId, saveData, 0, saveData.length);
            for (int i = 0; i < saveData.length; i++) {
                saveData[i] -= 48;
            }
        } catch (RecordStoreNotOpenException e) {
        } catch (InvalidRecordIDException e) {
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Errors while closing are ignored.
     */
    void closeStore() {
        try {
            canvas.recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    void deleteStore() {
        try {
            RecordStore.deleteRecordStore("ShadowData");
        } catch (Exception e) {
        }
    }

    /**
     * Splash: for 3 s (progress is elapsed / 3, up to 1000) each title row gets its own sideways
     * offset, (1000 - progress) × sine / 2000, so the wobble dies out; where the character picture
     * does not cover the screen, the background darkens from gray 200 to 0. It ends with a 1 s
     * wait.
     */
    public void showSplash() throws GameException {
        int logoWidth = canvas.bobs[BOB_CHARA].getWidth();
        boolean noBackdrop = canvas.bobs[BOB_CHARA].getWidth() < canvas.screenWidth ||
                canvas.bobs[BOB_CHARA].getHeight() < canvas.screenHeight;
        long startMs = canvas.getGameTime();
        int iconX = canvas.centerX - canvas.bobs[BOB_TITLE].getWidth() / 2;
        int progress = 0;
        do {
            int shade = 200 - progress / 5;
            if (noBackdrop) {
                canvas.setGray(shade);
                canvas.graphics.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
            }
            canvas.drawBob(BOB_CHARA, canvas.centerX - logoWidth / 2, 0, 0);
            progress = (int) (canvas.getGameTime() - startMs) / 3;
            int startY;
            if (canvas.screenHeight > 100) {
                startY = canvas.screenHeight / 3;
            } else {
                startY = 10;
            }
            // Each row of the title wobbles sideways, settling as progress reaches 1000.
            for (int row = 0; row < canvas.bobs[BOB_TITLE].getHeight(); row++) {
                canvas.graphics.setClip(0, startY + row, canvas.screenWidth, 1);
                canvas.drawBob(BOB_TITLE, iconX +
                        (1000 - progress) * canvas.sine((progress * 360 / 1000 + row * 10) % 360) / 2000,
                        startY, 0);
            }
            canvas.resetClip();
            tick();
        } while (progress < 1000);
        canvas.setGray(0);
        waitMillis(1000L);
    }

    void beforeSplash() {
    }

    /**
     * Shows an image opening from a line at the screen center over 1000 ms, with a rippling mirror
     * image below, for durationMs in all. A missing image prints an error and returns.
     */
    void drawLogoFade(String path, int durationMs) throws GameException {
        int fadeMs = 1000;
        Image image;
        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            System.out.println("Error: " + path);
            return;
        }
        long startMs = canvas.getGameTime();
        int x = canvas.centerX - image.getWidth() / 2;
        int centerY = canvas.centerY;
        canvas.setGray(0);
        canvas.graphics.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
        do {
            int elapsedMs = (int) (canvas.getGameTime() - startMs);
            int scale = elapsedMs * 1000 / fadeMs;
            if (scale > 1000) {
                scale = 1000;
            }
            // Full size is height × 1000 / 1050, about 95 % of the image's height; at 500 ms it is
            // half that.
            int half = image.getHeight() * scale / 1050;
            canvas.graphics.fillRect(0, centerY - half, canvas.screenWidth, half * 2 + 2);
            canvas.graphics.setClip(0, centerY - half, canvas.screenWidth, half);
            canvas.graphics.drawImage(image, x, centerY - half, Graphics.TOP | Graphics.LEFT);
            // Rippling reflection below the logo.
            for (int row = 0; row < half; row += 2) {
                canvas.graphics.setClip(0, centerY + row, canvas.screenWidth, 1);
                // Each even mirror row shows the image row the same distance above the center
                // line, shifted by the sine divided by 20 at the top down to about 4 at the
                // bottom, so the ripple grows with depth: with half 40, row 20 divides by 12.
                canvas.graphics.drawImage(image, x +
                        canvas.sine((elapsedMs / 4 + row * 100) % 360) / (20 - row * 16 / half),
                        centerY - half + row * 2 + 1, Graphics.TOP | Graphics.LEFT);
            }
            canvas.resetClip();
            tick();
        } while (canvas.getGameTime() - startMs < durationMs);
        image = null;
        System.gc();
    }

    /**
     * Top-level sequence on gameThread. After the main menu's exit entry, progress and sound are
     * saved, the store is closed and the images freed before the VservManager end screen.
     */
    public void runApp() throws GameException {
        initGame();
        loadSaveData();
        drawLogoFade("/microforum_logo.png", 5000);
        beforeSplash();
        showSplash();
        runTitle();
        runMainMenu();
        writeSaveData();
        closeStore();
        unloadAssets();
        configHashTable = new Hashtable();
        configHashTable.put("appId", "YOUR_VSERV_APP_ID");
        configHashTable.put("cancelLabel", "Quit");
        configHashTable.put("fetchDataMessage", "Loading");
        configHashTable.put("adTitle", "Spcl Offer");
        configHashTable.put("viewMandatory", "false");
        configHashTable.put("skipLabel", "Cancel");
        VservManager vservManager = new VservManager(this, configHashTable);
        vservManager.showAtEnd();
    }

    /**
     * Pausing is passed on only once VservManager.startMainApp is set.
     */
    public void pauseApp() {
        if (!VservManager.startMainApp) {
            return;
        }
        pauseMainApp();
    }

    public void destroyApp(boolean unconditional) {
        destroyMainApp(unconditional);
    }

    /**
     * Sets the instance fields and, on the first call only (while canvas is still null), creates
     * the canvas, display and text lines and starts gameThread, which runs runApp. menuItems holds
     * six entries, the most runMainMenu builds with both optional items on.
     */
    public void constructorMainApp() {
        gameThread = new Thread(this);
        appClass = getClass();
        launchCount = 0;
        startTime = 0L;
        pauseTime = 0L;
        running = true;
        lastTime = 0L;
        loadCounter = 0;
        errorCount = 0;
        menuItems = new String[6];
        text = "";
        // Slide-in time used by showMessage and drawDialogText.
        textDuration = 300;
        System.out.println("a");
        if (canvas == null) {
            canvas = new GameScreen(this);
            display = LMVirtDispl.getDisplay(this);
            texts = new LanguageLines(canvas);
            gameThread.start();
        }
    }

    /**
     * Once VservManager.startMainApp is set, this just shows the canvas. Before that, only the
     * first call builds the settings table and calls showAtStart; isStartInstanceRunning makes
     * later calls return at once.
     */
    protected void startApp() {
        if(VservManager.startMainApp) {
            startMainApp();
            return;
        }
        if(isStartInstanceRunning) {
            return;
        } else {
            isStartInstanceRunning = true;
        }
        configHashTable = new Hashtable();
        configHashTable.put("cancelLabel", "Quit");
        configHashTable.put("fetchDataMessage", "Loading");
        configHashTable.put("adTitle", "Spcl Offer");
        configHashTable.put("appId", "YOUR_VSERV_APP_ID");
        configHashTable.put("viewMandatory", "false");
        configHashTable.put("skipLabel", "Cancel");
        VservManager vservEssentialManager = new VservManager(this, configHashTable);
        vservEssentialManager.showAtStart();
    }
}
