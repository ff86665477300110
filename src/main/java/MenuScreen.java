/*
 * Draws a title menu over a shared background image and handles its key input across four states:
 * main menu, save-slot picker, actions for one slot, and delete confirmation. The navigator holds
 * the current state and is given this screen as its listener; onKeyPressed rebuilds the parallel
 * items and itemKinds vectors for a state code, and both paint and update branch on
 * navigator.currentState. The update method drains queued key events, moves the cursor or acts on
 * the selected row's kind, which can switch scenes, toggle music, delete a slot or change state.
 * The load method must run first, because it fills strings and images and enters state 0.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen with four states driven by a state machine.
 *
 *   State 0  Main menu
 *   State 1  Save-slot picker
 *   State 2  Actions for the selected slot
 *   State 3  Slot deletion confirmation
 */
public final class MenuScreen extends Screen implements InputListener {
    /** First-frame music startup flag. */
    private boolean firstFrame = true;

    /** Items in the current state. */
    public final Vector items = new Vector();

    /** Kinds associated with the current items. */
    public final Vector itemKinds = new Vector();

    /** Selected index. */
    public int cursor;

    /** Blink phase, toggled every 250 ms. */
    private boolean blinkOn;

    /** Time accumulator for the 250 ms blink period. */
    private long blinkTimer;

    /** Slot chosen in the slot picker. */
    public int selected;

    /** Screen to return to through the continue item. */
    private final Screen previous;

    /** State-transition driver. */
    private TimedStateMachine navigator;

    /** Construct the menu and create its state machine. */
    public MenuScreen(GameCanvas gc, Screen gt) {
        super(gc);
        previous = gt;
        // Every state maps to itself by default; index 0 is the forward
        // transition, index 1 the backward one.
        int[][] t = new int[4][2];
        // Each cell starts as its own row index, so any move the table does not set leaves the
        // state unchanged, for example going back from state 0 or forward from state 3.
        for (int i = t.length - 1; i >= 0; i--) for (int j = t[i].length - 1; j >= 0; j--) t[i][j] = i;
        // These six entries link the states in a chain 0-1-2-3 that moves one step forward or back
        // at a time.
        t[0][0] = 1;
        t[1][1] = 0;
        t[1][0] = 2;
        t[2][1] = 1;
        t[2][0] = 3;
        t[3][1] = 2;
        navigator = new TimedStateMachine(t, this);
    }

    /** Load string table 2 and the menu images. */
    public final void load() {
        strings = canvas.loadStrings(2);
        // The background and its Graphics live on the canvas, so they are created only by
        // whichever screen loads first, and that first load also reads progress and writes it
        // back.
        if (canvas.background == null) {
            canvas.background = Image.createImage(360, 208);
            canvas.graphics = canvas.background.getGraphics();
            canvas.loadProgress();
            canvas.saveProgress();
        }
        // readData also sizes the images array from the frame count on first use, and loadImage
        // skips slots that are already cached.
        FrameTable ft = readData();
        loadImage(ft, 6);
        loadImage(ft, 44);
        loadImage(ft, 45);
        loadImage(ft, 4);
        loadImage(ft, 5);
        loadImage(ft, 2);
        loadImage(ft, 3);
        navigator.enter(0);
        loaded = true;
    }

    /** Paint the current state over the background image. */
    public final void paint(Graphics g) {
        // playSong is called on every frame, but startPlayback only on the first frame this screen
        // paints.
        canvas.playSong(0);
        if (firstFrame) {
            firstFrame = false;
            canvas.startPlayback();
        }
        int w = canvas.getWidth(), h = canvas.getHeight();
        g.setColor(0x00000000);
        g.fillRect(0, 0, w, h);
        g.drawImage(images[6], w >> 1, h >> 1, 3);
        int rowH = g.getFont().getHeight() + 3;
        // Subtraction binds tighter than the shift, so this is half of (height minus baseline); a
        // font of height 16 with baseline 13 gives 1.
        int yOfs = g.getFont().getHeight() - g.getFont().getBaselinePosition() >> 1;
        // The menu band sits at four fifths of the screen height, so h = 208 gives y = 166.
        int y = h * 4 / 5;
        if (navigator.currentState == 3) {
            // The confirmation text is wrapped to the screen width less 6, and the dialog height
            // is 4 plus one row per wrapped line; drawDialog returns the y where the body starts,
            // and the early return leaves out the arrow images.
            Vector v = canvas.wrapText(strings[19], w - 6);
            int y2 = 4 + v.size() * rowH;
            int midPy = canvas.drawDialog(g, y2, this, strings[18], 2);
            y = midPy + yOfs;
            int centerX = w >> 1;
            Enumeration e = v.elements();
            while (e.hasMoreElements()) {
                g.drawString(e.nextElement().toString(), centerX, y, 17);
                y += rowH;
            }
            return;
        }
        if (navigator.currentState == 0) {
            g.setColor(0xFFBC7C00);
            g.fillRect(0, y, w, rowH + 2);
            g.setColor(0x00000000);
            g.drawLine(0, y - 1, w, y - 1);
            g.drawLine(0, y + rowH + 2, w, y + rowH + 2);
            g.setColor(0xFFFFF000);
            // Anchor 17 is TOP|HCENTER, so the row is centred horizontally.
            g.drawString(items.elementAt(cursor).toString(), w >> 1, y + 1 + yOfs, 17);
            // Precedence makes this (rowH + 2) >> 1, which moves y to the vertical middle of the
            // band so the arrows line up with it.
            y += rowH + 2 >> 1;
        } else if (navigator.currentState == 1) {
            // The band grows upward by two rows plus 2 pixels to make room for three rows; with
            // rowH = 15 it starts at 134 and is 47 pixels tall.
            y -= (rowH << 1) + 2;
            int rh = rowH * 3 + 2;
            g.setColor(0xFFBC7C00);
            g.fillRect(0, y, w, rh);
            g.setColor(0x00000000);
            g.drawLine(0, y - 1, w, y - 1);
            g.drawLine(0, y + rh, w, y + rh);
            g.setColor(0xFFFFF000);
            g.drawString(strings[22], w >> 1, y + 1 + yOfs, 17);
            y += 1 + rowH;
            Object o;
            // Indices 0 to 3 are slots and are shown with a number, and an unlocked slot also gets
            // a level name looked up from its score; the row after the slots is the back row and
            // has no number.
            if (cursor < canvas.slots.length) {
                if (canvas.slots[cursor].unlocked) {
                    o = (cursor + 1) + "." + strings[6 + canvas.levelForScore(canvas.slots[cursor].score)] + " " + items.elementAt(cursor).toString();
                } else {
                    o = (cursor + 1) + "." + items.elementAt(cursor).toString();
                }
            } else {
                o = items.elementAt(cursor).toString();
            }
            g.drawString(o.toString(), w >> 1, y + yOfs, 17);
            y += rowH + 2 >> 1;
        } else if (navigator.currentState == 2) {
            y -= (rowH << 1) + 2;
            int rh = rowH * 3 + 2;
            g.setColor(0xFFBC7C00);
            g.fillRect(0, y, w, rh);
            g.setColor(0x00000000);
            g.drawLine(0, y - 1, w, y - 1);
            g.drawLine(0, y + rh, w, y + rh);
            g.setColor(0xFFFFF000);
            g.drawString(strings[22], w >> 1, y + 1 + yOfs, 17);
            y += 1 + rowH;
            // In this state the cursor moves over the action rows, so the slot line always shows
            // the slot saved in selected.
            g.drawString("" + (selected + 1) + "." +
                    strings[6 + canvas.levelForScore(canvas.slots[selected].score)] + " " + canvas.slots[selected].name, w >> 1, y + yOfs, 17);
            y += rowH;
            g.drawString(items.elementAt(cursor).toString(), w >> 1, y + yOfs, 17);
            y += rowH + 2 >> 1;
        }
        // Anchors 6 (LEFT|VCENTER) and 10 (RIGHT|VCENTER) centre the arrows on y, 6 pixels in from
        // each edge.
        g.drawImage(images[4], 6, y, 6);
        g.drawImage(images[5], w - 6, y, 10);
    }

    /** Advance the blink timer and process pending key events. */
    public final void update(long dt) {
        // The countdown restarts at 250 rather than carrying over any overshoot.
        blinkTimer -= dt;
        if (blinkTimer <= 0) {
            blinkTimer = 250;
            blinkOn = !blinkOn;
        }
        // Events are pulled until pollKey returns null, and each one acts only when key[0] is 1.
        int[] key = canvas.pollKey();
        while (key != null) {
            // Key code 35 ('#') or -7 steps back to the previous state;
            // 52 ('4') and 54 ('6') move the cursor, 53 ('5') selects.
            if (key[1] == 35 || key[1] == -7) {
                // Backward from state 0 maps to itself in the table, so this key does nothing on
                // the main menu.
                if (key[0] == 1) navigator.transitionTo(1);
            } else if (navigator.currentState == 3) {
                // state 3 = deletion confirmation
                if (key[1] == 53 && key[0] == 1) {
                    // Deleting resets the name to strings[20] and relocks the slot, then saves;
                    // two backward steps go 3 to 2 to 1, back to the picker, and the return stops
                    // polling further events this frame.
                    canvas.slots[selected].name = strings[20];
                    canvas.slots[selected].unlocked = false;
                    canvas.saveProgress();
                    navigator.transitionTo(1);
                    navigator.transitionTo(1);
                    canvas.syncKeys();
                    return;
                }
            } else if (navigator.currentState == 0 || navigator.currentState == 1 || navigator.currentState == 2) {
                if (key[1] == 52 && key[0] == 1) {
                    move(-1, true);
                } else if (key[1] == 54 && key[0] == 1) {
                    move(1, true);
                } else if (key[1] == 53 && key[0] == 1) {
                    // In state 0, kind 0 falls to the final else and moves forward into the slot
                    // picker.
                    int idx1 = getItemKind();
                    if (navigator.currentState == 0) {
                        if (idx1 == 1) {
                            canvas.setScene(new MessageDialog(canvas, 1, 0, 1, 2, this));
                        } else if (idx1 == 5) {
                            canvas.setScene(new LoadingScreen(canvas, new HighScoreScreen(canvas, this)));
                        } else if (idx1 == 2 || idx1 == 3) {
                            canvas.musicOn = !canvas.musicOn;
                            if (!canvas.musicOn) canvas.pausePlayback();
                            else canvas.startPlayback();
                            canvas.saveProgress();
                            // Each toggle swaps the row for its opposite, so music on shows kind 3
                            // with strings[4], and pressing it turns music off and puts kind 2
                            // with strings[3] in the same place.
                            if (idx1 == 2) setItem(cursor, strings[4], 3);
                            else if (idx1 == 3) setItem(cursor, strings[3], 2);
                        } else if (idx1 == 7) {
                            canvas.midlet.destroyApp(true);
                        } else if (idx1 == 6) {
                            // return to the previous screen
                            canvas.pausePlayback();
                            canvas.setScene(new LoadingScreen(canvas, previous));
                        } else {
                            navigator.transitionTo(0);
                        }
                        return;
                    }
                    // Kind 8 is the back row added in both the picker and the action states.
                    if (idx1 == 8) {
                        // back
                        navigator.transitionTo(1);
                        return;
                    }
                    // An unlocked slot falls through to the forward transition into state 2.
                    if (navigator.currentState == 1) {
                        selected = cursor;
                        if (!canvas.slots[selected].unlocked) {
                            canvas.setScene(new NameEntryScreen(canvas, this, strings[23], 6));
                            return;   // the branch does not transitionTo either
                        }
                    } else if (idx1 >= 9) {
                        // state 2: start with the selected slot
                        canvas.pausePlayback();
                        canvas.setScene(new LoadingScreen(canvas, new ItemShopScreen(canvas, canvas.slots[selected])));
                        return;
                    }
                    navigator.transitionTo(0);
                    return;
                }
            }
            key = canvas.pollKey();
        }
    }

    public final void release() {
    }

    /** Rebuild menu items for the main, slot-picker or slot-action state. */
    public final void onKeyPressed(int transitionCode) {
        // The continue row appears only when a previous screen exists, and the music row's kind
        // shows the current musicOn value.
        if (transitionCode == 0) {   // state 0 main menu entry
            clear();
            if (previous != null) addItem(strings[25], 6);
            addItem(strings[1], 0);
            if (canvas.musicOn) addItem(strings[4], 3);
            else addItem(strings[3], 2);
            addItem(strings[24], 5);
            addItem(strings[0], 1);
            addItem(strings[2], 7);
        } else if (transitionCode == 1) {   // state 1 slot-picker entry
            clear();
            // Each slot's kind is its index, so this needs at least four entries in canvas.slots;
            // restoring the cursor from selected puts it back on the last slot chosen.
            for (int i = 0; i < 4; i++) {
                addItem(canvas.slots[i], i);
            }
            addItem(strings[5], 8);
            cursor = selected;
        } else if (transitionCode == 2) {   // state 2 slot-action entry
            clear();
            // clear has set the cursor to 0, so the start row is selected first.
            addItem(strings[21], 9);
            addItem(strings[18], 4);
            addItem(strings[5], 8);
        }
    }

    /** Nothing to do here. */
    public final void onKeyReleased(int transitionCode) {
    }

    /** Append one menu row. */
    public final void addItem(Object text, int kind) {
        // The two vectors stay parallel, so an item and its kind share one index.
        itemKinds.addElement(new Integer(kind));
        items.addElement(text);
    }

    /** Replace one menu row. */
    public final void setItem(int n, Object text, int kind) {
        // n must be an existing index, and the row keeps its position.
        itemKinds.setElementAt(new Integer(kind), n);
        items.setElementAt(text, n);
    }

    /** Remove all rows and reset selection. */
    public final void clear() {
        itemKinds.removeAllElements();
        items.removeAllElements();
        cursor = 0;
    }

    /** Move the cursor, optionally wrapping at both ends. */
    public final void move(int delta, boolean r) {
        // When wrapping, 6 rows with the cursor at 0 and delta -1 give -1 + 6 = 5; this only holds
        // while the size of delta is at most the row count, and without wrapping the cursor is
        // clamped to the ends.
        cursor += delta;
        if (cursor < 0) {
            if (r) cursor += items.size();
            else cursor = 0;
        } else if (cursor >= items.size()) {
            if (r) cursor -= items.size();
            else cursor = items.size() - 1;
        }
    }

    /** Kind of the selected row. */
    public final int getItemKind() {
        // This throws if the list is empty or the cursor is out of range.
        return ((Integer) itemKinds.elementAt(cursor)).intValue();
    }
}
