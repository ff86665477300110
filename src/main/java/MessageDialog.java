/*
 * Modal message box drawn centered on screen, with a title panel, a wrapped body panel and a
 * footer panel, all taken from one string group. A key event of type 1 returns to the screen it
 * was opened over.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MessageDialog extends Screen {

    private final Screen target;
    private final int itemIndex;
    private final int labelTop;
    private final int textIndex;
    private final int labelBottom;

    public MessageDialog(GameCanvas game, int itemIndex, int labelTop, int textIndex, int labelBottom, Screen target) {
        super(game);
        this.target = target;
        this.itemIndex = itemIndex;
        this.labelTop = labelTop;
        this.textIndex = textIndex;
        this.labelBottom = labelBottom;
    }

    public final void paint(Graphics graphics) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        int lineHeight = graphics.getFont().getHeight();
        // textOffset is half the distance from the baseline to the bottom of a line, and is added
        // to each top-anchored string.
        int textOffset = (lineHeight - graphics.getFont().getBaselinePosition()) >> 1;
        int boxWidth = width - 4;
        int boxX = ( (width - boxWidth) >> 1);
        Vector lines = canvas.wrapText(strings[textIndex], boxWidth - 4);
        int borderHeight = lineHeight + 2;
        int textHeight = lines.size() * lineHeight + 4;
        // The shift binds last, so the whole remaining height is halved. With height 320, line
        // height 16 and three lines, borderHeight is 18, textHeight 52 and boxY (320 - 18 - 18 -
        // 52 - 4) / 2 = 114, which gives textY 134 and bottomY 187.
        int boxY = height - borderHeight - borderHeight - textHeight - 4 >> 1;
        int bottomY = boxY + borderHeight + textHeight + 3;
        int textY = boxY + borderHeight + 2;
        graphics.setColor(-4424704);
        graphics.fillRect(boxX + 1, textY, boxWidth - 2, textHeight);
        graphics.setColor(-4424704);
        graphics.fillRect(boxX + 1, boxY + 1, boxWidth - 2, borderHeight);
        graphics.fillRect(boxX + 1, bottomY, boxWidth - 2, borderHeight);
        graphics.setColor(-11191285);
        graphics.drawRect(boxX, boxY, boxWidth - 1, lineHeight + 3);
        graphics.drawRect(boxX, textY - 1, boxWidth - 1, textHeight + 1);
        graphics.drawRect(boxX, bottomY - 1, boxWidth - 1, borderHeight + 1);
        int centerX = boxX + (boxWidth >> 1);
        graphics.setColor(-4096);
        graphics.drawString(strings[labelTop], centerX, boxY + textOffset + 1, 17);
        graphics.drawString(strings[labelBottom], centerX, bottomY + textOffset, 17);
        int lineY = textY + 1;
        for (Enumeration enumeration = lines.elements(); enumeration.hasMoreElements(); lineY += lineHeight) {
            graphics.drawString(enumeration.nextElement().toString(), centerX, lineY + textOffset, 17);
        }

    }

    public final void update(long elapsed) {
        int[] input = canvas.pollKey();
        // Only an event whose first value is 1 closes the dialog; any other event, or null, leaves
        // it open.
        if (input != null && input[0] == 1) {
            canvas.setScene(target);
        }
    }

    public final void load() {
        // Loads the string group itemIndex; labelTop, textIndex and labelBottom index into it.
        strings = canvas.loadStrings(itemIndex);
        loaded = true;
    }

    public final void release() {
    }
}
