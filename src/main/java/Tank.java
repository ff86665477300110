/*
 * Models one tank on a level: it walks along the level's terrain curves, falls under gravity,
 * aims, charges and fires its selected weapon, takes armored damage and timed status effects, and
 * draws itself with gun, crosshair, power bar and health label. A TimedStateMachine built from the
 * script holds the current state number. The action methods check that number before acting and
 * call transitionTo. Then update advances the machine and moves the tank according to the state.
 * onKeyPressed turns codes from 0 to 11 into animation frames and the grounded flag, and the
 * level's shared curves, cells, projectiles and effects are read and written along all these
 * paths.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Is handed to its own TimedStateMachine at construction, and is stored in level.activeProjectile
 * when it launches itself or takes damage.
 */
public class Tank implements Curve, InputListener {
   /**
    * Holds the current state number: isIdle checks 0, isAiming 4 and isDead 11, and most actions
    * run only from certain states.
    */
   private final TimedStateMachine stateMachine;

   /**
    * Reported by isStopped; set when the tank lands, is parked below the level or enters certain
    * animations, and cleared by setDx and setDy.
    */
   private boolean grounded;
   private final Level level;
   /**
    * Kept between 0 and maxHealth by setHealth; reaching 0 moves the tank to state 11.
    */
   private int health;
   /**
    * Degrees per time unit added to aimAngle by update in states 4 and 7; set only in state 4 and
    * without status 2.
    */
   public int aimSpeed;
   /**
    * Horizontal centre and bottom of the tank's 20 by 20 body; draw places the sprite at posX -
    * 10, posY - 20.
    */
   private int posX;
   private int posY;
   /**
    * Per-time-unit velocity used by move; positive y points down, and move adds 2 per time unit to
    * velY as gravity.
    */
   private int velX;
   private int velY;
   /**
    * Signed step per time unit along the ground while walking in states 2 or 8; 0 stops walking.
    */
   private int moveDir;
   /**
    * Used as a sign for horizontal aim, jump and crosshair directions; -1 picks the mirrored
    * sprite row.
    */
   public int facing;
   /**
    * Added to power per time unit while charging in state 5.
    */
   private int chargeRate;
   /**
    * Counted up by checkMiss.
    */
   public int missCount;
   /**
    * Reload counter for the kind -3 weapon, counted up to 6 by updateStatus; shoot resets it to 0.
    */
   public int reloadCount;
   /**
    * Charge level, reset to 0 by startCharge and capped at 100 in update; scales a charged shot's
    * speed and the power bar.
    */
   public int power;
   /**
    * Position of the tank while launched in state 10; update moves it by jumpVelX and jumpVelY,
    * and landGrapple copies it to the tank's position.
    */
   public int jumpX;
   public int jumpY;
   public int jumpVelX;
   public int jumpVelY;
   /**
    * Aim in degrees, clamped by update to -90..90 and used by absolute value as an index into the
    * trig tables; positive aims upward.
    */
   public int aimAngle;
   public int score;
   public int money;
   /**
    * Body animation; its current frame selects a 20-pixel column of the sprite sheet in draw.
    */
   private final FrameSequence animation;
   /**
    * Team 0 gets the kind -3 reload in updateStatus; teams above 0 receive status effects, count
    * misses and always show the health label.
    */
   public final int team;
   /**
    * Status icon animation, advanced only while statusKind is above 0.
    */
   private final FrameSequence statusAnim;
   /**
    * Active status effect; 0 means none, and 2 blocks aiming, charging, firing, jumping and
    * walking.
    */
   public int statusKind;
   /**
    * Remaining updateStatus calls before the status clears.
    */
   private int statusTimer;
   /**
    * Damage dealt through takeDamage on each updateStatus call while the status lasts.
    */
   private int statusValue;
   /**
    * Rounds per weapon index; -1 means unlimited and is never decremented.
    */
   public final int[] ammo;
   /**
    * Percent of incoming damage removed by takeDamage.
    */
   public final int armor;
   public int selectedWeapon;
   /**
    * Weapon data per index; kind, charged, aimed and piercing decide how shoot and draw treat the
    * selected weapon.
    */
   public final GameState[] weapons;
   public final int maxHealth;

   /**
    * Starts at full health and grounded, with no status and weapon index 0 selected.
    */
   public Tank(int x, int y, int direction, int maxHealth, int armor, int[] ammo, int team, Level level, GameState[] weapons, int[][] script) {
      this.grounded = true;
      this.animation = new FrameSequence();
      this.statusAnim = new FrameSequence();
      this.weapons = weapons;
      this.armor = armor;
      this.maxHealth = maxHealth;
      this.health = maxHealth;
      this.team = team;
      this.posX = x;
      this.posY = y;
      this.facing = direction;
      this.level = level;
      this.ammo = ammo;
      this.statusAnim.setFrames(0, new long[]{2L, 2L});
      // Built after the other fields are set, since the machine is given this tank and reset
      // enters its state 0 right away.
      this.stateMachine = new TimedStateMachine(script, this);
      this.reset();
   }

   public final void reset() {
      this.stateMachine.enter(0);
   }

   public final void updateStatus() {
      // Every call first enters state 4, whatever the status outcome.
      this.stateMachine.enter(4);
      if (this.team == 0) {
         int index;
         // Finds the first weapon whose kind is -3. This assumes such an entry exists in
         // weapons; the scan has no bound of its own.
         for(index = 0; this.weapons[index].kind != -3; ++index) {
         }

         // weapons may be longer than ammo; the found index is used only when ammo has an entry
         // for it.
         if (index < this.ammo.length) {
            // With rounds left the counter is held full. With none it grows by one per call and
            // the sixth call grants a round: after shoot sets it to 0 with ammo at 0, six calls
            // later ammo becomes 1.
            if (this.ammo[index] > 0) {
               this.reloadCount = 6;
            } else if (this.reloadCount < 6) {
               ++this.reloadCount;
               if (this.reloadCount == 6) {
                  ++this.ammo[index];
               }
            }
         }
      } else if (this.statusKind > 0 && this.statusTimer > 0) {
         // Status damage goes through takeDamage, so armor applies; the -1 kind is not stored
         // there because a status is already active.
         if (this.statusValue > 0) {
            this.takeDamage(this.statusValue, -1, 0, 0);
         }

         // A timer of 3 deals damage on three calls; the third reaches 0 and falls through to
         // clear the status.
         --this.statusTimer;
         if (this.statusTimer > 0) {
            return;
         }
      }

      // Reached by team 0 on every call, by others with no active status, and when the timer runs
      // out.
      this.statusKind = 0;
      this.statusTimer = 0;
      this.statusValue = 0;
   }

   public final boolean isIdle() {
      return this.stateMachine.currentState == 0;
   }

   public final boolean isAiming() {
      return this.stateMachine.currentState == 4;
   }

   public final boolean isDead() {
      return this.stateMachine.currentState == 11;
   }

   public final int getHealth() {
      return this.health;
   }

   /**
    * setHealth(-5) stores 0 and moves to state 11; setHealth(maxHealth + 10) stores maxHealth.
    */
   public final void setHealth(int value) {
      this.health = value;
      if (this.health <= 0) {
         this.health = 0;
         this.stateMachine.transitionTo(11);
      } else if (this.health > this.maxHealth) {
         this.health = this.maxHealth;
      }

   }

   /**
    * Ignored unless aiming in state 4 and free of status 2.
    */
   public final void setAimSpeed(int speed) {
      if (this.stateMachine.currentState == 4 && this.statusKind != 2) {
         this.aimSpeed = speed;
      }

   }

   public final void stopAim() {
      this.aimSpeed = 0;
   }

   /**
    * Moves to state 3 with the given rate; update raises power only in state 5.
    */
   public final void startCharge(int rate) {
      // Charging needs ammo (positive or unlimited), a charged weapon, and the aiming
      // state. Power restarts from 0 on every charge.
      if ((this.ammo[this.selectedWeapon] > 0 || this.ammo[this.selectedWeapon] == -1) && this.statusKind != 2 && this.weapons[this.selectedWeapon].charged && this.stateMachine.currentState == 4) {
         this.power = 0;
         this.chargeRate = rate;
         this.stateMachine.transitionTo(3);
      }

   }

   /**
    * Firing entry point: a kind -2 weapon launches the tank and moves the given machine to state
    * 2, and any other kind goes to shoot with the target values.
    */
   public final void strike(TimedStateMachine machine, int x, int y, LevelScreen screen) {
      // Allowed from aiming or charging. Weapons of kind -2 launch the tank itself: the
      // jump point starts at the tank and is moved by update while in state 10.
      if (this.statusKind != 2 && (this.stateMachine.currentState == 4 || this.stateMachine.currentState == 5) && (this.ammo[this.selectedWeapon] > 0 || this.ammo[this.selectedWeapon] == -1)) {
         switch(this.weapons[this.selectedWeapon].kind) {
         case -2:
            this.stateMachine.transitionTo(10);
            this.jumpX = this.posX;
            this.jumpY = this.posY;
            machine.transitionTo(2);
            // The launched tank becomes the level's active projectile, and one round is used
            // unless ammo is unlimited.
            this.level.activeProjectile = this;
            if (this.ammo[this.selectedWeapon] != -1) {
               --this.ammo[this.selectedWeapon];
            }
            break;
         default:
            this.shoot(x, y, screen);
         }
      }

   }

   /**
    * Allowed from states 4 and 7. With facing 1 the start velocity is (3, -9); gravity of 2 per
    * time unit in move turns the rise into a fall after five time units.
    */
   public final void jump(int direction) {
      if ((this.stateMachine.currentState == 4 || this.stateMachine.currentState == 7) && this.statusKind != 2) {
         this.stateMachine.transitionTo(1);
         this.facing = direction;
         this.velX = 6 * this.facing / 2;
         this.velY = -9;
      }

   }

   /**
    * Ends walking: state 8 keeps the walking branch of update, which returns early once moveDir is
    * 0.
    */
   public final void release() {
      if (this.stateMachine.currentState == 2 || this.stateMachine.currentState == 8) {
         this.stateMachine.transitionTo(8);
         this.moveDir = 0;
      }

   }

   /**
    * An index past the ammo array keeps the previous weapon; either way the machine passes through
    * states 9 and 2.
    */
   public final void selectWeapon(int index) {
      if (index < this.ammo.length) {
         this.selectedWeapon = index;
      }

      this.stateMachine.transitionTo(9);
      this.stateMachine.transitionTo(2);
   }

   /**
    * Ends a launch in state 10. Curves are checked from last to first, and the first whose span at
    * jumpX contains jumpY lifts the point to that span's top, range[0]; the tank then moves there,
    * enters state 1 and schedules state 9 after 20 time units.
    */
   public final void landGrapple() {
      if (this.stateMachine.currentState == 10 && this.statusKind != 2) {
         for(int index = this.level.sprites.length - 1; index >= 0; --index) {
            int[] range = new int[]{0, 0};
            this.level.sprites[index].evaluate(this.jumpX, range);
            if (this.jumpY <= range[1] && this.jumpY >= range[0]) {
               this.jumpY = range[0];
               break;
            }
         }

         this.posX = this.jumpX;
         this.posY = this.jumpY;
         this.stateMachine.transitionTo(1);
         this.stateMachine.startTimer(20L, 9);
      }

   }

   public final int getX() {
      return this.posX;
   }

   public final void setX(int x) {
      this.posX = x;
   }

   public final int getY() {
      return this.posY;
   }

   public final void setY(int y) {
      this.posY = y;
   }

   public final int getDx() {
      return this.velX;
   }

   /**
    * Ignored once dead; any change clears grounded so isStopped reports the tank as moving.
    */
   public final void setDx(int vx) {
      if (this.stateMachine.currentState != 11) {
         this.velX = vx;
         this.grounded = false;
      }

   }

   public final int getDy() {
      return this.velY;
   }

   public final void setDy(int vy) {
      if (this.stateMachine.currentState != 11) {
         this.velY = vy;
         this.grounded = false;
      }

   }

   /**
    * Position uses the old velocity before gravity adds 2 per time unit to velY. x is kept in
    * 10..levelWidth-10 so the 20-wide body stays inside: with levelWidth 240, posX 235 becomes
    * 230.
    */
   public final void move(long deltaTime) {
      this.posX = (int)(this.posX + this.velX * deltaTime);
      this.posY = (int)(this.posY + this.velY * deltaTime);
      this.velY = (int)(this.velY + 2L * deltaTime);
      if (this.posX + 10 > this.level.levelWidth) {
         this.posX = this.level.levelWidth - 10;
      } else if (this.posX - 10 < 0) {
         this.posX = 10;
      }

   }

   /**
    * Tests the segment from (x1, y1) to (x2, y2). The first projectile in enumeration order within
    * 15 of it wins, with its position written to point; otherwise curves are tested from last to
    * first and intersectSegment fills point. Returns null when nothing is hit.
    */
   public final Curve findHit(int x1, int y1, int x2, int y2, int[] point) {
      Enumeration projectileIter = this.level.projectiles.elements();

      while(true) {
         Projectile projectile;
         do {
            if (!projectileIter.hasMoreElements()) {
               for(int index = this.level.sprites.length - 1; index >= 0; --index) {
                  ProfileCurve curve = this.level.sprites[index];
                  if (curve.intersectSegment(x1, y1, x2, y2, point)) {
                     return curve;
                  }
               }

               return null;
            }

            projectile = (Projectile)projectileIter.nextElement();
         } while(GameCanvas.distanceToSegment(x1, y1, x2, y2, projectile.getX(), projectile.getY()) > 15);

         point[0] = projectile.getX();
         point[1] = projectile.getY();
         return projectile;
      }
   }

   /**
    * Acts only below the level's bottom: the tank dies, is parked 20 below the bottom and marked
    * grounded so isStopped reports it as stopped.
    */
   public final void remove() {
      if (this.posY > this.level.levelHeight) {
         this.setHealth(0);
         this.posY = this.level.levelHeight + 20;
         this.grounded = true;
      }

   }

   /**
    * Any hit, including a hitscan hit from shoot, returns the tank to state 4.
    */
   public final void onHit(Curve surface, int x, int y) {
      this.stateMachine.transitionTo(4);
   }

   public final void bounce(Curve surface, int x, int y) {
      // Old position and velocity are kept so a contact that is not a landing can be undone.
      int oldX = this.posX;
      int oldY = this.posY;
      int oldVelX = this.velX;
      int oldVelY = this.velY;
      this.posX = x;
      this.posY = y;
      // Reflects and quarters the velocity with integer division: velY 5 becomes -1, which is then
      // zeroed, and velY 3 becomes 0.
      this.velX = -this.velX / 4;
      this.velY = -this.velY / 4;
      if (this.velY == -1) {
         this.velY = 0;
      }

      // Only the given surface among the level's curves is examined; when it is not one of them,
      // only the reflected velocity and contact point remain.
      for(int index = this.level.sprites.length - 1; index >= 0; --index) {
         ProfileCurve curve = this.level.sprites[index];
         if (curve == surface) {
            int[] range = new int[2];
            curve.evaluate(this.posX, range);
            // Land only when closer to the top of the surface than to its bottom
            if (Math.abs(range[1] - this.posY) >= Math.abs(range[0] - this.posY)) {
               // Landing stops the tank and enters state 7, or state 11 when health is already 0.
               this.velX = 0;
               this.velY = 0;
               this.grounded = true;
               this.stateMachine.transitionTo(7);
               if (this.health <= 0) {
                  this.stateMachine.transitionTo(11);
               }
            } else {
               // A contact nearer the bottom undoes the whole call.
               this.posX = oldX;
               this.posY = oldY;
               this.velX = oldVelX;
               this.velY = oldVelY;
            }
            break;
         }
      }

   }

   public final boolean isStopped() {
      return this.grounded;
   }

   /**
    * Sets animation frames and the grounded flag per code: 0 idle frames; 1 and 9 frame 2
    * airborne; 2 and 8 frame 2 grounded; 3 frame 7; 4 and 7 frame 10 for kind -3, else frame 6; 10
    * the selected weapon's frame plus 1; 11 frame 8. Other codes change nothing.
    */
   public final void onKeyPressed(int keyCode) {
      if (keyCode == 0) {
         this.animation.setFrames(0, new long[]{8L, 8L});
         this.grounded = true;
      } else if (keyCode != 1 && keyCode != 9) {
         if (keyCode != 2 && keyCode != 8) {
            if (keyCode == 3) {
               this.animation.setFrames(7, new long[]{8L});
               // Counts as landed only when both velocity parts are 0, and then schedules state 9
               // after 10 time units.
               if (this.velX == 0 && this.velY == 0) {
                  this.grounded = true;
                  this.stateMachine.startTimer(10L, 9);
               } else {
                  this.grounded = false;
               }
            } else if (keyCode != 4 && keyCode != 7) {
               if (keyCode == 11) {
                  this.animation.setFrames(8, new long[]{8L});
               } else if (keyCode == 10) {
                  this.animation.setFrames(this.weapons[this.selectedWeapon].frame + 1, new long[]{8L, 8L});
                  this.grounded = true;
               }
            } else {
               if (this.weapons[this.selectedWeapon].kind == -3) {
                  this.animation.setFrames(10, new long[]{8L});
               } else {
                  this.animation.setFrames(6, new long[]{8L});
               }

               this.grounded = true;
            }
         } else {
            this.animation.setFrames(2, new long[]{8L, 8L, 8L, 8L});
            this.grounded = true;
         }
      } else {
         this.animation.setFrames(2, new long[]{8L, 8L, 8L, 8L});
         this.grounded = false;
      }

   }

   public final void onKeyReleased(int keyCode) {
   }

   /**
    * Allowed from states 4, 7 and 2 without status 2. A direction of 0 stops walking but keeps the
    * old facing.
    */
   public final void setMoveDir(int direction) {
      if ((this.stateMachine.currentState == 4 || this.stateMachine.currentState == 7 || this.stateMachine.currentState == 2) && this.statusKind != 2) {
         this.stateMachine.transitionTo(0);
         if (direction < 0) {
            this.facing = -1;
         } else if (direction > 0) {
            this.facing = 1;
         }

         this.moveDir = direction;
      }

   }

   public final void update(long deltaTime) {
      // The machine advances first, so the branches below see the state after any timer has fired.
      this.stateMachine.update(deltaTime);
      if (this.statusKind > 0) {
         this.statusAnim.advance(deltaTime);
      }

      // Launched: the jump point moves and is clamped to x in 0..levelWidth-1 and y in
      // 10..levelHeight+9.
      if (this.stateMachine.currentState == 10) {
         this.jumpX = (int)(this.jumpX + this.jumpVelX * deltaTime);
         this.jumpY = (int)(this.jumpY + this.jumpVelY * deltaTime);
         if (this.jumpY < 10) {
            this.jumpY = 10;
         }

         if (this.jumpY >= this.level.levelHeight + 10) {
            this.jumpY = this.level.levelHeight + 10 - 1;
         }

         if (this.jumpX >= this.level.levelWidth) {
            this.jumpX = this.level.levelWidth - 1;
         }

         if (this.jumpX <= 0) {
            this.jumpX = 0;
         }

         this.animation.advance(deltaTime);
      } else {
         if (this.stateMachine.currentState == 2 || this.stateMachine.currentState == 8) {
            this.animation.advance(deltaTime);
            // moveDir -2 over 3 time units gives a step of -6 along each curve.
            int step = this.moveDir * (int)deltaTime;
            if (step == 0) {
               return;
            }

            // Each curve that can measure a distance for the current point, returning something
            // other than -100, offers the point step further along it.
            int[] candidateX = new int[this.level.sprites.length];
            int[] candidateY = new int[this.level.sprites.length];
            int[] candidateCurve = new int[this.level.sprites.length];
            int count = 0;

            for(int curveIndex = 0; curveIndex < this.level.sprites.length; ++curveIndex) {
               ProfileCurve curve = this.level.sprites[curveIndex];
               int along = curve.measureDistance(this.posX, this.posY);
               if (along != -100) {
                  int[] point = new int[]{0, 0};
                  curve.pointAtDistance(along + step, point);
                  candidateX[count] = point[0];
                  candidateY[count] = point[1];
                  candidateCurve[count] = curveIndex;
                  ++count;
               }
            }

            // With no candidates posX is unchanged, so neither settling branch runs.
            int bestCurve = 0;
            int bestDistance = 0;
            int startX = this.posX;
            int startY = this.posY;
            int index = 0;

            // Pick the candidate closest to the current position, then settle onto its curve
            while(true) {
               if (index >= count) {
                  // After moving right the tank is pulled inside the right edge, then placed on
                  // the chosen curve's top at posX, a -100 sample keeping the current y; if that y
                  // lies below the level or above 20, x steps one back left and the curve is
                  // sampled again.
                  if (this.posX > startX) {
                     if (this.posX + 10 > this.level.levelWidth) {
                        this.posX = this.level.levelWidth - 10;
                     }

                     boolean onGround;
                     do {
                        onGround = true;
                        int[] range = new int[2];
                        this.level.sprites[bestCurve].evaluate(this.posX, range);
                        if (range[0] != -100) {
                           this.posY = range[0];
                        }

                        if (this.posY > this.level.levelHeight || this.posY < 20) {
                           --this.posX;
                           onGround = false;
                        }
                     } while(!onGround);
                  } else if (this.posX < startX) {
                     if (this.posX - 10 < 0) {
                        this.posX = 10;
                     }

                     boolean onGround;
                     do {
                        onGround = true;
                        int[] range = new int[2];
                        this.level.sprites[bestCurve].evaluate(this.posX, range);
                        if (range[0] != -100) {
                           this.posY = range[0];
                        }

                        if (this.posY > this.level.levelHeight || this.posY < 20) {
                           ++this.posX;
                           onGround = false;
                        }
                     } while(!onGround);
                  }
                  break;
               }

               int distance = Math.abs(startX - candidateX[index]) + Math.abs(startY - candidateY[index]);
               // Manhattan distance from the start; on a tie the earlier curve is kept.
               if (index == 0 || bestDistance > distance) {
                  this.posX = candidateX[index];
                  this.posY = candidateY[index];
                  bestCurve = candidateCurve[index];
                  bestDistance = Math.abs(startX - candidateX[index]) + Math.abs(startY - candidateY[index]);
               }

               ++index;
            }
         } else if (this.stateMachine.currentState != 4 && this.stateMachine.currentState != 7) {
            // Charging: power 20 with chargeRate 3 over 10 time units reaches 50; anything above
            // 100 is cut to 100.
            if (this.stateMachine.currentState == 5) {
               this.power = (int)(this.power + this.chargeRate * deltaTime);
               if (this.power > 100) {
                  this.power = 100;
               }
            } else if (this.stateMachine.currentState == 0) {
               this.animation.advance(deltaTime);
            }
         } else {
            // States 4 and 7 turn the aim only while aimSpeed is non-zero.
            if (this.aimSpeed == 0) {
               return;
            }

            int oldZone;
            // Zones split the aim at 45 and -45 degrees: 0 above, 2 below, 1 between, the same
            // split draw uses for the gun frame.
            if (this.aimAngle > 45) {
               oldZone = 0;
            } else if (this.aimAngle < -45) {
               oldZone = 2;
            } else {
               oldZone = 1;
            }

            this.aimAngle = (int)(this.aimAngle + this.aimSpeed * deltaTime);
            // aimAngle 80 with aimSpeed 3 over 5 units would reach 95 and is capped at 90.
            if (this.aimAngle < -90) {
               this.aimAngle = -90;
            }

            if (this.aimAngle > 90) {
               this.aimAngle = 90;
            }

            int newZone;
            if (this.aimAngle > 45) {
               newZone = 0;
            } else if (this.aimAngle < -45) {
               newZone = 2;
            } else {
               newZone = 1;
            }

            if (oldZone == newZone) {
               return;
            }
         }
      }
   }

   /**
    * Draws in screen space by adding cameraX and cameraY. Each sheet is a grid of 20 by 20 cells:
    * a clip exposes one cell, the sheet is shifted left by frame times 20 and up by row times 20,
    * and the clip is then reset to the canvas. Anchor 20 is Graphics.TOP | Graphics.LEFT.
    */
   public final void draw(int cameraX, int cameraY, int canvasWidth, int canvasHeight, Graphics g, Image animationSprite, Image gunSprite, Image[] statusSprites) {
      // Launched: only the jump point's frame is drawn, from the gun sheet.
      if (this.stateMachine.currentState == 10) {
         int left = this.jumpX - 10;
         int top = this.jumpY - 20;
         g.setClip(left + cameraX, top + cameraY, 20, 20);
         g.drawImage(gunSprite, left + cameraX - this.animation.currentFrame() * 20, top + cameraY, 20);
         g.setClip(0, 0, canvasWidth, canvasHeight);
      } else {
         int left = this.posX - 10;
         int top = this.posY - 20;
         g.setClip(left + cameraX, top + cameraY, 20, 20);
         int rowOffset = 0;
         // Facing -1 uses the sheet's second row.
         if (this.facing == -1) {
            rowOffset = 20;
         }

         g.drawImage(animationSprite, left + cameraX - this.animation.currentFrame() * 20, top + cameraY - rowOffset, 20);
         g.setClip(0, 0, canvasWidth, canvasHeight);
         GameState weapon = this.weapons[this.selectedWeapon];
         if (weapon.kind != -3) {
            // Charged weapons add an overlay from column 9, 180 pixels in, of the body sheet,
            // moved 2 pixels against facing; in state 6 it always uses the second row, while
            // states 4, 5 and 7 keep the facing row.
            if ((this.stateMachine.currentState == 4 || this.stateMachine.currentState == 5 || this.stateMachine.currentState == 7 || this.stateMachine.currentState == 6) && weapon.charged) {
               if (this.stateMachine.currentState == 6) {
                  int gunShift;
                  if (this.facing == 1) {
                     gunShift = -2;
                  } else {
                     gunShift = 2;
                  }

                  if (this.facing == 1) {
                     rowOffset = 20;
                  }

                  g.setClip(left + gunShift + cameraX, top + cameraY, 20, 20);
                  g.drawImage(animationSprite, left + gunShift + cameraX - 180, top + cameraY - rowOffset, 20);
               } else if (this.stateMachine.currentState == 4 || this.stateMachine.currentState == 5 || this.stateMachine.currentState == 7) {
                  int gunShift;
                  if (this.facing == 1) {
                     gunShift = -2;
                  } else {
                     gunShift = 2;
                  }

                  if (this.facing != 1) {
                     rowOffset = 20;
                  }

                  g.setClip(left + gunShift + cameraX, top + cameraY, 20, 20);
                  g.drawImage(animationSprite, left + gunShift + cameraX - 180, top + cameraY - rowOffset, 20);
               }

               g.setClip(0, 0, canvasWidth, canvasHeight);
            }

            // The gun shows only in states 4 and 5, from the gun sheet at column weapon.frame plus
            // the aim zone.
            if (this.stateMachine.currentState == 4 || this.stateMachine.currentState == 5) {
               int gunRow = 0;
               if (this.facing == -1) {
                  gunRow = 20;
               }

               int gunX = left;
               // The gun is offset by the weapon's gunOffsetY, gunOffsetX and charged values, mirrored by
               // facing.
               int gunY = top + weapon.gunOffsetY;
               if (this.facing == 1) {
                  if (weapon.charged) {
                     gunX -= 5;
                     gunY -= 5;
                  } else {
                     gunX += 4;
                  }

                  gunX += weapon.gunOffsetX;
               } else {
                  if (weapon.charged) {
                     gunX += 5;
                     gunY -= 5;
                  } else {
                     gunX -= 4;
                  }

                  gunX -= weapon.gunOffsetX;
               }

               g.setClip(gunX + cameraX, gunY + cameraY, 20, 20);
               int aimZone = 0;
               // Only weapons not charged, and not of kind -2, pick a gun frame by aim zone.
               if (!weapon.charged && weapon.kind != -2) {
                  if (this.aimAngle > 45) {
                     aimZone = 0;
                  } else if (this.aimAngle < -45) {
                     aimZone = 2;
                  } else {
                     aimZone = 1;
                  }
               }

               g.drawImage(gunSprite, gunX + cameraX - (weapon.frame + aimZone) * 20, gunY + cameraY - gunRow, 20);
               g.setClip(0, 0, canvasWidth, canvasHeight);
            }
         }

         if (this.stateMachine.currentState == 4 || this.stateMachine.currentState == 5) {
            // The crosshair sits 20 pixels out along the aim from 7 above the base; screen y grows
            // downward, so an upward aim subtracts the sine. At angle 0 it is 20 pixels ahead at
            // the same height.
            if (weapon.aimed) {
               // Trig tables are scaled by 10000
               int aimX = this.posX + cameraX + this.facing * (20 * GameCanvas.cosTable[Math.abs(this.aimAngle)] / 10000);
               int aimY;
               if (this.aimAngle < 0) {
                  aimY = this.posY + cameraY - 7 + GameCanvas.sinTable[Math.abs(this.aimAngle)] * 20 / 10000;
               } else {
                  aimY = this.posY + cameraY - 7 + -GameCanvas.sinTable[this.aimAngle] * 20 / 10000;
               }

               g.setColor(16711680);
               g.drawArc(aimX - 2, aimY - 2, 4, 4, 0, 360);
               g.drawArc(aimX - 2 - 2, aimY - 2 - 2, 8, 8, 0, 360);
               g.drawLine(aimX - 2 - 3, aimY, aimX + 2 + 3, aimY);
               g.drawLine(aimX, aimY - 2 - 3, aimX, aimY + 2 + 3);
            }

            // Power bar 20 pixels wide and 4 high, starting 20 left of the centre: power 50 fills
            // 10 pixels.
            if (this.stateMachine.currentState == 5) {
               g.setColor(-65468);
               g.fillRect(left - 10 + cameraX, top + cameraY, 20 * this.power / 100, 4);
               g.setColor(0);
               g.drawRect(left - 10 + cameraX, top + cameraY, 20, 4);
            }
         }

         // Health label for each tank of a team above 0, and for team 0 unless it is the level's
         // active cell; hidden once health is 0. Anchor 33 is Graphics.BOTTOM | Graphics.HCENTER,
         // so the text ends 20 above the base inside a one-pixel bordered box.
         if ((this.team > 0 || this.level.activeCell != this) && this.health > 0) {
            Font font = g.getFont();
            int textHeight = font.getHeight();
            String text = String.valueOf(this.health);
            int textWidth = font.stringWidth(text);
            g.setColor(-14723918);
            g.fillRect(this.posX + cameraX - textWidth / 2 - 1, this.posY + cameraY - 20 - textHeight - 1, textWidth + 2, textHeight + 2);
            g.setColor(16777215);
            g.drawRect(this.posX + cameraX - textWidth / 2 - 1, this.posY + cameraY - 20 - textHeight - 1, textWidth + 2, textHeight + 2);
            g.setColor(16777215);
            g.drawString(text, this.posX + cameraX + 1, this.posY + cameraY - 20, 33);
         }

         // Status icons start at index 46 of statusSprites: statusKind 1 uses entry 46, kind 2
         // entry 47.
         if (this.health > 0 && this.statusKind > 0) {
            g.setClip(left + cameraX, top + cameraY, 20, 20);
            g.drawImage(statusSprites[46 + this.statusKind - 1], left + cameraX - this.statusAnim.currentFrame() * 20, top + cameraY, 20);
            g.setClip(0, 0, canvasWidth, canvasHeight);
         }
      }

   }

   /**
    * There are three firing modes. Kind -3 drops several projectiles from above. A weapon
    * not charged traces a hitscan line. A charged one fires a ballistic shot, only while
    * charging.
    */
   public void shoot(int targetX, int targetY, LevelScreen levelScreen) {
      if ((this.ammo[this.selectedWeapon] > 0 || this.ammo[this.selectedWeapon] == -1) && this.statusKind != 2) {
         GameState weapon = this.weapons[this.selectedWeapon];
         if (weapon.kind == -3) {
            // For example, targetX 300 and shotCount 4 give a spacing of 60, with drops starting at
            // targetY+40 and 60 apart. Here targetY is used as the x origin of the first drop.
            int spacing = targetX / (weapon.shotCount + 1);
            Projectile[] drops = new Projectile[weapon.shotCount];
            int dropCount = 0;
            int dropX = targetY + (spacing >> 1) + 10;
            int tankLeft = this.posX - 10;
            int tankRight = tankLeft + 20;

            // The loop adds spacing after each drop, so drops sit spacing apart unless one is
            // moved away from the tank.
            for(int dropIndex = 0; dropIndex < weapon.shotCount; dropX += spacing) {
               FrameSequence dropAnim = new FrameSequence();
               dropAnim.setFrames(weapon.frame, new long[]{1L});
               int spanStart = dropX - 10;
               int spanEnd = spanStart + 40;
               // Keep drops from landing on the shooter itself
               if (spanStart <= tankRight && spanStart > tankLeft || spanEnd >= tankLeft && tankRight > spanEnd) {
                  // A drop whose 40-wide span overlaps the tank is moved 30 past its right edge,
                  // and later drops continue from there.
                  dropX = tankRight + 30;
               }

               // Needs weapon.blastRadius to differ from weapon.radius, or the division fails.
               Projectile drop = new Projectile(dropX, 0, 0, 0, weapon.radius, weapon.damage / (weapon.blastRadius - weapon.radius), weapon.fuse, weapon.damage * this.getPercent() / 100, 5, dropAnim, weapon.shotCount, levelScreen, false, weapon.effect, weapon.statusKind, weapon.statusTime, weapon.statusDamage, levelScreen.level);
               // Each drop starts at y 0 with no velocity; getPercent is 100, so the full damage
               // is passed.
               drop.setOwner(this);
               drops[dropCount++] = drop;
               ++dropIndex;
            }

            // The middle drop becomes the active projectile, so shotCount must be at least 1.
            this.level.activeProjectile = drops[weapon.shotCount >> 1];
            if (this.ammo[this.selectedWeapon] != -1) {
               --this.ammo[this.selectedWeapon];
            }

            // Restarts reload counting in updateStatus.
            this.reloadCount = 0;
            this.stateMachine.transitionTo(5);
         } else if (!weapon.charged) {
            int startX;
            int startY;
            int endX;
            int endY;
            // Negative aims index the tables by absolute value and add the sine, since screen y
            // grows downward.
            if (this.aimAngle < 0) {
               // Muzzle is 15 units out along the aim, 10 above the tank's base. The trace runs
               // weapon.speed further along the same line.
               startX = 15 * GameCanvas.cosTable[Math.abs(this.aimAngle)] / 10000 * this.facing + this.posX;
               startY = 15 * GameCanvas.sinTable[Math.abs(this.aimAngle)] / 10000 + this.posY - 10;
               endX = (15 + weapon.speed) * GameCanvas.cosTable[Math.abs(this.aimAngle)] / 10000 * this.facing + this.posX;
               endY = (15 + weapon.speed) * GameCanvas.sinTable[Math.abs(this.aimAngle)] / 10000 + this.posY - 10;
            } else {
               startX = 15 * GameCanvas.cosTable[this.aimAngle] / 10000 * this.facing + this.posX;
               startY = -(15 * GameCanvas.sinTable[this.aimAngle] / 10000) + this.posY - 10;
               endX = (15 + weapon.speed) * GameCanvas.cosTable[this.aimAngle] / 10000 * this.facing + this.posX;
               endY = -((15 + weapon.speed) * GameCanvas.sinTable[this.aimAngle] / 10000) + this.posY - 10;
            }

            int originX = startX;
            int originY = startY;
            boolean hitAny = false;
            // findTarget returns null when any terrain crosses the whole trace, so terrain blocks
            // every hit.
            Tank target = this.findTarget(startX, startY, endX, endY, weapon.radius, (Tank)null);

            // Each pass excludes only the target just hit and searches again from a start moved to
            // that target's x.
            for(; target != null; target = this.findTarget(startX, startY, endX, endY, weapon.radius, target)) {
               hitAny = true;
               startX = target.getX();
               // startY is interpolated on the original line; a vertical trace uses run 1 to avoid
               // dividing by zero.
               int run = endX - originX;
               if (run == 0) {
                  run = 1;
               }

               startY = originY + (startX - originX) * (endY - originY) / run;
               // Knockback pushes 2 per time unit away from the shooter and upward by a fifth of
               // the damage: damage 50 gives velY -10.
               if (target.getX() > this.getX()) {
                  target.setDx(2);
               } else if (target.getX() < this.getX()) {
                  target.setDx(-2);
               }

               target.setDy(-weapon.damage / 5);
               target.takeDamage(weapon.damage, weapon.statusKind, weapon.statusTime, weapon.statusDamage);
               AnimatedSprite hitEffect = new AnimatedSprite(target.getX(), target.getY() - 10, weapon.effect);
               this.level.effects.addElement(hitEffect);
               target.onHit((Curve)null, target.getX(), target.getY());
               // Only piercing weapons continue past the first target
               if (!weapon.piercing || (target.getX() <= this.getX() || startX >= endX) && (target.getX() >= this.getX() || startX <= endX)) {
                  break;
               }
            }

            // A break leaves target set, so only a trace that ends with no further target shows an
            // effect at its end, and the camera moves there only when nothing was hit.
            if (target == null) {
               AnimatedSprite endEffect = new AnimatedSprite(endX, endY, weapon.effect);
               this.level.effects.addElement(endEffect);
               if (!hitAny) {
                  levelScreen.cameraX = endX;
                  levelScreen.cameraY = endY;
               }
            }

            if (this.ammo[this.selectedWeapon] != -1) {
               --this.ammo[this.selectedWeapon];
            }

            levelScreen.canvas.startPlayback();
            this.stateMachine.transitionTo(5);
         } else if (this.stateMachine.currentState == 5) {
            FrameSequence shotAnim = new FrameSequence();
            shotAnim.setFrames(weapon.frame, new long[]{1L});
            if (this.aimAngle < 0) {
               int shotX = 15 * GameCanvas.cosTable[Math.abs(this.aimAngle)] / 10000 * this.facing + this.posX;
               int shotY = 15 * GameCanvas.sinTable[Math.abs(this.aimAngle)] / 10000 + this.posY - 10;
               // Speed is scaled by power percent and split by the tables: speed 20, power 50,
               // facing 1 and angle 0 give velocity (10, 0).
               int shotVelX = weapon.speed * this.power / 100 * this.facing * GameCanvas.cosTable[Math.abs(this.aimAngle)] / 10000;
               int shotVelY = weapon.speed * Math.abs(this.power) / 100 * GameCanvas.sinTable[Math.abs(this.aimAngle)] / 10000;
               Projectile shot = new Projectile(shotX, shotY, shotVelX, shotVelY, weapon.radius, weapon.damage / (weapon.blastRadius - weapon.radius), weapon.fuse, weapon.damage * this.getPercent() / 100, 5, shotAnim, weapon.shotCount, levelScreen, false, weapon.effect, weapon.statusKind, weapon.statusTime, weapon.statusDamage, levelScreen.level);
               shot.setOwner(this);
            } else {
               int shotX = 15 * GameCanvas.cosTable[this.aimAngle] / 10000 * this.facing + this.posX;
               int shotY = -(15 * GameCanvas.sinTable[this.aimAngle] / 10000) + this.posY - 10;
               int shotVelX = weapon.speed * this.power / 100 * this.facing * GameCanvas.cosTable[this.aimAngle] / 10000;
               int shotVelY = -weapon.speed * Math.abs(this.power) / 100 * GameCanvas.sinTable[this.aimAngle] / 10000;
               Projectile shot = new Projectile(shotX, shotY, shotVelX, shotVelY, weapon.radius, weapon.damage / (weapon.blastRadius - weapon.radius), weapon.fuse, weapon.damage * this.getPercent() / 100, 5, shotAnim, weapon.shotCount, levelScreen, false, weapon.effect, weapon.statusKind, weapon.statusTime, weapon.statusDamage, levelScreen.level);
               shot.setOwner(this);
            }

            if (this.ammo[this.selectedWeapon] != -1) {
               --this.ammo[this.selectedWeapon];
            }

            // Re-selecting the same weapon passes the machine through states 9 and 2 before the
            // final transition.
            this.selectWeapon(this.selectedWeapon);
            // A negative fuse on the weapon switches to state 6 instead of 5.
            if (this.weapons[this.selectedWeapon].fuse < 0) {
               this.stateMachine.transitionTo(6);
            } else {
               this.stateMachine.transitionTo(5);
            }
         } else {
            return;
         }

         // Ammo, a status block or an unhandled mode leaves the method before this point.
         // Otherwise state 9 follows after shotDelay time units, or at once when shotDelay is not
         // positive.
         if (weapon.shotDelay > 0) {
            this.stateMachine.startTimer(weapon.shotDelay, 9);
         } else {
            this.stateMachine.transitionTo(9);
         }

      }
   }

   /**
    * Armor removes its percent, rounding toward zero: damage 40 with armor 25 takes 30. A status
    * is stored only for teams above 0 with none active, so a running status is never replaced.
    * Negative damage heals, capped at maxHealth by setHealth.
    */
   public final void takeDamage(int damage, int statusKind, int statusTimer, int statusValue) {
      int reduced = damage * (100 - this.armor) / 100;
      if (this.team > 0 && this.statusKind <= 0) {
         this.statusKind = statusKind;
         this.statusTimer = statusTimer;
         this.statusValue = statusValue;
      }

      this.setHealth(this.health - reduced);
      // The damaged tank becomes the level's active projectile.
      this.level.activeProjectile = this;
   }

   /**
    * Percent applied to projectile damage in shoot; always 100.
    */
   public final int getPercent() {
      return 100;
   }

   /**
    * Returns null if any level curve crosses the segment. Otherwise picks, among level.cells other
    * than this and exclude, the one whose centre, 10 above its base, lies within radius + 10 of
    * the segment and is nearest to (x1, y1) by Manhattan distance; on a tie the earlier cell wins.
    * Radius 5 accepts centres up to 15 from the line.
    */
   public final Tank findTarget(int x1, int y1, int x2, int y2, int radius, Tank exclude) {
      int[] point = new int[]{0, 0};

      int index;
      for(index = 0; index < this.level.sprites.length; ++index) {
         if (this.level.sprites[index].intersectSegment(x1, y1, x2, y2, point)) {
            return null;
         }
      }

      Tank closest = null;
      int closestDistance = -1;
      index = 0;

      while(true) {
         while(index >= this.level.cells.length) {
            return closest;
         }

         Tank candidate = this.level.cells[index];
         if (candidate == this || candidate == exclude || GameCanvas.distanceToSegment(x1, y1, x2, y2, candidate.getX(), candidate.getY() - 10) > radius + 10) {
            ++index;
         } else {
            int distance = Math.abs(x1 - candidate.getX()) + Math.abs(y1 - (candidate.getY() - 10));
            if (closestDistance >= 0 && closestDistance <= distance) {
               ++index;
            } else {
               closestDistance = distance;
               closest = candidate;
               ++index;
            }
         }
      }
   }

   /**
    * Only for teams above 0: a point farther than radius from level.startCell's position, by
    * Manhattan distance, counts a miss; with radius 30, a point 20 right and 15 down counts one
    * since 35 exceeds 30.
    */
   public final void checkMiss(int x, int y, int radius) {
      if (this.team > 0) {
         int startX = this.level.startCell.posX;
         int startY = this.level.startCell.posY;
         if (Math.abs(startX - x) + Math.abs(startY - y) > radius) {
            ++this.missCount;
         }
      }

   }
}
