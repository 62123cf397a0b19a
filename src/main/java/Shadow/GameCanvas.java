/*
 * Runs a full-screen game canvas that draws each frame into an off-screen back buffer and copies
 * it to the screen in paint, or, after releaseBuffer, has the game draw straight to the screen.
 * repaintRegion and paint hand frames over through the static repaintPending flag, and the pause
 * overlay is drawn on top whenever the game is paused with the menu visible. Key states, a game
 * clock that stops while paused, and a cosine lookup table give the game its input, timing and
 * trig. Images and tone sounds load as standalone resources or from a packed data file, which
 * loadDataIndex must index first. Palette images can be recoloured, and a record store holds saved
 * text.
 */
package Shadow;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas {
	// Sound fields
	static final int SOUND_COUNT = 10;
	/**
	 * Sound slots by index; playSound stops slots 1 to SOUND_COUNT - 1 before it starts another.
	 */
	public Sound[] sounds = new Sound[SOUND_COUNT];
	/**
	 * Set once any sound loads; the pause menu then grows by one line for the sound toggle.
	 */
	static boolean soundLoaded = false;
	Random random = new Random();
	/**
	 * 361 slots so that angles 0 and 360 both have an entry; initSineTable fills it with cosine
	 * values scaled by 100.
	 */
	int[] cosTable = new int[361];
	RecordStore recordStore;
	public Graphics graphics;
	public Image backBuffer;
	String name;
	public int screenWidth;
	public int screenHeight;
	public int centerX;
	public int centerY;
	public int clipLeft;
	public int clipTop;
	public int clipRight;
	public int clipBottom;
	public boolean compact;
	static final int MAX_KEY_CODE = 300;
	static final int GAME_ACTION_COUNT = 20;
	/**
	 * Key states are split by sign because key codes can be negative; each array is indexed by the
	 * code's magnitude.
	 */
	private boolean[] positiveKeys = new boolean[MAX_KEY_CODE];
	private boolean[] negativeKeys = new boolean[MAX_KEY_CODE];
	public boolean[] gameActionKeys = new boolean[GAME_ACTION_COUNT];
	public Image[] sprites = new Image[100];
	static boolean fixedHeight = false;
	/**
	 * Handshake flag: repaintRegion sets it and spins until paint clears it after the frame is on
	 * screen.
	 */
	static boolean repaintPending;
	/**
	 * FLAG_CLIP makes a draw call intersect its clip with the stored clip rectangle; FLAG_REPEAT
	 * makes drawStripFrame and drawSpriteFromTable draw the frame mirrored, column by column.
	 */
	static final int FLAG_CLIP = 1;
	static final int FLAG_REPEAT = 2;
	public boolean paused;
	public boolean menuVisible;
	public boolean simpleMenu;
	/**
	 * pauseStart is in game time, while pausedTotal adds up the milliseconds spent paused so that
	 * getGameTime can leave them out.
	 */
	private long pauseStart;
	private long pausedTotal;
	Class ownerClass = getClass();
	MainPRG game;
	Font font;
	/**
	 * CRC-32 lookup table, built the first time updateCrc runs.
	 */
	private static long[] crcTable = new long[256];
	private boolean crcTableReady = false;
	String dataFile;
	/**
	 * Parallel arrays filled by loadDataIndex, with one entry per file packed in dataFile.
	 */
	String[] recordNames;
	int[] recordSizes;
	int[] recordOffsets;

	// Init methods
	public void setup(boolean resetClipRect, MainPRG game) {
		// Must run before any drawing, because graphics stays null until the back buffer exists.
		this.game = game;
		screenWidth = getWidth();
		screenHeight = getHeight();
		// A reported height of 146 is handled as 160, and fixedHeight then stops drawPauseMenu
		// from replacing the font.
		if (this.screenHeight == 146) {
			this.screenHeight = 160;
			fixedHeight = true;
		}
		this.centerX = this.screenWidth / 2;
		this.centerY = this.screenHeight / 2;
		System.out.println(screenWidth + ", " + screenHeight);
		// The buffer is made only on the first call, so later calls reuse it at its first size.
		if (this.backBuffer == null) {
			this.backBuffer = Image.createImage(this.screenWidth,
					this.screenHeight);
		}
		this.graphics = this.backBuffer.getGraphics();
		fillRect(0, 0, this.screenWidth, this.screenHeight, 0, 0, 0);
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		this.graphics.setFont(font);
		// When false, the clip rectangle from an earlier call is kept.
		if (!resetClipRect) {
			return;
		}
		this.clipLeft = 0;
		this.clipTop = 0;
		this.clipRight = screenWidth;
		this.clipBottom = screenHeight;
	}

	public void releaseBuffer() {
		// With graphics null, paint stops copying the back buffer and lends the screen Graphics to
		// the game's own draw methods instead.
		this.graphics = null;
		System.gc();
	}

	public long randomBelow(long maxValue) {
		long maxLimit = Integer.MAX_VALUE;
		long j = this.random.nextInt();
		if (j < 0) {
			j = -j;
		}
		// Scales the magnitude of nextInt() by maxValue / Integer.MAX_VALUE; for maxValue 10 and j
		// 1073741823, 10 * 1073741823 / 2147483647 = 4.
		return (maxValue) * j / maxLimit;
	}

	/* ***** DRAWING ***** */
	public void drawTextLeft(int id, int x, int y, String text) {
		this.graphics.drawString(text, x, 
				y + MainPRG.textOffsetY,
				Graphics.TOP | Graphics.LEFT);
	}

	public void drawTextCentered(int id, int x, int y, String text) {
		this.graphics.drawString(text, x,
				y + MainPRG.textOffsetY,
				Graphics.TOP | Graphics.HCENTER);
	}

	/* ***** GAPHICS ***** */
	public void loadSprite(int index, String name) {
		try {
			this.sprites[index] = Image.createImage(name);
			System.out.println("LoadBob Successful: " + name);
		} catch (IOException e) {

			// Falls back to the packed data file, which needs loadDataIndex to have run first,
			// since readResourceBytes searches recordNames.
			byte[] data = readResourceBytes(name);
			if (data != null) {
				try {

					this.sprites[index] = Image.createImage(data, 0,
							data.length);
					System.out.println("LoadBob Successful From Res: " + name);
				} catch (Exception ex) {

					System.out.println("LoadBob Failed From Res: " + name);
				}

			} else {
				System.out.println("LoadBob Failed From Res: " + name);
			}

		}
	}

	public void freeSprite(int index) {
		this.sprites[index] = null;
	}

	public boolean resourceExists(String path) {
		// The stream is opened only to test that the resource exists, and it is closed straight
		// away.
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) {
			return false;
		}

		try {

			in.close();
		} catch (IOException e) {

		}

		return true;
	}

	public void drawSprite(int index, int x, int y, int flags) {
		if ((flags & FLAG_CLIP) != 0) {
			applyClip();
		}
		try {
			graphics.drawImage(this.sprites[index], x, y,
					Graphics.TOP | Graphics.LEFT);
		} catch (NullPointerException e) {
			System.out.println("Error putting bob " + index);
		}
	}

	public void setGray(int value) {
		this.graphics.setColor(value, value, value);
	}

	/* ***** PAUSE MENU ***** */

	private void drawPauseMenu(Graphics g) {
		LanguageLines texts = MainPRG.texts;
		int align = Graphics.TOP | Graphics.HCENTER;
		if (!fixedHeight) {
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL));
		}
		int fontHeight = g.getFont().getHeight();
		int menuHeight;
		if (soundLoaded) {
			// One line each for the title and the key hints, plus the sound toggle line when a
			// sound has loaded, with 20 pixels of padding.
			menuHeight = (fontHeight * 5) + 20;
		} else {
			menuHeight = (fontHeight * 4) + 20;
		}
		// A box 93 pixels wide centred on the screen; with centerX 64 it spans x 17 to 109.
		int menuX = this.centerX - 47;
		int menuY = this.centerY - (menuHeight / 2);
		g.setColor(255, 255, 255);
		g.fillRect(menuX, menuY, 93, menuHeight);
		g.setColor(0, 0, 0);
		g.drawRect(menuX + 1, menuY + 1, 90, menuHeight - 3);
		int soundTextIndex;
		if (MainPRG.soundEnabled) {
			soundTextIndex = 9;
		} else {
			soundTextIndex = 10;
		}
		String hint = MainPRG.texts.get(43);
		// A text of "NULL" at index 43 means there is no menu text, so only a fixed prompt is
		// shown.
		if (hint.equals("NULL")) {
			g.drawString("Pause - Press *", this.centerX, this.centerY
					- (fontHeight / 2), align);
			return;
		}
		if (this.simpleMenu) {
			g.drawString(hint, this.centerX,
					(this.centerY - (fontHeight / 2)), align);
		} else {
			// Draws a frame around the title line, then moves down to place the key hints under
			// it.
			menuY++;
			g.drawRect(menuX + 1, menuY, 90, fontHeight + 2);
			menuY += 2;
			g.drawString(texts.get(13),
					this.centerX, menuY, align);
			int textY = menuY + (fontHeight + 3);
			g.drawString("* - " + texts.get(42),
					this.centerX, textY, align);
			textY += fontHeight;
			g.drawString("1 - " + texts.get(5),
					this.centerX, textY, align);
			textY += fontHeight;
			g.drawString("2 - " + texts.get(44), this.centerX,
					textY, align);
			textY += fontHeight;
			if (soundLoaded) {
				g.drawString("3 - " + texts.get(8) + " " + texts.get(soundTextIndex),
						this.centerX, textY, align);
				textY += fontHeight;
			}
			g.drawString("# - " + texts.get(7), this.centerX,
					textY, align);
		}
	}

	/* ***** REPAINT / INPUT / FILL ***** */
	public void clearScreen() {
		this.graphics.setColor(0, 0, 0);
		this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
	}

	// Repaint methods
	protected void paint(Graphics g) {
		// Game content is drawn only when a repaint was requested; other paints draw just the
		// overlay.
		if (repaintPending) {
			if (this.graphics != null) {
				// clipRect and then setClip leave the final clip at the full screen, so the whole
				// buffer is copied.
				g.clipRect(0, 0, this.screenWidth, this.screenHeight);
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
				g.drawImage(this.backBuffer, 0, 0, Graphics.TOP
						| Graphics.LEFT);
			} else {
				// Direct mode points graphics at the screen only for this paint and sets it back
				// to null after, so later calls stay in direct mode. The loading screen wins while
				// loadProgress is 0 or more, then the dialog text, and otherwise a normal frame.
				this.graphics = g;
				if (MainPRG.loadProgress >= 0)
					game.drawLoading();
				else if (game.text != "") {
					game.drawDialogText();
				} else {
					game.renderFrame(0);
				}
				this.graphics = null;
			}
			repaintPending = false;
		}
		// Drawn after the frame so that the menu stays on top.
		if ((this.paused) && (this.menuVisible))
			drawPauseMenu(g);
	}

	protected void showNotify() {
		System.out.println("showNotify");
	}

	protected void hideNotify() {
		System.out.println("hideNotify");
		// Hiding the canvas pauses the game clock so that time off screen is not counted.
		pauseGame();
	}

	// Input methods
	public boolean consumeKey(int keyCode) {
		if (keyCode == 0) {
			return false;
		}
		// Reads and then clears the state, so a held key reports true only once for each press.
		boolean state = isKeyDown(keyCode);
		setKeyState(keyCode, false);
		return state;
	}

	public void setKeyState(int keyCode, boolean state) {
		// Codes whose magnitude is MAX_KEY_CODE or more are dropped; code 0 falls to
		// negativeKeys[0].
		if (abs(keyCode) >= MAX_KEY_CODE) {
			return;
		}
		if (keyCode > 0) {
			this.positiveKeys[keyCode] = state;
		} else {
			this.negativeKeys[-keyCode] = state;
		}
	}

	public boolean isKeyDown(int keyCode) {
		if (abs(keyCode) >= MAX_KEY_CODE) {
			return false;
		}
		if (keyCode > 0) {
			return this.positiveKeys[keyCode];
		}
		return this.negativeKeys[-keyCode];
	}

	protected void keyPressed(int keyCode) {
		try {
			setKeyState(keyCode, true);
			// getGameAction may throw for a code with no game action; the error is swallowed after
			// the raw key state is already stored.
			this.gameActionKeys[getGameAction(keyCode)] = true;
		} catch (Exception e) {

		}
	}

	protected void keyReleased(int keyCode) {
		setKeyState(keyCode, false);
		this.gameActionKeys[getGameAction(keyCode)] = false;
	}

	public void clearKeys() {
		for (int i = 0; i < this.gameActionKeys.length; i++) {
			this.gameActionKeys[i] = false;
		}
		for (int i = 0; i < this.positiveKeys.length; i++) {
			this.positiveKeys[i] = false;
		}
		for (int i = 0; i < this.negativeKeys.length; i++) {
			this.negativeKeys[i] = false;
		}
	}

	// Timer methods
	public long getGameTime() {
		// Wall time minus total paused time; after 3000 ms paused, the result is 3000 lower than
		// the wall clock.
		return System.currentTimeMillis() - this.pausedTotal;
	}

	public void pauseGame() {
		if (!this.paused) {
			this.paused = true;
			// A second pause while already paused keeps the first start time.
			this.pauseStart = getGameTime();
		}
	}

	public void resumeGame() {
		if (this.paused) {
			this.paused = false;
			// Adds the game time that passed since the pause; paused at 5000 and resumed at 8000,
			// pausedTotal grows by 3000, so the game time goes back to 5000.
			this.pausedTotal += getGameTime() - this.pauseStart;
		}
	}

	public void repaintRegion(int left, int top, int right, int bottom) {
		repaintPending = true;
		if (this.graphics != null) {
			// The bounds are inclusive, hence the +1; left 10 and right 19 give a width of 10.
			this.graphics.setClip(left, top, (right - left) + 1,
					(bottom - top) + 1);
		}
		repaint(left, top, right, bottom);
		serviceRepaints();
		// Busy-waits until paint clears repaintPending, so the caller returns only after the frame
		// is drawn.
		while (repaintPending) {
		}
	}

	// Fill methods
	public void fillRect(int x, int y, int width, int height, int red,
			int green, int blue) {
		this.graphics.setColor(red, green, blue);
		this.graphics.fillRect(x, y, width, height);
	}

	public void fillRectGray(int x, int y, int width, int height, int gray) {
		fillRect(x, y, width, height, gray, gray, gray);
	}

	public int getResourceSize(String filename) {
		// The stream does not report its length, so the bytes are counted in 4096-byte reads; any
		// failure returns -1.
		DataInputStream dis = new DataInputStream(ownerClass
				.getResourceAsStream(filename));
		int dataLength = 0;
		byte[] data = new byte[4096];
		try {
			int size;
			while ((size = dis.read(data)) > 0) {
				dataLength += size;
			}
			dis.close();
			dis = null;
			return dataLength;
		} catch (Exception e) {
			try {
				dis.close();
				dis = null;
			} catch (Exception ex) {

			}

		}

		return -1;
	}

	private void initCrcTable() {
		// Builds the standard reflected CRC-32 table that PNG chunk checksums use.
		for (int i = 0; i < 256; i++) {
			long crc = i;
			for (int j = 0; j < 8; j++) {
				if ((crc & 0x1) != 0) {
					crc = 0xEDB88320L ^ (crc >> 1);
				} else {
					crc = crc >> 1;
				}
			}
			crcTable[i] = crc;
		}
		this.crcTableReady = true;
	}

	private long updateCrc(long acc, byte[] data, int offset, int len) {
		if (!this.crcTableReady) {
			initCrcTable();
		}
		long crc = acc;
		// len is an end index, not a count; the loop covers offset up to len - 1.
		for (int i = offset; i < len; i++) {
			crc = crcTable[(int) ((crc ^ data[i]) & 0xFF)] ^ (crc >> 8);
		}
		return crc;
	}

	private long computeCrc(byte[] data, int offset, int len) {
		// Starts from all ones and inverts at the end, as the standard CRC-32 does.
		long crc = 0xFFFFFFFFL;
		crc = updateCrc(crc, data, offset, len);
		crc ^= 0xFFFFFFFFL;
		return crc;
	}

	// Overwrites the PLTE chunk of a PNG with the given palette and rewrites its CRC.
	Image createPaletteImage(String filename, byte[] paletteBytes) {
		int fileSize = 0;
		byte[] imageData;
		// A name that is not a standalone resource is read from the packed data file; otherwise
		// the size is counted first so that readFully can fill an exact buffer.
		if (!resourceExists(filename)) {
			imageData = readResourceBytes(filename);
			if (imageData == null) {
				return null;
			}
			fileSize = imageData.length;
		} else {
			fileSize = getResourceSize(filename);
			if (fileSize == -1) {
				return null;
			}
			DataInputStream dis = new DataInputStream(ownerClass
					.getResourceAsStream(filename));
			imageData = new byte[fileSize];
			try {
				dis.readFully(imageData);
				dis.close();
			} catch (Exception e) {
				try {
					dis.close();
				} catch (Exception exc) {

				}
				System.out.println("Error Creating Image1");

				System.out.println(e.getMessage());
				return null;
			}
		}
		int chunkLength = 0;
		int numColors = 0;
		int matches = 0;
		int paletteIndex = 0;
		while ((paletteIndex < imageData.length) && (matches < 4)) {
			if (paletteIndex > 1) {
				// Takes the low 16 bits of the big-endian chunk length stored just before the
				// current position; bytes 0x00 0x30 give 48, which is 16 colours.
				chunkLength = (imageData[(paletteIndex - 1)] & 0xFF)
						+ ((imageData[(paletteIndex - 2)] & 0xFF) << 8);
				numColors = chunkLength / 3;
			}
			matches = 0;

			// Compares four type bytes in a row; matches is reset at each position, and the scan
			// stops once all four match.
			if (imageData[paletteIndex] == 80) {
				matches++;
				paletteIndex++;
				if (imageData[paletteIndex] == 76) {
					matches++;
					paletteIndex++;
					if (imageData[paletteIndex] == 84) {
						matches++;
						paletteIndex++;
						if (imageData[paletteIndex] == 69) {
							matches++;
						}
					}
				}
			}
			// After a full match this moves paletteIndex to the first palette data byte.
			paletteIndex++;
		}
		int paletteOffset = paletteIndex;
		int loopMax;
		if (matches >= 4) {
			loopMax = 0;
			int i = 0;
			// Copies RGB triples until paletteBytes runs out or the chunk's numColors are filled;
			// paletteBytes is read three bytes at a time.
			while ((loopMax < paletteBytes.length) && (i / 3 < numColors)) {
				imageData[paletteIndex] = paletteBytes[loopMax];
				paletteIndex++;
				imageData[paletteIndex] = paletteBytes[(loopMax + 1)];
				paletteIndex++;
				imageData[paletteIndex] = paletteBytes[(loopMax + 2)];
				paletteIndex++;
				loopMax += 3;
				i += 3;
			}
			// The CRC covers the four type bytes and the data, so it starts 4 bytes before the
			// data; with data at 41 and 16 colours it covers bytes 37 to 88.
			long newCrc = computeCrc(imageData, paletteOffset - 4, paletteOffset
					+ numColors * 3);
			int crcIndex = paletteOffset + numColors * 3;
			// Writes the CRC big-endian just after the data, at 89 in the same example.
			imageData[crcIndex] = ((byte) ((newCrc
					& 0xFF000000) >> 24));
			imageData[(crcIndex + 1)] = ((byte) ((newCrc
					& 0xFF0000) >> 16));
			imageData[(crcIndex + 2)] = ((byte) ((newCrc
					& 0xFF00) >> 8));
			imageData[(crcIndex + 3)] = ((byte) (newCrc & 0xFF));
		} else {
			// With no palette found, the image is decoded unchanged.
			System.out.println("Error, file " + filename
					+ " doesn't contain a palette!");
		}
		Image created;
		try {
			created = Image.createImage(imageData, 0, fileSize);
		} catch (Exception exc) {
			return null;
		}
		imageData = null;
		System.gc();
		return created;
	}

	void loadPaletteSprite(int index, String resource, byte[] palette) {
		this.sprites[index] = createPaletteImage(resource, palette);
	}

	// ---- Clip
	public void resetClip() {
		// Resets the clip to the whole screen plus one pixel on each axis.
		this.graphics.setClip(0, 0, this.screenWidth + 1, this.screenHeight + 1);
	}

	public void applyClip() {
		this.graphics.clipRect(this.clipLeft, this.clipTop, (this.clipRight - this.clipLeft)
				+ 1, (this.clipBottom - this.clipTop) + 1);
	}

	public void drawStripFrame(int spriteIndex, int x, int y,
			int frame, int frameWidth, int flags) {
		// The sprite is a horizontal strip of frames; shifting it left by frameWidth * frame lines
		// up the chosen frame at x, so frame 2 of width 16 is drawn from x - 32.
		int startX = x - (frameWidth * frame);
		if ((flags & FLAG_REPEAT) != 0) {
			// Draws one column at a time, each offset by 2 * i - (frameWidth - 1), so screen
			// column i shows frame column frameWidth - 1 - i; with width 16, column 0 shows column
			// 15, which mirrors the frame horizontally.
			for (int i = 0; i < frameWidth; i++) {
				this.graphics.setClip(x + i, 0, 1,
						screenHeight + 1);
				if ((flags & FLAG_CLIP) != 0) {
					applyClip();
				}
				this.graphics.drawImage(this.sprites[spriteIndex], startX
						+ (2 * i - (frameWidth - 1)), y, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			// Clips to the frame's width, so the neighbouring frames of the strip stay hidden.
			this.graphics.setClip(x, 0, frameWidth,
					screenHeight + 1);
			if ((flags & FLAG_CLIP) != 0) {
				applyClip();
			}
			this.graphics.drawImage(this.sprites[spriteIndex], startX,
					y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void drawSpriteFromTable(int spriteIndex, int x, int y, int frame,
			short[][] spriteData, int flags) {
		// Each table row holds the frame's x and y inside the sheet, then its width and height.
		short offsetX = spriteData[frame][0];
		short offsetY = spriteData[frame][1];
		short width = spriteData[frame][2];
		short height = spriteData[frame][3];
		if ((flags & FLAG_REPEAT) != 0) {
			// Mirrors in the same way as drawStripFrame: screen column i shows sheet column
			// offsetX + width - 1 - i.
			for (int i = 0; i < width; i++) {
				this.graphics.setClip(x + i, y, 1, height);
				if ((flags & FLAG_CLIP) != 0) {
					applyClip();
				}
				this.graphics.drawImage(this.sprites[spriteIndex], x - offsetX
						+ (2 * i - (width - 1)), y - offsetY, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			this.graphics.setClip(x, y, width, height);
			if ((flags & FLAG_CLIP) != 0) {
				applyClip();
			}
			this.graphics.drawImage(this.sprites[spriteIndex], x - offsetX, y
					- offsetY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public GameCanvas(MainPRG owner) {
		// game stays unset until setup runs.
		this.compact = true;
		this.paused = false;
		this.simpleMenu = true;
		this.pausedTotal = 0L;
		this.backBuffer = null;
		this.graphics = null;
	}

	public void loadDataIndex(String file) {
		// Each index entry is 40 bytes: a 32-byte name padded with bytes of value 32, then a
		// 4-byte offset and a 4-byte size.
		byte[] nameBytes = new byte[32];
		this.dataFile = file;
		DataInputStream dis = new DataInputStream(ownerClass
				.getResourceAsStream(this.dataFile));
		if (dis != null) {
			try {
				dis.skip(32L);
				// The first entry's offset, divided by 40, gives the entry count, since the data
				// starts right after the index; an offset of 400 means 10 entries.
				int fileCount = dis.readInt() / 40;
				dis.close();
				this.recordNames = new String[fileCount];
				this.recordOffsets = new int[fileCount];
				this.recordSizes = new int[fileCount];
				// Reopens the file to read the index from its start.
				dis = new DataInputStream(ownerClass
						.getResourceAsStream(this.dataFile));
				for (int i = 0; i < fileCount; i++) {
					dis.read(nameBytes);
					int nameEnd = 32;
					// Trims trailing padding bytes; a name with no padding keeps all 32 bytes.
					for (int j = nameBytes.length - 1; j >= 0; j--) {
						if (nameBytes[j] != 32) {
							break;
						}
						nameEnd = j;
					}
					this.recordNames[i] = new String(nameBytes, 0, nameEnd);
					this.recordOffsets[i] = dis.readInt();
					this.recordSizes[i] = dis.readInt();
				}
				dis.close();
			} catch (Exception e) {
				try {
					dis.close();
				} catch (Exception exc) {

				}
			}
		}
	}

	public byte[] readResourceBytes(String path) {
		// Only the part after the last slash is matched, so "/a/b.png" looks up "b.png".
		int length = path.length();
		int lastSlash = 0;
		int recordIndex = -1;
		for (int i = 0; i < length; i++) {
			char ch = path.charAt(i);
			if (ch == '/') {
				lastSlash = i + 1;
			}
		}
		String fileName = path.substring(lastSlash);
		// The scan does not stop at a match, so with duplicate names the last entry wins.
		for (int i = 0; i < this.recordNames.length; i++) {
			if (this.recordNames[i].equals(fileName)) {
				recordIndex = i;
			}
		}
		if (recordIndex < 0) {
			return null;
		}
		byte[] data = new byte[this.recordSizes[recordIndex]];
		DataInputStream dis = new DataInputStream(ownerClass
				.getResourceAsStream(this.dataFile));
		try {
			// Skips to the entry's offset and reads exactly its size; a read error returns null.
			dis.skipBytes(this.recordOffsets[recordIndex]);
			dis.readFully(data);
			dis.close();
		} catch (Exception e) {
			try {
				dis.close();
			} catch (Exception exc) {

			}
			return null;
		}
		return data;
	}

	public void initSineTable() {
		// Key points of cosine times 100 at steps of about 22.5 degrees, rounded to whole degrees,
		// with straight lines between them.
		this.cosTable[0] = 100;
		this.cosTable[22] = 92;
		this.cosTable[45] = 70;
		this.cosTable[68] = 37;
		this.cosTable[90] = 0;
		this.cosTable[112] = -37;
		this.cosTable[135] = -70;
		this.cosTable[158] = -92;
		this.cosTable[180] = -100;
		this.cosTable[202] = -92;
		this.cosTable[225] = -70;
		this.cosTable[248] = -37;
		this.cosTable[270] = 0;
		this.cosTable[292] = 37;
		this.cosTable[315] = 70;
		this.cosTable[338] = 92;
		this.cosTable[360] = 100;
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

	private void interpolateSine(int startAngle, int endAngle) {
		int startValue = this.cosTable[startAngle];
		int endValue = this.cosTable[endAngle];
		int range = endAngle - startAngle;
		for (int angle = startAngle + 1; angle < endAngle; angle++) {
			// Linear interpolation with truncating division; between 0 (100) and 22 (92), angle 10
			// gets 100 + (-80 / 22) = 97.
			this.cosTable[angle] = (startValue + ((endValue - startValue) * (angle - startAngle))
					/ range);
		}
	}

	public int sine(int angle) {
		// Angles outside 0 to 359 return 0, so slot 360 is never read.
		if ((angle < 360) && (angle >= 0)) {
			return this.cosTable[angle];
		}
		return 0;
	}

	public int sign(int value) {
		if (value > 0) {
			return 1;
		}
		if (value < 0) {
			return -1;
		}
		return 0;
	}

	public int abs(int value) {
		if (value >= 0) {
			return value;
		}
		return -value;
	}

	public int min(int a, int b) {
		if (a < b) {
			return a;
		}
		return b;
	}

	public int max(int a, int b) {
		if (a > b) {
			return a;
		}
		return b;
	}

	// -------------------------------------------------
	// Record store methods
	// -------------------------------------------------
	public boolean openRecordStore(String storeName) {
		try {
			// Creates the store if it does not exist; any failure returns false.
			recordStore = RecordStore.openRecordStore(storeName, true);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public int getRecordCount() {
		// Stays -1 when the store is not open or cannot be read.
		int recordCount = -1;
		try {
			recordCount = recordStore.getNumRecords();
		} catch (Exception exc) {

		}
		return recordCount;
	}

	public void closeRecordStore(String storeName) {
		try {
			recordStore.closeRecordStore();
		} catch (Exception exc) {

		}
	}

	public void addRecord(String storeName, String text) {
		// Text is encoded with the platform's default charset; write errors are dropped.
		byte[] record = text.getBytes();
		try {
			recordStore.addRecord(record, 0, record.length);
		} catch (Exception exc) {

		}
	}

	public String readLastRecord(int index) {
		String text = "";
		try {
			// Reads the most recently added record ID; an empty store has no record at that ID, so
			// "" is returned.
			byte[] record = recordStore.getRecord(recordStore.getNextRecordID() - 1);
			text = new String(record);
		} catch (Exception exc) {

		}
		return text;
	}

	// -------------------------------------------------
	// Sound methods
	// -------------------------------------------------
	private void stopSound(int soundId) {
		sounds[soundId].stop();
	}

	void stopSoundAt(int soundId) {
		stopSound(soundId);
	}

	private void playSound(int soundId, int loops) {
		// Stops every loaded slot from 1 up, so a new sound replaces the one playing.
		for (int i = 1; i < SOUND_COUNT; i++) {
			if (sounds[i] != null) {
				sounds[i].stop();
			}
		}
		// Negative loop counts are clamped to 0.
		if (loops < 0) {
			loops = 0;
		}
		sounds[soundId].play(loops);
	}

	void playSoundAt(int soundId, int loops, int restart) {
		playSound(soundId, loops);
		playSound(soundId, loops);
	}

	private void loadSound(int index, String path) {
		InputStream is = null;
		byte[] buf = new byte[100];
		long len = 0;
		long lenVar = 0;
		try {
			is = ownerClass.getResourceAsStream(path);
			if (is != null) {
				// The first pass only counts the bytes, because the stream does not report its
				// length.
				do {
					lenVar = is.read(buf);
					if (lenVar > 0) {
						len += lenVar;
					}
				} while (lenVar > 0);
				is.close();
				is = ownerClass.getResourceAsStream(path);
				buf = new byte[(int) len];
				// The second pass reads the counted length into an exact buffer with a single read
				// call.
				is.read(buf);
				is.close();
				// Drops the old sound and collects memory before the new one is allocated.
				this.sounds[index] = null;
				System.gc();
				this.sounds[index] = new Sound(buf, Sound.FORMAT_TONE);
				// Makes the pause menu show the sound toggle line.
				soundLoaded = true;
			}
		} catch (Exception exc) {

		}
	}

	public void loadSoundFile(int index, String filePath) {
		// Releases the slot first, so the old sound is freed before the new one loads.
		releaseSound(index);
		loadSound(index, filePath);
	}

	public void releaseSound(int soundId) {
		this.sounds[soundId] = null;
		System.gc();
	}
}
