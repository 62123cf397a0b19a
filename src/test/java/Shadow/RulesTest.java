/*
 * Checks the game's lower-level rules against one screen built once before any test runs: text
 * loading, tile maps and their off-screen buffer, palette-swapped images, key state, sprite motion
 * and hit tests, jump heights, licence text wrapping and option-row drawing. Most tests build
 * their own objects on that screen. The key and jump tests change the shared screen itself, so
 * whatever they leave there is still present in later tests.
 */
package Shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs: texts, maps and the map buffer, palettes, keys, sprites, jumps, and the licence pages' text and rows. */
public class RulesTest {
    /**
     * Shared by every test and set up once in device(), so key presses or a sine table left by one
     * test carry over into the next.
     */
    static GameScreen screen;

    @BeforeClass
    public static void device() throws Exception {
        // Phone.start() runs before the screen is constructed and initialised.
        Phone.start();
        screen = new GameScreen(null);
        screen.init(true, null);
    }

    @Test
    public void textsAreReadLineByLineWithoutTheirLineEnds() {
        LanguageLines texts = new LanguageLines(screen);
        // With 55 lines the valid indices are 0 to 54, so 55 and -1 below fall outside and come
        // back as "NULL".
        assertEquals(55, texts.lines.length);
        for (int i = 0; i < texts.lines.length; i++) {
            assertFalse(texts.get(i).endsWith("\r"));
        }
        assertEquals("Shadow", texts.get(0));
        assertEquals("NULL", texts.get(55));
        assertEquals("NULL", texts.get(-1));
        String[] about = texts.loadLines("/game_about.txt");
        assertEquals("Version ", about[7]);
    }

    @Test
    public void mapsLoadLayerByLayerAndRowByRow() {
        TileMap map = new TileMap(screen, 0, 0, 175, 140);
        assertEquals(2, map.loadMap("/pics/map1.MAP", 1, 2));
        assertEquals(25, map.mapWidth);
        assertEquals(10, map.mapHeight);
        // tileAt takes pixel coordinates plus a layer, so tile columns and rows are converted
        // first; column 0 needs no conversion because it starts at pixel 0.
        assertEquals(4, map.tileAt(map.tileToPixelX(2), map.tileToPixelY(5), 0));
        assertEquals(3, map.tileAt(0, map.tileToPixelY(4), 0));
        assertEquals(21, map.tileAt(map.tileToPixelX(6), map.tileToPixelY(4), 0));
        assertEquals(28, map.tileAt(map.tileToPixelX(12), map.tileToPixelY(4), 1));
        // pixelWidth and pixelHeight are one past the last pixel, so they read as off the map and
        // give -1.
        assertEquals(-1, map.tileAt(map.pixelWidth(), 0, 0));
        assertEquals(-1, map.tileAt(0, map.pixelHeight(), 1));
        assertEquals(-1, map.loadMap("/pics/map0.MAP", 0, 2));
    }

    @Test
    public void aMovedMapBufferKeepsNoOldTileWhereTheMapIsEmpty() throws Exception {
        TileMap map = new TileMap(screen, 0, 0, 175, 140);
        map.loadMap("/pics/map1.MAP", 1, 2);
        map.loadTileset("/pics/tile1.png", 1);
        map.createBuffer(0, 0, 0);
        map.renderBuffer(0, 0, 0);
        map.renderBuffer(8, 0, 0);
        // The buffer is private, so reflection reads it.
        Field buffer = TileMap.class.getDeclaredField("buffer");
        buffer.setAccessible(true);
        // the wall at column 0 was drawn where column 8, empty, is now
        assertEquals(0, map.tiles[0][8][0]);
        assertEquals(0, pixel((Image) buffer.get(map), 8, 8));
    }

    @Test
    public void aPaletteImageTakesTheNewColours() {
        // 48 bytes hold 16 RGB colours; byte 3 is the red of colour 1, and 160 is 0xA0, so pixel
        // (0,0) becomes 0xA00000.
        byte[] palette = new byte[48];
        palette[3] = (byte) 160;
        Image image = screen.createPaletteImage("/pics/skeleton.png", palette);
        assertEquals(0xA00000, pixel(image, 0, 0));
        assertEquals(116, image.getWidth());
    }

    // a broken PNG never finishes loading: the timeout fails it
    @Test(timeout = 10000)
    public void paletteImagesWithStrayHeaderLettersLongPalettesOrNoPaletteLoad() {
        // 144 bytes hold 48 colours; as above, only colour 1 is set.
        byte[] palette = new byte[144];
        palette[3] = (byte) 160;
        // 80 by 592 puts two more 'P's before the palette chunk; 48 colours are 144 bytes
        String[] files = {"/strip80.png", "/colours48.png"};
        for (int i = 0; i < files.length; i++) {
            assertEquals(0xA00000, pixel(screen.createPaletteImage(files[i], palette), 0, 0));
            // GameCanvas has its own createPaletteImage, and it must give the same result for the
            // same files.
            assertEquals(0xA00000, pixel(new GameCanvas(null).createPaletteImage(files[i], palette), 0, 0));
        }
        // tile1.png stands for the no-palette case; it must still load at its full 128-pixel
        // width.
        assertEquals(128, screen.createPaletteImage("/pics/tile1.png", palette).getWidth());
        assertEquals(128, new GameCanvas(null).createPaletteImage("/pics/tile1.png", palette).getWidth());
    }

    static int pixel(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB, so the mask drops alpha and results compare as 0xRRGGBB.
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void keysOutsideTheTablesAreIgnoredAndAReadConsumesAPress() {
        // Code -21 is not taken as held under 21, yet consumeKey(-21) is true once and then false,
        // because the read consumes the press.
        screen.setKeyState(-21, true);
        assertFalse(screen.isKeyHeld(21));
        assertTrue(screen.consumeKey(-21));
        assertFalse(screen.consumeKey(-21));
        // KEY_COUNT is one past the table and is ignored; consumeKey(0) stays false, which shows
        // no other key was set.
        screen.setKeyState(GameScreen.KEY_COUNT, true);
        assertFalse(screen.isKeyHeld(GameScreen.KEY_COUNT));
        assertFalse(screen.consumeKey(0));
    }

    @Test
    public void spritesMoveFromWhereTheyStartAndAreHitBySegmentsEitherWay() {
        Sprite s = new Sprite(0);
        s.spawn("SkeletonA", 100, 80, -20, 0, MainPRG.BOB_SKELETON, 4, 1, 1000);
        s.setBox(-10, -34, 10, 0);
        // Starting at x 100 at time 1000, 500 ms at vx -20 gives 100 - 10 = 90, so vx is counted
        // per second.
        s.move(1500);
        assertEquals(90, s.x);
        assertEquals(80, s.y);
        // The box spans x 80 to 100 and y 46 to 80; hits takes two x ends and a y. 70..85 at y 60
        // crosses 80 in either order, 60..75 stops short of 80, and y 81 lies below the box.
        assertTrue(s.hits(70, 85, 60));
        assertTrue(s.hits(85, 70, 60));
        assertFalse(s.hits(60, 75, 60));
        assertFalse(s.hits(85, 95, 81));
        // move works from startX and the start time, so both are reset with the new vx; 500 ms at
        // 20 gives 90 + 10 = 100.
        s.vx = 20;
        s.setStartTime(1500);
        s.startX = s.x;
        s.move(2000);
        assertEquals(100, s.x);
        s.reset(2000);
        assertEquals("NULL", s.name);
    }

    @Test
    public void aJumpRisesForHalfItsTimeThenFallsOnBelowItsStart() {
        MainPRG game = new MainPRG();
        game.canvas = screen;
        // jumpHeight reads the screen's sine table, so game.canvas points at the screen and the
        // table is built first.
        screen.buildSineTable();
        // An 800 ms jump peaks at 64 at its midpoint, 400, is back at 0 at 800, and keeps falling
        // to -64 at 1000.
        assertEquals(0, game.jumpHeight(0));
        assertEquals(64, game.jumpHeight(400));
        assertEquals(0, game.jumpHeight(800));
        assertEquals(-64, game.jumpHeight(1000));
    }

    @Test
    public void licenceTextRowsFitTheWidthAndSkipRepeatedSpaces() {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The double space after "is" tests that repeated spaces are skipped.
        String[] rows = LMUtils.getTextRows("A licence is  needed to play this game on the phone.", font, 80);
        assertTrue(rows.length > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < rows.length; i++) {
            assertTrue(font.stringWidth(rows[i]) <= 80);
            // Rejoining the rows with single spaces must give back the sentence with the double
            // space collapsed.
            joined.append(i > 0 ? " " : "").append(rows[i]);
        }
        assertEquals("A licence is needed to play this game on the phone.", joined.toString());
    }

    @Test
    public void anOptionRowWithoutBackgroundImageShowsItsLabel() {
        MenuObject row = new MenuObject(0, 0, 100, 20, 2, "Buy");
        row.imDisplayImage = Image.createImage(8, 8);
        Image page = Image.createImage(100, 20);
        // BG_IMG_EXISTS is static and shared, so it is set back to true straight after painting.
        Styles.BG_IMG_EXISTS = false;
        row.vpaint(page.getGraphics(), false);
        Styles.BG_IMG_EXISTS = true;
        boolean label = false;
        // Scanning starts at x 18; any pixel other than ODP_BACK counts as label drawn.
        for (int x = 18; x < 100; x++) {
            for (int y = 0; y < 20; y++) {
                label |= pixel(page, x, y) != Styles.ODP_BACK;
            }
        }
        assertTrue(label);
    }
}
