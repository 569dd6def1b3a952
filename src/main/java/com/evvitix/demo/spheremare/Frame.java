package com.evvitix.demo.spheremare;

import android.graphics.Bitmap;

/**
 * Pairs a bitmap with the time, from the start of its animation, at which it stops showing.
 */
final class Frame {
	Bitmap bitmap;
	int endTime;
	
	public Frame(Bitmap b, int d) {
		bitmap = b;
		endTime = d;
	}
}
