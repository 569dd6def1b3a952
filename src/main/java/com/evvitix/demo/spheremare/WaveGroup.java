package com.evvitix.demo.spheremare;

import android.graphics.Canvas;
import android.graphics.Paint;

final class WaveGroup {
    int stage;
    public int count;
    int duration;
    int elapsed;
    float speed;
    int running;
    public Sphere[] spheres;
    public int type;
    private Animation2 sprite;
    final SpherePlayer game;
    boolean started;
	
	/**
	 * Spheres move only while the group is running. elapsed advances only while below duration, so
	 * it can overshoot duration by one frame's time.
	 */
	public final void update(final long elapsedMilliSecs) {	
		if (elapsed < duration) {
			elapsed += elapsedMilliSecs;	
		}
		if (running > 0) {
			sprite.advance(elapsedMilliSecs);
	        for (int i = 0; i < count; i++) {
	        	if (spheres[i].active) {
	        		Sphere sphere = spheres[i];
	        		switch (type) {
	        		case 0: // linear wave
	        			sphere.posY -= speed * elapsedMilliSecs;	
	        			sphere.height = sphere.topY - (int) sphere.posY;
	        			// Moving upward means posY decreasing, so a sphere is dropped once it
	        			// passes above startOffset.
	        			if (sphere.posY < SpherePlayer.startOffset) {
	        				sphere.deactivate();
	        			}
	        			break;
	        			
	        		case 1: // block wave: stops at its state line and waits
	        			// A block sphere climbs until it passes its state line. After that it
	        			// stops and only its own elapsed counts up, until it exceeds waitTime.
	        			if (!sphere.stateSet) {
	        				sphere.posY -= speed * elapsedMilliSecs;
	        				sphere.height = sphere.topY - (int) sphere.posY;
	        			} else {
	        				sphere.elapsed += elapsedMilliSecs;
	        			}
	        			if (sphere.posY < sphere.state) {
	        				if (sphere.elapsed > SpherePlayer.waitTime) {
	        					sphere.deactivate();
	        					break;
	        				}
	        				sphere.stateSet = true;
	        			}	        			
	        			break;
	        			
	        		case 2: // width wave
	        			sphere.posY -= speed * elapsedMilliSecs;	
	        			if (sphere.posY < SpherePlayer.startOffset) {
	        				sphere.deactivate();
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
	 * Advances to the next stage and sets up speed, timing and spheres for it.
	 * @return the new stage
	 */
	int nextStage() {
		stage++;
		if (stage == 1) {
			started = true;
			speed = SpherePlayer.speedLow;
			// waitTime is a static field on SpherePlayer, so setting it here affects every block
			// group, not only this one.
			if (type == 2) {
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
			spheres = new Sphere[count];
			for (int i = 0; i < count; i++) {
				spheres[i] = new Sphere(this);
			}
		} else if (stage == 2) {
			speed = SpherePlayer.speedMid;
			if (type == 2) {
				count = 4;
				duration = 300;
				elapsed = 300;
				spheres = new Sphere[count];
				for (int i = 0; i < count; i++) {
					spheres[i] = new Sphere(this);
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
			spheres = new Sphere[count];
			for (int i = 0; i < count; i++) {
				spheres[i] = new Sphere(this);
			}
		}
		return stage;
	}
	
	int stop() {
		running = 0;
		return running;
	}
	
	/**
	 * The clip limits the bitmap to the band from posY down to topY, and restore stops it reaching
	 * the next sphere. A block sphere that has stopped draws the shadow bitmap.
	 */
	public final void draw(Canvas canvas, Paint paint2) {
		if (running > 0) {
	        for (int i = 0; i < count; i++) {
	        	if (spheres[i].active) {
	        		Sphere sphere = spheres[i];
	        		if (type == 2) {
	    				canvas.drawBitmap(sprite.getBitmap(), sphere.posX, sphere.posY, paint2);
	        		} else if (sphere.stateSet) {
	    				canvas.save(Canvas.CLIP_SAVE_FLAG);
	    				canvas.clipRect(sphere.posX, sphere.posY, sphere.posX + sphere.width, sphere.topY);
	    				canvas.drawBitmap(game.shadowBitmap, sphere.posX, sphere.posY, paint2);
	    				canvas.restore();
	        		} else {
	    				canvas.save(Canvas.CLIP_SAVE_FLAG);
	    				canvas.clipRect(sphere.posX, sphere.posY, sphere.posX + sphere.width, sphere.topY);
	    				canvas.drawBitmap(sprite.getBitmap(), sphere.posX, sphere.posY, paint2);
	    				canvas.restore();
	        		}
	        	}
	        }
		}
	}
	
    public WaveGroup(SpherePlayer game, int type) {
    	this.game = game;
    	this.type = type;

    	stage = 0;
        sprite = new Animation2();
        switch (type) {
        case 0:
        case 1:
        	sprite.addFrame(game.baseBitmap, 100);
        	sprite.addFrame(game.barBitmap, 100);
        	break;
        case 2:
        	sprite.addFrame(game.hookBitmap, 100);
        	sprite.addFrame(game.dropBitmap, 100);
        	break;
        default:
        	break;
        }
        
        // count is still 0 here, so the array is empty until nextStage allocates spheres.
        spheres = new Sphere[count];
        for (int i = 0; i < count; i++) {
        	spheres[i] = new Sphere(this);
        }
    }
}
