/*
 * Runs one level of a swinging-hook grab game on a MIDP Graphics canvas. A rope pivots at
 * (centerX, baseY), swings, shoots out along its angle, hooks a stage item or a walking bandit,
 * and reels it back for points. update drives a per-tick state machine keyed on hookState (1
 * swing, 2 extend, 3 reel in, 4 bandit payout), while render only reads the same fields to draw
 * the HUD, rope, hook, items, bomb and flame. Each stage layout is a table of {type, x, y} rows,
 * and the type indexes itemTable for sprite size, frame count, reel speed and score. setState(1)
 * loads the images that render needs, and the constructor calls it before any draw.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 主游戏场景 (关卡界面)
public final class GameScreen extends GameScene2 {
   private int centerX;	// 绳勾起始X坐标
   private int baseY;		// 绳勾起始Y坐标

   private int ballX;		// 伸缩端X坐标
   private int ballY;		// 伸缩端Y坐标

   /**
    * Distance from the pivot to the hook. It grows by hookSpeed per tick while extending and
    * shrinks while reeling until it is no longer above baseRopeLength. The sine table is scaled by
    * 4096 but positions are divided by 10000, so the drawn offset is about 0.41 of this value: 60
    * gives roughly 24 pixels.
    */
   private int ropeLength;
   /**
    * Resting rope length. It is both the value reset() restores and the threshold that ends
    * reeling in state 3.
    */
   private int baseRopeLength;

   /**
    * Swing angle in degrees. Below 90 the cosine is positive and is subtracted, so the hook hangs
    * left of the pivot. Above 90 it hangs right, and at 90 it hangs straight down. It only changes
    * in state 1.
    */
   private int angle;

   /**
    * Swing limits set by reset() to 160 and 20. State 1 bounces the angle between them in steps of
    * 2.
    */
   private int maxAngle;
   private int minAngle;

   /**
    * Static, so the running score outlives this screen object. settleRound never lets a penalty
    * push it below 0.
    */
   public static int score;
   /**
    * Bomb count. handleKey spends one per bomb, and a necklace roll on a type 4 item adds one.
    */
   public static byte ammo;
   /**
    * Selects the hook sprite set (crook, crook1, crook2), the extension speed (8, 10, 12) and the
    * reel bonus (0, 2, 4). Values outside 0 to 2 draw no hook, leave hookSpeed unchanged and give
    * no bonus.
    */
   public static byte level;

   /**
    * When set, a type 5 item may pay a flat 100 instead of its table value.
    */
   public static boolean hasMirror;
   /**
    * When set, a type 4 item rolls for either an extra bomb or its value plus a random extra.
    */
   public static boolean hasNecklace;
   
   /**
    * Together with hasPotion, this decides what settleRound pays after a bandit is reeled in.
    */
   public static boolean hasStrengthPotion;
   public static boolean hasPotion;

   /**
    * True means the angle is decreasing. It is set on reaching maxAngle and cleared on reaching
    * minAngle.
    */
   private boolean angleRising;

   /**
    * 1 swings, 2 extends the rope, 3 reels it back, 4 holds the bandit payout; any other value
    * makes updateGame return after the shared animations.
    */
   private byte hookState;

   /**
    * Column in the five-frame boy strip. Frames 0 to 2 cycle while reeling certain items, and 3 to
    * 4 show a bomb throw.
    */
   private byte boyFrame;
   /**
    * Stage 0 to 6 chooses the item table, the background layer, whether the bandit walks (stages
    * 1, 3 and 5) and baseY (64 for stage 1, else 107).
    */
   private byte stage;

   /**
    * Each hook image holds six vertical frames picked by swingFrame. The trans variants are drawn
    * when the angle is above 90.
    */
   private Image crookImage;
   private Image transCrookImage;

   private Image crook1Image;
   private Image transCrook1Image;

   private Image crook2Image;
   private Image transCrook2Image;

   /**
    * Five frames laid side by side, drawn centred on centerX.
    */
   private Image boyImage;
   /**
    * waterImage has three vertical frames and is used by stages 2 and 6; water1Image has two and
    * is used by stage 0.
    */
   private Image waterImage;
   private Image water1Image;
   /**
    * Digit strip handed to drawNumberRight for score, target, ammo and time.
    */
   private Image numImage;
   private Image skyImage;
   /**
    * Three horizontal bands, each a label drawn at its own HUD spot.
    */
   private Image playTxtImage;
   private Image nextNumImage;
   /**
    * explodeImage is a strip of four frames side by side; bombImage holds two frames stacked.
    */
   private Image explodeImage;
   private Image bombImage;
   private Image zdIconImage;
   private Image xIconImage;

   /**
    * Indexed by item type 0 to 8 and loaded as "gem" plus the index, so a type must stay below 9.
    */
   private Image[] gemImages = new Image[9];

   /**
    * Bandit sprite, five frames side by side. The plain image is used while the bandit walks left,
    * the trans one while it walks right.
    */
   private Image qiandaoImage;
   private Image transQiandaoImage;
   /**
    * dadouImage has two frames drawn at the hook in state 4; nextNum2Image is the miss popup;
    * longziImage has three frames shown after a potion payout.
    */
   private Image dadouImage;
   private Image nextNum2Image;
   private Image longziImage;

   /**
    * Bandit walk frame, 0 to 3 while walking. When caught it is set to -1 or 4 so that the drawing
    * code lands on frame 0 or frame 4.
    */
   private byte swayFrame;

   /**
    * Left edge of the bandit, moving 4 pixels per tick between -55 and screenWidth + 50.
    */
   private int banditX;
   /**
    * Used only for drawing. The collision tests use a literal 260 instead.
    */
   private int banditY = 260;
   /**
    * True while the bandit walks left, back toward -55.
    */
   private boolean banditReturning;

   /**
    * startTime is stamped once per clock, and timeLeft is recomputed from it every tick.
    */
   public long startTime;
   public long timeLeft;
   public Random random;

   /**
    * One row per item type. Columns are frame width, frame height, animation frame count, rope
    * shortening per tick while carried, and score value. For example, type 6 is a 10×23 sprite
    * with 3 frames, reels at 8 per tick and is worth 1000.
    */
   private int[][] itemTable = {
      {11, 9,  1, 8,  50},
      {19, 18, 1, 4,  100},
      {27, 24, 1, 2,  500},
      {23, 20, 1, 8,  40},
      {22, 19, 1, 8,  50},
      {23, 29, 1, 8,  5},
      {10, 23, 3, 8,  1000},
      {27, 22, 1, 4,  20},
      {41, 36, 1, 2,  25}
   };
   
   /**
    * Stage 6 layout, one {type, x, y} row per item. A row's index is also its slot in itemX, itemY
    * and itemTaken, so a table must not exceed 30 rows (this one has 26). Like every stage, it
    * includes nine type 5 rows along y 320, 30 pixels apart.
    */
   private int[][] stage6Items = {
		   {0, 57,  187},
		   {0, 175, 177},
		   {0, 145, 242},
		   
		   {1, 23,  177},
		   {1, 91,  206},
		   {1, 152, 199},
		   
		   {2, 21,  262},
		   {2, 95,  246},
		   {2, 203, 199},
		   
		   {4, 164, 264},
		   {6, 6,   273},
		   {6, 203, 259},
		   {8, 52,  259},

		   {5, 0,   320},
		   {5, 30,  320},
		   {5, 60,  320},
		   {5, 90,  320},
		   {5, 120, 320},
		   {5, 150, 320},
		   {5, 180, 320},
		   {5, 210, 320},
		   {5, 240, 320},
		   
		   {1, 14,  215},
		   {1, 60,  237},
		   
		   {7, 114, 185},
		   {7, 177, 230},
   };
   
   /**
    * Stage 3 shares its first 23 rows with stage4Items; only the trailing type 1 and type 7 rows
    * differ.
    */
   private int[][] stage3Items = {
	  // 宝石类型,    X坐标,   Y坐标
      {0, 68,  216},
      {0, 146, 232},
      {0, 173, 276},
      {1, 146, 207},
      {1, 109, 248},
      {1, 163, 249},
      {1, 137, 291},
      {2, 8,   268},
      {2, 67,  253},
      {2, 197, 285},
      {6, 88,  285},
      {7, 88,  224},
      {8, 22,  224},
      {8, 193, 245},
      
      {5, 0,   320},
      {5, 30,  320},
      {5, 60,  320},
      {5, 90,  320},
      {5, 120, 320},
      {5, 150, 320},
      {5, 180, 320},
      {5, 210, 320},
      {5, 240, 320},

      {1, 84,  192},
      {1, 52,  284},
      
      {7, 135, 262},
      {7, 206, 201},
   };

   /**
    * Stage 5 layout (26 rows). The bandit walks here as well, so it takes part in the collision
    * check.
    */
   private int[][] stage5Items = {
      {0, 55,  158},
      {0, 30,  190},
      {0, 96,  227},
      {1, 152, 217},
      {1, 16,  257},
      {2, 9,   154},
      {2, 59,  273},
      {2, 157, 244},
      {4, 51,  197},
      {4, 203, 197},
      {6, 203, 272},
      {7, 166, 170},
      {8, 109, 177},
      
      {5, 0,   320},
      {5, 30,  320},
      {5, 60,  320},
      {5, 90,  320},
      {5, 120, 320},
      {5, 150, 320},
      {5, 180, 320},
      {5, 210, 320},
      {5, 240, 320},

      {1, 30,  220},
      {1, 51,  244},
      
      {7, 111, 275},
      {7, 191, 230},
   };
   
   
   /**
    * Stage 2 layout (25 rows), drawn under the three-frame water layer.
    */
   private int[][] stage2Items = {
      {0, 36,  170},
      {0, 73,  176},
      {0, 99,  215},
      {1, 188, 192},
      {1, 142, 202},
      {1, 179, 231},
      {2, 63,  268},
      {2, 160, 260},
      {7, 148, 176},
      {7, 120, 227},
      {8, 43,  198},
      {6, 43,  249},
      
      {5, 0,   320},
      {5, 30,  320},
      {5, 60,  320},
      {5, 90,  320},
      {5, 120, 320},
      {5, 150, 320},
      {5, 180, 320},
      {5, 210, 320},
      {5, 240, 320},

      {1, 94,  192},
      {1, 34,  281},
      
      {7, 103, 262},
      {7, 202, 218},
   };

   /**
    * Stage 1 layout (25 rows). This stage raises the pivot to baseY 64 and has a walking bandit.
    */
   private int[][] stage1Items = {
      {0, 13,  180},
      {0, 178, 153},
      {0, 99,  215},
      {0, 138, 244},
      {1, 131, 199},
      {1, 50,  142},
      {2, 69,  278},
      {2, 203, 237},
      {7, 98,  167},
      {7, 175, 204},
      {8, 49,  212},
      {6, 23,  227},
      {1, 46,  182},
      {1, 101, 242},
      {7, 161, 244},
      {7, 135, 289},
      {5, 0,   320},
      {5, 30,  320},
      {5, 60,  320},
      {5, 90,  320},
      {5, 120, 320},
      {5, 150, 320},
      {5, 180, 320},
      {5, 210, 320},
      {5, 240, 320},
   };


   /**
    * Stage 0 layout (23 rows), drawn under the two-frame water1 layer.
    */
   private int[][] stage0Items = {
      {0, 29,  204},
      {0, 125, 194},
      {0, 162, 211},
      {6, 183, 226},
      {1, 188, 200},
      {1, 83,  217},
      {2, 48,  272},
      {0, 230, 276},
      {7, 0,   208},
      {8, 109, 219},
      {5, 0,   320},
      {5, 30,  320},
      {5, 60,  320},
      {5, 90,  320},
      {5, 120, 320},
      {5, 150, 320},
      {5, 180, 320},
      {5, 210, 320},
      {5, 240, 320},
      
      {1, 52,  199},
      {1, 165, 187},
      
      {7, 49,  239},
      {7, 129, 277},
   };


   /**
    * Stage 4 layout (29 rows), one short of the 30-slot limit.
    */
   private int[][] stage4Items = {
      {0, 68,  216},
      {0, 146, 232},
      {0, 173, 276},
      {1, 146, 207},
      {1, 109, 248},
      {1, 163, 249},
      {1, 137, 291},
      {2, 8,   268},
      {2, 67,  253},
      {2, 197, 285},
      {6, 88,  285},
      {7, 88,  224},
      {8, 22,  224},
      {8, 193, 245},
      {5, 0,   320},
      {5, 30,  320},
      {5, 60,  320},
      {5, 90,  320},
      {5, 120, 320},
      {5, 150, 320},
      {5, 180, 320},
      {5, 210, 320},
      {5, 240, 320},

      {1, 51,  200},
      {1, 156, 180},
      {1, 24,  196},
      {1, 122, 218},
      
      {7, 196, 207},
      {7, 102, 276},
   };
   
   
   /**
    * Taken flags, indexed by row of the current stage table. Drawing and grabbing skip any row
    * whose flag is set. Only setStage clears them, so items stay gone across rounds within a
    * stage.
    */
   private boolean [] itemTaken;
   
   /**
    * waterTick counts ticks, and every fifth tick advances waterFrame. waterFrame then wraps to
    * the frame count of the stage's water image.
    */
   private byte waterTick;
   private byte waterFrame;
   
   /**
    * Type of the held item in the current stage table. selectedIndex must not be -1 here, or the
    * row lookup fails. A stage outside 0 to 6 yields type 0.
    */
   private int getItemType() {
	   int[][] itemTableArray;
	   
	   switch (stage) {
	      case 0:
	          itemTableArray = stage0Items;
	          break;
	      case 1:
	          itemTableArray = stage1Items;
	          break;
	      case 2:
	          itemTableArray = stage2Items;
	          break;
	      case 3:
	          itemTableArray = stage3Items;
	          break;
	          
	      case 4:
	          itemTableArray = stage4Items;
	          break;
	          
	      case 5:
	          itemTableArray = stage5Items;
	          break;
	          
	      case 6:
	          itemTableArray = stage6Items;
	          break;
	          
	      default:
	          return 0;
	}
	   
	   // selectedIndex (declared just below) is -1 when the hook holds nothing, else the held
	   // row's index.
	   return itemTableArray[selectedIndex][0];
   }
   
   

   // 宝石索引 (已抓到的宝石)
   private int selectedIndex;

   // 宝石X坐标
   private int[] itemX;

   // 宝石Y坐标
   private int[] itemY;
   
   
   /**
    * gemFrame counts 0 to 120 and only advances during 7 of every 31 ticks. drawItems reduces it
    * modulo each type's frame count. cycle counts 0 to 30 and paces both the gem animation and the
    * stage 3 sky.
    */
   private byte gemFrame;
   private byte cycle;
   
   
   
   /**
    * Public hook frame and draw offsets set by updateSwing from the angle. The offsets also
    * position the hook's grab box and the carried item.
    */
   public byte swingFrame;
   public byte hookOffsetX;
   public byte hookOffsetY;
   
   /**
    * Shown in the HUD beside the score. This screen only reads it.
    */
   public int targetScore;
   
   /**
    * Frame 0 to 2 of the longzi strip. It stops at 2 rather than looping.
    */
   private byte smokeFrame;
   
   /**
    * Set by settleRound on a potion payout and cleared on entering state 4. While it is set,
    * updateGame advances ticks and the smoke frame, and render draws the extra sprite.
    */
   private boolean longziShown;
   
   /**
    * Value shown in the gain popup. While an item is held, drawScene overwrites it each frame with
    * the item's table value, and settleRound sets it to 100 or 500.
    */
   public int lastGain;
   
   /**
    * Raised by a bandit payout with neither potion. It shows the nextNum2Image popup until
    * popupTimer reaches 30.
    */
   private boolean showMiss;
   
   /**
    * Frame 0 or 1 of dadouImage, toggled every fourth settle tick.
    */
   private byte blinkFrame;

   /**
    * True from a successful bomb key press until the next setState(1). It suppresses scoring of
    * the held item.
    */
   private boolean bombStart;
   
   /**
    * Launch point of the bomb, 9 pixels up and left of the pivot, recomputed on each entry to
    * state 1.
    */
   private int bombStartX;
   private int bombStartY;
   
   private int bombX;	// 炸弹X坐标
   private int bombY;	// 炸弹Y坐标
   private int bombDistance;	// 绳勾至炸弹的距离
   
   private boolean bombLanded;	// 炸弹是否已到达绳勾
   
   /**
    * Toggles 0 and 1 each tick the bomb is in flight.
    */
   private byte bombFrame;
   private byte flameFrame;
   
   /**
    * The flame is centred on the hook position captured when the bomb lands.
    */
   private int flameX;	// 火焰X坐标
   private int flameY;	// 火焰Y坐标
   
   /**
    * True while the four-frame explosion plays. updateGame clears it once flameFrame passes 4.
    */
   private boolean flameStart;
   
   /**
    * Rises 2 per tick per active popup, and both popups read it for their upward drift. At 30 it
    * and both popups are cleared, so a popup climbs about 30 pixels over 15 ticks.
    */
   private int popupTimer;

   // 0~90度的正弦值表 (乘以4096)
   public static final int[] sinTable = new int[91];   
   
   static {
      // Only the first quadrant is stored; index 0 keeps Java's default 0. sin and cos fold every
      // other angle onto this table, so sin(150) reads sinTable[30] = 2048.
      sinTable[1] = 71;
      sinTable[2] = 142;
      sinTable[3] = 214;
      sinTable[4] = 285;
      sinTable[5] = 357;
      sinTable[6] = 428;
      sinTable[7] = 499;
      sinTable[8] = 570;
      sinTable[9] = 641;
      sinTable[10] = 711;
      sinTable[11] = 781;
      sinTable[12] = 851;
      sinTable[13] = 921;
      sinTable[14] = 990;
      sinTable[15] = 1060;
      sinTable[16] = 1128;
      sinTable[17] = 1197;
      sinTable[18] = 1265;
      sinTable[19] = 1333;
      sinTable[20] = 1400;
      sinTable[21] = 1468;
      sinTable[22] = 1534;
      sinTable[23] = 1600;
      sinTable[24] = 1665;
      sinTable[25] = 1730;
      sinTable[26] = 1795;
      sinTable[27] = 1859;
      sinTable[28] = 1922;
      sinTable[29] = 1985;
      sinTable[30] = 2048;
      sinTable[31] = 2109;
      sinTable[32] = 2170;
      sinTable[33] = 2230;
      sinTable[34] = 2290;
      sinTable[35] = 2349;
      sinTable[36] = 2407;
      sinTable[37] = 2464;
      sinTable[38] = 2521;
      sinTable[39] = 2577;
      sinTable[40] = 2632;
      sinTable[41] = 2686;
      sinTable[42] = 2740;
      sinTable[43] = 2793;
      sinTable[44] = 2845;
      sinTable[45] = 2896;
      sinTable[46] = 2946;
      sinTable[47] = 2995;
      sinTable[48] = 3043;
      sinTable[49] = 3091;
      sinTable[50] = 3137;
      sinTable[51] = 3183;
      sinTable[52] = 3227;
      sinTable[53] = 3271;
      sinTable[54] = 3313;
      sinTable[55] = 3355;
      sinTable[56] = 3395;
      sinTable[57] = 3434;
      sinTable[58] = 3473;
      sinTable[59] = 3510;
      sinTable[60] = 3547;
      sinTable[61] = 3582;
      sinTable[62] = 3616;
      sinTable[63] = 3649;
      sinTable[64] = 3681;
      sinTable[65] = 3712;
      sinTable[66] = 3741;
      sinTable[67] = 3770;
      sinTable[68] = 3797;
      sinTable[69] = 3823;
      sinTable[70] = 3849;
      sinTable[71] = 3872;
      sinTable[72] = 3895;
      sinTable[73] = 3917;
      sinTable[74] = 3937;
      sinTable[75] = 3956;
      sinTable[76] = 3974;
      sinTable[77] = 3991;
      sinTable[78] = 4006;
      sinTable[79] = 4020;
      sinTable[80] = 4033;
      sinTable[81] = 4045;
      sinTable[82] = 4056;
      sinTable[83] = 4065;
      sinTable[84] = 4073;
      sinTable[85] = 4080;
      sinTable[86] = 4086;
      sinTable[87] = 4090;
      sinTable[88] = 4093;
      sinTable[89] = 4095;
      sinTable[90] = 4096;
   }

   /**
    * Builds the screen with the hook at rest and immediately enters state 1, which loads the
    * images and starts the 60-second clock.
    */
   public GameScreen() {
      // screenWidth comes from GameScene2 and must already be set when this constructor runs.
      this.centerX = screenWidth >> 1;
      this.baseY = 107;

      this.baseRopeLength = 60;

      this.lastGain = 0;
      this.selectedIndex = -1;

      // Thirty slots bound every stage table, since row indexes are used directly as slots.
      itemX = new int[30];	// 宝石(X坐标数组)
	  itemY = new int[30];	// 宝石(Y坐标数组)

	  itemTaken = new boolean[30]; // 宝石(是否已被抓取)
	  
	  // Level-0 speed. setState(1) replaces it according to the level.
	  this.hookSpeed = 8;
	  
	  random = new Random(); 	
	  // reset must come first: it zeroes timeLimit and startTime, which setState(1) then fills in.
	  reset();
	  setState((byte) 1);
   }

   /**
    * Returns the rope, timer, bandit and popups to their start values without touching the stage,
    * score, ammo or taken items.
    */
   public final void reset() {
		this.startTime = 0L;
		// With these zeroed, the next setState(1) installs a fresh 60000 ms limit and restamps
		// startTime.
		this.timeLimit = 0L;
		this.timeLeft = 0L;
		
		this.maxAngle = 160;
		this.minAngle = 20;
		
		this.ropeLength = baseRopeLength;
		// The swing starts at minAngle. The ball is parked on the pivot until the next tick
		// recomputes it from the angle.
		this.angle = 20;
		
		ballX = screenWidth >> 1;
		ballY = baseY;
		
		this.ticks = 0;
		
		this.banditCaught = false;
		// -55 is the left turning point of the bandit's walk, so it starts just off screen and
		// heading right.
		this.banditX = -55;
		this.banditY = 260;
		
		this.showMiss = false;
		this.bonusHit = false;
		this.popupTimer = 0;
   }

   /**
    * Switches to another layout and restores all of its items. Stages other than 0 to 2 keep the
    * previous baseY, but setState(1) overwrites baseY anyway.
    */
   public final void setStage(byte newStage) {
      this.stage = newStage;
      switch (this.stage) {
         case 0:
            this.baseY = 107;
            break;

         case 1:
            this.baseY = 64;
            break;

         case 2:
            this.baseY = 107;
            break;
      }
      // Clears all 30 slots, not just the new stage's row count.
      for (int i = 0; i < itemTaken.length; i++) {
         itemTaken[i] = false;
      }
   }

   /**
    * Drops every image reference. Each field is null-checked in setState, so the next entry to
    * state 1 or 4 reloads them.
    */
   public final void releaseImages() {
      this.crookImage = null;
      this.transCrookImage = null;

      this.crook1Image = null;
      this.transCrook1Image = null;

      this.crook2Image = null;
      this.transCrook2Image = null;

      this.boyImage = null;
      this.waterImage = null;
      this.water1Image = null;
      this.numImage = null;
      this.skyImage = null;
      this.playTxtImage = null;
      this.nextNumImage = null;

      this.explodeImage = null;
      this.bombImage = null;

      this.zdIconImage = null;
      this.xIconImage = null;

      this.qiandaoImage = null;
      this.transQiandaoImage = null;

      this.dadouImage = null;
      this.nextNum2Image = null;
      this.longziImage = null;

      for (int i = 0; i < this.gemImages.length; i++) {
         this.gemImages[i] = null;
      }
   }

   /**
    * Switches hookState and prepares the state being entered.
    */
   public final void setState(byte newState) {
      
      // Leaving state 3 always resets the boy animation and ticks, even if state 3 is entered
      // again.
      switch (this.hookState) {
         case 3:
         this.boyFrame = 0;
         this.ticks = 0;
         break;
      }
      
      switch (this.hookState = newState) {
         case 1:
            // Only a zero limit is replaced, so re-entering state 1 after each catch keeps the
            // same countdown.
            if (timeLimit == 0) 
            {
            	timeLimit = 60000;
            }	

            // Each image loads only if its field is null, which makes repeated entries into state
            // 1 cheap.
            if (this.qiandaoImage == null) {
               this.qiandaoImage = loadImage("qiandao");
            }
            
            if (this.transQiandaoImage == null) {
                this.transQiandaoImage = loadImage("transQiandao");
            }

            if (this.zdIconImage == null) {
               this.zdIconImage = loadImage("zdIocn");
            }

            if (this.xIconImage == null) {
               this.xIconImage = loadImage("x");
            }
            
            if (this.crookImage == null) {
                this.crookImage = loadImage("crook");
            }
            if (this.transCrookImage == null) {
                this.transCrookImage = loadImage("transCrook");
            }
            
            if (this.crook1Image == null) {
                this.crook1Image = loadImage("crook1");
            }
            if (this.transCrook1Image == null) {
                this.transCrook1Image = loadImage("transCrook1");
            }
            
            if (this.crook2Image == null) {
                this.crook2Image = loadImage("crook2");
            }
            if (this.transCrook2Image == null) {
                this.transCrook2Image = loadImage("transCrook2");
            }
            
            if (this.boyImage == null) {
                this.boyImage = loadImage("boy");
            }

            if (this.nextNumImage == null) {
               this.nextNumImage = loadImage("next_num");
            }

            if (this.explodeImage == null) {
               this.explodeImage = loadImage("explode");
            }

            if (this.bombImage == null) {
               this.bombImage = loadImage("bomb");
            }
            
            // Loads only the background layer the stage draws: water1 for stage 0, water for
            // stages 2 and 6, sky for stage 3.
            switch (this.stage) {
               case 0:
                  if (this.water1Image == null) {
                     this.water1Image = loadImage("water1");
                  }
                  break;

            case 2:
            case 6:
               if (this.waterImage == null) {
                  this.waterImage = loadImage("water");
               }
               break;

               case 3:
                  if (this.skyImage == null) {
                      this.skyImage = loadImage("sky");
                  }
                  break;

               default:
                  break;
            }

            if (this.playTxtImage == null) {
               this.playTxtImage = loadImage("play_txt");
            }

            for (int i = 0; i < this.gemImages.length; i++) {
               if (this.gemImages[i] == null) {
                  this.gemImages[i] = loadImage("gem" + i);
               }
            }

            if (this.numImage == null) {
               this.numImage = loadImage("num");
            }

            // The clock starts on the first entry to state 1 after reset and is not restamped by
            // later catches.
            if (this.startTime == 0L) {
               this.startTime = System.currentTimeMillis();
            }

            // Clears any earlier time-up flag; updateGame raises it again once timeLeft goes
            // negative.
            this.timeUp = false;

            // Each new swing begins with an empty hook and no bomb armed.
            this.selectedIndex = -1;
            this.bombStart = false;

            // This decides baseY for every stage, overriding setStage.
            if(this.stage == 1)
            {
            	this.baseY = 64;
            } else {
            	this.baseY = 107;
            }
            
            // The bomb is relaunched from the pivot each round, with zero distance travelled.
            this.bombStartX = this.centerX-9;
            this.bombStartY = this.baseY - 9;
            this.bombX = this.bombStartX;
            this.bombY = this.bombStartY;
            this.bombLanded = false;
            this.bombDistance = 0;

            // Extension speed per tick by level. It also sets the reel speed of an empty hook.
            switch (level) {
            case 0:
                this.hookSpeed = 8;
                break;

            case 1:
                this.hookSpeed = 10;
                break;

            case 2:
                this.hookSpeed = 12;
                break;
            }
            
            break;

         case 2:
            break;

         // Restarts the boy animation for the reel-in.
         case 3:
        	 this.boyFrame = 0;
             this.ticks = 0;
        	 break;
        	
         // Bandit payout: loads its sprites and restarts ticks so settleRound can count 20 ticks.
         // It also clears the smoke so the longzi sprite starts hidden.
         case 4:
            if (this.dadouImage == null) {
               this.dadouImage = loadImage("dadou");
            }

            if (this.nextNum2Image == null) {
               this.nextNum2Image = loadImage("next_num2");
            }

            if (this.longziImage == null) {
               this.longziImage = loadImage("longziImg");
            }

            this.ticks = 0;

            this.smokeFrame = 0;
            this.longziShown = false;

            break;
      }

   }

   /**
    * Draws the scene, then the longzi sprite on top while a potion payout is showing.
    */
   public final void render(Graphics g) {
	   drawScene(g);
	   if(longziShown) 
	   {
		   drawLongzi(g);
	   }
   }
   
   public final void update() {
	   {
		   updateGame();
	   }
   }
   
   /**
    * Draws the current smoke frame of longziImage. Stages 1, 3 and 5 have fixed spots; any other
    * stage draws at (0, 0).
    */
   private void drawLongzi(Graphics g)
   {
	   int drawX = 0;
	   int drawY = 0;
	   switch (this.stage)
	   {
	      case 1:
			  drawX = 141;
			  drawY = 23;
			  break;
			  
          case 3:
        	  drawX = 200;
        	  drawY = 138;
        	  break;
        	  
          case 5:
        	  drawX = 160;
        	  drawY = 66;
        	  break;
	   }
	   
	   // The image is three equal frames side by side, and smokeFrame picks one.
	   drawClipped(this.longziImage, (this.longziImage.getWidth() / 3) * smokeFrame, 0, drawX, drawY, (this.longziImage.getWidth() / 3), this.longziImage.getHeight(), g);
   }
   
   
   /**
    * Draws the HUD, boy, rope, hook, popups, stage items and background, then the bomb, flame and
    * payout sprite. Later draws cover earlier ones.
    */
   private void drawScene(Graphics g) {

      // The stage 3 sky strip, minus its first 50 pixels, is drawn only on ticks where cycle is a
      // multiple of 5.
      if(stage == 3 && cycle % 5 == 0) {
    	drawClipped(this.skyImage, 50, 0, 50, 0, this.skyImage.getWidth() - 50, this.skyImage.getHeight(), g);
      }
      
      // The ammo icon and its count sit in the top-right corner, 54 pixels in from the right edge.
      g.drawImage(this.zdIconImage, screenWidth - 54, 15, 0);
      g.drawImage(this.xIconImage, screenWidth - 54 + this.zdIconImage.getWidth() + 2, 17, 0);

      // The count is drawn right of both icons plus 4 pixels of spacing.
      GameScene2.drawNumberRight(g, this.numImage, 11, 12, 0, ammo, screenWidth - 54 + this.zdIconImage.getWidth() + this.xIconImage.getWidth() + 4, 15);

      // The first band of playTxtImage labels the timer.
      drawClipped(this.playTxtImage, 0, 0, screenWidth - 54, 0, this.playTxtImage.getWidth(), this.playTxtImage.getHeight() / 3, g);
      {        
         // Two digits of seconds: timeLeft 47300 gives 47300 / 10000 % 6 = 4 and 47300 / 1000 % 10
         // = 7, shown as "47".
         GameScene2.drawNumberRight(g, this.numImage, 11, 12, 0, (int) this.timeLeft / 10000 % 6, screenWidth - 22, 1);
         GameScene2.drawNumberRight(g, this.numImage, 11, 12, 0, (int) this.timeLeft / 1000 % 10, screenWidth - 11, 1);
      }
      

      // Bands 1 and 2 are labels drawn at the top-left, at y 0 and y 13, beside the score and the
      // target.
      drawClipped(this.playTxtImage, 0, this.playTxtImage.getHeight() / 3 * 1, 0, 0, this.playTxtImage.getWidth(), this.playTxtImage.getHeight() / 3, g);

      drawClipped(this.playTxtImage, 0, this.playTxtImage.getHeight() / 3 * 2, 0, 13, this.playTxtImage.getWidth(), this.playTxtImage.getHeight() / 3, g);
      GameScene2.drawNumberRight(g, this.numImage, 11, 12, 0, score, 34, 1);
      GameScene2.drawNumberRight(g, this.numImage, 11, 12, 0, this.targetScore, 54, 15);

      // Shows one fifth of the strip, centred on the pivot, with its bottom edge 8 pixels above
      // baseY.
      drawClipped(this.boyImage, this.boyFrame * this.boyImage.getWidth() / 5, 0, this.centerX - this.boyImage.getWidth() / 5 / 2, this.baseY - 7 - this.boyImage.getHeight() + 15, this.boyImage.getWidth() / 5, this.boyImage.getHeight(), g);

      g.setColor(11321039);
      // Straight rope from the pivot to the hook end.
      g.drawLine(this.centerX, this.baseY, this.ballX, this.ballY);
  
      // Picks the plain or trans hook set by which side of vertical the rope is on. The source row
      // is measured with the plain image's height, so each plain and trans pair must share its
      // frame height.
      if (this.angle <= 90) {
         switch (level) {
         case 0:
            drawClipped(this.crookImage, 0, (this.crookImage.getHeight() / 6) * this.swingFrame, this.ballX - this.hookOffsetX, this.ballY - this.hookOffsetY, this.crookImage.getWidth(), this.crookImage.getHeight() / 6, g);
            break;

         case 1:
            drawClipped(this.crook1Image, 0, (this.crook1Image.getHeight() / 6) * this.swingFrame, this.ballX - this.hookOffsetX, this.ballY - this.hookOffsetY, this.crook1Image.getWidth(), this.crook1Image.getHeight() / 6, g);
            break;

         case 2:
            drawClipped(this.crook2Image, 0, (this.crook2Image.getHeight() / 6) * this.swingFrame, this.ballX - this.hookOffsetX, this.ballY - this.hookOffsetY, this.crook2Image.getWidth(), this.crook2Image.getHeight() / 6, g);
            break;
         }
      } else {
         switch (level) {
         case 0:
            drawClipped(this.transCrookImage, 0, (this.crookImage.getHeight() / 6) * this.swingFrame, this.ballX - this.hookOffsetX, this.ballY - this.hookOffsetY, this.transCrookImage.getWidth(), this.transCrookImage.getHeight() / 6, g);
            break;

         case 1:
            drawClipped(this.transCrook1Image, 0, (this.crook1Image.getHeight() / 6) * this.swingFrame, this.ballX - this.hookOffsetX, this.ballY - this.hookOffsetY, this.transCrook1Image.getWidth(), this.transCrook1Image.getHeight() / 6, g);
            break;

         case 2:
            drawClipped(this.transCrook2Image, 0, (this.crook2Image.getHeight() / 6) * this.swingFrame, this.ballX - this.hookOffsetX, this.ballY - this.hookOffsetY, this.transCrook2Image.getWidth(), this.transCrook2Image.getHeight() / 6, g);
            break;
         }
      }

      // When bonusHit is set the popup shows the ammo icon instead of a number. It rises from 50
      // pixels above the pivot as popupTimer grows.
      if (this.showGain) {
          if(this.bonusHit == false) {
              // The shift binds looser than the subtraction, so x is (screenWidth - 8) >> 1.
              GameScene2.drawNumberRight(g, this.nextNumImage, 8, 11, 0, this.lastGain, screenWidth - 8 >> 1, this.baseY - 50 - this.popupTimer);
          } else {
              g.drawImage(this.zdIconImage, screenWidth - this.zdIconImage.getWidth() >> 1, this.baseY - 50 - this.popupTimer, 0);
          }
       }
       
      if (this.showMiss) {
    	  g.drawImage(this.nextNum2Image, screenWidth - this.nextNum2Image.getWidth() >> 1, this.baseY - 50 - this.popupTimer, 0);
        }
      
      // Draws the stage's items after the hook, so a carried item sits on top of it. Then it adds
      // the stage's water layer or bandit.
      switch (this.stage) {

      
         case 0:
        	drawItems(g, stage0Items);
            
            if (selectedIndex != -1) {
            	// lastGain is refreshed here, during drawing, from the held item's table value.
            	// Any random extra added when scoring is not shown.
            	this.lastGain = this.itemTable[this.stage0Items[this.selectedIndex][0]][4];
            }

            // Bottom-aligned water, one of two stacked frames, drawn after the items so it covers
            // the bottom row.
            drawClipped(this.water1Image, 0, this.waterFrame * (this.water1Image.getHeight() / 2), 0, screenHeight - this.water1Image.getHeight() / 2, this.water1Image.getWidth(), this.water1Image.getHeight() / 2, g);
            break;

         case 1:
        	drawItems(g, stage1Items);

            if (selectedIndex != -1) {
            	this.lastGain = this.itemTable[this.stage1Items[this.selectedIndex][0]][4];
            }
            
            // The bandit is hidden during the payout state, where dadouImage takes its place at
            // the hook.
            if(this.hookState != 4) {
                if(banditReturning == true) {
                	// Walking left uses frames 0 to 3. When caught, swayFrame 4 selects the last
                	// frame.
                	drawClipped(this.qiandaoImage, this.swayFrame * this.qiandaoImage.getWidth() / 5, 0, this.banditX, this.banditY, this.qiandaoImage.getWidth() / 5, this.qiandaoImage.getHeight(), g);
                } else {
                	// Walking right uses frames 1 to 4 of the trans strip. When caught, swayFrame
                	// -1 maps to frame 0.
                	drawClipped(this.transQiandaoImage, (this.swayFrame+1) * this.transQiandaoImage.getWidth() / 5, 0, this.banditX, this.banditY, this.transQiandaoImage.getWidth() / 5, this.transQiandaoImage.getHeight(), g);
                }
            }
            break;

         case 2:
            drawItems(g, stage2Items);

            drawClipped(this.waterImage, 0, this.waterFrame * (this.waterImage.getHeight() / 3), 0, screenHeight - this.waterImage.getHeight() / 3, this.waterImage.getWidth(), this.waterImage.getHeight() / 3, g);

            if (selectedIndex != -1) {
            	this.lastGain = this.itemTable[this.stage2Items[this.selectedIndex][0]][4];
            }
            break;
            
        case 3:
            drawItems(g, stage3Items);
            if (selectedIndex != -1) {
           	  this.lastGain = this.itemTable[this.stage3Items[this.selectedIndex][0]][4];
           }
            if(this.hookState != 4) {
                if(banditReturning == true) {
                	drawClipped(this.qiandaoImage, this.swayFrame * this.qiandaoImage.getWidth() / 5, 0, this.banditX, this.banditY, this.qiandaoImage.getWidth() / 5, this.qiandaoImage.getHeight(), g);
                } else {
                	drawClipped(this.transQiandaoImage, (this.swayFrame+1) * this.transQiandaoImage.getWidth() / 5, 0, this.banditX, this.banditY, this.transQiandaoImage.getWidth() / 5, this.transQiandaoImage.getHeight(), g);
                }
            }
           break;
           
        case 4:
            drawItems(g, stage4Items);
           if (selectedIndex != -1) {
           	  this.lastGain = this.itemTable[this.stage4Items[this.selectedIndex][0]][4];
           }
           break;
           
        case 5:
           drawItems(g, stage5Items);

           if (selectedIndex != -1) {
           	  this.lastGain = this.itemTable[this.stage5Items[this.selectedIndex][0]][4];
           }
           
           if(this.hookState != 4) {
               if(banditReturning == true) {
               	drawClipped(this.qiandaoImage, this.swayFrame * this.qiandaoImage.getWidth() / 5, 0, this.banditX, this.banditY, this.qiandaoImage.getWidth() / 5, this.qiandaoImage.getHeight(), g);
               } else {
               	drawClipped(this.transQiandaoImage, (this.swayFrame+1) * this.transQiandaoImage.getWidth() / 5, 0, this.banditX, this.banditY, this.transQiandaoImage.getWidth() / 5, this.transQiandaoImage.getHeight(), g);
               }
           }
          break;
          
        case 6:
            drawItems(g, stage6Items);

            drawClipped(this.waterImage, 0, this.waterFrame * (this.waterImage.getHeight() / 3), 0, screenHeight - this.waterImage.getHeight() / 3, this.waterImage.getWidth(), this.waterImage.getHeight() / 3, g);

            if (selectedIndex != -1) {
            	this.lastGain = this.itemTable[this.stage6Items[this.selectedIndex][0]][4];
            }
            break;  
            
      }

      // The boy is redrawn over the items in his throw pose, then the bomb in flight.
      if (this.bombStart) {
    	 drawClipped(this.boyImage, this.boyFrame * this.boyImage.getWidth() / 5, 0, this.centerX - this.boyImage.getWidth() / 5 / 2, this.baseY - 7 - this.boyImage.getHeight() + 15, this.boyImage.getWidth() / 5, this.boyImage.getHeight(), g);    
         drawBomb(g);
      }

      if (this.flameStart) {
        drawFlame(g);
      }

      if (this.hookState == 4) {
        drawDadou(g);
      }

   }

   /**
    * One of two frames, centred on the hook end.
    */
   private void drawDadou(Graphics g) {
	   drawClipped(this.dadouImage, this.blinkFrame * this.dadouImage.getWidth() / 2, 0, this.ballX - this.dadouImage.getWidth() / 4, this.ballY - this.dadouImage.getHeight() / 2, this.dadouImage.getWidth() >> 1, this.dadouImage.getHeight(), g);
   }

   /**
    * One of two stacked frames at the bomb's top-left position.
    */
   private void drawBomb(Graphics g) {
      drawClipped(this.bombImage, 0, this.bombFrame * (this.bombImage.getHeight() >> 1), this.bombX, this.bombY, this.bombImage.getWidth(), this.bombImage.getHeight() >> 1, g);
   }

   /**
    * One of four side-by-side frames, centred on the landing point.
    */
   private void drawFlame(Graphics g) {
      drawClipped(this.explodeImage, (this.explodeImage.getWidth() / 4) * this.flameFrame, 0, this.flameX - this.explodeImage.getWidth() / 4 / 2, this.flameY - this.explodeImage.getHeight() / 2, this.explodeImage.getWidth() / 4, this.explodeImage.getHeight(), g);
   }
   
   /**
    * Draws each untaken row of a stage table and keeps itemX and itemY in step: table positions
    * while the hook is empty, and the held item pinned to the hook while one is carried.
    */
   private void drawItems(Graphics g, int[][] items)
   {
	   for (int i = 0; i < items.length; i++)
	   {
		   	if (!itemTaken[i]) {
		   		// With nothing held, positions snap back to the table every frame. This is how an
		   		// item released by a bomb and marked taken stops affecting the others.
		   		if (selectedIndex == -1) {
		   			itemX[i] = items[i][1];
		   			itemY[i] = items[i][2];
		   		}
		   		
				// The frame column is gemFrame modulo the type's frame count times its width. For
				// type 6 with gemFrame 7, 7 % 3 = 1 picks source x 10. Single-frame types always
				// draw column 0.
				drawClipped(this.gemImages[items[i][0]], (gemFrame % itemTable[items[i][0]][2]) * itemTable[items[i][0]][0], 0, this.itemX[i], itemY[i], itemTable[items[i][0]][0], itemTable[items[i][0]][1], g);
				
				// Moves the held item so its centre sits 8 pixels right and 8 below the hook's
				// drawn corner. It runs inside the loop, so the held row may draw with last
				// frame's position.
				if (selectedIndex != -1) 
				{
					itemX[selectedIndex] = ballX - hookOffsetX - (itemTable[items[selectedIndex][0]][0] >> 1) + 8 ;
					itemY[selectedIndex] = ballY - hookOffsetY + 8;
				}
			}
		   
	   }
   }
   
   /**
    * Tests the hook's grab box against every untaken row. A hit stores the row and starts reeling.
    * If several rows overlap, the highest index wins.
    */
   private void detectGrab(int[][] items) {
      for (int i = 0; i < items.length; i++) {
         if (itemTaken[i] == false) {      
            // The grab box is 7 by 7, placed 5 pixels inside the hook's drawn corner. Items are
            // tested at their table coordinates, not at itemX and itemY.
            if (overlaps(ballX - hookOffsetX + 5, ballY - hookOffsetY + 5, 7, 7, items[i][1], items[i][2], itemTable[items[i][0]][0], itemTable[items[i][0]][1])) {
               selectedIndex = i;
               setState((byte) 3);
            }
         }

      }

   }
   
   /**
    * Axis-aligned box test with inclusive edges: a box from x 10 with width 7 ends at 17 and still
    * touches one starting at 17, but not one starting at 18.
    */
   private static boolean overlaps(int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh) {
      return !(
            sy + sh < dy || 
            sy > dy + dh || 
            sx + sw < dx || 
            sx > dx + dw);
   }

   /**
    * Maps the raw key through mapKey, then acts on two codes: -5 fires the hook and -1 throws a
    * bomb.
    */
   public final void handleKey() {
      lastKey = mapKey(lastKey);

      switch (lastKey) {
      case -5:
    	 // Firing is refused only while reeling. From any other state it switches to extension.
    	 if (hookState != 3) {
    		setState((byte) 2);
    	 }
    	 break;
    	  
    	 
      case -1:
      	 // A bomb needs a held item, no bomb already out and at least one in stock. Resetting
      	 // ticks starts the boy's throw frames at 3.
      	 if (hookState == 3 && selectedIndex != -1 && bombStart == false && ammo > 0) {
      	 	--ammo;
      	 	this.ticks = 0;
        	 this.bombStart = true;
       	 }
      	 break;
      }

      // Marks the key as consumed for the caller.
      keyHandled = true;
   }

   /**
    * Runs each tick of state 4. After 20 ticks it returns to swinging, pays out by potion flags
    * and sends the bandit back off screen.
    */
   private void settleRound() {
      this.ticks++;
      // ticks is reset on entering state 4, so the payout fires on the 21st call.
      if (this.ticks > 20) {
         setState((byte) 1);

         this.ticks = 0;

         // Strength potion alone gives 100. Potion alone gives 100 and shows the smoke. Both give
         // 500 and smoke. Neither shows the miss popup and takes 50, stopping at 0: score 30
         // becomes 0.
         if(hasStrengthPotion == true && hasPotion == false) {
        	 score += 100;
        	 lastGain = 100;
        	 showGain = true;
         } else if(hasPotion == true && hasStrengthPotion == false) {
        	 longziShown = true;
        	 score += 100;
        	 lastGain = 100;
        	 showGain = true;
         } else if(hasPotion == true && hasStrengthPotion == true) {
        	 longziShown = true;
        	 score += 500;
        	 lastGain = 500;
        	 showGain = true;
         } else if(hasPotion == false && hasStrengthPotion == false) {
        	 showMiss = true;
        	 if(score > 0) {
        	   	score = Math.max(score - 50, 0);
        	 }
         }
         
         // Clearing banditCaught lets updateGame resume the walk from -55.
         this.banditCaught = false;
         this.banditY = 260;
         this.banditX = -55;
         

      }

      // Every fourth tick flips the dadou frame, and the modulo keeps it at 0 or 1.
      if (this.ticks % 4 == 0) {
         blinkFrame++;
      }

      this.blinkFrame = (byte) (this.blinkFrame % 2);

   }

   /**
    * One game tick. It refreshes the clock and the shared animations, then advances the state
    * given by hookState. States 1 and 3 end by recomputing the hook position from angle and
    * ropeLength.
    */
   private void updateGame() {
	   // timeLeft is recomputed while it is not negative. The tick after it drops below 0 raises
	   // timeUp and stops updating it.
	   if(this.timeLeft >= 0)
	   {
		   this.timeLeft = this.timeLimit - (System.currentTimeMillis() - this.startTime);
	   } else {	
		   this.timeUp = true;
	   }
	   
	   // ticks is shared with the boy and payout counters. Here it paces the three smoke frames,
	   // one every 4 ticks.
	   if (this.longziShown) {
	         this.ticks++;
	         if (this.ticks % 4 == 0 && this.smokeFrame < 2) {
	            this.smokeFrame++;
	         }
	   }

	   // State 4 only runs the payout countdown and skips swing, bandit, flame and popup updates.
	   if (this.hookState == 4) {
	         settleRound();
	         return;
	   }
	   
	   // While free, the bandit cycles four walk frames and paces between -55 and screenWidth +
	   // 50, turning at each end.
	   if(this.banditCaught == false) {
           this.swayFrame++;
           this.swayFrame = (byte) (this.swayFrame % 4);
           
           if(this.banditReturning == false) {
        	   this.banditX += 4;   
               if(this.banditX >= (screenWidth + 50)) {
            	  this.banditReturning = true;
               }
           } else {
        	   this.banditX -= 4;
        	   if(this.banditX <= -55) {
        	   	   this.banditReturning = false;
        	   }
           }
        
        } else {
        	// A caught bandit hangs centred under the hook. Its frame is fixed by the direction it
        	// was walking.
        	this.swayFrame = this.banditReturning == false ? (byte) (-1) : (byte) 4;
        	this.banditX = this.ballX - this.hookOffsetX - (this.qiandaoImage.getWidth() / 5 / 2);
        	this.banditY = this.ballY - this.hookOffsetY;
            // Called every tick while caught, so ticks and boyFrame are zeroed each tick until the
            // reel-in ends in state 4.
            setState((byte) 3);
        }

	   	   
	   // The flame frame advances from 0 to 4 and then stops, so the explosion lasts five ticks
	   // from landing.
	   if (this.flameStart) 
	   {
		   this.flameFrame++;
		   if (this.flameFrame > 4) 
		   {
			   this.flameStart = false;
			   this.flameFrame = 0;
		   }
	   }
	   
	   

	   // cycle runs 0 to 30. The gem animation advances only while it is below 7.
	   this.cycle++;
	   if (this.cycle > 30) { 
		      this.cycle = 0; 
	   }	
	   
	   if (this.cycle >= 0 && this.cycle < 7) { 
	      this.gemFrame++;
	      if (this.gemFrame > 120) { 
	         this.gemFrame = 0; 
	      } 
	   }
	   
	   // waterFrame wraps to two frames for stage 0 and three otherwise, matching the image each
	   // stage draws.
	   this.waterTick++;
	   if (this.waterTick % 5 == 0) {
		   this.waterFrame++;
	   }
	   
	   this.waterFrame = (byte) (this.waterFrame % ((stage == 0) ? 2 : 3));
	         
	         // Each active popup adds 2 to the shared timer. At 30 both popups are cleared
	         // together.
	         if (this.showGain) {
	            this.popupTimer += 2;
	         }

	         if (this.popupTimer >= 30) {
	            this.showGain = false;
	            this.bonusHit = false;
	            this.popupTimer = 0;
	         }
	         
	         if (this.showMiss) {
	            this.popupTimer += 2;
	         }

	         if (this.popupTimer >= 30) {
	             this.showMiss = false;
	             this.bonusHit = false;
	             this.popupTimer = 0;
	         }   
	         
	         
         // Per-state movement. State 2 returns early after placing the hook itself, and state 3
         // returns when the reel-in finishes.
         switch (this.hookState) {
         	
            case 1:
	            // At a limit the direction flips before the step, so the angle goes 158, 160, 158
	            // rather than passing 160.
	            if (this.angle >= this.maxAngle) { this.angleRising = true; }
	            if (this.angle <= this.minAngle) { this.angleRising = false; }
	              
	            if(!this.angleRising) { this.angle += 2; } else { this.angle -= 2; }
	              
	            updateSwing();
	            break;

         // The hook moves out along the current angle. At 90 degrees with baseY 107 and hookSpeed
         // 8, length 60 becomes 68 and ballY = (1070000 + 68 × 4096) / 10000 = 134.
         case 2:
        	this.ropeLength += hookSpeed;
            this.ballX = (centerX * 10000 - ropeLength * cos(angle)) / 10000;
            this.ballY = (baseY * 10000 + ropeLength * sin(angle)) / 10000;
            
            switch (this.stage) {
               case 0:
                  detectGrab(stage0Items);
            	  break;
            	  
               case 1:
                  detectGrab(stage1Items);

                  // In bandit stages, an empty hook that touches the bandit's 55 by 50 box at y
                  // 260 catches it. The bandit logic reacts on the next tick.
                  if ((overlaps(ballX - hookOffsetX + 5, ballY - hookOffsetY + 5, 7, 7, banditX, 260, 55, 50)) && selectedIndex == -1) {
                	 this.banditCaught = true;
                  }

                  break;

               case 2:
                  detectGrab(stage2Items);
                  break;
               
               case 3:
                  detectGrab(stage3Items);
                  
                  if ((overlaps(ballX - hookOffsetX + 5, ballY - hookOffsetY + 5, 7, 7, banditX, 260, 55, 50)) && selectedIndex == -1) {
                	 this.banditCaught = true;
                  }
                  
                  break;
               
               case 4:
                  detectGrab(stage4Items);
                  break;

               case 5:
                   detectGrab(stage5Items);
                   
                   if ((overlaps(ballX - hookOffsetX + 5, ballY - hookOffsetY + 5, 7, 7, banditX, 260, 55, 50)) && selectedIndex == -1) {
                	   this.banditCaught = true;
                   }
                   
                   break;
                   
               case 6:
                   detectGrab(stage6Items);
                   break;
                  
            }
            
            // Leaving the screen sideways, or more than 10 pixels below it, ends the shot and
            // starts reeling whatever is held.
            if ((ballX > screenWidth) || (ballX < 0) || (ballY > screenHeight + 10)) 
            {
            	setState((byte) 3);
            }
            
            return;

         case 3:
            // The bomb flies out along the same angle, 30 rope units per tick. At 90 degrees each
            // step is 30 × 4096 / 10000, about 12 pixels down.
            if (bombStart == true && selectedIndex != -1) {
               if(this.bombLanded == false) {
            	   this.bombFrame++;
            	   this.bombFrame = (byte) (this.bombFrame % 2);
            	   this.bombDistance += 30;
            	   this.bombX = (bombStartX * 10000 - bombDistance * cos(angle)) / 10000;
            	   this.bombY = (bombStartY * 10000 + bombDistance * sin(angle)) / 10000;
               }
          
               // On reaching the hook's height, the rope snaps back to base length. This makes the
               // reel-in below finish this tick, marking the held item taken without scoring since
               // bombStart is set. The flame starts at the hook.
               if(this.bombY >= ballY) {
                  this.bombLanded = true;
                  this.ropeLength = this.baseRopeLength;
                  this.flameX = ballX;
                  this.flameY = ballY;
                  this.flameStart = true;
               } 
            }
            
           // The boy animates only for held types 1, 2, 7 and 8. Without a bomb, ticks 0 to 4 show
           // frame 0, 5 to 14 frame 1 and 15 to 19 frame 2, then the count restarts.
           if(selectedIndex != -1 && (this.getItemType() == 2 || this.getItemType() == 7 || this.getItemType() == 1 || this.getItemType() == 8)) {
               if(bombStart == false) {
                   this.ticks++;
                   if(this.ticks >= 0 && this.ticks < 5) {
                       this.boyFrame = 0;
                   } else if (this.ticks >= 5 && this.ticks < 15) {
                	   this.boyFrame = 1;
                   } else if (this.ticks >= 15 && this.ticks < 20) {
                       this.boyFrame = 2;
                   } else {
                       this.ticks = 0;
                   }
               } else {
            	   // During a throw, ticks is capped at 120. The first two ticks show frame 3, and
            	   // every later tick shows frame 4.
            	   if(this.ticks < 120) {
            	       this.ticks++;
            	   }
            	   if(this.ticks < 2) {
            	       this.boyFrame = 3;
            	   } else {
                	   this.boyFrame = 4;
                   }
               }
            }
           
           // Extra reel speed per level, added only when something is held.
           int reelBonus = 0;

           switch (level) {
              case 0:
              reelBonus = 0;
              break;

              case 1:
              reelBonus = 2;
              break;

              case 2:
              reelBonus = 4;
              break;    	  
           }
           
           // An empty hook reels at hookSpeed. A loaded one reels at its type's column 3 plus the
           // level bonus. The length can dip below baseRopeLength by up to one step before the
           // next tick ends the reel.
           if (ropeLength > baseRopeLength) {
               switch (stage) {
               case 0:
                  	if(selectedIndex == -1) 
                  	{
                  		this.ropeLength -= this.hookSpeed;
                  	} else {
                  		// For example, in stage 0 a type 2 item reels at 2 per tick, or 2 + 4 = 6
                  		// at level 2.
                  		this.ropeLength -= this.itemTable[this.stage0Items[this.selectedIndex][0]][3] + reelBonus;
                  	}
               break;
               
               case 1:
                  	if(selectedIndex == -1) 
                  	{
                  		this.ropeLength -= this.hookSpeed;
                  	} else {
                  		this.ropeLength -= this.itemTable[this.stage1Items[this.selectedIndex][0]][3] + reelBonus;
                  	}
               break;
               
               case 2:
                 	if(selectedIndex == -1) 
                 	{
                 		this.ropeLength -= this.hookSpeed;
                 	} else {
                 		this.ropeLength -= this.itemTable[this.stage2Items[this.selectedIndex][0]][3] + reelBonus;
                 	}
                 break;
               
               case 3:
                 	if(selectedIndex == -1) 
                 	{
                 		this.ropeLength -= this.hookSpeed;
                 	} else {
                 		this.ropeLength -= this.itemTable[this.stage3Items[this.selectedIndex][0]][3] + reelBonus;
                 	}
               break;
               
               case 4:
                  	if(selectedIndex == -1) 
                  	{
                  		this.ropeLength -= this.hookSpeed;
                  	} else {
                  		this.ropeLength -= this.itemTable[this.stage4Items[this.selectedIndex][0]][3] + reelBonus;
                  	}
                break;
                
               case 5:
                   if(selectedIndex == -1) 
                   {
                	   this.ropeLength -= this.hookSpeed;
                   } else {
                	   this.ropeLength -= this.itemTable[this.stage5Items[this.selectedIndex][0]][3] + reelBonus;
                   }
                break;
                
               case 6:
                   if(selectedIndex == -1) 
                   {
                	   this.ropeLength -= this.hookSpeed;
                   } else {
                	   this.ropeLength -= this.itemTable[this.stage6Items[this.selectedIndex][0]][3] + reelBonus;
                   }
                break;
             }
           }
           else {
        	  // A caught bandit ends the reel-in by entering the payout state instead of scoring
        	  // an item.
        	  if(this.banditCaught == true) {
        		  setState((byte) 4);
        		  return;
        	  }
        	  
              // The held row is removed from play even when a bomb destroyed it, but the gain
              // popup only shows for a real catch.
              if (selectedIndex != -1) {
                  itemTaken[selectedIndex] = true;
                  if(bombStart == false) {
                      showGain = true;
                  }
              }

        	  // Scores the held row of the current stage's table. Rows of type 4 and type 5 go
        	  // through their bonus rolls; every other type adds its table value.
        	  switch (stage) {
        	  	case 0:
                    if (selectedIndex != -1 && bombStart == false) {
                    	if(this.stage0Items[selectedIndex][0] == 4)
                    	{
                            if(hasNecklace == true) {
                            	int extraScore;
                                
                            	// A roll from 0 to 99 with the necklace: 40 or less gives one bomb
                            	// and shows the ammo icon with no points. Otherwise it adds value
                            	// plus roll, so a type 4 worth 50 with roll 73 adds 123.
                            	if((extraScore = Math.abs(this.random.nextInt() % 100)) <= 40) {
                                	bonusHit = true;
                                	ammo += 1;
                                }
                                else{
                                    score += this.itemTable[this.stage0Items[selectedIndex][0]][4] + extraScore;
                                }
                            } else {
                                score += this.itemTable[this.stage0Items[selectedIndex][0]][4];
                            }
                    	}
                    	else if(this.stage0Items[selectedIndex][0] == 5)
                    	{
                            if(hasMirror == true) {
                            	int extraScore;
                                
                            	// With the mirror, a roll of 50 or less pays a flat 100 instead of
                            	// the type 5 value of 5.
                            	if((extraScore = Math.abs(this.random.nextInt() % 100)) <= 50) {
                            		score += 100;
                                }
                                else{
                                    score += this.itemTable[this.stage0Items[selectedIndex][0]][4];
                                }
                            } else {
                                score += this.itemTable[this.stage0Items[selectedIndex][0]][4];
                            }
                    	} 
                    	else 
                    	{
                            score += this.itemTable[this.stage0Items[selectedIndex][0]][4];
                    	}

                    }
        	       break;
                    	
        	        case 1:
                          // Stages 1 to 6 repeat the stage 0 scoring rules, each against its own
                          // item table.
                          if (selectedIndex != -1 && bombStart == false) {
                            if(stage1Items[selectedIndex][0] == 4)
                          	{
                              if(hasNecklace == true) {
                              	int extraScore;
                                  
                              	if((extraScore = Math.abs(this.random.nextInt() % 100)) <= 40) {
                                  	bonusHit = true;
                                  	ammo += 1;
                                  }
                                  else{
                                      score += this.itemTable[this.stage1Items[selectedIndex][0]][4] + extraScore;
                                  }
                              } else {
                            	  score += this.itemTable[this.stage1Items[selectedIndex][0]][4];
                              }
                          	}
                            else if(this.stage1Items[selectedIndex][0] == 5)
                            {
                              if(hasMirror == true) {
                                  int extraScore;
                                  
                                  if((extraScore = Math.abs(this.random.nextInt() % 100)) <= 50) {
                                     score += 100;
                                  }
                                  else{
                                      score += this.itemTable[this.stage1Items[selectedIndex][0]][4];
                                  }
                              } else {
                                  score += this.itemTable[this.stage1Items[selectedIndex][0]][4];
                              }
                          	} 
                            else 
                            {
                            	score += this.itemTable[this.stage1Items[selectedIndex][0]][4];
                            }

                          }
        	           break;
        	        case 2:
                          if (selectedIndex != -1 && bombStart == false) {
                              if(stage2Items[selectedIndex][0] == 4)
                              {
                                  if(hasNecklace == true) {
                                        int extraScore;
                                        
                                        if((extraScore = Math.abs(this.random.nextInt() % 100)) <= 40) {
                                        	bonusHit = true;
                                            ammo += 1;
                                        }
                                        else{
                                            score += this.itemTable[this.stage2Items[selectedIndex][0]][4] + extraScore;
                                        }
                                  } else {
                                       score += this.itemTable[this.stage2Items[selectedIndex][0]][4];
                                  }
                              }
                              else if(this.stage2Items[selectedIndex][0] == 5)
                              {
                                  if(hasMirror == true) {
                                      int extraScore;
                              
                                      if((extraScore = Math.abs(this.random.nextInt() % 100)) <= 50) {
                                         score += 100;
                                      }
                                      else{
                                          score += this.itemTable[this.stage2Items[selectedIndex][0]][4];
                                      }
                                  } else {
                                      score += this.itemTable[this.stage2Items[selectedIndex][0]][4];
                                  }
                              } 
                              else {
                            	  score += this.itemTable[this.stage2Items[selectedIndex][0]][4];
                              }
                          }
                          break;
                          
                        case 3:
                           if (selectedIndex != -1 && bombStart == false) {
                            if(stage3Items[selectedIndex][0] == 4)
                          	{
                              if(hasNecklace == true) {
                              	int extraScore;
                                  
                          		if((extraScore = Math.abs(this.random.nextInt() % 100)) <= 40) {
                              		bonusHit = true;
                              		ammo += 1;
                                }
                                else{
                                	score += this.itemTable[this.stage3Items[this.selectedIndex][0]][4] + extraScore;
                                }
                            } else {
                                score += this.itemTable[this.stage3Items[selectedIndex][0]][4];
                            }
                          	}
                                else if(this.stage3Items[this.selectedIndex][0] == 5)
                                {
                                      if(hasMirror == true) {
                                          int extraScore;
                                  
                                          if((extraScore = Math.abs(this.random.nextInt() % 100)) <= 50) {
                                            score += 100;
                                          }
                                          else{
                                              score += this.itemTable[this.stage3Items[selectedIndex][0]][4];
                                          }
                                      } else {
                                    	  	  score += this.itemTable[this.stage3Items[selectedIndex][0]][4];
                                      }
                          	} 
                            else 
                            {
                            		score += this.itemTable[this.stage3Items[selectedIndex][0]][4];
                            }
                        }
                    	  break;
        	          
                        case 4:
                            if (selectedIndex != -1 && bombStart == false) {
                             if(stage4Items[selectedIndex][0] == 4)
                           	{
                               if(hasNecklace == true) {
                               	int extraScore;
                                   
                           		if((extraScore = Math.abs(this.random.nextInt() % 100)) <= 40) {
                               		bonusHit = true;
                               		ammo += 1;
                                 }
                                 else{
                                 	score += this.itemTable[this.stage4Items[this.selectedIndex][0]][4] + extraScore;
                                 }
                               } else {
                                   score += this.itemTable[this.stage4Items[selectedIndex][0]][4];
                               }
                             }
                            else if(this.stage4Items[this.selectedIndex][0] == 5)
                            {
                              if(hasMirror == true) {
                                  int extraScore;
                          
                                  if((extraScore = Math.abs(this.random.nextInt() % 100)) <= 50) {
                                       score += 100;
                                  }
                                  else{
                                       score += this.itemTable[this.stage4Items[selectedIndex][0]][4];
                                  }
                              } else {
                                  score += this.itemTable[this.stage4Items[selectedIndex][0]][4];
                              }
                          } else {
                              score += this.itemTable[this.stage4Items[selectedIndex][0]][4];
                          }
                        }
                    	  break;
        	          
                        case 5:
                            if (selectedIndex != -1 && bombStart == false) {
                             if(stage5Items[selectedIndex][0] == 4)
                           	{
                               if(hasNecklace == true) {
                               	int extraScore;
                                   
                           		if((extraScore = Math.abs(this.random.nextInt() % 100)) <= 40) {
                               		bonusHit = true;
                               		ammo += 1;
                                 }
                                 else{
                                 	score += this.itemTable[this.stage5Items[selectedIndex][0]][4] + extraScore;
                                 }
                               } else {
                                   score += this.itemTable[this.stage5Items[selectedIndex][0]][4];
                               }
                             }
                            else if(this.stage5Items[selectedIndex][0] == 5)
                            {
                              if(hasMirror == true) {
                                  int extraScore;
                          
                                  if((extraScore = Math.abs(this.random.nextInt() % 100)) <= 50) {
                                       score += 100;
                                  }
                                  else{
                                       score += this.itemTable[this.stage5Items[selectedIndex][0]][4];
                                  }
                              } else {
                                  score += this.itemTable[this.stage5Items[selectedIndex][0]][4];
                              }
                          } else {
                              score += this.itemTable[this.stage5Items[selectedIndex][0]][4];
                          }
                        }
                    	  break;

                        case 6:
                            if (selectedIndex != -1 && bombStart == false) {
                                if(stage6Items[selectedIndex][0] == 4)
                                {
                                   if(hasNecklace == true) {
                                   	int extraScore;
                                       
                                      if((extraScore = Math.abs(this.random.nextInt() % 100)) <= 40) {
                                   		bonusHit = true;
                                   		ammo += 1;
                                     }
                                     else{
                                        score += this.itemTable[this.stage6Items[selectedIndex][0]][4] + extraScore;
                                     }
                                   } else {
                                       score += this.itemTable[this.stage6Items[selectedIndex][0]][4];
                                   }
                                 }
                               else if(this.stage6Items[this.selectedIndex][0] == 5)
                               {
                                 if(hasMirror == true) {
                                     int extraScore;
                             
                                     if((extraScore = Math.abs(this.random.nextInt() % 100)) <= 50) {
                                          score += 100;
                                     }
                                     else{
                                          score += this.itemTable[this.stage6Items[selectedIndex][0]][4];
                                     }
                                 } else {
                                     score += this.itemTable[this.stage6Items[selectedIndex][0]][4];
                                 }
                             } else {
                                 score += this.itemTable[this.stage6Items[selectedIndex][0]][4];
                             }
                           }
                       	   break;
        	  }
        	  
              // Swinging resumes from the current angle. setState(1) clears the held index and
              // bomb but keeps the time limit and start time.
              setState((byte) 1);
              return;
           }

        break;

         default:
            return;
      }

      // 摆动及收回时更新绳勾末端位置
      this.ballX = (centerX * 10000 - ropeLength * cos(angle)) / 10000;
      // Shared by swinging and reeling, and uses the same fixed-point formula as extension. Both
      // sums are truncated toward zero by the integer division.
      this.ballY = (baseY * 10000 + ropeLength * sin(angle)) / 10000;
   }

   /**
    * Maps the angle to a hook frame and draw offset in 15-degree bands. Frames rise 0 to 5 up to
    * 90 degrees, then fall back 5 to 0 toward 180. Angles outside 0 to 179 leave the previous
    * values in place.
    */
   private void updateSwing() {
      if (angle >= 0 && angle < 15) {
         this.swingFrame = 0;
         this.hookOffsetX = 14;
         this.hookOffsetY = 5;
      } else if (angle >= 15 && angle < 30) {
         this.swingFrame = 1;
         this.hookOffsetX = 14;
         this.hookOffsetY = 4;
      } else if (angle >= 30 && angle < 45) {
         this.swingFrame = 2;
         this.hookOffsetX = 14;
         this.hookOffsetY = 4;
      } else if (angle >= 45 && angle < 60) {
         this.swingFrame = 3;
         this.hookOffsetX = 12;
         this.hookOffsetY = 4;
      } else if (angle >= 60 && angle < 75) {
         this.swingFrame = 4;
         this.hookOffsetX = 10;
         this.hookOffsetY = 3;
      } else if (angle >= 75 && angle < 90) {
         this.swingFrame = 5;
         this.hookOffsetX = 9;
         this.hookOffsetY = 3;
      } else if (angle >= 90 && angle < 105) {
         // The band from 90 to 104 reuses frame 5 but moves the offset, since above 90 the trans
         // images are drawn.
         this.swingFrame = 5;
         this.hookOffsetX = 8;
         this.hookOffsetY = 3;

      } else if (angle >= 105 && angle < 120) {
         this.swingFrame = 4;
         this.hookOffsetX = 7;
         this.hookOffsetY = 3;
      } else if (angle >= 120 && angle < 135) {
         this.swingFrame = 3;
         this.hookOffsetX = 5;
         this.hookOffsetY = 4;
      } else if (angle >= 135 && angle < 150) {
         this.swingFrame = 2;
         this.hookOffsetX = 3;
         this.hookOffsetY = 4;
      } else if (angle >= 150 && angle < 165) {
         this.swingFrame = 1;
         this.hookOffsetX = 3;
         this.hookOffsetY = 4;
      } else if (angle >= 165 && angle < 180) {
         this.swingFrame = 0;
         this.hookOffsetX = 3;
         this.hookOffsetY = 5;
      }

   }

   /**
    * Sine scaled by 4096 for any whole-degree input. Negative inputs are shifted into 0 to 359,
    * and the table is mirrored per quadrant: sin(200) returns -sinTable[20] = -1400.
    */
   private static int sin(int degrees) {
      degrees %= 360;
      if (degrees < 0) { degrees += 360; }
      if (degrees < 90) { return sinTable[degrees]; }
      if (degrees < 180) { return sinTable[180 - degrees]; }
      if (degrees < 270) { return -sinTable[degrees - 180]; }
      return -sinTable[360 - degrees];
   }

   /**
    * Cosine scaled by 4096 using the same table: cos(0) = 4096, cos(90) = 0, cos(120) =
    * -sinTable[30] = -2048.
    */
   private static int cos(int degrees) {
      degrees %= 360;
      if (degrees < 0) { degrees += 360; }
      if (degrees < 90) { return sinTable[90 - degrees]; }
      if (degrees < 180) { return -sinTable[degrees - 90]; }
      if (degrees < 270) { return -sinTable[270 - degrees]; }
      return sinTable[degrees - 270];
   }

   /**
    * Round length in milliseconds. setState(1) installs 60000 only when this is 0.
    */
   public long timeLimit;
   /**
    * Raised by updateGame once timeLeft goes negative, and cleared on each entry to state 1. This
    * screen only sets it.
    */
   public boolean timeUp;
   /**
    * Raised when a caught item is scored or a bandit payout is positive. It is cleared with
    * bonusHit once popupTimer reaches 30.
    */
   private boolean showGain;
   /**
    * Set by a necklace roll that grants a bomb. While set, the gain popup shows the ammo icon
    * instead of a number.
    */
   private boolean bonusHit;
   /**
    * Set when an empty extending hook touches the bandit. Cleared by reset() and by settleRound's
    * payout.
    */
   private boolean banditCaught;
   /**
    * Rope units per tick for extension and for reeling an empty hook, set to 8, 10 or 12 by level
    * on entry to state 1.
    */
   private byte hookSpeed;
}
