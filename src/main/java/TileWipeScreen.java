/*
 * Transition that loads the screen held in cellOrder, then covers the display with white 8 by 8
 * cells in random order, a batch per update, and switches to that screen once all cells are drawn.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class TileWipeScreen extends Screen
{

    private final int columns;
	private final int rows;
	private final Screen cellOrder;
	private final short[] shuffledOrder;
	private int revealed;
	private int revealStep;
	private int drawn;

	public TileWipeScreen(GameCanvas game, Screen cellOrder) {		
		super(game);
		this.cellOrder = cellOrder;
		int widthsum = 0;
		// Rounds the size up to a multiple of 8 so partial edge cells are covered: width 241 gives
		// 248, hence 31 columns.
		for(int gameWidth = game.getWidth(); gameWidth > widthsum; widthsum += 8) { }
		columns = widthsum >> 3;
		int heightsum=0;
		for(int gameHeight =game.getHeight(); gameHeight > heightsum; heightsum += 8) { }
		rows = heightsum >> 3;
		short cellAmount = (short)(columns * rows);
		shuffledOrder = new short[cellAmount];
		Random random = new Random();
		for(short curentRow = (short)(cellAmount - 1); curentRow >= 0; curentRow--) {
			shuffledOrder[curentRow] = curentRow;
		}

		// Swaps each slot with one chosen strictly below it, since the remainder lies in 0..row-1
		// after Math.abs.
		for(short row = (short)(shuffledOrder.length - 1); row > 0; row--) {
			int randomNumber = Math.abs(random.nextInt() % row);
			short tempCell = shuffledOrder[row];
			shuffledOrder[row] = shuffledOrder[randomNumber];
			shuffledOrder[randomNumber] = tempCell;
		}

		// Reveals one sixteenth of the height in cells per update: a 240 by 320 screen has 1200
		// cells, revealed 20 at a time over 60 updates.
		revealStep = game.getHeight() >> 4;
		if(revealStep == 0) {
			revealStep = 4;
		}
	}

	public final void load() {
		drawn = 0;
		loaded = true;
	}

	public final void paint(Graphics graphics) {
		if(revealed > 0) {
			graphics.setColor(0xFFFFFF);
			// Only cells added since the last paint are drawn; load resets drawn, so painting
			// starts again from the first cell.
			for(int i = drawn; i < revealed; i++) {
				short row = shuffledOrder[i];
				graphics.fillRect(row % columns << 3, row / columns << 3, 8, 8);
			}
			drawn = revealed;
		}
	}

	public final void update(long time) {
		if(!cellOrder.loaded) {
			startNext();
		} else if(revealed < shuffledOrder.length) {
			revealed += revealStep;
			if(revealed >= shuffledOrder.length) {
				revealed = shuffledOrder.length;
			}
		} else if(cellOrder.loaded) {
			canvas.setScene(cellOrder);
		}
	}

	public void startNext() {
		cellOrder.load();
	}

	public final void release() {
	}
}
