/*
 * Draws the in-game panels: the pause menu, the support item screen, an animated conversation box,
 * the HUD, win and lose prompts, an upload prompt and a loading message. The pause menu, the
 * support screen and the conversation box share static geometry and animation flags, so each has a
 * reset method that reconfigures them before use. These flags are panelWidth, panelHeight,
 * targetSize, the corner sizes, curWidth/curHeight, opening/closing/opened and pendingAction. The
 * pause menu and the conversation box grow their frame from the centre, accept input only once
 * fully open, and shrink again before acting. A chosen action waits in pendingAction until the
 * closing animation ends, and yes/no questions go through DialogHelper, which drawPauseMenu and
 * handleLoseDialog poll on later frames.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlingshotScreen
{
    /**
     * Owner screen; gives access to world, panels, itemType and state changes.
     */
    private GameScreen game;
    private int spare;
    /**
     * Names shown on the support screen, indexed by row; tipTexts uses the same index.
     */
    private String[] itemNames;
    private String[] tipTexts;
    /**
     * Indexed by the 4-bit codes taken from 21361L; the same codes are the action codes that the
     * pause menu handles when closing ends.
     */
    private String[] menuLabels;
    private MenuList overlay;
    /**
     * Index of the first visible row. selected is an absolute index, so the highlighted visible
     * row is selected - scrollTop.
     */
    private int scrollTop;
    /**
     * Conversation box state 0 to 3, set through setState and returned by drawConversationPanel.
     */
    private int state;
    private int selected;
    /**
     * Left x of the scrolling tip text on the support screen; 94 is its restart value.
     */
    private int textScroll;
    /**
     * Moves swayOffset one step per frame and flips sign once |swayOffset| exceeds 3, so the
     * offset swings between -4 and 4.
     */
    private int swayDir;
    private int swayOffset;
    /**
     * Frame counter kept in 0..3 by masking.
     */
    private int animFrame;
    /**
     * Requested frame size. panelHeight is capped at targetSize + 2*cornerH and raised to at least
     * three font lines + 2*cornerH.
     */
    private static int panelWidth;
    private static int panelHeight;
    public static int targetSize;
    /**
     * Current animated size, grown or shrunk each frame. It is not reset between panels, so a new
     * panel grows from whatever size was left.
     */
    private static int curWidth;
    private static int curHeight;
    /**
     * Border inset on each side; it also sets the rounded corners.
     */
    private static int cornerW;
    public static int cornerH;
    private static int baseSize;
    /**
     * Animation phase flags: opening grows the frame, closing shrinks it, and opened means fully
     * shown and accepting input.
     */
    private static boolean opening;
    private static boolean closing;
    private static boolean opened;
    /**
     * True while the question whose yes answer calls setStage(5) is open; drawPauseMenu then only
     * polls the dialog.
     */
    private static boolean confirmMain;
    /**
     * Like confirmMain, for the question whose yes answer calls world.loadGame.
     */
    private boolean confirmRead;
    /**
     * -1 means no action. Otherwise it holds a menu index, which is remapped to an action code
     * that runs when the closing animation ends.
     */
    private static int pendingAction;
    /**
     * Incremented on each drawPointer call; its parity picks the pointer frame.
     */
    private static int blinkCount;
    private static boolean pendingClose;
    public TextBox uploadText;
    /**
     * While positive, it counts down once per drawHud call and makes the lives number blink.
     */
    private static int shakeFrames;
    
    static {
        // The default geometry is the full 128 by 149 screen; the reset methods overwrite it for
        // each panel.
        SlingshotScreen.panelWidth = 128;
        SlingshotScreen.panelHeight = 149;
        SlingshotScreen.targetSize = 145;
        SlingshotScreen.cornerW = 10;
        SlingshotScreen.cornerH = 10;
        SlingshotScreen.baseSize = 100;
        SlingshotScreen.curWidth = 0;
        SlingshotScreen.curHeight = 0;
        SlingshotScreen.pendingClose = false;
        SlingshotScreen.confirmMain = false;
        SlingshotScreen.pendingAction = -1;
        SlingshotScreen.blinkCount = 0;
    }
    
    public SlingshotScreen(final GameScreen game) {
        this.spare = 0;
        this.itemNames = new String[] { "强力弹弓", "增加动力" };
        this.tipTexts = new String[] { "温馨提示：开启后可提高弹弓攻击力和攻击速度", "温馨提示：一次购买可增加3次动力" };
        this.menuLabels = new String[] { null, "\u7ee7\u7eed\u6e38\u620f", "\u8bfb\u53d6\u8bb0\u5f55", "\u6e38\u620f\u5e2e\u52a9", null, "\u56de\u4e3b\u83dc\u5355", null, "\u8bfb\u53d6\u8bb0\u5f55" };
        this.scrollTop = 0;
        this.swayDir = 1;
        this.swayOffset = 0;
        this.animFrame = 0;
        this.confirmRead = false;
        this.textScroll = 94;
        this.game = game;
        this.uploadText = new TextBox();
    }
    
    public final void initPanel() {
        (this.overlay = new MenuList(true)).addStep(100, 16);
        this.overlay.setPauseLength(0);
        this.overlay.setAnimId(1);
    }
    
    /**
     * Full-screen loading text with the percentage capped at 100 for display, outlined and centred
     * at x 64.
     */
    public static void drawLoading(final Graphics graphics, final int percent) {
        GameCore.fillScreen(0);
        GameCore.fillScreen(4970984);
        GameScreen.drawOutlinedText(graphics, "\u52a0\u8f7d\u4e2d..." + ((percent > 100) ? 100 : percent) + "%", 64, 74, 17, 16773120, 1399910);
    }
    
    /**
     * Draws game.panels.uploadText on a full-screen panel and reacts to the last key. Key 21 calls
     * continueGame on game.panels; key 22 requests state 33 and calls Launcher.connect with the
     * startup mode and its rank name.
     */
    public final void drawUploadPrompt(final Graphics graphics) {
        GameCore.fillScreen(4970984);
        graphics.setColor(16318378);
        graphics.fillRect(0, 0, 128, 149);
        graphics.setColor(0);
        this.game.panels.uploadText.drawLines(5, 5, false, 2);
        GameScreen.drawRightLabel("\u786e\u8ba4", 0);
        GameScreen.drawLeftLabel("\u8fd4\u56de", 0);
        switch (GameCore.lastKey) {
            case 21: {
                this.game.panels.continueGame();
                break;
            }
            case 22: {
                GameScreen.setPendingState(33);
                Launcher.connect(GameScreen.startupMode, GameScreen.getRankName(GameScreen.startupMode));
                break;
            }
        }
    }
    
    /**
     * Fills value*42/max + 1 pixels inside a 44-pixel outline, so value = max gives 43, the full
     * inner width. Nothing is filled for 0, and max must be nonzero whenever value is not, or the
     * division throws.
     */
    public static void drawProgressBar(final Graphics graphics, final int value, final int max) {
        if (value != 0) {
            graphics.setColor(16711680);
            graphics.fillRect(45, 138, value * 42 / max + 1, 7);
        }
        graphics.setColor(0);
        graphics.drawRect(44, 137, 44, 8);
    }
    
    public final void drawHud(final Graphics graphics, final int x, final int y, final int hp, final int maxHp, final int lives) {
        graphics.drawImage(getImage(85, 2), 1, 2, 20);
        graphics.setColor(0);
        // Bar widths scale by 82/10: maxHp 10 gives an 82-pixel outline, and hp 5 gives a 40-pixel
        // fill (5*82/10 - 1).
        graphics.drawRect(26, 4, maxHp * 82 / 10, 8);
        graphics.setColor(16711680);
        graphics.fillRect(27, 5, hp * 82 / 10 - 1, 7);
        final Image image = getImage(85, 3);
        // Draws the last of eleven equal-width slices of image 3 beside the lives count, which is
        // drawn from the same strip.
        GameCore.drawClipped(image, 26, 16, image.getWidth() * 10 / 11, 0, image.getWidth() / 11, image.getHeight());
        // The decrement happens only while shakeFrames is positive. From 8 it yields 7, 6, 5, 4
        // and so on; remainders 3 and 2 draw and 1 and 0 hide, so the number blinks two frames on
        // and two frames off.
        if (SlingshotScreen.shakeFrames <= 0 || --SlingshotScreen.shakeFrames % 4 > 1) {
            SpriteGroup.drawNumber(image, lives, 11, 0, 36, 16, 20);
        }
        if (GameWorld.scroll == 1) {
            final Image corner = getImage(75, 41);
            // The TOP|RIGHT anchor (24) puts the image's right edge at x 125 and its bottom at y
            // 146.
            graphics.drawImage(corner, 125, 146 - corner.getHeight(), 24);
            if (GameScreen.onlineMode) {
                GameScreen.drawLeftLabelOrImage(null, "\u63f4\u52a9", 16448422, 1336422);
            }
        }
    }
    
    /**
     * Resets the clip to the full screen, then draws an outer rounded box and a second box inset
     * by the corner size on every side. The inner box is therefore 2*cornerWidth narrower and
     * 2*cornerHeight shorter.
     */
    public static void drawFrame(final Graphics graphics, final int backColor, final int x, final int y, final int width, final int height, final int borderColor, final int cornerWidth, final int cornerHeight) {
        graphics.setClip(0, 0, 128, 149);
        GameScreen.drawRoundBox(graphics, x, y, width - 1, height - 1, cornerWidth, cornerHeight, borderColor);
        GameScreen.drawRoundBox(graphics, x + cornerWidth, y + cornerHeight, width - (cornerWidth << 1), height - (cornerHeight << 1), cornerWidth, cornerHeight, backColor);
    }
    
    /**
     * Sets the shared geometry for the pause menu, 100 wide with the height capped at 101 + 2*10 =
     * 121, and starts the opening animation with both questions cleared.
     */
    public final void resetPauseMenu() {
        this.selected = 0;
        this.scrollTop = 0;
        SlingshotScreen.opening = true;
        SlingshotScreen.closing = false;
        SlingshotScreen.opened = false;
        SlingshotScreen.confirmMain = false;
        this.confirmRead = false;
        SlingshotScreen.pendingAction = -1;
        SlingshotScreen.panelWidth = 100;
        SlingshotScreen.panelHeight = 149;
        SlingshotScreen.targetSize = 101;
        SlingshotScreen.cornerW = 10;
        SlingshotScreen.cornerH = 10;
        SlingshotScreen.baseSize = 100;
    }
    
    public final void drawPauseMenu(final Graphics graphics) {
        // While a question is open the panel is not drawn. The dialog is polled each frame until
        // it is no longer closing and an answer is set.
        if (SlingshotScreen.confirmMain) {
            if (!DialogHelper.isClosing()) {
                if (DialogHelper.isYesChosen()) {
                    SlingshotScreen.confirmMain = false;
                    this.resetPauseMenu();
                    this.game.world.setStage((byte)5);
                    DialogHelper.reset();
                }
                else if (DialogHelper.isNoChosen()) {
                    DialogHelper.reset();
                    SlingshotScreen.confirmMain = false;
                    this.resetPauseMenu();
                }
            }
            return;
        }
        if (this.confirmRead) {
            if (!DialogHelper.isClosing()) {
                if (DialogHelper.isYesChosen()) {
                    this.confirmRead = false;
                    this.game.world.loadGame();
                    this.resetPauseMenu();
                    DialogHelper.reset();
                    return;
                }
                if (DialogHelper.isNoChosen()) {
                    DialogHelper.reset();
                    this.confirmRead = false;
                    this.resetPauseMenu();
                }
            }
            return;
        }
        final int width = SlingshotScreen.panelWidth;
        int panelHeight;
        // After resetPauseMenu, panelHeight 149 exceeds 101 + 20, so the frame is 121 high unless
        // three font lines plus 20 need more.
        if ((panelHeight = SlingshotScreen.panelHeight) > SlingshotScreen.targetSize + (SlingshotScreen.cornerH << 1)) {
            panelHeight = SlingshotScreen.targetSize + (SlingshotScreen.cornerH << 1);
        }
        if (panelHeight < GameCore.fontHeight * 3 + (SlingshotScreen.cornerH << 1)) {
            panelHeight = GameCore.fontHeight * 3 + (SlingshotScreen.cornerH << 1);
        }
        // Opening adds a fifth of the target each frame: the width grows by 20 and a height of 121
        // grows by 24 (24, 48, ..., 120, 144). Only the height overshoot clamps and sets opened,
        // which here happens on the sixth frame.
        if (SlingshotScreen.opening) {
            SlingshotScreen.opened = false;
            if ((SlingshotScreen.curWidth += width / 5) > width) {
                SlingshotScreen.curWidth = width;
            }
            if ((SlingshotScreen.curHeight += panelHeight / 5) > panelHeight) {
                SlingshotScreen.curHeight = panelHeight;
                SlingshotScreen.opened = true;
                SlingshotScreen.opening = false;
            }
        }
        else if (SlingshotScreen.closing) {
            SlingshotScreen.opened = false;
            if ((SlingshotScreen.curWidth -= width / 5) < 0) {
                SlingshotScreen.curWidth = 0;
            }
            if ((SlingshotScreen.curHeight -= panelHeight / 5) < 0) {
                SlingshotScreen.curHeight = 0;
                SlingshotScreen.closing = false;
                // Codes 3, 4 and 2 request screen states 3, 15 and 16 and reset the menu. Code 1
                // asks the world for state 1. Codes 5 and 7 open a yes/no question that is handled
                // at the top of this method. Any other code does nothing.
                switch (SlingshotScreen.pendingAction) {
                    case 3: {
                        GameScreen.setPendingState(3);
                        this.resetPauseMenu();
                        SlingshotScreen.pendingAction = -1;
                        break;
                    }
                    case 4: {
                        GameScreen.setPendingState(15);
                        this.resetPauseMenu();
                        SlingshotScreen.pendingAction = -1;
                        break;
                    }
                    case 1: {
                        this.game.world.requestState(1);
                        SlingshotScreen.pendingAction = -1;
                        break;
                    }
                    case 2: {
                        GameScreen.setPendingState(16);
                        this.resetPauseMenu();
                        SlingshotScreen.pendingAction = -1;
                        break;
                    }
                    case 5: {
                        SlingshotScreen.confirmMain = true;
                        DialogHelper.openChoice("\u662f\u5426\u8981\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", "\u662f", "\u5426");
                        SlingshotScreen.pendingAction = -1;
                        break;
                    }
                    case 7: {
                        this.confirmRead = true;
                        DialogHelper.openChoice("\u662f\u5426\u8bfb\u53d6\u8bb0\u5f55\uff1f", "\u662f", "\u5426");
                        SlingshotScreen.pendingAction = -1;
                        break;
                    }
                }
            }
        }
        // Centres the animated frame on the 128 by 149 screen.
        final int x = (128 - SlingshotScreen.curWidth) / 2;
        final int y = (149 - SlingshotScreen.curHeight) / 2;
        final ResourceReader resource = DataTables.getResource(75);
        resource.getCachedImage(0);
        resource.getCachedImage(1);
        drawFrame(graphics, 16318378, x, y, SlingshotScreen.curWidth, SlingshotScreen.curHeight, 14155565, SlingshotScreen.cornerW, SlingshotScreen.cornerH);
        // Input and rows are ignored until the frame is fully open.
        if (!SlingshotScreen.opened) {
            return;
        }
        // Cleared each frame, so an action can only come from this frame's input.
        SlingshotScreen.pendingAction = -1;
        switch (GameCore.lastKey) {
            case 1:
            case 50: {
                // Wrapping to the last row resets scrollTop to 0, and moving above the first
                // visible row scrolls up.
                this.selected = GameCore.wrapDecrement(this.selected, 4, true);
                if (this.selected == 3) {
                    this.scrollTop = 0;
                    break;
                }
                if (this.scrollTop > 0 && this.scrollTop > this.selected) {
                    --this.scrollTop;
                }
                break;
            }
            case 6:
            case 56: {
                // Wrapping to row 0 resets scrollTop, and moving past the four visible rows
                // scrolls down.
                this.selected = GameCore.wrapIncrement(this.selected, 4, true);
                if (this.selected == 0) {
                    this.scrollTop = 0;
                    break;
                }
                if (this.selected >= this.scrollTop + 4) {
                    ++this.scrollTop;
                    break;
                }
                break;
            }
            case 20:
            case 22:
            case 53: {
                // Confirm keys 20, 22 and 53 act on the highlighted row.
                SlingshotScreen.pendingAction = this.selected;
                break;
            }
            case 21: {
                // Key 21 skips the row mapping and closes with action 1 directly. Returning here
                // leaves the rows undrawn this frame.
                SlingshotScreen.pendingAction = 1;
                SlingshotScreen.closing = true;
                SlingshotScreen.opened = false;
                return;
            }
        }
        // Pointer codes 4096..4127 name a visible row: the first tap selects it, and a tap on the
        // already selected row activates it. With selected 2 and scrollTop 0, code 4098 gives 2
        // again, so it activates.
        if (GameCore.lastKey >= 4096 && GameCore.lastKey <= 4127) {
            final int previous = this.selected;
            this.selected = GameCore.lastKey - 4096 + this.scrollTop;
            if (this.selected == previous) {
                SlingshotScreen.pendingAction = this.selected;
            }
        }
        if (SlingshotScreen.pendingAction >= 0) {
            // each 4-bit group of 21361L maps a menu row to an index into menuLabels
            SlingshotScreen.pendingAction = (int)(21361L >> (this.scrollTop + SlingshotScreen.pendingAction << 2) & 0xFL);
            // Starting the close makes the action wait until the shrink animation has finished.
            SlingshotScreen.closing = true;
            SlingshotScreen.opened = false;
        }
        ++this.animFrame;
        this.animFrame &= 0x3;
        // Four rows from y 38, 20 pixels apart. Each label comes from the same nibble table, at
        // index scrollTop + i.
        int rowY = 38;
        DataTables.getResource(82);
        this.swayOffset += this.swayDir;
        if (Math.abs(this.swayOffset) > 3) {
            this.swayDir = -this.swayDir;
        }
        for (int i = 0; i < 4; ++i) {
            final int label = (int)(21361L >> (this.scrollTop + i << 2) & 0xFL);
            graphics.setColor(0);
            if (this.selected == i + this.scrollTop) {
                // The highlight box starts 2 pixels above the text and spans x 32 to 96, centred
                // on x 64.
                GameScreen.drawHighlightBox(graphics, 32, rowY - 2, 64, 20, 1, 1, 30861, 16777017);
            }
            GameScreen.drawOutlinedText(graphics, this.menuLabels[label], 64, rowY, 17, 16777215, 0);
            rowY += 20;
        }
        GameScreen.drawLeftLabelOrImage(getImage(75, 12), "\u8fd4\u56de", 16448422, 1336422);
        GameScreen.drawRightLabelOrImage(getImage(75, 19), "\u786e\u5b9a", 16448422, 1336422);
    }
    
    /**
     * Sets the support screen back to its first item with the tip scroll at 94. The shared
     * geometry is set for a 160-wide frame capped at 121 high, with the opening flags.
     */
    public final void resetSupport() {
        this.scrollTop = 0;
        this.selected = 0;
        SlingshotScreen.opening = true;
        SlingshotScreen.closing = false;
        SlingshotScreen.opened = false;
        SlingshotScreen.confirmMain = false;
        SlingshotScreen.pendingAction = -1;
        SlingshotScreen.panelWidth = 160;
        SlingshotScreen.panelHeight = 149;
        SlingshotScreen.targetSize = 101;
        SlingshotScreen.cornerW = 10;
        SlingshotScreen.cornerH = 10;
        SlingshotScreen.baseSize = 100;
        this.textScroll = 94;
    }
    
    public final void drawSupport(final Graphics graphics) {
        GameCore.fillScreen(4970984);
        GameScreen.drawOutlinedText(graphics, "\u63f4\u52a9", 64, 4, 17, 0, 16777215);
        SlingshotScreen.pendingAction = -1;
        switch (GameCore.lastKey) {
            case 1:
            case 50: {
                // Any selection change restarts the tip scroll, so the new tip begins at x 94.
                this.textScroll = 94;
                // There are two items; wrapping to item 1 resets scrollTop.
                this.selected = GameCore.wrapDecrement(this.selected, 2, true);
                if (this.selected == 1) {
                    this.scrollTop = 0;
                    break;
                }
                if (this.scrollTop > 0 && this.scrollTop > this.selected) {
                    --this.scrollTop;
                    break;
                }
                break;
            }
            case 6:
            case 56: {
                this.textScroll = 94;
                this.selected = GameCore.wrapIncrement(this.selected, 2, true);
                if (this.selected == 0) {
                    this.scrollTop = 0;
                    break;
                }
                if (this.selected >= this.scrollTop + 2) {
                    ++this.scrollTop;
                    break;
                }
                break;
            }
            case 20:
            case 22:
            case 53: {
                switch (this.selected) {
                    case 0: {
                        // Item 0 opens state 122 with itemType 1 only while GameScreen.relive is
                        // false; otherwise a message is shown instead. Item 1 can always be
                        // chosen, with itemType 3.
                        if (!GameScreen.relive) {
                            this.game.itemType = 1;
                            GameScreen.setPendingState(122);
                            break;
                        }
                        DialogHelper.openMessage("\u60a8\u5df2\u8d2d\u4e70!", 20);
                        break;
                    }
                    case 1: {
                        this.game.itemType = 3;
                        GameScreen.setPendingState(122);
                        break;
                    }
                }
                break;
            }
            case 21: {
                // Key 21 leaves with world state 1 and screen state 6.
                this.game.world.requestState(1);
                GameScreen.setPendingState(6);
                SlingshotScreen.pendingAction = -1;
                return;
            }
        }
        // Uses the same pointer handling and code mapping as the pause menu, setting the shared
        // closing flags.
        if (GameCore.lastKey >= 4096 && GameCore.lastKey <= 4127) {
            final int previous = this.selected;
            this.selected = GameCore.lastKey - 4096 + this.scrollTop;
            if (this.selected == previous) {
                SlingshotScreen.pendingAction = this.selected;
            }
        }
        if (SlingshotScreen.pendingAction >= 0) {
            SlingshotScreen.pendingAction = (int)(21361L >> (this.scrollTop + SlingshotScreen.pendingAction << 2) & 0xFL);
            SlingshotScreen.closing = true;
            SlingshotScreen.opened = false;
        }
        ++this.animFrame;
        this.animFrame &= 0x3;
        int rowY = 38;
        this.swayOffset += this.swayDir;
        if (Math.abs(this.swayOffset) > 3) {
            this.swayDir = -this.swayDir;
        }
        // Item rows at y 38 and 56, left-anchored at x 47; the selected row gets a red outline.
        for (int item = 0; item < 2; ++item) {
            graphics.setColor(0);
            if (item == 0) {
                graphics.setColor(16711680);
            }
            else {
                graphics.setColor(16777215);
            }
            GameScreen.drawOutlinedText(graphics, this.itemNames[item], 47, rowY, 20, 16777215, (this.selected == item) ? 16711680 : 0);
            rowY += 18;
        }
        // Tip box: a rounded background at (15,106), with the text clipped to 88 by 16 at
        // (20,108).
        GameScreen.drawRoundBox(GameCore.graphics, 15, 106, 98, 20, 16, 16, 16318378);
        final String tip = this.tipTexts[this.selected];
        final int tipX = 20;
        final int tipY = 108;
        final int tipWidth = 88;
        final int tipHeight = 16;
        graphics.setClip(tipX, tipY, tipWidth, tipHeight);
        graphics.setColor(0);
        // tips wider than the box scroll from right to left
        if (GameCore.font.stringWidth(tip) <= tipWidth) {
            // A tip that fits is centred at x 64.
            graphics.drawString(tip, 64, tipY, 17);
        }
        else {
            // A longer tip is drawn from textScroll and moves 4 pixels left per frame; once its
            // right end passes x 0 it restarts at 128. A 200-pixel tip steps 94, 90, ... and jumps
            // to 128 after reaching -202.
            graphics.drawString(tip, this.textScroll, tipY, 20);
            this.textScroll -= 4;
            if (this.textScroll < -GameCore.font.stringWidth(tip)) {
                this.textScroll = 128;
            }
        }
        // Restores the full-screen clip so the soft labels are not cut off.
        graphics.setClip(0, 0, 128, 149);
        GameScreen.drawLeftLabelOrImage(getImage(75, 12), "\u8fd4\u56de", 16448422, 1336422);
        GameScreen.drawRightLabelOrImage(getImage(75, 19), "\u786e\u5b9a", 16448422, 1336422);
    }
    
    /**
     * The setState(0) call at the end overrides the width, corners and targetSize set here. The
     * box therefore opens 128 wide with 8-pixel corners and targetSize 48.
     */
    public final void resetConversationPanel() {
        SlingshotScreen.opening = true;
        SlingshotScreen.closing = false;
        SlingshotScreen.opened = false;
        SlingshotScreen.confirmMain = false;
        SlingshotScreen.pendingAction = -1;
        SlingshotScreen.panelWidth = 200;
        SlingshotScreen.targetSize = 110;
        SlingshotScreen.cornerW = 10;
        SlingshotScreen.cornerH = 10;
        SlingshotScreen.baseSize = 100;
        this.setState(0);
    }
    
    /**
     * State 0 starts opening a compact box, 1 marks it open, 2 starts closing and 3 marks the
     * close finished. drawConversationPanel returns this state.
     */
    public final void setState(final int state) {
        this.state = state;
        switch (state) {
            case 0: {
                SlingshotScreen.opening = true;
                SlingshotScreen.closing = false;
                SlingshotScreen.opened = false;
                SlingshotScreen.confirmMain = false;
                SlingshotScreen.pendingAction = -1;
                SlingshotScreen.panelWidth = 128;
                SlingshotScreen.cornerW = 8;
                SlingshotScreen.cornerH = 8;
                // 32 + 2*8 = 48, so the height is capped at 48 + 16 = 64 while panelHeight is
                // larger.
                SlingshotScreen.targetSize = 32 + (SlingshotScreen.cornerH << 1);
                SlingshotScreen.baseSize = 100;
                break;
            }
            case 1: {
                SlingshotScreen.opened = true;
                SlingshotScreen.opening = false;
                break;
            }
            case 2: {
                SlingshotScreen.closing = true;
                SlingshotScreen.opened = false;
                break;
            }
            case 3: {
                SlingshotScreen.closing = false;
                break;
            }
        }
    }
    
    public final int drawConversationPanel(final Graphics graphics, final int left, final int top, final boolean b) {
        final int width = SlingshotScreen.panelWidth;
        int panelHeight;
        if ((panelHeight = SlingshotScreen.panelHeight) > SlingshotScreen.targetSize + (SlingshotScreen.cornerH << 1)) {
            panelHeight = SlingshotScreen.targetSize + (SlingshotScreen.cornerH << 1);
        }
        if (panelHeight < GameCore.fontHeight * 3 + (SlingshotScreen.cornerH << 1)) {
            panelHeight = GameCore.fontHeight * 3 + (SlingshotScreen.cornerH << 1);
        }
        // Animates in quarter steps. With a height of 64 (unless three font lines need more),
        // opening runs 16, 32, 48, 64, 80 and clamps on the fifth frame, calling setState(1).
        // Closing runs down to -16, clamps to 0 and calls setState(3), so callers can watch the
        // returned state for 1 and 3.
        if (SlingshotScreen.opening) {
            SlingshotScreen.opened = false;
            if ((SlingshotScreen.curWidth += width / 4) > width) {
                SlingshotScreen.curWidth = width;
            }
            if ((SlingshotScreen.curHeight += panelHeight / 4) > panelHeight) {
                SlingshotScreen.curHeight = panelHeight;
                this.setState(1);
            }
        }
        else if (SlingshotScreen.closing) {
            SlingshotScreen.opened = false;
            if ((SlingshotScreen.curWidth -= width / 4) < 0) {
                SlingshotScreen.curWidth = 0;
            }
            if ((SlingshotScreen.curHeight -= panelHeight / 4) < 0) {
                SlingshotScreen.curHeight = 0;
                this.setState(3);
            }
        }
        final int x = (128 - SlingshotScreen.curWidth) / 2;
        // Centred horizontally; vertically it is centred within the area below top and raised by 2
        // pixels.
        final int y = (149 - SlingshotScreen.curHeight + top) / 2 - 2;
        final int arcWidth = SlingshotScreen.cornerW << 1;
        final int arcHeight = SlingshotScreen.cornerH << 1;
        // No box is drawn while the height is 20 or less, so the 16-pixel opening frame and the
        // last closing frames show nothing.
        if (SlingshotScreen.curHeight > 20) {
            // Three layered boxes: the outer border, the inset body, and the body again with a 24
            // arc.
            GameScreen.drawRoundBox(graphics, x, y, SlingshotScreen.curWidth - 1, SlingshotScreen.curHeight - 1, arcWidth, arcHeight, 16765740);
            GameScreen.drawRoundBox(graphics, x + SlingshotScreen.cornerW, y + SlingshotScreen.cornerH, SlingshotScreen.curWidth - (SlingshotScreen.cornerW << 1), SlingshotScreen.curHeight - (SlingshotScreen.cornerH << 1), arcWidth, arcHeight, 16514986);
            GameScreen.drawRoundBox(graphics, x + SlingshotScreen.cornerW, y + SlingshotScreen.cornerH, SlingshotScreen.curWidth - (SlingshotScreen.cornerW << 1), SlingshotScreen.curHeight - (SlingshotScreen.cornerH << 1), 24, 24, 16318378);
        }
        if (!SlingshotScreen.opened) {
            return this.state;
        }
        // The blinking pointer near the bottom-right corner is drawn only while the box is fully
        // open.
        drawPointer(graphics, x + SlingshotScreen.curWidth - 15, y + SlingshotScreen.curHeight - 5);
        return this.state;
    }
    
    /**
     * Alternates frame 0 and frame 1 of resource 72 with the parity of blinkCount, and draws image
     * 17 seven pixels above. Both are bottom-centred on (x, y) (anchor 33 = HCENTER|BOTTOM).
     */
    public static void drawPointer(final Graphics graphics, final int x, final int y) {
        ++SlingshotScreen.blinkCount;
        graphics.drawImage(getImage(72, 0 + ((SlingshotScreen.blinkCount % 2 == 0) ? 0 : 1)), x, y, 33);
        graphics.drawImage(getImage(72, 17), x, y - 7, 33);
    }
    
    /**
     * The answer is read on later frames by handleLoseDialog.
     */
    public static void showLoseDialog() {
        DialogHelper.openChoice("\u6e38\u620f\u5931\u8d25\uff01\n\u662f\u5426\u8bfb\u53d6\u8bb0\u5f55\uff1f", "\u662f", "\u5426");
    }
    
    public final void drawWin(final Graphics graphics) {
        GameCore.fillScreen(4970984);
        GameScreen.drawOutlinedText(graphics, "\u80dc\u5229\u8fc7\u5173\uff01", 72, 58, 17, 16711680, 16777215);
        GameScreen.drawRightLabelOutlined("\u7ee7\u7eed", 0, 16777215);
        switch (GameCore.lastKey) {
            case 22: {
                // Only key 22 continues, by asking the world for state 100.
                this.game.world.requestState(100);
                break;
            }
        }
    }
    
    /**
     * Polls the lose question: yes calls loadGame and no calls setStage(5), and each resets the
     * dialog.
     */
    public final void handleLoseDialog(final Graphics graphics) {
        if (!DialogHelper.isClosing()) {
            if (DialogHelper.isYesChosen()) {
                this.game.world.loadGame();
                DialogHelper.reset();
            }
            else if (DialogHelper.isNoChosen()) {
                DialogHelper.reset();
                this.game.world.setStage((byte)5);
            }
        }
    }
    
    /**
     * Resumes play. autoSave is computed before finished is cleared, and a finished game runs
     * script 3 instead of entering a level.
     */
    public final void continueGame() {
        this.game.setFullScreen(true);
        final Player player = GameWorld.getPlayer();
        player.canAct = true;
        GameWorld.bossBeaten = false;
        GameWorld.autoSave = !GameWorld.finished;
        GameWorld.showBossBar = false;
        if (GameWorld.finished) {
            this.game.runScript(3, true);
            GameWorld.finished = false;
        }
        else {
            // The level is advanced before the map pack is read, so the next level's data is
            // loaded. It is entered at that level's first scene plus the current scene offset.
            GameWorld.level = GameWorld.level + 1;
            this.game.world.enterLevel(DataTables.readMapPack(GameWorld.level), DataTables.readFirstScene(GameWorld.level) + GameWorld.scene, 1);
        }
    }
    
    /**
     * Converts a 1-based number to index number-1 in resource 88, so 1 gives image 0.
     */
    public static Image getIcon(final int number) {
        return getImage(88, number - 1);
    }
    
    /**
     * Returns null when DataTables has no resource for id.
     */
    public static Image getImage(final int id, final int index) {
        if (DataTables.getResource(id) != null) {
            return DataTables.getResource(id).getImage(index, (byte)-1);
        }
        return null;
    }
}
