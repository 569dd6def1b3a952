package com.evvitix.demo.spheremare;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * A collectible. After collect() it stops drawing the sprite and instead draws its value as text
 * that fades out.
 */
final class Pickup {
	boolean alive;
	int alpha;
	Rect bounds;
	int color;
	int elapsed;
	boolean floating;
	Animation2 sprite;
	int type;
	/**
	 * Creates a new pickup of a specific type, located at x,y.
	 * @param id The type of the pickup (0 to 5)
	 * @param x X position on screen
	 * @param y Y position on screen
	 */
	public Pickup(int id, int x, int y) {
		type = id;
		alive = true;
		alpha = 255;
		sprite = new Animation2();
		Bitmap[] frames = null;
		int animSpeed = 200;
		// id must be 0-5. Any other value leaves frames null and the loop below throws.
		switch (id) {
			case 0:
				frames = SphereGame.goldCoinFrames;
				color = 0xfff8c300;
				break;
			case 1:
				frames = SphereGame.silverCoinFrames;
				color = 0xff4a4a49;
				animSpeed = 250;
				break;
			case 2:
				frames = SphereGame.bronzeCoinFrames;
				color = 0xff6b4137;
				animSpeed = 220;
				break;
			case 3:
				frames = SphereGame.ballFrames;
				color = 0xffda251d;
				break;
			case 4:
				frames = SphereGame.ballFramesBlue;
				color = 0xff00689e;
				animSpeed = 250;
				break;
			case 5:
				frames = SphereGame.ballFramesGreen;
				color = 0xff00923f;
				animSpeed = 220;
				break;
		}
		int i = 0;
		for (int j = frames.length; i < j; i++) {
			sprite.addFrame(frames[i], animSpeed);
		}
		// Bounds take the size of the sprite's current bitmap at the moment of creation.
		bounds = new Rect(x, y, x+sprite.getBitmap().getWidth(), y+sprite.getBitmap().getHeight());
	}

	/** Advances the animation; once collected, fades out after one second. */
	void update(long delta) {
		sprite.advance(delta);
		if (floating) {
			elapsed = (int) (elapsed + delta);
			// After 1000 ms alpha drops by 5 per update. From 255 it reaches 0 after 51 updates,
			// and the 52nd goes negative, clamps to 0 and marks the pickup dead.
			if (elapsed > 1000) {
				alpha -= 5;
				if (alpha < 0) {
					alpha = 0;
					alive = false;
				}
			}
		}
	}

	void draw(Canvas canvas) {
		if (alive) {
			if (floating) {
				SphereGame.paint.setColor(color);
				SphereGame.paint.setAlpha(alpha);
				// Types 0-2 show the value with the suffix. Types 3-5 show the bare number.
				canvas.drawText(type < 3 ? SphereGame.pickupValues[type] + SphereGame.coinSuffix : "" + SphereGame.pickupValues[type], bounds.centerX(), bounds.centerY(), SphereGame.paint);
				// The paint is shared, so its alpha is put back to opaque for the other draws.
				SphereGame.paint.setAlpha(255);
			} else {
				canvas.drawBitmap(sprite.getBitmap(), bounds.left, bounds.top, SphereGame.paint);
			}
		}
	}

	void collect() {
		floating = true;
		// Types 0-2 add coins. Types 3-5 add points.
		if (type < 3) {
			SphereGame.playSound(0);
			SphereGame.coins += SphereGame.pickupValues[type];
		} else {
			SphereGame.playSound(1);
			SphereGame.points += SphereGame.pickupValues[type];
		}
	}

	/** Makes the pickup collectable again for a new round. */
	void resetState() {
		alive = true;
		floating = false;
		elapsed = 0;
		alpha = 255;
	}

	void resetFrame() {
		sprite.start();
	}
}
