/*
 * Shop shown before a level. The constructor copies the level's item counts, money, attack and
 * defense into working fields. load must run before paint or update: it fetches the unit types,
 * packs the indexes of priced ones into ownedSlots, and loads strings and images. update polls
 * keys, moves a cursor over a five-wide grid with an exit cell after the items, and spends gold.
 * openGameplay then hands the working values to a LevelScreen. When levelId is 0 an intro page and
 * an info page are shown instead of the shop.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public final class ItemShopScreen extends Screen {

    private final LevelData level;
    private GameState[] items;
    private final int[] itemCounts;
    private int[] ownedSlots;
    private int ownedCount, cursor, gold, attack, defense;

    private boolean showingInfo;

    public ItemShopScreen(GameCanvas screen, LevelData level) {
        super(screen);
        this.level = level;
        // A separate array, so purchases raise these counts without changing level.startItems; it
        // can be shorter than the unit table, which paint checks before showing a count.
        itemCounts = new int[level.startItems.length];
        
        for(int i = 0; i < itemCounts.length; i++) itemCounts[i] = level.startItems[i];

        // The slot's money is what the shop spends.
        gold = level.money;
        attack = level.attack;
        defense = level.defense;
    }

    public final void paint(Graphics g) {
        // m is the line height and k centres text vertically, using half the gap between font
        // height and baseline; anchors 0x14 and 20 are TOP|LEFT and 0x24 is BOTTOM|LEFT in MIDP
        // Graphics.
        int h = canvas.getHeight(), w = canvas.getWidth(), m = g.getFont().getHeight(), k = m - g.getFont().getBaselinePosition() >> 1;
        
        g.drawImage(images[6], 0, 0, 0x14);
        
        if(level.levelId != 0) {
            g.drawImage(images[42], 0, h, 0x24);
            int x = 96, y = h - 135;
            g.setColor(0x00FFFFFF); g.drawString(strings[4], x, y + k, 20);
            g.drawString("$" + Integer.toString(gold), x, y + k + m, 20);
            
            // one extra cell after the owned items holds the exit icon
            for(int i = 0, j = 0, n; i <= ownedSlots.length; i++) {
                // Cell i sits in column i%5 at 15 px steps and row i/5 at 16 px steps; only rows 0
                // and 1 (the first ten cells) get a background and border, with the cursor cell
                // highlighted.
                int cellX = 5 + i % 5 * 15 + 1;
                int cellY = (n = i / 5) * 16 + (h - 135);
                
                if(n < 2) {
                    if(cursor == i) {
                        g.setColor(0x00C4AB36);
                        g.fillRect(cellX, cellY, 15, 15);
                        
                    } else {
                        g.setColor(0x00483D0B);
                        g.fillRect(cellX, cellY, 15, 15);
                    }
                }
                
                // icons are packed into consecutive cells, skipping items that are not for sale
                x = 5 + j % 5 * 15 + 1;
                y = j / 5 * 16 + (h - 135);
                g.setClip(x, y, 15, 15);
                
                if(i == ownedSlots.length) {
                    // The exit icon is the last 15 px of the images[36] strip, shifted left so
                    // that part falls inside the clip.
                    g.drawImage(images[36], x - images[36].getWidth() + 15, y, 0x14);
                    j++;
                    
                } else if(ownedSlots[i] >= 0 && items[ownedSlots[i]].price > 0) {
                    // Each item icon is the 15 px column at item index times 15 in the strip,
                    // exposed through the one-cell clip.
                    g.drawImage(images[36], x - ownedSlots[i] * 15, y, 0x14);
                    j++;
                }
                
                g.setClip(0, 0, w, h);
                if(n < 2) {
                    g.setColor(0);
                    g.drawRect(cellX - 1, cellY, 15, 15);
                }
            }

            x = 5;
            y = h - 97;
            g.setColor(0x00FFFFFF);
            
            // Only cursor values below ownedCount point at an item, because the slots after the
            // packed ones hold -1 and the cursor stops at ownedCount, the exit cell.
            if(cursor < ownedSlots.length && ownedSlots[cursor] >= 0) {
                g.drawString(items[ownedSlots[cursor]].name + " $" + items[ownedSlots[cursor]].price, x, y + k, 0x14);
                
                y += m;
                if(ownedSlots[cursor] < itemCounts.length) {
                    // strings[2] is filled in with the current count for <0> and maxCount for <1>.
                    g.drawString(canvas.replaceAll(canvas.replaceAll(strings[2], "<0>", Integer.toString(itemCounts[ownedSlots[cursor]])), "<1>", Integer.toString(items[ownedSlots[cursor]].maxCount)), x, y + k, 0x14);
                    y += m;
                }
                
                for(Enumeration e = canvas.wrapText(items[ownedSlots[cursor]].description, images[42].getWidth() - 10).elements(); e.hasMoreElements();) {
                    g.drawString(e.nextElement().toString(), x, y + k, 0x14);
                    y += m;
                }

            } else {
                g.drawString(strings[1], x, y + k, 0x14);
            }
            
            g.drawString(strings[3], x, h - 18 + k, 0x14);
            
        } else {
            g.drawImage(images[48], 0, h, 0x24);
            g.setColor(0x00FFFFFF);
            
            int x = 5, y = h - images[48].getHeight() + 30;
            
            if(showingInfo) {
                g.drawImage(images[49], x, y, 0x14);
                x += images[49].getWidth();
                
                int x2 = x, y2 = y, w2 = images[48].getWidth() - 10 - images[49].getWidth(), d = images[49].getHeight();
                
                // Five info strings start at fifths of the images[49] height: a 100 px image puts
                // them at 0, 20, 40, 60 and 80.
                for(int i = 0; i <= 4; i++) {
                    Enumeration e;
                    for(y = y2 + d * i  / 5, e = canvas.wrapText(strings[5 + i], w2).elements(); e.hasMoreElements(); y += m) {
                        g.drawString(e.nextElement().toString(), x2, y + k, 0x14);
                    }
                }
                
            } else {
                for(Enumeration e = canvas.wrapText(strings[10], images[48].getWidth() - 10).elements(); e.hasMoreElements();) {
                    g.drawString(e.nextElement().toString(), x, y + k, 0x14);
                    y += m;
                }
            }
            
            g.drawString(strings[0], 5, h - 18 + k, 0x14);
        }
    }

    public final void update(long elapsed) {
        // Drains the key queue; each pair is read as {state, code}, and every branch acts only
        // when the state is 1.
        for(int[] e = null; (e = canvas.pollKey()) != null;) {
            if(e[1] == -7 && e[0] == 1) {
                // Key -7 leaves for the menu through a LoadingScreen, passing this shop along.
                canvas.setScene(new LoadingScreen(canvas, new MenuScreen(canvas, this)));
                
                return;
            }

            if(level.levelId == 0) {
                if(e[0] == 1) {
                    if(showingInfo) {
                        openGameplay();
                        
                    } else {
                        // The first press switches to the info page and re-enters this screen
                        // through a LoadingScreen; the next press starts the level.
                        showingInfo = true;
                        canvas.setScene(new LoadingScreen(canvas, this));
                    }
                    
                    return;
                }

            } else {
                // Key 0x23 ('#' in MIDP key codes) always starts the level, while 0x35 ('5')
                // starts it only on the exit cell.
                if(e[1] == 0x23 && e[0] == 1 || e[1] == 0x35 && e[0] == 1 && cursor >= ownedCount) {
                    openGameplay();
                    
                    return;
                }
                
                // The cursor runs from 0 to ownedCount inclusive and wraps at both ends under keys
                // '6' and '4'.
                if(e[1] == 0x36 && e[0] == 1) { cursor++; if(cursor > ownedCount)  cursor = 0; }
                else if(e[1] == 0x34 && e[0] == 1) { cursor--; if(cursor < 0) cursor = ownedCount; }
                else if(e[1] == 0x32 && e[0] == 1) { cursor = (cursor - 5 + 10) % 10; if(cursor > ownedCount) cursor = 0; }
                else if(e[1] == 0x38 && e[0] == 1) { cursor = (cursor + 5 + 10) % 10; if(cursor > ownedCount) cursor = 0; }
                else if(e[1] == 0x35 && e[0] == 1) {
                    if(cursor < ownedCount) {
                        GameState s = items[ownedSlots[cursor]];
                        
                        // kind picks what a purchase raises: 0 attack (capped below 50), 1
                        // defense (below 300), -1 item stock up to maxCount. Each buy returns, so one
                        // purchase per update.
                        if(s.price <= gold) {
                            // If gold is short or the cap is reached, nothing changes and the
                            // remaining queued keys are still handled.
                            if(s.kind == 0 && this.attack < 50) { gold -= s.price; attack += s.boost; return; }
                            else if(s.kind == 1 && this.defense < 300) { gold -= s.price; this.defense += s.boost; return; }
                            else if(s.kind == -1 && itemCounts[ownedSlots[cursor]] < s.maxCount) { gold -= s.price; itemCounts[ownedSlots[cursor]]++; return; }
                        }
                    }
                }
            }
        }
    }
    
    private final void openGameplay() {
        // The counts, gold and stats changed in the shop are passed along; the level's own fields
        // are left as they were.
        canvas.setScene(new LevelScreen(canvas, level, itemCounts, gold, this.attack, this.defense));
        canvas.syncKeys();
    }

    public final void load() {
        items = canvas.loadUnitTypes();
        ownedSlots = new int[items.length];
        ownedCount = 0;
        // Prices {0,50,0,20} give ownedSlots {1,3,-1,-1} and ownedCount 2.
        for(int i = 0; i < items.length; i++) {
            ownedSlots[i] = -1;
            if(items[i].price > 0) {
                ownedSlots[ownedCount] = i;
                ownedCount++;
            }
        }

        strings = canvas.loadStrings(4);
        FrameTable o = readData();
        loadImage(o, 6);
        // Only the images the chosen page draws are loaded: the intro background and info picture,
        // or the shop panel and icon strip.
        if(level.levelId == 0) {
            loadImage(o, 48);
            loadImage(o, 49);

        } else {
            loadImage(o, 42);
            loadImage(o, 36);
        }

        // Set last, once everything paint and update read is in place.
        loaded = true;
    }

    public final void release() {

    }
}
