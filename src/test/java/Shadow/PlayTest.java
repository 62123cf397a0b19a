/*
 * Plays stage 1 and the start of stage 2 with one granted game, one test a step, in name order.
 * Each test picks up where the last one left the player, so they cannot run alone. Keys go through
 * the host, progress is read from MainPRG's static fields and the game's text, and sounds are read
 * by their index in Phone.heard.
 */
package Shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage 1 and on, from behind the licence check, with keys sent to the game screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static MainPRG game;

    @BeforeClass
    public static void play() throws Exception {
        game = Phone.play();
    }

    /**
     * Several sprites can share a name, so the y row picks one; the first match is returned, or
     * null.
     */
    static Sprite sprite(String name, int y) {
        for (int i = 0; i < MainPRG.MAX_SPRITES; i++) {
            if (MainPRG.sprites[i].name.equals(name) && MainPRG.sprites[i].y == y) {
                return MainPRG.sprites[i];
            }
        }
        return null;
    }

    @Test
    public void a_stageLoadsWithItsBanner() throws Exception {
        Phone.waitInside("runTitle", 15000);
        Phone.clearHeard();
        Phone.startRun(1, 1);
        // the title music stops when the run starts, and the stage start plays
        assertTrue(game.canvas.sounds[MainPRG.SFX_START] == null);
        Phone.waitHeard(2);
        // Stage 1's map is 25 tiles wide, with 3 for killTotal and 2 for totalTargets, and the
        // player starts on tile 2 of row 5.
        assertEquals(25, game.tileMap.mapWidth);
        assertEquals(3, MainPRG.killTotal);
        assertEquals(2, MainPRG.totalTargets);
        Phone.waitForPlay();
        assertEquals(MainPRG.TILE_SIZE * 2, MainPRG.playerX);
        assertEquals(MainPRG.TILE_SIZE * 5, MainPRG.playerY);
    }

    @Test
    public void b_itemsGiveAmmoTimeAndACountOnTheHud() throws Exception {
        final int ammo = MainPRG.ammo;
        final int seconds = MainPRG.secondsLeft;
        Phone.clearHeard();
        Phone.walkRightUntil(new Phone.Condition() {
            public boolean holds() {
                return MainPRG.kills == 1;
            }
        });
        // the count goes up before the ammo and the time
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return MainPRG.ammo == ammo + 50 && MainPRG.secondsLeft > seconds + 30;
            }
        }, 1000);
        Phone.waitHeard(7);
        // The picked item leaves the map: tileAt with last argument 0 gives 0 at tile (6, 4). The
        // HUD is then redrawn until hudDirty clears.
        assertEquals(0, game.tileMap.tileAt(MainPRG.TILE_SIZE * 6, MainPRG.TILE_SIZE * 4, 0));
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return !MainPRG.hudDirty;
            }
        }, 1000);
    }

    @Test
    public void c_playerWalksJumpsAndCrouches() throws Exception {
        int x = MainPRG.playerX;
        Phone.hold(Canvas.LEFT, 600);
        assertEquals(MainPRG.FACING_LEFT, MainPRG.facing);
        assertTrue(MainPRG.playerX < x - 15);
        final int floor = MainPRG.playerY;
        // Both the UP key and key 7 make the player jump.
        int[] keys = {game.canvas.getKeyCode(Canvas.UP), Canvas.KEY_NUM7};
        for (int i = 0; i < keys.length; i++) {
            Phone.holdKey(keys[i], 100);
            int top = floor;
            // Samples the height every 20 ms for about 0.8 s and keeps the highest point, which
            // must be more than 40 pixels above the floor.
            for (int t = 0; t < 40; t++) {
                top = Math.min(top, MainPRG.playerY);
                Thread.sleep(20);
            }
            assertTrue(top < floor - 40);
            // Landing means the player is back at floor height with no state flag set.
            Phone.waitFor(new Phone.Condition() {
                public boolean holds() {
                    return MainPRG.playerY == floor && MainPRG.stateFlags == 0;
                }
            }, 2000);
        }
        // DOWN sets the crouch flag, and UP clears it without changing the height.
        Phone.press(Canvas.DOWN);
        Thread.sleep(200);
        assertTrue((MainPRG.stateFlags & MainPRG.FLAG_CROUCH) != 0);
        Phone.press(Canvas.UP);
        Thread.sleep(200);
        assertEquals(0, MainPRG.stateFlags & MainPRG.FLAG_CROUCH);
        assertEquals(floor, MainPRG.playerY);
    }

    @Test
    public void d_enemiesWalkTurnAtEdgesAndHurtOnContact() throws Exception {
        Phone.clearHeard();
        Phone.hold(Canvas.RIGHT, 100);
        // The skeleton on row 5 walks left toward the player. Contact costs health, makes the
        // player invulnerable and plays sound 6.
        final Sprite walker = sprite("SkeletonA", MainPRG.TILE_SIZE * 5);
        int x = walker.x;
        Thread.sleep(500);
        assertTrue(walker.x < x);
        final int health = MainPRG.health;
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return MainPRG.health < health;
            }
        }, 10000);
        assertTrue(MainPRG.invulnerable);
        Phone.waitHeard(6);
        Phone.walkRightUntil(new Phone.Condition() {
            public boolean holds() {
                return sprite("SkeletonA", MainPRG.TILE_SIZE * 2) != null;
            }
        });
        // The skeleton on row 2 patrols: its vx flips sign at an edge, and at the turn it is
        // between tiles 14 and 19.
        final Sprite patrol = sprite("SkeletonA", MainPRG.TILE_SIZE * 2);
        final int direction = patrol.vx;
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return patrol.vx == -direction;
            }
        }, 6000);
        assertTrue(patrol.x >= MainPRG.TILE_SIZE * 14 && patrol.x <= MainPRG.TILE_SIZE * 19);
    }

    @Test
    public void e_shurikensCountDownAmmoAndKillEnemies() throws Exception {
        final Sprite walker = sprite("SkeletonA", MainPRG.TILE_SIZE * 5);
        // Walks toward the row 5 skeleton until it is within 60 pixels.
        int toward = walker.x > MainPRG.playerX ? Canvas.RIGHT : Canvas.LEFT;
        Phone.host().keyPressed(game.canvas.getKeyCode(toward));
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Math.abs(walker.x - MainPRG.playerX) < 60;
            }
        }, 10000);
        Phone.host().keyReleased(game.canvas.getKeyCode(toward));
        int ammo = MainPRG.ammo;
        Phone.clearHeard();
        Phone.press(Canvas.FIRE);
        // One throw costs one ammo and counts one thrown shuriken.
        assertEquals(ammo - 1, MainPRG.ammo);
        assertEquals(1, MainPRG.thrownCount);
        // Throws up to 10 more times until the skeleton's slot is reset to the name "NULL". This
        // counts one kill and plays sound 5.
        for (int i = 0; i < 10 && walker.name != "NULL"; i++) {
            Phone.press(Canvas.FIRE);
            Thread.sleep(200);
        }
        assertEquals("NULL", walker.name);
        assertEquals(1, MainPRG.enemiesKilled);
        Phone.waitHeard(5);
    }

    @Test
    public void f_exitGivesResultsRankAndRewardThenTheNextStage() throws Exception {
        Phone.clearHeard();
        Phone.walkRightUntil(new Phone.Condition() {
            public boolean holds() {
                return Phone.inside("showResults");
            }
        });
        // Reaching the exit shows the results text with sound 3, then a line starting with text 29
        // and a colon, then stage 2's banner. Stage 2's map is 60 tiles high.
        Phone.waitForText(MainPRG.texts.get(23), 5000);
        Phone.waitHeard(3);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.text.startsWith(MainPRG.texts.get(29) + ": ");
            }
        }, 20000);
        Phone.waitForText(MainPRG.texts.get(15) + " 2", 15000);
        assertEquals(2, MainPRG.stage);
        assertEquals(60, game.tileMap.mapHeight);
    }

    @Test
    public void g_healthAtZeroGivesGameOverAndTheContinueCountdown() throws Exception {
        Phone.waitForPlay();
        int continues = MainPRG.continues;
        Phone.clearHeard();
        // Zero health on its own triggers game over within a second.
        MainPRG.health = 0;
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return (MainPRG.stateFlags & MainPRG.FLAG_GAME_OVER) != 0;
            }
        }, 1000);
        Phone.waitForText(MainPRG.texts.get(21), 5000);
        Phone.waitHeard(4);
        // Game over shows text 21 with sound 4, then text 19 with the continues left, then a
        // countdown under text 20 ticking 9 and 8.
        Phone.waitForText(MainPRG.texts.get(19) + " (" + continues + ")", 5000);
        Phone.waitForText(MainPRG.texts.get(20) + " 9", 3000);
        Phone.waitForText(MainPRG.texts.get(20) + " 8", 3000);
        Thread.sleep(400);
        // FIRE during the countdown restarts stage 2 and spends one continue.
        Phone.press(Canvas.FIRE);
        Phone.waitForText(MainPRG.texts.get(15) + " 2", 5000);
        assertEquals(continues - 1, MainPRG.continues);
    }

    @Test
    public void h_pauseMenuResumesShowsHelpAndTheMap() throws Exception {
        Phone.waitForPlay();
        // * pauses and shows the pause menu, and the game stays paused until * is pressed again.
        Phone.pressKey(Canvas.KEY_STAR);
        assertTrue(game.canvas.paused && game.canvas.showPauseMenu);
        Thread.sleep(300);
        assertTrue(game.canvas.paused);
        Phone.resumeWithStar();
        String[] views = {"showTextFile", "runRadarView"};
        int[] keys = {Canvas.KEY_NUM1, Canvas.KEY_NUM2};
        for (int i = 0; i < views.length; i++) {
            // From the pause menu, key 1 opens the help text and key 2 the radar view; leaving
            // either one with FIRE resumes play.
            Phone.pressKey(Canvas.KEY_STAR);
            Phone.pressKey(keys[i]);
            Phone.waitInside(views[i], 2000);
            Phone.leaveWithFire(views[i], 300);
            Phone.waitFor(new Phone.Condition() {
                public boolean holds() {
                    return !game.canvas.paused && Phone.inside("playLevel");
                }
            }, 2000);
        }
    }

    @Test
    public void i_gameOverWithoutContinuesEndsTheRun() throws Exception {
        // With no continues left, zero health shows text 18 and ends the run.
        MainPRG.continues = 0;
        MainPRG.health = 0;
        Phone.waitForText(MainPRG.texts.get(18), 10000);
        Phone.waitOutside("runGame", 10000);
    }
}
