/*
 * A single static modal box drawn over the game. The open methods reset state, lay out text into
 * the shared TextBox and start an opening animation. paint, called once per frame, grows or
 * shrinks the frame by a fifth of its size per call. Once the frame is fully open, paint draws the
 * content for the current mode and reads GameCore.lastKey. Callers poll isFinished, isYesChosen
 * and isNoChosen for the result and call reset to clear them. Because opening and closing advance
 * only inside paint, paint must keep being called until the box is no longer visible.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class DialogHelper
{

    /**
     * Picks paint's content branch and what happens when the close animation ends: mode 4 may
     * reopen with the next page, and every other mode hides the box.
     */
    public static byte     mode;

    private static boolean visible       = false;
    /**
     * opening and closing are the two animation phases. fullyOpen is true only between them, and
     * it gates content drawing and key handling.
     */
    private static boolean opening;
    private static boolean closing      = false;
    private static boolean fullyOpen    = false;
    /**
     * Set when a box closes through its accepted key or its timeout in modes 0, 1 and 4; modes 2
     * and 3 set only yesChosen or noChosen.
     */
    private static boolean finished     = false;
    private static boolean yesChosen    = false;
    private static boolean noChosen     = false;

    /**
     * Current page in items for mode 4; with three items, indexes 0 to 2 are pages and 3 counts as
     * the end.
     */
    private static int     index        = 0;
    /**
     * Raised by each open method and lowered by close.
     */
    private static int     depth        = 0;
    /**
     * Counts content frames in modes 0 and 4. Its parity alternates the cursor image, key handling
     * waits until it exceeds 2, and it is compared against autoCloseTicks.
     */
    private static int     tick         = 0;
    /**
     * Height of the laid-out text plus one extra font line, or two for the choice box; paint
     * clamps the box height to this plus padding.
     */
    private static int     targetHeight;
    private static int     curWidth     = 0;
    private static int     curHeight    = 0;
    private static int     padX         = 7;
    private static int     padY         = 7;
    /**
     * -1 means the box waits for a key. Any other value closes the box once tick reaches it, or
     * when lastKey differs from 268435455.
     */
    private static int     autoCloseTicks;
    /**
     * Decides which key ends a box in modes 0 and 4. 268435454 accepts lastKey 20, 53, 103 or
     * 268435454, and mode 4 also accepts 22. 268435453 accepts 21 or 268435453. 268435455 accepts
     * any lastKey other than itself. Any other value needs an exact match. The message openers set
     * 268435454, and close and reset restore 268435455.
     */
    private static int     pendingKey   = 268435455;
    private static int     backColor;
    private static int     borderColor;
    private static int     screenWidth  = 128;
    private static int     screenHeight = 149;
    private static int     textColor;
    private static int     itemColor;
    private static int     selectedColor;
    /**
     * The highlighted row in mode 2, which wraps around, and the shown number in mode 3, which is
     * clamped to 0 to sizeLimit. clearState does not reset it.
     */
    private static int     selectedIndex;

    private static TextBox textBox      = new TextBox();

    private static boolean busy         = false;

    /**
     * When true, paint skips height clamping and the box uses the full screenHeight.
     */
    private static boolean sizeLocked   = false;
    /**
     * Upper bound for selectedIndex in mode 3.
     */
    private static int     sizeLimit;

    /**
     * Mode 1 draws leftLabel right-aligned at the box's right edge and rightLabel at the left text
     * margin.
     */
    private static String  leftLabel;
    private static String  rightLabel;

    // pages of the anim box (4), entries of the menus (2, 3)
    private static String[] items;

    public static boolean isVisible()
    {
        return visible;
    }

    public static boolean isYesChosen()
    {
        return yesChosen;
    }

    public static boolean isNoChosen()
    {
        return noChosen;
    }

    public static boolean isFinished()
    {
        return finished;
    }

    public static boolean isClosing()
    {
        return closing;
    }

    public static boolean isOpening()
    {
        return opening;
    }

    /**
     * Clears the previous box's results so they can be polled for the next one; visibility and the
     * animation flags are left untouched.
     */
    public static void reset()
    {
        busy = false;
        finished = false;
        pendingKey = 268435455;
        yesChosen = false;
        noChosen = false;
        clearState();
    }

    private static boolean isAtEnd()
    {
        if (index > items.length - 1)
            return true;
        return false;
    }

    /**
     * Moves to the next page and starts the close animation; when that animation ends, paint
     * reopens the box with items[index]. It does nothing once at the end.
     */
    private static void advance()
    {
        if (isAtEnd())
            return;
        index++;
        closing = true;
        fullyOpen = false;
    }

    /**
     * Alternates between two frames of image group 72 by tick parity and draws frame 17 seven
     * pixels higher, both anchored bottom-centre on (x, y).
     */
    private static void drawCursor(Graphics g, int x, int y)
    {
        g.drawImage(SlingshotScreen.getImage(72, 0 + (tick % 2 == 0 ? 0 : 1)), x, y,
                Graphics.BOTTOM | Graphics.HCENTER);
        g.drawImage(SlingshotScreen.getImage(72, 17), x, y - 7, Graphics.BOTTOM
                | Graphics.HCENTER);
    }

    public static void paint(Graphics g)
    {
        if (!visible)
            return;

        int w = screenWidth;
        int h = screenHeight;

        // Unless sizeLocked is set, the height is clamped between three font lines and
        // targetHeight, each plus top and bottom padding. Example: fontHeight 12, padY 10 and
        // targetHeight 48 give min(149, 68) = 68, which is above the floor of 56.
        if (!sizeLocked)
        {
            if (h > targetHeight + (padY << 1))
                h = targetHeight + (padY << 1);
            if (h < GameCore.fontHeight * 3 + (padY << 1))
                h = GameCore.fontHeight * 3 + (padY << 1);
        }

        // Gradual open animation
        if (opening)
        {
            fullyOpen = false;
            // Each frame adds a fifth of the target size. Example: h 68 grows in steps of 13 to
            // 13, 26, 39, 52 and 65, then 78 is clamped to 68 on the sixth frame, which ends
            // opening.
            curWidth += w / 5;
            if (curWidth > w)
                curWidth = w;
            curHeight += h / 5;
            if (curHeight > h)
            {
                curHeight = h;
                fullyOpen = true;
                opening = false;
            }
        }
        // Animation closing progress
        else if (closing)
        {
            fullyOpen = false;
            // Shrinks by the same fifths. Closing ends only when the height goes below zero, and
            // what follows depends on the mode.
            curWidth -= w / 5;
            if (curWidth < 0)
                curWidth = 0;
            curHeight -= h / 5;
            if (curHeight < 0)
            {
                curHeight = 0;
                closing = false;
                switch (mode)
                {
                    case 4:
                        // In mode 4 a finished close hides the box once index is past the last
                        // page. Otherwise it reopens at once with items[index], re-laying out the
                        // text and recomputing targetHeight.
                        if (isAtEnd())
                        {
                            visible = false;
                            break;
                        }
                        if (!isAtEnd())
                        {
                            tick = 0;
                            opening = true;
                            closing = false;
                            fullyOpen = false;
                            visible = true;
                            layoutText(items[index], screenWidth - (padX << 1)
                                    - 6, screenHeight - (padY << 1));
                            targetHeight = textBox.lineCount * GameCore.fontHeight
                                    + GameCore.fontHeight;
                        }
                        break;
                    default:
                        visible = false;
                        break;
                }
            }
        }

        // The frame is centred from its current animated size, so it grows and shrinks about the
        // screen centre.
        final int bx = (screenWidth - curWidth) / 2;
        final int by = (screenHeight - curHeight) / 2;
        SlingshotScreen.getImage(75, 0);
        SlingshotScreen.getImage(75, 1);

        SlingshotScreen.drawFrame(g, backColor, bx, by, curWidth, curHeight,
                borderColor, padX - 2, padY - 2);

        // Nothing below runs until opening has completed, so keys pressed during the animation are
        // not read here.
        if (!fullyOpen)
            return;

        // When the box is taller than the text plus padding, because of the three-line floor or
        // sizeLocked, the text is centred on the screen. Otherwise it starts one padding below the
        // box top.
        final int posY = (targetHeight + (padY << 1) < h) ? (screenHeight - targetHeight) / 2
                : by + padY;
        final int posX = bx + padX + (padX / 2);
        switch (mode)
        {
        // ===== layout of regular dialog =====
            case 0:
                // Single-line text is drawn at x 64 with anchor 17; longer text is drawn at posX
                // anchored top-left.
                textBox.drawMode(textBox.lineCount <= 1 ? 64 : posX,
                        posY + (padY / 2),
                        textBox.lineCount <= 1 ? 17 : Graphics.TOP
                                | Graphics.LEFT, 1, true, true, 0, null);
                drawCursor(g, bx + curWidth - 15, by + curHeight - 5);
                tick++;

                // With autoCloseTicks at -1, keys are ignored until tick exceeds 2, because tick
                // is incremented just above. They are read from the third content frame on.
                if (autoCloseTicks == -1)
                {
                    if (tick > 2)
                        if (pendingKey != 268435455)
                        {
                            if (pendingKey == 268435454)
                            {
                                switch (GameCore.lastKey)
                                {
                                    case 20:
                                    case 53:
                                    case 103:
                                    case 268435454:
                                        finished = true;
                                        close();
                                        break;
                                }
                                // These breaks leave the mode switch and end key handling for this
                                // paint call.
                                break;
                            } else if (pendingKey == 268435453)
                            {
                                switch (GameCore.lastKey)
                                {
                                    case 21:
                                    case 268435453:
                                        close();
                                        finished = true;
                                        break;
                                }
                                break;
                            } else if (GameCore.lastKey == pendingKey)
                            {
                                close();
                                finished = true;
                                break;
                            }
                        } else if (GameCore.lastKey != 268435455)
                        {
                            close();
                            finished = true;
                        }
                } else if (tick >= autoCloseTicks
                        || GameCore.lastKey != 268435455)
                {
                    close();
                    finished = true;
                }
                break;
            // ===== yes/no box =====
            case 1:
                textBox.drawMode(textBox.lineCount <= 1 ? 64 : posX,
                        posY + (padY / 2),
                        textBox.lineCount <= 1 ? 17 : Graphics.TOP
                                | Graphics.LEFT, 1, true, true, 0, null);
                g.setColor(textColor);
                g.drawString(leftLabel, bx + w - padX, by + h
                        - padY - 1, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(rightLabel, posX, by + h - padY - 1,
                        Graphics.BOTTOM | Graphics.LEFT);
                // Choice keys are read on every content frame with no delay: 21 or 9233 picks no,
                // and 22 or 9232 picks yes. Either one sets finished and closes.
                switch (GameCore.lastKey)
                {
                    case 21:
                    case 9233:
                        noChosen = true;
                        finished = true;
                        close();
                        break;
                    case 22:
                    case 9232:
                        yesChosen = true;
                        finished = true;
                        close();
                        break;
                }
                break;
            // ===== vertical menu =====
            case 2:
                // Rows are drawn centred at x 64, one font line apart, with selectedIndex
                // highlighted. 1 or 50 moves up and 6 or 56 moves down, both wrapping around. 20
                // or 53 sets yesChosen and closes without setting finished.
                int lineY = posY + (padY / 2);
                for (int j = 0; j < items.length; j++)
                {
                    g.setColor(j == selectedIndex ? selectedColor : itemColor);
                    g.drawString(items[j], 64, lineY, Graphics.TOP | Graphics.HCENTER);
                    lineY += GameCore.fontHeight;
                }
                switch (GameCore.lastKey)
                {
                    case 1:
                    case 50:
                        selectedIndex--;
                        if (selectedIndex < 0)
                        {
                            selectedIndex = items.length - 1;
                            break;
                        }
                        break;
                    case 6:
                    case 56:
                        selectedIndex++;
                        if (selectedIndex > items.length - 1)
                        {
                            selectedIndex = 0;
                            break;
                        }
                        break;
                    case 20:
                    case 53:
                        yesChosen = true;
                        close();
                }
                break;
            // ===== horizontal menu =====
            case 3:
                // Line-drawn chevrons at x 32 to 36 (pointing left) and 92 to 96 (pointing right)
                // flank selectedIndex, which is drawn above the item rows.
                int vy = posY + (padY / 2) + 8 + 5;
                g.drawLine(36, vy, 36, vy - 6);
                g.drawLine(35, vy, 32, vy - 3);
                g.drawLine(32, vy - 3, 35, vy - 6);
                g.drawLine(92, vy, 92, vy - 6);
                g.drawLine(93, vy, 96, vy - 3);
                g.drawLine(96, vy - 3, 93, vy - 6);
                g.drawString("" + selectedIndex, 64, posY + (padY / 2), Graphics.TOP
                        | Graphics.HCENTER);
                int hy = posY + (padY / 2) + (GameCore.fontHeight + 5);
                for (int j = 0; j < items.length; j++)
                {
                    g.drawString(items[j], 64, hy, Graphics.TOP
                            | Graphics.HCENTER);
                    hy += GameCore.fontHeight;
                }
                // Once GameCore.frameCount exceeds 3, the key is taken from lastKeyCode instead of
                // lastKey. 2 or 52 lowers and 5 or 54 raises selectedIndex, clamped to 0 to
                // sizeLimit. 21 sets noChosen and 22 sets yesChosen, each closing without setting
                // finished.
                switch (GameCore.frameCount > 3 ? GameCore.lastKeyCode : GameCore.lastKey)
                {
                    case 2:
                    case 52:
                        selectedIndex--;
                        if (selectedIndex < 0)
                        {
                            selectedIndex = 0;
                            break;
                        }
                        break;
                    case 5:
                    case 54:
                        selectedIndex++;
                        if (selectedIndex > sizeLimit)
                        {
                            selectedIndex = sizeLimit;
                            break;
                        }
                        break;
                    case 21:
                        noChosen = true;
                        close();
                        break;
                    case 22:
                        yesChosen = true;
                        close();
                        break;
                }
                break;
            // ===== anim box =====
            case 4:
                // Same key rules as mode 0, with 22 added to the default set. Each accepted key
                // calls advance for the next page, and the box closes with finished set only when
                // isAtEnd already holds.
                textBox.drawMode(textBox.lineCount <= 1 ? 64 : posX,
                        posY + (padY / 2),
                        textBox.lineCount <= 1 ? 17 : Graphics.TOP
                                | Graphics.LEFT, 1, true, true, 0, null);
                drawCursor(g, bx + curWidth - 13, by + curHeight - 3);
                tick++;
                if (autoCloseTicks == -1)
                {
                    if (tick > 2)
                    {
                        if (pendingKey != 268435455)
                        {
                            if (pendingKey == 268435454)
                            {
                                switch (GameCore.lastKey)
                                {
                                    case 20:
                                    case 22:
                                    case 53:
                                    case 103:
                                    case 268435454:
                                        if (isAtEnd())
                                        {
                                            finished = true;
                                            close();
                                            break;
                                        }
                                        advance();
                                        break;
                                }
                                break;
                            } else if (pendingKey == 268435453)
                            {
                                switch (GameCore.lastKey)
                                {
                                    case 21:
                                    case 268435453:
                                        if (isAtEnd())
                                        {
                                            finished = true;
                                            close();
                                            break;
                                        }
                                        advance();
                                        break;
                                }
                                break;
                            } else if (GameCore.lastKey == pendingKey)
                            {
                                if (isAtEnd())
                                {
                                    finished = true;
                                    close();
                                    break;
                                }
                                advance();
                                break;
                            }
                        } else if (GameCore.lastKey != 268435455)
                            if (isAtEnd())
                            {
                                finished = true;
                                close();
                            } else
                            {
                                advance();
                            }
                    }
                } else if (tick >= autoCloseTicks
                        || GameCore.lastKey != 268435455)
                    if (isAtEnd())
                    {
                        finished = true;
                        close();
                    } else
                    {
                        advance();
                    }
                break;
        }
    }

    // ===== message dialog (regular dialog) =====
    public static void openFromStream(final DataInputStream data,
            final int autoClose)
    {
        // Mode 0 box with text read from data by TextBox.loadText. With initStyle values the
        // layout area is 128 - 30 - 6 = 92 pixels wide and 149 - 20 = 129 pixels high.
        clearState();
        pendingKey = 268435454;
        finished = false;
        mode = 0;
        depth++;
        tick = 0;
        autoCloseTicks = autoClose;
        opening = true;
        closing = false;
        fullyOpen = false;
        visible = true;

        int maxWidth = (screenWidth - padX * 3 - 6);
        int maxHeight = (screenHeight - (padY << 1));

        textBox.loadText(data);
        textBox.layoutText(maxWidth, maxHeight, "\n", "$", false, false);
        targetHeight = textBox.lineCount * GameCore.fontHeight
                + GameCore.fontHeight;
    }

    /**
     * Same as openFromStream, but the text comes from a String; autoClose -1 waits for a key, and
     * any other value closes after that many content frames.
     */
    public static void openMessage(final String text, final int autoClose)
    {
        clearState();
        pendingKey = 268435454;
        finished = false;
        mode = 0;
        depth++;
        tick = 0;
        autoCloseTicks = autoClose;
        opening = true;
        closing = false;
        fullyOpen = false;
        visible = true;
        layoutText(text, screenWidth - padX * 3 - 6, screenHeight - (padY << 1));

        targetHeight = textBox.lineCount * GameCore.fontHeight
                + GameCore.fontHeight;
    }

    // ===== yes/no dialog =====
    public static void openChoice(final String text, final String left,
            final String right)
    {
        // pendingKey and autoCloseTicks are left as they were, since mode 1 reads its keys
        // directly. The two extra font lines in targetHeight leave room for the labels drawn at
        // the box bottom.
        clearState();
        finished = false;
        mode = 1;
        depth++;
        opening = true;
        closing = false;
        fullyOpen = false;
        visible = true;
        leftLabel = left;
        rightLabel = right;

        layoutText(text, screenWidth - padX * 3 - 6, screenHeight - (padY << 1));

        targetHeight = textBox.lineCount * GameCore.fontHeight
                + (GameCore.fontHeight << 1);
    }

    private static void clearState()
    {
        // close calls this, so index returns to 0 whenever a box closes.
        busy = false;
        index = 0;
    }

    /**
     * Starts the close animation and restores pendingKey; visible is cleared later, in paint, once
     * the height drops below zero.
     */
    private static void close()
    {
        pendingKey = 268435455;
        depth--;
        tick = 0;
        closing = true;
        fullyOpen = false;
        clearState();
    }

    private static void layoutText(final String elements, final int widthLimit,
            final int heightLimit)
    {
        textBox.setText(elements);
        textBox.layoutText(widthLimit, heightLimit, "\n", "$", false, false);
    }

    /**
     * Sets the colours, 10-pixel padding, sizeLimit 100 and a 128 by 149 box. Until it is called,
     * padding is 7 and the colour fields are 0.
     */
    public static void initStyle()
    {
        backColor = 16775064;
        borderColor = 14155565;
        sizeLimit = 100;
        padX = 10;
        padY = 10;

        textBox.defaultColor = 1522947;

        textColor = 0x000000;
        itemColor = 9119749;
        selectedColor = 0xff0000;
        screenWidth = Math.min(128, 128);
        screenHeight = Math.min(149, 149);
        sizeLocked = false;
    }
}
