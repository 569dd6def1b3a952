/*
 * Surface view that hosts the game. The constructor registers it as its own surface callback and
 * builds the GameThread, which starts on the first surfaceCreated and is paused or resumed on
 * later surface changes. Key, touch, focus and visibility events are passed straight to that
 * thread. Bitmaps, display size, score and other values shared with the rest of the program live
 * in static fields. sendMessage posts an action and detail pair through the static handler.
 */
package com.evvitix.demo.spheremare;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * These statics belong to the class, not to one view, so their values outlive any single
     * GameView and are visible to every class in the package.
     */
    public static Bitmap logoBitmap;
    public static int displayWidth;
    public static int displayHeight;
    public static int cursorX;
    public static int cursorY;
    public static int levelIndex;
    public static int score;
    public static int viewX;
    public static int viewY;
    static MenuView menuView;
    static StoreView storeView;
    static PlayView playView;
    static GameThread gameThread;
    static Handler handler;
    static Tile[] bricks;
    static Bitmap titleBitmap;
    static Bitmap playerBitmap;
    static Bitmap enemyBitmap;
    static Bitmap starBitmap;
    static Bitmap bulletBitmap;
    static Bitmap explosionBitmap;
    static Bitmap shieldBitmap;
    static Bitmap coinBitmap;
    static Bitmap gemBitmap;
    static Bitmap iconBitmap;
    static int selectedItem;
    static int tileColorIndex = -1;
    static Bitmap tileLarge, tileMedium, tileSmall, tileVerticalMedium, tileVerticalSmall;
    static Bitmap tileLargeHighlight, tileMediumHighlight, tileSmallHighlight;
    static Bitmap tileVerticalMediumHighlight, tileVerticalSmallHighlight;
    static int tileLargeWidth, tileMediumWidth, tileSmallWidth;
    static Bitmap ladderBitmap;
    static int ladderWidth, ladderHeight;
    static int textSizeHud, textSizeBig, textSizePause;
    static int lives;
    static boolean surfaceReady;

    /**
     * Each construction replaces the static gameThread, so getGameThread returns the thread of the
     * most recently built view.
     */
    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);

        // create thread only; it's started in surfaceCreated()
        gameThread = new GameThread(holder,
                new GameViewMessageHandler(GameView.this));
        gameThread.setName("GameThread");

        // Stays false until surfaceCreated runs, and goes back to false in surfaceDestroyed.
        surfaceReady = false;
        setFocusable(true); // make sure we get key events
        setFocusableInTouchMode(true);
    }

    public static GameThread getGameThread() {
        return gameThread;
    }

    /**
     * handler is used without a null check, so it must be assigned before this is called. The
     * receiver reads the action under "a" and its detail under "d".
     */
    public static void sendMessage(int action, int detail) {
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("a", action);
        bundle.putInt("d", detail);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // The thread's boolean result is returned unchanged, so it decides whether the key event
        // counts as handled.
        return gameThread.onKeyDown(keyCode);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        return gameThread.onKeyUp(keyCode);
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        // After the touch is forwarded, the calling thread sleeps about 16 ms before returning,
        // which spaces out how fast touch events are handled; an interrupt just ends the sleep
        // early.
        gameThread.onTouch(evt);
        try {
            Thread.sleep(16);
        }
        catch (InterruptedException e) {
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        GameThread.onFocusChanged(hasWindowFocus);
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        GameThread.onVisibilityChanged(visibility);
        super.onWindowVisibilityChanged(visibility);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // The new surface width and height go to the thread; format is not passed on.
        gameThread.onSizeChanged(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag is set before the thread is started or resumed.
        surfaceReady = true;

        // A Java thread can be started only once, so the static running flag picks the path: if it
        // is already set the existing thread is resumed, otherwise the flag is set first and then
        // the thread is started.
        if (GameThread.isRunning()) {
            gameThread.resumeLoop();
        } else {
            GameThread.startRunning();
            gameThread.start();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The thread is only paused here, not stopped, so a later surfaceCreated can resume it.
        surfaceReady = false;
        gameThread.pauseLoop();
    }
}
