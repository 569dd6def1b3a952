/*
 * Drives the player sprite. The constructor loads its body and effect animations, three Cannon
 * objects and the cannon HUD bitmaps, all sized by GameThread.scaleLevel. Input arrives as key
 * codes through onKeyDown/onKeyUp or as numbered states through setState, and both paths set the
 * same movement flags and animation indices that update(elapsed) then applies each frame. Level
 * geometry comes in through landOn and clampToView, which set groundY, minX and maxX, and through
 * setTouch, which records a ladder X. Firing and cannon switching are gated on the selected
 * cannon's cooldown (elapsed against duration), and a switch completes in update after switchDelay
 * ms. Many fields are static, so every instance shares them, and reset clears most of them.
 */
package com.evvitix.demo.spheremare;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

public final class SpherePlayer extends Sprite {
    /**
     * Nothing in this class sets this to true. update clears it after more than 5000 ms of
     * recoilTime, and reset clears it too.
     */
    public static boolean recoiling;
    public Cannon[] cannons;
    /**
     * landed is set by landOn when the feet first reach an upper platform band, and cleared by a
     * drop or by setTouch(false). fallingOff makes update run only the fall branch until posY
     * passes deathY. effectActive lasts from startEffect until update passes 15000 ms of
     * effectTime.
     */
    public static boolean landed, stateStarted, fallingOff, effectActive, effectEnded;
    /**
     * groundY is the posY at which the sprite stands (a platform top minus height). update clamps
     * posX to minX..maxX. The static height and width copy the Sprite fields set in the
     * constructor, and effectTime counts ms since startEffect.
     */
    public static int groundY, maxX, minX, waitTime, height,
                      hitInsetX, hitInsetY, effectTime;
    /**
     * bodyAnim indexes bodyAnims: 0 idle, 1 the four move frames, 2 fire, 3 the two fall frames
     * (set by jump), 4 the two climb frames, 5 air, 6 air fire. effectAnim indexes the overlay
     * drawn over it and is always set alongside bodyAnim: 0 with idle or fire, 1 with moving, 2
     * with ladder and air poses.
     */
    private Animation2 bodyAnims[], effectAnims[];
    Bitmap baseBitmap, barBitmap, shadowBitmap, hookBitmap, dropBitmap;
    /**
     * Index 0..2 of the active cannon. After construction it changes only when update completes a
     * pending switch.
     */
    private int selected;
    public static int width;
    public boolean fastMode, quickSwitch;
    /**
     * deathY is the posY past which a fall ends the stage. pendingSelection holds the target
     * cannon until switchTimer exceeds switchDelay.
     */
    private int bodyAnim, effectAnim, deathY, lives, pendingSelection;
    /**
     * switchDelay is 1500 ms by default and 800 ms after setQuickSwitch. switchTimer and blinkTime
     * accumulate elapsed ms, and state keeps the last value given to setState.
     */
    private static int state, switchTimer, switchDelay, blinkTime, recoilTime;
    /**
     * Units are pixels per ms. At the middle scale, moveSpeed 0.11 moves 1.76 px in a 16 ms frame.
     */
    private float velocityY, jumpSpeed, moveSpeed;
    /**
     * dropping moves the sprite down a ladder and dropMode moves it up one. hitTarget is true once
     * the sprite's horizontal span fully covers the ladder at targetX.
     */
    private boolean dropping, movingRight, movingLeft, facingLeft, hitTarget, dropMode;
    /**
     * airborne means ladder movement: while it is set, update applies no gravity. touching mirrors
     * the last setTouch argument.
     */
    private static boolean touching, airborne, switching, blinking;
    private static int slotY;
    /**
     * slotXWide is used when GameThread.compactLayout is set and slotX otherwise. Each holds one x
     * per cannon slot.
     */
    public static int[] slotX, slotXWide;
    private static Bitmap idleFrames[], selectedFrames[], disabledFrames[];
    private static int baseWidth, hookWidth, hookHeight, slotSize;
    /**
     * -1000 means no ladder. For any posX of 0 or more, posX<targetX fails, so hitTarget cannot
     * become true.
     */
    private static int targetX = -1000;
    /**
     * Set per scale in the constructor.
     */
    static float speedLow, speedMid, speedHigh;
    static int startOffset;
    private static float gravity;
    /**
     * Reused by draw each frame. draw resets it at the end so that pre-operations do not pile up
     * across frames.
     */
    private static Matrix drawMatrix;
    /**
     * Codes for setState: 1 fires, 2 to 8 are presses (only these can play the state sound), 9 to
     * 13 are the matching releases, and 14 means no button.
     */
    private static final int stLeft = 2,
                             stRight = 3,
                             stClimb = 4,
                             stDrop = 5,
                             stCannon1 = 6,
                             stCannon2 = 7,
                             stCannon3 = 8,
                             stFire = 1,
                             stFireOff = 9,
                             stLeftOff = 10,
                             stRightOff = 11,
                             stClimbOff = 12,
                             stDropOff = 13,
                             stNoButton = 14;
    public SpherePlayer(int version) {
        int idleFrame;
        int moveFrame1;
        int moveFrame2;
        int moveFrame3;
        int moveFrame4;
        int fireFrame;
        int fallFrame1;
        int fallFrame2;
        int airFrame;
        int climbFrame1;
        int climbFrame2;
        int airFireFrame;
        // Version 1 and all other versions pass different numbers to SphereActivity.loadBitmap for
        // the same twelve body poses.
        if(version==1) {
            idleFrame = 2130837635;
            airFireFrame = 2130837632;
            moveFrame2 = 2130837637;
            climbFrame1 = 2130837630;
            moveFrame4 = 2130837639;
            fallFrame2 = 2130837626;
            fallFrame1 = 2130837625;
            fireFrame = 2130837634;
            airFrame = 2130837633;
            moveFrame3 = 2130837638;
            climbFrame2 = 2130837631;
            moveFrame1 = 2130837636;
        } else {
            idleFrame = 2130837619;
            airFireFrame = 2130837616;
            moveFrame2 = 2130837622;
            climbFrame1 = 2130837613;
            moveFrame4 = 2130837624;
            fallFrame2 = 2130837609;
            fallFrame1 = 2130837608;
            fireFrame = 2130837618;
            airFrame = 2130837617;
            moveFrame3 = 2130837623;
            climbFrame2 = 2130837614;
            moveFrame1 = 2130837621;
        }
        // Slots are filled out of index order, but all seven end up set. Each frame lasts 200 ms.
        bodyAnims = new Animation2[7];
        bodyAnims[0] = new Animation2();
        bodyAnims[0].addFrame(SphereActivity.loadBitmap(idleFrame), 200);
        bodyAnims[1] = new Animation2();
        bodyAnims[1].addFrame(SphereActivity.loadBitmap(moveFrame1), 200);
        bodyAnims[1].addFrame(SphereActivity.loadBitmap(moveFrame2), 200);
        bodyAnims[1].addFrame(SphereActivity.loadBitmap(moveFrame3), 200);
        bodyAnims[1].addFrame(SphereActivity.loadBitmap(moveFrame4), 200);
        bodyAnims[2] = new Animation2();
        bodyAnims[2].addFrame(SphereActivity.loadBitmap(fireFrame), 200);
        bodyAnims[3] = new Animation2();
        bodyAnims[3].addFrame(SphereActivity.loadBitmap(fallFrame1), 200);
        bodyAnims[3].addFrame(SphereActivity.loadBitmap(fallFrame2), 200);
        bodyAnims[5] = new Animation2();
        bodyAnims[5].addFrame(SphereActivity.loadBitmap(airFrame), 200);
        bodyAnims[4] = new Animation2();
        bodyAnims[4].addFrame(SphereActivity.loadBitmap(climbFrame1), 200);
        bodyAnims[4].addFrame(SphereActivity.loadBitmap(climbFrame2), 200);
        bodyAnims[6] = new Animation2();
        bodyAnims[6].addFrame(SphereActivity.loadBitmap(airFireFrame), 200);
        // Overlay animations, four 200 ms frames each, are drawn over the body only while
        // effectActive is set.
        effectAnims = new Animation2[3];
        effectAnims[1] = new Animation2();
        effectAnims[1].addFrame(SphereActivity.loadBitmap(2130837537), 200);
        effectAnims[1].addFrame(SphereActivity.loadBitmap(2130837538), 200);
        effectAnims[1].addFrame(SphereActivity.loadBitmap(2130837539), 200);
        effectAnims[1].addFrame(SphereActivity.loadBitmap(2130837540), 200);
        effectAnims[0] = new Animation2();
        effectAnims[0].addFrame(SphereActivity.loadBitmap(2130837541), 200);
        effectAnims[0].addFrame(SphereActivity.loadBitmap(2130837542), 200);
        effectAnims[0].addFrame(SphereActivity.loadBitmap(2130837543), 200);
        effectAnims[0].addFrame(SphereActivity.loadBitmap(2130837544), 200);
        effectAnims[2] = new Animation2();
        effectAnims[2].addFrame(SphereActivity.loadBitmap(2130837545), 200);
        effectAnims[2].addFrame(SphereActivity.loadBitmap(2130837546), 200);
        effectAnims[2].addFrame(SphereActivity.loadBitmap(2130837547), 200);
        effectAnims[2].addFrame(SphereActivity.loadBitmap(2130837548), 200);
        // Scale 0 is about two thirds of the default values and scale 2 about one and a half
        // times: width 27 and 60 against 40, gravity 0.000666667 and 0.001555556 against 0.001.
        if(GameThread.scaleLevel==0) {
            super.height = 40;
            height = 40;
            super.width = 27;
            width = 27;
            hitInsetX = 3;
            hitInsetY = 5;
            speedLow = 0.1f;
            speedMid = 0.12f;
            speedHigh = 0.14f;
            startOffset = -20;
            // In jump, velocityY starts at -jumpSpeed. At the middle scale, -0.1 px/ms plus 0.001
            // px/ms² per ms reaches zero, the top of the arc, after 100 ms.
            moveSpeed = 0.07333333f;
            jumpSpeed = 0.06666667f;
            gravity = 0.000666667f;
        } else if(GameThread.scaleLevel==2) {
            super.height = 90;
            height = 90;
            super.width = 60;
            width = 60;
            hitInsetX = 8;
            hitInsetY = 11;
            speedLow = 0.23333333f;
            speedMid = 0.28f;
            speedHigh = 0.32666665f;
            startOffset = -47;
            moveSpeed = 0.1711111f;
            jumpSpeed = 0.15555556f;
            gravity = 0.001555556f;
        } else {
            super.height = 60;
            height = 60;
            super.width = 40;
            width = 40;
            hitInsetX = 5;
            hitInsetY = 7;
            speedLow = 0.15f;
            speedMid = 0.18f;
            speedHigh = 0.21f;
            startOffset = -30;
            moveSpeed = 0.11f;
            jumpSpeed = 0.1f;
            gravity = 0.001f;
        }
        // other versions use recoloured bitmaps
        if(version==0) {
            baseBitmap = SphereActivity.loadBitmap(2130837668);
            barBitmap = SphereActivity.loadBitmap(2130837669);
            shadowBitmap = SphereActivity.loadBitmap(2130837673);
            hookBitmap = SphereActivity.loadBitmap(2130837677);
            dropBitmap = SphereActivity.loadBitmap(2130837678);
        } else {
            baseBitmap = Utils.changeBitmapColor(SphereActivity.loadBitmap(2130837668), 2);
            barBitmap = Utils.changeBitmapColor(SphereActivity.loadBitmap(2130837669), 2);
            shadowBitmap = Utils.changeBitmapColor(SphereActivity.loadBitmap(2130837673), 2);
            hookBitmap = Utils.changeBitmapColor(SphereActivity.loadBitmap(2130837677), 2);
            dropBitmap = Utils.changeBitmapColor(SphereActivity.loadBitmap(2130837678), 2);
        }
        // These sizes go to fire, which uses them as the width and height of each new shot.
        baseWidth = baseBitmap.getWidth();
        hookHeight = hookBitmap.getHeight();
        hookWidth = hookBitmap.getWidth();
        // The cannons must exist before reset runs at the end of the constructor, because reset
        // walks through all three.
        cannons = new Cannon[3];
        cannons[0] = new Cannon(this,0);
        cannons[1] = new Cannon(this,1);
        cannons[2] = new Cannon(this,2);
        // Version 0 starts on cannon 0 and any other version on cannon 1. The nextStage results are
        // not kept.
        if(version==0) {
            cannons[0].nextStage();
            selected = 0;
        } else {
            cannons[1].nextStage();
            selected = 1;
        }
        // One image per cannon for each HUD state: started and selected, started, and not started.
        idleFrames = new Bitmap[3];
        selectedFrames  = new Bitmap[3];
        disabledFrames = new Bitmap[3];
        idleFrames[0] = SphereActivity.loadBitmap(2130837670);
        idleFrames[1] = SphereActivity.loadBitmap(2130837674);
        idleFrames[2] = SphereActivity.loadBitmap(2130837679);
        selectedFrames[0]= SphereActivity.loadBitmap(2130837671);
        selectedFrames[1] = SphereActivity.loadBitmap(2130837675);
        selectedFrames[2] = SphereActivity.loadBitmap(2130837680);
        disabledFrames[0] = SphereActivity.loadBitmap(2130837672);
        disabledFrames[1] = SphereActivity.loadBitmap(2130837676);
        disabledFrames[2] = SphereActivity.loadBitmap(2130837681);
        // The width of the first idle frame serves as the slot size for every progress bar in
        // draw.
        slotSize = idleFrames[0].getWidth();
        slotX = new int[3];
        slotXWide = new int[3];
        // At scale 0 all three wide-layout x values are 117, so the wide slots overlap. Scale 0
        // places the row from the display height and the other scales from the board height.
        if(GameThread.scaleLevel==0) {
            slotXWide[0] = 117;
            slotXWide[1] = 117;
            slotXWide[2] = 117;
            slotX[0] = 56;
            slotX[1] = 96;
            slotX[2] = 136;
            slotY = GameView.displayHeight - 38;
        } else if(GameThread.scaleLevel==2) {
            slotXWide[0] = 243;
            slotXWide[1] = 291;
            slotXWide[2] = 339;
            slotX[0] = 100;
            slotX[1] = 160;
            slotX[2] = 220;
            slotY = GameThread.boardHeight + 4;
        } else {
            slotXWide[0] = 151;
            slotXWide[1] = 191;
            slotXWide[2] = 231;
            slotX[0] = 80;
            slotX[1] = 120;
            slotX[2] = 160;
            slotY = GameThread.boardHeight + 6;
        }
        switchDelay = 1500;
        drawMatrix = new Matrix();
        // Runs last, because it reads the cannons, height and width set above.
        reset();
    }
    /**
     * Starts a delayed switch only if cannon i is started, is not already selected, and the
     * current cannon's cooldown has finished. Otherwise the call is ignored. A second call during
     * a switch only overwrites pendingSelection and does not restart switchTimer.
     */
    private void queueSwitch(int i) {
        if(cannons[i].started && selected != i) {
            if(cannons[selected].elapsed >= cannons[selected].duration) {
                pendingSelection = i;
                switching = true;
            }
        }
    }
    /**
     * Restarts the 15 s overlay even if one is already running, because both timers go back to
     * zero. update then handles the blinking and the stop.
     */
    public static void startEffect() {
        effectActive = true;
        blinking = false;
        effectTime = 0;
        blinkTime = 0;
        effectEnded = false;
    }
    /**
     * Drops the bitmap references and recycles the current frame of each body animation. bodyAnims
     * becomes null, so update and draw must not run after this call.
     */
    public final void release() {
        baseBitmap = null;
        barBitmap = null;
        shadowBitmap = null;
        hookBitmap = null;
        dropBitmap = null;
        for(int a=0; a<7; a++) {
            bodyAnims[a].getBitmap().recycle();
            bodyAnims[a] = null;
        }
        bodyAnims = null;
    }
    /**
     * Overwrites the count outright. jump and addLife change it by one.
     */
    public final void setLives(int i) {
        lives = i;
    }
    /**
     * i is a ladder X passed to setTouch, and h and m are an upper and a lower platform Y.
     * Example: height 40, h 200, ladderHeight 30. Feet (posY+40) at 200..229 fall in the first
     * band, so the sprite stands with groundY 160 unless it is dropping, in which case it aims for
     * m. Feet within 15 px above m finish a drop. Otherwise a drop keeps m as its target.
     */
    public final void landOn(int i, int h, int m) {
        if(posY+height>=h && posY+height<h+GameView.ladderHeight) {
            if(!landed&&!dropping) {
                groundY = h-height;
                airborne = false;
                // Setting landed stops this branch from firing again on later calls until a drop
                // or setTouch(false) clears it. airborne is cleared just above, so gravity takes
                // over again.
                landed = true;
                maxX = GameView.displayWidth-width;
                minX = 0;
                if(!movingRight && !movingLeft) {
                    bodyAnim = 0;
                    effectAnim = 0;
                }
            } else {
                if(dropping) {
                    groundY = m-height;
                }
            }
        } else if(posY+height>m-(GameView.ladderHeight>>1) && posY+height<=m) {
            if(dropping) {
                groundY = m-height;
                airborne = false;
                dropping = false;
                bodyAnim = 0;
                effectAnim = 0;
            }
        } else {
            if(airborne && dropping) {
                groundY = m-height;
            }
        }
        // This runs in every branch, so each call refreshes targetX and recomputes hitTarget.
        setTouch(true,i);
    }
    /**
     * a and c are the block's left and right x, and b and d its top and bottom y. A top block uses
     * the band b..d. Any other block uses b plus tileLargeWidth. Example: a 100, c 160. A right
     * edge at 100..130 sets maxX to 100-width, and a left edge at 130..160 sets minX to 160.
     */
    public final void clampToView(int a, int b, int c, int d, boolean isTop) {
        if(isTop) {
            // Feet within the band set the standing height only when not on a ladder. The fallback
            // branch below restores full-width bounds, so a later call can undo a clamp set by an
            // earlier call.
            if(posY+height>=b&&posY+height<d) {
                if(!airborne) {
                    groundY = b-height;
                }
            } else if(posX+width>=a && posX+width<=a+((c-a)>>1)) {
                if(landed==false && airborne==false) {
                    maxX = a-width;
                }
            } else if(posX<=c && posX>=c-((c-a)>>1)) {
                if(!landed && !airborne) {
                    minX = c;
                }
            } else {
                maxX = GameView.displayWidth-width;
                minX = 0;
            }
        } else {
            if(posY+height>=b && posY+height<b+GameView.tileLargeWidth) {
                if(airborne==false) {
                    groundY = b-height;
                }
            } else if(posX+width>=a&&posX+width<=a+((c-a)>>1)) {
                if(!landed && !airborne) {
                    maxX = a-width;
                }
            } else if(posX<=c&&posX>=c-((c-a)>>1)) {
                if(!landed && !airborne) {
                    minX = c;
                }
            } else {
                maxX = GameView.displayWidth-width;
                minX = 0;
            }
        }
    }
    /**
     * Advances the animations and the effect timer, then runs either the fall branch or the normal
     * branch. In the normal branch, horizontal moves are clamped to minX..maxX, the ladder or
     * gravity step follows, then the cannons update and any pending switch is counted down.
     */
    public final void update(long elapsed) {
        bodyAnims[bodyAnim].advance(elapsed);
        if(effectActive) {
            effectAnims[effectAnim].advance(elapsed);
            effectTime+=elapsed;
            // the effect blinks after 12 seconds and stops after 15
            if(effectTime>12000) {
                blinkTime += elapsed;
                if(blinkTime>500) {
                    blinking = !blinking;
                    blinkTime = 0;
                }
                if(effectTime>15000) {
                    effectActive = false;
                    effectEnded = false;
                }
            }
        }
        // The fall is driven by gravity with a leftward drift and ignores input. On the frame posY
        // passes deathY, the sprite resets and the stage ends, and that frame skips the cannon
        // updates.
        if(fallingOff) {
            // Velocity is updated before position, so each frame's step already includes that
            // frame's gravity.
            velocityY += gravity * elapsed;
            posY += velocityY * elapsed;
            posX -= elapsed * moveSpeed;
            if(posY>deathY) {
                reset();
                GameThread.onStageEnd();
            } else {
                for(int a=0; a<3; a++) {
                    cannons[a].update(elapsed);
                }
            }
        } else {
            // While recoiling, movingLeft raises posX and movingRight lowers it. The normal branch
            // below uses the opposite mapping, so controls stay reversed until more than 5000 ms
            // of recoil time has passed.
            if(recoiling) {
                recoilTime += elapsed;
                if(recoilTime>5000) {
                    recoiling = false;
                    recoilTime = 0;
                }
                if(movingLeft&&posX<maxX) {
                    posX += elapsed * moveSpeed;
                    if(posX>maxX) {
                        posX = maxX;
                    }
                } else if(movingRight&&posX>minX) {
                    posX -= elapsed * moveSpeed;
                    if(posX<minX) {
                        posX = minX;
                    }
                }
            } else {
                // Outside recoil, movingRight raises posX and movingLeft lowers it. This matches
                // the key handlers, which set facingLeft together with movingLeft.
                if(movingRight&&posX<maxX) {
                    posX += elapsed * moveSpeed;
                    if(posX>maxX) {
                        posX = maxX;
                    }
                } else if(movingLeft&&posX>minX) {
                    posX -= elapsed * moveSpeed;
                    if(posX<minX) {
                        posX = minX;
                    }
                }
            }
            // In ladder mode no gravity applies. The sprite first walks toward targetX, then
            // climbs or descends at jumpSpeed once hitTarget is set.
            if(airborne) {
                // groundY was set by landOn to the lower platform, so the descent stops there.
                // Once posY equals groundY, the guard keeps this branch from moving the sprite
                // again.
                if(dropping && posY<=groundY) {
                    if(hitTarget) {
                        bodyAnim = 4;
                        effectAnim = 2;
                        posY += elapsed * jumpSpeed;
                        if(posY>=groundY) {
                            posY = groundY;
                            velocityY = 0;
                            bodyAnim = 0;
                            effectAnim = 0;
                        }
                    } else {
                        bodyAnim = 1;
                        effectAnim = 1;
                        if(targetX<posX) {
                            posX -= elapsed * moveSpeed;
                            facingLeft = true;
                        } else {
                            posX += elapsed * moveSpeed;
                            facingLeft = false;
                        }
                        // The test is true when the ladder lies wholly inside the sprite's width.
                        // Example: posX 100, width 40, targetX 110, ladderWidth 20. Then 100<110
                        // and 140>130, so it is true.
                        if(posX<targetX&&posX+width>targetX+GameView.ladderWidth) {
                            hitTarget = true;
                            bodyAnim = 4;
                            effectAnim = 2;
                        }
                    }
                } else if(dropMode) {
                    if(hitTarget) {
                        bodyAnim = 4;
                        effectAnim = 2;
                        posY -= elapsed * jumpSpeed;
                    } else {
                        bodyAnim = 1;
                        effectAnim = 1;
                        if(targetX<posX) {
                            posX -= elapsed * moveSpeed;
                            facingLeft = true;
                        } else {
                            posX += elapsed * moveSpeed;
                            facingLeft = false;
                        }
                        if(posX<targetX&&posX+width>targetX+GameView.ladderWidth) {
                            hitTarget = true;
                            bodyAnim = 4;
                            effectAnim = 2;
                        }
                    }
                }
            } else {
                // Off a ladder, the sprite falls until it reaches groundY. If groundY is moved
                // above posY, the else branch snaps the sprite up at once.
                if(posY<groundY) {
                    velocityY += gravity * elapsed;
                    posY += velocityY * elapsed;
                    if(posY>groundY) {
                        posY = groundY;
                        velocityY = 0;
                    }
                } else {
                    posY = groundY;
                    velocityY = 0;
                }
            }
            // Cannons advance every frame, which runs their cooldowns and shots.
            for(int a=0; a<3; a++) {
                cannons[a].update(elapsed);
            }
            // The selection changes only after switchTimer exceeds switchDelay, for example just
            // over 1500 ms, or 800 ms with quick switch. fire refuses to shoot in the meantime.
            if(switching) {
                switchTimer+=elapsed;
                if(switchTimer>switchDelay) {
                    switchTimer = 0;
                    switching = false;
                    selected = pendingSelection;
                }
            }
        }
    }
    /**
     * Draws one icon per cannon at slotY: the selected image for the selected started cannon, the
     * idle image for other started cannons, and the disabled image for cannons not started.
     */
    public final void drawSlots(Canvas canvas, Paint paint) {
        int[] temp;
        if(GameThread.compactLayout) {
            temp = slotXWide;
        } else {
            temp = slotX;
        }
        for(int a=0; a<3; a++) {
            if(cannons[a].started) {
                if(a==selected) {
                    canvas.drawBitmap(selectedFrames[a], temp[a], slotY, paint);
                } else {
                    canvas.drawBitmap(idleFrames[a], temp[a], slotY, paint);
                }
            } else {
                canvas.drawBitmap(disabledFrames[a], temp[a], slotY, paint);
            }
        }
    }
    /**
     * The parameter shadows the static field, so the field is assigned through the class name.
     * false clears all ladder state and landed. true stores x and applies the same span test as
     * update.
     */
    public final void setTouch(boolean touching, int x) {
        SpherePlayer.touching = touching;
        if(!touching) {
            dropMode = false;
            dropping = false;
            targetX = -1000;
            hitTarget = false;
            airborne = false;
            landed = false;
        } else {
            targetX = x;
            if(posX<x&&posX+width>targetX+GameView.ladderWidth) {
                hitTarget = true;
            } else {
                hitTarget = false;
            }
        }
    }
    /**
     * Starts the fall arc with an upward velocity of jumpSpeed and the fall animation. deathY
     * moves below the screen by the sprite's height, so the fall branch ends only after the sprite
     * has left view. lives is decremented with no lower bound.
     */
    public final void jump() {
        movingRight = false;
        movingLeft = false;
        dropMode = false;
        dropping = false;
        velocityY = -jumpSpeed;
        bodyAnim = 3;
        deathY = GameView.displayHeight+super.height;
        lives--;
    }
    /**
     * Uses the wide-layout x and the fixed y 202, the same y that draw uses for bars in side view.
     */
    public final void drawSelected(Canvas canvas, Paint paint) {
        canvas.drawBitmap(selectedFrames[selected], slotXWide[selected], 202f, paint);
    }
    public final int getCannonStage(int i) {
        return cannons[i].stage;
    }
    /**
     * Three gates must all pass: fewer running shots than count, a finished cooldown, and no
     * pending switch. If any gate fails, it returns false and leaves the cooldown unchanged.
     */
    public final boolean fire() {
        if(cannons[selected].running<cannons[selected].count) {
            if(cannons[selected].elapsed>=cannons[selected].duration) {
                if(!switching) {
                    int a,mw,mh;
                    // Takes the first inactive shot only. Cannon slot 2 plays the gun sound and
                    // the others the fire sound.
                    for(a=0; a<cannons[selected].count; a++) {
                        if(!cannons[selected].shots[a].active) {
                            if(cannons[selected].type!=2) {
                                mw = baseWidth;
                                mh = 1;
                            } else {
                                mw = hookWidth;
                                mh = hookHeight;
                            }
                            // Centres the shot on the sprite: super.width 40 and a 10 px wide shot give
                            // posX+15. Type 2 shots use the hook size; all others use the base
                            // width and a height of 1.
                            cannons[selected].shots[a].setPosition(posX+((super.width-mw)>>1), posY, mw, mh);
                            if(selected==2) {
                                GameThread.playGunSound();
                            } else {
                                GameThread.playFireSound();
                            }
                            GameThread.blastSinceShot = false;
                            break;
                        }
                    }
                    // The cooldown restarts and true is returned whether or not an inactive shot
                    // was found.
                    cannons[selected].elapsed = 0;
                    return true;
                }
            }
        }
        return false;
    }
    public final int getLives() {
        return lives;
    }
    /**
     * Returns whatever Cannon.nextStage returns.
     */
    public final int upgradeCannon(int i) {
        return cannons[i].nextStage();
    }
    /**
     * Cannons are drawn first so the sprite sits over its shots. During a switch, a red bar spans
     * all three slots scaled by switchTimer/switchDelay. Example: slotX 80 to 160 with slotSize s
     * gives width 80+s, half filled at 750 of 1500 ms. Otherwise the selected slot shows its
     * cooldown.
     */
    public final void draw(Canvas canvas, Paint paint) {
        for(int a=0; a<3; a++) {
            cannons[a].draw(canvas, paint);
        }
        if(switching) {
            int yy = slotY;
            if(GameThread.compactLayout) {
                int xx = slotXWide[0];
                int w = slotXWide[2]-slotXWide[0]+slotSize;
                if(GameThread.sideView) {
                    yy = 202;
                }
                // In reduced mode the switch bar is drawn at the sprite's top edge instead, scaled
                // to the sprite's width.
                if(GameThread.reducedMode) {
                    int x = (int) posX;
                    paint.setColor(Color.RED);
                    canvas.drawRect(x,posY,x+width*((float)switchTimer/switchDelay),posY+(slotSize>>3),paint);
                } else {
                    paint.setColor(Color.RED);
                    canvas.drawRect(xx,yy+slotSize+2,xx+w*((float)switchTimer/switchDelay),yy+slotSize+2+(slotSize>>3),paint);
                }
            } else {
                int xx = slotX[0];
                int w = slotX[2]-slotX[0]+slotSize;
                
                paint.setColor(Color.RED);
                canvas.drawRect(xx,yy+slotSize+2,xx+w*((float)switchTimer/switchDelay),
                              yy+slotSize+2+(slotSize>>3),paint);
            }
        } else {
            int yy = slotY;
            if(GameThread.compactLayout) {
                int xx = slotXWide[selected];
                if(GameThread.sideView) {
                    yy = 202;
                }
                // In compact reduced mode no cooldown bar is drawn.
                if(!GameThread.reducedMode) {
                    // The bar is red in the first half of the cooldown, yellow past half, and a
                    // full green bar when ready. Each bar is slotSize/8 high and sits 2 px below
                    // the slot.
                    if(cannons[selected].elapsed<cannons[selected].duration) {
                        paint.setColor(Color.RED);
                        if(cannons[selected].elapsed>cannons[selected].duration>>1) {
                            paint.setColor(Color.YELLOW);
                        }
                        canvas.drawRect(xx,yy+slotSize+2,xx+slotSize*
                                       ((float)cannons[selected].elapsed/cannons[selected].duration),
                                        yy+slotSize+2+(slotSize>>3),paint);
                    } else {
                        paint.setColor(Color.GREEN);
                        canvas.drawRect(xx,yy+slotSize+2,xx+slotSize,yy+slotSize+2+(slotSize>>3),paint);
                    }
                }
            } else {
                int xx = slotX[selected];
                if(cannons[selected].elapsed<cannons[selected].duration) {
                    paint.setColor(Color.RED);
                    if(cannons[selected].elapsed>cannons[selected].duration>>1) {
                        paint.setColor(Color.YELLOW);
                    }
                    canvas.drawRect(xx,yy+slotSize+2,xx+slotSize*
                                   ((float)cannons[selected].elapsed/cannons[selected].duration),
                                    yy+slotSize+2+(slotSize>>3),paint);
                } else {
                    paint.setColor(Color.GREEN);
                    canvas.drawRect(xx,yy+slotSize+2,xx+slotSize,yy+slotSize+2+(slotSize>>3),paint);
                }
            }
        }
        // Left black after drawing, whatever color the bars used.
        paint.setColor(Color.BLACK);
        // Pre-operations apply right to left, so each bitmap pixel is flipped first, then shifted
        // by super.width, then by the position. With super.width 40, pixel x 0 lands at posX+40 and pixel x 40
        // at posX, so the sprite mirrors inside the same box.
        drawMatrix.preTranslate(posX, posY);
        if(facingLeft) {
            drawMatrix.preTranslate(super.width, 0);
            drawMatrix.preScale(-1f, 1f);
        }
        canvas.drawBitmap(bodyAnims[bodyAnim].getBitmap(), drawMatrix, paint);
        if(effectActive) {
            if(!blinking) {
                canvas.drawBitmap(effectAnims[effectAnim].getBitmap(), drawMatrix, paint);
            }
        }
        // Back to identity, so the next frame's pre-operations start clean.
        drawMatrix.reset();
    }
    /**
     * Maps key codes onto the same flag changes as setState and always returns true. Move keys
     * leave ladder mode, so gravity applies again. Fire changes the pose only if a shot was fired.
     * Climb needs a ladder touch while not landed. Drop needs a touch.
     */
    final boolean onKeyDown(int code) {
        if(code==GameThread.keyMoveLeft) {
            bodyAnim = 1;
            effectAnim = 1;
            movingLeft = true;
            movingRight = false;
            dropping = false;
            dropMode = false;
            airborne = false;
            facingLeft = true;
        } else if(code==GameThread.keyMoveRight) {
            bodyAnim = 1;
            effectAnim = 1;
            movingLeft = false;
            movingRight = true;
            dropping = false;
            dropMode = false;
            airborne = false;
            facingLeft = false;
        } else if(code==GameThread.keyFire) {
            if(fire()) {
                if(airborne) {
                    bodyAnim = 6;
                    effectAnim = 2;
                } else {
                    bodyAnim = 2;
                    effectAnim = 0;
                }
                movingLeft = false;
                movingRight = false;
                dropping = false;
                dropMode = false;
            }
        } else if(code==GameThread.keyClimb) {
            if(touching && !landed) {
                airborne = true;
                dropping = false;
                dropMode = true;
                movingRight = false;
                movingLeft = false;
                velocityY = 0;
            } else {
                bodyAnim = 0;
                effectAnim = 0;
            }
        } else if(code==GameThread.keyDrop) {
            if(touching) {
                // Clearing landed lets a later landOn call end the drop and land again.
                landed = false;
                airborne = true;
                dropping = true;
                dropMode = false;
                movingRight = false;
                movingLeft = false;
                velocityY = 0;
            }
        } else if(code==GameThread.keyCannon1) {
            queueSwitch(0);
        } else if(code==GameThread.keyCannon2) {
            queueSwitch(1);
        } else if(code==GameThread.keyCannon3) {
            queueSwitch(2);
        }
        return true;
    }
    /**
     * Steps upward from selected, wrapping after 2, to the next started cannon, and does so only
     * once the cooldown has finished. Example: selected 2, cannon 0 not started, cannon 1 started
     * gives 1. The loop ends only at a started cannon. If only the current cannon is started, it
     * comes back to it and nothing changes.
     */
    public final void cycleSelection() {
        if(cannons[selected].elapsed>=cannons[selected].duration) {
            int i = selected;
            do {
                i++;
                if(i>2) {
                    i = 0;
                }
            } while(!cannons[i].started);
            if(i!=selected) {
                pendingSelection = i;
                switching = true;
            }
        }
    }
    /**
     * Any release stops horizontal and ladder movement. Releasing climb or drop keeps the air pose
     * while the sprite still spans a ladder off the ground, and otherwise shows idle. It always
     * returns true.
     */
    final boolean onKeyUp(int code) {
        if(code==GameThread.keyMoveLeft||code==GameThread.keyMoveRight) {
            bodyAnim = 0;
            effectAnim = 0;
            movingRight = false;
            movingLeft = false;
            dropping = false;
            dropMode = false;
        } else if(code==GameThread.keyFire) {
            if(airborne) {
                bodyAnim = 5;
                effectAnim = 2;
            } else {
                bodyAnim = 0;
                effectAnim = 0;
            }
            movingRight = false;
            movingLeft = false;
            dropping = false;
            dropMode = false;
        } else if(code==GameThread.keyClimb) {
            movingRight = false;
            movingLeft = false;
            dropping = false;
            dropMode = false;
            if(touching) {
                if(hitTarget&&!landed) {
                    bodyAnim = 5;
                    effectAnim = 2;
                } else {
                    bodyAnim = 0;
                    effectAnim = 0;
                }
            } else {
                bodyAnim = 0;
                effectAnim = 0;
            }
        } else if(code==GameThread.keyDrop) {
            movingRight = false;
            movingLeft = false;
            dropping = false;
            dropMode = false;
            if(touching) {
                if(hitTarget&&posY!=groundY) {
                    bodyAnim = 5;
                    effectAnim = 2;
                } else {
                    bodyAnim = 0;
                    effectAnim = 0;
                }
            } else {
                bodyAnim = 0;
                effectAnim = 0;
            }
        }
        return true;
    }
    /**
     * Counts the cannons whose started flag is set.
     */
    public final int countCannons() {
        int count = 0;
        for(int a=0; a<3; a++) {
            if(cannons[a].started) {
                count++;
            }
        }
        return count;
    }
    /**
     * Codes below 9 play sound 9 on the first call or when the code changes, so repeating a press
     * stays silent. The switch then repeats the key-handler logic for each code.
     */
    final void setState(int i) {
        if(i<9) {
            if(!stateStarted || state != i) {
                GameThread.playSound(9);
                stateStarted = true;
            }
        }
        state = i;
        switch(state) {
            case stFire:
                if(fire()) {
                    if(airborne) {
                        bodyAnim = 6;
                        effectAnim = 2;
                    } else {
                        bodyAnim = 2;
                        effectAnim = 0;
                    }
                    movingLeft = false;
                    movingRight = false;
                    dropping = false;
                    dropMode = false;
                }
                break;
            case stLeft:
                bodyAnim = 1;
                effectAnim = 1;
                movingLeft = true;
                movingRight = false;
                dropping = false;
                dropMode = false;
                airborne = false;
                facingLeft = true;
                break;
            case stRight:
                bodyAnim = 1;
                effectAnim = 1;
                movingLeft = false;
                movingRight = true;
                dropping = false;
                dropMode = false;
                airborne = false;
                facingLeft = false;
                break;
            case stClimb:
                if(!touching||landed) {
                    bodyAnim = 0;
                    effectAnim = 0;
                } else {
                    airborne = true;
                    dropping = false;
                    dropMode = true;
                    movingRight = false;
                    movingLeft = false;
                    velocityY = 0;
                }
                break;
            case stDrop:
                // Unlike keyDrop, this drop also starts when landed without touching.
                if(touching||landed) {
                    landed = false;
                    airborne = true;
                    dropping = true;
                    dropMode = false;
                    movingRight = false;
                    movingLeft = false;
                    velocityY = 0;
                }
                break;
            case stCannon1:
                // In side view with the compact layout, any cannon state cycles to the next
                // started cannon instead of picking a fixed slot.
                if(GameThread.sideView && GameThread.compactLayout) {
                    cycleSelection();
                } else {
                    queueSwitch(0);
                }
                break;
            case stCannon2:
                if(GameThread.sideView && GameThread.compactLayout) {
                    cycleSelection();
                } else {
                    queueSwitch(1);
                }
                break;
            case stCannon3:
                if(GameThread.sideView && GameThread.compactLayout) {
                    cycleSelection();
                } else {
                    queueSwitch(2);
                }
                break;
            case stFireOff:
                if(airborne) {
                    bodyAnim = 5;
                    effectAnim = 2;
                } else {
                    bodyAnim = 0;
                    effectAnim = 0;
                }
                movingRight = false;
                movingLeft = false;
                dropping = false;
                dropMode = false;
                break;
            case stLeftOff:
            case stRightOff:
                bodyAnim = 0;
                effectAnim = 0;
                movingRight = false;
                movingLeft = false;
                dropping = false;
                dropMode = false;
                break;
            case stClimbOff:
                movingRight = false;
                movingLeft = false;
                dropping = false;
                dropMode = false;
                if(touching && hitTarget && !landed) {
                    bodyAnim = 5;
                    effectAnim = 2;
                } else {
                    bodyAnim = 0;
                    effectAnim = 0;
                }
                break;
            case stDropOff:
                movingRight = false;
                movingLeft = false;
                dropping = false;
                dropMode = false;
                if(touching && hitTarget && posY!=groundY) {
                    bodyAnim = 5;
                    effectAnim = 2;
                } else {
                    bodyAnim = 0;
                    effectAnim = 0;
                }
                break;
            case stNoButton:
                movingRight = false;
                movingLeft = false;
                dropping = false;
                dropMode = false;
                if(touching) {
                    if(hitTarget && posY!=groundY) {
                        bodyAnim = 5;
                        effectAnim = 2;
                    } else {
                        bodyAnim = 0;
                        effectAnim = 0;
                    }
                    if(hitTarget && !landed) { 
                        bodyAnim = 5;
                        effectAnim = 2;
                    } else {
                        bodyAnim = 0;
                        effectAnim = 0;
                    }
                } else {
                    bodyAnim = 0;
                    effectAnim = 0;
                }
                break;
        }
    }
    /**
     * There is no upper bound on the count.
     */
    public final void addLife() {
        lives++;
    }
    /**
     * Raises moveSpeed and sets jumpSpeed to the same value. At the middle scale, 0.11 and 0.1
     * both become 0.15. reset does not restore the old speeds.
     */
    public final void setFastMode() {
        fastMode = true;
        if(GameThread.scaleLevel==0) {
            moveSpeed = 0.1f;
            jumpSpeed = 0.1f;
        } else if(GameThread.scaleLevel==2) {
            moveSpeed = 0.23333333f;
            jumpSpeed = 0.23333333f;
        } else {
            moveSpeed = 0.15f;
            jumpSpeed = 0.15f;
        }
    }
    /**
     * Also shortens the switch bar in draw, since its fill is switchTimer/switchDelay.
     */
    public final void setQuickSwitch() {
        quickSwitch = true;
        switchDelay = 800;
    }
    /**
     * Clears movement, ladder, effect, recoil and switch state, and puts the standing height on
     * the board floor. posX, posY, selected, lives and the speeds are left unchanged.
     */
    public final void reset() {
        velocityY = 0;
        deathY = GameThread.boardHeight;
        bodyAnim = 0;
        movingLeft = false;
        movingRight = false;
        dropMode = false;
        dropping = false;
        effectAnim = 0;
        effectEnded = false;
        effectActive = false;
        effectTime = 0;
        blinkTime = 0;
        recoiling = false;
        recoilTime = 0;
        targetX = -1000;
        hitTarget = false;
        touching = false;
        airborne = false;
        landed = false;
        groundY = GameThread.boardHeight-height;
        minX = 0;
        maxX = GameView.displayWidth-width;
        // Each cannon's shots are deactivated and it is stopped. elapsed is set to duration so its
        // cooldown counts as finished and the first fire is allowed at once.
        for(int a=0; a<3; a++) {
            for(int b=0; b<cannons[a].count; b++) {
                cannons[a].shots[b].active = false;
            }
            cannons[a].stop();
            cannons[a].elapsed = cannons[a].duration;
        }
        switchTimer = 0;
        switching = false;
        fallingOff = false;
    }
    /**
     * A negative value picks a default: horizontally centred, for example displayWidth 480 and
     * width 40 give 220, or standing on the board floor for j.
     */
    public final void setPosition(int i, int j) {
        if(i<0) {
            i = (GameView.displayWidth-width)>>1;
        }
        if(j<0) {
            j = GameThread.boardHeight-height;
        }
        posX = i;
        posY = j;
    }
}
