/*
 * Runs one level of play. load builds the Level, images, trig tables, strings and two transition
 * tables, and update and paint depend on all of them. update advances the world one step at a
 * time, moves the shared sprites and resolves hits, and awards score and money from changes in the
 * level's cell states. It also passes turns between the player's startCell and AI-driven cells,
 * then consumes queued key events. The state machine's currentState picks both input handling and
 * overlay: 0 play, 1 weapon panel, 2 camera panning, 3 jump steering, 4 message box and 5 a
 * two-line prompt that pauses the world.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LevelScreen extends Screen {
    /**
     * Holds the level's actors followed by its cells, all treated as Curve objects; update moves
     * them, while allSpritesStopped and repelSprites scan them.
     */
    public final Vector sprites = new Vector();
    public Level level;
    private final LevelData session;
    /**
     * Item counts, money, attack and defense from the previous screen; they feed the Level built
     * in load and are passed on to session.selectLevel when the level is won.
     */
    private int[] itemCounts;
    private int money;
    private int defense;
    private int attack;
    /**
     * Starts at canvas.scoreValues[0] and rises with the player's score through addReward; the HUD
     * shows it.
     */
    private int bestScore;
    /**
     * Created at the end of load; its currentState selects the active input branch and overlay.
     */
    private TimedStateMachine state;
    /**
     * Highlighted weapon-panel slot from 0 to ammo.length, where the value ammo.length is the
     * extra slot that calls reset instead of selectWeapon.
     */
    private int menuCursor;
    public int cameraX;
    public int cameraY;
    /**
     * Camera pan speed set by keys in state 2 and added to the camera once per update.
     */
    private int velX;
    private int velY;
    /**
     * Table built by buildNeighbors and given to every AiController.
     */
    private int[][] transitions;
    /**
     * Drives the non-player cell whose turn it is; null during the player's turn.
     */
    private AiController animator;
    /**
     * Texts shown one at a time in state 4; the first element is both the one painted and the one
     * removed when dismissed.
     */
    private final Vector messages = new Vector();
    /**
     * Per-entry cell states recorded while everything was at rest; compared during effects to
     * count which entries changed.
     */
    private int[] lastCounts;
    /**
     * Sum of cell states at the previous turn change; starting at -1 makes the first difference
     * negative, so the first check gives no drop reward.
     */
    private int lastTotal = -1;
    /**
     * Set once the player has died or the level is complete; it blocks further rewards and turn
     * changes and decides where dismissing the last message leads.
     */
    private boolean finished;

    public LevelScreen(GameCanvas canvas, LevelData session, int[] itemCounts, int money, int attack, int defense) {
        super(canvas);
        this.session = session;
        this.bestScore = this.canvas.scoreValues[0];
        this.itemCounts = itemCounts;
        this.money = money;
        this.defense = defense;
        this.attack = attack;
    }

    public final void paint(Graphics graphics) {
        int width = this.canvas.getWidth();
        int height = this.canvas.getHeight();
        int fontHeight = graphics.getFont().getHeight();
        // Half the font's descent, added to each text y so top-anchored strings sit a little
        // lower; a height of 16 with baseline 12 gives 2.
        final int textOffset = (fontHeight - graphics.getFont().getBaselinePosition()) >> 1;
        // Clamped first so the background and level are offset by a camera position inside the
        // level bounds.
        this.clampCamera();
        graphics.drawImage(this.canvas.background, -this.cameraX, -this.cameraY, 20);
        this.level.drawAll(-this.cameraX, -this.cameraY, width, height, graphics, images);
        // Restores a full-screen clip before the overlays are drawn.
        graphics.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        // The HUD bar appears only in states 0 and 1 on the player's own turn, while the startCell
        // aims with aim speed 0, so it hides while the aim is moving.
        if ((this.state.currentState == 0 || this.state.currentState == 1) && this.level.activeCell == this.level.startCell && this.level.startCell.isAiming() && this.level.startCell.aimSpeed == 0) {
            graphics.drawImage(images[41], 0, 0, 20);
            graphics.setColor(16777215);
            graphics.drawString(this.strings[13 + this.canvas.levelForScore(this.level.startCell.score)], 3, 3 + textOffset, 20);
            graphics.drawString(Integer.toString(this.bestScore), 117, 3 + textOffset, 24);
            graphics.drawString(this.strings[8], 144, 3 + textOffset, 20);
            graphics.drawString(Integer.toString(this.session.levelId + 1), 170, 3 + textOffset, 24);
            graphics.drawString((new StringBuffer()).append(this.level.startCell.getHealth()).append("/").append(this.level.startCell.maxHealth).toString(), 60, 20 + textOffset, 24);
            graphics.drawString(Integer.toString(this.level.startCell.armor), 92, 20 + textOffset, 24);
            graphics.drawString(Integer.toString(this.level.startCell.money), 133, 20 + textOffset, 24);
            // Remaining reloads are 6 minus reloadCount; with reloadCount 2 the text reads T-4.
            graphics.drawString((new StringBuffer()).append("T-").append(6 - this.level.startCell.reloadCount).toString(), 155, 20 + textOffset, 20);
            graphics.drawImage(images[39], 0, height, 36);
            graphics.drawImage(images[40], width, height, 40);
        }

        // State 2 draws one image at the middle of each screen edge as the panning indicator and
        // no other overlay.
        if (this.state.currentState == 2) {
            int halfWidth = width >> 1;
            int halfHeight = height >> 1;
            graphics.drawImage(images[0], 0, halfHeight, 6);
            graphics.drawImage(images[1], width, halfHeight, 10);
            graphics.drawImage(images[2], halfWidth, 0, 17);
            graphics.drawImage(images[3], halfWidth, height, 33);
        } else {
            if (this.state.currentState == 1) {
                // The panel stacks a label row, a 32-pixel icon band holding two 16-pixel rows and
                // an ammo row, and it sits just above the image drawn at the bottom-left.
                int panelHeight = 32 + (fontHeight + 2 << 1);
                int panelX = 0;
                int panelY = height - panelHeight - images[39].getHeight();
                int slotCount = this.level.startCell.ammo.length + 1;
                graphics.setColor(-9149414);
                // Columns are half the slots rounded up so the icons fit in two rows; 5 weapons
                // give 6 slots, 3 columns and a 45-pixel panel.
                int columns = (slotCount >> 1) + slotCount % 2;
                int panelWidth = 15 * columns;
                graphics.fillRect(panelX, panelY, panelWidth, fontHeight + 2);
                graphics.setColor(-16777216);
                graphics.drawRect(panelX, panelY, panelWidth, fontHeight + 2);
                graphics.setColor(-1);
                String label = this.strings[25];
                // The label is the highlighted weapon's name, or strings[25] when the cursor is on
                // the extra last slot.
                if (this.menuCursor < this.level.startCell.ammo.length) {
                    label = this.level.startCell.weapons[this.menuCursor].name;
                }

                graphics.drawString(label, 2, panelY + textOffset, 20);
                int rowY = panelY + (fontHeight + 2);
                graphics.setColor(-12042997);
                graphics.fillRect(panelX, rowY, panelWidth, 32);
                graphics.setColor(-16777216);
                graphics.drawRect(panelX, rowY, panelWidth, 32);

                for (int slot = 0; slot <= this.level.startCell.ammo.length; ++slot) {
                    int row = slot / columns;
                    int slotX = panelX + slot % columns * 15 + 1;
                    int slotY = row * 16 + rowY;
                    // Clipping to the 15-pixel cell lets the strip image be shifted left so that
                    // only one icon shows.
                    graphics.setClip(slotX, slotY, 15, 15);
                    if (slot == this.menuCursor) {
                        graphics.setColor(-3888330);
                        graphics.fillRect(slotX, slotY, 15, 15);
                    }

                    // Icons sit side by side in one strip image; the last slot uses its final cell.
                    if (slot == this.level.startCell.ammo.length) {
                        graphics.drawImage(images[36], slotX - images[36].getWidth() + 15, slotY, 20);
                    } else {
                        graphics.drawImage(images[36], slotX - slot * 15, slotY, 20);
                    }

                    graphics.setClip(0, 0, width, height);
                    graphics.setColor(0);
                    graphics.drawRect(slotX - 1, slotY, 15, 15);
                }

                rowY += 32;
                graphics.setColor(-9149414);
                graphics.fillRect(panelX, rowY, panelWidth, fontHeight + 2);
                graphics.setColor(-16777216);
                graphics.drawRect(panelX, rowY, panelWidth, fontHeight + 2);
                // The ammo row stays empty for the extra slot.
                if (this.menuCursor < this.level.startCell.ammo.length) {
                    graphics.setColor(-1);
                    graphics.drawString((new StringBuffer()).append(" x ").append(this.level.startCell.ammo[this.menuCursor]).toString(), 2, rowY + textOffset, 20);
                }

                // Returning here makes the panel the only overlay in state 1.
                return;
            }

            if (this.state.currentState == 4) {
                // Only the first queued message is shown, wrapped to 30 pixels less than the
                // screen width; the box takes the widest wrapped line.
                Vector lines = this.canvas.wrapText(this.messages.firstElement().toString(), width - 30);
                int boxHeight = lines.size() * fontHeight;
                int boxWidth = 0;
                Enumeration lineIter = lines.elements();

                while (lineIter.hasMoreElements()) {
                    int lineWidth = graphics.getFont().stringWidth(lineIter.nextElement().toString());
                    if (lineWidth > boxWidth) {
                        boxWidth = lineWidth;
                    }
                }

                // Subtraction binds before the shift, so this centres the box: width 176 and a
                // widest line of 100 give x 38.
                int boxX = width - boxWidth >> 1;
                int lineY = height - boxHeight >> 1;
                graphics.setColor(-14723918);
                graphics.fillRect(boxX - 2, lineY - 2, boxWidth + 4, boxHeight + 4);
                graphics.setColor(-1);
                graphics.drawRect(boxX - 2, lineY - 2, boxWidth + 4, boxHeight + 4);
                graphics.setColor(-1);
                lineIter = lines.elements();

                while (lineIter.hasMoreElements()) {
                    graphics.drawString(lineIter.nextElement().toString(), boxX, lineY + textOffset, 20);
                    lineY += fontHeight;
                }

                return;
            }

            if (this.state.currentState == 5) {
                int firstWidth = graphics.getFont().stringWidth(this.strings[1]);
                int secondWidth = graphics.getFont().stringWidth(this.strings[0]);
                int boxWidth = firstWidth;
                if (secondWidth > firstWidth) {
                    boxWidth = secondWidth;
                }

                // The box is 8 pixels wider than the wider of the two strings and two lines plus 8
                // tall, centred on screen, and both strings are centred on the screen's middle
                // column.
                int boxX = width - boxWidth - 8 >> 1;
                int boxHeight = (fontHeight << 1) + 8;
                int boxY = height - boxHeight >> 1;
                graphics.setColor(-14723918);
                graphics.fillRect(boxX, boxY, boxWidth + 8, boxHeight);
                graphics.setColor(-1);
                graphics.drawRect(boxX, boxY, boxWidth + 8, boxHeight);
                int centerX = width >> 1;
                boxY += 4;
                graphics.setColor(-1);
                graphics.drawString(this.strings[1], centerX, boxY + textOffset, 17);
                graphics.drawString(this.strings[0], centerX, boxY + fontHeight + textOffset, 17);
            }
        }
    }

    /**
     * Centres the view on activeProjectile when there is one, or in state 3 on its jump target, so
     * state 3 expects a Tank there. It then clamps the view inside levelWidth by levelHeight.
     * Example: level width 400, screen width 176 and a projectile at x 380 give 292, which is
     * clamped to 400 - 176 = 224. With no projectile outside state 3, the camera keeps the
     * position that panning moves.
     */
    public final void clampCamera() {
        int width = this.canvas.getWidth();
        int height = this.canvas.getHeight();
        if (this.level.activeProjectile != null) {
            this.cameraX = this.level.activeProjectile.getX() - (width >> 1);
            this.cameraY = this.level.activeProjectile.getY() - (height >> 1);
        }

        if (this.state.currentState == 3) {
            this.cameraX = ((Tank) this.level.activeProjectile).jumpX - (width >> 1);
            this.cameraY = ((Tank) this.level.activeProjectile).jumpY - (height >> 1);
        }

        if (this.cameraX < 0) {
            this.cameraX = 0;
        } else if (this.cameraX + width > this.level.levelWidth) {
            this.cameraX = this.level.levelWidth - width;
        }

        if (this.cameraY < 0) {
            this.cameraY = 0;
        } else if (this.cameraY + height > this.level.levelHeight) {
            this.cameraY = this.level.levelHeight - height;
        }
    }

    public final void update(long elapsed) {
        // Level music is requested each frame while play continues; song 2 is started separately
        // when the player dies.
        if (!this.level.isComplete() && !this.level.startCell.isDead()) {
            this.canvas.playSong(1);
        }

        // In state 5 the world is frozen and only the key loop below runs.
        if (this.state.currentState != 5) {
            // The world advances by one fixed step per call.
            this.cameraX = this.cameraX + this.velX;
            this.cameraY = this.cameraY + this.velY;
            this.level.update(1L);
            long step = 1L;
            Enumeration spriteIter = this.sprites.elements();

            while (spriteIter.hasMoreElements()) {
                Curve sprite = (Curve) spriteIter.nextElement();
                // Stopped sprites are skipped, so only moving ones are tested for hits.
                if (!sprite.isStopped()) {
                    int oldX = sprite.getX();
                    int oldY = sprite.getY();
                    sprite.move(step);
                    // hitPoint is handed to findHit with the segment from the old to the new
                    // position, then read as the contact point for both bounce and onHit.
                    int[] hitPoint = new int[]{0, 0};
                    Curve target = sprite.findHit(oldX, oldY, sprite.getX(), sprite.getY(), hitPoint);
                    if (target != null) {
                        sprite.bounce(target, hitPoint[0], hitPoint[1]);
                        target.onHit(sprite, hitPoint[0], hitPoint[1]);
                    }

                    // Removal happens only past the right or bottom edge of the level.
                    if (sprite.getX() > this.level.levelWidth || sprite.getY() > this.level.levelHeight) {
                        sprite.remove();
                    }
                }
            }

            // While effects run on the player's turn, each cell-state entry that differs from
            // lastCounts counts as a change and is recorded, and an entry reaching 0 or below also
            // earns 50. Example: three changes, one of them to zero, give 50 plus the tier bonus
            // of 40, so 90 in all.
            if (!this.finished && this.level.activeCell == this.level.startCell && this.level.effects.size() > 0) {
                int[] cellStates = this.level.getCellStates();
                int total = 0;
                if (cellStates != null) {
                    int changed = 0;

                    for (int i = 0; i < cellStates.length; ++i) {
                        total += cellStates[i];
                        if (this.lastCounts[i] != cellStates[i]) {
                            if (cellStates[i] <= 0) {
                                this.addReward(50);
                            }

                            this.lastCounts[i] = cellStates[i];
                            ++changed;
                        }
                    }

                    // The tiers go by changes in one step: 2 gives 20, 3 gives 40, 4 gives 80 and
                    // more than 4 gives 120, with the amount appended to the message text.
                    if (changed > 4) {
                        this.pushTimedMessage(5, 120);
                        this.addReward(120);
                    } else if (changed == 4) {
                        this.pushTimedMessage(4, 80);
                        this.addReward(80);
                    } else if (changed == 3) {
                        this.pushTimedMessage(3, 40);
                        this.addReward(40);
                    } else if (changed == 2) {
                        this.pushTimedMessage(2, 20);
                        this.addReward(20);
                    }
                }
            }

            // The AI controller acts once per step during a non-player turn.
            if (this.animator != null) {
                this.animator.think();
            }

            // Turn bookkeeping waits until every sprite is still, no effects remain and no message
            // box is open.
            if (!this.finished && this.allSpritesStopped() && this.level.effects.size() == 0 && this.state.currentState != 4) {
                int total = 0;
                int[] cellStates = this.level.getCellStates();
                if (cellStates != null) {
                    // Snapshot taken at rest; the effect check above compares against it.
                    this.lastCounts = new int[cellStates.length];

                    for (int i = 0; i < cellStates.length; ++i) {
                        total += cellStates[i];
                        this.lastCounts[i] = cellStates[i];
                    }
                }

                // Death is tested before completion, so a level that completes as the player dies
                // counts as a loss; either outcome sets finished and queues the closing message.
                if (this.level.startCell.isDead()) {
                    this.pushMessage(7);
                    this.canvas.playSong(2);
                    this.canvas.startPlayback();
                    this.finished = true;
                } else if (this.level.isComplete() && (this.level.startCell.isIdle() || this.level.startCell.isAiming())) {
                    this.pushMessage(6);
                    this.finished = true;
                } else {
                    // Drop rewards and the turn change wait until the active cell is idle or dead.
                    if (this.level.activeCell.isIdle() || this.level.activeCell.isDead()) {
                        if (this.level.activeCell == this.level.startCell) {
                            // The drop since the last turn change is tested from the largest tier
                            // down: lastTotal 500 and total 380 give 120, which reaches the 100
                            // tier and awards 40.
                            if (this.lastTotal - total >= 200) {
                                this.pushTimedMessage(12, 120);
                                this.addReward(120);
                            } else if (this.lastTotal - total >= 140) {
                                this.pushTimedMessage(11, 80);
                                this.addReward(80);
                            } else if (this.lastTotal - total >= 100) {
                                this.pushTimedMessage(10, 40);
                                this.addReward(40);
                            } else if (this.lastTotal - total >= 60) {
                                this.pushTimedMessage(9, 20);
                                this.addReward(20);
                            }
                        }

                        // Hands the turn to the next cell, refreshes its status and points the
                        // camera at it; a non-player cell gets a new AiController sharing this
                        // screen's state machine and the buildNeighbors table.
                        if (!this.finished && this.state.currentState != 4 && this.state.currentState != 5 && !this.level.isComplete() && !this.level.startCell.isDead()) {
                            Tank next = this.level.nextActiveCell();
                            this.canvas.syncKeys();
                            next.updateStatus();
                            this.level.activeProjectile = next;
                            if (next == this.level.startCell) {
                                this.animator = null;
                            } else {
                                this.animator = new AiController(next, this.state, this.transitions, this);
                            }
                        }

                        // Set whenever the active cell is idle or dead, so the next drop is
                        // measured from here.
                        this.lastTotal = total;
                    }
                }
            }
        }

        // Drains queued key events; input[1] is the key code, and input[0] of 0 starts a movement
        // while other values stop it, so the pair acts as press and release. Branches that change
        // state call syncKeys and return, which ends input handling for this frame.
        for (int[] input = this.canvas.pollKey(); input != null; input = this.canvas.pollKey()) {
            // Any release in state 5 leaves the prompt through transitionTo(4).
            if (this.state.currentState == 5 && input[0] == 1) {
                this.state.transitionTo(4);
                this.canvas.syncKeys();
                return;
            }

            // A release in state 4 dismisses the front message; only an empty queue lets the
            // screen leave the level or resume play.
            if (this.state.currentState == 4 && input[0] == 1) {
                this.messages.removeElement(this.messages.firstElement());
                if (this.messages.size() == 0) {
                    // A finished level with a dead player goes back to the item shop. A won level
                    // records the score and moves on through selectLevel, with a false result
                    // leading to the splash screen, and progress is saved in both cases.
                    if (this.finished && this.level.startCell.isDead()) {
                        this.canvas.setScene(new LoadingScreen(this.canvas, new ItemShopScreen(this.canvas, this.session)));
                    } else if (this.finished && this.level.isComplete() && (this.level.startCell.isIdle() || this.level.startCell.isAiming())) {
                        this.canvas.addScore(this.canvas, this.session.name, this.level.startCell.score, this.session.scoreKey);
                        if (this.session.selectLevel(this.session.levelId + 1, this.itemCounts, this.defense, this.attack, this.level.startCell.money, this.level.startCell.score)) {
                            this.canvas.setScene(new LoadingScreen(this.canvas, new ItemShopScreen(this.canvas, this.session)));
                        } else {
                            this.canvas.setScene(new LoadingScreen(this.canvas, new SplashScreen(this.canvas)));
                        }

                        this.canvas.saveProgress();
                    } else {
                        this.state.transitionTo(3);
                    }
                }

                this.canvas.syncKeys();
                return;
            }

            // Releasing key code -7 outside states 4 and 5 opens the menu screen through a
            // LoadingScreen and hands it this screen.
            if (input[1] == -7 && input[0] == 1) {
                this.canvas.setScene(new LoadingScreen(this.canvas, new MenuScreen(this.canvas, this)));
                return;
            }

            // State 3 steers the jump target at 4 per step while keys are held and stops an axis
            // on release; releasing 53 lands the grapple, calls transitionTo(2) and points the
            // camera back at the player.
            if (this.state.currentState == 3) {
                if (input[0] == 0) {
                    if (input[1] == 50) {
                        this.level.startCell.jumpVelY = -4;
                    } else if (input[1] == 52) {
                        this.level.startCell.jumpVelX = -4;
                    } else if (input[1] == 54) {
                        this.level.startCell.jumpVelX = 4;
                    } else if (input[1] == 56) {
                        this.level.startCell.jumpVelY = 4;
                    }
                } else {
                    if (input[1] != 50 && input[1] != 56) {
                        if (input[1] == 52 || input[1] == 54) {
                            this.level.startCell.jumpVelX = 0;
                            continue;
                        }
                        if (input[1] == 53) {
                            this.level.startCell.landGrapple();
                            this.state.transitionTo(2);
                            this.level.activeProjectile = this.level.startCell;
                            this.canvas.syncKeys();
                            return;
                        }
                    } else {
                        this.level.startCell.jumpVelY = 0;
                    }
                }
            } else if (this.level.activeCell == this.level.startCell) {
                // The remaining controls apply only on the player's turn. After releasing 42, the
                // branch reads the state just reached: state 1 starts the cursor on the current
                // weapon, and otherwise the highlighted slot is applied, with the extra slot
                // calling reset.
                if (input[1] == 42 && input[0] == 1) {
                    this.state.transitionTo(0);
                    if (this.state.currentState == 1) {
                        this.menuCursor = this.level.startCell.selectedWeapon;
                    } else if (this.menuCursor < this.level.startCell.ammo.length) {
                        this.level.startCell.selectWeapon(this.menuCursor);
                    } else {
                        this.level.startCell.reset();
                    }

                    this.level.activeProjectile = this.level.startCell;
                    this.canvas.syncKeys();
                    return;
                }

                // Releasing 35 toggles activeProjectile between null and the player, so
                // clampCamera stops following anything and panning can move the view.
                if (input[1] == 35 && input[0] == 1) {
                    this.state.transitionTo(1);
                    if (this.level.activeProjectile == null) {
                        this.level.activeProjectile = this.level.startCell;
                    } else {
                        this.level.activeProjectile = null;
                    }

                    this.canvas.syncKeys();
                    return;
                }

                if (this.state.currentState == 1) {
                    // Same layout numbers as paint, needed here for row moves.
                    int slotCount = this.level.startCell.ammo.length + 1;
                    int columns = (slotCount >> 1) + slotCount % 2;
                    if (input[1] == 53 && input[0] == 1) {
                        this.state.transitionTo(0);
                        if (this.menuCursor < this.level.startCell.ammo.length) {
                            this.level.startCell.selectWeapon(this.menuCursor);
                        } else {
                            this.level.startCell.reset();
                        }

                        this.canvas.syncKeys();
                        return;
                    }

                    // Left and right step the cursor and wrap between 0 and ammo.length.
                    if (input[1] == 54 && input[0] == 1) {
                        ++this.menuCursor;
                        if (this.menuCursor > this.level.startCell.ammo.length) {
                            this.menuCursor = 0;
                        }
                    } else if (input[1] == 52 && input[0] == 1) {
                        --this.menuCursor;
                        if (this.menuCursor < 0) {
                            this.menuCursor = this.level.startCell.ammo.length;
                        }
                    } else if (input[1] == 50 && input[0] == 1) {
                        // Up and down move a whole row, and adding slotCount keeps the left
                        // operand non-negative for Java's remainder: with 6 slots and 3 columns,
                        // cursor 1 goes up to 4 and back down to 1.
                        this.menuCursor = (this.menuCursor - columns + slotCount) % slotCount;
                    } else if (input[1] == 56 && input[0] == 1) {
                        this.menuCursor = (this.menuCursor + columns + slotCount) % slotCount;
                    }
                } else if (this.state.currentState == 0) {
                    // The nested negated tests give one action per event. Pressing 52 or 54 sets
                    // move direction -6 or 6, and releasing either calls release on the player.
                    // Pressing 50 or 56 sets aim speed 5 or -5, and releasing either stops aiming.
                    // Pressing 53 starts a charge of 6 and releasing it strikes. Releasing 49 or
                    // 51 jumps with direction -1 or 1.
                    if (input[1] != 52 && input[1] != 54 || input[0] != 0) {
                        if (input[1] != 52 && input[1] != 54 || input[0] != 1) {
                            if (input[1] != 50 && input[1] != 56 || input[0] != 0) {
                                if (input[1] != 50 && input[1] != 56 || input[0] != 1) {
                                    if (input[1] == 53 && input[0] == 0) {
                                        this.level.startCell.startCharge(6);
                                        this.level.activeProjectile = this.level.startCell;
                                        continue;
                                    }

                                    byte direction;
                                    if (input[1] == 53 && input[0] == 1) {
                                        // Clamped first because strike receives cameraX and the
                                        // screen width.
                                        this.clampCamera();
                                        this.level.startCell.strike(this.state, this.canvas.getWidth(), this.cameraX, this);
                                        this.canvas.syncKeys();
                                        return;
                                    }

                                    if ((input[1] == 49 || input[1] == 51) && input[0] == 1) {
                                        direction = -1;
                                        if (input[1] == 51) {
                                            direction = 1;
                                        }

                                        this.level.startCell.jump(direction);
                                        this.level.activeProjectile = this.level.startCell;
                                        this.canvas.syncKeys();
                                        return;
                                    }
                                    continue;
                                }

                                this.level.startCell.stopAim();
                                continue;
                            }

                            byte aimSpeed = -5;
                            if (input[1] == 50) {
                                aimSpeed = 5;
                            }

                            this.level.startCell.setAimSpeed(aimSpeed);
                            this.level.activeProjectile = this.level.startCell;
                            continue;
                        }

                        this.level.startCell.release();
                        continue;
                    }

                    byte moveDir = -6;
                    if (input[1] == 54) {
                        moveDir = 6;
                    }

                    this.level.startCell.setMoveDir(moveDir);
                    this.level.activeProjectile = this.level.startCell;
                } else if (this.state.currentState == 2) {
                    // State 2 pans the camera at 8 per step while keys are held; update adds velX
                    // and velY to the camera.
                    if (input[0] == 0) {
                        if (input[1] == 50) {
                            this.velY = -8;
                        } else if (input[1] == 52) {
                            this.velX = -8;
                        } else if (input[1] == 54) {
                            this.velX = 8;
                        } else if (input[1] == 56) {
                            this.velY = 8;
                        }
                    } else if (input[1] != 50 && input[1] != 56) {
                        if (input[1] == 52 || input[1] == 54) {
                            this.velX = 0;
                        }
                    } else {
                        this.velY = 0;
                    }
                }
            }
        }
    }

    /**
     * Builds everything the screen uses, advancing canvas.step from 0 to 21 between stages; paint
     * and update need the level, state and tables created here, so this must complete first, and
     * loaded is set last.
     */
    public final void load() {
        System.gc();
        this.canvas.step = 0;

        try {
            // The level file is named after the session's level id, so level id 3 reads 3.lvl.
            this.level = new Level(this.itemCounts, this.attack, this.defense, this.money, this.session.score, new DataInputStream(new ByteArrayInputStream(this.canvas.readResource((new StringBuffer()).append(this.session.levelId).append(".lvl").toString()))), this.canvas.loadUnitTypes(), this);
        } catch (Exception e) {
        }

        this.canvas.step = 1;
        FrameTable frameTable = this.readData();
        this.loadImage(frameTable, 31);
        this.canvas.step = 2;
        this.loadImage(frameTable, 7 + this.level.currentIndex);
        this.canvas.step = 3;
        // Images 31 and 7 plus currentIndex are used only to draw the background into
        // canvas.graphics, then set to null before System.gc so they can be reclaimed.
        this.level.drawBackground(0, 0, this.canvas.graphics, images[7 + this.level.currentIndex], images[31], this.level.levelWidth, this.level.levelHeight);
        this.canvas.step = 4;
        images[31] = null;
        images[7 + this.level.currentIndex] = null;
        System.gc();
        this.canvas.step = 5;

        int i;
        // Actors enter sprites before cells, each loop running from the last index, and each actor
        // gets the image at 13 plus its frame.
        for (i = this.level.actors.length - 1; i >= 0; --i) {
            this.sprites.addElement(this.level.actors[i]);
            this.loadImage(frameTable, 13 + this.level.actors[i].frame);
        }

        this.canvas.step = 6;

        for (i = this.level.cells.length - 1; i >= 0; --i) {
            this.sprites.addElement(this.level.cells[i]);
        }

        this.canvas.step = 7;

        // Cell images are indexed by team, at 32 plus team.
        for (i = this.level.cells.length - 1; i >= 0; --i) {
            this.loadImage(frameTable, 32 + this.level.cells[i].team);
        }

        this.canvas.step = 8;
        this.loadImage(frameTable, 36);
        this.canvas.step = 9;
        this.loadImage(frameTable, 38);
        this.canvas.step = 10;
        this.loadImage(frameTable, 41);
        this.canvas.step = 11;
        this.loadImage(frameTable, 37);
        this.canvas.step = 12;
        this.loadImage(frameTable, 39);
        this.canvas.step = 13;
        this.loadImage(frameTable, 40);
        this.canvas.step = 14;
        GameState[] states = this.canvas.loadUnitTypes();
        this.canvas.step = 15;

        // ammo is indexed by the same i as the unit types, so the player needs at least as many
        // ammo slots as there are types.
        for (i = 0; i < states.length; ++i) {
            if (states[i].statusKind > 0) {
                // statusKind values above zero select an image from 46 on; kind -2 fills that ammo
                // slot with 3, -3 empties it and clears reloads.
                this.loadImage(frameTable, 46 + (states[i].statusKind - 1));
            }

            if (states[i].kind == -2) {
                this.level.startCell.ammo[i] = 3;
            } else if (states[i].kind == -3) {
                this.level.startCell.ammo[i] = 0;
                this.level.startCell.reloadCount = 0;
            }
        }

        this.canvas.step = 16;
        this.loadImage(frameTable, 0);
        this.loadImage(frameTable, 1);
        this.loadImage(frameTable, 2);
        this.loadImage(frameTable, 3);
        this.canvas.step = 17;
        // The trig tables are static and loaded only once; c.m holds three int counts, each
        // followed by that many ints, in the order cos, sin, tan.
        if (GameCanvas.cosTable == null) {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(this.canvas.readResource("c.m")));

            try {
                int count;
                GameCanvas.cosTable = new int[count = stream.readInt()];

                for (int j = 0; j < count; ++j) {
                    GameCanvas.cosTable[j] = stream.readInt();
                }

                GameCanvas.sinTable = new int[count = stream.readInt()];

                for (int j = 0; j < count; ++j) {
                    GameCanvas.sinTable[j] = stream.readInt();
                }

                GameCanvas.tanTable = new int[count = stream.readInt()];

                for (int j = 0; j < count; ++j) {
                    GameCanvas.tanTable[j] = stream.readInt();
                }
            } catch (Exception e) {
            }
        }

        this.canvas.step = 18;
        this.strings = this.canvas.loadStrings(3);
        this.canvas.step = 19;
        // buildNeighbors runs before the state machine is created, and the machine is entered at
        // state 0.
        this.transitions = this.buildNeighbors();
        this.state = new TimedStateMachine(this.buildTransitions(), null);
        this.state.enter(0);
        this.canvas.step = 20;
        this.loaded = true;
        this.canvas.step = 21;
    }

    /**
     * Calls transitionTo(4); in the buildTransitions table, event 4 leads from states 0 to 3 into
     * state 5 and from 5 back to 0.
     */
    public final void release() {
        this.state.transitionTo(4);
    }

    /**
     * Queues a string by index and calls transitionTo(3) unless state 4 is already showing, in
     * which case the text waits its turn behind the others.
     */
    private final void pushMessage(int index) {
        this.canvas.syncKeys();
        this.messages.addElement(this.strings[index]);
        if (this.state.currentState != 4) {
            this.state.transitionTo(3);
        }
    }

    /**
     * Same as pushMessage, but the bonus number is appended, so a bonus of 40 shows the chosen
     * string followed by 40.
     */
    private final void pushTimedMessage(int index, int bonus) {
        this.canvas.syncKeys();
        this.messages.addElement((new StringBuffer()).append(this.strings[index]).append(bonus).toString());
        if (this.state.currentState != 4) {
            this.state.transitionTo(3);
        }
    }

    // Rows are states, columns are events; every entry defaults to staying in the same state.
    private final int[][] buildTransitions() {
        // Six states by five events. Row 0 moves to 1, 2, 3, 4 or 5 for events 0 to 4. From 1,
        // event 0 goes to 0 and event 1 to 2; from 2, event 0 goes to 1 and event 1 to 0. Event 4
        // leads to 5 from states 0, 1, 2 and 3. State 3 returns to 0 on event 2, state 4 on event
        // 3, and state 5 returns to 0 on event 4 or goes to 4 on event 3.
        int[][] table = new int[6][5];

        for (int from = table.length - 1; from >= 0; --from) {
            for (int event = table[from].length - 1; event >= 0; --event) {
                table[from][event] = from;
            }
        }

        table[0][0] = 1;
        table[0][1] = 2;
        table[0][2] = 3;
        table[0][3] = 4;
        table[0][4] = 5;
        table[1][0] = 0;
        table[1][1] = 2;
        table[1][4] = 5;
        table[2][1] = 0;
        table[2][0] = 1;
        table[2][4] = 5;
        table[3][2] = 0;
        table[3][4] = 5;
        table[4][3] = 0;
        table[5][4] = 0;
        table[5][3] = 4;
        return table;
    }

    // Transition table handed to the AI controller; entries default to staying in the same state.
    private final int[][] buildNeighbors() {
        // Six by six chain: event 0 takes 0 to 1, event 1 takes 1 to 2, event 2 takes 2 to 3,
        // event 3 takes 1, 2 or 3 to 4, and from 4 event 4 returns to 0 while event 5 leads to 5,
        // which has no exit.
        int[][] table = new int[6][6];

        for (int from = table.length - 1; from >= 0; --from) {
            for (int event = table[from].length - 1; event >= 0; --event) {
                table[from][event] = from;
            }
        }

        table[0][0] = 1;
        table[1][1] = 2;
        table[1][3] = 4;
        table[2][2] = 3;
        table[2][3] = 4;
        table[3][3] = 4;
        table[4][4] = 0;
        table[4][5] = 5;
        return table;
    }

    /**
     * Used by every per-entry, combo and drop reward in update.
     */
    private final void addReward(int amount) {
        // Both counters grow together; bestScore only follows score.
        this.level.startCell.score += amount;
        this.level.startCell.money += amount;
        if (this.level.startCell.score > this.bestScore) {
            this.bestScore = this.level.startCell.score;
        }
    }

    /**
     * Returns true for an empty sprites vector and false at the first sprite that is not stopped.
     */
    public final boolean allSpritesStopped() {
        Enumeration spriteIter = this.sprites.elements();

        do {
            if (!spriteIter.hasMoreElements()) {
                return true;
            }
        } while (((Curve) spriteIter.nextElement()).isStopped());

        return false;
    }

    /**
     * Pushes sprites away from a point using Manhattan distance: sprites to the right get dx 2, to
     * the left -2, and one at the same x keeps its dx. Inside the radius dy is -force/divisor;
     * beyond it the push shrinks by falloff per unit. Example: radius 20, force 60, falloff 2,
     * divisor 3 and distance 35 give (60 - 15 * 2) / 3 = 10, so dy is -10. From distance 50 on,
     * the push is 0 and the sprite is untouched. Each pushed sprite gets onHit with a null source.
     */
    public final void repelSprites(int x, int y, int radius, int force, int falloff, int divisor) {
        Enumeration spriteIter = this.sprites.elements();

        while (spriteIter.hasMoreElements()) {
            Curve sprite = (Curve) spriteIter.nextElement();
            int spriteX = sprite.getX();
            int spriteY = sprite.getY();
            int distance = Math.abs(spriteX - x) + Math.abs(spriteY - y);
            if (distance <= radius) {
                if (spriteX > x) {
                    sprite.setDx(2);
                } else if (spriteX < x) {
                    sprite.setDx(-2);
                }

                sprite.setDy(-force / divisor);
                sprite.onHit(null, spriteX, spriteY);
            } else {
                int push = (force - (distance - radius) * falloff) / divisor;
                if (push > 0) {
                    if (spriteX > x) {
                        sprite.setDx(2);
                    } else if (spriteX < x) {
                        sprite.setDx(-2);
                    }

                    sprite.setDy(-push);
                    sprite.onHit(null, spriteX, spriteY);
                }
            }
        }
    }
}
