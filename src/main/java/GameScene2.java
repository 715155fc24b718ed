/*
 * Shared base for the game's screens. It holds the static screen size, the fonts and the last key,
 * and helpers that load PNG resources, draw clipped parts of image strips, draw numbers from a
 * digit strip, wrap text and loop MIDI through one shared Player. Each instance keeps its own
 * ticks, state byte and seven-byte unlock array, which preparePurchase reads from the "shop"
 * record store and saveSaveData writes back.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// 各界面的基类：屏幕、字体、按键、图片、音乐与商店解锁记录
public abstract class GameScene2 {

	public static int screenWidth = 240;
	public static int screenHeight = 320;

	public static Font bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static int lastKey;
	public static boolean keyHandled;
	// 声音是否打开
	public static boolean soundOn;

	public int ticks;
	public byte state;
	public boolean keyConsumed;
	// 商店七件道具的短信解锁标记
	public byte[] saveData = new byte[7];

	private static Player player;
	private static Vector textLines = new Vector();

	/**
	 * Maps the number pad's 2, 8, 4, 6 and 5 to the codes -1 to -5 that the arrows and fire use,
	 * so KEY_NUM8 gives -2, like DOWN. Any other code is returned unchanged.
	 */
	public static int mapKey(int key) {
		switch (key) {
		case Canvas.KEY_NUM2:
			return -1;
		case Canvas.KEY_NUM8:
			return -2;
		case Canvas.KEY_NUM4:
			return -3;
		case Canvas.KEY_NUM6:
			return -4;
		case Canvas.KEY_NUM5:
			return -5;
		default:
			return key;
		}
	}

	/**
	 * A missing resource prints its trace and gives null, which drawImageSafe skips.
	 */
	public static Image loadImage(String name) {
		try {
			return Image.createImage("/" + name + ".png");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void drawClipped(Image img, int sx, int sy, int dx, int dy, int w, int h, Graphics g) {
		g.setClip(dx, dy, w, h);
		// Offsetting the image by the source point puts (sx, sy) at (dx, dy), and the clip cuts it
		// to w by h. The clip is then reset to the whole screen, not to the clip set before.
		g.drawImage(img, dx - sx, dy - sy, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public static void drawImageSafe(Graphics g, Image img, int x, int y, int w, int h, int sx, int sy) {
		if (img != null) {
			drawClipped(img, sx, sy, x, y, w, h, g);
		}
	}

	public static void drawNumberRight(Graphics g, Image digits, int digitW, int digitH, int gap, int value, int x,
			int y) {
		String text = String.valueOf(value);
		for (int i = 0; i < text.length(); i++) {
			drawClipped(digits, (text.charAt(i) - '0') * digitW, 0, x + i * (digitW + gap), y, digitW, digitH, g);
		}
	}

	public static void drawNumberCenter(Graphics g, Image digits, int digitW, int digitH, int gap, int value, int x,
			int y) {
		// Width is n digits plus the gaps between them, e.g. four 8-pixel digits with no gap make
		// 32, so drawing starts at x - 16.
		int width = String.valueOf(value).length() * (digitW + gap) - gap;
		drawNumberRight(g, digits, digitW, digitH, gap, value, x - width / 2, y);
	}

	// 按屏幕宽度把文字断成多行
	public static void splitText(String text) {
		textLines.removeAllElements();
		String line = "";
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf(' ', start);
			if (end < 0) {
				end = text.length();
			}
			String word = text.substring(start, end);
			String longer = line.length() == 0 ? word : line + " " + word;
			// A word is never split, so a word wider than the screen still gets a line of its own.
			if (line.length() > 0 && bigFont.stringWidth(longer) > screenWidth) {
				textLines.addElement(line);
				line = word;
			} else {
				line = longer;
			}
			start = end + 1;
		}
		if (line.length() > 0) {
			textLines.addElement(line);
		}
	}

	public static void playMusic(String name) {
		stopMusic();
		try {
			player = Manager.createPlayer(GameScene2.class.getResourceAsStream("/" + name + ".mid"), "audio/midi");
			// A loop count of -1 repeats the MIDI until stopMusic closes the player.
			player.setLoopCount(-1);
			player.start();
		} catch (Exception e) {
			// 没有声音设备时不放音乐
			stopMusic();
		}
	}

	public static void stopMusic() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	public void preparePurchase() {
		RecordStorage storage = new RecordStorage("shop");
		if (!storage.isEmpty()) {
			saveData = storage.load();
		}
		storage.close();
	}

	public void saveSaveData() {
		RecordStorage storage = new RecordStorage("shop");
		storage.save(saveData);
		storage.close();
	}
}
