package Shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/** Stage 6 in round 1: intro, torch traps, flames, Veril's defeat, the next round saved. */
public class VerilStageTest {
    @Test
    public void introTrapsFlamesAndVerilsDefeatOpenTheNextRound() throws Exception {
        final MainPRG game = Phone.play();
        Phone.startRun(1, 1);
        Phone.skipTo(6);
        assertNotNull(game.canvas.bobs[MainPRG.BOB_VERIL]);
        Phone.walkRightUntil(new Phone.Condition() {
            public boolean holds() {
                return Phone.inside("playIntro");
            }
        });
        assertNotNull(Phone.sprite("Veril"));
        // the bridge of row 6 and the trap floors flash with it, then the bridge is gone
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.tileMap.tiles[0][20][6] == 0 && game.tileMap.tiles[0][20][11] == 0;
            }
        }, 1000);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.tileMap.tiles[0][20][6] == 5 && game.tileMap.tiles[0][20][11] == 5;
            }
        }, 1000);
        Phone.readBanner();
        assertTrue(MainPRG.verilActive);
        assertEquals(0, game.tileMap.tiles[0][20][6]);
        // the torch is out for the first 4 s of the fight: no trap floors, no flames
        assertEquals(0, game.tileMap.tiles[0][20][11]);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return MainPRG.torchOn && game.tileMap.tiles[0][20][11] == 5;
            }
        }, 6000);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Phone.sprite("FlameA") != null;
            }
        }, 3000);
        Phone.shootVeril();
        Phone.waitInside("finishVerilStage", 5000);
        Phone.readBanner();
        assertEquals(2, MainPRG.round);
        assertEquals(2, MainPRG.progressMain);
        Phone.waitOutside("runGame", 5000);
        assertEquals("21", game.canvas.readLastRecord(0).substring(0, 2));
    }
}
