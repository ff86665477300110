/*
 * Drives a computer-controlled Tank through a turn as a state machine whose transition table comes
 * from the caller. think() is polled and acts on the current state, while the machine calls back
 * onKeyPressed with the number of each state it enters. In state 0 it picks a spot to stand on a
 * terrain curve and a weapon, angle and launch speed for reaching level.startCell. State 1 walks
 * to the spot, state 2 turns the aim, state 3 charges power, and entering state 4 fires; for a
 * kind -2 weapon state 4 then steers a jump point to a random spot on another curve. Arguments to
 * transitionTo are event columns of the table, not target states.
 */
import java.util.Random;


public class AiController implements InputListener {
    /**
     * Index into unit.weapons and unit.ammo of the weapon chosen while planning; state 1 selects
     * it and states 2 to 4 read it.
     */
    private int targetIndex;
    /**
     * Aim angle in whole degrees, negative below the horizontal; 90 marks that no lob angle from
     * 45 to 89 reaches startCell.
     */
    private int aimIndex;
    /**
     * Launch speed the lob needs, less two per recorded miss; state 3 stops charging once power
     * percent of the weapon speed reaches it.
     */
    private int desiredRange;
    /**
     * Holds the planned standing spot during states 0 and 1, then the landing spot of the jump
     * point after a kind -2 strike.
     */
    private int targetX;
    private int targetY;
    private final Tank unit;
    private final TimedStateMachine stateMachine;
    /**
     * Machine of the surrounding turn; strike receives it and a landed jump sends it event 2.
     */
    private final TimedStateMachine parentMachine;
    private final LevelScreen context;
    /**
     * Counts state-1 ticks on which x is unchanged since the previous tick; more than 15 abandons
     * the walk.
     */
    private int stuckCount;
    /**
     * First usable kind -2 weapon found while planning, or -1 when there is none.
     */
    private int retreatIndex;
    private int lastX;
    /**
     * Curve found under the unit while planning; with more than one curve, the jump target is
     * drawn from a different one.
     */
    private ProfileCurve currentPath;

    public AiController(Tank unit, TimedStateMachine parentMachine, int[][] transitions, LevelScreen context) {
        this.unit = unit;
        this.parentMachine = parentMachine;
        this.context = context;
        // The machine must exist before enter(0), since enter calls back onKeyPressed(0) on this
        // object; state 0 has no entry action.
        this.stateMachine = new TimedStateMachine(transitions, this);
        this.stateMachine.enter(0);
    }

    /**
     * Acts once per call on the current state; each branch either waits for a later call or sends
     * one event, so many calls make up a turn.
     */
    public void think() {
        if (this.stateMachine.currentState == 0) {
            this.targetX = this.unit.getX();
            this.targetY = this.unit.getY();
            Random random = new Random();

            // Choose a spot to stand on the path the unit is currently on
            pathSearch:
            for (int path = 0; path < this.context.level.sprites.length; ++path) {
                ProfileCurve curve = this.context.level.sprites[path];
                // measureDistance returns -100 when no upper-surface segment's bounding box holds
                // the point, so the first curve whose box holds the unit is taken as the one it
                // stands on.
                if (curve.measureDistance(this.unit.getX(), this.unit.getY()) != -100) {
                    this.currentPath = curve;
                    // With startCell on the same curve, the search scans inward from 60 left and
                    // 60 right of startCell for the first columns whose upper surface exists and
                    // lies strictly between y 20 and levelHeight.
                    if (curve.measureDistance(this.context.level.startCell.getX(), this.context.level.startCell.getY()) != -100) {
                        int leftX = this.context.level.startCell.getX() - 60;
                        if (leftX < 0) {
                            leftX = 0;
                        }

                        int[] pos = new int[]{-100, -100};

                        while (true) {
                            curve.evaluate(leftX, pos);
                            if (pos[0] != -100 && pos[0] > 20 && pos[0] < this.context.level.levelHeight) {
                                int rightX = this.context.level.startCell.getX() + 60;
                                if (rightX >= this.context.level.levelWidth) {
                                    rightX = this.context.level.levelWidth - 1;
                                }

                                while (true) {
                                    curve.evaluate(rightX, pos);
                                    if (pos[0] != -100 && pos[0] > 20 && pos[0] < this.context.level.levelHeight) {
                                        // Takes whichever column is farther from startCell, left
                                        // on a tie; startCell at x 200 with valid columns 150 and
                                        // 255 gives 50 < 55, so the unit stands at 255.
                                        int standX = leftX;
                                        if (Math.abs(leftX - this.context.level.startCell.getX()) < Math.abs(rightX - this.context.level.startCell.getX())) {
                                            standX = rightX;
                                        }

                                        curve.evaluate(standX, pos);
                                        this.targetX = standX;
                                        this.targetY = pos[0];
                                        break pathSearch;
                                    }

                                    --rightX;
                                }
                            }

                            ++leftX;
                        }
                    }

                    // Otherwise startCell is on another curve, and the spot is about 20 length
                    // units along the upper surface from its first point when the unit is right of
                    // startCell, or 20 before its last point when not.
                    int totalLength = curve.getTotalLength();
                    if (this.unit.getX() > this.context.level.startCell.getX()) {
                        // The spread grows by 10 per miss: missCount 0 gives 20 + (0 to 9) − 5, a
                        // distance of 15 to 24; missCount 2 gives spread 30 and 5 to 34.
                        int spread = Math.abs(this.unit.missCount + 1) * 10;
                        int distance = 20 + Math.abs(random.nextInt() % spread) - (spread >> 1);
                        if (distance > totalLength) {
                            distance = totalLength;
                        }

                        int[] pos = new int[]{0, 0};

                        // Steps forward one unit at a time until the point lies strictly between y
                        // 20 and levelHeight.
                        while (true) {
                            curve.pointAtDistance(distance, pos);
                            if (pos[1] > 20 && pos[1] < this.context.level.levelHeight) {
                                this.targetX = pos[0];
                                this.targetY = pos[1];
                                break;
                            }

                            ++distance;
                        }

                        // Leaves the curve loop, so only the first curve under the unit is used.
                        break;
                    }

                    int spread = Math.abs(this.unit.missCount + 1) * 10;
                    int distance = totalLength - 20 + Math.abs(random.nextInt() % spread) - (spread >> 1);
                    if (distance < 0) {
                        distance = 0;
                    }

                    int[] pos = new int[]{0, 0};

                    // Same search as above but walking back toward the first point.
                    while (true) {
                        curve.pointAtDistance(distance, pos);
                        if (pos[1] > 20 && pos[1] < this.context.level.levelHeight) {
                            this.targetX = pos[0];
                            this.targetY = pos[1];
                            break;
                        }

                        --distance;
                    }

                    break;
                }
            }

            // Only weapons with ammo -1 or above zero count: the first kind -2 becomes
            // retreatIndex, the first charged kind -1 the lob weapon, and of uncharged kind -1
            // weapons the fastest, earliest on ties, the direct weapon.
            this.retreatIndex = -1;
            int aimedWeapon = -1;
            int directWeapon = -1;
            byte directRange = -1;

            for (int index = 0; index < this.unit.ammo.length; ++index) {
                if (this.unit.ammo[index] == -1 || this.unit.ammo[index] > 0) {
                    if (this.retreatIndex == -1 && this.unit.weapons[index].kind == -2) {
                        this.retreatIndex = index;
                    } else if (aimedWeapon == -1 && this.unit.weapons[index].kind == -1 && this.unit.weapons[index].charged) {
                        aimedWeapon = index;
                    } else if ((directWeapon == -1 || directWeapon >= 0 && directRange < this.unit.weapons[index].speed) && this.unit.weapons[index].kind == -1 && !this.unit.weapons[index].charged) {
                        directWeapon = index;
                        directRange = this.unit.weapons[index].speed;
                    }
                }
            }

            // With no charged kind -1 weapon, slot 0 serves as the lob weapon.
            if (aimedWeapon == -1) {
                aimedWeapon = 0;
            }

            this.targetIndex = aimedWeapon;
            // After more than two misses: with more than one curve and a kind -2 weapon it uses
            // that weapon; otherwise it clears the count and returns without an event, so state 0
            // plans again on the next call.
            if (this.unit.missCount > 2) {
                if (this.context.level.sprites.length > 1 && this.retreatIndex >= 0) {
                    this.unit.missCount = 0;
                    this.targetIndex = this.retreatIndex;
                } else {
                    this.unit.missCount = 0;
                    return;
                }
            } else {
                Tank obstacle = null;
                if (directWeapon >= 0) {
                    // Manhattan distance from the spot to startCell; a straight shot is tried only
                    // within the direct weapon's speed.
                    int distanceToTarget = Math.abs(this.targetX - this.context.level.startCell.getX()) + Math.abs(this.targetY - this.context.level.startCell.getY());
                    if (distanceToTarget <= directRange) {
                        // The line runs from 10 above the spot to 10 above startCell; only when
                        // findTarget returns startCell itself is a flat aim used, so a null or
                        // other result falls through to the lob plan.
                        obstacle = this.unit.findTarget(this.targetX, this.targetY - 10, this.context.level.startCell.getX(), this.context.level.startCell.getY() - 10, this.unit.weapons[directWeapon].radius >> 1, null);
                        this.targetIndex = directWeapon;
                    }
                }

                if (obstacle == this.context.level.startCell) {
                    if (this.targetX == this.context.level.startCell.getX()) {
                        this.aimIndex = 0;
                    } else {
                        // The slope of the line to the start cell, scaled by 10000 like the tan table.
                        int slope = (this.context.level.startCell.getY() - this.targetY) * 10000 / Math.abs(this.context.level.startCell.getX() - this.targetX);
                        // aimIndex becomes the first degree whose table value is at least |slope|,
                        // or 89 if none; startCell 50 higher and 50 across gives slope −10000.
                        for (this.aimIndex = 0; this.aimIndex < 89 && Math.abs(slope) > GameCanvas.tanTable[this.aimIndex]; ++this.aimIndex) {
                        }

                        // A start cell lower on screen is aimed at below the horizontal.
                        if (slope > 0) {
                            this.aimIndex *= -1;
                        }
                    }
                } else {
                    // horizontalOffset is the absolute x gap and verticalOffset is how far
                    // startCell sits above the spot, since screen y grows downward.
                    int hDist = this.context.level.startCell.getX();
                    int hRef = this.context.level.startCell.getY();
                    int horizontalOffset = Math.abs(hDist - this.targetX);
                    int verticalOffset = -(hRef - this.targetY);
                    long numerator = 0L;
                    long denominator = 0L;
                    this.aimIndex = 44;

                    // Raise the angle from 45 degrees until a trajectory can reach the target
                    do {
                        ++this.aimIndex;
                        if (this.aimIndex == 90) {
                            break;
                        }

                        // Per angle, numerator / denominator is 2x² / (2x·sin·cos − 2y·cos²) with
                        // the tables scaled by 10000, the drag-free projectile relation for the
                        // squared launch speed; the first angle giving a positive quotient is
                        // kept.
                        numerator = 2 * horizontalOffset * horizontalOffset;
                        denominator = 2 * horizontalOffset * GameCanvas.sinTable[this.aimIndex] / 10000 * GameCanvas.cosTable[this.aimIndex] / 10000 - 2 * verticalOffset * GameCanvas.cosTable[this.aimIndex] / 10000 * GameCanvas.cosTable[this.aimIndex] / 10000;
                    } while (denominator == 0L || numerator / denominator <= 0L);

                    // aimIndex 90 means no angle from 45 to 89 gave a positive quotient.
                    if (this.aimIndex != 90) {
                        int ratio = (int) (numerator / denominator);
                        // ratio is at least 1 here, so the Newton step never divides by zero;
                        // ratio 100 runs 100, 50, 26, 14, 10, then 10 again, which stops with root
                        // 10.
                        int root = ratio;
                        int previous;

                        // Integer square root by Newton's method
                        do {
                            previous = root;
                            root = (previous + ratio / previous) / 2;
                        } while (previous > root && root > 1);

                        // Each miss lowers the needed speed by 2, so root 40 after one miss gives
                        // 38; the weapon choice then restarts from the lob weapon, overriding any
                        // direct weapon picked above.
                        this.desiredRange = root - this.unit.missCount * 2;
                        this.targetIndex = aimedWeapon;

                        // Moves to a charged kind -1 weapon that reaches desiredRange when it is
                        // slower than the current choice or the current one falls short, ending on
                        // the slowest weapon that reaches, if any.
                        for (int index = 0; index < this.unit.ammo.length; ++index) {
                            if ((this.unit.ammo[index] == -1 || this.unit.ammo[index] > 0) && this.unit.weapons[index].kind == -1 && this.unit.weapons[index].charged && this.desiredRange <= this.unit.weapons[index].speed && (this.unit.weapons[index].speed < this.unit.weapons[this.targetIndex].speed || this.desiredRange > this.unit.weapons[this.targetIndex].speed)) {
                                this.targetIndex = index;
                            }
                        }

                        // If the choice still falls short or has no ammo, the kind -2 weapon takes
                        // over when there is one.
                        if ((this.desiredRange > this.unit.weapons[this.targetIndex].speed || this.unit.ammo[this.targetIndex] != -1 && this.unit.ammo[this.targetIndex] <= 0) && this.retreatIndex >= 0) {
                            this.targetIndex = this.retreatIndex;
                        }
                    } else if (this.retreatIndex >= 0) {
                        this.targetIndex = this.retreatIndex;
                    }
                }
            }

            // Event 0 ends planning; the caller's table decides the next state.
            this.stateMachine.transitionTo(0);
        } else if (this.stateMachine.currentState == 1) {
            // Also counts ticks spent standing at the spot when the chosen weapon has no ammo, so
            // the fallback below covers that case too.
            if (this.lastX == this.unit.getX()) {
                ++this.stuckCount;
            }

            // A dead zone of 10 on each side of targetX ends the walk.
            if (this.unit.getX() < this.targetX - 10) {
                this.unit.setMoveDir(6);
            } else if (this.unit.getX() > this.targetX + 10) {
                this.unit.setMoveDir(-6);
            } else {
                this.unit.release();
                if (this.unit.ammo[this.targetIndex] == -1 || this.unit.ammo[this.targetIndex] > 0) {
                    this.unit.selectWeapon(this.targetIndex);
                    // Aimed weapons go to aiming with event 1 unless no lob angle was found; other
                    // weapons charge at once with event 3 unless statusKind is 2; the remaining
                    // cases give up with event 5.
                    if (this.unit.weapons[this.targetIndex].aimed) {
                        if (this.aimIndex != 90) {
                            this.stateMachine.transitionTo(1);
                        } else {
                            this.unit.release();
                            this.unit.reset();
                            this.stateMachine.transitionTo(5);
                        }
                    } else if (this.unit.statusKind != 2) {
                        this.stateMachine.transitionTo(3);
                    } else {
                        this.unit.release();
                        this.unit.reset();
                        this.stateMachine.transitionTo(5);
                    }
                }
            }

            // Only while still walking: switches to the kind -2 weapon and charges it, or else
            // gives up with missCount 2, which widens the next plan's spread to 30 and lowers its
            // speed by 4.
            if (this.stateMachine.currentState == 1 && this.stuckCount > 15) {
                if (this.unit.statusKind != 2 && this.retreatIndex >= 0 && (this.unit.ammo[this.retreatIndex] == -1 || this.unit.ammo[this.retreatIndex] > 0)) {
                    this.unit.release();
                    this.targetIndex = this.retreatIndex;
                    this.unit.selectWeapon(this.retreatIndex);
                    this.stateMachine.transitionTo(3);
                } else {
                    this.unit.release();
                    this.unit.reset();
                    this.unit.missCount = 2;
                    this.stateMachine.transitionTo(5);
                }
            }

            this.lastX = this.unit.getX();
        } else if (this.stateMachine.currentState == 2) {
            // Turns 5 per tick until within 10 degrees of aimIndex, then faces startCell and
            // stops; charged weapons take event 2, others event 3.
            if (this.unit.aimAngle < this.aimIndex - 10) {
                this.unit.setAimSpeed(5);
            } else if (this.unit.aimAngle > this.aimIndex + 10) {
                this.unit.setAimSpeed(-5);
            } else {
                if (this.unit.getX() > this.context.level.startCell.getX()) {
                    this.unit.facing = -1;
                } else {
                    this.unit.facing = 1;
                }

                this.unit.stopAim();
                if (this.unit.weapons[this.targetIndex].charged) {
                    this.stateMachine.transitionTo(2);
                } else {
                    this.stateMachine.transitionTo(3);
                }
            }
        } else if (this.stateMachine.currentState == 3) {
            // Speed 80 with desiredRange 40 stops at power 50, since 50·80/100 = 40; power 100
            // always stops.
            if (this.unit.power * this.unit.weapons[this.unit.selectedWeapon].speed / 100 >= this.desiredRange || this.unit.power >= 100) {
                this.stateMachine.transitionTo(3);
            }
        } else if (this.stateMachine.currentState == 4 && this.unit.weapons[this.targetIndex].kind == -2) {
            if (this.unit.jumpX == this.targetX && this.unit.jumpY == this.targetY) {
                // On arrival it lands, clears misses, sends event 2 to parentMachine and event 5
                // to its own machine.
                this.unit.landGrapple();
                this.unit.missCount = 0;
                this.parentMachine.transitionTo(2);
                this.stateMachine.transitionTo(5);
                this.context.level.activeProjectile = this.unit;
            } else {
                if (this.unit.jumpX > this.targetX) {
                    this.unit.jumpX -= 10;
                } else if (this.unit.jumpX < this.targetX) {
                    this.unit.jumpX += 10;
                }

                if (this.unit.jumpY > this.targetY) {
                    this.unit.jumpY -= 10;
                } else if (this.unit.jumpY < this.targetY) {
                    this.unit.jumpY += 10;
                }

                if (Math.abs(this.unit.jumpX - this.targetX) <= 10) {
                    this.unit.jumpX = this.targetX;
                }

                if (Math.abs(this.unit.jumpY - this.targetY) <= 10) {
                    this.unit.jumpY = this.targetY;
                }
            }
        }

    }

    /**
     * Entry actions for each state the machine enters: state 3 starts charging and state 4 fires.
     */
    public final void onKeyPressed(int keyCode) {
        if (keyCode == 3) {
            this.unit.startCharge(6);
        } else if (keyCode == 4) {
            this.context.clampCamera();
            this.unit.strike(this.parentMachine, this.context.canvas.getWidth(), this.context.cameraX, this.context);
            // For a kind -2 weapon the jump point starts 10 above the unit, and a landing spot is
            // drawn at random until one passes the loop test.
            if (this.unit.weapons[this.targetIndex].kind == -2) {
                this.unit.jumpX = this.unit.getX();
                this.unit.jumpY = this.unit.getY() - 10;
                int spriteCount = this.context.level.sprites.length;
                Random swing = new Random();

                int[] swingY;
                do {
                    ProfileCurve swingPath = this.context.level.sprites[Math.abs(swing.nextInt() % spriteCount)];
                    // With more than one curve, drawing the current curve sets targetY to 0, which
                    // fails the loop test and forces another draw.
                    if (this.context.level.sprites.length > 1 && swingPath == this.currentPath) {
                        this.targetY = 0;
                    } else {
                        int minX = swingPath.getStartX();
                        int range = swingPath.getEndX() - minX + 1;
                        // range is 0 only when the end x is one below the start x; 1 keeps the
                        // modulo from dividing by zero.
                        if (range == 0) {
                            range = 1;
                        }

                        this.targetX = minX + Math.abs(swing.nextInt() % range);
                        if (this.targetX >= this.context.level.levelWidth) {
                            this.targetX = this.context.level.levelWidth - 1;
                        } else if (this.targetX < 0) {
                            this.targetX = 0;
                        }

                        swingY = new int[]{0, 0};
                        swingPath.evaluate(this.targetX, swingY);
                        // One above the upper surface; an x off the surface yields −101, which the
                        // loop rejects along with anything under 10 or at levelHeight and beyond.
                        this.targetY = swingY[0] - 1;
                    }
                } while (this.targetY < 10 || this.targetY >= this.context.level.levelHeight);

                this.context.level.activeProjectile = this.unit;
            }
        }

    }

    public final void onKeyReleased(int keyCode) {
    }
}
