/*
 * Provides the game's canvas: the game draws into an offscreen buffer through graphics, and paint
 * copies that buffer to the screen, or, while no buffer exists, lets MainPRG draw straight onto
 * the screen. Images (bobs) and sounds live in indexed slots. Their data comes either from
 * standalone resource streams or from a packed archive, and loadResourceIndex must read that
 * archive's index before readResource or the palette loader can use it. Key events fill held-key
 * tables that the game polls and consumes. Pausing shifts getGameTime so paused spans don't count,
 * and a record store keeps saved strings.
 */
package Shadow;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen
    extends Canvas
{
    /**
     * Once any sound loads, this becomes true and the pause menu grows from four lines to five,
     * adding the sound entry.
     */
    static boolean extendedMenu;
    static
    {
        extendedMenu = false;
    }

    Class ownerClass;
    Random random = new Random();
    /**
     * Holds entries 0 to 360, one per degree, filled by buildSineTable.
     */
    int sineTable[] = new int[361];
    RecordStore recordStore;
    // Ubiquitous objects
    public Graphics graphics;
    public Image buffer;

    String label;

    // Screen dimensions
    public int screenWidth, screenHeight, centerX, centerY;
    /**
     * These are inclusive bounds: applyClip adds 1 to each span, so clipRight equal to screenWidth
     * covers one column past the screen.
     */
    public int clipLeft, clipTop, clipRight, clipBottom;
    public boolean ready;

    static final int KEY_COUNT = 300;
    static final int ACTION_COUNT = 20;

    /**
     * Holds key codes from 1 to 299; keyHeldNeg holds the magnitudes of negative codes, so both
     * signs of a code can be tracked without a negative index.
     */
    private boolean[] keyHeldPos;
    private boolean[] keyHeldNeg;
    public boolean[] gameActionHeld;

    public Image bobs[] = new Image[100];
    static boolean smallScreen = false;

    public boolean paused, showPauseMenu, textOnly;

    Font font;

    /**
     * The table is static and shared, but crcReady is per instance, so each new GameScreen
     * rebuilds it once on first use.
     */
    private static long crcTable[] = new long[256];
    private boolean crcReady = false;

    String resourceName;
    /**
     * These are parallel arrays filled by loadResourceIndex: entry i names a packed file, its byte
     * offset from the start of the archive, and its length.
     */
    String resourceNames[];
    int resourceSizes[];
    int resourceOffsets[];

    static final int SOUND_COUNT = 10;
    Sound sounds[] = new Sound[SOUND_COUNT];

    // Stops one sound
    void stopSoundAt(int soundId)
    {
        sounds[soundId].stop();
    };
    // Stops the other sounds, then plays this one loops times (0 or less: endlessly)
    void playSoundAt(int soundId, int loops, int volume)
    {
        // The loop starts at 1, so slot 0 is never stopped here; null slots are skipped.
        for (int i = 1; i < SOUND_COUNT; i++)
        {
            if (sounds[i] != null) sounds[i].stop();
        }
        if (loops < 0) loops = 0;
        sounds[soundId].play(loops);
    };

    MainPRG game;

    public void init(boolean resetClipRect, MainPRG prg)
    {
        game = prg;
        screenWidth = getWidth();

        screenHeight = getHeight();
        // When the device reports a height of 146, the code treats the height as 160 and sets
        // smallScreen, which keeps drawPauseMenu from switching fonts.
        if (screenHeight == 146)
        {
            screenHeight = 160;
            smallScreen = true;
        }

        centerX = screenWidth / 2;
        centerY = screenHeight / 2;

        System.out.println(screenWidth + ", " + screenHeight);

        // paint checks whether graphics is null to choose between copying this buffer and drawing
        // directly.
        buffer = Image.createImage(screenWidth, screenHeight);
        graphics = buffer.getGraphics();
        fillRectRgb(0, 0, screenWidth, screenHeight, 0, 0, 0);

        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);

        // Without resetClipRect the clip bounds keep their earlier values.
        if (!resetClipRect) return;
        
        clipLeft = 0;
        clipTop = 0;
        clipRight = screenWidth;
        clipBottom = screenHeight;        
    }
    public void release()
    {
        // With both cleared, later paints take the direct-drawing path, and the drawing helpers
        // that use graphics can't be called until init runs again.
        graphics = null;
        buffer = null;
        System.gc();
    }
    /**
     * Scales input by a random fraction: a non-negative random value over Integer.MAX_VALUE. With
     * input 100 and rnd at half of max, the result is 50. Negating Integer.MIN_VALUE as a long
     * gives 2147483648, one above max, so at that extreme the result lands just above input.
     */
    public long randomScale(long input)
    {
        long max = Integer.MAX_VALUE;

        long rnd = random.nextInt();
        if (rnd < 0) rnd = -rnd;

        return (input * rnd) / max;
    }

    public void drawTextLeft(int unused, int x, int y, String text)
    {
        // MainPRG.textOffsetY shifts every text line vertically by the same amount.
        graphics.drawString(text, x, y + MainPRG.textOffsetY, Graphics.TOP | Graphics.LEFT);
    };
    public void drawTextCentered(int unused, int x, int y, String text)
    {
        graphics.drawString(text, x, y + MainPRG.textOffsetY, Graphics.HCENTER | Graphics.TOP);
    };

    //*******************
    // Bob functions: references position in an array
    //*******************
    public void loadBob(int slot, String file)
    {
        try
        {
            // Image.createImage(String) throws IOException when no standalone resource has this
            // path, which sends the load to the packed archive. If both routes fail, the slot
            // keeps whatever it held before.
            bobs[slot] = Image.createImage(file);
            System.out.println("LoadBob Successful: " + file);
            return;
        }
        catch (IOException e)
        {
            byte[] imageBytes = readResource(file);
            if (imageBytes != null)
            {
                try
                {
                    bobs[slot] = Image.createImage(imageBytes, 0, imageBytes.length);
                    System.out.println("LoadBob Successful From Res: " + file);
                    return;
                }
                catch (Exception e2)
                {
                    System.out.println("LoadBob Failed From Res: " + file);
                }
            }
            else
            {
                System.out.println("LoadBob Failed From Res: " + file);
            }
        }
    };
    public void freeBob(int slot)
    {
        bobs[slot] = null;
    };
    public boolean resourceExists(String name)
    {
        // Only checks for a standalone resource; names that exist only inside the packed archive
        // return false.
        InputStream is = getClass().getResourceAsStream(name);
        if (is != null)
        {
            try
            {
                is.close();
            }
            catch (IOException e) {};
            return true;
        }
        return false;
    };
    public void drawBob(int slot, int x, int y, int flags)
    {
        // Bit 1 (FLAG_CLIP) intersects the current clip with the stored clip rectangle. The
        // narrowed clip is not reset afterwards, so later drawing inherits it.
        if ((flags & 1) != 0)
        {
            applyClip();
        }

        try
        {
            // A slot that was never loaded, or was freed, throws here, and the catch turns that
            // into a log line.
            graphics.drawImage(bobs[slot], x, y, Graphics.TOP | Graphics.LEFT);
        }
        catch (NullPointerException e)
        {
            System.out.println("Error putting bob " + slot);
        }
        return;
    };
    public void setGray(int gray)
    {
        graphics.setColor(gray, gray, gray);
    };    
    private void drawPauseMenu(Graphics g)
    {
        LanguageLines lc = MainPRG.texts;
        int anchor = Graphics.HCENTER | Graphics.TOP;
        int offset = 0;
        // This changes the font on the screen Graphics passed in, not on the offscreen buffer.
        if (!smallScreen) g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        int height = g.getFont().getHeight();
        int boxWidth = 93;
        // The box holds four text lines plus 20 pixels of margin, or five lines with the sound
        // entry. With a font height of 12 it is 68 or 80 pixels tall, and 93 wide, starting 47
        // left of centre.
        int boxHeight = height * 4 + 20;
        if (extendedMenu) boxHeight = height * 5 + 20;
        int boxLeft = centerX - 47;
        int boxTop = centerY - (boxHeight / 2);

        g.setColor(255, 255, 255);
        g.fillRect(boxLeft, boxTop, boxWidth, boxHeight);
        g.setColor(0, 0, 0);
        g.drawRect(boxLeft + 1, boxTop + 1, boxWidth - 3, boxHeight - 3);

        // Text 9 or 10 is appended to item 8 depending on whether sound is enabled, so the sound
        // entry shows its current state.
        int lang = 9;
        if (!MainPRG.soundEnabled) lang = 10;

        String label = MainPRG.texts.get(43);
        // The text table returns "NULL" for text 43 when it has no entry; a fixed fallback prompt
        // is drawn instead of the menu.
        if (label.equals("NULL")) {
            g.drawString("Pause - Press *", centerX, centerY - height / 2, anchor);
        } else {
            if (textOnly) {
                g.drawString(label, centerX, centerY - height / 2, anchor);
            } else {
                offset++;
                g.drawRect(boxLeft + 1, boxTop + offset, boxWidth - 3, height + 2);
                offset += 2;
                g.drawString(lc.get(13), centerX, boxTop + offset, anchor);
                offset += height + 3;
                g.drawString("* - " + lc.get(42), centerX, boxTop + offset, anchor);
                offset += height;
                g.drawString("1 - " + lc.get(5), centerX, boxTop + offset, anchor);
                offset += height;
                g.drawString("2 - " + lc.get(44), centerX, boxTop + offset, anchor);
                offset += height;
                if (extendedMenu) {
                    g.drawString("3 - " + lc.get(8) + " " + lc.get(lang), centerX, boxTop + offset, anchor);
                    offset += height;
                }
                g.drawString("# - " + lc.get(7), centerX, boxTop + offset, anchor);
            }
        }
    }
    public void clearScreen()
    {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    protected void paint(Graphics g)
    {
        // paint does work only when repaintRegion asked for it. Clearing the flag at the end
        // releases repaintRegion's wait.
        if (repaintPending)
        {
            if (graphics != null)
            {
                // Resets the screen clip to the full canvas before copying the buffer, so a region
                // repaint still copies the whole image.
                g.clipRect(0, 0, screenWidth, screenHeight);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                // Let the game draw straight onto the screen while no buffer exists
                graphics = g;
                // The screen content is chosen in this order: the loading screen while
                // loadProgress is non-negative, then dialog text, then a normal frame.
                if (MainPRG.loadProgress >= 0)
                {
                    game.drawLoading();
                }
                else if (game.text != "")
                {
                    game.drawDialogText();
                }
                else
                {
                    game.renderFrame(0);
                }

                graphics = null;
            }
            repaintPending = false;
        }
        // The pause menu is drawn over the screen on every paint while paused and showPauseMenu is
        // set, whether or not a buffered repaint was pending.
        if (paused && showPauseMenu) drawPauseMenu(g);
    }

    protected void showNotify()
    {
        System.out.println("showNotify");
    }
    protected void hideNotify()
    {
        System.out.println("hideNotify");
        // Pausing on hide stops game time from running while the canvas is off screen.
        pauseGame();
    }

    public GameScreen(MainPRG prg)
    {
        ready = true;
        paused = false;
        // Starts with the pause overlay in single-label mode and with no buffer, so paint draws
        // directly until init creates the buffer.
        textOnly = true;

        ownerClass = getClass();

        keyHeldPos = new boolean[KEY_COUNT];
        keyHeldNeg = new boolean[KEY_COUNT];
        gameActionHeld = new boolean[ACTION_COUNT];

        buffer = null;
        graphics = null;
    }

    public void loadResourceIndex(String fileName)
    {
        DataInputStream dis;
        byte[] bn = new byte[32];
        resourceName = fileName;

        dis = new DataInputStream(ownerClass.getResourceAsStream(resourceName));
        if (dis == null) return;

        try
        {
            // Skips the first 32-byte name; the int read next is the first entry's offset.
            // Dividing by 40 (32 name bytes plus two 4-byte ints per entry) gives the entry count,
            // which holds when the first file's data starts right after the index. For example, an
            // offset of 400 means 10 entries.
            dis.skip(32);
            int resourceCount = dis.readInt() / 40;
            dis.close();

            resourceNames = new String[resourceCount];
            resourceOffsets = new int[resourceCount];
            resourceSizes = new int[resourceCount];

            // The stream is reopened because the first pass read past the first entry's name; the
            // index is read again from byte 0.
            dis = new DataInputStream(ownerClass.getResourceAsStream(resourceName));

            for (int i = 0; i < resourceCount; i++)
            {
                dis.read(bn);

                // Names are padded with trailing spaces
                int trimmedLength = 32;
                // Scans back from the end and stops at the first non-space byte. For example, a
                // 5-character name followed by 27 spaces gives trimmedLength 5, and a name of all
                // spaces gives an empty string.
                for (int j = bn.length - 1; j >= 0; j--)
                {
                    if (bn[j] == 32)
                    {
                        trimmedLength = j;
                    }
                    else
                    {
                        j = -1;
                    }
                }
                resourceNames[i] = new String(bn, 0, trimmedLength);
                resourceOffsets[i] = dis.readInt();
                resourceSizes[i] = dis.readInt();
            }
            dis.close();
        }
        catch (Exception e)
        {
            try
            {
                dis.close();
            }
            catch (Exception ex) {};
        }
    };
    public int resourceSize(String file)
    {
        byte[] fileBuffer;
        int resourceSize = 0;
        DataInputStream fi = new DataInputStream(ownerClass.getResourceAsStream(file));
        fileBuffer = new byte[4096];
        try
        {
            int count;
            while ((count = fi.read(fileBuffer)) > 0) resourceSize += count;
            fi.close();
            fi = null;
            fileBuffer = null;
            return resourceSize;
        }
        catch (Exception e)
        {
            try
            {
                fi.close();
                fi = null;
            }
            catch (Exception e2) {};
            return -1;
        }
    }
    public byte[] readResource(String file)
    {
        int pos = 0;
        int found = -1;
        DataInputStream dis;

        // Keeps only the part after the last '/', since archive names carry no directory:
        // "/gfx/a.png" is looked up as "a.png".
        for (int i = 0; i < file.length(); i++)
        {
            if (file.charAt(i) == '/') pos = i + 1;
        }

        String name = file.substring(pos);

        // Every entry is checked without stopping, so if a name appears twice the later entry
        // wins. resourceNames must already have been filled by loadResourceIndex.
        for (int i = 0; i < resourceNames.length; i++)
        {
            String entry = resourceNames[i];
            if (entry.equals(name))
            {
                found = i;
            }
        }

        if (found < 0) return null;

        byte[] bs = new byte[resourceSizes[found]];
        dis = new DataInputStream(ownerClass.getResourceAsStream(resourceName));

        try
        {
            // Opens the archive afresh for each read, skips to the entry's offset and reads
            // exactly its recorded size. A short archive makes readFully fail, and null is
            // returned.
            dis.skipBytes(resourceOffsets[found]);
            dis.readFully(bs);
            dis.close();
        }
        catch (Exception e)
        {
            try
            {
                dis.close();
            }
            catch (Exception ex) {};
            return null;
        }

        return bs;
    }

    private long crc32(byte[] b, int start, int length)
    {
        // Standard CRC-32: the register starts with every bit set and the result is inverted at
        // the end.
        return crcUpdate(0xFFFFFFFFL, b, start, length) ^ 0xFFFFFFFFL;
    }
    private void buildCrcTable()
    {
        long c;
        for (int n = 0; n < 256; n++)
        {
            c = n;
            for (int k = 0; k < 8; k++)
            {
                if ((c & 1) != 0)
                {
                    // Uses the reflected CRC-32 polynomial; each table entry is the result of
                    // shifting one byte value through 8 rounds.
                    c = 0xedb88320L ^ (c >> 1);
                }
                else
                {
                    c = c >> 1;
                }
            }
            crcTable[n] = c;
        }
        crcReady = true;
    }
    private long crcUpdate(long crc, byte buffer[], int start, int length)
    {
        long c = crc;

        if (crcReady == false) buildCrcTable();

        // The third parameter is treated as an end index, not a count: bytes from start up to
        // length - 1 are processed.
        for (int n = start; n < length; n++) c = crcTable[(int)((c ^ buffer[n]) & 0xFF)] ^ (c >> 8);

        return c;
    }
    Image createPaletteImage(String file, byte[] palInfo)
    {
        byte[] imageBytes;
        int imageSize;

        // Data comes from the archive when no standalone resource exists under this name;
        // otherwise the standalone file is measured and then read whole.
        if (!resourceExists(file))
        {
            imageBytes = readResource(file);
            if (imageBytes != null) imageSize = imageBytes.length;
            else return null;
        }
        else
        {
            imageSize = resourceSize(file);
            if (imageSize == -1) return null;

            DataInputStream fin = new DataInputStream(ownerClass.getResourceAsStream(file));
            imageBytes = new byte[imageSize];
            try
            {
                fin.readFully(imageBytes);
                fin.close();
            }
            catch (Exception e)
            {
                try
                {
                    fin.close();
                }
                catch (Exception e3) {};
                System.out.println("Error Creating Image1");
                System.out.println(e.getMessage());
                return null;
            }
        }

        // Look for the PLTE chunk; the two bytes before it hold the chunk length
        int pos = 0;
        int bytesSeen = 0;
        int colorCount = 0;
        while ((pos < imageBytes.length) && (bytesSeen < 4))
        {
            // Before each byte is tested, the two bytes just before it are taken as the low 16
            // bits of a big-endian chunk length and divided by 3, giving one colour per RGB
            // triplet. When the match succeeds, this value belongs to the palette chunk; for
            // example, a length of 48 gives 16 colours.
            if (pos > 1) colorCount = ((imageBytes[pos - 1] & 0xFF) + ((imageBytes[pos - 2] & 0xFF) << 8)) / 3;

            // A partial match counts for nothing
            bytesSeen = 0;
            byte b = imageBytes[pos];
            if (b == 80)
            {
                bytesSeen++;
                b = imageBytes[++pos];
                if (b == 76)
                {
                    bytesSeen++;
                    b = imageBytes[++pos];
                    if (b == 84)
                    {
                        bytesSeen++;
                        b = imageBytes[++pos];
                        if (b == 69)
                        {
                            bytesSeen++;
                        }
                    }
                }
            }

            pos++;
        }

        // After a full match, pos sits just past the chunk type, on the first palette byte.
        int paletteStart = pos;

        if (bytesSeen < 4)
        {
            // When no palette is found, the image is still built from the unmodified bytes.
            System.out.println("Error, file " + file + " doesn't contain a palette!");
        }
        else
        {
            byte b = 0;
            int pos2 = 0;
            // Copies whole RGB triplets from palInfo over the palette data, stopping when palInfo
            // runs out or when the chunk's colour count is reached, whichever comes first.
            while ((pos2 < palInfo.length) && (pos2 / 3 < colorCount))
            {
                b = palInfo[pos2++];
                imageBytes[pos++] = b;
                b = palInfo[pos2++];
                imageBytes[pos++] = b;
                b = palInfo[pos2++];
                imageBytes[pos++] = b;
            }

            // Rewrite the palette chunk's CRC
            long newCrc = crc32(imageBytes, paletteStart - 4, paletteStart + colorCount * 3);
            imageBytes[paletteStart + colorCount * 3 + 0] = (byte)((newCrc & 0xFF000000) >> 24);
            imageBytes[paletteStart + colorCount * 3 + 1] = (byte)((newCrc & 0xFF0000) >> 16);
            imageBytes[paletteStart + colorCount * 3 + 2] = (byte)((newCrc & 0xFF00) >> 8);
            imageBytes[paletteStart + colorCount * 3 + 3] = (byte)(newCrc & 0xFF);
        }

        Image im;
        try
        {
            im = Image.createImage(imageBytes, 0, imageSize);
        }
        catch (Exception e)
        {
            return null;
        }
        imageBytes = null;
        System.gc();
        return im;
    };
    void loadPaletteBob(int slot, String file, byte[] palInfo)
    {
        // The slot becomes null when the image can't be read or decoded.
        bobs[slot] = createPaletteImage(file, palInfo);
    };
    public int sign(int value)
    {
        if (value > 0) return 1;
        if (value < 0) return -1;
        return 0;
    }
    public int abs(int value)
    {
        if (value < 0) return -value;
        return value;
    }
    public int min(int v1, int v2)
    {
        if (v1 < v2) return v1;
        return v2;
    }
    public int max(int v1, int v2)
    {
        if (v1 > v2) return v1;
        return v2;
    }
    public void pauseGame(){
        if (!paused){
            paused = true;
            // Only the first call of a paused spell records the start, so repeated pauses don't
            // move it.
            pauseStart = getGameTime();
        }
    }
    public void resumeGame()
    {
        if (paused)
        {
            paused = false;
            long pauseEnd = getGameTime();
            // For example, pausing at 10000 ms and resuming at 13000 ms of game time adds 3000 to
            // pausedTotal, so game time resumes where it stopped.
            pausedTotal += pauseEnd - pauseStart;
        }
    }
    
    public long getGameTime()
    {
        return System.currentTimeMillis() - pausedTotal;
    }
    public void resetClip()
    {
        // Opens the clip one pixel beyond each screen edge.
        graphics.setClip(0, 0, screenWidth + 1, screenHeight + 1);
    }

    public void applyClip()
    {
        // Intersects the current clip with the stored inclusive rectangle: clipLeft 10 and
        // clipRight 20 give a width of 11.
        graphics.clipRect(clipLeft, clipTop, clipRight - clipLeft + 1, clipBottom - clipTop + 1);
    }

    static final int FLAG_CLIP = 1;
    static final int FLAG_REPEAT = 2;

    /**
     * Draws one frame from a horizontal strip of equal-width frames in this image.
     */
    public void drawStripFrame(int slot, int x, int y, int frame, int frameWidth, int flags)
    {
        // Shifts the image left so that frame number frame lands at x. With frameWidth 16, frame 3
        // and x 100, cornerX is 52, and the 16-pixel clip at 100 shows image columns 48 to 63.
        int cornerX = x - frameWidth * frame;

        // FLAG_REPEAT draws the frame mirrored, one column at a time. Screen column x + dx shows
        // image column frameWidth * frame + frameWidth - 1 - dx, so dx 0 shows the frame's last
        // column. The clip is replaced for each column, so FLAG_CLIP is reapplied each time.
        if ((flags & FLAG_REPEAT) != 0)
        {
            for (int dx = 0; dx < frameWidth; dx++)
            {
                graphics.setClip(x + dx, 0, 1, screenHeight + 1);

                if ((flags & FLAG_CLIP) != 0)
                {
                    applyClip();
                }
                graphics.drawImage(bobs[slot], cornerX + (dx * 2 - (frameWidth - 1)), y, Graphics.TOP | Graphics.LEFT);
            }
        }
        else
        {
            graphics.setClip(x, 0, frameWidth, screenHeight + 1);

            if ((flags & FLAG_CLIP) != 0)
            {
                applyClip();
            }
            graphics.drawImage(bobs[slot], cornerX, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Each row of data gives, in order, the frame's left and top position in the sheet, then its
     * width and height. The image is placed so that this region appears at (x, y), clipped to its
     * size.
     */
    public void drawSpriteFrame(int slot, int x, int y, int frame, short[][] data, int flags)
    {
        short offsetX = data[frame][0];
        short offsetY = data[frame][1];
        short clipx = data[frame][2];
        short clipy = data[frame][3];

        if ((flags & FLAG_REPEAT) != 0)
        {
            for (int dx = 0; dx < clipx; dx++)
            {
                graphics.setClip(x + dx, y, 1, clipy);

                if ((flags & FLAG_CLIP) != 0)
                {
                    applyClip();
                }
                // Uses the same column-by-column mirroring as drawStripFrame, with clipx as the
                // frame width.
                graphics.drawImage(bobs[slot], x - offsetX + (dx * 2 - (clipx - 1)), y - offsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
        else
        {

            graphics.setClip(x, y, clipx, clipy);

            if ((flags & FLAG_CLIP) != 0)
            {
                applyClip();
            }
            graphics.drawImage(bobs[slot], x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
        }
    }

    static boolean repaintPending;

    /**
     * ex and ey are inclusive corners: the buffer clip width is ex - sx + 1.
     */
    public void repaintRegion(int sx, int sy, int ex, int ey)
    {
        repaintPending = true;

        if (graphics != null)
        {
            // This clip stays on the buffer's graphics after the call, so later drawing is limited
            // to this region until the clip is reset.
            graphics.setClip(sx, sy, ex - sx + 1, ey - sy + 1);
        }
        repaint(sx, sy, ex, ey);
        serviceRepaints();

        // serviceRepaints waits for pending paints; the loop then spins until paint has cleared
        // repaintPending, so the call returns only after a paint pass has run.
        while (repaintPending) {}
    }
    public void fillRectRgb(int x, int y, int w, int h, int r, int g, int b)
    {
        graphics.setColor(r, g, b);
        graphics.fillRect(x, y, w, h);
    }
    public void fillRectGray(int x, int y, int w, int h, int rgb)
    {
        fillRectRgb(x, y, w, h, rgb, rgb, rgb);
    }


    private long pauseStart;
    private long pausedTotal;

//**************************
// Unified Input queue
//**************************
    public boolean consumeKey(int keyCode)
    {
        // Code 0 never counts as pressed.
        if (keyCode == 0)
            return false;

        // Reads the held state and then clears it, so each press is reported once even if the key
        // stays down.
        boolean back = isKeyHeld(keyCode);
        setKeyState(keyCode, false);

        return back;
    }

    public void setKeyState(int keyCode, boolean mod)
    {
        // Codes whose magnitude is 300 or more are ignored, which keeps both index expressions
        // inside their arrays.
        if (abs(keyCode) >= KEY_COUNT) return;

        if (keyCode > 0)
        {
            keyHeldPos[keyCode] = mod;
        }
        else
        {
            keyHeldNeg[-keyCode] = mod;
        }
    }
    public boolean isKeyHeld(int keyCode)
    {
        if (abs(keyCode) >= KEY_COUNT) return false;

        if (keyCode > 0)
        {
            return keyHeldPos[keyCode];
        }
        else
        {
            return keyHeldNeg[-keyCode];
        }
    }

//**************************
// Key events
//**************************
    protected void keyPressed(int keyCode)
    {
        try
        {
            // The key is held even when its game action falls outside gameActionHeld.
            setKeyState(keyCode, true);
            // getGameAction can throw for some key codes; the catch stops such a key from
            // disrupting event handling. The key state set just before stays in place.
            gameActionHeld[getGameAction(keyCode)] = true;
        }
        catch (Exception e) {}
    }

    protected void keyReleased(int keyCode)
    {
        setKeyState(keyCode, false);
        // A key whose game action index falls outside gameActionHeld throws here, after its key
        // state has already been cleared.
        gameActionHeld[getGameAction(keyCode)] = false;
    }

    public void clearKeys()
    {
        int i;
        for (i = 0; i < gameActionHeld.length; i++)
            gameActionHeld[i] = false;
        for (i = 0; i < keyHeldPos.length; i++)
            keyHeldPos[i] = false;
        for (i = 0; i < keyHeldNeg.length; i++)
            keyHeldNeg[i] = false;
    }

    public void buildSineTable()
    {
        // Keyframes are spaced every 22 or 23 degrees and scaled by 100. The values start at 100
        // at 0 and reach 0 at 90, so the table follows cosine.
        sineTable[0] = 100;
        sineTable[22] = 92;
        sineTable[45] = 70;
        sineTable[68] = 37;
        sineTable[90] = 0;
        sineTable[112] = -37;
        sineTable[135] = -70;
        sineTable[158] = -92;
        sineTable[180] = -100;
        sineTable[202] = -92;
        sineTable[225] = -70;
        sineTable[248] = -37;
        sineTable[270] = 0;
        sineTable[292] = 37;
        sineTable[315] = 70;
        sineTable[338] = 92;
        sineTable[360] = 100;

        interpolateSine(0, 22);
        interpolateSine(22, 45);
        interpolateSine(45, 68);
        interpolateSine(68, 90);
        interpolateSine(90, 112);
        interpolateSine(112, 135);
        interpolateSine(135, 158);
        interpolateSine(158, 180);
        interpolateSine(180, 202);
        interpolateSine(202, 225);
        interpolateSine(225, 248);
        interpolateSine(248, 270);
        interpolateSine(270, 292);
        interpolateSine(292, 315);
        interpolateSine(315, 338);
        interpolateSine(338, 360);
    }
    private void interpolateSine(int start, int end)
    {
        int ip = 0;
        int ps = sineTable[start];
        int pe = sineTable[end];
        int sr = end - start;

        for (int x = start + 1; x < end; x++)
        {
            ip = x - start;
            // Linear interpolation with integer division truncating toward zero: between 0 (100)
            // and 22 (92), entry 11 gets 100 + (-8 * 11) / 22 = 96.
            sineTable[x] = ps + ((pe - ps) * ip) / sr;
        }
    }
    public int sine(int angle)
    {
        // Angles below 0 or from 360 up return 0 rather than wrapping, so entry 360 is never
        // returned; callers must reduce angles into 0 to 359.
        if ((angle < 0) || (angle >= 360)) return 0;
        return sineTable[angle];
    };
    // Loads a tone sequence resource as sound id; once one has loaded the menus show the sound entries
    public void loadSoundFile(int id, String file)
    {
        // The slot is cleared first, so a failed load leaves it null rather than holding the old
        // sound.
        releaseSound(id);
        try
        {
            // The resource is read once by resourceSize to get its length and again here for its
            // bytes. A size of -1 makes the array allocation throw, which the catch swallows.
            byte[] data = new byte[resourceSize(file)];
            DataInputStream dis = new DataInputStream(ownerClass.getResourceAsStream(file));
            dis.readFully(data);
            dis.close();
            sounds[id] = new Sound(data, Sound.FORMAT_TONE);
            extendedMenu = true;
        }
        catch (Exception e) {}
    }

    // Frees sound id
    public void releaseSound(int id)
    {
        sounds[id] = null;
        System.gc();
    }
    
    public boolean openStore(String storeName)
    {
        try
        {
            // The store is created if it doesn't exist; the handle is kept in recordStore for the
            // other record methods.
            recordStore = RecordStore.openRecordStore(storeName, true);
            return true;
        }
        catch (Exception e) {}
        
        return false;
    }
    public int recordCount()
    {
        try
        {
            return recordStore.getNumRecords();
        }
        catch (Exception e) {}
        
        // -1 means the count couldn't be read, for example when no store is open.
        return -1;
    }
    public void closeStore(String storeName)
    {
        try
        {
            recordStore.closeRecordStore();
        }
        catch (Exception e) {}
    }
    public void addRecord(String storeName, String newRecord)
    {
        byte[] b = newRecord.getBytes();
        
        try
        {
            recordStore.addRecord(b, 0, b.length);
        }
        catch (Exception e) {}
    }
    public String readLastRecord(int propertyCount)
    {
        String output = "";
        
        try
        {
            // Record IDs are handed out in increasing order, so the ID just below the next one
            // belongs to the most recently added record. If that record has been deleted, the call
            // fails and the empty output is returned.
            byte[] data = recordStore.getRecord(recordStore.getNextRecordID() - 1);

            // Decoded as addRecord encoded it
            output = new String(data);
            
            return output;
        }
        catch(Exception e){}
        
        return output;
    }
}
