/*
 * Dialog for typing a save slot name. Up and down cycle the letter at the cursor, and left and
 * right move the cursor. Confirming writes fresh starting progress into the slot selected on the
 * parent, which must then be a MenuScreen, saves, and returns to the parent. load borrows images
 * from the parent, so the parent must already have loaded them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NameEntryScreen extends Screen {

    private final Screen parent;
    private final int maxLength, boxWidth;
    private char[] chars;
    private int cursorPos;
    private boolean cursorVisible;
    private long nextTime;
    private final String prompt;

    public NameEntryScreen(GameCanvas c, Screen parent, String prompt, int maxLength) {
        super(c);
        this.parent = parent;
        this.prompt = prompt;
        this.maxLength = maxLength;
        // Each character cell is 8 px wide.
        boxWidth = maxLength * 8;

        // A space marks an empty position.
        chars = new char[maxLength];
        for(int i = 0; i < maxLength; i++) chars[i] = ' ';
    }

    public final void paint(Graphics g) {
        int h = g.getFont().getHeight() + 3, w = 4;
        Image arrowUp = images[2],
                arrowDown = images[3];
        
        // The dialog is sized for the text box plus an arrow image above and below it, and its
        // returned value is used as the top y of the content.
        int y = canvas.drawDialog(g, h + 6 + (arrowUp.getHeight() << 1), this, prompt, 32);
        int k = canvas.getWidth();
        int f = g.getFont().getHeight() - g.getFont().getBaselinePosition() >> 1;
        // Centres the box and offsets the arrows by cell. For a 176 px screen and 10 characters,
        // (176-80-4)>>1 is 46, so cursorPos 2 puts the arrows at 63.
        int x = (k - boxWidth - w >> 1) + (1 + cursorPos * 8);

        // The arrows blink, because update flips cursorVisible every 250 ms.
        if(cursorVisible) {
            g.drawImage(arrowUp, x, y, 0x14);
            g.drawImage(arrowDown, x, y + arrowUp.getHeight() + h + w, 0x14);
        }

        y += arrowUp.getHeight();
        x = k - boxWidth - w >> 1;

        g.setColor(0x00553C0B);
        g.drawRect(x - 1, y - 1, boxWidth + 4 + 1, h + w - 1);
        g.setColor(0x00FFFFFF);
        g.fillRect(x, y, boxWidth + 4, h + w - 2);
        g.setColor(0);
        x += 5;
        y += f + 1;

        // Anchor 0x11 (TOP|HCENTER) draws each character at a fixed x step of 8 px.
        for(int i = 0; i < maxLength; i++, x += 8) g.drawChar(chars[i], x, y, 0x11);
    }

    public final void update(long i) {
        if(nextTime <= System.currentTimeMillis()) {
            nextTime = System.currentTimeMillis() + 250L;
            cursorVisible = !cursorVisible;
        }

        for(int[] e = null; (e = canvas.pollKey()) != null;) {
            if(e[1] == 0x34 && e[0] == 1) {
                if(cursorPos > 0) cursorPos--;

            } else if(e[1] == 0x36 && e[0] == 1) {
                // Moving right stops at the last position and also while the current character is
                // a space.
                if(cursorPos + 1 < maxLength && chars[cursorPos] != ' ') cursorPos++;

            } else if(e[1] == 0x32 && e[0] == 1) {
                // Up cycles space, then A to Z, then a to z, then back to space.
                if(chars[cursorPos] == ' ')
                    chars[cursorPos] = 65;
                else if((chars[cursorPos] >= 'A' && chars[cursorPos] < 'Z') || (chars[cursorPos] >= 'a' && chars[cursorPos] < 'z'))
                    chars[cursorPos]++;
                else if(chars[cursorPos] == 'Z')
                    chars[cursorPos] = 'a';
                else if(chars[cursorPos] == 'z') chars[cursorPos] = ' ';

            } else if(e[1] == 0x38 && e[0] == 1) {
                // Down runs the same cycle in reverse: space, then z down to a, then Z down to A,
                // then back to space.
                if(chars[cursorPos] == ' ')
                    chars[cursorPos] = 'z';
                else if((chars[cursorPos] > 'A' && chars[cursorPos] <= 'Z') || (chars[cursorPos] > 'a' && chars[cursorPos] <= 'z'))
                    chars[cursorPos]--;
                else if(chars[cursorPos] == 'A')
                    chars[cursorPos] = ' ';
                else if(chars[cursorPos] == 'a') chars[cursorPos] = 'Z';

            } else if(e[1] == 0x35 && e[0] == 1) {
                // Confirming needs more than one position or a non-space first character. The name
                // is positions 0 through the cursor, so "ABC" with the cursor on B saves "AB".
                if(cursorPos > 0 || chars[cursorPos] != ' ') {
                    MenuScreen menu = (MenuScreen)parent;

                    String s = "";
                    for(int k = 0; k <= cursorPos; k++) s += chars[k];

                    // Every new slot starts from the same fixed money, stats and level 0.
                    canvas.slots[menu.selected].name = s;
                    canvas.slots[menu.selected].money = 400;
                    canvas.slots[menu.selected].score = 0;
                    canvas.slots[menu.selected].attack = 30;
                    canvas.slots[menu.selected].defense = 150;
                    canvas.slots[menu.selected].levelId = 0;
                    GameState[] items = canvas.loadUnitTypes();
                    int k = 0;
                    
                    while(items[k].kind == -1 || items[k].kind == -2 || items[k].kind == -3) k++;

                    int[] l = new int[k];
                    l[0] = 10;
                    canvas.slots[menu.selected].startItems = l;
                    canvas.slots[menu.selected].unlocked = true;
                    // The post-increment hands each new slot a different key from canvas.version.
                    canvas.slots[menu.selected].scoreKey = canvas.version++;
                    canvas.saveProgress();
                    
                    canvas.setScene(parent);
                    
                    return;
                }

            } else if(((e[1] == 0x23) || (e[1] == -7)) && e[0] == 1) {
                canvas.setScene(parent);
                
                return;
            }
        }
    }

    public final void load() {
        // The array needs the highest borrowed index, 45, plus one, so slots 2, 3, 44 and 45
        // exist.
        int k = 45;
        if(44 > k) k = 44;
        if(2 > k) k = 2;
        if(3 > k) k = 3;
        images = new Image[k + 1];

        images[44] = parent.images[44];
        images[45] = parent.images[45];
        images[2] = parent.images[2];
        images[3] = parent.images[3];

        loaded = true;
    }

    public void release() {

    }
}
