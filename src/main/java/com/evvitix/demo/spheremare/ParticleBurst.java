package com.evvitix.demo.spheremare;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

/**
 * Represents a particle effect temporarily animating on screen: four 
 * particles fly apart from a point and the burst fades out.
 */
public final class ParticleBurst
{
    /**
     * GameData instances are used here only as position and velocity holders, one per particle.
     */
    private GameData[] particles;
    
    private static Bitmap sparkleBitmap1;
    private static Bitmap sparkleBitmap2;
    private static Bitmap sparkleBitmap3;
    private static Bitmap starBitmap;
    private static Bitmap glowBitmap;
    private static Random random;
    private static int currentStyle = -1;
    
    /** 
     * Current state of the burst animation.
     */
    private int alpha;
    private int elapsed;
    public boolean alive;

    private int style;
    private static int spread;
    private static int speed;
    private static int gap;
    
    /**
     * Creates the four particles of the burst.
     */
    public ParticleBurst()
    {
    	// A burst always has exactly four particles. Its index decides which corner it starts from
    	// and the sign of its horizontal velocity.
    	particles = new GameData[4];
    	
    	for (int i = 0; i < 4; i++)
    		particles[i] = new GameData('\0');
    }
    
    /**
     * Sets the static bitmaps and scale-dependent distances shared by all bursts. It must run
     * before start(), because start() calls random.nextInt(speed), which needs a non-null random
     * and a positive speed.
     */
    public static void loadStyle(int colorIndex)
    {
    	if (currentStyle != colorIndex)
    	{
    		loadBitmaps(colorIndex);
    		glowBitmap = SphereActivity.loadBitmap(R.drawable.sphere_highlight);
    		starBitmap = SphereActivity.loadBitmap(R.drawable.sphere_highlight_2);
    		
    		// Scale level 0 gives the smallest values and 2 the largest. Any other level uses the
    		// middle set.
    		if (GameThread.scaleLevel == 0)
    		{
    			spread = 13;
    			speed = 8;
    			gap = 4;
    		}
    		else if (GameThread.scaleLevel == 2)
    		{
    			spread = 30;
    			speed = 18;
    			gap = 9;
    		}
    		else 
    		{
    			spread = 20;
    			speed = 12;
    			gap = 6;
    		}
    		
    		random = new Random();
    	}
    }
    
    public static void loadBitmaps(int colorIndex)
    {
    	// set the color-based particle bitmaps
		if (colorIndex == 0)
		{
			sparkleBitmap1 = SphereActivity.loadBitmap(R.drawable.sparkle_1);
			sparkleBitmap2 = SphereActivity.loadBitmap(R.drawable.sparkle_2);
			sparkleBitmap3 = SphereActivity.loadBitmap(R.drawable.sparkle_3);
		}
		else
		{
			sparkleBitmap1 = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.sparkle_1), colorIndex);
			sparkleBitmap2 = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.sparkle_2), colorIndex);
			sparkleBitmap3 = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.sparkle_3), colorIndex);
		}    	
    }
    
    public static void unload()
    {
    	// unload all bitmaps
    	sparkleBitmap1.recycle();
    	sparkleBitmap1 = null;
    	
    	sparkleBitmap2.recycle();
    	sparkleBitmap2 = null;

    	sparkleBitmap3.recycle();
    	sparkleBitmap3 = null;    	
    	
    	glowBitmap.recycle();
    	glowBitmap = null;
    	
    	starBitmap.recycle();
    	starBitmap = null;
    	
    	random = null;
    }
    
    /**
     * Update the positioning of all particles; star and glow bursts end after
     * two seconds, the others fade out after half a second.
     */
	public void update(long timePeriod)
	{		
    	for (int i = 0; i < 4; i++)
    	{
    		// Gravity adds 0.0004 to the vertical velocity per millisecond of timePeriod, before
    		// the positions move. Velocities are in pixels per millisecond.
    		particles[i].velocityY += (float)0.0004 * timePeriod;
    	    particles[i].positionY =  particles[i].positionY + particles[i].velocityY * timePeriod;
    	    particles[i].positionX =  particles[i].positionX + particles[i].velocityX * timePeriod;    
    	}
    			
    	elapsed += timePeriod;
		
		// Styles 3 and 4 end after 2000 ms at full alpha. The other styles start fading after 500
		// ms.
		if (style == 4 || 
			style == 3)
		{
			if (elapsed > 2000)
				alive = false;
		}
		else
		{
			if (elapsed > 500)
			{
				// The fade depends on the number of updates, not on time. From 255 it loses 10 per
				// update and ends on the 26th update, when alpha reaches -5.
				alpha -= 10;
				if (alpha < 0)
					alive = false;
			}
		}
	}

	/**
	 * Draws the particles onto the specified canvas. 
	 */
    public void draw(Canvas canvas, Paint paint)
    {
    	// The paint's alpha is set for the particles and then restored to 255, because the paint
    	// is shared with other drawing.
    	if (alive)
    	{
        	// set the common alpha value for the canvas
    		paint.setAlpha(alpha);
    		
			for (int i = 0; i < 4; i++)
    		{
    			// draw all four particles
        		switch (style)
        		{
        			case 0: 
        			{
            			canvas.drawBitmap(sparkleBitmap1, particles[i].positionX, particles[i].positionY, paint);
        				break;
        			}
        			case 1: 
        			{
            			canvas.drawBitmap(sparkleBitmap2, particles[i].positionX, particles[i].positionY, paint);
        				break;
        			}        			
        			case 2: 
        			{
            			canvas.drawBitmap(sparkleBitmap3, particles[i].positionX, particles[i].positionY, paint);
        				break;
        			}
        			case 3: 
        			{
            			canvas.drawBitmap(starBitmap, particles[i].positionX, particles[i].positionY, paint);
        				break;
        			}
        			case 4: 
        			{
            			canvas.drawBitmap(glowBitmap, particles[i].positionX, particles[i].positionY, paint);
        				break;
        			}
        		}
    		}
			
			paint.setAlpha(255);
    	}
    }

    /**
     * Starts a particle burst animation given the position and style 
     * properties. Styles are the integers 0 to 4. 
     * @param x The horizontal position of the particle's center.
     * @param y The vertical position of the particle's center.
     * @param style The particle type.
     */
    public void start(int x, int y, int style)
    {
    	int factor;
    	
		this.style = style;
		
		alpha = 255;
		elapsed = 0;
		
		alive = true;
		
		// factor offsets each particle diagonally from (x, y). Styles 0, 3 and 4 use spread, style
		// 1 uses speed, style 2 uses gap, and an unknown style starts all four particles on the
		// point.
		switch (style)
		{
			case 0: 
			case 3: 
			case 4: 
			{
				factor = spread;
				break;
			}
			case 1: 
			{
				factor = speed;
				break;
			}
			case 2: 
			{
				factor = gap;
				break;
			}
			default:
			{
				factor = 0;
				break;
			}
		}
		
		particles[0].positionX = x - factor;
		particles[0].positionY = y - factor;
		// With speed 12 the horizontal velocity is 0.012 to 0.023 px/ms and the vertical velocity
		// is -0.12 to -0.23 px/ms. Every particle starts moving upward, and gravity then pulls it
		// back down.
		particles[0].velocityX = -(float)(speed + random.nextInt(speed)) / 1000;
		particles[0].velocityY = -(float)(speed + random.nextInt(speed)) / 100;
		
		particles[1].positionX = x + factor;
		particles[1].positionY = y - factor;
		particles[1].velocityX = (float)(speed + random.nextInt(speed)) / 1000;
		particles[1].velocityY = -(float)(speed + random.nextInt(speed)) / 100;
		
		particles[2].positionX = x + factor;
		particles[2].positionY = y + factor;
		particles[2].velocityX = (float)(speed + random.nextInt(speed)) / 1000;
		particles[2].velocityY = -(float)(speed + random.nextInt(speed)) / 100;
		
		particles[3].positionX = x - factor;
		particles[3].positionY = y + factor;
		particles[3].velocityX = -(float)(speed + random.nextInt(speed)) / 1000;
		particles[3].velocityY = -(float)(speed + random.nextInt(speed)) / 100;		
    }
}
