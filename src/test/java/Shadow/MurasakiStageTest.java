/*
 * Plays round 4 from a saved record to the final boss in one long test. The record is written
 * before the licence is granted, so the game loads it. The run then skips to stage 6 by
 * renumbering stage 1 and beats Veril. It checks stage 7's rising limit, the climb to the boss,
 * its hands and the saved result.
 */
package Shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Round 4 from a saved progress of 4: stage 6 leads on to stage 7, its rising limit, climb, boss, hands and ending. */
public class MurasakiStageTest {
    @Test
    public void risingLimitClimbBossHandsAndEnding() throws Exception {
        Phone.start();
        // The store is opened and closed here, before Phone.play, so the game reads this record as
        // its saved progress.
        RecordStore store = RecordStore.openRecordStore("ShadowData", true);
        byte[] saved = "441000000000000".getBytes();
        store.addRecord(saved, 0, saved.length);
        store.closeRecordStore();
        final MainPRG game = Phone.play();
        Phone.startRun(4, 4);
        // progressAlt comes from the record's second character.
        assertEquals(4, MainPRG.progressAlt);
        assertEquals(4, MainPRG.round);
        // round 4's stage 6: beating Veril opens the last round, whose stage 7 follows at once
        Phone.skipTo(6);
        Phone.walkRightUntil(new Phone.Condition() {
            public boolean holds() {
                return Phone.inside("playIntro");
            }
        });
        Phone.readBanner();
        Phone.shootVeril();
        Phone.readBanner();
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return MainPRG.stage == 7;
            }
        }, 15000);
        assertEquals(4, MainPRG.round);
        Phone.waitForPlay();
        // Stage 7 starts the player on tile row 78; the boss only appears after the player has
        // climbed above row 20.
        assertEquals(MainPRG.TILE_SIZE * 78, MainPRG.playerY);
        // standing still, the player falls behind the rising limit
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return (MainPRG.stateFlags & MainPRG.FLAG_GAME_OVER) != 0;
            }
        }, 25000);
        // Game over came with health and time both left, so the rising limit caused it.
        assertTrue(MainPRG.health > 0 && MainPRG.secondsLeft > 0);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.text.startsWith(MainPRG.texts.get(20));
            }
        }, 10000);
        Thread.sleep(400);
        // FIRE during the continue countdown restarts stage 7 from its banner.
        Phone.press(Canvas.FIRE);
        Phone.waitForText(MainPRG.texts.get(15) + " 7", 5000);
        Phone.waitForPlay();
        // Each UP press is a jump, and the next one waits until the player has landed, up to 30
        // jumps or until the boss spawns.
        for (int i = 0; i < 30 && !MainPRG.bossSpawned; i++) {
            Phone.press(Canvas.UP);
            Phone.waitFor(new Phone.Condition() {
                public boolean holds() {
                    return (MainPRG.stateFlags & (MainPRG.FLAG_JUMPING | MainPRG.FLAG_FALLING)) == 0;
                }
            }, 2000);
        }
        assertTrue(MainPRG.bossSpawned);
        assertTrue(MainPRG.playerY < MainPRG.TILE_SIZE * 20);
        final Sprite boss = Phone.sprite("Murasaki");
        final Sprite hand = Phone.sprite("MurasakiHandL");
        assertNotNull(Phone.sprite("MurasakiHandR"));
        final int handX = hand.x;
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return hand.x != handX;
            }
        }, 4000);
        // Leaves the boss one hit. A short hold faces the player right, then the loop throws until
        // the boss falls.
        boss.health = 1;
        Phone.hold(Canvas.RIGHT, 50);
        for (int i = 0; i < 10 && !MainPRG.bossDefeated; i++) {
            Phone.press(Canvas.FIRE);
            Thread.sleep(500);
        }
        assertTrue(MainPRG.bossDefeated);
        // The hands are removed along with the boss.
        assertTrue(Phone.sprite("MurasakiHandL") == null);
        Phone.readBanner();
        Phone.waitOutside("runGame", 5000);
        // After the run ends, the saved record still starts with 4 and 4.
        assertEquals("44", game.canvas.readLastRecord(0).substring(0, 2));
    }
}
