/*
 * Runs the game on its own thread: each pass of run locks the surface canvas, advances whichever
 * numbered state is current, then draws that state. Almost all game data sits in static fields.
 * The loop, the input callbacks (onTouch, onKeyDown, onKeyUp) and setState share that data, and
 * each of them holds the thread object's monitor while using it. A new game is built one step at a
 * time by loadNextStep. That fills the ball, brick, ladder, spark and bonus pools, which
 * loadLevelLayout fills per level and the state 4 update moves and collides. States 5 to 9 fade
 * between levels, and states 14, 17, 18 and 19 hand the frame to a separate bonus board. Dialog
 * text comes from createDialog and updateDialog, which read the same score and level fields.
 */
package com.evvitix.demo.spheremare;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Random;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The main game loop thread.
 * Manages update logic, rendering, input handling for all game states.
 */
final class GameThread extends Thread
{
    /**
     * Text drawn under the title bitmap in state 1. It is read from a string resource on entering
     * state 1 and cleared on entering state 2.
     */
    private static String titleText;
    /**
     * Alpha from 0 to 255 used by the fading states. It moves by 5 per frame, so a full fade takes
     * 51 frames.
     */
    static int fadeAlpha;
    /**
     * In states 0 and 1, true while the title fades up. A touch or the fire key clears it, which
     * moves on to the fade-out.
     */
    private static boolean fadingIn;
    /**
     * Millisecond counter used for two things: the 2000 ms title hold in state 0, and the 600 ms
     * delay after beginStageFail. Both places reset it before use.
     */
    private static int elapsedMs;
    /**
     * Loading progress in percent. drawProgress fills that share of the bar, and loadNextStep
     * switches on it. The steps handled there run from 5 to 95, and each one sets the next value,
     * ending at 100.
     */
    public static int loadStep;
    /**
     * Loading bar images and caption, loaded by initProgressOverlay and released by
     * releaseOverlay.
     */
    private static Bitmap progressBack;
    private static Bitmap progressFill;
    private static String progressText;
    private static Paint progressPaint;
    /**
     * Condition of run's outer loop. startRunning sets it and stopLoop clears it, so it must be
     * set before the thread starts or run returns at once.
     */
    private static boolean running;
    /**
     * Loop-level pause. waitWhilePaused blocks while it is true. This is separate from isPaused,
     * which only stops the game update inside state 4.
     */
    private static boolean paused;
    /**
     * Shared bitmap paint, created black in state 0. Its alpha is changed by the fade code and by
     * drawStageBackground, so each user sets the alpha it needs.
     */
    static Paint paint;
    /**
     * Shared text paint. Its size, colour and alpha are changed by many callers, so every drawing
     * or measuring step sets the size it needs first.
     */
    static Paint textPaint;
    /**
     * Key codes for the game actions, read from GameData on entering state 0. onKeyDown compares
     * incoming codes against them; codes it does not match are passed to the player object.
     */
    public static int keyFire;
    public static int keyMoveLeft;
    public static int keyMoveRight;
    public static int keyClimb;
    public static int keyDrop;
    public static int keyCannon1;
    public static int keyCannon2;
    public static int keyCannon3;
    public static int keySlotLeft;
    public static int keySlotRight;
    /**
     * Full-display RGB_565 image drawn first in every play frame. The area above boardHeight holds
     * the stage background from drawStageBackground; the strip below holds the nine-patch panel
     * and a mode icon drawn during loading.
     */
    static Bitmap screenBitmap;
    /**
     * Height of the play area in pixels, set by onSizeChanged to 180, 270 or 420. The HUD sits
     * below it, and level coordinates are scaled to match it.
     */
    public static int boardHeight;
    /**
     * Fixed pool of 24 balls. A slot is in use while its visible flag is set; spawns look for the
     * first slot that is not visible.
     */
    static Ball[] balls;
    /**
     * Layout size: 0 for a 240 px high display, 2 for 480, 1 otherwise. Level coordinates are
     * multiplied by 0.6666667 at 0 and by 1.5555556 at 2. A play area of 270 therefore becomes 180
     * and 420, the boardHeight values onSizeChanged sets.
     */
    public static int scaleLevel;
    /** The on-screen button bar is shown: the touch bar scheme, or no keyboard or a hidden one */
    public static boolean compactLayout;
    /**
     * Read from GameData at the first load step. It selects the alternative bar button image and
     * turns off cannon-slot drawing and taps in the compact layout.
     */
    public static boolean reducedMode;
    /**
     * The button bar image built by buildHudBitmap. It is as wide as the display and as high as
     * one button background.
     */
    private static Bitmap hudBitmap;
    /**
     * X borders between bar buttons, computed once in buildHudBitmap. Splits 1 and 2 end the two
     * left buttons; splits 3, 4 and 5 start the three right buttons.
     */
    private static int touchSplit1;
    private static int touchSplit2;
    private static int touchSplit3;
    private static int touchSplit4;
    private static int touchSplit5;
    /**
     * Y at which drawHud paints the bar bitmap.
     */
    static int hudOffsetY;
    /**
     * Touches below this y count as bar touches in the compact layout. The bar slot icons are
     * stacked just above it.
     */
    static int hudStartY;
    private static Bitmap titleBitmap;
    /**
     * Banner animation state. X and width are in pixels, speed is in pixels per ms, acceleration
     * in pixels per ms squared, and bannerTime counts the ms spent at the centre.
     */
    private static float bannerX;
    private static float bannerSpeed;
    private static int bannerWidth;
    private static float bannerAccel;
    private static float bannerTime;
    private static Bitmap bannerImage;
    private static boolean bannerMoving;
    /**
     * Cleared by resetLevel and by showBanner(1), and set by useSlotBonus after each blast. This
     * decides whether a later blast shows banner 1.
     */
    public static boolean blastSinceShot;
    /**
     * When set, the clock and ball movement stop. showBanner(2) sets it; resetLevel and loading
     * clear it.
     */
    public static boolean timeFrozen;
    static Bitmap freezeIcon;
    /**
     * Random source created at load step 25 and used for backgrounds, spawns and bonus rolls.
     */
    static Random random;
    /**
     * The player object: position, lives, cannons and their shots.
     */
    static SpherePlayer board;
    static Bitmap livesIcon;
    /**
     * Set by beginStageFail. While it is set, the play update only counts elapsedMs; after 600 ms
     * it clears the flag and calls board.jump.
     */
    private static boolean failPending;
    /**
     * Chooses the player variant passed to SpherePlayer, the lives and panel icons, and which
     * cannon gets the extra upgrade in a new game.
     */
    public static boolean hardMode;
    static String playerName;
    /**
     * Set when the clock runs out outside time attack. It selects one of the two texts of dialog
     * 2.
     */
    private static boolean failedByTime;
    /**
     * HUD text positions. The ones used depend on compactLayout, and loadNextStep computes them
     * per scaleLevel.
     */
    static int scoreTextX;
    static int scoreX;
    static int scoreTextY;
    static int coinsX;
    static int barCoinsX;
    static int coinsY;
    static int timerTextX;
    static int livesTextX;
    static int livesTextY;
    /**
     * Scratch flags for useSlotBonus, one per ball slot.
     */
    static boolean[] aliveFlags;
    /**
     * Number of balls on the field. Spawns add to it and destroyBall takes one off. At 0, time
     * attack finishes the level once the sparks have ended; the other mode drops a new ball
     * instead.
     */
    static int activeBalls;
    /**
     * Pools of 24 sparks and 4 ladders, in use while their alive or active flags are set.
     */
    static ParticleBurst[] sparks;
    static Column[] ladders;
    /**
     * Pool of 8 falling bonuses. The 16 bricks are held in GameView.bricks.
     */
    static Bonus[] bonuses;
    /**
     * One flag per bonus kind 0 to 9. splitBall sets them only in time attack, so there each kind
     * except 8 drops at most once per level. resetLevel clears them.
     */
    static boolean[] usedBonusTypes;
    /**
     * Set from the level's gravity tag. Bonus kind 9 can only drop while it is true.
     */
    private static boolean gravityOn;
    /**
     * Two stored bonus slots, each with a full flag and a kind. Kind 5 is a blast and any other
     * stored kind (4) is a slow-down.
     */
    static boolean leftSlotFull;
    static boolean rightSlotFull;
    private static int leftSlotType;
    private static int rightSlotType;
    /**
     * Slot icons. The plain versions are drawn on the panel below the board in the full layout;
     * the bar versions are drawn at the right edge in the compact layout.
     */
    static Bitmap slotBlastIcon;
    static Bitmap slotBlastBarIcon;
    static Bitmap slotSlowIcon;
    static Bitmap slotSlowBarIcon;
    /**
     * Slot positions. leftSlotX and rightSlotX are x values on the panel; slotRightX with slotY1
     * and slotY2 place the stacked bar icons. All are computed at load step 65.
     */
    static int leftSlotX;
    static int rightSlotX;
    static int slotRightX;
    static int slotY1;
    static int slotY2;
    /**
     * Milliseconds accumulated while Ball.slowed is set. Once past 6000 it is set back to 0 and
     * the slow-down ends.
     */
    public static int slowTimer;
    /**
     * Milliseconds since the last flip of Ball.shadowHidden, counted in the last part of a
     * slow-down.
     */
    public static int blinkTimer;
    /**
     * Milliseconds accumulated while Ball.rising is set. Past 15000 the rise ends.
     */
    public static int risingTimer;
    private static int bannerY;
    private static int bannerType;
    private static boolean bannerActive;
    /**
     * Milliseconds since the last top spawn outside time attack. drawStageBackground and
     * resetLevel set it to 0.
     */
    private static int spawnAccum;
    /**
     * Difficulty 0, 1 or 2. It picks the time-attack clock (90, 80 or 70 s), time-attack lives (3,
     * 2 or 1) and the spawn interval (30, 25 or 20 s), and indexes a string array of difficulty
     * names.
     */
    public static int difficulty;
    public static boolean resumeSave;
    /**
     * Game-level pause. While it is set, the state 4 update stops before the clock, and draw
     * leaves out the field objects, so only the background and HUD show.
     */
    public static boolean isPaused;
    /**
     * Current stage and phase. The phase runs 1 to 3 within a stage, and advanceLevel rolls phase
     * 3 over to the next stage.
     */
    static int stage;
    static int phase;
    /**
     * Best score for the current stage and phase, read by loadLevelLayout. Dialogs compare
     * levelScore against it.
     */
    private static int bestScore;
    static String bestScoreName;
    static SphereGame bonusBoard;
    private static SurfaceHolder surfaceHolder;
    /**
     * Set for the smallest layout. In the compact bar, drawHud then draws the player's selected
     * cannon instead of all cannon slots.
     */
    public static boolean sideView;
    /**
     * True while the game assets needed for drawing are loaded. Fade frames draw the background
     * only when it is set, and unloadGameAssets uses it so it releases only once.
     */
    static boolean assetsLoaded;
    static ResponseCodeTask scoreTask;
    static ProgressDialog progressDialog;
    static String livesText;
    static int livesX;
    static int barTextY;
    static String timeText;
    static String timeLabel;
    /**
     * Score for the whole game. levelScore holds only the current level's part, and addScore
     * raises both.
     */
    static int score;
    static int levelScore;
    /**
     * Coins for the whole game. levelCoins holds the current level's part, which onStageEnd takes
     * back out.
     */
    public static int coins;
    static int levelCoins;
    static String scoreText;
    static String scoreLabel;
    static String coinsText;
    static String coinsLabel;
    public static boolean soundOn;
    /**
     * Effect players indexed by the ids given to playSound. Slot 17 loops and is controlled
     * separately by pauseAmbient.
     */
    private static MediaPlayer[] sounds;
    public static boolean musicOn;
    private static MediaPlayer music;
    public static boolean vibrateOn;
    private static Vibrator vibrator;
    public static int gameMode;
    /**
     * Chooses between the two game modes. Time attack has limited lives and ends a level when
     * every ball is gone; the other mode keeps dropping balls and ends on the clock.
     */
    public static boolean timeAttack;
    /**
     * Clock value in ms. It counts down only while timeFrozen is clear, and bonus kind 3 adds 10
     * s.
     */
    private static int timeLeftMs;
    /**
     * Milliseconds gathered since the clock last stepped. The clock steps once this passes 999.
     */
    private static int timeTickMs;
    /**
     * Toggled on each clock step while under 9999 ms left. When it is true, the clock text is
     * drawn red.
     */
    private static boolean timeBlink;
    /**
     * Minimum gap in ms between top spawns outside time attack, set when a new game is loaded.
     */
    static int spawnInterval;
    /**
     * High-score rank from GameData.addHighScore, 0-based, or -1 when not ranked. Dialogs 5, 6 and
     * 16 show it as position + 1.
     */
    private static int position;
    /**
     * Current game state id. It is set only through setState, which also runs the entry work for
     * the state.
     */
    static int state;
    private static int soundCount = 18;

    /**
     * Public constructor.
     * 
     * @param surfaceHolder Handle to surface manager
     * @param handler Handler from the UI thread
     */
    public GameThread(SurfaceHolder surfaceHolder, Handler handler)
    {
        // The holder is stored statically because run locks and posts canvases through it. The
        // handler is stored in GameView for its sendMessage calls.
        GameThread.surfaceHolder = surfaceHolder;
        GameView.handler = handler;
        
        // State 0 creates the paints and reads the settings. Anything that draws or reads a key
        // binding needs this to have run.
        setState(0);
    }
    
    /**
     * Resets the level clock, then repaints the board area of screenBitmap: a gradient for the
     * phase, one of three cloud images and the stage's hill image. It needs screenBitmap, paint
     * and random to exist, which is why loading runs it at step 35, after steps 25 and 30.
     */
    static void drawStageBackground()
    {
        // The time-attack clock depends on difficulty: 0 gives 90000 ms, 1 gives 80000 ms and any
        // other value 70000 ms. The other mode always gets 180000 ms and also restarts the spawn
        // counter.
        if(timeAttack)
        {
            if(difficulty == 0)
            {
                timeLeftMs = 90000;
            }
            else if(difficulty == 1)
            {
                timeLeftMs = 80000;
            }
            else
            {
                timeLeftMs = 70000;
            }
        }
        else
        {
            timeLeftMs = 180000;
            spawnAccum = 0;
        }

        timeBlink = false;
        timeTickMs = 0;
        // The clock shows whole seconds, so 90000 ms reads as the label followed by 90.
        timeText = timeLabel + String.valueOf(timeLeftMs/1000);
        
        GradientDrawable back = null;
        
        // Smoothing is on only while images are scaled and composed here, and it is turned off
        // again at the end so per-frame drawing stays unfiltered.
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        
        // Each of phases 1 to 3 has its own top-to-bottom gradient, given as two ARGB colour ints.
        switch(phase)
        {
        case 1 :
            back = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-4091428, -10025825});
            break;
        case 2 :
            back = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-12925441, -16776961});
            break;
        case 3 :
            back = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-8880036, -6277877});
            break;
        default: break;
        }
        
        // The gradient covers only the board area, so the panel strip drawn below boardHeight at
        // load step 30 stays intact.
        back.setBounds(0, 0, GameView.displayWidth, boardHeight);

        Canvas scratchCanvas = new Canvas(screenBitmap);

        int hillId;
        
        // Stage 2 has its own hill image; every other stage uses the same one as stage 1.
        switch(stage)
        {
        case 1 : hillId = 2130837530; break;
        case 2 : hillId = 2130837531; break;
        default : hillId = 2130837530; break;
        }
        
        Bitmap hill = SphereActivity.loadBitmap(hillId);
        
        back.draw(scratchCanvas);

        // A roll of 0 or 1 picks one of two clouds. A roll of 2 picks a third image that depends
        // on whether the phase is 3.
        int temp = random.nextInt(3);
        
        Bitmap cloud = SphereActivity.loadBitmap(temp == 0 ? 2130837532
                : temp == 1 ? 2130837533 : phase == 3 ? 2130837535 : 2130837536);
        
        // Full opacity is needed here because paint may still carry a fade alpha from an earlier
        // state.
        paint.setAlpha(255);
        
        // At scale 1 the images are drawn unscaled at the origin.
        if(scaleLevel == 1)
        {
            scratchCanvas.drawBitmap(cloud, 0, 0, paint);
            scratchCanvas.drawBitmap(hill, 0, 0, paint);
        }
        else
        {
            // At other scales the hill is stretched to the board and the cloud to the display
            // width, with a height of 200 times the factor. That is 133 px at scale 0 and 311 px
            // at scale 2.
            final float DEVICE_SCALE = scaleLevel == 0 ? 0.6666667F : 1.5555556F;

            final int hillWidth = GameView.displayWidth;
            final int hillHeight = boardHeight;

            Bitmap smallHill = Bitmap.createScaledBitmap(hill, hillWidth, hillHeight, true);
            Bitmap smallCloud = Bitmap.createScaledBitmap(cloud, hillWidth, Math.round(DEVICE_SCALE * 200.0F), true);
            
            scratchCanvas.save();
            // The clip keeps the stretched images out of the panel strip below the board.
            scratchCanvas.clipRect(0, 0, hillWidth, hillHeight);
            
            scratchCanvas.drawBitmap(smallCloud, 0, 0, paint);
            scratchCanvas.drawBitmap(smallHill, 0, 0, paint);
            
            scratchCanvas.restore();
            
            // Only the composed screenBitmap is kept, so the scaled copies and the source images
            // are recycled straight away.
            smallCloud.recycle();
            smallHill.recycle();
        }
        
        cloud.recycle();
        hill.recycle();

        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setFilterBitmap(false);
        
        // Leaves paint fully transparent. The fade states and the end of the state 5 fade-in set
        // its alpha again.
        paint.setAlpha(0);
    }
    
    /**
     * Initializes one level of gameplay content.
     */
    static void loadLevelLayout()
    {
        bestScoreName = GameData.getScoreName(stage, phase, difficulty, timeAttack);
        
        bestScore = GameData.getScore(stage, phase, difficulty, timeAttack);
        
        int levelResource;
        
        // Time attack and the other mode use separate level sets. Stages 2 to 15 each have their
        // own resource, and stage 1 or any other value falls to the default.
        if(timeAttack)
        {
            switch (stage) 
            {
            case 2: levelResource = 2131034120; break;
            case 3: levelResource = 2131034121; break;
            case 4: levelResource = 2131034122; break;
            case 5: levelResource = 2131034123; break;
            case 6: levelResource = 2131034124; break;
            case 7: levelResource = 2131034125; break;
            case 8: levelResource = 2131034126; break;
            case 9: levelResource = 2131034127; break;
            case 10: levelResource = 2131034114; break;
            case 11: levelResource = 2131034115; break;
            case 12: levelResource = 2131034116; break;
            case 13: levelResource = 2131034117; break;
            case 14: levelResource = 2131034118; break;
            case 15: levelResource = 2131034119; break;
            default: levelResource = 2131034113; break;
            }
        }
        else
        {
            switch (stage) 
            {
            case 2: levelResource = 2131034134; break;
            case 3: levelResource = 2131034135; break;
            case 4: levelResource = 2131034136; break;
            case 5: levelResource = 2131034137; break;
            case 6: levelResource = 2131034138; break;
            case 7: levelResource = 2131034139; break;
            case 8: levelResource = 2131034140; break;
            case 9: levelResource = 2131034141; break;
            case 10: levelResource = 2131034128; break;
            case 11: levelResource = 2131034129; break;
            case 12: levelResource = 2131034130; break;
            case 13: levelResource = 2131034131; break;
            case 14: levelResource = 2131034132; break;
            case 15: levelResource = 2131034133; break;
            default: levelResource = 2131034112; break;
            }
        }
        
        XmlResourceParser parser = SphereActivity.getInstance().getResources().getXml(levelResource);
        
        try 
        {
            // Read bricks, spheres, ladders, gravity flag and player position of the current phase
            int eventType = parser.getEventType();
            
            // Events are skipped until a start tag named phase whose first attribute, defaulting
            // to 1, equals the current phase.
            while(eventType != XmlResourceParser.END_DOCUMENT) 
            {
                if (eventType == XmlResourceParser.START_TAG 
                        && parser.getName().equals("phase") 
                        && parser.getAttributeIntValue(0, 1) == phase) 
                {
                    // nextTag skips whitespace and throws for any other content between tags. That
                    // exception is caught below and ends the parse.
                    eventType = parser.nextTag();
                    
                    int brickIdx = 0;
                    int ladderIdx = 0;
                    
                    // Visits every start and end tag inside the matching phase until its closing
                    // tag. Tags with other names are passed over.
                    while (eventType != XmlResourceParser.END_TAG || !parser.getName().equals("phase")) 
                    {
                        if(eventType == XmlResourceParser.START_TAG && parser.getName().equals("sphere"))
                        {
                            // Sphere attributes are tier (default 4), colour, x, y and direction.
                            // Only x and y are scaled to the layout.
                            int tier = parser.getAttributeIntValue(0, 4);
                            int color = parser.getAttributeIntValue(1, 0);
                            int x = parser.getAttributeIntValue(2, 1);
                            int y = parser.getAttributeIntValue(3, 1);
                            
                            if(scaleLevel == 0)
                            {
                                x = Math.round(x * 0.6666667F);
                                y = Math.round(y * 0.6666667F);
                            }
                            else if(scaleLevel == 2)
                            {
                                x = Math.round(x * 1.5555556F);
                                y = Math.round(y * 1.5555556F);
                            }
                            
                            boolean toLeft = parser.getAttributeBooleanValue(4, true);
                            
                            // Spheres fill the pool in document order from activeBalls on, so one
                            // phase can hold at most 24 of them.
                            balls[activeBalls].spawn(tier, color, x, y, toLeft, true);
                            
                            activeBalls++;
                        }
                        else if(eventType == XmlResourceParser.START_TAG && parser.getName().equals("brick")) 
                        {
                            // Brick attributes 3 and 4 are its left and top and are the only ones
                            // scaled. The others are passed to configure as read. Bricks fill
                            // GameView.bricks in order, up to 16.
                            int left = parser.getAttributeIntValue(3, 0);
                            int top = parser.getAttributeIntValue(4, 50);
                            
                            if(scaleLevel == 0)
                            {
                                left = Math.round(left * 0.6666667F);
                                top = Math.round(top * 0.6666667F);
                            }
                            else if(scaleLevel == 2)
                            {
                                left = Math.round(left * 1.5555556F);
                                top = Math.round(top * 1.5555556F);
                            }
                            
                            GameView.bricks[brickIdx].configure(parser.getAttributeIntValue(0, 1),
                                    parser.getAttributeBooleanValue(1, true),
                                    parser.getAttributeBooleanValue(2, true), left, top,
                                    parser.getAttributeIntValue(5, 0));
                            
                            brickIdx++;
                        }
                        else if(eventType == XmlResourceParser.START_TAG && parser.getName().equals("ladder")) 
                        {
                            // A ladder gives x, top y and bottom y, all scaled. They go into the
                            // next of the 4 ladder slots.
                            int x = parser.getAttributeIntValue(0, 0);
                            int y = parser.getAttributeIntValue(1, 0);
                            int bottom = parser.getAttributeIntValue(2, 0);
                            if(scaleLevel == 0)
                            {
                                x = Math.round(x * 0.6666667F);
                                y = Math.round(y * 0.6666667F);
                                bottom = Math.round(bottom * 0.6666667F);
                            }
                            else if(scaleLevel == 2)
                            {
                                x = Math.round(x * 1.5555556F);
                                y = Math.round(y * 1.5555556F);
                                bottom = Math.round(bottom * 1.5555556F);
                            }
                            ladders[ladderIdx].setSegment(x, y, bottom);
                            ladderIdx++;
                        }
                        else if(eventType == XmlResourceParser.START_TAG && parser.getName().equals("gravity")) 
                        {
                            // Missing or false gravity turns bonus kind 9 off for this phase.
                            gravityOn = parser.getAttributeBooleanValue(0, false);
                        }
                        else if(eventType == XmlResourceParser.START_TAG && parser.getName().equals("player")) 
                        {
                            // Player x and y default to -1 when missing. resetLevel also sets -1,
                            // -1 before loading.
                            int x = parser.getAttributeIntValue(0, -1);
                            int y = parser.getAttributeIntValue(1, -1);
                            
                            if(scaleLevel == 0)
                            {
                                x = Math.round(x * 0.6666667F);
                                y = Math.round(y * 0.6666667F);
                            }
                            else if(scaleLevel == 2)
                            {
                                x = Math.round(x * 1.5555556F);
                                y = Math.round(y * 1.5555556F);
                            }
                            board.setPosition(x, y);
                        }

                        eventType = parser.nextTag();
                    }
                    // Returning here stops the parse once the wanted phase is read, so later
                    // phases in the file are never looked at.
                    return;
                }
                else
                {
                    // While searching, next is used rather than nextTag because text and other
                    // events may appear outside the phase elements.
                    eventType = parser.next();
                }
            }
        } 
        catch (XmlPullParserException e) 
        {
            // On a parse error the level keeps whatever had been filled before the failure.
            e.printStackTrace();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Resets all level entities to their initial state and reloads the level layout.
     */
    private static void resetLevel()
    {
        // The clock follows the same difficulty rule as drawStageBackground. advanceLevel calls
        // both, so the clock is set twice on a level change.
        if(timeAttack)
        {
            if(difficulty == 0)
            {
                timeLeftMs = 90000;
            }
            else if(difficulty == 1)
            {
                timeLeftMs = 80000;
            }
            else
            {
                timeLeftMs = 70000;
            }
        }
        else
        {
            timeLeftMs = 180000;
            spawnAccum = 0;
        }
        
        timeBlink = false;
        timeTickMs = 0;
        timeText = timeLabel + String.valueOf(timeLeftMs/1000);
        // Only the per-level tallies are reset; score and coins carry over.
        levelScore = 0;
        levelCoins = 0;

        // All 24 balls are hidden and the count set to 0 before loadLevelLayout, which places its
        // spheres from slot 0.
        for(int i=0; i<24; i++)
        {
            balls[i].visible = false;
        }
        
        activeBalls = 0;
        
        // Every brick, spark, bonus, bonus-kind flag and ladder is cleared, so nothing from the
        // previous attempt survives into the new layout.
        for (int i = 0; i < 16; i++)
        {
            Tile.deactivateItem(GameView.bricks[i]);
        }
        
        for (int i = 0; i < 24; i++)
        {
            sparks[i].alive = false;
        }
        
        for (int i=0; i<8; i++)
        {
            bonuses[i].active = false;
        }
        
        for (int i=0; i<10; i++)
        {
            usedBonusTypes[i] = false;
        }

        for (int i=0; i<4; i++)
        {
            Column.clearItem(ladders[i]);
        }
        
        // Slow-down, rise, blast tracking and freeze are all ended for the new attempt.
        Ball.slowed = false;
        Ball.setRising(false);
        blastSinceShot = false;
        timeFrozen = false;
        
        // The placeholder position is set before loading, so a level without a player tag leaves
        // -1, -1.
        board.setPosition(-1, -1);

        loadLevelLayout();
        
        // The player is reset after the layout has placed it.
        board.reset();
        
        // Lives may have changed during the failed attempt, so the HUD text is rebuilt.
        updateLivesText();
    }
    
    /**
     * Advances game progression after completing a stage and saves the game.
     */
    private static void advanceLevel()
    {
        final int currentLevel = stage;
        // The flag for the stage just finished is stored under slvl plus the stage number in the
        // ubl preferences. commit writes synchronously.
        SphereActivity.getInstance().getApplicationContext().getSharedPreferences("ubl", 0).edit()
                .putBoolean("slvl" + currentLevel, true).commit();
        
        //Advance phase and stage accordingly
        if(phase < 3)
        {
            phase++;
        }
        else
        {
            stage++;
            phase = 1;
        }
        
        GameData.saveGame(stage, phase, board.getLives(), score, coins, 
                board.cannons[0].getStage(), board.cannons[1].getStage(), board.cannons[2].getStage(), 
                board.fastMode, board.quickSwitch, difficulty, hardMode);

        // On phase 1 of a stage above 4 the band's track is recreated: stages 5 to 7 get track 2,
        // 8 to 11 track 3 and 12 on track 4. The tests go from the highest band down, so each
        // stage takes the first band it exceeds. playMusicTrack only prepares the player; it
        // starts when state 4 calls resumeMusic.
        if(stage > 11 && phase == 1)
        {
            playMusicTrack(4);
        }
        else if(stage > 7 && phase == 1)
        {
            playMusicTrack(3);
        }
        else if(stage > 4 && phase == 1)
        {
            playMusicTrack(2);
        }

        // The background comes first, and resetLevel then loads the new layout over the cleared
        // pools.
        drawStageBackground();
        resetLevel();
    }
    
    /**
     * Ends a level attempt. It empties the bonus slots and takes back the coins gained in it. In
     * time attack it either ends the game, with no lives left, or restarts the level through a
     * fade; in the other mode it pauses play and sends message 4, 2 to the UI.
     */
    public static void onStageEnd()
    {
        leftSlotFull = false;
        rightSlotFull = false;

        // addCoins also moves levelCoins, so it ends at 0. With coins 50 and levelCoins 12, coins
        // becomes 38 and levelCoins 12 + -12 = 0.
        addCoins(-levelCoins);
        
        if (timeAttack)
        {
            // A negative count means the last life is gone; 0 lives still allows another attempt.
            if (board.getLives() < 0)
            {
                // The save is cleared and the score ranked before state 7, which fades out and
                // then stays dark because lives are below 0.
                GameData.clearSave();
                
                position = GameData.addHighScore(playerName, score, difficulty);
                
                GameView.gameThread.setState(7);
                
                playMusicTrack(5);
                
                resumeMusic();
                
                // The second message kind is sent only for first place, with a non-empty name and
                // a stage beyond 1. All other cases send 4, 5.
                if (position == 0 && !playerName.equals("") && stage > 1)
                {
                    GameView.sendMessage(4, 6);
                }
                else
                {
                    GameView.sendMessage(4, 5);
                }
            }
            else
            {
                // With lives left the level restarts, and state 7 fades out before fading back in
                // through state 5.
                resetLevel();
                GameView.gameThread.setState(7);
            }
        }
        else
        {
            // The other mode clears failedByTime, so the level-end text shown is the one for not
            // running out of time.
            failedByTime = false;
            isPaused = true;
            pauseAmbient();
            GameView.sendMessage(4, 2);
        }
    }
    
    /**
     * Updates the formatted lives text for display on HUD.
     */
    public static void updateLivesText()
    {
        livesText = "x " + String.valueOf(board.getLives());
    }
    
    /**
     * Loads game sound effects from raw resources.
     */
    static void loadSounds()
    {
        sounds = new MediaPlayer[soundCount];
        
        sounds[7] = SphereActivity.createMediaPlayer(2131099653);
        sounds[6] = SphereActivity.createMediaPlayer(2131099658);
        sounds[5] = SphereActivity.createMediaPlayer(2131099654);
        sounds[4] = SphereActivity.createMediaPlayer(2131099648);
        
        sounds[8] = SphereActivity.createMediaPlayer(2131099659);
        sounds[12] = SphereActivity.createMediaPlayer(2131099660);
        sounds[13] = SphereActivity.createMediaPlayer(2131099661);
        
        sounds[11] = SphereActivity.createMediaPlayer(2131099655);
        sounds[10] = SphereActivity.createMediaPlayer(2131099656);
        sounds[9] = SphereActivity.createMediaPlayer(2131099657);
        
        sounds[0] = SphereActivity.createMediaPlayer(2131099649);
        sounds[1] = SphereActivity.createMediaPlayer(2131099650);
        sounds[2] = SphereActivity.createMediaPlayer(2131099651);
        sounds[3] = SphereActivity.createMediaPlayer(2131099652);
        
        sounds[16] = SphereActivity.createMediaPlayer(2131099673);
        
        sounds[14] = SphereActivity.createMediaPlayer(2131099669);
        sounds[15] = SphereActivity.createMediaPlayer(2131099670);
        sounds[17] = SphereActivity.createMediaPlayer(2131099662);
        
        // Only index 17 loops. pauseAmbient stops it and rewinds it.
        sounds[17].setLooping(true);
    }
       
    /**
     * Releases and cleans up sound resources.
     */
    static void releaseSounds()
    {
        // Needs loadSounds to have filled every slot. Each player is stopped if playing, released
        // and cleared, and the array is dropped.
        for(int i=0; i<sounds.length;i++)
        {
            if(sounds[i].isPlaying())
            {
                sounds[i].stop();
            }
            sounds[i].release();
            sounds[i]=null;
        }
        sounds=null;
    }
    
    /**
     * Rewinding after the pause makes the next playSound(17) start from the beginning.
     */
    public static void pauseAmbient()
    {
        if(sounds[17].isPlaying())
        {
            sounds[17].pause();
            sounds[17].seekTo(0);
        }
    }
    
    /**
     * Fire and gun sounds are indices 14 and 15.
     */
    public static void playFireSound()
    {
        playSound(14);
    }
    
    public static void playGunSound()
    {
        playSound(15);
    }
    
    /**
     * Releases music media player.
     */
    static void releaseMusic()
    {
        music.release();
        music = null;
    }
    
    /**
     * Starts or restarts background music if enabled.
     */
    public static void resumeMusic()
    {
        // A playing track is rewound, so this restarts the music from the beginning rather than
        // continuing it. The player must exist.
        if(musicOn)
        {
            if(music.isPlaying())
            {
                music.seekTo(0);
            }

            music.start();
        }
    }

    /**
     * Pauses background music playback.
     */
    public static void pauseMusic()
    {
        // Pauses without rewinding, so resumeMusic later starts from the beginning only if the
        // track is still reported as playing.
        if(music.isPlaying())
        {
            music.pause();
        }
    }
    
    /**
     * Stops and resets background music playback.
     */
    public static void stopMusic()
    {
        // Safe to call before any track exists. It pauses and rewinds, leaving the player ready
        // for another start.
        if (music != null)
        {
            if(music.isPlaying())
            {
                music.pause();
            }
            
            music.seekTo(0);
        }
    }
    
    /**
     * Vibration lengths are 20 ms for short and brief and 30 ms for long, each only while
     * vibrateOn is set.
     */
    public static void vibrateShort()
    {
        if(vibrateOn)
        {
            vibrator.vibrate(20L);
        }
    }
    
    public static void vibrateLong()
    {
        if(vibrateOn)
        {
            vibrator.vibrate(30L);
        }
    }
    
    public static void vibrateBrief()
    {
        if(vibrateOn)
        {
            vibrator.vibrate(20L);
        }
    }
    
    /**
     * Flips musicOn, and setMusic then applies and stores the new value.
     */
    public static boolean toggleMusic()
    {
        if (musicOn)
        {
            musicOn = false;
        }
        else
        {
            musicOn = true;
        }
        
        setMusic(musicOn);
        
        return musicOn;
    }
    
    /**
     * Draws the on-screen button bar.
     */
    static void buildHudBitmap() 
    {
        // reducedMode chooses a different cell background image; the cell size comes from
        // whichever image is loaded.
        Bitmap image = SphereActivity.loadBitmap(reducedMode ? 2130837660 : 2130837659);
        
        //Draw 9patch
        Bitmap bitmap2 = SphereActivity.loadBitmap(2130837513);
        
        int h = image.getHeight();
        int w = image.getWidth();

        // The bar is opaque RGB_565, as high as one cell.
        hudBitmap = Bitmap.createBitmap(GameView.displayWidth, h, Bitmap.Config.RGB_565);

        Canvas canvasBuffer = new Canvas(hudBitmap);

        paint.setAlpha(255);
        
        // The nine-patch is drawn across the full width first, so the gap between the left and
        // right buttons shows the panel.
        NinePatch patch1 = new NinePatch(bitmap2, bitmap2.getNinePatchChunk(), null);
        patch1.setPaint(paint);
        Rect rectF1 = new Rect(0, 0, GameView.displayWidth, h);
        patch1.draw(canvasBuffer, rectF1);
        bitmap2.recycle();
        
        Bitmap button = SphereActivity.loadBitmap(2130837508);
        
        canvasBuffer.drawBitmap(image, 0, 0, paint);
        // Each icon is centred in its cell: (cell size - icon size) >> 1 on each axis.
        int x = (w - button.getWidth())>>1;
        int y = (h - button.getHeight())>>1;
        canvasBuffer.drawBitmap(button, x, y, paint);
        button.recycle();

        button = SphereActivity.loadBitmap(2130837510);
        
        // The second left cell starts at x w, so its icon x is the centring offset plus w.
        canvasBuffer.drawBitmap(image, w, 0, paint);
        x = (w - button.getWidth())>>1;
        x = x + w;
        y = (h - button.getHeight())>>1;
        canvasBuffer.drawBitmap(button, x, y, paint);
        button.recycle();
        
        button = SphereActivity.loadBitmap(2130837511);
        
        // The right cells are laid out from the right edge inward: displayWidth - w, then - 2w,
        // then - 3w.
        canvasBuffer.drawBitmap(image, GameView.displayWidth-w, 0, paint);
        x = (w - button.getWidth())>>1;
        x = (GameView.displayWidth-w)+x;
        y = (h - button.getHeight())>>1;
        canvasBuffer.drawBitmap(button, x, y, paint);
        button.recycle();
        
        button = SphereActivity.loadBitmap(2130837512);
        
        canvasBuffer.drawBitmap(image, GameView.displayWidth-(w+w), 0, paint);
        x = (w - button.getWidth())>>1;
        x = (GameView.displayWidth-(w+w))+x;
        y = (h - button.getHeight())>>1;
        canvasBuffer.drawBitmap(button, x, y, paint);
        button.recycle();
        
        button = SphereActivity.loadBitmap(2130837505);
        
        canvasBuffer.drawBitmap(image, GameView.displayWidth-(w+w+w), 0, paint);
        x = (w - button.getWidth())>>1;
        x = (GameView.displayWidth-(w+w+w))+x;
        y = (h - button.getHeight())>>1;
        canvasBuffer.drawBitmap(button, x, y, paint);
        image.recycle();
        button.recycle();

        //Obtain key positions here to avoid computation inside game loop 
        touchSplit1 = w;
        // touchSplit3 to 5 mirror the right cells. With width 480 and w 64 they are 288, 352 and
        // 416.
        touchSplit2 = w+w;
        touchSplit5 = GameView.displayWidth-w;
        touchSplit4 = touchSplit5-w;
        touchSplit3 = touchSplit4-w;
    }
    
    /**
     * The null and recycled checks let this run repeatedly, such as from unloadAll and
     * unloadGameAssets.
     */
    static void releaseHudBitmap()
    {
        if (hudBitmap != null && !hudBitmap.isRecycled())
        {
            hudBitmap.recycle();
            hudBitmap = null;
        }
    }
    
    /**
     * Gets the player sprite
     * 
     * @return The player sprite
     */
    public static SpherePlayer getBoard()
    {
        return board;
    }
    
    /**
     * Sets the fade to full and returns 255.
     */
    static int setFullAlpha()
    {
        fadeAlpha = 255;
        return 255;
    }
        
    /**
     * Create dialogs for the game
     * 
     * @param context 
     * The class to look at the current application content
     * @param id
     * The dialog indentifier
     * @return 
     * The Dialog that the program generates
     */
    public static Dialog createDialog(Context context, int id) 
    {
        AlertDialog alert;
        
        switch(id) 
        {
            case 1:
            {
                // The format arguments go in this order: stage, phase, difficulty name, best
                // score, record holder.
                String s = timeAttack ? SphereActivity.getStringRes(2131230739) : SphereActivity.getStringRes(2131230765);
                // The difficulty name is looked up by index, so difficulty must lie within that
                // string array.
                String s1 = SphereActivity.getInstance().getResources().getStringArray(2131165185)[difficulty];
                Spanned text = Html.fromHtml(String.format(s, Integer.valueOf(stage), Integer.valueOf(phase), s1,
                        Integer.valueOf(bestScore), bestScoreName));
                alert = new AlertDialog.Builder(context).setTitle(2131230738)
                .setMessage(text)
                .setCancelable(false)
                .setNeutralButton(2131230880, new ContinueListener())
                .create();
                break;
            }
            case 2:
            {
                String t = "";
                Spanned text;
                
                if (timeAttack)
                {
                    // A new best is saved to GameData when the dialog text is built. bestScore
                    // itself is left unchanged here and is reloaded only by loadLevelLayout.
                    if (levelScore > bestScore)
                    {
                        t = String.format(SphereActivity.getStringRes(2131230742), Integer.valueOf(levelScore));
                        GameData.saveScore(stage, phase, levelScore, playerName, difficulty, timeAttack);
                    }
                    // The time bonus shown is whole seconds left times 75, with integer division
                    // first: 42999 ms left gives 42 * 75 = 3150.
                    text = Html.fromHtml(String.format(SphereActivity.getStringRes(2131230741),
                            Integer.valueOf(levelScore), Integer.valueOf(timeLeftMs/1000 * 75),
                            Integer.valueOf(levelCoins), t));
                }
                else
                {
                    if (levelScore > bestScore)
                    {
                        t = String.format(SphereActivity.getStringRes(2131230742), Integer.valueOf(levelScore));
                        GameData.saveScore(stage, phase, levelScore, playerName, difficulty, timeAttack);
                    }
                    // Outside time attack the score line is formatted first and then placed into
                    // one of two texts chosen by failedByTime.
                    String p = String.format(SphereActivity.getStringRes(2131230768), Integer.valueOf(levelScore), t);
                    text = Html.fromHtml(String.format(failedByTime ? SphereActivity.getStringRes(2131230766)
                            : SphereActivity.getStringRes(2131230767), p));
                }
                
                alert = new AlertDialog.Builder(context).setTitle(2131230740)
                .setMessage(text)
                .setCancelable(false)
                .setNeutralButton(2131230880, new LevelDoneListener())
                .create();
                break;
            }
            case 3:
            {
                String s = SphereActivity.getStringRes(2131230744);
                String s1 = SphereActivity.getInstance().getResources().getStringArray(2131165185)[difficulty];
                Spanned text = Html.fromHtml(String.format(s, Integer.valueOf(stage), Integer.valueOf(phase), s1,
                        Integer.valueOf(bestScore), bestScoreName));
                alert = new AlertDialog.Builder(context).setTitle(2131230743)
                .setMessage(text)
                .setCancelable(false)
                .setNeutralButton(2131230745, new ResumeListener())
                .create();
                break;
            }
            case 4:
            {
                // Time attack appends a second string to the quit message.
                String s = timeAttack ? SphereActivity.getStringRes(2131230747) + SphereActivity.getStringRes(2131230748)
                        : SphereActivity.getStringRes(2131230747);
                alert = new AlertDialog.Builder(context).setTitle(2131230746)
                .setMessage(s)
                .setPositiveButton(2131230880, new SaveOnConfirmListener())
                .setNegativeButton(2131230881, null)
                .create();
                break;
            }
            case 5:
            {
                // An unranked result (-1) shows a fixed text; otherwise the 0-based rank is shown
                // plus one.
                CharSequence best = position != -1
                        ? Html.fromHtml(String.format(SphereActivity.getStringRes(2131230750), Integer.valueOf(position + 1)))
                        : SphereActivity.getStringRes(2131230752);
                alert = new AlertDialog.Builder(context).setTitle(2131230749)
                .setMessage(best)
                .setCancelable(false)
                .setNeutralButton(2131230880, new MenuListener())
                .create();
                break;
            }
            case 6:
            {
                Html.fromHtml(String.format(SphereActivity.getStringRes(2131230750) + SphereActivity.getStringRes(2131230751),
                        Integer.valueOf(position + 1)));
                PromptDialogListener listener4 = new PromptDialogListener();
                alert = new AlertDialog.Builder(context).setTitle(2131230749)
                .setIcon(2130837581)
                .setMessage(2131230747)
                .setCancelable(false)
                .setPositiveButton(2131230878, listener4)
                .setNegativeButton(2131230879, listener4)
                .create();
                break;
            }
            case 7:
                alert = new AlertDialog.Builder(context).setTitle(2131230753)
                .setMessage(2131230754)
                .setCancelable(false)
                .setNeutralButton(2131230880, new ScoreSentListener())
                .create();
                break;
            case 8:
            {
                ConfirmDialogListener clistener = new ConfirmDialogListener();
                alert = new AlertDialog.Builder(context).setTitle(2131230755)
                .setMessage(2131230756)
                .setCancelable(false)
                .setPositiveButton(2131230757, clistener)
                .setNegativeButton(2131230881, clistener)
                .create();
                break;
            }
            case 10:
            {
                StorePromptListener elistener = new StorePromptListener();
                alert = new AlertDialog.Builder(context).setTitle(2131230758)
                .setMessage(2131230759)
                .setPositiveButton(2131230878, elistener)
                .setNegativeButton(2131230879, elistener)
                .create();
                break;
            }
            case 11:
                alert = new AlertDialog.Builder(context).setTitle(2131230867)
                .setMessage(2131230868)
                .setNeutralButton(2131230880, null)
                .create();
                break;
            case 16:
            {
                // Dialog 16 uses an inflated layout whose text view is filled in by updateDialog.
                View textEntryView1 = LayoutInflater.from(context).inflate(2130903041, null);
                QuitDialogListener listener2 = new QuitDialogListener();
                alert = new AlertDialog.Builder(context).setIcon(2130837581)
                .setTitle(2131230769)
                .setView(textEntryView1)
                .setPositiveButton(2131230773, listener2)
                .setNegativeButton(2131230774, listener2)
                .setCancelable(false)
                .create();
                break;
            }
            default:
                alert = null;
                break;
        }

        return alert;
    }

    /**
     * Destroys a ball: plays its sound, splits it, adds points and starts a spark.
     */
    private static void destroyBall(int x, int y, int tier, boolean playSound)
    {
        final int points;
        final int par;

        // Tier 0 is the smallest ball and is only removed, never split.
        if (tier == 0)
        {
            if(playSound)
            {
                playSound(0);
            }
            
            points = 500;
            par = 2;
        }
        else if(tier == 1)
        {
            if(playSound)
            {
                playSound(1);
            }
            splitBall(x , y, tier); 
            points = 350;
            par = 1;
        }
        else if(tier == 2)
        {
            if(playSound)
            {
                playSound(2);
            }
            splitBall(x , y, tier); 
            points = 250;
            par = 1;
        }
        else
        {
            // Any tier of 3 or more is treated as tier 3: sound 3, a split and 125 points.
            if(playSound)
            {
                playSound(3);
            }
            splitBall(x , y, tier); 
            points = 125;
            par = 0;
        }

        // The decrement comes after splitBall has counted its children. A split that fills
        // two slots changes activeBalls by +1 net: two children minus the parent. Tier 0 only
        // decrements.
        activeBalls--;
        
        addScore(points);
        
        // The first free spark slot is used. With all 24 in use, no spark is shown.
        for (int j = 0; j < 24; j++)
        {
            if (!sparks[j].alive)
            {
                sparks[j].start(x, y, par);
                break;
            }
        }
    }

    /**
     * Updates dialogs
     * 
     * @param id
     * Indentifier to tell which dialog has to modify content
     */
    public static void updateDialog(int id, Dialog dlg) 
    {
        switch(id) 
        {
            case 1:
            {
                String s = timeAttack ? SphereActivity.getStringRes(2131230739) : SphereActivity.getStringRes(2131230765);
                String s1 = SphereActivity.getInstance().getResources().getStringArray(2131165185)[difficulty];
                Spanned text = Html.fromHtml(String.format(s, Integer.valueOf(stage), Integer.valueOf(phase), s1,
                        Integer.valueOf(bestScore), bestScoreName));
                ((AlertDialog) dlg).setMessage(text);
                break;
            }
            case 2:
            {
                String t = "";
                Spanned text3;
                
                if(timeAttack)
                {
                    if (levelScore > bestScore)
                    {
                        t = String.format(SphereActivity.getStringRes(2131230742), Integer.valueOf(levelScore));
                        GameData.saveScore(stage, phase, levelScore, playerName, difficulty, timeAttack);
                    }
                    
                    text3 = Html.fromHtml(String.format(SphereActivity.getStringRes(2131230741),
                            Integer.valueOf(levelScore), Integer.valueOf(timeLeftMs/1000 * 75),
                            Integer.valueOf(levelCoins), t));
                }
                else
                {
                    if (levelScore > bestScore)
                    {
                        t = String.format(SphereActivity.getStringRes(2131230742), Integer.valueOf(levelScore));
                        GameData.saveScore(stage, phase, levelScore, playerName, difficulty, timeAttack);
                    }
                    
                    String p = String.format(SphereActivity.getStringRes(2131230768), Integer.valueOf(levelScore), t);
                    text3 = Html.fromHtml(String.format(failedByTime ? SphereActivity.getStringRes(2131230766)
                            : SphereActivity.getStringRes(2131230767), p));
                }
                
                ((AlertDialog) dlg).setMessage(text3);
                break;
            }
            case 3:
            {
                String s = SphereActivity.getStringRes(2131230744);
                String s1 = SphereActivity.getInstance().getResources().getStringArray(2131165185)[difficulty];
                Spanned text = Html.fromHtml(String.format(s, Integer.valueOf(stage), Integer.valueOf(phase), s1,
                        Integer.valueOf(bestScore), bestScoreName));
                ((AlertDialog) dlg).setMessage(text);
                break;
            }
            case 4:
            {
                String s = timeAttack ? SphereActivity.getStringRes(2131230747) + SphereActivity.getStringRes(2131230748)
                        : SphereActivity.getStringRes(2131230747);
                ((AlertDialog) dlg).setMessage(s);
                break;
            }
            case 5:
            {
                CharSequence best = position != -1
                        ? Html.fromHtml(String.format(SphereActivity.getStringRes(2131230750), Integer.valueOf(position + 1)))
                        : SphereActivity.getStringRes(2131230752);
                ((AlertDialog) dlg).setMessage(best);
                break;
            }
            case 6:
            {
                Spanned tb = Html.fromHtml(String.format(SphereActivity.getStringRes(2131230750)
                        + SphereActivity.getStringRes(2131230751), Integer.valueOf(position + 1)));
                ((AlertDialog) dlg).setMessage(tb);
                break;
            }
            case 16:
            {
                // Final score includes a bonus for remaining lives and coins
                score = board.getLives() * 20000 + coins * 100 + score;
                
                // The final score is ranked and the rank kept in position for later dialogs. Lives
                // 2, coins 30 and score 150000 give 40000 + 3000 + 150000 = 193000.
                String p1 = (position = GameData.addHighScore(playerName, score, difficulty)) != -1
                        ? String.format(SphereActivity.getStringRes(2131230750), Integer.valueOf(position + 1))
                        : SphereActivity.getStringRes(2131230752);
                
                String txt = String.format(SphereActivity.getStringRes(2131230771), Integer.valueOf(board.getLives()),
                        Integer.valueOf(coins), Integer.valueOf(score));
                
                // The difficulty name is put into the text in lower case, together with the
                // breakdown and the rank line.
                Spanned text2 = Html.fromHtml(String.format(SphereActivity.getStringRes(2131230772),
                        SphereActivity.getInstance().getResources().getStringArray(2131165185)[difficulty].toLowerCase(),
                        txt, p1));
                ((TextView) dlg.findViewById(2131361794)).setText(text2);
                break;
            }
            default:
                break;
        }
    }
    
    //Draw the hud texts and bonus slots
    private static void drawHud(Canvas scratchCanvas)
    {
        if(compactLayout)
        {
            scratchCanvas.drawBitmap(hudBitmap, 0, hudOffsetY, paint);
            textPaint.setTextSize(GameView.textSizeHud);
            // In the compact layout barTextY is the text baseline and barCoinsX the x of the
            // coins text. The icon is drawn one text size above the baseline.
            scratchCanvas.drawBitmap(livesIcon, 0, barTextY - GameView.textSizeHud, paint);
            scratchCanvas.drawText(livesText, livesX, barTextY, textPaint);
            scratchCanvas.drawText(scoreText, scoreX, barTextY, textPaint);
            scratchCanvas.drawText(coinsText, barCoinsX, barTextY, textPaint);
            
            // In reducedMode no cannon slots are drawn in the bar; onTouch likewise ignores cannon
            // taps then.
            if(!reducedMode)
            {
                if(sideView)
                {
                    board.drawSelected(scratchCanvas, paint);
                }
                else
                {
                    board.drawSlots(scratchCanvas, paint);
                }
            }
        }
        else
        {
            textPaint.setTextSize(GameView.textSizeBig);
            scratchCanvas.drawText(scoreText, scoreTextX, scoreTextY, textPaint);
            scratchCanvas.drawText(livesText, livesTextX, livesTextY, textPaint);
            
            textPaint.setTextSize(GameView.textSizeHud);
            scratchCanvas.drawText(coinsText, coinsX, coinsY, textPaint);
            
            // A stored kind of 5 shows the blast icon, and any other stored kind shows the
            // slow-down icon. Both slot icons sit at the top of the panel.
            if (leftSlotFull)
            {
                if (leftSlotType == 5)
                {
                    scratchCanvas.drawBitmap(slotBlastIcon, leftSlotX, boardHeight, paint);
                }
                else
                {
                    scratchCanvas.drawBitmap(slotSlowIcon, leftSlotX, boardHeight, paint);
                }
            }

            if (rightSlotFull)
            {
                if (rightSlotType == 5)
                {
                    scratchCanvas.drawBitmap(slotBlastIcon, rightSlotX, boardHeight, paint);
                }
                else
                {
                    scratchCanvas.drawBitmap(slotSlowIcon, rightSlotX, boardHeight, paint);
                }
            }
            
            board.drawSlots(scratchCanvas, paint);
        }
    }
    
    /**
     * Stores the vibrator service passed in; the vibrate methods need it before they are called
     * with vibrateOn set.
     */
    public static void setVibrator(Object service)
    {
        vibrator = (Vibrator)service;
    }
    
    /**
     * Starts the music if it is not already playing, or pauses and rewinds it. It then saves the
     * choice under music in the settings preferences, the same key state 0 reads. The player must
     * exist.
     */
    public static void setMusic(boolean flag)
    {
        if(flag)
        {
            if(!music.isPlaying())
            {
                music.start();
            }
        }
        else
        {
            music.pause();
            music.seekTo(0);
        }
        
        musicOn = flag;
        
        SphereActivity.getInstance().getApplicationContext().getSharedPreferences("settings", 0).edit()
                .putBoolean("music", flag).commit();
    }
    
    /**
     * Decides whether the compact bar is used. Key scheme 0 never uses it and scheme 1 always
     * does. Any other scheme uses it only when the device reports no keys, an undefined keyboard
     * or a hidden hard keyboard.
     */
    private static boolean usesTouchBar(Configuration config)
    {
        int keyScheme = GameData.getKeyScheme();

        if(keyScheme != 0)
        {
            if(keyScheme == 1)
            {
                return true;
            }
            
            if(config.keyboard == Configuration.KEYBOARD_NOKEYS || config.keyboard == Configuration.KEYBOARD_UNDEFINED)
            {
                return true;
            }

            if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
            {
                return true;
            }
        }
        
        return false;
    }
    
    static void playTitleMusic()
    {
        playMusicTrack(0);
    }
    
    /**
     * Releases everything the loading steps created: the background, the player, all pools and
     * their bitmaps, the tile images, sounds, texts and the bar. Afterwards the pools are null, so
     * a full reload must run before the play states are used again. The tile colour index is reset
     * so tiles are loaded again next time.
     */
    static void unloadAll()
    {
        screenBitmap.recycle();
        screenBitmap = null;
        board.release();
        board = null;
        livesIcon.recycle();
        livesIcon = null;
        for (int i = 0; i < 24; i++)
        {
            balls[i] = null;
        }
        balls = null;
        Ball.releaseBitmaps();
        aliveFlags = null;
        for (int i = 0; i < 16; i++)
        {
            GameView.bricks[i] = null;
        }
        GameView.bricks = null;
        for (int i = 0; i < 24; i++)
        {
            sparks[i] = null;
        }
        sparks = null;
        ParticleBurst.unload();
        slotBlastIcon.recycle();
        slotBlastIcon = null;
        slotBlastBarIcon.recycle();
        slotBlastBarIcon = null;
        freezeIcon.recycle();
        freezeIcon = null;
        GameView.ladderBitmap.recycle();
        GameView.ladderBitmap = null;
        GameView.tileLarge.recycle();
        GameView.tileLarge = null;
        GameView.tileMedium.recycle();
        GameView.tileMedium = null;
        GameView.tileSmall.recycle();
        GameView.tileSmall = null;
        GameView.tileVerticalMedium.recycle();
        GameView.tileVerticalMedium = null;
        GameView.tileVerticalSmall.recycle();
        GameView.tileVerticalSmall = null;
        GameView.tileLargeHighlight.recycle();
        GameView.tileLargeHighlight = null;
        GameView.tileMediumHighlight.recycle();
        GameView.tileMediumHighlight = null;
        GameView.tileSmallHighlight.recycle();
        GameView.tileSmallHighlight = null;
        GameView.tileVerticalMediumHighlight.recycle();
        GameView.tileVerticalMediumHighlight = null;
        GameView.tileVerticalSmallHighlight.recycle();
        GameView.tileVerticalSmallHighlight = null;
        // -1 marks that no tile colour is loaded now that the tile bitmaps are released.
        GameView.tileColorIndex = -1;
        for (int i = 0; i < 8; i++)
        {
            bonuses[i] = null;
        }
        bonuses = null;
        Bonus.unload();
        for (int i = 0; i < 4; i++)
        {
            ladders[i] = null;
        }
        ladders = null;
        releaseSounds();
        random = null;
        usedBonusTypes = null;
        timeText = null;
        timeLabel = null;
        livesText = null;
        scoreText = null;
        scoreLabel = null;
        coinsText = null;
        coinsLabel = null;
        bestScoreName = null;
        playerName = null;
        releaseHudBitmap();
        scoreTask = null;
        progressDialog = null;
        System.gc();
    }
    
    /**
     * Builds one request string and starts a ResponseCodeTask on it. The string joins a
     * difficulty-specific prefix, the URL-encoded player name, the score and today's date, with
     * fixed string resources between them. The running task is kept in scoreTask.
     */
    static void submitScore()
    {
        Calendar instance = Calendar.getInstance();
        // Calendar months are 0-based, hence the + 1. Numbers are not zero-padded, so the third
        // month appears as 3.
        String date = instance.get(Calendar.YEAR) + "-" + (instance.get(Calendar.MONTH) + 1) + "-"
                + instance.get(Calendar.DAY_OF_MONTH);
        // Difficulty 0 and 2 have their own prefixes, and any other value uses the third.
        String s1 = difficulty == 0 ? SphereActivity.getStringRes(2131230833)
                : difficulty == 2 ? SphereActivity.getStringRes(2131230841) : SphereActivity.getStringRes(2131230837);
        String s2 = SphereActivity.getStringRes(2131230824);
        String s3 = SphereActivity.getStringRes(2131230825);
        (scoreTask = new ResponseCodeTask()).execute(new String[]{s1 + URLEncoder.encode(playerName) + s2 + score + s3 + date});
    }
    
    /**
     * Rebuilds what unloadGameAssets released so play can continue. It creates screenBitmap and
     * draws the panel strip and mode icon into it, then reloads the slot icons, bonus bitmaps, the
     * band's music track, the sounds and the bar if needed. Only the panel area below boardHeight
     * is drawn into the new screenBitmap here.
     */
    static void reloadAssets()
    {
        paint.setAlpha(255);
        screenBitmap = Bitmap.createBitmap(GameView.displayWidth, GameView.displayHeight, Bitmap.Config.RGB_565);
        Bitmap bitmap = SphereActivity.loadBitmap(2130837513);
        Canvas canvas = new Canvas(screenBitmap);
        NinePatch patch = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
        patch.setPaint(paint);
        patch.draw(canvas, new Rect(0, boardHeight, GameView.displayWidth, GameView.displayHeight));
        bitmap.recycle();
        int top;
        int left;
        // The icon offsets per scale are the same as at load step 30.
        if (scaleLevel == 0)
        {
            top = 23;
            left = 1;
        }
        else if (scaleLevel == 2)
        {
            left = 2;
            top = 2;
        }
        else
        {
            left = 4;
            top = 4;
        }
        canvas.drawBitmap(SphereActivity.loadBitmap(hardMode ? 2130837610 : 2130837627), left, top + boardHeight, paint);
        slotBlastIcon = SphereActivity.loadBitmap(2130837525);
        slotBlastBarIcon = SphereActivity.loadBitmap(2130837526);
        slotSlowIcon = SphereActivity.loadBitmap(2130837528);
        slotSlowBarIcon = SphereActivity.loadBitmap(2130837529);
        Bonus.loadBitmaps();
        // The same stage bands as advanceLevel, with track 1 for stages 1 to 4.
        if (stage > 11)
        {
            playMusicTrack(4);
        }
        else if (stage > 7)
        {
            playMusicTrack(3);
        }
        else if (stage > 4)
        {
            playMusicTrack(2);
        }
        else
        {
            playMusicTrack(1);
        }
        loadSounds();
        // The assignment stores the bar decision, and the bar image is built only when the bar is
        // in use.
        if (compactLayout = usesTouchBar(SphereActivity.getInstance().getResources().getConfiguration()))
        {
            buildHudBitmap();
        }
        assetsLoaded = true;
    }
    
    /**
     * Drops the bonus board reference and returns null.
     */
    static SphereGame clearBonusBoard()
    {
        bonusBoard = null;
        return null;
    }
    
    // Splits a ball into two smaller ones and may drop a bonus
    private static void splitBall(int x, int y, int tier)
    {
        // The left child's offset is the parent's width, taken from the tier: tier 3, tier 2 or
        // otherwise tier 1. Tier 0 is never passed here.
        int offset = tier == 3 ? Ball.widthTier3 : tier == 2 ? Ball.widthTier2 : Ball.widthTier1;
        boolean first = true;
        
        for (int i = 0; i < 24; i++)
        {
            if (!balls[i].visible)
            {
                if (!first)
                {
                    balls[i].spawn(tier - 1, Ball.cachedColor, x, y, false, false);
                    activeBalls++;
                    
                    // Rolls 0 to 19, and only 0 to 9 can drop. Kind 8 may repeat, kind 9 needs
                    // gravity, and kinds 0 to 3 drop only in time attack. Outside time attack
                    // usedBonusTypes is never set, so kinds 4 to 8 pass on every roll: 5 chances
                    // in 20, or 6 with gravity.
                    int bonusType = random.nextInt(20);
                    
                    if (bonusType < 10 && (!usedBonusTypes[bonusType] || bonusType == 8)
                            && (bonusType != 9 || gravityOn) && (timeAttack || bonusType >= 4))
                    {
                        // The bonus takes the first inactive of the 8 slots. With all in use, the
                        // roll is lost.
                        for (int k = 0; k < 8; k++)
                        {
                            if (!bonuses[k].active)
                            {
                                bonuses[k].spawn(x, y, bonusType);
                                
                                if (timeAttack)
                                {
                                    usedBonusTypes[bonusType] = true;
                                }
                                return;
                            }
                        }
                        return;
                    }
                    return;
                }
                
                // The parent's own slot is already hidden by the caller, so it can hold this first
                // child.
                balls[i].spawn(tier - 1, Ball.cachedColor, x - offset, y, true, false);
                first = false;
                activeBalls++;
            }
        }
    }
    
    /**
     * Used outside time attack. It adds the frame time and, once the total passes spawnInterval,
     * resets it to 0 and drops a tier 3 ball centred above the top edge, in a random direction.
     * Leftover time is dropped by the reset. With 25000 ms and 40 ms frames the drop comes on the
     * 626th frame. When the pool is full the counter still resets and no ball appears.
     */
    public static void updateSpawn(long elapsedTime)
    {
        if ((spawnAccum = (int) (spawnAccum + elapsedTime)) > spawnInterval)
        {
            spawnAccum = 0;
            boolean direction = random.nextBoolean();
            
            for (int i = 0; i < 24; i++)
            {
                if (!balls[i].visible)
                {
                    // Shift binds looser than minus, so x is (displayWidth - widthTier3) >> 1, a
                    // horizontally centred ball. Width 480 and size 60 give 210. y starts one ball
                    // size above the top edge.
                    balls[i].spawn(3, Ball.cachedColor, GameView.displayWidth - Ball.widthTier3 >> 1, -Ball.widthTier3,
                            direction, true);
                    playSound(7);
                    activeBalls++;
                    return;
                }
            }
        }
    }
    
    public static void onConfigChanged(Configuration config)
    {
        // Only states 4 to 13 rebuild the bar on a keyboard change. Other states pick it up on the
        // next load through usesTouchBar.
        if (state >= 4 && state <= 13)
        {
            boolean touchBar = usesTouchBar(config);
            
            // The bar is built before compactLayout is set, and released only after it is cleared,
            // so the flag is true only while hudBitmap exists.
            if (touchBar != compactLayout)
            {
                if (touchBar)
                {
                    buildHudBitmap();
                    compactLayout = touchBar;
                }
                else
                {
                    compactLayout = touchBar;
                    releaseHudBitmap();
                }
            }
        }
    }
    
    /**
     * Draws the loading screen: a black fill, the caption above the centre, the empty bar, and the
     * full bar clipped to loadStep percent of its width. A 200 px bar at step 35 shows 70 px. The
     * caption uses the full bar's left edge, so it lines up with the bar.
     */
    public static void drawProgress(Canvas canvas)
    {
        progressPaint.setColor(Color.BLACK);
        canvas.drawRect(0.0F, 0.0F, GameView.displayWidth, GameView.displayHeight, progressPaint);
        progressPaint.setColor(Color.WHITE);
        canvas.drawText(progressText, GameView.displayWidth - progressFill.getWidth() >> 1,
                (GameView.displayHeight >> 1) - (GameView.textSizeBig >> 1), progressPaint);
        canvas.drawBitmap(progressBack, GameView.displayWidth - progressBack.getWidth() >> 1,
                GameView.displayHeight >> 1, progressPaint);
        canvas.save();
        canvas.clipRect(GameView.displayWidth - progressFill.getWidth() >> 1, GameView.displayHeight >> 1,
                (GameView.displayWidth - progressFill.getWidth() >> 1) + progressFill.getWidth() * (loadStep / 100.0F),
                (GameView.displayHeight >> 1) + progressFill.getHeight());
        canvas.drawBitmap(progressFill, GameView.displayWidth - progressFill.getWidth() >> 1,
                GameView.displayHeight >> 1, progressPaint);
        canvas.restore();
    }
    
    /**
     * In state 4 losing focus sets isPaused and regaining it clears it, whatever else had set it.
     * Other states are left alone.
     */
    public static void onFocusChanged(boolean hasFocus)
    {
        if (hasFocus)
        {
            if (state == 4)
            {
                isPaused = false;
            }
        }
        else if (state == 4)
        {
            isPaused = true;
        }
    }
    
    /**
     * Runs one step of the game asset loading.
     * 
     * @param resume true when a saved game is continued
     * @return The new loading progress
     */
    static int loadNextStep(boolean resume)
    {
        switch (loadStep)
        {
            case 5:
                // The bar is decided and built here and again at step 95.
                reducedMode = GameData.isReducedMode();
                if (compactLayout = usesTouchBar(SphereActivity.getInstance().getResources().getConfiguration()))
                {
                    buildHudBitmap();
                }
                loadStep = 10;
                break;
            case 10:
                // A resumed game reads its difficulty from save11 in the save preferences,
                // defaulting to 1.
                if (resume)
                {
                    difficulty = SphereActivity.getInstance().getApplicationContext().getSharedPreferences("save", 0)
                            .getInt("save11", 1);
                }
                loadStep = 15;
                break;
            case 15:
                loadStep = 20;
                break;
            case 20:
                loadStep = 25;
                break;
            case 25:
                // Random must exist before step 35, where drawStageBackground picks a cloud.
                random = new Random();
                loadStep = 30;
                break;
            case 30:
            {
                paint.setAlpha(255);
                // The background covers the whole display. Only the panel strip below boardHeight
                // is drawn now; the board area is filled at step 35.
                screenBitmap = Bitmap.createBitmap(GameView.displayWidth, GameView.displayHeight, Bitmap.Config.RGB_565);
                Bitmap bitmap = SphereActivity.loadBitmap(2130837513);
                Canvas canvas = new Canvas(screenBitmap);
                NinePatch patch = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
                patch.setPaint(paint);
                patch.draw(canvas, new Rect(0, boardHeight, GameView.displayWidth, GameView.displayHeight));
                bitmap.recycle();
                if (resume)
                {
                    // A resumed game reads hardMode from save12, defaulting to true.
                    hardMode = SphereActivity.getInstance().getApplicationContext().getSharedPreferences("save", 0)
                            .getBoolean("save12", true);
                }
                if (hardMode)
                {
                    livesIcon = SphereActivity.loadBitmap(2130837612);
                }
                else
                {
                    livesIcon = SphereActivity.loadBitmap(2130837629);
                }
                // The lives text starts 2 px to the right of the lives icon.
                livesX = livesIcon.getWidth() + 2;
                timeLabel = SphereActivity.getStringRes(2131230816) + " ";
                textPaint.setTextSize(GameView.textSizePause);
                // The clock is right-aligned so that a label with three digits fits, measured at
                // the clock's text size.
                timerTextX = GameView.displayWidth - (int) textPaint.measureText(timeLabel + "000");
                // A resumed game reads stage, phase, score and coins from the save. A new game
                // starts at stage 1, phase 1 with 0 of each.
                if (resume)
                {
                    stage = SphereActivity.getInstance().getApplicationContext().getSharedPreferences("save", 0)
                            .getInt("save1", 1);
                    phase = SphereActivity.getInstance().getApplicationContext().getSharedPreferences("save", 0)
                            .getInt("save2", 1);
                    score = SphereActivity.getInstance().getApplicationContext().getSharedPreferences("save", 0)
                            .getInt("save4", 0);
                    coins = SphereActivity.getInstance().getApplicationContext().getSharedPreferences("save", 0)
                            .getInt("save5", 0);
                }
                else
                {
                    if (timeAttack)
                    {
                        stage = 1;
                        phase = 1;
                    }
                    else
                    {
                        stage = 1;
                        phase = 1;
                        // The spawn interval is set only for a new game outside time attack: 30000
                        // ms for difficulty 0, 20000 for 2 and 25000 otherwise.
                        if (difficulty == 0)
                        {
                            spawnInterval = 30000;
                        }
                        else if (difficulty == 2)
                        {
                            spawnInterval = 20000;
                        }
                        else
                        {
                            spawnInterval = 25000;
                        }
                    }
                    score = 0;
                    coins = 0;
                }
                levelScore = 0;
                levelCoins = 0;
                scoreLabel = SphereActivity.getStringRes(2131230817);
                // addScore(0) only builds scoreText, which the layout below measures.
                addScore(0);
                textPaint.setTextSize(GameView.textSizeBig);
                int top;
                int left;
                // The smallest layout puts the bar at the bottom, 46 px above the display end.
                // With a display 240 high and a board 180 high that gives y 194. It also turns on
                // sideView and centres the score under the board.
                if (scaleLevel == 0)
                {
                    livesTextX = 34;
                    sideView = true;
                    hudStartY = boardHeight;
                    hudOffsetY = GameView.displayHeight - 46;
                    barTextY = boardHeight + livesIcon.getHeight() + 2;
                    scoreTextY = boardHeight + GameView.textSizePause + 2;
                    int scoreWidth = (int) textPaint.measureText(scoreText);
                    scoreTextX = GameView.displayWidth - scoreWidth >> 1;
                    textPaint.setTextSize(GameView.textSizeHud);
                    coinsLabel = SphereActivity.getStringRes(2131230818);
                    addCoins(0);
                    coinsX = 3;
                    coinsY = scoreTextY;
                    top = 23;
                    left = 1;
                }
                else if (scaleLevel == 2)
                {
                    // At scale 2 the bar starts at boardHeight, and bar touches count from 31 px
                    // above it: from y 389 with a board of 420.
                    livesTextX = 60;
                    hudStartY = boardHeight - 31;
                    hudOffsetY = boardHeight;
                    barTextY = GameView.textSizeHud + 1;
                    scoreTextX = GameView.displayWidth - (int) textPaint.measureText(scoreText) >> 1;
                    scoreTextY = boardHeight + GameView.textSizePause;
                    textPaint.setTextSize(GameView.textSizeHud);
                    coinsLabel = SphereActivity.getStringRes(2131230818);
                    addCoins(0);
                    // Coins are centred on a width that fits the label plus three digits.
                    coinsX = GameView.displayWidth - (int) textPaint.measureText(coinsLabel + "000") >> 1;
                    coinsY = scoreTextY + GameView.textSizeBig;
                    left = 2;
                    top = 2;
                }
                else
                {
                    // At scale 1 the score starts at x 200, and the coins are centred under the
                    // score's measured width: (scoreWidth - coinsWidth) >> 1 + 200.
                    livesTextX = 52;
                    hudStartY = boardHeight - 20;
                    hudOffsetY = boardHeight;
                    barTextY = GameView.textSizeHud + 1;
                    scoreTextX = 200;
                    scoreTextY = boardHeight + GameView.textSizePause;
                    int scoreWidth = (int) textPaint.measureText(scoreText);
                    textPaint.setTextSize(GameView.textSizeHud);
                    coinsLabel = SphereActivity.getStringRes(2131230818);
                    addCoins(0);
                    coinsX = (scoreWidth - (int) textPaint.measureText(coinsLabel + "000") >> 1) + scoreTextX;
                    coinsY = scoreTextY + GameView.textSizeBig;
                    left = 4;
                    top = 4;
                }
                // The lives text sits 4 px above the bottom of the display in every layout.
                livesTextY = GameView.displayHeight - 4;
                canvas.drawBitmap(SphereActivity.loadBitmap(hardMode ? 2130837610 : 2130837627), left, top + boardHeight,
                        paint);
                loadStep = 35;
                break;
            }
            case 35:
                drawStageBackground();
                loadStep = 40;
                break;
            case 40:
            {
                // Variant 0 is used in hard mode and 1 otherwise.
                board = new SpherePlayer(hardMode ? 0 : 1);
                playerName = GameData.getPlayerName();
                int lives;
                if (resume)
                {
                    lives = SphereActivity.getInstance().getApplicationContext().getSharedPreferences("save", 0)
                            .getInt("save3", 5);
                    int level0 = SphereActivity.getInstance().getApplicationContext().getSharedPreferences("save", 0)
                            .getInt("save6", 1);
                    // Cannons are upgraded until their stage equals the saved one. The saved value
                    // must be one that upgradeCannon reaches, or the loop does not end.
                    while (board.getCannonStage(0) != level0)
                    {
                        board.upgradeCannon(0);
                    }
                    int level1 = SphereActivity.getInstance().getApplicationContext().getSharedPreferences("save", 0)
                            .getInt("save7", 0);
                    while (board.getCannonStage(1) != level1)
                    {
                        board.upgradeCannon(1);
                    }
                    int level2 = SphereActivity.getInstance().getApplicationContext().getSharedPreferences("save", 0)
                            .getInt("save8", 0);
                    while (board.getCannonStage(2) != level2)
                    {
                        board.upgradeCannon(2);
                    }
                    if (SphereActivity.getInstance().getApplicationContext().getSharedPreferences("save", 0)
                            .getBoolean("save9", false))
                    {
                        board.setFastMode();
                    }
                    if (SphereActivity.getInstance().getApplicationContext().getSharedPreferences("save", 0)
                            .getBoolean("save10", false))
                    {
                        board.setQuickSwitch();
                    }
                }
                else if (timeAttack)
                {
                    // Time-attack lives by difficulty: 3, 2, then 1 for any other value.
                    lives = difficulty == 0 ? 3 : difficulty == 1 ? 2 : 1;
                }
                else
                {
                    // A new game in the other mode starts with fixed upgrades and both abilities,
                    // plus one extra upgrade that depends on hardMode, and with 0 lives.
                    board.upgradeCannon(0);
                    board.upgradeCannon(0);
                    board.upgradeCannon(1);
                    board.upgradeCannon(1);
                    board.upgradeCannon(2);
                    board.upgradeCannon(2);
                    board.upgradeCannon(2);
                    board.setFastMode();
                    board.setQuickSwitch();
                    if (hardMode)
                    {
                        board.upgradeCannon(1);
                        lives = 0;
                    }
                    else
                    {
                        board.upgradeCannon(0);
                        lives = 0;
                    }
                }
                board.setLives(lives);
                updateLivesText();
                // textPaint is still at the HUD size from step 30, so the coins start after room
                // for x 000 in the bar's font.
                barCoinsX = livesX + (int) textPaint.measureText("x 000");
                // The bar score is centred, measured at the same HUD size used when drawHud draws
                // it.
                scoreX = GameView.displayWidth - (int) textPaint.measureText(scoreText) >> 1;
                loadStep = 50;
                break;
            }
            case 50:
            {
                balls = new Ball[24];
                // Scratch flags for useSlotBonus, one per ball slot.
                aliveFlags = new boolean[24];
                for (int i = 0; i < 24; i++)
                {
                    balls[i] = new Ball();
                }
                activeBalls = 0;
                GameView.bricks = new Tile[16];
                for (int i = 0; i < 16; i++)
                {
                    GameView.bricks[i] = new Tile();
                }
                ladders = new Column[4];
                for (int i = 0; i < 4; i++)
                {
                    ladders[i] = new Column();
                }
                // The layout is loaded only after balls, bricks and ladders exist, the ladder
                // segment is known and activeBalls is 0, because loadLevelLayout fills them directly.
                GameView.ladderHeight = (GameView.ladderBitmap = SphereActivity.loadBitmap(2130837585)).getHeight();
                GameView.ladderWidth = GameView.ladderBitmap.getWidth();
                loadLevelLayout();
                // Slow, rise, blast tracking and freeze start cleared, as resetLevel does for
                // later levels.
                Ball.slowed = false;
                Ball.setRising(false);
                blastSinceShot = false;
                timeFrozen = false;
                loadStep = 60;
                break;
            }
            case 60:
                // Spark style is chosen from Ball.cachedColor.
                ParticleBurst.loadStyle(Ball.cachedColor);
                sparks = new ParticleBurst[24];
                for (int i = 0; i < 24; i++)
                {
                    sparks[i] = new ParticleBurst();
                }
                loadStep = 65;
                break;
            case 65:
            {
                // Slot margin per scale: 5, 16 or 10 px.
                int margin;
                if (scaleLevel == 0)
                {
                    margin = 5;
                }
                else if (scaleLevel == 2)
                {
                    margin = 16;
                }
                else
                {
                    margin = 10;
                }
                leftSlotFull = false;
                rightSlotFull = false;
                slotBlastIcon = SphereActivity.loadBitmap(2130837525);
                slotBlastBarIcon = SphereActivity.loadBitmap(2130837526);
                slotSlowIcon = SphereActivity.loadBitmap(2130837528);
                slotSlowBarIcon = SphereActivity.loadBitmap(2130837529);
                freezeIcon = SphereActivity.loadBitmap(2130837570);
                // Two icons with their margins are placed from the right edge. rightSlotX = width
                // - 2 * (icon + margin), and leftSlotX lies one icon and one margin to its right.
                // With width 480, icon 32 and margin 10: 396 and 438.
                leftSlotX = margin + ((rightSlotX = GameView.displayWidth - ((slotBlastIcon.getWidth() + margin) << 1))
                        + slotBlastIcon.getWidth());
                // The bar icons hug the right edge. slotY1 is one icon above hudStartY, and slotY2
                // one more icon plus 4 px higher. With hudStartY 250 and icon 30: 220 and 186.
                slotRightX = GameView.displayWidth - slotBlastBarIcon.getWidth();
                slotY2 = (slotY1 = hudStartY - slotBlastBarIcon.getHeight()) - slotBlastBarIcon.getHeight() - 4;
                loadStep = 75;
                break;
            }
            case 75:
                // A new time-attack game starts track 1. Otherwise the stage bands from
                // advanceLevel apply.
                if (!resume && timeAttack)
                {
                    playMusicTrack(1);
                }
                else if (stage > 11)
                {
                    playMusicTrack(4);
                }
                else if (stage > 7)
                {
                    playMusicTrack(3);
                }
                else if (stage > 4)
                {
                    playMusicTrack(2);
                }
                else
                {
                    playMusicTrack(1);
                }
                loadSounds();
                loadStep = 80;
                break;
            case 80:
                Bonus.loadBitmaps();
                bonuses = new Bonus[8];
                for (int i = 0; i < 8; i++)
                {
                    bonuses[i] = new Bonus();
                }
                usedBonusTypes = new boolean[10];
                loadStep = 85;
                break;
            case 85:
                loadStep = 95;
                break;
            case 95:
                // The bar is decided again from the current configuration before assetsLoaded is
                // set.
                if (compactLayout = usesTouchBar(SphereActivity.getInstance().getResources().getConfiguration()))
                {
                    buildHudBitmap();
                }
                assetsLoaded = true;
                loadStep = 100;
                break;
            default:
                break;
        }
        return loadStep;
    }
    
    /**
     * Renders the current frame based on the game state.
     * 
     * @param scratchCanvas The canvas to render graphics to
     */
    private static void draw(Canvas scratchCanvas)
    {
        switch (state)
        {
            // Paint is black from state 0, so the rectangle clears to black and the centred title
            // is then drawn at fadeAlpha.
            case 0:
                scratchCanvas.drawRect(0.0F, 0.0F, GameView.displayWidth, GameView.displayHeight, paint);
                paint.setAlpha(fadeAlpha);
                scratchCanvas.drawBitmap(titleBitmap, GameView.displayWidth - titleBitmap.getWidth() >> 1,
                        GameView.displayHeight - titleBitmap.getHeight() >> 1, paint);
                paint.setAlpha(255);
                break;
            // Same as state 0, plus the title text centred one large text size above the bottom,
            // faded with it. Both paints go back to full alpha afterwards.
            case 1:
                scratchCanvas.drawRect(0.0F, 0.0F, GameView.displayWidth, GameView.displayHeight, paint);
                paint.setAlpha(fadeAlpha);
                textPaint.setAlpha(fadeAlpha);
                scratchCanvas.drawBitmap(titleBitmap, GameView.displayWidth - titleBitmap.getWidth() >> 1,
                        GameView.displayHeight - titleBitmap.getHeight() >> 1, paint);
                scratchCanvas.drawText(titleText, GameView.displayWidth - (int) textPaint.measureText(titleText) >> 1,
                        GameView.displayHeight - GameView.textSizeBig, textPaint);
                paint.setAlpha(255);
                textPaint.setAlpha(255);
                break;
            // Play frame: the background, then the clock, then the HUD, and the field objects only
            // while not paused.
            case 4:
                scratchCanvas.drawBitmap(screenBitmap, 0.0F, 0.0F, paint);
                
                if (timeBlink)
                {
                    textPaint.setColor(Color.RED);
                }
                else
                {
                    textPaint.setColor(Color.WHITE);
                }
                
                textPaint.setTextSize(GameView.textSizePause);
                // The clock's baseline is its own text size, so it sits at the top edge.
                scratchCanvas.drawText(timeText, timerTextX, GameView.textSizePause, textPaint);
                
                // The colour goes back to white so later HUD text is not drawn red.
                if (timeBlink)
                {
                    textPaint.setColor(Color.WHITE);
                }
                
                drawHud(scratchCanvas);
                
                if (!isPaused)
                {
                    for (int k = 0; k < 16; k++)
                    {
                        if (GameView.bricks[k].active)
                        {
                            GameView.bricks[k].draw(scratchCanvas, paint);
                        }
                    }
                    
                    for (int k = 0; k < 4; k++)
                    {
                        if (ladders[k].active)
                        {
                            ladders[k].draw(scratchCanvas, paint);
                        }
                    }
                    
                    board.draw(scratchCanvas, paint);
                    
                    // Balls and sparks are handed to their own draw for all 24 slots. Bricks,
                    // ladders and bonuses are checked for active first.
                    for (int k = 0; k < 24; k++)
                    {
                        balls[k].draw(scratchCanvas, paint);
                    }
                    
                    for (int k = 0; k < 8; k++)
                    {
                        if (bonuses[k].active)
                        {
                            bonuses[k].draw(scratchCanvas, paint);
                        }
                    }
                    
                    for (int k = 0; k < 24; k++)
                    {
                        sparks[k].draw(scratchCanvas, paint);
                    }
                    
                    if (bannerActive)
                    {
                        scratchCanvas.drawBitmap(bannerImage, bannerX, bannerY, paint);
                    }
                    
                    // The freeze icon sits at the clock's x, 2 px from the top.
                    if (timeFrozen && !Ball.shadowHidden)
                    {
                        scratchCanvas.drawBitmap(freezeIcon, timerTextX, 2.0F, paint);
                    }
                    
                    // In the compact layout the stored slot bonuses are shown as bar icons at the
                    // right edge: left slot at slotY1, right slot above it at slotY2.
                    if (compactLayout)
                    {
                        if (leftSlotFull)
                        {
                            if (leftSlotType == 5)
                            {
                                scratchCanvas.drawBitmap(slotBlastBarIcon, slotRightX, slotY1, paint);
                            }
                            else
                            {
                                scratchCanvas.drawBitmap(slotSlowBarIcon, slotRightX, slotY1, paint);
                            }
                        }
                        
                        if (rightSlotFull)
                        {
                            if (rightSlotType == 5)
                            {
                                scratchCanvas.drawBitmap(slotBlastBarIcon, slotRightX, slotY2, paint);
                            }
                            else
                            {
                                scratchCanvas.drawBitmap(slotSlowBarIcon, slotRightX, slotY2, paint);
                            }
                        }
                    }
                }
                break;
            // Fade states clear to black at full alpha, then draw the background and HUD at
            // fadeAlpha, so 0 shows black and 255 the full picture. Before assets exist only black
            // is drawn.
            case 5:
            case 6:
            case 7:
            case 9:
                paint.setAlpha(255);
                scratchCanvas.drawRect(0.0F, 0.0F, GameView.displayWidth, GameView.displayHeight, paint);
                paint.setAlpha(fadeAlpha);
                textPaint.setAlpha(fadeAlpha);
                
                if (assetsLoaded)
                {
                    scratchCanvas.drawBitmap(screenBitmap, 0.0F, 0.0F, paint);
                    drawHud(scratchCanvas);
                }
                break;
            case 13:
                drawProgress(scratchCanvas);
                break;
            // The bonus board states hand the whole frame to the bonus board.
            case 14:
            case 18:
                bonusBoard.draw(scratchCanvas);
                break;
            case 17:
            case 19:
                drawProgress(scratchCanvas);
                break;
            default:
                break;
        }
    }
    
    /**
     * Applies a collected bonus kind. 0, 1 and 2 give 10, 5 and 3 coins, and 3 adds 10 s to the
     * clock. 4 and 5 are stored in a slot, and 6 adds a life. 7 starts the player effect, 8 drops
     * an extra ball, and 9 starts the rise together with its looping sound.
     */
    private static void handleBonus(int kind)
    {
        switch (kind)
        {
            case 0:
                playSound(8);
                addCoins(10);
                break;
            case 1:
                playSound(8);
                addCoins(5);
                break;
            case 2:
                playSound(8);
                addCoins(3);
                break;
            case 3:
                playSound(6);
                timeLeftMs += 10000;
                // The text rounds to the nearest second, so 43500 ms shows 44.
                timeText = timeLabel + String.valueOf(Math.round(timeLeftMs / 1000.0F));
                break;
            case 4:
                playSound(6);
                addToSlot(kind);
                break;
            case 5:
                playSound(6);
                addToSlot(kind);
                break;
            case 6:
                playSound(6);
                board.addLife();
                updateLivesText();
                break;
            case 7:
                playSound(7);
                SpherePlayer.startEffect();
                break;
            case 8:
            {
                playSound(7);
                // Kind 8 drops a ball of tier 0 to 2 at a random x above the top. The play update
                // also calls this kind to refill an empty field outside time attack.
                int tier = random.nextInt(3);
                int x = random.nextInt(GameView.displayWidth);
                int y = -Ball.widthTier3;
                boolean direction = random.nextBoolean();
                
                // With no free ball slot, nothing is dropped.
                for (int i = 0; i < 24; i++)
                {
                    if (!balls[i].visible)
                    {
                        balls[i].spawn(tier, Ball.cachedColor, x, y, direction, true);
                        activeBalls++;
                        break;
                    }
                }
                break;
            }
            case 9:
                playSound(6);
                playSound(17);
                Ball.setRising(true);
                break;
            default:
                break;
        }
    }
    
    // Stores a collected bonus in a free slot, replacing the oldest one if both are full
    private static void addToSlot(int type)
    {
        if (!leftSlotFull)
        {
            leftSlotType = type;
            leftSlotFull = true;
        }
        else if (!rightSlotFull)
        {
            rightSlotType = type;
            rightSlotFull = true;
        }
        else
        {
            // With both slots full, the right slot's kind moves to the left and the new kind goes
            // right. Left 4, right 5, then a new 4 gives left 5, right 4.
            leftSlotType = rightSlotType;
            rightSlotType = type;
            rightSlotFull = true;
        }
    }
    
    public static boolean isRunning()
    {
        return running;
    }
    
    /**
     * Uses a stored slot bonus. Kind 5 destroys every ball that was on the field when it was used
     * and may show a banner. Kind 4 slows every ball, and shows banner 2 if they were already
     * slowed. Other kinds do nothing.
     */
    private static void useSlotBonus(int type)
    {
        if (type == 5)
        {
            playSound(11);
            
            // Snapshot which balls are visible before destroying any. destroyBall puts children into
            // free slots during the second loop, and without this snapshot those children would be
            // destroyed in the same pass and split again in a cascade.
            for (int i = 0; i < 24; i++)
            {
                if (balls[i].visible)
                {
                    aliveFlags[i] = true;
                }
                else
                {
                    aliveFlags[i] = false;
                }
            }
            
            for (int i = 0; i < 24; i++)
            {
                if (aliveFlags[i])
                {
                    balls[i].visible = false;
                    // Balls are destroyed at their top centre: posX plus half the width, and posY.
                    int x = (int) balls[i].posX + (balls[i].width >> 1);
                    int y = (int) balls[i].posY;
                    // Sound is off here because the blast sound has already played. The children
                    // from the split go into slots the snapshot marked false, so they survive the
                    // blast.
                    destroyBall(x, y, balls[i].tier, false);
                    
                    for (int k = 0; k < 24; k++)
                    {
                        if (!sparks[k].alive)
                        {
                            // Each ball destroyed by the blast gets an extra spark of kind 4 on
                            // top of the one destroyBall starts. Both are dropped silently when no
                            // spark slot is free.
                            sparks[k].start(x, y, 4);
                            break;
                        }
                    }
                }
            }
            
            // The first blast of a level shows no banner and only sets blastSinceShot. showBanner(1)
            // clears blastSinceShot and the next lines set it again, so every later blast while balls
            // are not slowed shows banner 1.
            if (Ball.slowed)
            {
                showBanner(0);
            }
            else if (blastSinceShot)
            {
                showBanner(1);
            }
            
            if (!blastSinceShot)
            {
                blastSinceShot = true;
            }
        }
        else if (type == 4)
        {
            playSound(10);
            
            // Using the slow-down while balls are already slowed shows banner 2, which also sets
            // timeFrozen.
            if (Ball.slowed)
            {
                showBanner(2);
            }
            
            Ball.setSlowedAll(true, balls);
        }
    }
    
    /**
     * Starts a banner of the given type. It sits just past the right edge, moving left, with a
     * positive acceleration that slows it toward the centre. Every banner adds 1000 points and
     * plays sound 12. At scale 1 the speed is -1 px/ms and the acceleration 0.001 px/ms², so a 40
     * ms frame lowers the speed by 0.04 px/ms.
     */
    private static void showBanner(int type)
    {
        if (type == 1)
        {
            bannerImage = SphereActivity.loadBitmap(2130837571);
            // Banner 1 clears blastSinceShot, and useSlotBonus sets it again right after.
            blastSinceShot = false;
        }
        else if (type == 0)
        {
            bannerImage = SphereActivity.loadBitmap(2130837572);
        }
        else if (type == 2)
        {
            bannerImage = SphereActivity.loadBitmap(2130837573);
            // timeFrozen stops the clock and all ball movement. Within these methods only
            // resetLevel and loading clear it.
            timeFrozen = true;
        }
        
        bannerActive = true;
        bannerType = type;
        // Starting at the display width keeps the banner fully off screen on its first frame.
        bannerX = GameView.displayWidth;
        
        if (scaleLevel == 0)
        {
            bannerY = 87;
            bannerSpeed = -0.6666667F;
            bannerAccel = 0.000666667F;
        }
        else if (scaleLevel == 2)
        {
            bannerY = 202;
            bannerSpeed = -1.5583333F;
            bannerAccel = 0.001555556F;
        }
        else
        {
            bannerY = 130;
            bannerSpeed = -1.0F;
            bannerAccel = 0.001F;
        }
        
        bannerTime = 0.0F;
        bannerMoving = true;
        bannerWidth = bannerImage.getWidth();
        addScore(1000);
        playSound(12);
    }
    
    /**
     * Raises both the game and level score and rebuilds the text with 8 zero-padded digits: 1234
     * shows as 00001234 after the label.
     */
    public static void addScore(int value)
    {
        score += value;
        levelScore += value;
        scoreText = String.format("%s %08d", scoreLabel, Integer.valueOf(score));
    }
    
    /**
     * Takes negative values too, as onStageEnd uses. The text shows the game total with no
     * padding.
     */
    public static void addCoins(int value)
    {
        coins += value;
        levelCoins += value;
        coinsText = String.format("%s %d", coinsLabel, Integer.valueOf(coins));
    }
    
    /**
     * Restarts an effect that is still playing, so quick repeats are heard from the start. The id
     * must be an index loadSounds filled.
     */
    public static void playSound(int id)
    {
        if(soundOn)
        {
            if(sounds[id].isPlaying())
            {
                sounds[id].seekTo(0);
            }

            sounds[id].start();
        }
    }
    
    /**
     * Releases any current player and prepares the chosen track without starting it. Callers start
     * it with resumeMusic or setMusic. Tracks 5 and 6 play once, and all others loop.
     */
    static void playMusicTrack(int id)
    {
        if(music!=null)
        {
            music.release();
        }
        
        int soundId;
        
        switch(id)
        {
        case 0 : soundId = 2131099672; break;
        case 1 : soundId = 2131099664; break;
        case 2 : soundId = 2131099665; break;
        case 3 : soundId = 2131099666; break;
        case 4 : soundId = 2131099667; break;
        case 5 : soundId = 2131099663; break;
        case 6 : soundId = 2131099671; break;
        default : soundId = 2131099672; break;
        }
        
        music = SphereActivity.createMediaPlayer(soundId);
        if(id != 6 && id != 5)
        {
            music.setLooping(true);
        }
    }
    
    public static void onVisibilityChanged(int visibility)
    {
        // View.VISIBLE resumes sound and any other visibility pauses it. States 2 and 3 only have
        // music. State 4 also has the looping ambient sound, and the bonus board states use the
        // bonus board's music.
        if(state > 1)
        {
            if(visibility == View.VISIBLE)
            {
                if(state != 2 && state != 3)
                {
                    if(state == 4)
                    {
                        resumeMusic();
                        
                        // The rise sound is resumed only while the rise is active, and paused
                        // under the same check.
                        if(Ball.rising)
                        {
                            playSound(17);
                        }
                    }
                    else if(state == 18 || state == 14)
                    {
                        SphereGame.startMusic();
                    }
                }
                else
                {
                    resumeMusic();
                }
            }
            else if(state != 2 && state != 3)
            {
                if(state == 4)
                {
                    pauseMusic();
                    
                    if(Ball.rising)
                    {
                        pauseAmbient();
                    }
                }
                else if(state == 18 || state == 14)
                {
                    SphereGame.pauseMusic();
                }
            }
            else
            {
                pauseMusic();
            }
        }
    }
    
    /**
     * Holds the loop while paused. wait releases the monitor, so input callbacks and setState can
     * run meanwhile. pauseLoop, resumeLoop and stopLoop each notify to wake it. An interrupted
     * wait is ignored and the flag checked again.
     */
    private boolean waitWhilePaused()
    {
        synchronized (this)
        {
            if (running)
            {
                while (paused)
                {
                    try
                    {
                        wait();
                    }
                    catch (Exception e) { }
                }
            }
            
            return false;
        }
    }
    
    /**
     * Must run before the thread starts, or run finds running false and returns at once.
     */
    public static void startRunning()
    {
        running = true;
    }

    /**
     * Sets the new state of the game.
     * 
     * @param newState
     * The ID of the new state
     */
    final void setState(int newState)
    {
        synchronized (this)
        {
            state = newState;
        
            switch (state)
            {
            // Title start: creates both paints, resets the fade, loads the logo, reads the sound,
            // music, vibration and difficulty settings, decides the bar and reads the key
            // bindings.
            case 0:
            {
                paint = new Paint();
                paint.setAntiAlias(false);
                paint.setColor(Color.BLACK);
                
                textPaint = new Paint();
                textPaint.setAntiAlias(true);
                textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                textPaint.setColor(Color.WHITE);
                
                fadeAlpha = 0;
                elapsedMs = 0;
                fadingIn = true;

                titleBitmap = SphereActivity.loadBitmap(2130837580);
                
                musicOn = SphereActivity.getInstance().getApplicationContext().getSharedPreferences("settings", 0)
                        .getBoolean("music", true);
                soundOn = SphereActivity.getInstance().getApplicationContext().getSharedPreferences("settings", 0)
                        .getBoolean("sound", true);
                vibrateOn = SphereActivity.getInstance().getApplicationContext().getSharedPreferences("settings", 0)
                        .getBoolean("vibra", true);
                difficulty = SphereActivity.getInstance().getApplicationContext().getSharedPreferences("settings", 0)
                        .getInt("diff", 0);
                
                compactLayout = usesTouchBar(
                        SphereActivity.getInstance().getResources().getConfiguration());
                
                keyFire = GameData.getKeyBinding(1);
                keyMoveLeft = GameData.getKeyBinding(2);
                keyMoveRight = GameData.getKeyBinding(3);
                keyDrop = GameData.getKeyBinding(4);
                keyClimb = GameData.getKeyBinding(5);
                keyCannon1 = GameData.getKeyBinding(6);
                keyCannon2 = GameData.getKeyBinding(7);
                keyCannon3 = GameData.getKeyBinding(8);
                keySlotLeft = GameData.getKeyBinding(9);
                keySlotRight = GameData.getKeyBinding(10);
                
                break;
            }
            case 1:
            {
                titleBitmap.recycle();

                // At the smallest scale the title image is scaled to 306 x 160.
                if(scaleLevel == 0)
                {
                    titleBitmap = Bitmap.createScaledBitmap(SphereActivity.loadBitmap(2130837667), 306, 160, true);
                }
                else
                {
                    titleBitmap = SphereActivity.loadBitmap(2130837667);
                }
                
                titleText = SphereActivity.getStringRes(2131230721);
                
                textPaint.setTextSize(GameView.textSizeBig);
                
                fadingIn = true;
                
                break;
            }
            // Menu entry: drops the title resources, starts the title track and sends two messages
            // to the UI handler.
            case 2:
            {
                if(titleBitmap != null)
                {
                    titleBitmap.recycle();
                    titleBitmap = null;
                    titleText = null;
                }
                
                playMusicTrack(0);
                resumeMusic();
                GameView.sendMessage(6, 0);
                GameView.sendMessage(1, 1);

                break;
            }
            // Entering play restarts the current track from the beginning.
            case 4:
            {
                resumeMusic();
                break;
            }
            // Fade-in from black. The paint alpha is set from fadeAlpha while drawing.
            case 5:
            {
                System.gc();
                fadeAlpha = 0;
                break;
            }
            // Fade-outs start from full and stop the music first.
            case 6:
            case 7:
            case 9:
            {
                stopMusic();
                fadeAlpha = 255;
                break;
            }
            // Entering state 8 has run advance the level on its next frame with no fade-out.
            case 8:
            {
                fadeAlpha = 0;
                break;
            }
            // Loading runs on a new thread with GameLoadRunner while this loop draws the progress
            // overlay in state 13.
            case 13:
            {
                stopMusic();
                initProgressOverlay();
                (new Thread(new GameLoadRunner(this))).start();
                break;
            }
            // Bonus board play: a garbage collection hint and two messages to the UI handler.
            case 14:
            case 18:
            {
                System.gc();
                GameView.sendMessage(7, 1);
                GameView.sendMessage(4, 12);
                break;
            }
            case 17:
            {
                stopMusic();
                initProgressOverlay();
                // State 17 loads a bonus board for the menu selection on its own thread behind the
                // progress overlay.
                bonusBoard = new SphereGame(PlayView.bonusSelection, false);
                (new Thread(new ProgressRunnable(this))).start();
                break;
            }
            case 19:
            {
                stopMusic();
                // Game assets are released before the bonus board loads, freeing memory for it.
                unloadGameAssets();
                initProgressOverlay();
                bonusBoard = new SphereGame(0, true);
                (new Thread(new BonusRunner(this))).start();
                System.gc();
                break;
            }
            default:
            {
                break;
            }
            }
        }
    }
    
    /**
     * Both cannon helpers do nothing when no player exists, and the count is 0 then.
     */
    public static void switchCannon()
    {
        if(board!=null)
        {
            board.cycleSelection();
        }
    }
    
    public static int getCannonCount()
    {
        if(board!=null)
        {
            return board.countCannons();
        }
        else
        {
            return 0;
        }
    }
    
    public static int getGameState()
    {
        return state;
    }
    
    /**
     * Starts a stage failure. The ambient sound stops, the fail sound plays and the player starts
     * falling, which blocks input and collisions. run then waits 600 ms before board.jump.
     */
    private static void beginStageFail()
    {
        pauseAmbient();
        playSound(13);
        SpherePlayer.fallingOff = true;
        elapsedMs = 0;
        failPending = true;
    }
    
    /**
     * progressPaint copies textPaint and then sets bold and the HUD size. loadStep goes back to 0
     * for the new load.
     */
    public static void initProgressOverlay()
    {
        progressBack = SphereActivity.loadBitmap(2130837640);
        progressFill = SphereActivity.loadBitmap(2130837641);

        progressText = SphereActivity.getStringRes(2131230882);
        
        progressPaint = new Paint(textPaint);
        progressPaint.setTypeface(Typeface.DEFAULT_BOLD);
        progressPaint.setTextSize(GameView.textSizeHud);

        loadStep = 0;
    }
    
    /**
     * Recycles the overlay bitmaps and drops the caption and paint. initProgressOverlay must run
     * again before drawProgress is used.
     */
    public static void releaseOverlay()
    {
        progressBack.recycle();
        progressBack = null;
        progressFill.recycle();
        progressFill = null;
        progressText = null;
        progressPaint = null;
    }
    
    /**
     * Releases the assets reloadAssets rebuilds. The assetsLoaded check makes a second call do
     * nothing.
     */
    static void unloadGameAssets()
    {
        if(assetsLoaded)
        {
            screenBitmap.recycle();
            screenBitmap = null;
            slotBlastIcon.recycle();
            slotBlastIcon = null;
            slotBlastBarIcon.recycle();
            slotBlastBarIcon = null;
            slotSlowIcon.recycle();
            slotSlowIcon = null;
            slotSlowBarIcon.recycle();
            slotSlowBarIcon = null;
            Ball.releaseBitmaps();
            Bonus.unload();
            releaseSounds();
            releaseMusic();
            releaseHudBitmap();
            assetsLoaded = false;
        }
    }
    
    /**
     * Called when the viewport size changes.
     * 
     * @param width The width of the field
     * @param height The height of the field
     */
    public final void onSizeChanged(int width, int height)
    {
        synchronized (this)
        {
            GameView.displayWidth = width;
            GameView.displayHeight = height;
            
            if(height == 240)
            {
                scaleLevel = 0;
                GameView.textSizeHud = 10;
                GameView.textSizeBig = 12;
                GameView.textSizePause = 14;
                boardHeight = 180;
            }
            else if(height == 480)
            {
                scaleLevel = 2;
                GameView.textSizeHud = 18;
                GameView.textSizeBig = 24;
                GameView.textSizePause = 30;
                boardHeight = 420;
            }
            else
            {
                scaleLevel = 1;
                GameView.textSizeHud = 12;
                GameView.textSizeBig = 16;
                GameView.textSizePause = 20;
                boardHeight = 270;
            }
        }
    }

    /**
     * Handles touch screen input from the device.
     * 
     * @param e The touch screen event containing coordinates and action
     */
    final void onTouch(MotionEvent e)
    {
        synchronized (this)
        {
            final int action = e.getAction(); 
            final int x = (int) e.getX();
            final int y = (int) e.getY();
  
            switch (state)
            {
            case 0:
            case 1:
            {
                if(action == MotionEvent.ACTION_DOWN ||
                        action == MotionEvent.ACTION_MOVE)
                {
                    fadingIn = false;
                }

                break;
            }
            case 4:
            {
                // No commands while paused, during a banner or while falling.
                if(isPaused || bannerActive || SpherePlayer.fallingOff)
                {
                    break;
                }
                
                int direction = 14;
                if(compactLayout)
                {
                    // A press or drag maps the bar cells to codes 2, 3, 5, 4 and 1 from left to
                    // right. A release maps the same cells to those codes plus 8. The left button
                    // is 2 when pressed and 10 when released.
                    if(action == MotionEvent.ACTION_DOWN ||
                            action == MotionEvent.ACTION_MOVE)
                    {
                        // Everything below hudStartY is treated as the bar. The two left cells and
                        // three right cells are tested first.
                        if(y > hudStartY) //HUD
                        {
                            if (x < touchSplit1)
                            {
                                direction = 2;
                            }
                            else if (x < touchSplit2)
                            {
                                direction = 3;
                            }
                            else if (x > touchSplit5)
                            {
                                direction = 1;
                            }
                            else if (x > touchSplit4)
                            {
                                direction = 4;
                            }
                            else if (x > touchSplit3)
                            {
                                direction = 5;
                            }
                            else if (y > boardHeight && !reducedMode && action == MotionEvent.ACTION_DOWN)
                            {
                                if(x < SpherePlayer.slotXWide[1])
                                {
                                    direction = 6;
                                }
                                else if(x < SpherePlayer.slotXWide[2])
                                {
                                    direction = 7;
                                }
                                else if(x < SpherePlayer.slotXWide[2] + touchSplit3)
                                {
                                    direction = 8;
                                }
                            }
                        }
                        else if (x > slotRightX)
                        {
                            if (y > slotY1)
                            {
                                if (leftSlotFull)
                                {
                                    leftSlotFull = false;
                                    useSlotBonus(leftSlotType);
                                }
                            }
                            else if (y > slotY2 && rightSlotFull)
                            {
                                rightSlotFull = false;
                                useSlotBonus(rightSlotType);
                            }
                        }
                    }
                    else
                    {
                        // Any other action, such as a lift, clears stateStarted and sends the
                        // release code of the cell under the finger. A release between cells stays
                        // 14.
                        SpherePlayer.stateStarted = false;
                        
                        if(x < touchSplit1)
                        {
                            direction = 10;
                        }
                        else if (x < touchSplit2)
                        {
                            direction = 11;
                        }
                        else if (x > touchSplit5)
                        {
                            direction = 9;
                        }
                        else if (x > touchSplit4)
                        {
                            direction = 12;
                        }
                        else if (x > touchSplit3)
                        {
                            direction = 13;
                        }
                    }
                }
                else
                {
                    if(action == MotionEvent.ACTION_DOWN ||
                        action == MotionEvent.ACTION_MOVE)
                    {
                        // The full layout accepts taps only below the board. The cannon slots lie
                        // between the SpherePlayer.slotX borders, and the third slot is 46 px
                        // wide.
                        if(y > boardHeight)//HUD
                        {
                            if (x > SpherePlayer.slotX[0] && x < SpherePlayer.slotX[1] && action == MotionEvent.ACTION_DOWN)
                            {
                                direction = 6;
                            }
                            else if (x > SpherePlayer.slotX[1] && x < SpherePlayer.slotX[2] && action == MotionEvent.ACTION_DOWN)
                            {
                                direction = 7;
                            }
                            else if (x > SpherePlayer.slotX[2] && x < (SpherePlayer.slotX[2] + 46) && action == MotionEvent.ACTION_DOWN)
                            {
                                direction = 8;
                            }
                            else if (x > leftSlotX)
                            {
                                if (leftSlotFull)
                                {
                                    leftSlotFull = false;
                                    useSlotBonus(leftSlotType);
                                }
                            }
                            else if (x > rightSlotX && x < leftSlotX && rightSlotFull)
                            {
                                rightSlotFull = false;
                                useSlotBonus(rightSlotType);
                            }
                        }
                    }
                    else
                    {
                        // A lift in the full layout only clears stateStarted; the direction stays
                        // 14.
                        SpherePlayer.stateStarted = false;
                    }
                }
                
                board.setState(direction);
                
                break;
            }
            default: 
            {
                break;
            }
            }
        }
    }

    /** 
     * Handles key press input from the device.
     * 
     * @param keyCode The key code of the pressed key
     * @return true if the event was handled, false otherwise
     */
    final boolean onKeyDown(int keyCode)
    {
        synchronized (this)
        {
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ||
                (keyCode == KeyEvent.KEYCODE_VOLUME_UP) ||
                (keyCode == KeyEvent.KEYCODE_MENU))
            {
                return false;
            }
            
            switch (state)
            {
                case 0:
                case 1:
                {
                    // Only the bound fire key skips the title fade.
                    if (keyCode == keyFire)
                    {
                        fadingIn = false;
                    }
                    break;
                }
                case 4:
                {
                    // In play, P pauses and sends message 4, 3, and Back sends 4, 4. Both work
                    // even while gameplay input is blocked.
                    if (keyCode == KeyEvent.KEYCODE_P)
                    {
                        isPaused = true;
                        GameView.sendMessage(4, 3);
                        return true;
                    }
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        GameView.sendMessage(4, 4);
                        return true;
                    }
                    // Slot keys are consumed even when their slot is empty. Keys other than P,
                    // Back and the slot keys go to the player, whose return value is passed back.
                    if(!isPaused && !bannerActive && !SpherePlayer.fallingOff)
                    {
                        if (keyCode == keySlotLeft)
                        {
                            if (leftSlotFull)
                            {
                                leftSlotFull = false;
                                useSlotBonus(leftSlotType);
                            }
                            return true;
                        }
                        if (keyCode == keySlotRight)
                        {
                            if (rightSlotFull)
                            {
                                rightSlotFull = false;
                                useSlotBonus(rightSlotType);
                            }
                            return true;
                        }
                        return board.onKeyDown(keyCode);
                    }
                    return true;
                }
                case 18:
                {
                    // Back during this bonus board returns to the menu state with title music, as a
                    // finished bonus board does.
                    if(keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        stopMusic();
                        playMusicTrack(0);
                        resumeMusic();
                        GameView.sendMessage(6, 0);
                        GameView.sendMessage(2, 1);
                        GameView.sendMessage(7, 2);
                        setState(3);
                        
                        // The bonus board is unloaded after the state change, so the loop never
                        // updates a board that has been unloaded.
                        bonusBoard.unload();
                        bonusBoard = null;
                        
                        return true;
                    }
                    
                    break;
                }
                default: 
                {
                    break;
                }
            }
            
            return true;
        }
    }

    /** 
     * Handles key release input from the device.
     * 
     * @param keyCode The code of the released key
     * @return true if the event was handled, false otherwise
     */
    final boolean onKeyUp(int keyCode)
    {
        synchronized(this)
        {
            if (keyCode == KeyEvent.KEYCODE_MENU)
            {
                return false;
            }
            
            if(state == 4)
            {
                if(isPaused || bannerActive || SpherePlayer.fallingOff)
                {
                    return true;
                }
                
                return board.onKeyUp(keyCode);
            }
            
            return true;
        }
    }
    
    /**
     * Pauses the update/render thread.
     */
    public final void pauseLoop()
    {
        // Each of these changes the flags under the monitor and notifies, waking waitWhilePaused
        // to check again.
        synchronized (this)
        {
            paused = true;

            notify();
        }
    }
    
    /**
     * Resumes update/render thread from a pause event.
     */
    public final void resumeLoop()
    {
        synchronized (this)
        {
            paused = false;

            notify();
        }
    }
    
    /**
     * Stops the update/render thread.
     */
    public final void stopLoop()
    {
        synchronized (this)
        {
            // paused is cleared too, so a loop held in waitWhilePaused wakes and then leaves
            // because running is false.
            paused = false;
            running = false;

            notify();
        }
    }

    /**
     * Contains the main loop for the game.
     * 
     * The loop controls timing, state updates and
     * drawing the screen contents.
     */
    @Override
    public final void run() 
    {
        long prevTime = SystemClock.uptimeMillis();
        
        while(running) 
        {
            waitWhilePaused();
            
            // A lost surface skips the frame instead of locking a canvas that cannot be used, until
            // surfaceDestroyed's pause holds the loop for the surface to come back.
            if(!GameView.surfaceReady)
            {
                continue;
            }
            
            Canvas canvas1 = null;
            long currTime;

            try
            {
                // The canvas is locked before taking the monitor, and the update and drawing
                // happen together while holding it.
                canvas1 = surfaceHolder.lockCanvas();
                
                synchronized(this)
                {
                    currTime = SystemClock.uptimeMillis();
                    long elapsedTime = currTime - prevTime;
                    
                    if (elapsedTime > 40L)
                    {
                        elapsedTime = 40L;
                    }
                    
                    switch(state)
                    {
                    // State 0 fades the logo in by 5 per frame, holds it until 2000 ms have
                    // passed, fades it out and then enters state 1. Input that clears fadingIn
                    // cuts the fade-in short.
                    case 0:
                    {
                        if(fadingIn)
                        {
                            if(fadeAlpha < 255)
                            {
                                fadeAlpha += 5;

                                if(fadeAlpha > 255)
                                {
                                    fadeAlpha = 255;
                                }
                            }
                            else
                            {
                                fadingIn = false;
                            }
                        }
                        else
                        {
                            elapsedMs = (int) (elapsedMs + elapsedTime);

                            if(elapsedMs > 2000)
                            {
                                if(fadeAlpha > 0)
                                {
                                    fadeAlpha -= 5;
                                    
                                    if(fadeAlpha < 0)
                                    {
                                        fadeAlpha = 0;
                                    }
                                }
                                else
                                {
                                    setState(1);
                                }
                            }
                        }
                        
                        break;
                    }
                    // State 1 fades in and then holds at full alpha until input clears fadingIn.
                    // It then fades out and enters state 2.
                    case 1:
                    {
                        if(fadingIn)
                        {
                            if(fadeAlpha < 255)
                            {
                                fadeAlpha += 5;

                                if(fadeAlpha > 255)
                                {
                                    fadeAlpha = 255;
                                }
                            }
                        }
                        else 
                        {
                            if(fadeAlpha > 0)
                            {
                                fadeAlpha -= 5;
                                
                                if(fadeAlpha < 0)
                                {
                                    fadeAlpha = 0;
                                }
                            }
                            else
                            {
                                setState(2);
                            }
                        }
                        
                        break;
                    }
                    case 4:
                    {
                        // While a banner runs, only the banner and the sparks advance, and the
                        // rest of the play update is skipped.
                        if(bannerActive)
                        {
                            if (bannerMoving)
                            {
                                // The speed is integrated first, then the position, both scaled by
                                // the frame time.
                                bannerSpeed += (bannerAccel * elapsedTime);
                                bannerX += (bannerSpeed * elapsedTime);
                            }

                            // Banner slows down and pauses around the screen centre before leaving
                            if (bannerX < (GameView.displayWidth-bannerWidth)>>1 && bannerTime < 1200.0F)
                            {
                                // While bannerMoving is false nothing moves the banner, so it
                                // stands still until bannerTime passes 1200 ms. The slow speed and
                                // negated acceleration set below only apply once it moves again.
                                bannerTime += (float) elapsedTime;
                                if (bannerMoving)
                                {
                                    bannerMoving = false;
                                    
                                    if(scaleLevel == 0)
                                    {
                                        bannerSpeed = -0.13333334F;
                                    }
                                    else if(scaleLevel == 2)
                                    {
                                        bannerSpeed = -0.3F;
                                    }
                                    else
                                    {
                                        bannerSpeed = -0.2F;
                                    }
                                    
                                    // Flipping the sign makes the speed grow more negative
                                    // afterwards, so the banner speeds up as it leaves. From -0.2
                                    // px/ms at scale 1 it gains 0.001 px/ms each ms.
                                    bannerAccel = -bannerAccel;
                                }
                            }
                            else
                            {
                                // Outside the pause window the banner keeps or resumes moving.
                                if (!bannerMoving)
                                {
                                    bannerMoving = true;
                                }
                            }

                            // The banner is removed only once its right edge has passed x 0.
                            // Ending banner 0 also ends the slow-down on every ball.
                            if (bannerX + bannerWidth < 0.0F)
                            {
                                bannerActive = false;
                                
                                if (bannerType == 0)
                                {
                                    Ball.setSlowedAll(false, balls);
                                }
                                
                                bannerImage.recycle();
                                bannerImage = null;
                            }

                            for (int i = 0; i<24; i++)
                            {
                                if (sparks[i].alive)
                                {
                                    sparks[i].update(elapsedTime);
                                }
                            }
                            break;
                        }
                        
                        if(isPaused)
                        {
                            break;
                        }
                        
                        // Once the fall delay passes, board.jump runs a single time because
                        // failPending is cleared first.
                        if(failPending)
                        {
                            elapsedMs = (int) (elapsedMs + elapsedTime);

                            if(elapsedMs > 600)
                            {
                                failPending = false;
                                
                                board.jump();
                            }
                            
                            break;
                        }
                        
                        // An empty field with no fall running: time attack waits until no spark is
                        // alive, then pays the time bonus and pauses. The other mode drops a new
                        // ball and carries on with the update.
                        if (activeBalls <= 0 && !SpherePlayer.fallingOff)
                        {
                            if (timeAttack)
                            {
                                boolean success = true;

                                for (int k = 0; k < 24; k++)
                                {
                                    if (sparks[k].alive)
                                    {
                                        sparks[k].update(elapsedTime);
                                        success = false;
                                    }
                                }

                                // The player keeps updating while the last sparks finish.
                                board.update(elapsedTime);

                                if (success)
                                {
                                    pauseAmbient();
                                    isPaused = true;
                                    // The bonus is 75 points per whole second left: 42 s gives
                                    // 3150.
                                    addScore(timeLeftMs/1000 * 75);
                                    GameView.sendMessage(4, 2);
                                }

                                break;
                            }
                            
                            handleBonus(8);
                        }
                        
                        // While timeFrozen is set the clock does not run, and further below balls
                        // are not moved either.
                        if(!timeFrozen)
                        {
                            // The clock steps only after more than 999 ms have been gathered, and
                            // then subtracts the whole amount, such as 1012 ms.
                            timeTickMs = (int) (timeTickMs + elapsedTime);

                            if(timeTickMs > 999)
                            {
                                // The clock is clamped at 0 and shown rounded to the nearest
                                // second.
                                if ((timeLeftMs-=timeTickMs) <= 0)
                                {
                                    timeLeftMs = 0;
                                }
                                timeText = timeLabel + String.valueOf(Math.round(timeLeftMs/1000.0F));
                                timeTickMs = 0;
                                
                                // Under 9999 ms left, every clock step plays the tick and flips
                                // the text colour.
                                if (timeLeftMs < 9999)
                                {
                                    playSound(16);
                                    timeBlink = !timeBlink;
                                }
                            }
                            
                            // At 0, time attack starts a fall and the other mode pauses with
                            // failedByTime set and sends message 4, 2. The fall check keeps the
                            // fall from being started again each frame.
                            if(timeLeftMs <= 0 && !SpherePlayer.fallingOff)
                            {
                                if(timeAttack)
                                {
                                    beginStageFail();
                                }
                                else
                                {
                                    failedByTime = true;
                                    isPaused = true;
                                    pauseAmbient();
                                    GameView.sendMessage(4, 2);
                                }
                            }
                        }
                        
                        if (Ball.slowed)
                        {
                            slowTimer = (int) (slowTimer + elapsedTime);

                            // The slow-down lasts 6000 ms of accumulated time. The reset to 0 here
                            // happens before the 4500 check, so the ending frame does not toggle
                            // the blink.
                            if (slowTimer > 6000)
                            {
                                Ball.setSlowedAll(false, balls);
                                blinkTimer = 0;
                                slowTimer = 0;
                            }
                            
                            // From 4500 ms on, the last 1.5 s of the slow-down, shadowHidden flips
                            // every 250 ms. draw() also hides the freeze icon in step with it.
                            if (slowTimer > 4500)
                            {
                                blinkTimer = (int) (blinkTimer + elapsedTime);

                                if (blinkTimer > 250)
                                {
                                    Ball.shadowHidden = !Ball.shadowHidden;
                                    blinkTimer = 0;
                                }
                            }
                        }

                        // The rise lasts 15000 ms of accumulated time, then stops together with
                        // its sound.
                        if (Ball.rising)
                        {
                            risingTimer = (int) (risingTimer + elapsedTime);

                            if (risingTimer > 15000)
                            {
                                Ball.setRising(false);
                                pauseAmbient();
                            }
                        }

                        // The player moves before the ball checks, so hits are tested against its
                        // new position.
                        board.update(elapsedTime);

                        for (int i = 0; i<24; i++)
                        {
                            if (!balls[i].visible)
                            {
                                continue;
                            }

                            Ball ball = balls[i];

                            if(!timeFrozen)
                            {
                                ball.update(elapsedTime);
                            }
                            
                            // Each running cannon's active shots are tested against the ball. Only
                            // the first hit counts, and the ball is destroyed where it is.
                            for (int k = 0; k < 3; k++)
                            {
                                if (board.cannons[k].isRunning())
                                {
                                    for (int g = 0; g < board.cannons[k].count; g++)
                                    {
                                        if (board.cannons[k].shots[g].active && ball.hitsSprite(board.cannons[k].shots[g]))
                                        {
                                            // The ball is hidden before destroyBall runs. That frees
                                            // its slot, so splitBall can reuse the parent's
                                            // slot for a child. Swapping these two lines would
                                            // leave one fewer free slot for the split.
                                            ball.visible = false;
                                            board.cannons[k].shots[g].deactivate();
                                            destroyBall((int) ball.posX + (ball.width >> 1), (int) ball.posY, ball.tier, true);
                                            break;
                                        }
                                    }
                                }
                            }
                            
                            // A shielded player destroys the ball instead of failing the stage,
                            // and is then locked out of this until the effect ends, through
                            // effectEnded and effectTime. The visible check keeps a ball already
                            // destroyed by a shot this frame from being destroyed twice.
                            if(!SpherePlayer.effectEnded && !SpherePlayer.fallingOff && ball.hitsPlayer(board))
                            {
                                if(SpherePlayer.effectActive)
                                {
                                    if (ball.visible)
                                    {
                                        ball.visible = false;
                                        destroyBall((int) ball.posX + (ball.width >> 1), (int) ball.posY, ball.tier, true);
                                        SpherePlayer.effectTime = 13000;
                                        SpherePlayer.effectEnded = true;
                                        continue;
                                    }
                                }
                                else if (!timeFrozen)
                                {
                                    beginStageFail();
                                }
                            }

                            // Two passes pick the brick to bounce off. The first looks for a brick
                            // the ball both overlaps and crosses; if none is found, the second
                            // uses the first brick it merely overlaps. A ball bounces off at most
                            // one brick per frame.
                            boolean flag2 = true;

                            for (int j = 0; j < 16; j++)
                            {
                                if (!GameView.bricks[j].active)
                                {
                                    continue;
                                }

                                int k1 = GameView.bricks[j].left;
                                int k2 = GameView.bricks[j].top;
                                int k3 = GameView.bricks[j].spanX;
                                int l3 = GameView.bricks[j].spanY;

                                if (!ball.collidesCircle(k1, k2, k3, l3) || !ball.crossesRange(k1, k2, k3, l3))
                                {
                                    continue;
                                }
                                
                                ball.bounceOff(k1, k2, k3, l3);
                                flag2 = false;
                                
                                break;
                            }

                            if(flag2)
                            {
                                for (int l = 0; l < 16; l++)
                                {
                                    if (!GameView.bricks[l].active)
                                    {
                                        continue;
                                    }
                                    
                                    int i1 = GameView.bricks[l].left;
                                    int l1 = GameView.bricks[l].top;
                                    int i2 = GameView.bricks[l].spanX;
                                    int i3 = GameView.bricks[l].spanY;

                                    if (ball.collidesCircle(i1, l1, i2, i3))
                                    {
                                        ball.bounceOff(i1, l1, i2, i3);
                                        break;
                                    }
                                }
                            }
                        }

                        // The player takes the first ladder it overlaps. Without one, the ladder
                        // contact is cleared.
                        boolean flag6 = false;

                        for (int i1 = 0; i1<4; i1++)
                        {
                            if (ladders[i1].active && board.intersects(ladders[i1].posX, ladders[i1].startY,
                                    GameView.ladderWidth, ladders[i1].endY - ladders[i1].startY))
                            {
                                board.landOn(ladders[i1].posX, ladders[i1].startY, ladders[i1].endY);
                                
                                flag6 = true;
                                break;
                            }
                        }

                        if (!flag6)
                        {
                            board.setTouch(false, 0);
                        }

                        // Stays true while the player overlaps no brick; it then decides the floor
                        // and side limits below.
                        boolean flag1 = true;

                        for (int j1 = 0; j1 < 16; j1++)
                        {
                            if (!GameView.bricks[j1].active)
                            {
                                continue;
                            }
                            
                            Tile tile3 = GameView.bricks[j1];
                            
                            for (int j2 = 0; j2 < 3; j2++)
                            {
                                if (!board.cannons[j2].isRunning())
                                {
                                    continue;
                                }

                                for (int j3 = 0; j3 < board.cannons[j2].count; j3++)
                                {
                                    // Shots already set against a brick are skipped, so each one
                                    // is handled only once.
                                    if (!board.cannons[j2].shots[j3].active || board.cannons[j2].shots[j3].stateSet)
                                    {
                                        continue;
                                    }
                                    
                                    Shot shot = board.cannons[j2].shots[j3];

                                    if (tile3.contains(shot.posX + (shot.width >> 1), shot.posY))
                                    {
                                        // A brick that is not highlighted breaks on a hit and
                                        // drops a coin at its centre. Math.random below 0.3333
                                        // gives kind 2 (3 coins), below 0.6666 kind 1 (5 coins),
                                        // and anything else kind 0 (10 coins), each about a third
                                        // of the time.
                                        if (!tile3.highlighted)
                                        {
                                            playSound(5);
                                            Tile.deactivateItem(tile3);
                                            shot.deactivate();
                                            
                                            double d2 = Math.random();
                                            int sphereType = d2 < 0.3333 ? 2 : d2 < 0.6666 ? 1 : 0;

                                            for (int slot = 0; slot < 8; slot++)
                                            {
                                                if (!bonuses[slot].active)
                                                {
                                                    bonuses[slot].spawn(tile3.left + (tile3.spanX >> 1),
                                                            tile3.top + (tile3.spanY >> 1), sphereType);
                                                    break;
                                                }
                                            }
                                            continue;
                                        }
                                        
                                        // A highlighted brick is not broken. A type 1 cannon's
                                        // shot is set at the brick's bottom edge, and any other
                                        // shot disappears.
                                        playSound(4);

                                        if (board.cannons[j2].type == 1)
                                        {
                                            shot.setState(tile3.top + tile3.spanY);
                                        }
                                        else
                                        {
                                            shot.deactivate();
                                        }
                                    }
                                }
                            }
                            
                            // A player touching a brick has its position limited by that brick's
                            // edges and orientation.
                            if (board.intersects(tile3.left, tile3.top, tile3.spanX, tile3.spanY))
                            {
                                board.clampToView(tile3.left, tile3.top, tile3.left + tile3.spanX, tile3.top + tile3.spanY,
                                        tile3.horizontal);
                                
                                flag1 = false;
                            }
                        }

                        // Touching no brick, the floor is the board bottom unless the player has
                        // landed, and the player may range over the full width.
                        if (flag1)
                        {
                            if(!SpherePlayer.landed)
                            {
                                SpherePlayer.groundY = boardHeight - SpherePlayer.height;
                            }
                            SpherePlayer.minX = 0;
                            SpherePlayer.maxX = GameView.displayWidth - SpherePlayer.width;
                        }

                        // Makes the shared coin animations advance once per frame rather than once
                        // per bonus.
                        boolean result1 = true;

                        for (int slot = 0; slot < 8; slot++)
                        {
                            if (result1)
                            {
                                Bonus.bronzeCoinAnimation.advance(elapsedTime);
                                Bonus.goldCoinAnimation.advance(elapsedTime);
                                Bonus.silverCoinAnimation.advance(elapsedTime);
                                result1 = false;
                            }

                            if (bonuses[slot].active)
                            {
                                Bonus bonus = bonuses[slot];

                                bonus.update(elapsedTime);

                                boolean flag3 = false;

                                for (int k3 = 0; k3 < 16; k3++)
                                {
                                    if (!GameView.bricks[k3].active)
                                    {
                                        continue;
                                    }
                                    
                                    Tile tile2 = GameView.bricks[k3];

                                    // A bonus over a brick rests on the brick's top and gets an
                                    // upward velocity of -1.5. Otherwise its floor is the board
                                    // bottom.
                                    if (bonus.intersects(tile2.left, tile2.top, tile2.spanX, tile2.spanY)) 
                                    {
                                        bonus.floorY = tile2.top;
                                        bonus.velocity = -1.5F;
                                        flag3 = true;
                                        break;
                                    }
                                }

                                if (!flag3)
                                {
                                    bonus.floorY = boardHeight;
                                }

                                // A bonus is picked up against the player's box, shrunk by
                                // hitInsetX on both sides and by hitInsetY at the top. Falling
                                // players collect nothing.
                                if (!SpherePlayer.fallingOff && bonus.intersects((int) board.posX + SpherePlayer.hitInsetX,
                                        (int) board.posY + SpherePlayer.hitInsetY,
                                        SpherePlayer.width - SpherePlayer.hitInsetX - SpherePlayer.hitInsetX,
                                        SpherePlayer.height - SpherePlayer.hitInsetY))
                                {
                                    bonus.active = false;
                                    handleBonus(bonus.kind);
                                }
                            }
                        }

                        for (int i = 0; i < 24; i++)
                        {
                            if (sparks[i].alive)
                            {
                                sparks[i].update(elapsedTime);
                            }
                        }

                        // Only the other mode drops new balls from the top over time.
                        if(!timeAttack)
                        {
                            updateSpawn(elapsedTime);
                        }
                        
                        break;
                    }
                    // State 5 fades in and, on reaching full alpha, sets both paints to it and
                    // sends message 4, 1 to the UI handler.
                    case 5:
                    {
                        if(fadeAlpha < 255)
                        {
                            fadeAlpha += 5;
                        
                            if(fadeAlpha >= 255)
                            {
                                fadeAlpha = 255;
                                textPaint.setAlpha(fadeAlpha);
                                paint.setAlpha(fadeAlpha);
                                GameView.sendMessage(4, 1);
                            }
                        }
                        break;
                    }
                    // State 6 fades out. Completing stage 2 phase 3 ends the game: the save is
                    // cleared, track 6 plays and message 4, 16 is sent. Any other level advances
                    // and fades back in.
                    case 6:
                    {
                        if(fadeAlpha > 0)
                        {
                            fadeAlpha -= 5;
                            
                            if(fadeAlpha <= 0)
                            {
                                fadeAlpha = 0;

                                if(stage == 2 && phase == 3)
                                {
                                    GameData.clearSave();
                                    playMusicTrack(6);
                                    resumeMusic();
                                    GameView.sendMessage(4, 16);
                                    break;
                                }
                                
                                advanceLevel();
                                setState(5);
                            }
                        }
                        break;
                    }
                    // State 7 fades out and fades back in only while lives are 0 or more. With
                    // lives below 0 it stays black while the game-over dialog is up.
                    case 7:
                    {
                        if(fadeAlpha > 0)
                        {
                            fadeAlpha -= 5;
                            
                            if(fadeAlpha <= 0)
                            {
                                fadeAlpha = 0;

                                if(board.getLives() >= 0)
                                {
                                    setState(5);
                                }
                            }
                        }
                        break;
                    }
                    // State 8 advances at once and fades the new level in.
                    case 8:
                    {
                        fadeAlpha = 0;
                        advanceLevel();
                        setState(5);
                        break;
                    }
                    // State 9 fades out, sends message 5, 1 and enters state 10.
                    case 9:
                    {
                        if(fadeAlpha > 0)
                        {
                            fadeAlpha -= 5;
                            
                            if(fadeAlpha <= 0)
                            {
                                fadeAlpha = 0;
                                GameView.sendMessage(5, 1);
                                setState(10);
                            }
                        }
                        break;
                    }
                    // State 14 only advances the bonus board; ending it is left to other code.
                    case 14:
                    {
                        bonusBoard.update(elapsedTime);
                        break;
                    }
                    case 18:
                    {
                        // update returns true when the bonus board has finished. Music and menu are
                        // then restored and the bonus board is released.
                        if(bonusBoard.update(elapsedTime))
                        {
                            stopMusic();
                            playMusicTrack(0);
                            resumeMusic();
                            GameView.sendMessage(6, 0);
                            GameView.sendMessage(2, 1);
                            GameView.sendMessage(7, 2);
                            setState(3);
                            bonusBoard.unload();
                            bonusBoard = null;
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                    }
                    
                    // lockCanvas returns null once the surface is gone: the frame is then updated
                    // but not drawn.
                    if(canvas1 != null)
                    {
                        draw(canvas1);
                    }
                }
            }
            finally
            {
                // The canvas is posted even if the update throws, so the surface is not left
                // locked.
                if(canvas1 != null)
                {
                    surfaceHolder.unlockCanvasAndPost(canvas1);
                }
            }
            
            // The continue on a missing surface skips this line. The first frame afterwards
            // therefore sees a large gap, which the 40 ms clamp limits.
            prevTime = currTime;
        }
    }
}
