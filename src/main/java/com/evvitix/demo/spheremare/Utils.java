/*
 * Returns a new ARGB_8888 bitmap built from the source pixels with their color channels rearranged
 * by type; alpha is kept, and any type other than 1 to 3 yields an unchanged copy.
 */
package com.evvitix.demo.spheremare;

import android.graphics.Bitmap;

public class Utils {
	
	public static Bitmap changeBitmapColor(Bitmap bitmap, int type) {
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		int[] pixels = new int[height * width];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for(int i=0; i<height*width; i++) {
			int color = pixels[i];
			int alpha = color & 0xff000000;
			int red = color & 0x00ff0000;
			int green = color & 0x0000ff00;
			int blue = color & 0x000000ff;
			// Type 1 swaps red and green, type 2 swaps red and blue, and type 3 copies red into
			// blue and drops the original blue.
			switch(type) {
				case 1: 
					pixels[i] = alpha | (red >> 8) | (green << 8) | blue;
				break;
				case 2:
					pixels[i] = (alpha | (red >> 16) | green) | ( blue << 16 );
				break;
				case 3:
					pixels[i] = alpha | red | green | (red >> 16);
				break;
				default:
				break;
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
	
}
