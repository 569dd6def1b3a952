package com.evvitix.demo.spheremare;

import android.graphics.Bitmap;

/**
 * Pairs a bitmap with how long it is shown.
 */
final class Frame {
	Bitmap bitmap;
	int duration;
	
	public Frame(Bitmap b, int d) {
		bitmap = b;
		duration = d;
	}
}
