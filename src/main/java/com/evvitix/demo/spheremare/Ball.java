package com.evvitix.demo.spheremare;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Shared ball. Tuning values, bitmaps and widths are statics shared by every Ball, so one spawn
 * with a new color changes them for all balls.
 */
public final class Ball extends Sprite {
	private static boolean initialized = false;
	
	public int tier;
	private float velocityX;
	private float velocityY;
	private float gravity;
	public boolean visible;
	
	private static float horizontalSpeed;
	private static float bounceVelocity;
	private static float launchVelocity;
	private static float maxSpeed;
	private static float maxFallSpeed;
	private static float minSpeed;
	private static float slowSpeed;
	private static float accelTier0;
	private static float accelTier1;
	private static float accelTier2;
	private static float accelTier3;
	public static int cachedColor = -1;
	public static boolean slowed;
	public static boolean shadowHidden;
	public static boolean rising;
	
	private static Bitmap bitmapTier0;
	private static Bitmap bitmapTier1;
	private static Bitmap bitmapTier2;
	private static Bitmap bitmapTier3;
	
	public static int widthTier0;
	public static int widthTier1;
	public static int widthTier2;
	public static int widthTier3;
	
	private static Bitmap shadowTier0;
	private static Bitmap shadowTier1;
	private static Bitmap shadowTier2;
	private static Bitmap shadowTier3;
	
	private static int hitInset;

	/**
	 * Keeps each visible ball's direction and sets its speed to the slow or normal level. A ball
	 * with velocityX exactly 0 ends up moving left. Hidden balls keep their old speed.
	 */
	public static void setSlowedAll(boolean isSlowed, Ball[] ballArray){  
		slowed = isSlowed;
		shadowHidden = false;
		// Entering the slow-down zeroes blinkTimer and slowTimer. Leaving it only clears timeFrozen.
		if(isSlowed){
			GameThread.blinkTimer = 0;
			GameThread.slowTimer = 0;
		}else if(GameThread.timeFrozen){
			GameThread.timeFrozen = false;
        }
		
		int ballArrayCount = ballArray.length;
		float horizontalSpeedLevel = isSlowed ? slowSpeed : horizontalSpeed;
		
		for(int i=0; i<ballArrayCount; i++){
			if(ballArray[i].visible){
				if(ballArray[i].velocityX > 0){
					ballArray[i].velocityX = horizontalSpeedLevel;
				}
				else{
					ballArray[i].velocityX = -horizontalSpeedLevel;
				}
			}
		}
	}

	/**
	 * Clearing initialized makes the next spawn reload the sprites, shadows and tier widths.
	 */
	public static void releaseBitmaps(){
		bitmapTier0 = null;
		bitmapTier1 = null;
		bitmapTier2 = null;
		bitmapTier3 = null;
		shadowTier0 = null;
		shadowTier1 = null;
		shadowTier2 = null;
		shadowTier3 = null;
		initialized = false;
	}

	/**
	 * Any change of mode also restarts risingTimer.
	 */
	public static void setRising(boolean isRising){
		rising = isRising;
		GameThread.risingTimer = 0;
	}
	
	/**
	 * The first spawn, or a spawn with a new color, reloads every static tuning value and bitmap.
	 * Other spawns only place this ball.
	 */
	public final void spawn(int newTier, int newColor, int x, int y, boolean toLeft, boolean setVelocityToZero){
		if(!initialized || cachedColor != newColor){
			cachedColor = newColor;
			
			// Speeds are per unit of dt and accelerations per unit of dt squared, as update
			// applies them. Negative vertical values point up, because canvas y grows downward.
			if(GameThread.scaleLevel == 0){
				bounceVelocity = -0.18666667f;
				slowSpeed = 0.016666668f;
				launchVelocity = -0.13333334f;
				minSpeed = -0.12f;
				
				accelTier0 = 0.000286667f;
				accelTier1 = 0.0002f;
				accelTier2 = 0.000133333f;
				accelTier3 = 0.0001f;
				
				// A difficulty outside 0..2 keeps the previous maxFallSpeed, horizontalSpeed and
				// maxSpeed, which are 0 before any assignment.
				if(GameThread.difficulty == 0){
					maxFallSpeed = 0.1f;
					horizontalSpeed = 0.023333333f;
					maxSpeed = 0.013333333f;
				}
				else if(GameThread.difficulty == 1){
					maxFallSpeed = 0.13333334f;
					horizontalSpeed = 0.03333333f;
					maxSpeed = 0.02f;
				}
				else if(GameThread.difficulty == 2){
					maxFallSpeed = 0.2f;
					horizontalSpeed = 0.04f;
					maxSpeed = 0.026666667f;
				}
				
				// hitsSprite uses this to narrow the target box horizontally.
				hitInset = 7;
			}
			else if(GameThread.scaleLevel == 2){
				bounceVelocity = -0.43555f;
				slowSpeed = 0.03888f;
				launchVelocity = -0.31f;
				minSpeed = -0.28f;
				
				accelTier0 = 0.000668889f;
				accelTier1 = 0.000466667f;
				accelTier2 = 0.000311111f;
				accelTier3 = 0.000233333f;
				
				if(GameThread.difficulty == 0){
					maxFallSpeed = 0.23333333f;
					horizontalSpeed = 0.05444f;
					maxSpeed = 0.031111112f;
				}
				else if(GameThread.difficulty == 1){
					maxFallSpeed = 0.31111112f;
					horizontalSpeed = 0.07777f;
					maxSpeed = 0.046666667f;
				}
				else if(GameThread.difficulty == 2){
					maxFallSpeed = 0.46666667f;
					horizontalSpeed = 0.09333f;
					maxSpeed = 0.062222224f;
				}
				
				hitInset = 16;
			}
			else{
				bounceVelocity = -0.28f;
				slowSpeed = 0.025f;
				launchVelocity = -0.20f;
				minSpeed = -0.18f;
				
				accelTier0 = 0.00043f;
				accelTier1 = 0.00030f;
				accelTier2 = 0.00020f;
				accelTier3 = 0.00015f;
		
				if(GameThread.difficulty == 0){
					maxFallSpeed = 0.15f;
					horizontalSpeed = 0.035f;
					maxSpeed = 0.02f;
				}
				else if(GameThread.difficulty == 1){
					maxFallSpeed = 0.20f;
					horizontalSpeed = 0.05f;
					maxSpeed = 0.03f;
				}
				else if(GameThread.difficulty == 2){
					maxFallSpeed = 0.30f;
					horizontalSpeed = 0.06f;
					maxSpeed = 0.04f;
				}

				hitInset = 10;
			}
			
			//Use a sphere bitmap of the color that we need
			if(newColor == 0){
				bitmapTier0 = SphereActivity.loadBitmap(R.drawable.sphere0);
				bitmapTier1 = SphereActivity.loadBitmap(R.drawable.sphere1);
				bitmapTier2 = SphereActivity.loadBitmap(R.drawable.sphere2);
				bitmapTier3 = SphereActivity.loadBitmap(R.drawable.sphere3);
			}
			else{
				bitmapTier0 = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.sphere0), newColor);
				bitmapTier1 = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.sphere1), newColor);
				bitmapTier2 = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.sphere2), newColor);
				bitmapTier3 = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.sphere3), newColor);
			}
			// Particle bitmaps are recolored together with the spheres so bursts match the ball.
			ParticleBurst.loadBitmaps(newColor);
			
			// Shadows and tier widths are set only on the first load. A color change keeps the
			// widths taken from the first bitmaps.
			if(!initialized){
				//Load shadows only once
				shadowTier0 = SphereActivity.loadBitmap(R.drawable.shadow0);
				shadowTier1 = SphereActivity.loadBitmap(R.drawable.shadow1);
				shadowTier2 = SphereActivity.loadBitmap(R.drawable.shadow2);
				shadowTier3 = SphereActivity.loadBitmap(R.drawable.shadow3);
			
				widthTier0 = bitmapTier0.getWidth();
				widthTier1 = bitmapTier1.getWidth();
				widthTier2 = bitmapTier2.getWidth();
				widthTier3 = bitmapTier3.getWidth();
			}
			
			initialized = true;
		}
		
		visible = true;
		posX = x;
		posY = y;
		
		tier = newTier;
		// A tier outside 0..3 keeps this ball's previous size and gravity.
		if(tier == 0){
			height = widthTier0;
			width = widthTier0;
			gravity = accelTier0;
			
		}
		else if(tier == 1){
			height = widthTier1;
			width = widthTier1;
			gravity = accelTier1;
		}
		else if(tier == 2){
			height = widthTier2;
			width = widthTier2;
			gravity = accelTier2;
		}
		else if(tier == 3){
			height = widthTier3;
			width = widthTier3;
			gravity = accelTier3;
		}

		// toLeft true starts the ball with a negative velocityX, at the slow speed while
		// slowed, as setSlowedAll gives the other balls.
		float speed = slowed ? slowSpeed : horizontalSpeed;
		velocityX = toLeft ? -speed : speed;
		// In rising mode a spawned ball starts with no vertical speed. Otherwise it is launched
		// upward unless setVelocityToZero is set.
		velocityY = setVelocityToZero || rising ? 0 : launchVelocity;
	}

	/**
	 * Velocity is updated before position. Rising mode subtracts gravity, so balls rise and
	 * rebound from the top. Otherwise they fall and rebound from boardHeight. The slow-down divides
	 * dt by 3, so dt=30 moves the ball as if 10 had passed.
	 */
	public final void update(long dt){
		if(rising){
        	//The slow-down runs the movement at a third of the speed
        	if(slowed){
				velocityY -= gravity * dt / 3;
				posX += velocityX * dt / 3;
				posY += velocityY * dt / 3;
			
				//Bounce off the side walls and the top
				if(posX <= 0){
					posX = 0;
					velocityX = slowSpeed;
				}
				else if(posX + width >= GameView.displayWidth){
					posX = GameView.displayWidth - width;
					velocityX = -slowSpeed;
				}
			
				// The slowed top bounce clamps posY to 0 and sends the ball down at full bounce
				// speed.
				if(posY < 0){
					posY = 0;
					velocityY = -bounceVelocity;
				}
			}
			else{
				velocityY -= gravity * dt;
				posX += velocityX * dt;
				posY += velocityY * dt;
			
				//Bounce off the side walls and the top
				if(posX <= 0){
					posX = 0;
					velocityX = horizontalSpeed;
				}
				else if(posX + width >= GameView.displayWidth){
					posX = GameView.displayWidth - width;
					velocityX = -horizontalSpeed;
				}
			
				if(posY < 0){
					// There is no posY clamp here. The rebound is 70% of bounce speed, e.g.
					// 0.18666667 * 0.7 ≈ 0.131 at scaleLevel 0.
					velocityY = -bounceVelocity * 0.7f;
				}
			}
		}
		else{
			//The slow-down runs the movement at a third of the speed
			if(slowed){
				velocityY += gravity * dt / 3;
				posX += velocityX * dt / 3;
				posY += velocityY * dt / 3;
			
				//Bounce off the side walls and the ground
				if(posX <= 0){
					posX = 0;
					velocityX = slowSpeed;
				}
				else if(posX + width >= GameView.displayWidth){
					posX = GameView.displayWidth - width;
					velocityX = -slowSpeed;
				}
			
				// Ball height is taken as width, since spawn always sets both to the same tier
				// width.
				if(posY + width > GameThread.boardHeight){
					posY = GameThread.boardHeight - width;
					velocityY = bounceVelocity;
				}
			}
			else{
				velocityY += gravity * dt;
				// Only normal falling is capped. A slowed fall has no limit.
				if(velocityY > maxFallSpeed){
					velocityY = maxFallSpeed;
				}
				posX += velocityX * dt;
				posY += velocityY * dt;
			
				//Bounce off the side walls and the ground
				if(posX <= 0){
					posX = 0;
					velocityX = horizontalSpeed;
				}
				else if(posX + width >= GameView.displayWidth){
					posX = GameView.displayWidth - width;
					velocityX = -horizontalSpeed;
				}
			
				if(posY + width > GameThread.boardHeight){
					posY = GameThread.boardHeight - width;
					velocityY = bounceVelocity;
				}
			}
		}
	}
	
	// Circle hit against a sprite whose box is narrowed horizontally by hitInset
	public final boolean hitsSprite(Sprite sprite){
		// Shifting x by half the inset keeps the narrowed box centered. Example: inset 10 and
		// width 40 give x+5 and width 30.
		return collidesCircle((int)sprite.posX + (hitInset >> 1), (int)sprite.posY, sprite.width - hitInset, sprite.height);
	}
	
	/**
	 * Box reject first, then an enclosure test, then a circle test. The circle is tested against
	 * the obstacle's lower half, inset by hitInsetY on both sides. Both radii come from width
	 * only.
	 */
	public final boolean hitsPlayer(SpherePlayer obst){
		//Check if both cordinates intersect
		if((posX <= obst.posX + obst.width && obst.posX <= posX + width && posY <= obst.posY + obst.height && obst.posY <= posY + height) == false){
			return false;
		}
		
		// Compute radii
		int radiusA = width / 2;
		int radiusB = obst.width / 2;
		
		// Compute center positions
		int posAX = (int)posX + radiusA;
		int posAY = (int)posY + radiusA;
		float posBX = obst.posX + radiusB;
		float posBY = obst.posY + radiusB;
		
		// Compute distance
		float dy = (posBY - posAY);
		float dx = (posBX - posAX);
		// This is the squared distance. It is compared without a square root.
		float distance = dy * dy + dx * dx;
		
		// Detect mostly enclosed collision
		if(distance < (obst.width - SpherePlayer.hitInsetX - SpherePlayer.hitInsetX) * width)
			return true;
		
		// Find the closest point to the circle within the hit area
		float closestX = posAX;
		float closestY = posAY;
		
		// Clamp horizontally inside the inset edges and vertically to the lower half
		if (closestX < obst.posX + SpherePlayer.hitInsetY) {
			closestX = obst.posX + SpherePlayer.hitInsetY;
		} else if (closestX > obst.posX + obst.width - SpherePlayer.hitInsetY) {
			closestX = obst.posX + obst.width - SpherePlayer.hitInsetY;
		}

		if (closestY < obst.posY + obst.height/2) {
			closestY = obst.posY + obst.height/2;
		} else if (closestY > obst.posY + obst.height) {
			closestY = obst.posY + obst.height;
		}

		return (posAX - closestX) * (posAX - closestX) + (posAY - closestY) * (posAY - closestY) < radiusA * radiusA;
	}
	
	/**
	 * Radius is width/2 with integer division, and the center is rounded to whole pixels. The
	 * strict < means exact tangency is not a hit.
	 */
	public final boolean collidesCircle(int xPos, int yPos, int width, int height){
		// Check the bounding boxes first
		if(intersects(xPos, yPos, width, height)){
			// compute the center of the circle
			int radius = this.width / 2;
			
			int posX = Math.round(this.posX + radius);
			int posY = Math.round(this.posY + radius);
			
			// Find the closest point to the circle within the rectangle
			float closestX = posX;
			float closestY = posY;
			
			// Clamp the center into the rectangle
			if (closestX < xPos) {
				closestX = xPos;
			} else if (closestX > xPos + width) {
				closestX = xPos + width;
			}

			if (closestY < yPos) {
				closestY = yPos;
			} else if (closestY > yPos + height) {
				closestY = yPos + height;
			}

			return (posX - closestX) * (posX - closestX) + (posY - closestY) * (posY - closestY) < radius * radius;
		}
		return false;
	}
	
	/**
	 * This is not a collision test. It is true when the center lies within the rectangle's x span
	 * or its y span, inclusive at both ends.
	 */
	public final boolean crossesRange(int xPos, int yPos, int width, int height){
		// Check for collision by vertical range or horizontal range
		int radius = this.width / 2;
		
		int posX = Math.round(this.posX + radius);
		int posY = Math.round(radius + this.posY);
		
		//Check if its inside object range
		return (posX >= xPos && posX <= xPos + width) || (posY >= yPos && posY <= yPos + height);
	}
	
	/**
	 * Chooses which velocity axes to flip from where the center lies relative to the rectangle.
	 * Side hits return at once after repositioning. Corner hits are then pushed out one pixel per
	 * loop.
	 */
	public final void bounceOff(int xPos, int yPos, int width, int height){
		boolean collideX = false;
		boolean collideY = false;
		
		// Compute the center of the circle
		int radius = this.width / 2;
		int posX = Math.round(this.posX + radius);
		int posY = Math.round(radius + this.posY);

		// Compute the right/bottom coordinates of the object
		int right  = (xPos + width);
		int bottom = (yPos + height);

		//Check if vertical range cuts the object
		if(posX >= xPos && posX <= right){
			// A center inside the x span means a top or bottom hit.
			velocityY = -velocityY;
			
			if(velocityY < 0){
				this.posY = yPos - this.width;
				//Reset velocity if its not enough to avoid repeated collision
				if(velocityY > minSpeed){
					velocityY = minSpeed;
				}
			}
			else{
				this.posY = bottom;
				//Reset velocity if its not enough to avoid repeated collision
				if(velocityY > maxSpeed){
					velocityY = maxSpeed;
				}
			}
			return;
		}
		//Check if horizontal range cuts the object
		else if(posY >= yPos && posY <= bottom){
			if(velocityX > 0){
				this.posX = xPos - this.width;
			}
			else{
				this.posX = right;
			}
			velocityX = -velocityX;
			return;
		}		
		
		//Check corners
		//If corners everything depends of the direction
		if(posX < xPos && posY < yPos){
			//Determine distance from ball center to top-left
			int horizontalDistance = Math.abs(posX - xPos);
			int verticalDistance = Math.abs(posY - yPos);
			if(velocityX > 0){//Going right
				if(velocityY > 0){//Going Down
					if(horizontalDistance > verticalDistance){
						collideX = true;
						collideY = true;
					}
					else{
						collideY = true;
					}
				}
				else{//Going UP
					collideX = true;
				}
			}
			else{//Going LEFT
				collideY = true;
			}
		}
		else if(posX < xPos && posY > bottom){
			//Determine distance from ball center to bottom-left
			int horizontalDistance = Math.abs(posX - xPos);
			int verticalDistance = Math.abs(posY - bottom);
			if(velocityX > 0){//Going right
				if(velocityY > 0){//Going Down
					collideX = true;
				}
				else{//Going UP
					if(horizontalDistance > verticalDistance){
						collideX = true;
						collideY = true;
					}
					else{
						collideY = true;
					}
				}
			}
			else{//Going LEFT
				collideY = true;
			}
		}
		else if(posX > right && posY > bottom){
			//Determine distance from ball center to bottom-right
			int horizontalDistance = Math.abs(posX - right);
			int verticalDistance = Math.abs(posY - bottom);
			if(velocityX < 0){//Going left
				if(velocityY < 0){//Going UP
					if(horizontalDistance > verticalDistance){
						collideX = true;
						collideY = true;
					}
					else{
						collideY = true;
					}
				}
				else{//Going DOWN
					collideX = true;
				}
			}
			else{//Going RIGHT
				collideY = true;
			}
		}
		else if(posX > right && posY < yPos){
			//Determine distance from ball center to top-right
			int horizontalDistance = Math.abs(posX - right);
			int verticalDistance = Math.abs(posY - yPos);
			if(velocityX < 0){//Going left
				if(velocityY > 0){//Going DOWN
					if(horizontalDistance > verticalDistance){
						collideX = true;
						collideY = true;
					}
					else{
						collideY = true;
					}
				}
				else{//Going UP
					collideX = true;
				}
			}
			else{//Going RIGHT
				collideY = true;
			}
		}
		
		if(collideX){
			velocityX = -velocityX;
		}
		if(collideY){
			velocityY = -velocityY;
			
			if(velocityY < 0){
				//Reset velocity if its not enough to avoid repeated collision
				if(velocityY > minSpeed){
					velocityY = minSpeed;
				}
			}
			else{
				//Reset velocity if its not enough to avoid repeated collision
				if(velocityY > maxSpeed){
					velocityY = maxSpeed;
				}
			}
		}
		
		//Run until ball not intersects any more, this react even if ball approaches horizontally without touching vertically
		while(collidesCircle(xPos, yPos, width, height)){
			if(collideX){
				if(velocityX > 0){
					this.posX += 1;
				}
				else{
					this.posX -= 1;
				}
			}
			if(collideY){
				if(velocityY > 0){
					this.posY += 1;
				}
				else{
					this.posY -= 1;
				}
			}
			
			if(!collideX && !collideY){
				collideY = true;
				collideX = true;
			}
		}
	}
	
	/**
	 * The bitmap is chosen by matching width, not tier, so anything not matching tiers 0 to 2
	 * draws as tier 3. Shadows are shifted up and left by 4, 3 or 2 pixels.
	 */
	public final void draw(Canvas cnvs, Paint pnt){
		if(visible){
			if(width == widthTier0){
				cnvs.drawBitmap(bitmapTier0, posX, posY, pnt);
				if(slowed && !shadowHidden){
					cnvs.drawBitmap(shadowTier0, posX-4, posY-4, pnt);
				}
			}
			else if(width == widthTier1){
				cnvs.drawBitmap(bitmapTier1, posX, posY, pnt);
				if(slowed && !shadowHidden){
					cnvs.drawBitmap(shadowTier1, posX-3, posY-3, pnt);
				}
			}
			else if(width == widthTier2){
				cnvs.drawBitmap(bitmapTier2, posX, posY, pnt);
				if(slowed && !shadowHidden){
					cnvs.drawBitmap(shadowTier2, posX-2, posY-2, pnt);
				}
			}
			else{
				// This is null after releaseBitmaps.
				if(bitmapTier3 != null){
					cnvs.drawBitmap(bitmapTier3, posX, posY, pnt);
				}
				if(slowed && !shadowHidden){
					cnvs.drawBitmap(shadowTier3, posX-2, posY-2, pnt);
				}
			}
		}
	}
}
