package com.evvitix.demo.spheremare;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The collectible bonuses in-game
 * 
 *
 */
public final class Bonus extends Sprite {

	static Animation2 goldCoinAnimation, silverCoinAnimation, bronzeCoinAnimation;
	private static Bitmap slowBitmap, blastBitmap, lifeBitmap, timeBitmap, shieldBitmap, sphereBitmap, riseBitmap;

	public boolean active;
	private boolean blinkState;
	public int kind;
	private int lifetime, blinkTimer;
	public int floorY;
	
	public float velocity;
	
	private int roundedY;
	
	/**
	 * Shared by all bonuses and fixed each time loadBitmaps runs, so the scale level must be set
	 * before loading.
	 */
	private static float acceleration, initialSpeed;

	/**
	 * Loads the bitmaps used for the bonuses
	 */
	public static void loadBitmaps() {
		
		// animated bonuses, four frames of 150 ms each
		goldCoinAnimation = new Animation2();
		goldCoinAnimation.addFrame(SphereActivity.loadBitmap(R.drawable.coin_gold_1), 150);
		goldCoinAnimation.addFrame(SphereActivity.loadBitmap(R.drawable.coin_gold_2), 150);
		goldCoinAnimation.addFrame(SphereActivity.loadBitmap(R.drawable.coin_gold_3), 150);
		goldCoinAnimation.addFrame(SphereActivity.loadBitmap(R.drawable.coin_gold_4), 150);
		
		silverCoinAnimation = new Animation2();
		silverCoinAnimation.addFrame(SphereActivity.loadBitmap(R.drawable.coin_silver_1), 150);
		silverCoinAnimation.addFrame(SphereActivity.loadBitmap(R.drawable.coin_silver_2), 150);
		silverCoinAnimation.addFrame(SphereActivity.loadBitmap(R.drawable.coin_silver_3), 150);
		silverCoinAnimation.addFrame(SphereActivity.loadBitmap(R.drawable.coin_silver_4), 150);
		
		bronzeCoinAnimation = new Animation2();
		bronzeCoinAnimation.addFrame(SphereActivity.loadBitmap(R.drawable.coin_bronze_1), 150);
		bronzeCoinAnimation.addFrame(SphereActivity.loadBitmap(R.drawable.coin_bronze_2), 150);
		bronzeCoinAnimation.addFrame(SphereActivity.loadBitmap(R.drawable.coin_bronze_3), 150);
		bronzeCoinAnimation.addFrame(SphereActivity.loadBitmap(R.drawable.coin_bronze_4), 150);
		
		// static bonuses
		slowBitmap = SphereActivity.loadBitmap(R.drawable.bonus_slow);
		blastBitmap = SphereActivity.loadBitmap(R.drawable.bonus_blast);
		lifeBitmap = SphereActivity.loadBitmap(R.drawable.bonus_life);
		timeBitmap = SphereActivity.loadBitmap(R.drawable.bonus_time);
		shieldBitmap = SphereActivity.loadBitmap(R.drawable.bonus_shield);
		sphereBitmap = SphereActivity.loadBitmap(R.drawable.bonus_sphere);
		riseBitmap = SphereActivity.loadBitmap(R.drawable.bonus_rise);
		
		// use different drop speeds for the Bonuses depending on the scale level (different gravity levels)
		if (GameThread.scaleLevel == 0) {
			acceleration = 0.004F;
			initialSpeed = -1.3333334F;
		}
		else if (GameThread.scaleLevel == 2) {
			acceleration = 0.009333333F;
			initialSpeed = -3.1111112F;
		}
		else {
			acceleration = 0.006F;
			initialSpeed = -2.0F;
		}
	}

	/**
	 * unloads the bonus bitmaps
	 */
	public static void unload()
	{
		// clear animated bitmaps
		goldCoinAnimation = null;
		silverCoinAnimation = null;
		bronzeCoinAnimation = null;
		
		// Needs a prior loadBitmaps, otherwise these calls throw; after unload, spawn and draw
		// also fail until bitmaps are loaded again.
		slowBitmap.recycle();
		blastBitmap.recycle();
		lifeBitmap.recycle();
		timeBitmap.recycle();
		shieldBitmap.recycle();
		sphereBitmap.recycle();
		riseBitmap.recycle();
		
		slowBitmap = null;
		blastBitmap = null;
		lifeBitmap = null;
		timeBitmap = null;
		shieldBitmap = null;
		sphereBitmap = null;
		riseBitmap = null;
	}
	
	/**
	 * Updates the bonus
	 * 
	 * @param elapsedTime
	 */
	public final void update(long elapsedTime) {

		// Falls until the bottom edge reaches floorY, then is clamped onto it; the lifetime only
		// counts once landed. At the default level, one 16 ms update turns a velocity of -2 into
		// -1.904.
		if((posY + height) < floorY) {
			velocity += acceleration * elapsedTime;
			posY = posY + velocity;
			if((posY + height) >= floorY) {
				posY = floorY - height;
			}
		}
		else {
			lifetime += elapsedTime;
			
			// Blinking starts after 1750 ms on the floor, halfway through the 3500 ms on-floor
			// life.
			if (lifetime > 1750) {
				// toggle the blink state every 300 ms once the bonus is about to expire
				blinkTimer += elapsedTime;
				// The timer resets to 0 rather than subtracting 300, so time past 300 ms is
				// dropped.
				if(blinkTimer > 300) {
					blinkState = !blinkState;
					blinkTimer = 0;
				}
			}

			if(lifetime >= 3500) {
				active = false;
			}
		}
	}

	/**
	 * A version of intersects() designed for bonus objects. The tested rectangle is narrowed by a quarter of the 
	 * bonus width on each side, and nothing intersects while the bonus is still above its spawn height.
	 * 
	 * @param rectX
	 * @param rectY
	 * @param rectWidth
	 * @param rectHeight
	 * @return whether the rectangle intersects the bonus
	 */
	@Override
	public boolean intersects(int rectX, int rectY, int rectWidth, int rectHeight) {
		// At spawn posY equals roundedY, so nothing can hit the bonus until it has fallen below
		// its spawn height.
		if(posY <= roundedY) {
			return false;
		}
		else {
			// For a width of 32, the rectangle moves right by 8 and shrinks by 16.
			return super.intersects((width >> 2) + rectX, rectY, rectWidth - (width >> 1), rectHeight);
		}
	}

	/**
	 * Spawns the bonus
	 * 
	 * @param x
	 * @param y
	 * @param type
	 */
	public final void spawn(int x, int y, int type) {
		kind = type;
		active = true;
		blinkState = false;
		lifetime = 0;
		blinkTimer = 0;
		velocity = initialSpeed;
		
		floorY = GameThread.boardHeight;

		// we're animating the standard bonuses in the draw() method
		if(kind == 2 || kind == 1 || kind == 0) {
			// Kinds 0 to 2 take their square size from bronzeCoinAnimation's current frame, also for
			// the gold and silver coins; all other kinds use slowBitmap.
			height = width = bronzeCoinAnimation.getBitmap().getHeight();
		}
		else {
			height = width = slowBitmap.getHeight();
		}

		// Centres on x: an x of 100 and a width of 32 give posX 84.
		posX = x - (width >> 1);

		// keep the bonus above the player's area at the bottom of the board
		if(y > GameThread.boardHeight - SpherePlayer.height - height) {
			// For a board height of 480, player height of 64 and bonus height of 32, any y above
			// 384 becomes 384.
			posY = GameThread.boardHeight - SpherePlayer.height - height;
		}
		else {
			posY = y;
		}
		
		// Spawn height kept for the intersects check.
		roundedY = (int)posY;
	}

	/**
	 * Self-draws the bonus
	 * 
	 * @param canvas
	 * @param paint
	 */
	public final void draw(Canvas canvas, Paint paint) {
		
		// A bonus about to expire is hidden every other blink.
		if(blinkState) {
			return;
		}
		
		// Kinds outside 0 to 9 draw nothing.
		switch(kind) {
		case 0:
			canvas.drawBitmap(goldCoinAnimation.getBitmap(), posX, posY, paint);
			break;
		case 1:
			canvas.drawBitmap(silverCoinAnimation.getBitmap(), posX, posY, paint);
			break;
		case 2:
			canvas.drawBitmap(bronzeCoinAnimation.getBitmap(), posX, posY, paint);
			break;
		case 3:
			canvas.drawBitmap(timeBitmap, posX, posY, paint);
			break;
		case 4:
			canvas.drawBitmap(slowBitmap, posX, posY, paint);
			break;
		case 5:
			canvas.drawBitmap(blastBitmap, posX, posY, paint);
			break;
		case 6:
			canvas.drawBitmap(lifeBitmap, posX, posY, paint);
			break;
		case 7:
			canvas.drawBitmap(shieldBitmap, posX, posY, paint);
			break;
		case 8:
			canvas.drawBitmap(sphereBitmap, posX, posY, paint);
			break;
		case 9:
			canvas.drawBitmap(riseBitmap, posX, posY, paint);
			break;
		}
	}
}
