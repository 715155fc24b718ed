/*
 * Runs a three-state shop scene. State 1 is an intro screen whose text strip is revealed line by
 * line, state 2 is a seven-row menu where gold buys items, and state 100 is a dialog that sends an
 * SMS through GameScene.loader to unlock an item whose flag is not yet set. setState is the only
 * place currentState changes: it drops the images of the state being left and loads those the new
 * state needs. handleInput, update and render each dispatch on currentState, and the dialog
 * dispatches again on stage. Unlock flags are held in the inherited saveData array at the same
 * index as itemNames and itemPrices, with the inherited state field carrying that index into the
 * dialog.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen extends GameScene2
{

    /**
     * Holds 1 (intro), 2 (menu) or 100 (purchase dialog). It starts at 0, so the constructor's
     * first setState call releases nothing.
     */
    private byte currentState; // state
    /**
     * Copied from currentState when the menu confirms a purchase. The dialog's back and close keys
     * pass it to setState, which returns to the menu and, as a side effect, resets selectedItem to
     * 0.
     */
    private byte savedState;
    private Image diImage;    // screen background
    private Image textImage;    // scrolling text strip

    private Image menuImage;    // shop menu background
    private Image menuBarImage; // selector bar
    private Image nameImage;    // item names strip
    private Image numImage;    // digits
    private Image nextNumImage; // digits for the gold counter
    private Image whatImage;    // placeholder for locked items
    /**
     * The image is split into three equal-height frames. render shows the top frame for
     * dialogChoice 1, the middle one for 0 and the bottom one for 2.
     */
    private Image noMoneyImage; // purchase result overlay (three frames)

    /**
     * Becomes true when key -7 is pressed on the intro screen, and is cleared again every time
     * state 1 is entered.
     */
    public boolean finished;  // natural completion flag

    /**
     * Indexed by selectedItem, in parallel with itemPrices and with the unlock flags
     * saveData[0..6]. Each string's length also sets how far update scrolls it before the scroll
     * restarts.
     */
    private String[] itemNames = {    // item description strings

        "Динамит:Цена: 100 золота",
        "Зелье:помогает защититься от бандитов(50 очков не будут сняты при поимке бандита). Цена: 150 золота",
        "Зеркало: притягивает удачу(в сапоге из болота может оказаться больше золота).Цена: 150 золота",
        "Зелье силы: забирает у бандита 500 золота.Цена: 250 золота",
        "Деревянный экскаватор: Цена: 300 золота",
        "Счастливое ожерелье(для получения большего количества золота) Цена:200 золота ",
        "Стальной экскаватор.Цена 400 золота"

    };

    /**
     * Checked before the unlock flag, so a locked item also needs GameScreen.score at least equal
     * to its price before its SMS dialog opens. Gold is deducted only on the unlocked path.
     */
    private int[] itemPrices = {100, 150, 150, 250, 300, 200, 400};

    /**
     * Loaded on entering the menu, and not nulled when the menu is left, so it is still present in
     * state 100, which loads nothing itself. Leaving state 100 nulls it and failImage, and the
     * next entry to the menu reloads them.
     */
    private Image smsImage = null;
    private Image failImage = null; // отображение неудачи отправки смс

    /**
     * Dialog sub-screen: 1 offers the item given by state, 0 shows a loading screen during the
     * send, and 27 to 30 are result screens. It starts at 1 and is set back to 1 when a result
     * screen is closed.
     */
    private byte stage = 1;

    /**
     * Last value returned by sendSms. rollResult turns it into a stage, and any value other than
     * -1, 0, 1 or 2 leaves stage at 0.
     */
    public byte rollResult;

    /**
     * 0 means not enough gold, 1 means bought, 2 means already owned or the level is already
     * reached. Only render reads it, to choose a frame of noMoneyImage.
     */
    private byte dialogChoice; // purchase outcome for overlay

    /**
     * Static, so it is shared by every ShopScreen. setState(2) resets it to 0, and handleMenuKey
     * wraps it between 0 and maxItemIndex.
     */
    public static byte selectedItem;// index of highlighted menu item

    /**
     * Pixels the description string has moved left. update adds 2 to it per tick, and every move
     * key sets it back to 0 so the new item's text starts from the right edge.
     */
    private int scrollOffset;    // scroll tick for item name text
    /**
     * Assigned outside this class. drawMenu shows names for rows 0 to maxItemIndex and whatImage
     * for the remaining rows of the seven. Menu navigation wraps only inside that range.
     */
    public byte maxItemIndex; // max selectable index

    // scrolling text strip positions (one per row)
    private int line1Pos, line2Pos, line3Pos, line4Pos, line5Pos;
    /**
     * Added to exactly one line position on each animateRows call that still has a line left to
     * reveal.
     */
    private byte scrollStep = 8;

    /**
     * Because currentState is still 0, setState(1) skips the release switch and just loads the
     * intro images.
     */
    public ShopScreen()
    {

        // start on the shop intro screen
        setState((byte) 1);

    }

    /**
     * Release must run before currentState is overwritten, because the first switch reads the old
     * value. Images released by a case are reloaded through the null checks when that state is
     * entered again.
     */
    private void setState(byte state)
    {
        // release current state's images before loading the next
        switch (this.currentState)
        {

            case 1:

                diImage = null;
                textImage = null;

                break;

            // numImage is nulled here even though state 1 loads it as well. smsImage and failImage
            // are not nulled here, which keeps them loaded for state 100.
            case 2:

                menuImage = null;
                menuBarImage = null;
                nameImage = null;
                numImage = null;
                whatImage = null;
                noMoneyImage = null;
                nextNumImage = null;

                break;

            case 100:

                smsImage = null;
                failImage = null;

                break;

        }

        // No state other than 1 and 2 has a load branch, so entering 100 relies on images the menu
        // already loaded.
        this.currentState = state;

        switch (this.currentState)
        {

            case 1: // shop entry dialog

                if (diImage == null)
                {

                    diImage = loadImage("shop_di");

                }

                if (textImage == null)
                {

                    textImage = loadImage("shop_txt");

                }

                // Leaving state 1 does not null numImage, so on the way into the menu the null
                // check in case 2 finds it present and skips the reload.
                if (numImage == null)
                {

                    numImage = loadImage("num");

                }

                // Zero widths make the intro text start hidden again on every entry, including a
                // return from the menu with key -7.
                line1Pos = 0;
                line2Pos = 0;
                line3Pos = 0;
                line4Pos = 0;
                line5Pos = 0;

                finished = false;

                break;

            case 2: // main shop menu

                if (menuImage == null)
                {

                    menuImage = loadImage("shop_menu");

                }

                if (menuBarImage == null)
                {

                    menuBarImage = loadImage("shop_menu_bar");

                }

                if (nameImage == null)
                {

                    nameImage = loadImage("shop_name");

                }

                if (nextNumImage == null)
                {

                    nextNumImage = loadImage("next_num");

                }

                if (numImage == null)
                {

                    numImage = loadImage("num");

                }

                if (whatImage == null)
                {

                    whatImage = loadImage("what");

                }

                if (noMoneyImage == null)
                {

                    noMoneyImage = loadImage("nomoney");

                }

                // Both dialog images are loaded as part of the menu, because state 100 draws them
                // but never loads anything itself.
                if (failImage == null)
                {

                    failImage = loadImage("FailReason");

                }

                if (smsImage == null)
                {

                    smsImage = loadImage("SmsSend");

                }

                // Every entry to the menu, including a return from the dialog, puts the selection
                // back on the first row.
                ShopScreen.selectedItem = 0;

                break;

        }

    }

    /**
     * Nulls only the two intro images. The menu and dialog images are left to setState.
     */
    public final void releaseImages()
    {

        diImage = null;
        textImage = null;

    }

    /**
     * Input is read from the inherited lastKey, and each state handler acts on that single code
     * per call.
     */
    public final void handleInput()
    {

        switch (currentState)
        {

            case 1: // waiting for OK / BACK

                handleEntryKey();
                break;

            case 2: // scrolling shop menu

                // keyConsumed is set after every confirm in the menu, which keeps the result
                // overlay on screen. The next input tick in state 2 only clears it, so that key
                // press dismisses the overlay instead of moving or buying. The path into state 100
                // also sets it, so the first key after returning to the menu is spent the same
                // way.
                if (!keyConsumed)
                {

                    handleMenuKey();

                } else
                {

                    keyConsumed = false;

                }

                break;

            case 100: // SMS purchase dialog

                handleRollKey();
                break;

        }

    }//end tick

    public final void render(Graphics g)
    {
        int height;
        switch (currentState)
        {
            // The intro screen always draws text rows 0 to 4 of textImage. Their visible widths
            // come from line1Pos to line5Pos, which update advances.
            case 1:

                g.drawImage(diImage, 0, 0, 0);
                drawTextRows(g, 0); // always render rows 0-4 for state 1
                break;

            case 2:

                drawMenu(g);

                // Each branch returns right after drawing its overlay, so only one frame is drawn
                // per call.
                if (keyConsumed)
                {
                    if (dialogChoice == 1)
                    {
                        // The frame is a third of the image height, centred by shifting the
                        // difference right one bit, since subtraction binds tighter than >>.
                        // Example: a 240x320 screen with a 200x90 image gives a 30-pixel frame
                        // drawn at x 20, y 145.
                        height = noMoneyImage.getHeight() / 3;

                        drawClipped(noMoneyImage, 0, 0,
                                screenWidth - noMoneyImage.getWidth() >> 1, screenHeight - height >> 1,
                                noMoneyImage.getWidth(), height, g);
                        return;
                    }
                    if (dialogChoice == 0)
                    {
                        height = noMoneyImage.getHeight() / 3;

                        drawClipped(noMoneyImage, 0, height,
                                screenWidth - noMoneyImage.getWidth() >> 1, screenHeight - height >> 1,
                                noMoneyImage.getWidth(), height, g);
                        return;
                    }
                    if (dialogChoice == 2)
                    {
                        height = noMoneyImage.getHeight() / 3;
                        drawClipped(noMoneyImage, 0, height * 2,
                                screenWidth - noMoneyImage.getWidth() >> 1, screenHeight - height >> 1,
                                noMoneyImage.getWidth(), height, g);
                        return;
                    }
                }

                break;

            case 100:
                drawDialog(g);
                break;

        }

    }//end of render

    /**
     * Draws every screen of state 100. Which screen depends on stage, and for stage 1 also on the
     * item index in state.
     */
    private void drawDialog(Graphics g)
    {
        // The offer text rows sit at 2h to 7h. Example: a 320-pixel-high screen gives h 26, so the
        // rows are at y 52, 78, ... 182.
        int h = screenHeight / 12;

        switch (stage)
        {
            // Shown from the moment rollResult sets stage 0 until the send result replaces it.
            case 0:

                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(16777215);
                g.drawString("Загрузка...", screenWidth / 2, screenHeight / 2 - 8, Graphics.HCENTER | Graphics.TOP);
                drawImageSafe(g, smsImage, screenWidth - 26, screenHeight - 15, 24, 12, 72, 110);

                break;

            case 1:

                // state holds the index of the item being offered, set by handleMenuKey just
                // before setState(100). All seven cases use the same layout and differ only in
                // their first text lines.
                switch (state)
                {
                    case 0:

                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(16777215);
                        g.drawString("Открыть динамит!", screenWidth / 2, h * 2, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("...", screenWidth / 2, h * 3, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("...", screenWidth / 2, h * 4, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("...", screenWidth / 2, h * 5, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Начните сейчас!", screenWidth / 2, h * 6, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Отправить?", screenWidth / 2, h * 7, Graphics.HCENTER | Graphics.TOP);
                        drawImageSafe(g, smsImage, 2, screenHeight - 15, 24, 12, 24, 110);//ACEPT
                        drawImageSafe(g, smsImage, screenWidth - 26, screenHeight - 15, 24, 12, 48, 110);

                        break;

                    case 1:

                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(16777215);
                        g.drawString("Открыть зелье!", screenWidth / 2, h * 2, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Удачной игры!", screenWidth / 2, h * 3, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Вы хотите играть?", screenWidth / 2, h * 4, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Чего же ждёте?", screenWidth / 2, h * 5, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Начните сейчас!", screenWidth / 2, h * 6, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Отправить?", screenWidth / 2, h * 7, Graphics.HCENTER | Graphics.TOP);
                        drawImageSafe(g, smsImage, 2, screenHeight - 15, 24, 12, 24, 110);//ACEPT
                        drawImageSafe(g, smsImage, screenWidth - 26, screenHeight - 15, 24, 12, 48, 110);//R.BACK

                        break;

                    case 2:

                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(16777215);
                        g.drawString("Открыть зеркало!", screenWidth / 2, h * 2, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Удачной игры!", screenWidth / 2, h * 3, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Вы хотите играть?", screenWidth / 2, h * 4, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Чего же ждёте?", screenWidth / 2, h * 5, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Начните сейчас!", screenWidth / 2, h * 6, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Отправить?", screenWidth / 2, h * 7, Graphics.HCENTER | Graphics.TOP);
                        drawImageSafe(g, smsImage, 2, screenHeight - 15, 24, 12, 24, 110);//ACEPT
                        drawImageSafe(g, smsImage, screenWidth - 26, screenHeight - 15, 24, 12, 48, 110);//R.BACK

                        break;

                    case 3:

                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(16777215);
                        g.drawString("Открыть зелье силы!", screenWidth / 2, h * 2, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Удачной игры!", screenWidth / 2, h * 3, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Вы хотите играть?", screenWidth / 2, h * 4, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Чего же ждёте?", screenWidth / 2, h * 5, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Начните сейчас!", screenWidth / 2, h * 6, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Отправить?", screenWidth / 2, h * 7, Graphics.HCENTER | Graphics.TOP);
                        drawImageSafe(g, smsImage, 2, screenHeight - 15, 24, 12, 24, 110);//ACEPT
                        drawImageSafe(g, smsImage, screenWidth - 26, screenHeight - 15, 24, 12, 48, 110);//R.BACK

                        break;

                    case 4:

                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(16777215);
                        g.drawString("Открыть деревянные подборки экскаватора!", screenWidth / 2, h * 2, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Удачной игры", screenWidth / 2, h * 3, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Вы хотите играть?", screenWidth / 2, h * 4, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Чего же ждёте?", screenWidth / 2, h * 5, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Начните сейчас!", screenWidth / 2, h * 6, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Отправить?", screenWidth / 2, h * 7, Graphics.HCENTER | Graphics.TOP);
                        drawImageSafe(g, smsImage, 2, screenHeight - 15, 24, 12, 24, 110);//ACEPT
                        drawImageSafe(g, smsImage, screenWidth - 26, screenHeight - 15, 24, 12, 48, 110);//R.BACK

                        break;

                    case 5:

                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(16777215);
                        g.drawString("Открыть бусы удачи!", screenWidth / 2, h * 2, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Удачной игры!", screenWidth / 2, h * 3, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Вы хотите играть?", screenWidth / 2, h * 4, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Чего же ждёте?", screenWidth / 2, h * 5, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Начните сейчас!", screenWidth / 2, h * 6, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Отправить?", screenWidth / 2, h * 7, Graphics.HCENTER | Graphics.TOP);
                        drawImageSafe(g, smsImage, 2, screenHeight - 15, 24, 12, 24, 110);//ACEPT
                        drawImageSafe(g, smsImage, screenWidth - 26, screenHeight - 15, 24, 12, 48, 110);//R.BACK

                        break;

                    case 6:

                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.setColor(16777215);
                        g.drawString("Открыть стойки экскаватора!", screenWidth / 2, h * 2, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Удачной игры", screenWidth / 2, h * 3, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Вы хотите играть?", screenWidth / 2, h * 4, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Чего же ждёте?", screenWidth / 2, h * 5, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Начните сейчас!", screenWidth / 2, h * 6, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("Отправить?", screenWidth / 2, h * 7, Graphics.HCENTER | Graphics.TOP);
                        drawImageSafe(g, smsImage, 2, screenHeight - 15, 24, 12, 24, 110);//ACEPT
                        drawImageSafe(g, smsImage, screenWidth - 26, screenHeight - 15, 24, 12, 48, 110);//R.BACK

                        break;

                }

                break;

            // Reached when sendSms returns -1 or 2. Key -6 moves on to stage 28 and key -7 goes
            // back to the offer.
            case 27: // PayManager не отправилось

                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawImageSafe(g, smsImage, screenWidth - 51 >> 1, 20, 51, 13, 0, 97);
                g.drawImage(failImage, 10, 60, 0);
                drawImageSafe(g, smsImage, 2, screenHeight - 15, 24, 12, 0, 110);
                drawImageSafe(g, smsImage, screenWidth - 26, screenHeight - 15, 24, 12, 72, 110);//прервать

                break;

            // A 174x160 region taken from smsImage is centred the same way render centres its
            // overlay, with subtraction before the shift.
            case 28: // tip text screen

                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawImageSafe(g, smsImage, screenWidth - 174 >> 1, screenHeight - 160 >> 1, 174, 160, 0, 122);
                drawImageSafe(g, smsImage, screenWidth - 26, screenHeight - 15, 24, 12, 72, 110);//ЗАКРЫТЬ

                break;

            // Reached when sendSms returns 1. Only key -7 is handled here, and it goes back to
            // stage 1.
            case 29: // PayManager not sent

                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(16777215);
                g.drawString("Не отправлено", screenWidth / 2, screenHeight / 2 - 8, Graphics.HCENTER | Graphics.TOP);
                drawImageSafe(g, smsImage, screenWidth - 26, screenHeight - 15, 24, 12, 72, 110);//ЗАКРЫТЬ
                break;

            // Reached when sendSms returns 0. Closing this screen is what sets the item's unlock
            // flag.
            case 30:

                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(16777215);
                g.drawString("Отправлено", screenWidth / 2, screenHeight / 2 - 8, Graphics.HCENTER | Graphics.TOP);
                drawImageSafe(g, smsImage, screenWidth - 26, screenHeight - 15, 24, 12, 72, 110);//ЗАКРЫТЬ

                break;

        }

    }

    /**
     * Runs on the worker thread started by handleRollKey. It turns the send result into the next
     * dialog stage.
     */
    private void rollResult()
    {

        // Stage goes to 0 before the call, so render draws the loading screen while sendSms runs.
        stage = 0;
        rollResult = GameScene.loader.sendSms((byte) 13);

        // map the send result to the dialog stage to show
        switch (rollResult)
        {
            // -1 and 2 both lead to the failure screen, 0 leads to the sent screen and 1 to the
            // not-sent screen.
            case -1:

                stage = 27;

                break;

            case 0:

                stage = 30;

                break;

            case 1:

                stage = 29;

                break;

            case 2:

                stage = 27;

                break;

        }

    }

    /**
     * Reads the raw lastKey without mapKey. Keys do different things per stage, and only stage 30
     * writes unlock flags.
     */
    private void handleRollKey()
    {
        switch (stage)
        {
            // Pressing key -6 on the loading screen starts another send thread. Nothing here
            // checks whether a send is already running.
            case 0:
                if (lastKey == -6)
                {

                    stage = 0;

                    // The send runs on its own thread, so handleInput returns at once and
                    // rendering keeps showing stage 0 until rollResult changes stage.
                    new Thread()
                    {

                        public void run()
                        {

                            runRoll(ShopScreen.this);

                        }   // rollResult

                    }.start();
                }
                break;

            case 1:
                if (lastKey == -6)
                { // OK → отправить SMS

                    stage = 0;

                    new Thread()
                    {

                        public void run()
                        {

                            runRoll(ShopScreen.this);

                        }   // rollResult

                    }.start();
                }

                // Key -7 on the offer returns to the saved menu state without sending, and stage
                // stays 1 for the next dialog.
                if (lastKey == -7)
                { // BACK → back to the shop menu

                    setState(savedState);

                }

                break;

            case 27: // payment failed

                if (lastKey == -6)
                { // OK → show tip text

                    // splitText is given PayManager.tipText as the tip screen opens. Key -7 on
                    // either screen goes back to the offer.
                    stage = 28;
                    splitText(PayManager.tipText);
                }

                if (lastKey == -7)
                { // ЗАКРЫТЬ

                    stage = 1;

                }

                break;

            case 28: // tip text screen

                if (lastKey == -7)
                { // ЗАКРЫТЬ

                    stage = 1;

                }

                break;

            case 29: // PayManager not sent

                if (lastKey == -7)
                { // ЗАКРЫТЬ

                    stage = 1;

                }

                break;

            case 30: // sent successfully

                if (lastKey == -7)
                { // ЗАКРЫТЬ

                    // Marks the item at index state as unlocked and saves at once, so later
                    // purchases of it take the gold-spending branch in handleMenuKey. A state
                    // outside 0 to 6 writes no flag but still closes the dialog.
                    switch (state)
                    {
                        case 0:

                            saveData[0] = 1;
                            saveSaveData();

                            break;
                        case 1:

                            saveData[1] = 1;
                            saveSaveData();

                            break;

                        case 2:

                            saveData[2] = 1;
                            saveSaveData();

                            break;
                        case 3:
                            saveData[3] = 1;
                            saveSaveData();
                            break;
                        case 4:
                            saveData[4] = 1;
                            saveSaveData();
                            break;
                        case 5:

                            saveData[5] = 1;
                            saveSaveData();
                            break;
                        case 6:
                            saveData[6] = 1;
                            saveSaveData();
                            break;

                    }//end

                    // setState releases the dialog images and goes back to the menu. Setting stage
                    // to 1 afterwards makes the next dialog open on its offer screen instead of
                    // this result.
                    setState(savedState);
                    stage = 1;

                }
                break;
        }//end switch
    }//end method handleRollKey

    /**
     * Advances the animation of the current state once per call. State 100 has no animation.
     */
    public final void update()
    {

        switch (currentState)
        {

            case 1: // scroll entry text

                animateRows(3, true);
                break;

            case 2: // scroll item description

                // Scrolls 2 pixels per tick until the offset reaches 30 times the string length,
                // then starts over at 0. Example: item 0's text is 24 characters, so it wraps at
                // 720 after 360 ticks.
                scrollOffset = scrollOffset < itemNames[selectedItem].length() * 30
                               ? scrollOffset + 2 : 0;
                break;

        }

    }

    /**
     * lastKey is replaced by mapKey's result before the switch, so the cases test mapped codes.
     * Only the confirm and back keys change state.
     */
    private void handleMenuKey()
    {

        lastKey = mapKey(lastKey);

        switch (lastKey)
        {

            case -3:    // up — move to previous item
            case -1:
                // Wraps in both directions. With maxItemIndex 6, moving up from 0 selects 6 and
                // moving down from 6 selects 0.
                selectedItem = selectedItem > 0 ? (byte) (selectedItem - 1) : maxItemIndex;
                scrollOffset = 0;
                break;

            case -4:    // down — move to next item
            case -2:
                selectedItem = selectedItem < maxItemIndex ? (byte) (selectedItem + 1) : 0;
                scrollOffset = 0;
                break;

            case -5:    // fire (purchase selected item)
            case -6:    // OK — same as fire

                // The gold check comes first. A locked item costs nothing here and only opens its
                // SMS dialog, while an unlocked item is paid for immediately.
                if (GameScreen.score >= itemPrices[selectedItem])
                {

                    // Remembers the menu state, so the dialog's close and back keys can return to
                    // it through setState.
                    savedState = currentState;
                    preparePurchase();

                    switch (selectedItem)
                    {
                        case 0: // dynamite

                            // Dynamite has no ownership limit. Each purchase takes 100 gold and
                            // adds one to GameScreen.ammo.
                            if (saveData[0] == 1)
                            {
                                GameScreen.score -= itemPrices[selectedItem];
                                GameScreen.ammo++;
                                dialogChoice = 1;
                            } else
                            {

                                // This is the only locked branch that sets keyConsumed itself, but
                                // the shared line after the switch sets it for all the others too.
                                keyConsumed = true;
                                state = 0;
                                setState((byte) 100);

                            }

                            break;

                        case 1: // potion

                            if (saveData[1] == 1)
                            {

                                if (!GameScreen.hasPotion)
                                {

                                    GameScreen.score -= itemPrices[selectedItem];
                                    GameScreen.hasPotion = true;
                                    dialogChoice = 1;

                                } else
                                {

                                    dialogChoice = 2;

                                }

                            } else
                            {

                                state = 1;
                                setState((byte) 100);

                            }

                            break;

                        case 2: // mirror

                            if (saveData[2] == 1)
                            {

                                if (!GameScreen.hasMirror)
                                {

                                    GameScreen.score -= itemPrices[selectedItem];
                                    GameScreen.hasMirror = true;
                                    dialogChoice = 1;

                                } else
                                {

                                    dialogChoice = 2;

                                }

                            } else
                            {

                                state = 2;
                                setState((byte) 100);

                            }

                            break;

                        case 3: // strength potion

                            if (saveData[3] == 1)
                            {

                                if (!GameScreen.hasStrengthPotion)
                                {

                                    GameScreen.score -= itemPrices[selectedItem];
                                    GameScreen.hasStrengthPotion = true;
                                    dialogChoice = 1;

                                } else
                                {

                                    dialogChoice = 2;

                                }

                            } else
                            {

                                state = 3;
                                setState((byte) 100);
                            }

                            break;

                        case 4: // level 1 upgrade

                            if (saveData[4] == 1)
                            {

                                // This upgrade sells only while level is below 1. Otherwise
                                // dialogChoice 2 is shown and no gold is taken.
                                if (GameScreen.level < 1)
                                {

                                    GameScreen.score -= itemPrices[selectedItem];
                                    GameScreen.level = 1;
                                    dialogChoice = 1;

                                } else
                                {

                                    dialogChoice = 2;

                                }

                            } else
                            {

                                state = 4;
                                setState((byte) 100);
                            }

                            break;

                        case 5: // lucky necklace

                            if (saveData[5] == 1)
                            {

                                if (!GameScreen.hasNecklace)
                                {

                                    GameScreen.score -= itemPrices[selectedItem];
                                    GameScreen.hasNecklace = true;
                                    dialogChoice = 1;

                                } else
                                {

                                    dialogChoice = 2;

                                }

                            } else
                            {

                                state = 5;
                                setState((byte) 100);
                            }

                            break;

                        case 6: // level 2 upgrade

                            if (saveData[6] == 1)
                            {

                                // The check is != 2, so at level 0 or 1 this upgrade sets level 2
                                // directly for 400 gold.
                                if (GameScreen.level != 2)
                                {

                                    GameScreen.score -= itemPrices[selectedItem];
                                    GameScreen.level = 2;
                                    dialogChoice = 1;

                                } else
                                {

                                    dialogChoice = 2;

                                }

                            } else
                            {
                                state = 6;
                                setState((byte) 100);
                            }

                            break;
                        default:
                            break;
                    }//end switch

                } else
                {

                    // Not enough gold: nothing changes except the overlay frame, whether or not
                    // the item is unlocked.
                    dialogChoice = 0;

                }

                // Set after every confirm, on every branch, so that render draws the overlay and
                // the next key in state 2 only dismisses it.
                keyConsumed = true;
                break;

            // Returns to the intro screen, which resets the intro lines so their reveal replays.
            case -7:    // BACK — return to the shop intro screen

                setState((byte) 1);
                break;

        }

    }

    /**
     * Compares the raw lastKey without mapKey. Key -6 opens the menu, key -7 sets finished, and
     * every other key is ignored.
     */
    private void handleEntryKey()
    {

        switch (lastKey)
        {

            case -6:    // OK — enter shop

                setState((byte) 2);
                break;

            case -7:    // BACK — exit shop

                finished = true;
                break;


        }

    }

    /**
     * Draws in this order: frame, selector bar, seven rows, gold counter, then the scrolling
     * description. Rows are 30 pixels apart, starting at y 77 for names and y 73 for the bar.
     */
    private void drawMenu(Graphics g)
    {

        // draw menu frame
        g.drawImage(menuImage, 0, 0, 0);

        // draw selector bar at selected item row
        g.drawImage(menuBarImage, 13, 73 + selectedItem * 30, 0);

        // 7 rows are drawn; rows beyond maxItemIndex are locked and show the "what" image
        for (int i = 0; i < 7; i++)
        {

            // Row i is drawn from nameImage's 72x14 cell at source y i*14. Column 0 is used for
            // the selected row and column 72 for the rest. Example: row 2 reads source y 28 and
            // draws at y 137.
            if (i < maxItemIndex + 1)
            {

                if (selectedItem == i)
                {

                    // highlighted item name
                    drawClipped(nameImage, 0, i * 14, 19, 77 + i * 30, 72, 14, g);

                } else
                {

                    // normal item name
                    drawClipped(nameImage, 72, i * 14, 19, 77 + i * 30, 72, 14, g);

                }

            } else
            {

                // locked item — show "what" image
                g.drawImage(whatImage, screenWidth - whatImage.getWidth() >> 1, 77 + i * 30, 0);

            }

        }

        // gold counter
        drawNumberCenter(g, nextNumImage, 8, 11, 0, GameScreen.score, 134, 283);

        // scrolling item name (clipped to name area)
        g.setFont(bigFont);
        g.setColor(3755466);
        // The clip limits the description to a 102x18 box on the selected row, so only the
        // scrolled part shows.
        g.setClip(105, 75 + selectedItem * 30, 102, 18);
        // The text starts at the clip's right edge, x 207, and moves left as scrollOffset grows.
        // At offset 102 its first character reaches x 105.
        g.drawString(itemNames[selectedItem], 207 - scrollOffset, 75 + selectedItem * 30, 0);

    }

    /**
     * Draws five 14-pixel-high rows of textImage, starting at source row `row`, stacked 14 pixels
     * apart. Each row is horizontally centred and clipped to the width in its line position, so a
     * width of 0 draws nothing.
     */
    private void drawTextRows(Graphics g, int row)
    {

        // Example: a 320-pixel-high screen places the five rows at y 180, 194, 208, 222 and 236.
        int top = (screenHeight >> 1) + 20;

        // render the five stacked scroll-text lines
        drawClipped(textImage, 0, row * 14,
                (screenWidth >> 1) - (textImage.getWidth() >> 1), top + 0, line1Pos, 14, g);
        drawClipped(textImage, 0, (row + 1) * 14,
                (screenWidth >> 1) - (textImage.getWidth() >> 1), top + 14, line2Pos, 14, g);
        drawClipped(textImage, 0, (row + 2) * 14,
                (screenWidth >> 1) - (textImage.getWidth() >> 1), top + 28, line3Pos, 14, g);
        drawClipped(textImage, 0, (row + 3) * 14,
                (screenWidth >> 1) - (textImage.getWidth() >> 1), top + 42, line4Pos, 14, g);
        drawClipped(textImage, 0, (row + 4) * 14,
                (screenWidth >> 1) - (textImage.getWidth() >> 1), top + 56, line5Pos, 14, g);

    }

    private void animateRows(int row, boolean fast)
    {

        // when fast: start later rows (up to row) at 30 right away
        if (fast && line2Pos < 30)
        {

            // This jump runs only while line2Pos is below 30, which is true only on the first call
            // after setState(1). With row 3, line2Pos and line3Pos start at 30 and begin partly
            // visible.
            if (row > 1)
            {
                line2Pos = 30;
            }
            if (row > 2)
            {
                line3Pos = 30;
            }
            if (row > 3)
            {
                line4Pos = 30;
            }
            if (row > 4)
            {
                line5Pos = 30;
            }

        }

        // advance only the first line that is not yet fully revealed
        if (line1Pos < textImage.getWidth() && row >= 1)
        {

            line1Pos += scrollStep;

        } else if (line2Pos < textImage.getWidth() && row >= 2)
        {

            line2Pos += scrollStep;

        } else if (line3Pos < textImage.getWidth() && row >= 3)
        {

            line3Pos += scrollStep;

        } else if (line4Pos < textImage.getWidth() && row >= 4)
        {

            line4Pos += scrollStep;

        } else if (line5Pos < textImage.getWidth() && row >= 5)
        {

            line5Pos += scrollStep;

        }

    }

    /**
     * Static entry point used by the anonymous send threads to run the private rollResult on the
     * given screen.
     */
    public static void runRoll(ShopScreen screen)
    {
        screen.rollResult();
    }   

}
