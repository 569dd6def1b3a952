/*
 * Moves one cannon's shots up the screen in stages. nextStage sets the speed, the timing and a new
 * Shot array, update shifts each active shot by speed times frame time, and draw paints it.
 * Shot.setPosition and Shot.deactivate keep the shared running count, so update and draw do
 * nothing until some shot has been positioned. The constructor leaves count at 0, so nextStage
 * must be called first.
 */
package com.evvitix.demo.spheremare;

import android.graphics.Canvas;
import android.graphics.Paint;

final class Cannon {
    /**
     * Starts at 0; only the values 1, 2 and 3 change any settings.
     */
    int stage;
    public int count;
    int duration;
    /**
     * nextStage sets elapsed equal to duration, so update leaves it alone until other code lowers
     * it below duration again.
     */
    int elapsed;
    /**
     * Distance in y per millisecond: at a speed of 0.25, a 20 ms frame lifts a shot by 5.
     */
    float speed;
    /**
     * Count of active shots, kept by Shot.setPosition and Shot.deactivate; while it is 0, update
     * and draw skip every shot.
     */
    int running;
    public Shot[] shots;
    public int type;
    private Animation2 sprite;
    final SpherePlayer player;
    boolean started;
	
	/**
	 * Shots move only while the cannon is running. elapsed advances only while below duration, so
	 * it can overshoot duration by one frame's time.
	 */
	public final void update(final long elapsedMilliSecs) {	
		if (elapsed < duration) {
			elapsed += elapsedMilliSecs;	
		}
		if (running > 0) {
			sprite.advance(elapsedMilliSecs);
	        for (int i = 0; i < count; i++) {
	        	if (shots[i].active) {
	        		Shot shot = shots[i];
	        		switch (type) {
	        		case 0: // linear wave
	        			// height runs from the fixed topY up to the moving posY, truncated: topY
	        			// 448 and posY 400.5 give 48.
	        			shot.posY -= speed * elapsedMilliSecs;	
	        			shot.height = shot.topY - (int) shot.posY;
	        			// Moving upward means posY decreasing, so a shot is dropped once it
	        			// passes above startOffset.
	        			if (shot.posY < SpherePlayer.startOffset) {
	        				shot.deactivate();
	        			}
	        			break;
	        			
	        		case 1: // block wave: stops at its state line and waits
	        			// A block shot climbs until it passes its state line. After that it
	        			// stops and only its own elapsed counts up, until it exceeds waitTime.
	        			if (!shot.stateSet) {
	        				shot.posY -= speed * elapsedMilliSecs;
	        				shot.height = shot.topY - (int) shot.posY;
	        			} else {
	        				shot.elapsed += elapsedMilliSecs;
	        			}
	        			if (shot.posY < shot.state) {
	        				if (shot.elapsed > SpherePlayer.waitTime) {
	        					shot.deactivate();
	        					break;
	        				}
	        				shot.stateSet = true;
	        			}	        			
	        			break;
	        			
	        		case 2: // width wave
	        			// Unlike type 0, height is not updated, since draw paints type 2 bitmaps
	        			// whole without a clip.
	        			shot.posY -= speed * elapsedMilliSecs;	
	        			if (shot.posY < SpherePlayer.startOffset) {
	        				shot.deactivate();
	        			}
	        			break;
	        			
	        		default:
	        			break;
	        		}
	        	}
	        }
		}
	}
	
	public final boolean isRunning() {
		return running > 0;
	}
    
	public final int getStage() {
		return stage;
	}
	
	/**
	 * Advances to the next stage and sets up speed, timing and shots for it.
	 * @return the new stage
	 */
	int nextStage() {
		// Past stage 3 no branch matches, so speed, timing and shots stay as stage 3 left them.
		stage++;
		if (stage == 1) {
			started = true;
			speed = SpherePlayer.speedLow;
			// waitTime is a static field on SpherePlayer, so setting it here affects every block
			// cannon, not only this one.
			if (type == 2) {
				// Type 2 goes from 2 to 4 to 6 shots over durations of 500, 300 and 100 ms; types
				// 0 and 1 use 1, 1 and 2 shots over 800, 500 and 300 ms.
				count = 2;
				duration = 500;
				elapsed = 500;
			} else {
				if (type == 1) {
					SpherePlayer.waitTime = 2000;
				}
				duration = 800;
				elapsed = 800;
				count = 1;
			}
			// A new array replaces the old one, so every shot of the stage starts inactive until
			// setPosition is called on it.
			shots = new Shot[count];
			for (int i = 0; i < count; i++) {
				shots[i] = new Shot(this);
			}
		} else if (stage == 2) {
			speed = SpherePlayer.speedMid;
			if (type == 2) {
				count = 4;
				duration = 300;
				elapsed = 300;
				shots = new Shot[count];
				for (int i = 0; i < count; i++) {
					shots[i] = new Shot(this);
				}
			} else {
				if (type == 1) {
					SpherePlayer.waitTime = 3000;
				}
				duration = 500;
				elapsed = 500;
			}
		} else if (stage == 3) {
			speed = SpherePlayer.speedHigh;
			if (type == 2) {
				count = 6;
				duration = 100;
				elapsed = 100;
			} else {
				if (type == 1) {
					SpherePlayer.waitTime = 3000;
				}
				duration = 300;
				elapsed = 300;
				count = 2;
			}
			shots = new Shot[count];
			for (int i = 0; i < count; i++) {
				shots[i] = new Shot(this);
			}
		}
		return stage;
	}
	
	int stop() {
		// Zeroing running makes update and draw skip all shots at once; each shot's active flag is
		// left as it was.
		running = 0;
		return running;
	}
	
	/**
	 * The clip limits the bitmap to the band from posY down to topY, and restore stops it reaching
	 * the next shot. A block shot that has stopped draws the shadow bitmap.
	 */
	public final void draw(Canvas canvas, Paint paint2) {
		if (running > 0) {
	        for (int i = 0; i < count; i++) {
	        	if (shots[i].active) {
	        		Shot shot = shots[i];
	        		if (type == 2) {
	    				canvas.drawBitmap(sprite.getBitmap(), shot.posX, shot.posY, paint2);
	        		} else if (shot.stateSet) {
	    				canvas.save(Canvas.CLIP_SAVE_FLAG);
	    				canvas.clipRect(shot.posX, shot.posY, shot.posX + shot.width, shot.topY);
	    				canvas.drawBitmap(player.shadowBitmap, shot.posX, shot.posY, paint2);
	    				canvas.restore();
	        		} else {
	    				canvas.save(Canvas.CLIP_SAVE_FLAG);
	    				canvas.clipRect(shot.posX, shot.posY, shot.posX + shot.width, shot.topY);
	    				canvas.drawBitmap(sprite.getBitmap(), shot.posX, shot.posY, paint2);
	    				canvas.restore();
	        		}
	        	}
	        }
		}
	}
	
    public Cannon(SpherePlayer player, int type) {
    	this.player = player;
    	this.type = type;

    	stage = 0;
        // Builds a two-frame animation at 100 ms per frame: types 0 and 1 alternate base and bar,
        // type 2 hook and drop, and other types get no frames.
        sprite = new Animation2();
        switch (type) {
        case 0:
        case 1:
        	sprite.addFrame(player.baseBitmap, 100);
        	sprite.addFrame(player.barBitmap, 100);
        	break;
        case 2:
        	sprite.addFrame(player.hookBitmap, 100);
        	sprite.addFrame(player.dropBitmap, 100);
        	break;
        default:
        	break;
        }
        
        // count is still 0 here, so the array is empty until nextStage allocates shots.
        shots = new Shot[count];
        for (int i = 0; i < count; i++) {
        	shots[i] = new Shot(this);
        }
    }
}
