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

	static Animation2 frameSetA, frameSetB, frameSetC;
	private static Bitmap iconBitmap, altIconBitmap, bubbleBitmap, mineBitmap, ringBitmap, crateBitmap, coinBitmap;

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
		frameSetA = new Animation2();
		frameSetA.addFrame(SphereActivity.loadBitmap(2130837562), 150);
		frameSetA.addFrame(SphereActivity.loadBitmap(2130837563), 150);
		frameSetA.addFrame(SphereActivity.loadBitmap(2130837564), 150);
		frameSetA.addFrame(SphereActivity.loadBitmap(2130837565), 150);
		
		frameSetB = new Animation2();
		frameSetB.addFrame(SphereActivity.loadBitmap(2130837566), 150);
		frameSetB.addFrame(SphereActivity.loadBitmap(2130837567), 150);
		frameSetB.addFrame(SphereActivity.loadBitmap(2130837568), 150);
		frameSetB.addFrame(SphereActivity.loadBitmap(2130837569), 150);
		
		frameSetC = new Animation2();
		frameSetC.addFrame(SphereActivity.loadBitmap(2130837558), 150);
		frameSetC.addFrame(SphereActivity.loadBitmap(2130837559), 150);
		frameSetC.addFrame(SphereActivity.loadBitmap(2130837560), 150);
		frameSetC.addFrame(SphereActivity.loadBitmap(2130837561), 150);
		
		// static bonuses
		iconBitmap = SphereActivity.loadBitmap(2130837527);
		altIconBitmap = SphereActivity.loadBitmap(2130837524);
		bubbleBitmap = SphereActivity.loadBitmap(2130837549);
		mineBitmap = SphereActivity.loadBitmap(2130837557);
		ringBitmap = SphereActivity.loadBitmap(2130837554);
		crateBitmap = SphereActivity.loadBitmap(2130837555);
		coinBitmap = SphereActivity.loadBitmap(2130837534);
		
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
		frameSetA = null;
		frameSetB = null;
		frameSetC = null;
		
		// Needs a prior loadBitmaps, otherwise these calls throw; after unload, spawn and draw
		// also fail until bitmaps are loaded again.
		iconBitmap.recycle();
		altIconBitmap.recycle();
		bubbleBitmap.recycle();
		mineBitmap.recycle();
		ringBitmap.recycle();
		crateBitmap.recycle();
		coinBitmap.recycle();
		
		iconBitmap = null;
		altIconBitmap = null;
		bubbleBitmap = null;
		mineBitmap = null;
		ringBitmap = null;
		crateBitmap = null;
		coinBitmap = null;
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
			// Kinds 0 to 2 take their square size from frameSetC's current frame, also for kinds
			// drawn from sets A and B; all other kinds use iconBitmap.
			height = width = frameSetC.getBitmap().getHeight();
		}
		else {
			height = width = iconBitmap.getHeight();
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
			canvas.drawBitmap(frameSetA.getBitmap(), posX, posY, paint);
			break;
		case 1:
			canvas.drawBitmap(frameSetB.getBitmap(), posX, posY, paint);
			break;
		case 2:
			canvas.drawBitmap(frameSetC.getBitmap(), posX, posY, paint);
			break;
		case 3:
			canvas.drawBitmap(mineBitmap, posX, posY, paint);
			break;
		case 4:
			canvas.drawBitmap(iconBitmap, posX, posY, paint);
			break;
		case 5:
			canvas.drawBitmap(altIconBitmap, posX, posY, paint);
			break;
		case 6:
			canvas.drawBitmap(bubbleBitmap, posX, posY, paint);
			break;
		case 7:
			canvas.drawBitmap(ringBitmap, posX, posY, paint);
			break;
		case 8:
			canvas.drawBitmap(crateBitmap, posX, posY, paint);
			break;
		case 9:
			canvas.drawBitmap(coinBitmap, posX, posY, paint);
			break;
		}
	}
}
