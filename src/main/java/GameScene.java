/*
 * Runs the game's screen flow as a state machine keyed by the byte currentState. That byte picks
 * which draw method render calls and which update and key handler update runs on each frame.
 * changeState makes most of the switches: it nulls the images owned by the outgoing state, then
 * loads the music and any missing images of the incoming one. Story screens reveal text images one
 * 14-pixel row at a time through the shared textProgress0..4 widths. The play state drives a
 * GameScreen session and, when time runs out, compares the score with levelTargets to pick the
 * next screen. mapIndex, score, level and ammo are kept in the "test" record store through
 * saveGame and loadGame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene extends GameScene2 {

	/**
	 * Created on entering state 10 and released and cleared on leaving it; render and update call
	 * it without a null check while currentState is 10.
	 */
	public ShopScreen subScene;
	public GameScreen session = new GameScreen();
	/**
	 * Set to 13 by the constructor; resumeGame does nothing while currentState still equals this
	 * value.
	 */
	private byte firstState;
	/**
	 * While true in state 5 the session is not updated, and keys move the four-entry pause submenu
	 * cursor instead of reaching the session.
	 */
	private boolean submenuOpen;
	/**
	 * Codes used here: 3 menu, 4 intro, 5 play, 6 map, 7 dialogue, 8 contact, 9 help, 10
	 * ShopScreen sub-scene, 11 next-level info, 12 result, 13 sound prompt, 14 sound settings, 15
	 * ending, 16 paused (no draw or update case), 17 loader screen.
	 */
	private byte currentState;
	/**
	 * Indexes levelTargets, mapPositions, mapImages and the talk tables; 0..6 are playable maps,
	 * and 7 is reached only after clearing map 6, leading to the last dialogue and the ending.
	 */
	private byte mapIndex;

	/**
	 * Only the entry for the current mapIndex is loaded, on entering play; it is nulled again when
	 * the map is cleared or play is left.
	 */
	private Image[] mapImages = new Image[8];
	private Image menuBg;
	private Image menuTitle;
	private Image menuPlate;
	private Image eyeImg;
	private Image introTop;
	private Image introFrame0;
	private Image introFrame1;
	private Image introFrame2;
	private Image introPlate;
	private Image introFrame3;
	private Image oldBoyImg;
	private Image heroImg;
	private Image introTxt;
	private Image mapOpt;
	private Image mapTop;
	private Image mapArrow;
	private Image hagImg;
	private Image hagDi;
	private Image helpDi;
	private Image helpTxt;
	private Image aboutTxt;
	private Image backBtn;
	private Image nextDi;
	private Image nextSkip;
	private Image nextHead;
	private Image nextTxt;
	private Image nextNum;
	private Image nextBack;
	private Image passWin;
	private Image passLose;
	private Image boyTalk;
	private Image muImg;
	private Image submenu;
	private Image submenuIcon;
	private Image skipBtn;
	private Image gameOverImg;
	private Image overTxt;
	/**
	 * One dialogue text image per mapIndex; entering state 7 loads only the entry for the current
	 * map.
	 */
	private Image[] hagTalkTexts = new Image[8];

	/**
	 * Starts at -129 and rises by 2 per menu frame until it is no longer below -15: -129 + 2*57 =
	 * -15, so the title settles after 57 frames.
	 */
	private int titleY;
	/**
	 * Selects one of the three equal-width columns of menuPlate; cycles 0,1,2 every three ticks.
	 */
	private byte menuFrame;
	/**
	 * Shared cursor whose range depends on the screen: 0..5 in the main menu, 0..3 in the pause
	 * submenu, 0..1 in sound settings.
	 */
	private byte menuCursor;
	/**
	 * Score each of maps 0..6 must reach when time is up; for example map 0 needs 0x640 = 1600.
	 * The next and result screens also draw it.
	 */
	private int[] levelTargets = { 0x640, 0xC80, 0x1554, 0x1D5A, 0x2542, 0x2C94, 0x3D6A };
	/**
	 * Top-left x,y of the animated arrow on the map screen for each of maps 0..6.
	 */
	private int[][] mapPositions = { { 0x70, 0x3C }, { 0x42, 0x60 }, { 0x20, 0x91 }, { 0x87, 0x1E }, { 0x49, 0xD3 },
			{ 0x9B, 0x9D }, { 0xA4, 0x39 } };

	public static PayManager loader = new PayManager();

	private Image loadImg = null;
	private Image failImg = null;
	/**
	 * Substate of state 17: 1 shows the prompt and 0 shows the waiting text; checkLoadResult sets
	 * 27, 29 or 30 from resultCode, and 28 shows the tip image.
	 */
	private byte loadState = 1;
	/**
	 * Half-height of the revealed map band; it grows by 4 per frame up to screenHeight/2 - 32, and
	 * map keys are accepted only once it gets there.
	 */
	private int mapScroll;
	private byte mapFrame;
	/**
	 * Horizontal pan of the first intro frames: rises to 60 on step 0, one pixel every two ticks,
	 * and falls back to 0 on step 1.
	 */
	private byte introOffset;
	/**
	 * textProgress0..4 are the revealed pixel widths of the five text rows; drawTextLines uses
	 * them as clip widths and updateTextProgress grows them by textSpeed.
	 */
	private int textProgress0;
	private int textProgress1;
	private int textProgress2;
	private int textProgress3;
	private int textProgress4;
	private byte animTick;
	private byte hagFrame;
	private int boyTalkX;
	/**
	 * Row index, within each map's text image, where every dialogue segment starts; indexed by
	 * [mapIndex][stepIndex].
	 */
	private byte[][] talkStartLines;
	private boolean passed;
	private int oldBoyOffset;
	private int heroOffset;
	/**
	 * Current dialogue segment in state 7; in the intro its parity decides which speaker slides
	 * in, and updateTextProgress increments it when a passage finishes.
	 */
	private byte stepIndex;
	/**
	 * Intro page 0..9; pages 0-2 change on a finished fade, pages 3-9 on stepDone.
	 */
	private byte introStep;
	private byte boyFrame;
	private byte[][] talkLineCounts;
	/**
	 * Pixels added per frame to the active row width. The dialogue and the ending use 14, intro
	 * page 4 onward uses 4, and play sets it from GameScreen.level.
	 */
	private byte textSpeed;
	/**
	 * Set once the current passage is fully revealed; cleared by initFade and by each intro page
	 * change.
	 */
	private boolean stepDone;
	private boolean soundSettingsOpen;
	/**
	 * Session time captured when the pause submenu opens or the game is paused, and written back
	 * as timeLimit when play resumes.
	 */
	private long savedTime;
	/**
	 * State the sound settings screen returns to; when it is 5, closing the settings only hides
	 * the overlay.
	 */
	private byte savedState;
	// 暂停前的状态，与设置界面的返回状态分开
	private byte pausedState;
	/**
	 * Set by update only after the overlay images are loaded, so render never draws the settings
	 * overlay before its images exist.
	 */
	private boolean overlayVisible;
	/**
	 * ARGB buffer of fadeW*fadeH pixels; updateFade raises the alpha byte of every pixel each
	 * frame.
	 */
	private int[] fadePixels;
	private int fadeW;
	private int fadeH;
	private int fadeX;
	private int fadeY;
	private int fadeAlpha;
	private boolean textDone;
	private boolean fadeFinished;
	/**
	 * Result returned by the loader call in checkLoadResult; it selects the next loadState.
	 */
	public byte resultCode;

	/**
	 * Builds the talk tables, then enters the sound prompt (13). currentState is still 0 here,
	 * which matches no cleanup case, and 13 has no load case, so nothing is loaded yet.
	 */
	public GameScene() {
		// 每张地图各段对话在文字图中的起始行
		talkStartLines = new byte[][] { { 0, 2, 6, 9, 10, 14, 16 }, { 0, 2 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 2 },
				{ 0, 2 }, { 0, 2 } };
		// 每张地图各段对话的行数
		talkLineCounts = new byte[][] { { 2, 4, 3, 1, 4, 2, 5 }, { 2, 4 }, { 1, 4 }, { 1, 3 }, { 1, 5 }, { 2, 4 },
				{ 2, 5 }, { 2, 2 } };

		textSpeed = 2;
		// firstState is read after this call so that it records 13.
		changeState((byte) 13);
		firstState = currentState;
		titleY = -129;
	}

	/**
	 * Cleanup runs before currentState changes so that it frees the old state's images; loads
	 * check for null first, because images such as menuPlate, helpDi and backBtn are shared by
	 * several states.
	 */
	private void changeState(byte newState) {
		// 先清理当前状态的资源
		switch (currentState) {
		case 7:
			hagImg = null;
			hagDi = null;
			boyTalk = null;
			for (int i = 0; i < hagTalkTexts.length; i++) {
				hagTalkTexts[i] = null;
			}
			break;
		case 3:
			menuBg = null;
			menuTitle = null;
			menuPlate = null;
			eyeImg = null;
			break;
		case 4:
			skipBtn = null;
			introTop = null;
			introFrame0 = null;
			introFrame1 = null;
			introFrame2 = null;
			introPlate = null;
			introFrame3 = null;
			oldBoyImg = null;
			heroImg = null;
			introTxt = null;
			break;
		case 5:
			submenu = null;
			submenuIcon = null;
			// Uses the mapIndex current at leave time; after a win update has already advanced
			// mapIndex, so this clears the next map's slot, which is empty.
			mapImages[mapIndex] = null;
			menuPlate = null;
			// The session releases its own images; it gets a fresh reset on the next entry to
			// play.
			session.releaseImages();
			break;
		case 6:
			mapOpt = null;
			mapTop = null;
			mapArrow = null;
			break;
		case 8:
			helpDi = null;
			backBtn = null;
			aboutTxt = null;
			break;
		case 9:
			helpDi = null;
			helpTxt = null;
			aboutTxt = null;
			backBtn = null;
			break;
		case 10:
			if (subScene != null) {
				subScene.releaseImages();
				subScene = null;
			}
			break;
		case 11:
			nextDi = null;
			nextSkip = null;
			nextHead = null;
			nextTxt = null;
			nextNum = null;
			break;
		case 12:
			nextDi = null;
			nextBack = null;
			nextHead = null;
			nextNum = null;
			nextTxt = null;
			nextSkip = null;
			passWin = null;
			passLose = null;
			break;
		case 14:
			muImg = null;
			helpDi = null;
			menuPlate = null;
			aboutTxt = null;
			backBtn = null;
			break;
		case 15:
			gameOverImg = null;
			overTxt = null;
			skipBtn = null;
			// Leaving the ending resets progress so that a new game starts from map 0 at the
			// default speed.
			mapIndex = 0;
			textSpeed = 2;
			textProgress0 = 0;
			textProgress1 = 0;
			textProgress2 = 0;
			textProgress3 = 0;
			textProgress4 = 0;
			break;
		case 17:
			loadImg = null;
			failImg = null;
		}

		currentState = newState;

		// 再加载新状态的资源
		switch (currentState) {
		case 3:
			if (soundOn) {
				playMusic("menu");
			}
			if (menuBg == null) {
				menuBg = loadImage("menu");
			}
			if (menuTitle == null) {
				menuTitle = loadImage("menuName");
			}
			if (menuPlate == null) {
				menuPlate = loadImage("menu_p");
			}
			if (eyeImg == null) {
				eyeImg = loadImage("eye");
			}
			// Restarting ticks restarts the menuPlate cycle and hides the eye for the first
			// frames.
			ticks = 0;
			menuCursor = 0;
			break;
		case 4:
			if (soundOn) {
				playMusic("begin");
			}
			if (skipBtn == null) {
				skipBtn = loadImage("skip");
			}
			ticks = 0;
			oldBoyOffset = 0;
			heroOffset = 0;
			// These intro images are reloaded on every entry without a null check, since leaving
			// state 4 has nulled them all.
			introTop = loadImage("introduce_top");
			introFrame0 = loadImage("introduce0_0");
			introFrame1 = loadImage("introduce0_1");
			introFrame2 = loadImage("introduce1_0");
			introPlate = loadImage("introduce1_1");
			introFrame3 = loadImage("introduce1_2");
			oldBoyImg = loadImage("oldBoy");
			heroImg = loadImage("hero");
			introTxt = loadImage("introduce_txt");
			// Fade region over the first text block: on a 240-pixel-wide screen x = (40 >> 1) + 30
			// = 50, 141 wide and 65 tall, ending at the screen's vertical centre.
			initFade((screenWidth - 200 >> 1) + 30, screenHeight / 2 - 65, 141, 65);
			break;
		case 5:
			session.reset();
			// Needs mapIndex in 0..6; levelTargets has only seven entries.
			session.targetScore = levelTargets[mapIndex];
			session.setStage(mapIndex);
			session.setState((byte) 1);
			if (soundOn) {
				playMusic("paly");
			}
			if (menuPlate == null) {
				menuPlate = loadImage("menu_p");
			}
			menuCursor = 0;
			if (submenu == null) {
				submenu = loadImage("submenu");
			}
			if (submenuIcon == null) {
				submenuIcon = loadImage("submenuIcon");
			}
			if (mapImages[mapIndex] == null) {
				mapImages[mapIndex] = loadImage("map" + mapIndex);
			}
			// Speed by difficulty: level 0 gives 8, 1 gives 10, 2 gives 14; any other level keeps
			// the previous textSpeed.
			if (GameScreen.level == 0) {
				textSpeed = 8;
			}
			if (GameScreen.level == 1) {
				textSpeed = 10;
			} else if (GameScreen.level == 2) {
				textSpeed = 14;
			}
			break;
		case 6:
			if (soundOn) {
				playMusic("map");
			}
			if (mapOpt == null) {
				mapOpt = loadImage("map_opt");
			}
			if (mapTop == null) {
				mapTop = loadImage("map_top");
			}
			if (mapArrow == null) {
				mapArrow = loadImage("jtou");
			}
			ticks = 0;
			break;
		case 7:
			if (soundOn) {
				playMusic("heg");
			}
			if (hagImg == null) {
				hagImg = loadImage("hag");
			}
			if (hagDi == null) {
				hagDi = loadImage("hag_di");
			}
			if (boyTalk == null) {
				boyTalk = loadImage("boy_talk");
			}
			// Only the slot matching mapIndex is filled; the other slots stay null.
			for (int i = 0; i < hagTalkTexts.length; i++) {
				if (i == mapIndex && hagTalkTexts[i] == null) {
					hagTalkTexts[i] = loadImage("hagTalkTxt" + mapIndex);
				}
			}
			ticks = 0;
			stepIndex = 0;
			textSpeed = 14;
			boyTalkX = 0;
			break;
		case 8:
			if (helpDi == null) {
				helpDi = loadImage("help_di");
			}
			if (backBtn == null) {
				backBtn = loadImage("back");
			}
			if (aboutTxt == null) {
				aboutTxt = loadImage("about_txt");
			}
			break;
		case 9:
			if (helpDi == null) {
				helpDi = loadImage("help_di");
			}
			if (helpTxt == null) {
				helpTxt = loadImage("help_txt");
			}
			if (aboutTxt == null) {
				aboutTxt = loadImage("about_txt");
			}
			if (backBtn == null) {
				backBtn = loadImage("back");
			}
			break;
		case 10:
			subScene = new ShopScreen();
			// A new ShopScreen is built on each entry, limited by the current mapIndex.
			subScene.maxItemIndex = mapIndex;
			break;
		case 11:
			if (nextDi == null) {
				nextDi = loadImage("next_di");
			}
			if (nextSkip == null) {
				nextSkip = loadImage("next_skip");
			}
			if (nextHead == null) {
				nextHead = loadImage("next_head");
			}
			if (nextNum == null) {
				nextNum = loadImage("next_num");
			}
			if (nextTxt == null) {
				nextTxt = loadImage("next_txt");
			}
			break;
		case 12:
			if (soundOn) {
				playMusic("over");
			}
			if (nextDi == null) {
				nextDi = loadImage("next_di");
			}
			if (nextBack == null) {
				nextBack = loadImage("next_back");
			}
			if (nextHead == null) {
				nextHead = loadImage("next_head");
			}
			if (nextNum == null) {
				nextNum = loadImage("next_num");
			}
			if (nextTxt == null) {
				nextTxt = loadImage("next_txt");
			}
			if (passWin == null) {
				passWin = loadImage("passWin");
			}
			if (passLose == null) {
				passLose = loadImage("passLose");
			}
			if (nextSkip == null) {
				nextSkip = loadImage("next_skip");
			}
			break;
		case 14:
			menuCursor = 0;
			if (backBtn == null) {
				backBtn = loadImage("back");
			}
			if (aboutTxt == null) {
				aboutTxt = loadImage("about_txt");
			}
			if (menuPlate == null) {
				menuPlate = loadImage("menu_p");
			}
			if (muImg == null) {
				muImg = loadImage("mu");
			}
			if (helpDi == null) {
				helpDi = loadImage("help_di");
			}
			break;
		case 15:
			if (gameOverImg == null) {
				gameOverImg = loadImage("game_over");
			}
			if (overTxt == null) {
				overTxt = loadImage("over_txt");
			}
			if (skipBtn == null) {
				skipBtn = loadImage("skip");
			}
			ticks = 0;
			stepIndex = 0;
			textSpeed = 14;
			boyTalkX = 0;
			textProgress0 = 0;
			textProgress1 = 0;
			textProgress2 = 0;
			textProgress3 = 0;
			textProgress4 = 0;
			break;
		case 17:
			if (loadImg == null) {
				loadImg = loadImage("SmsSend");
			}
			if (failImg == null) {
				failImg = loadImage("FailReason");
			}
		}
	}

	private void drawMenu(Graphics g) {
		// The eye appears only while ticks is above 5; ticks cycles 1..8 then 0, so it shows on 3
		// of every 9 frames.
		g.drawImage(menuBg, 0, 0, 0);
		if (ticks > 5) {
			g.drawImage(eyeImg, 0x5E, 0x14, 0);
		}

		g.drawImage(menuTitle, screenWidth >> 1, titleY, Graphics.HCENTER | Graphics.TOP);
		// Cursor marker: one third of menuPlate, chosen by menuFrame, drawn 21 pixels lower per
		// entry; cursor 2 puts it at y = 125 + 42 = 167.
		GameScene2.drawClipped(menuPlate, menuFrame * menuPlate.getWidth() / 3, 0, 0x50, 0x7D + menuCursor * 21,
				menuPlate.getWidth() / 3, menuPlate.getHeight(), g);
	}

	/**
	 * The map opens like a curtain. Drawing is clipped to a band 2*mapScroll tall around the
	 * vertical centre, while the two 71-row halves of mapTop sit just above and below that band
	 * and move apart as mapScroll grows.
	 */
	private void drawMap(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		g.setClip(0, (screenHeight >> 1) - mapScroll, mapOpt.getWidth(), mapScroll * 2);
		// Shift binds looser than subtraction, so the y is (screenHeight - height) / 2, which
		// centres the map vertically.
		g.drawImage(mapOpt, 0, screenHeight - mapOpt.getHeight() >> 1, 0);

		GameScene2.drawClipped(mapTop, 0, 0, 0, (screenHeight >> 1) - 0x47 - mapScroll, mapTop.getWidth(), 0x47, g);
		GameScene2.drawClipped(mapTop, 0, 0x47, 0, (screenHeight >> 1) + mapScroll, mapTop.getWidth(), 0x47, g);

		// The arrow, one of four frames from mapFrame, is drawn only once the band has fully
		// opened.
		if (mapScroll >= (screenHeight >> 1) - 32) {
			GameScene2.drawClipped(mapArrow, mapFrame * mapArrow.getWidth() / 4, 0, mapPositions[mapIndex][0],
					mapPositions[mapIndex][1], mapArrow.getWidth() / 4, mapArrow.getHeight(), g);
		}

		// Restores the full-screen clip so later drawing in this frame is not cut to the band.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawIntro(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		g.drawImage(skipBtn, screenWidth - skipBtn.getWidth() - 10, screenHeight - skipBtn.getHeight() - 10, 0);

		g.drawImage(introTop, 0, 0, 0);
		// Clip window 60 pixels narrower than introFrame0; the frames are drawn 30 pixels left of
		// centre plus introOffset, so they pan inside the window.
		g.setClip((screenWidth >> 1) - (introFrame0.getWidth() >> 1) + 30, (screenHeight >> 1) - introFrame0.getHeight(),
				introFrame0.getWidth() - 60, introFrame0.getHeight());

		switch (introStep) {
		case 0:
			g.drawImage(introFrame0, (screenWidth >> 1) - (introFrame0.getWidth() >> 1) - 30 + introOffset,
					(screenHeight >> 1) - introFrame0.getHeight(), 0);
			break;
		case 1:
			g.drawImage(introFrame1, (screenWidth >> 1) - (introFrame0.getWidth() >> 1) - 30 + introOffset,
					(screenHeight >> 1) - introFrame0.getHeight(), 0);
			break;
		case 2:
			g.drawImage(introFrame2, screenWidth - introFrame2.getWidth() >> 1,
					(screenHeight >> 1) - introFrame2.getHeight(), 0);
			// White flash over frame 2 on ticks 3, 6, 9 and 12; ticks stops at 20 on that page.
			if (ticks % 3 == 0 && ticks > 0 && ticks <= 12) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(255, 255, 255);
				g.fillRect(screenWidth - introFrame2.getWidth() >> 1, (screenHeight >> 1) - introFrame2.getHeight(),
						introFrame2.getWidth(), introFrame2.getHeight());
			}
			break;
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			g.drawImage(introPlate, screenWidth - introPlate.getWidth() >> 1,
					(screenHeight >> 1) - introPlate.getHeight() - 6, 0);
			// introFrame3 is laid over the plate on every fourth animTick, giving a blink.
			if (animTick % 4 == 0) {
				g.drawImage(introFrame3, screenWidth - introFrame3.getWidth() >> 1,
						(screenHeight >> 1) - introFrame3.getHeight() - 6, 0);
			}
			break;
		}

		// Each intro page starts its text at a fixed row of introTxt; rows are 14 pixels, so page
		// 3 starts at source y = 5*14 = 70.
		switch (introStep) {
		case 0:
		case 1:
			drawTextLines(g, introTxt, 0, (screenHeight >> 1) + 20);
			break;
		case 2:
			drawTextLines(g, introTxt, 3, (screenHeight >> 1) + 20);
			break;
		case 3:
			drawTextLines(g, introTxt, 5, (screenHeight >> 1) + 20);
			break;
		case 4:
			drawTextLines(g, introTxt, 8, (screenHeight >> 1) + 20);
			drawOldBoyAndHero(g);
			break;
		case 5:
			drawTextLines(g, introTxt, 11, (screenHeight >> 1) + 20);
			drawOldBoyAndHero(g);
			break;
		case 6:
			drawTextLines(g, introTxt, 12, (screenHeight >> 1) + 20);
			drawOldBoyAndHero(g);
			break;
		case 7:
			drawTextLines(g, introTxt, 16, (screenHeight >> 1) + 20);
			drawOldBoyAndHero(g);
			break;
		case 8:
			drawTextLines(g, introTxt, 17, (screenHeight >> 1) + 20);
			drawOldBoyAndHero(g);
			break;
		case 9:
			drawTextLines(g, introTxt, 22, (screenHeight >> 1) + 20);
			drawOldBoyAndHero(g);
			break;
		}
	}

	/**
	 * Clipped to the plate. oldBoyImg starts just past the plate's right edge and moves in as
	 * oldBoyOffset goes negative; heroImg starts just left of the plate and moves in as heroOffset
	 * grows.
	 */
	private void drawOldBoyAndHero(Graphics g) {
		g.setClip(screenWidth - introPlate.getWidth() >> 1, (screenHeight >> 1) - introPlate.getHeight(),
				introPlate.getWidth(), introPlate.getHeight());
		g.drawImage(oldBoyImg, (screenWidth - introPlate.getWidth() >> 1) + introPlate.getWidth() + oldBoyOffset,
				(screenHeight >> 1) - oldBoyImg.getWidth(), 0);
		g.drawImage(heroImg, (screenWidth - introPlate.getWidth() >> 1) - heroImg.getWidth() + heroOffset,
				(screenHeight >> 1) - oldBoyImg.getWidth(), 0);
	}

	/**
	 * Draws five consecutive 14-pixel rows from startLine, centred by the image width; each row is
	 * cut to its textProgress width, so a row still at 0 draws with zero width.
	 */
	private void drawTextLines(Graphics g, Image img, int startLine, int offsetY) {
		GameScene2.drawClipped(img, 0, startLine * 14, (screenWidth >> 1) - (img.getWidth() >> 1), 0 + offsetY,
				textProgress0, 14, g);
		GameScene2.drawClipped(img, 0, (startLine + 1) * 14, (screenWidth >> 1) - (img.getWidth() >> 1),
				14 + offsetY, textProgress1, 14, g);
		GameScene2.drawClipped(img, 0, (startLine + 2) * 14, (screenWidth >> 1) - (img.getWidth() >> 1),
				28 + offsetY, textProgress2, 14, g);
		GameScene2.drawClipped(img, 0, (startLine + 3) * 14, (screenWidth >> 1) - (img.getWidth() >> 1),
				42 + offsetY, textProgress3, 14, g);
		GameScene2.drawClipped(img, 0, (startLine + 4) * 14, (screenWidth >> 1) - (img.getWidth() >> 1),
				56 + offsetY, textProgress4, 14, g);
	}

	private void drawPlay(Graphics g) {
		g.drawImage(mapImages[mapIndex], 0, 0, 0);
		// The map background is drawn first so that the session's render lands on top of it.
		session.render(g);
	}

	private void drawHelp(Graphics g) {
		g.drawImage(helpDi, 0, 0, 0);
		g.drawImage(backBtn, screenWidth - backBtn.getWidth() - 10 + 4, screenHeight - backBtn.getHeight() - 10 + 4,
				0);
		g.drawImage(helpTxt, screenWidth - helpTxt.getWidth() >> 1, (screenHeight - helpTxt.getHeight() >> 1) + 2, 0);
		// Uses the top of aboutTxt's three equal rows as the heading; sound settings and contact
		// use the other two rows.
		GameScene2.drawClipped(aboutTxt, 0, 0, screenWidth - aboutTxt.getWidth() >> 1, 0, aboutTxt.getWidth(),
				aboutTxt.getHeight() / 3, g);
	}

	private void drawHag(Graphics g) {
		g.drawImage(hagDi, 0, 0, 0);

		// On map 0 the portrait is always drawn; on other maps only on odd segments, the same
		// segments where updateHagAnim animates it.
		if (mapIndex == 0 || (mapIndex != 0 && stepIndex % 2 == 1)) {
			GameScene2.drawClipped(hagImg, hagFrame * hagImg.getWidth() / 4, 0, 10, 0, hagImg.getWidth() / 4,
					hagImg.getHeight(), g);
		}

		// boyTalk holds two frames side by side; its x is screenWidth - boyTalkX, so the figure
		// slides in from the right as boyTalkX grows.
		GameScene2.drawClipped(boyTalk, boyFrame * (boyTalk.getWidth() >> 1), 0, screenWidth - boyTalkX, 0,
				boyTalk.getWidth() >> 1, boyTalk.getHeight(), g);
		// The segment's first row comes from talkStartLines; for example map 0, segment 2 starts
		// at row 6.
		drawTextLines(g, hagTalkTexts[mapIndex], talkStartLines[mapIndex][stepIndex], (screenHeight >> 1) - 40);
	}

	private void drawNext(Graphics g) {
		g.drawImage(nextDi, 0, 0, 0);
		// nextTxt is split into five equal rows. Row 4 labels the target number, and parts of row
		// 3 label the score drawn at the bottom.
		GameScene2.drawClipped(nextTxt, 0, 4 * nextTxt.getHeight() / 5, 72, 168 - nextTxt.getHeight() / 5 + 5,
				nextTxt.getWidth(), nextTxt.getHeight() / 5, g);
		GameScene2.drawNumberRight(g, nextNum, 8, 0xB, 0, levelTargets[mapIndex],
				0x48 + nextTxt.getWidth() - 10, 168 - nextTxt.getHeight() / 5 + 5 + 2);
		g.drawImage(nextSkip, 0, nextDi.getHeight(), 0);
		GameScene2.drawClipped(nextHead, 0, 0, 22, 0x90, nextHead.getWidth() >> 1, nextHead.getHeight(), g);
		GameScene2.drawClipped(nextTxt, 0, nextTxt.getHeight() / 5 * 3, 72, 0xEC, 28, nextTxt.getHeight() / 5, g);
		GameScene2.drawClipped(nextTxt, 44, nextTxt.getHeight() / 5 * 3, 0x9E, 0xEC, 14, nextTxt.getHeight() / 5,
				g);
		GameScene2.drawNumberCenter(g, nextNum, 8, 0xB, 0, GameScreen.score, 0x8E, 0xEE);
	}

	private void drawPass(Graphics g) {
		g.drawImage(nextDi, 0, 0, 0);

		// The win and lose layouts differ in their banner, their button image, the half of
		// nextHead shown and the second label row (row 1 or row 4).
		if (passed) {
			g.drawImage(passWin, screenWidth - passWin.getWidth() >> 1, (screenHeight >> 1) - passWin.getHeight() - 10,
					0);
			g.drawImage(nextSkip, 0, nextDi.getHeight(), 0);
			GameScene2.drawClipped(nextHead, 0, 0, 22, 0x90, nextHead.getWidth() >> 1, nextHead.getHeight(), g);
			GameScene2.drawClipped(nextTxt, 0, 0, 72, 168 - nextTxt.getHeight() / 5, nextTxt.getWidth(),
					nextTxt.getHeight() / 5, g);
			GameScene2.drawClipped(nextTxt, 0, 1 * nextTxt.getHeight() / 5, 72, 0xAD, nextTxt.getWidth(),
					nextTxt.getHeight() / 5, g);
			GameScene2.drawNumberRight(g, nextNum, 8, 0xB, 0, levelTargets[mapIndex],
					0x48 + nextTxt.getWidth() - 10, 0xAF);
		} else {
			g.drawImage(passLose, screenWidth - passLose.getWidth() >> 1,
					(screenHeight >> 1) - passLose.getHeight() - 10, 0);
			g.drawImage(nextBack, 0, nextDi.getHeight(), 0);
			GameScene2.drawClipped(nextHead, nextHead.getWidth() >> 1, 0, 22, 0x90, nextHead.getWidth() >> 1,
					nextHead.getHeight(), g);
			GameScene2.drawClipped(nextTxt, 0, 0, 72, 168 - nextTxt.getHeight() / 5, nextTxt.getWidth(),
					nextTxt.getHeight() / 5, g);
			GameScene2.drawClipped(nextTxt, 0, 4 * nextTxt.getHeight() / 5, 72, 0xAD, nextTxt.getWidth(),
					nextTxt.getHeight() / 5, g);
			GameScene2.drawNumberRight(g, nextNum, 8, 0xB, 0, levelTargets[mapIndex],
					0x48 + nextTxt.getWidth() - 10, 168 - nextTxt.getHeight() / 5 + 2 + 20);
		}

		GameScene2.drawNumberRight(g, nextNum, 8, 0xB, 0, GameScreen.score,
				0x48 + nextTxt.getWidth() - 10, 168 - nextTxt.getHeight() / 5 + 2);
		GameScene2.drawClipped(nextTxt, 0, nextTxt.getHeight() / 5 * 3, 72, 0xEC, 28, nextTxt.getHeight() / 5, g);
		GameScene2.drawClipped(nextTxt, 44, nextTxt.getHeight() / 5 * 3, 0x9E, 0xEC, 14, nextTxt.getHeight() / 5,
				g);
		GameScene2.drawNumberCenter(g, nextNum, 8, 0xB, 0, GameScreen.score, 0x8E, 0xEE);
	}

	/**
	 * A -5 or -7 key ends the current segment even if its text is still being revealed. After the
	 * last segment, map 0 goes to 11 when PayManager.readPayRecord() returns 103 and to 17
	 * otherwise, and other maps go to the shop (10). Map 0 has seven segments, so the seventh key
	 * press makes stepIndex 7 and leaves.
	 */
	private void advanceTalk() {
		GameScene2.lastKey = GameScene2.mapKey(GameScene2.lastKey);

		switch (GameScene2.lastKey) {
		case -7:
		case -5:
			// Map 7 is the last dialogue, and any key that advances it goes to the ending.
			if (mapIndex == 7) {
				changeState((byte) 15);
			} else {
				textProgress0 = 0;
				textProgress1 = 0;
				textProgress2 = 0;
				textProgress3 = 0;
				textProgress4 = 0;
				++stepIndex;
				stepDone = false;
				if (stepIndex >= talkLineCounts[mapIndex].length) {
					if (mapIndex == 0) {
						if (PayManager.readPayRecord() == 103) {
							changeState((byte) 11);
						} else {
							changeState((byte) 17);
						}
					} else {
						changeState((byte) 10);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Up and down wrap the cursor over six entries: 0 new game, 1 continue, 2 sound, 3 help, 4
	 * contact, 5 quit.
	 */
	private void handleMenuKeys() {
		GameScene2.lastKey = GameScene2.mapKey(GameScene2.lastKey);

		switch (GameScene2.lastKey) {
		case -5:
			switch (menuCursor) {
			case 0:
				changeState((byte) 4);
				// Cleared after changeState, because entering state 4 does not reset the text
				// widths.
				textProgress0 = 0;
				textProgress1 = 0;
				textProgress2 = 0;
				textProgress3 = 0;
				textProgress4 = 0;
				mapIndex = 0;
				GameScreen.score = 0;
				GameScreen.level = 0;
				GameScreen.ammo = 0;
				// A new game overwrites the saved record at once with map 0 and zero score, level
				// and ammo.
				saveGame();
				break;
			case 1:
				// Restores mapIndex and the counters from the record before opening the map; with
				// an empty store the current values remain.
				loadGame();
				changeState((byte) 6);
				break;
			case 2:
				// Sound settings opened from the menu return to the menu.
				savedState = currentState;
				changeState((byte) 14);
				break;
			case 3:
				changeState((byte) 9);
				break;
			case 4:
				changeState((byte) 8);
				break;
			case 5:
				GameMIDlet.quit();
			}
			break;
		case -4:
		case -2:
			if (menuCursor < 5) {
				++menuCursor;
			} else {
				menuCursor = 0;
			}
			break;
		case -3:
		case -1:
			if (menuCursor > 0) {
				--menuCursor;
			} else {
				menuCursor = 5;
			}
		}

	}

	/**
	 * Skipping the intro also clears introStep and introOffset, so a later intro starts from page
	 * 0.
	 */
	private void handleIntroKeys() {
		GameScene2.lastKey = GameScene2.mapKey(GameScene2.lastKey);

		switch (GameScene2.lastKey) {
		case -7:
			changeState((byte) 6);
			introStep = 0;
			introOffset = 0;
			break;
		default:
		}
	}

	/**
	 * After a win (mapIndex has already advanced), -7 opens the map and saves progress; after a
	 * loss, -7 returns to the menu and -6 retries. Both paths clear the level and the four item
	 * flags.
	 */
	private void handlePassKeys() {
		switch (GameScene2.lastKey) {
		case -7:
			if (passed) {
				changeState((byte) 6);
				GameScreen.level = 0;
				GameScreen.hasMirror = false;
				GameScreen.hasNecklace = false;
				GameScreen.hasPotion = false;
				GameScreen.hasStrengthPotion = false;
				saveGame();
				return;
			}

			titleY = -129;
			changeState((byte) 3);
			GameScreen.level = 0;
			GameScreen.hasMirror = false;
			GameScreen.hasNecklace = false;
			GameScreen.hasPotion = false;
			GameScreen.hasStrengthPotion = false;
			break;
		case -6:
			if (!passed) {
				GameScreen.score = 0;
				GameScreen.level = 0;
				GameScreen.ammo = 0;
				// The retry reloads the last save, so mapIndex, score, level and ammo go back to
				// their values at the last saveGame.
				loadGame();
				// A retry on map 0 replays its dialogue; other maps reopen the shop.
				if (mapIndex == 0) {
					changeState((byte) 7);
				} else {
					changeState((byte) 10);
				}

				GameScreen.level = 0;
				GameScreen.hasMirror = false;
				GameScreen.hasNecklace = false;
				GameScreen.hasPotion = false;
				GameScreen.hasStrengthPotion = false;
			}
		}

	}

	private void handleMapKeys() {
		GameScene2.lastKey = GameScene2.mapKey(GameScene2.lastKey);
		switch (GameScene2.lastKey) {
		// Both confirm keys start the dialogue for the arrowed map; the direction keys do nothing,
		// because the map selection is fixed by mapIndex.
		case -6:
		case -5:
			session.setStage(mapIndex);
			changeState((byte) 7);
			break;
		case -4:
		case -2:
			return;
		case -3:
		case -1:
			return;
		default:
			break;
		}
	}

	private void updateMenuAnim() {
		if (titleY < -15) {
			titleY += 2;
		}

		// After the increment ticks runs 1..8 and is set to 0 on reaching 9, so frames 0, 1 and 2
		// each last about three frames.
		++ticks;
		if (ticks >= 0 && ticks < 3) {
			menuFrame = 0;
		} else if (ticks >= 3 && ticks < 6) {
			menuFrame = 1;
		} else if (ticks >= 6 && ticks < 9) {
			menuFrame = 2;
		} else {
			ticks = 0;
		}

	}

	private void updateMapAnim() {
		++ticks;
		// The arrow frame advances every third tick and wraps over its four frames.
		if (ticks % 3 == 0) {
			++mapFrame;
		}

		mapFrame %= 4;
		if (mapScroll < (screenHeight >> 1) - 32) {
			mapScroll += 4;
		}

	}

	/**
	 * Even segments slide the old boy left and odd ones slide the hero right, 4 pixels a frame,
	 * taking 10 frames to reach 40. It returns true once there; the offsets are reset only on
	 * entering state 4, so later calls finish at once.
	 */
	private boolean slideInSpeaker() {
		if (stepIndex % 2 == 0) {
			if (oldBoyOffset <= -40) {
				return true;
			}

			oldBoyOffset -= 4;
		} else {
			if (heroOffset >= 40) {
				return true;
			}

			heroOffset += 4;
		}

		return false;
	}

	/**
	 * First reveals text for the current page with its row count (pages 4-9 only after the speaker
	 * slides in). Then it decides whether to move on: pages 0-2 wait for the fade, pages 3-9 wait
	 * for stepDone.
	 */
	private void updateIntro() {
		switch (introStep) {
		case 0:
		case 1:
			updateTextProgress(introTxt, 3, false);
			break;
		case 2:
			updateTextProgress(introTxt, 2, false);
			break;
		case 3:
			updateTextProgress(introTxt, 3, false);
			break;
		case 4:
			textSpeed = 4;
			if (slideInSpeaker()) {
				// Instant mode gives rows after the first a 40-pixel head start.
				updateTextProgress(introTxt, 3, true);
			}
			break;
		case 5:
			if (slideInSpeaker()) {
				updateTextProgress(introTxt, 1, true);
			}
			break;
		case 6:
			if (slideInSpeaker()) {
				updateTextProgress(introTxt, 4, true);
			}
			break;
		case 7:
			if (slideInSpeaker()) {
				updateTextProgress(introTxt, 1, true);
			}
			break;
		case 8:
			if (slideInSpeaker()) {
				updateTextProgress(introTxt, 5, true);
			}
			break;
		case 9:
			if (slideInSpeaker()) {
				updateTextProgress(introTxt, 2, true);
			}
		}

		// animTick wraps at 120 and drives the blink on pages 3-9.
		++animTick;
		if (animTick >= 120) {
			animTick = 0;
		}

		switch (introStep) {
		case 0:
			++ticks;
			// Pans one pixel every two ticks; after 120 ticks the offset reaches 60, textDone
			// starts the fade, and about 52 frames later fadeFinished moves to page 1.
			if (introOffset < 60) {
				if (ticks % 2 == 0) {
					++introOffset;
				}
			} else {
				textDone = true;
			}

			if (fadeFinished) {
				// The following fades cover the whole area below the picture, from the first text
				// row to the bottom of the screen.
				initFade(0, screenHeight / 2 - 65, screenWidth, screenHeight - 65);
				introStep = 1;
			}
			return;
		case 1:
			++ticks;
			if (introOffset > 0) {
				if (ticks % 2 == 0) {
					--introOffset;
				}
			} else {
				textDone = true;
			}

			if (fadeFinished) {
				initFade(0, screenHeight / 2 - 65, screenWidth, screenHeight - 65);
				introStep = 2;
				ticks = 0;
				textProgress0 = 0;
				textProgress1 = 0;
				textProgress2 = 0;
			}
			return;
		case 2:
			if (ticks < 20) {
				++ticks;
			}

			// On this page the fade starts only after both rows are fully revealed.
			if (stepDone) {
				textDone = true;
			}

			if (fadeFinished) {
				initFade(0, screenHeight / 2 - 65, screenWidth, screenHeight - 65);
				introStep = 3;
				ticks = 0;
				textProgress0 = 0;
				textProgress1 = 0;
				textProgress2 = 0;
			}
			return;
		case 3:
			// stepIndex was changed by the page 3 hook in updateTextProgress, so it is set back to
			// 0 for the speaker alternation that starts on page 4.
			if (stepDone) {
				stepDone = false;
				stepIndex = 0;
				introStep = 4;
				ticks = 0;
				break;
			}
			return;
		case 4:
			if (stepDone) {
				stepDone = false;
				introStep = 5;
				break;
			}
			return;
		case 5:
			if (stepDone) {
				stepDone = false;
				introStep = 6;
				break;
			}
			return;
		case 6:
			if (stepDone) {
				stepDone = false;
				introStep = 7;
				break;
			}
			return;
		case 7:
			if (stepDone) {
				stepDone = false;
				introStep = 8;
				break;
			}
			return;
		case 8:
			if (stepDone) {
				stepDone = false;
				introStep = 9;
				break;
			}
			return;
		case 9:
			if (stepDone) {
				// The last page hands over to the map; introStep is reset for any later intro.
				changeState((byte) 6);
				stepDone = false;
				introStep = 0;
				break;
			}
			return;
		default:
			return;
		}

		// 进入下一段后重置文字进度
		textProgress0 = 0;
		textProgress1 = 0;
		textProgress2 = 0;
		textProgress3 = 0;
		textProgress4 = 0;
	}

	/**
	 * Animates whoever is speaking, slides the boy in, then reveals the segment text. On map 0 the
	 * hag speaks on even segments; on other maps she speaks on odd ones.
	 */
	private void updateHagAnim() {
		++ticks;
		if (ticks >= 120) {
			ticks = 0;
		}
		if (mapIndex == 0) {
			if (stepIndex == 1 && boyTalkX <= screenWidth - boyTalk.getWidth() - 10) {
				boyTalkX += 10;
			}

			if (stepIndex % 2 == 0 && !stepDone) {
				if (ticks % 3 == 0) {
					// hagFrame goes 0 then 1, and from 2 on the wrap keeps it alternating 2 and 3
					// (4 becomes 0 + 2 = 2). It is never reset here, so later speeches use frames
					// 2 and 3 only.
					++hagFrame;
				}

				if (hagFrame >= 2) {
					hagFrame %= 2;
					hagFrame += 2;
				}
			} else if (!stepDone && ticks % 3 == 0) {
				++boyFrame;
				boyFrame %= 2;
			}
		} else {
			if (stepIndex == 0) {
				if (boyTalkX <= screenWidth - boyTalk.getWidth() - 10) {
					boyTalkX += 10;
				}
			}

			if (stepIndex % 2 == 1 && !stepDone) {
				if (ticks % 3 == 0) {
					++hagFrame;
				}

				if (hagFrame >= 2) {
					hagFrame %= 2;
					hagFrame += 2;
				}
			} else if (!stepDone && ticks % 3 == 0) {
				++boyFrame;
				boyFrame %= 2;
			}
		}

		// The row count of the segment comes from talkLineCounts, for example 4 rows for map 0,
		// segment 1.
		updateTextProgress(hagTalkTexts[mapIndex], talkLineCounts[mapIndex][stepIndex], false);
	}

	/**
	 * Advances only the first row that is narrower than the image and within maxLines, so rows
	 * fill one after another. With textSpeed 14 and a 176-pixel image, one row takes 13 frames.
	 * Once every allowed row is full it sets stepDone and, outside state 7, increments stepIndex;
	 * in state 7 advanceTalk owns stepIndex.
	 */
	private void updateTextProgress(Image img, int maxLines, boolean instant) {
		// The check on textProgress1 limits the head start to a passage whose second row has not
		// yet reached 40.
		if (instant && textProgress1 < 40) {
			if (maxLines > 1) {
				textProgress1 = 40;
			}

			if (maxLines > 2) {
				textProgress2 = 40;
			}

			if (maxLines > 3) {
				textProgress3 = 40;
			}

			if (maxLines > 4) {
				textProgress4 = 40;
			}
		}

		if (textProgress0 < img.getWidth() && maxLines >= 1) {
			textProgress0 += textSpeed;
		} else if (textProgress1 < img.getWidth() && maxLines >= 2) {
			textProgress1 += textSpeed;
		} else if (textProgress2 < img.getWidth() && maxLines >= 3) {
			textProgress2 += textSpeed;
			// Page 3 is considered done once the third row is 30 pixels wide, before that row is
			// full.
			if (introStep == 3 && textProgress2 >= 30) {
				stepDone = true;
				++stepIndex;
			}
		} else if (textProgress3 < img.getWidth() && maxLines >= 4) {
			textProgress3 += textSpeed;
		} else if (textProgress4 < img.getWidth() && maxLines >= 5) {
			textProgress4 += textSpeed;
		} else {
			stepDone = true;
			if (currentState == 7) {
				return;
			}
			++stepIndex;
		}

	}

	/**
	 * -7 turns sound off and -6 turns it on; both then open the main menu, whose entry starts the
	 * menu music only if sound is on.
	 */
	private void onSoundChoice() {
		switch (GameScene2.lastKey) {
		case -7:
			soundOn = false;
			changeState((byte) 3);
			break;
		case -6:
			soundOn = true;
			changeState((byte) 3);
		}

	}

	/**
	 * Clears to black, draws the question centred, then one soft-key label in each bottom corner;
	 * the right label is placed by its measured width.
	 */
	private static void drawPrompt(Graphics g, String msg) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(255, 255, 255);
		g.setFont(bigFont);
		g.drawString(msg, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
		g.drawString("\u0414\u0430", 0, screenHeight - bigFont.getHeight(), 0);
		g.drawString("\u041d\u0435\u0442", screenWidth - bigFont.stringWidth("\u041d\u0435\u0442"),
				screenHeight - bigFont.getHeight(), 0);
	}

	private void drawSoundSettings(Graphics g) {
		g.drawImage(helpDi, 0, 0, 0);
		g.drawImage(muImg, screenWidth - muImg.getWidth() >> 1, screenHeight - muImg.getHeight() / 2 >> 1, 0);
		// Cursor marker for the two entries, 21 pixels apart from y 0x97; entry 0 is on and entry
		// 1 is off.
		GameScene2.drawClipped(menuPlate, menuFrame * menuPlate.getWidth() / 3, 0, 0x50, 0x97 + menuCursor * 21,
				menuPlate.getWidth() / 3, menuPlate.getHeight(), g);
		GameScene2.drawClipped(aboutTxt, 0, aboutTxt.getHeight() / 3 * 2, screenWidth - aboutTxt.getWidth() >> 1, 26,
				aboutTxt.getWidth(), aboutTxt.getHeight() / 3, g);
		g.drawImage(backBtn, screenWidth - backBtn.getWidth() - 10, screenHeight - backBtn.getHeight() - 10, 0);
	}

	/**
	 * Shared by the menu's state 14 and the in-game overlay; savedState tells which case applies.
	 * Choosing an entry takes effect at once, starting or stopping the menu music.
	 */
	private void handleSoundSettingsKeys() {
		switch (GameScene2.lastKey) {
		case -7:
			// From play only the overlay closes, and the session's timeLeft is set back to the
			// value saved when the submenu opened.
			if (savedState == 5) {
				session.timeLeft = savedTime;
				soundSettingsOpen = false;
			} else {
				changeState(savedState);
			}
			break;
		case -3:
		case -1:
			if (menuCursor > 0) {
				--menuCursor;
			} else {
				menuCursor = 1;
			}
			break;
		case -4:
		case -2:
			if (menuCursor < 1) {
				++menuCursor;
			} else {
				menuCursor = 0;
			}
			break;
		case -6:
		case -5:
			if (menuCursor == 0) {
				soundOn = true;
				playMusic("menu");
			} else {
				soundOn = false;
				stopMusic();
			}
			break;
		}
	}

	private void drawContact(Graphics g) {
		g.drawImage(helpDi, 0, 0, 0);
		// Heading from the middle row of aboutTxt; the text lines below sit 20 pixels apart,
		// ending at the vertical centre.
		GameScene2.drawClipped(aboutTxt, 0, aboutTxt.getHeight() / 3 * 1, screenWidth - aboutTxt.getWidth() >> 1, 26,
				aboutTxt.getWidth(), aboutTxt.getHeight() / 3, g);
		g.setColor(16777215);
		g.drawString("\u0422\u0435\u043b\u0435\u0444\u043e\u043d \u0441\u043b\u0443\u0436\u0431\u044b \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0438:",
				screenWidth / 2, screenHeight / 2 - 80, Graphics.HCENTER | Graphics.TOP);
		g.drawString("000-00000000   ", screenWidth / 2, screenHeight / 2 - 60, Graphics.HCENTER | Graphics.TOP);
		g.drawString("\u0412\u0435\u0440\u0441\u0438\u044f V1.0", screenWidth / 2, screenHeight / 2 - 40, Graphics.HCENTER | Graphics.TOP);
		g.drawString("\u041a\u0438\u0442\u0430\u0439,\u041f\u0435\u043a\u0438\u043d", screenWidth / 2,
				screenHeight / 2 - 20, Graphics.HCENTER | Graphics.TOP);
		// Anchor 17 is HCENTER | TOP (1 | 16), the same as the other lines.
		g.drawString("\u041f\u0435\u0440\u0435\u0432\u043e\u0434 user01@mail.example", screenWidth / 2, screenHeight / 2,
				17);
		g.drawImage(backBtn, screenWidth - backBtn.getWidth() - 10, screenHeight - backBtn.getHeight() - 10, 0);
	}

	private void drawLoading(Graphics g) {
		// Divides the screen into twelve rows for the prompt text; line k is drawn at y * k.
		int y = screenHeight / 12; // 行高

		switch (loadState) {
		case 0:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(16777215);
			g.drawString("\u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u0442\u0441\u044f...", screenWidth / 2,
					screenHeight / 2 - 8, Graphics.HCENTER | Graphics.TOP);
			break;
		case 1:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(16777215);
			g.drawString("...", screenWidth / 2, y * 2, Graphics.HCENTER | Graphics.TOP);
			g.drawString("...", screenWidth / 2, y * 3, Graphics.HCENTER | Graphics.TOP);
			g.drawString("(2\u5143/\u6761,\u4e0d\u542b\u901a\u4fe1\u8d39)", screenWidth / 2, y * 4, Graphics.HCENTER | Graphics.TOP);
			g.drawString("...", screenWidth / 2, y * 5, Graphics.HCENTER | Graphics.TOP);
			g.drawString("\u5ba2\u670d\u7535\u8bdd:000-00000000,", screenWidth / 2, y * 6, Graphics.HCENTER | Graphics.TOP);
			g.drawString("\u041d\u0430\u0447\u0430\u0442\u044c \u0438\u0433\u0440\u0443?", screenWidth / 2, y * 7,
					17);
			// Left and right soft-key labels cut from loadImg; the prompt draws its own pair and
			// returns, skipping the shared button below.
			GameScene2.drawImageSafe(g, loadImg, 2, screenHeight - 15, 24, 12, 24, 110);
			GameScene2.drawImageSafe(g, loadImg, screenWidth - 26, screenHeight - 15, 24, 12, 48, 110);
			return;
		case 27:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// Failure screen: a heading slice, the reason image and two button slices; it returns
			// early too.
			GameScene2.drawImageSafe(g, loadImg, screenWidth - 51 >> 1, 20, 51, 13, 0, 97);
			g.drawImage(failImg, 10, 60, 0);
			GameScene2.drawImageSafe(g, loadImg, screenWidth - 26, screenHeight - 15, 24, 12, 72, 110);
			GameScene2.drawImageSafe(g, loadImg, 2, screenHeight - 15, 24, 12, 0, 110);
			return;
		case 28:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			GameScene2.drawImageSafe(g, loadImg, screenWidth - 174 >> 1, screenHeight - 160 >> 1, 174, 160, 0, 0x7A);
			break;
		case 29:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(16777215);
			g.drawString("\u041d\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u043e!", screenWidth / 2,
					screenHeight / 2 - 8, Graphics.HCENTER | Graphics.TOP);
			break;
		case 30:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(16777215);
			g.drawString("\u0417\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u043e!", screenWidth / 2,
					screenHeight / 2 - 8, Graphics.HCENTER | Graphics.TOP);
			break;
		default:
			return;
		}

		// Reached by substates 0, 28, 29 and 30: draws the same bottom-right button slice used to
		// leave those screens.
		GameScene2.drawImageSafe(g, loadImg, screenWidth - 26, screenHeight - 15, 24, 12, 72, 110);
	}

	/**
	 * Draws the screen for currentState; paused state 16 draws nothing. The settings overlay is
	 * drawn last, over any state, once update has loaded its images.
	 */
	public final void render(Graphics g) {
		g.setFont(smallFont);

		switch (currentState) {
		case 3:
			drawMenu(g);
			break;
		case 4:
			drawIntro(g);
			// The fade covers the text only after the page has signalled textDone, the same
			// condition update uses to advance it.
			if (textDone) {
				drawFade(g);
			}
			break;
		case 5:
			drawPlay(g);
			g.drawImage(submenuIcon, 5, screenHeight - submenuIcon.getHeight() - 5, 0);
			if (submenuOpen) {
				g.drawImage(submenu, screenWidth - submenu.getWidth() >> 1,
						screenHeight - submenu.getHeight() >> 1, 0);
				// Pause submenu cursor, 15 pixels per entry from y 0x84, covering entries 0..3.
				GameScene2.drawClipped(menuPlate, menuFrame * menuPlate.getWidth() / 3, 0, 0x50, 0x84 + menuCursor * 15,
						menuPlate.getWidth() / 3, menuPlate.getHeight(), g);
			}
			break;
		case 6:
			drawMap(g);
			break;
		case 7:
			drawHag(g);
			break;
		case 8:
			drawContact(g);
			break;
		case 9:
			drawHelp(g);
			break;
		case 10:
			subScene.render(g);
			break;
		case 11:
			drawNext(g);
			break;
		case 12:
			drawPass(g);
			break;
		case 13:
			drawPrompt(g, "\u0412\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0437\u0432\u0443\u043a?");
			break;
		case 14:
			drawSoundSettings(g);
			break;
		case 15:
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(gameOverImg, screenWidth - gameOverImg.getWidth() >> 1,
					screenHeight / 2 - gameOverImg.getHeight(), 0);
			g.drawImage(skipBtn, screenWidth - skipBtn.getWidth() - 10, screenHeight - skipBtn.getHeight() - 10, 0);
			drawTextLines(g, overTxt, 0, screenHeight / 2 + 20);
			break;
		case 17:
			drawLoading(g);
		}

		if (soundSettingsOpen && overlayVisible) {
			drawSoundSettings(g);
		}

	}

	/**
	 * Routes the pending key to the settings overlay if it is open, otherwise to the handler for
	 * currentState. keyHandled is then set, so each key press is processed once.
	 */
	private void handleInput() {
		if (soundSettingsOpen) {
			handleSoundSettingsKeys();
		} else {
			switch (currentState) {
			case 3:
				handleMenuKeys();
				break;
			case 4:
				handleIntroKeys();
				break;
			case 5:
				// Keys reach the session only after it has started its clock; -6 is passed to the
				// session and also opens the submenu, saving the time left.
				if (!submenuOpen && session.startTime != 0L) {
					session.handleKey();
					if (GameScene2.lastKey == -6) {
						submenuOpen = true;
						savedTime = session.timeLeft;
					}
				} else if (GameScene2.lastKey == -7) {
					submenuOpen = false;
					// Resuming restarts the clock from now with the saved remaining time as the
					// new limit.
					session.startTime = System.currentTimeMillis();
					session.timeLimit = savedTime;
				} else if (GameScene2.lastKey == -1) {
					if (menuCursor > 0) {
						--menuCursor;
					} else {
						menuCursor = 3;
					}
				} else if (GameScene2.lastKey == -2) {
					if (menuCursor < 3) {
						++menuCursor;
					} else {
						menuCursor = 0;
					}
				} else if (GameScene2.lastKey == -5 || GameScene2.lastKey == -6) {
					switch (menuCursor) {
					case 0:
						submenuOpen = false;
						session.startTime = System.currentTimeMillis();
						session.timeLimit = savedTime;
						break;
					case 1:
						savedState = currentState;
						soundSettingsOpen = true;
						// overlayVisible stays false until update has loaded the overlay's images.
						overlayVisible = false;
						break;
					case 2:
						submenuOpen = false;
						changeState((byte) 3);
						break;
					case 3:
						GameMIDlet.quit();
					}
				}
				break;
			case 6:
				// Map keys are ignored until the curtain animation has fully opened.
				if (mapScroll >= (screenHeight >> 1) - 32) {
					handleMapKeys();
				}
				break;
			case 7:
				advanceTalk();
				break;
			case 8:
				if (GameScene2.lastKey == -7) {
					changeState((byte) 3);
				}
				break;
			case 9:
				if (GameScene2.lastKey == -7) {
					changeState((byte) 3);
				}
				break;
			case 10:
				subScene.handleInput();
				break;
			case 11:
				if (GameScene2.lastKey == -7) {
					changeState((byte) 5);
				}
				break;
			case 12:
				handlePassKeys();
				break;
			case 13:
				onSoundChoice();
				break;
			case 14:
				handleSoundSettingsKeys();
				break;
			case 15:
				if (GameScene2.lastKey == -7) {
					changeState((byte) 3);
				}
				break;
			case 17:
				handleLoading();
				break;
			default:
				break;
			}
		}

		GameScene2.keyHandled = true;
	}

	/**
	 * Loads the settings overlay the first time it opens, advances the current state by one frame,
	 * then handles any pending key. Input therefore sees the state as it is after this frame's
	 * transition.
	 */
	public final void update() {
		if (soundSettingsOpen && !overlayVisible) {
			if (helpDi == null) {
				helpDi = loadImage("help_di");
			}

			menuCursor = 0;
			if (backBtn == null) {
				backBtn = loadImage("back");
			}

			if (aboutTxt == null) {
				aboutTxt = loadImage("about_txt");
			}

			if (menuPlate == null) {
				menuPlate = loadImage("menu_p");
			}

			if (muImg == null) {
				muImg = loadImage("mu");
			}

			overlayVisible = true;
		}

		switch (currentState) {
		case 3:
			updateMenuAnim();
			break;
		case 4:
			updateIntro();
			if (textDone) {
				updateFade();
			}
			break;
		case 5:
			if (!submenuOpen) {
				++ticks;
				session.update();
				if (session.timeUp) {
					// Example: on map 6 a score of at least 0x3D6A = 15722 sets mapIndex to 7 and
					// goes straight to the final dialogue instead of the result screen.
					if (GameScreen.score >= levelTargets[mapIndex]) {
						passed = true;
						// The cleared map's image is dropped before mapIndex moves on.
						mapImages[mapIndex] = null;
						if (mapIndex < 6) {
							++mapIndex;
							changeState((byte) 12);
						} else {
							mapIndex = 7;
							changeState((byte) 7);
						}
					} else {
						passed = false;
						changeState((byte) 12);
					}
				}
			} else {
				// While the submenu is open the session is frozen and only the cursor animation
				// runs.
				++ticks;
				if (ticks >= 0 && ticks < 3) {
					menuFrame = 0;
				} else if (ticks >= 3 && ticks < 6) {
					menuFrame = 1;
				} else if (ticks >= 6 && ticks < 9) {
					menuFrame = 2;
				} else {
					ticks = 0;
				}
			}
			break;
		case 6:
			updateMapAnim();
			break;
		case 7:
			updateHagAnim();
			break;
		case 10:
			subScene.update();
			// The sub-scene signals completion through its finished flag; then the next-level
			// screen opens.
			if (subScene.finished) {
				changeState((byte) 11);
			}
			break;
		case 14:
			updateFrame();
			break;
		case 15:
			updateTextProgress(overTxt, 2, false);
		}

		// Runs only if no handler has marked the current key as handled.
		if (!GameScene2.keyHandled) {
			handleInput();
		}

	}

	/**
	 * Same three-frame cursor cycle as the main menu, used by sound settings.
	 */
	private void updateFrame() {
		++ticks;
		if (ticks >= 0 && ticks < 3) {
			menuFrame = 0;
		} else if (ticks >= 3 && ticks < 6) {
			menuFrame = 1;
		} else if (ticks >= 6 && ticks < 9) {
			menuFrame = 2;
		} else {
			ticks = 0;
		}

	}

	// 渐变遮罩：像素初始全透明，之后逐帧加深
	private void initFade(int x, int y, int w, int h) {
		// Clears the completion flags together, so the intro waits for a new text pass and a new
		// fade before moving on.
		textDone = false;
		fadeFinished = false;
		stepDone = false;
		fadeAlpha = 0;
		fadeX = x;
		fadeY = y;
		fadeW = w;
		fadeH = h;
		// A new int array starts as all zero, so the mask keeps each pixel fully transparent
		// black.
		fadePixels = new int[fadeW * fadeH];
		for (int i = 0; i < fadePixels.length; ++i) {
			fadePixels[i] &= 16777215;
		}

	}

	private void drawFade(Graphics g) {
		g.setClip(fadeX, fadeY, fadeW, fadeH);
		// processAlpha is true, so each pixel's alpha blends it over the text. The height is
		// clamped so the rows do not run past the bottom of the screen.
		g.drawRGB(fadePixels, 0, fadeW, fadeX, fadeY, fadeW, Math.min(fadeH, screenHeight - fadeY), true);
	}

	/**
	 * Applies the current alpha to every pixel, then raises it by 5. Alpha reaches 255 after 51
	 * calls, and the next call sets fadeFinished.
	 */
	private void updateFade() {
		for (int i = 0; i < fadePixels.length; ++i) {
			fadePixels[i] = fadeAlpha << 24 | fadePixels[i] & 16777215;
		}

		if (fadeAlpha < 255) {
			fadeAlpha += 5;
		} else {
			fadeFinished = true;
		}

	}

	/**
	 * Saves the remaining time if play is running, remembers the state, and parks in 16, which no
	 * draw or update case handles.
	 */
	public final void pauseGame() {
		if (currentState == 5) {
			savedTime = session.timeLeft;
		}

		pausedState = currentState;
		currentState = 16;
		if (soundOn) {
			stopMusic();
		}

	}

	/**
	 * Returns to the saved state. Play resumes with its submenu open and its clock restarted from
	 * the saved time, and the music matching that state restarts when sound is on.
	 */
	public final void resumeGame() {
		if (currentState != firstState) {
			if (pausedState == 5) {
				session.startTime = System.currentTimeMillis();
				session.timeLimit = savedTime;
			}

			submenuOpen = pausedState == 5;
			currentState = pausedState;
			if (soundOn) {
				switch (currentState) {
				case 3:
					playMusic("menu");
					break;
				case 4:
					playMusic("begin");
					break;
				case 5:
					playMusic("paly");
					break;
				case 6:
					playMusic("map");
					break;
				case 7:
					playMusic("heg");
					break;
				case 12:
					playMusic("over");
					break;
				default:
					break;
				}
			}
		}

	}

	/**
	 * Serialises the progress fields into a byte array and stores it in the "test" record store; a
	 * write error is printed and whatever bytes were written are saved.
	 */
	private void saveGame() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			writeState(dos);
		} catch (IOException e) {
			e.printStackTrace();
		}

		RecordStorage storage = new RecordStorage("test");
		storage.save(baos.toByteArray());
		storage.close();
	}

	/**
	 * An empty store leaves the current fields unchanged; the store is closed either way.
	 */
	private void loadGame() {
		RecordStorage storage = new RecordStorage("test");
		if (!storage.isEmpty()) {
			byte[] data = storage.load();
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			try {
				readState(dis);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		storage.close();
	}

	/**
	 * Record layout is one byte for mapIndex, a four-byte int for score, then one byte each for
	 * level and ammo, 7 bytes in all; readState must read the same order.
	 */
	private void writeState(DataOutputStream dos) throws IOException {
		dos.writeByte(mapIndex);
		dos.writeInt(GameScreen.score);
		dos.writeByte(GameScreen.level);
		dos.writeByte(GameScreen.ammo);
	}

	/**
	 * Reads fields in the order writeState writes them; a byte's value comes back sign-extended by
	 * readByte.
	 */
	private void readState(DataInputStream dis) throws IOException {
		mapIndex = dis.readByte();
		GameScreen.score = dis.readInt();
		GameScreen.level = dis.readByte();
		GameScreen.ammo = dis.readByte();
	}

	/**
	 * Runs on the worker thread started by handleLoading. It shows the waiting text, calls the
	 * loader method chosen by the inherited state field, and maps resultCode to a substate: 0
	 * gives 30, 1 gives 29, and -1 or 2 gives 27.
	 */
	private void checkLoadResult() {
		loadState = 0;
		switch (state) {
		case 0:
			resultCode = loader.payWithFallback((byte) 14);
			break;
		case 1:
			resultCode = loader.pay((byte) 13);
			break;
		}

		switch (resultCode) {
		case -1:
			loadState = 27;
			break;
		case 0:
			loadState = 30;
			break;
		case 1:
			loadState = 29;
			break;
		case 2:
			loadState = 27;
		}

	}

	/**
	 * Handles keys for each loader substate. -6 starts the worker thread from substates 0 and 1,
	 * and -7 from 27, 28 or 29 goes back to the prompt. From 30, -7 opens the next-level screen
	 * when the inherited state is 0.
	 */
	private void handleLoading() {
		GameScene2.lastKey = GameScene2.mapKey(GameScene2.lastKey);
		switch (loadState) {
		case 0:
			if (GameScene2.lastKey == -6) {
				loadState = 0;
				// The call runs off the frame loop; the anonymous thread keeps a reference to this
				// scene and calls loadAsync with it.
				Thread t = new Thread() {
					public final GameScene scene;

					{
						scene = GameScene.this;
					}

					public final void run() {
						GameScene.loadAsync(scene);
					}
				};
				t.start();
			}
			break;
		case 1:
			if (GameScene2.lastKey == -6) {
				loadState = 0;
				Thread t = new Thread() {
					public final GameScene scene;

					{
						scene = GameScene.this;
					}

					public final void run() {
						GameScene.loadAsync(scene);
					}
				};
				t.start();
			} else if (GameScene2.lastKey == -7) {
				// Only when the inherited state is 0 does -7 go back to the menu; otherwise the
				// prompt stays.
				switch (state) {
				case 0:
					changeState((byte) 3);
				}
			}
			break;
		case 27:
			if (GameScene2.lastKey == -6) {
				// Shows the tip screen after splitting PayManager.tipText for display.
				loadState = 28;
				GameScene2.splitText(PayManager.tipText);
			}

			if (GameScene2.lastKey == -7) {
				loadState = 1;
			}
			break;
		case 28:
			if (GameScene2.lastKey == -7) {
				loadState = 1;
			}
			break;
		case 29:
			if (GameScene2.lastKey == -7) {
				loadState = 1;
			}
			break;
		case 30:
			if (GameScene2.lastKey == -7) {
				switch (state) {
				case 0:
					changeState((byte) 11);
					loadState = 1;
					break;
				default:
					loadState = 1;
				}
			}
		}

	}

	/**
	 * Static entry point used by the worker threads; it just runs checkLoadResult on the given
	 * scene.
	 */
	public static void loadAsync(GameScene scene) {
		scene.checkLoadResult();
	}
}
