/*
 * Holds one ladder's position and vertical span: setSegment stores the coordinates, derives a
 * segment count and marks it active, draw stacks ladder bitmaps upward from endY, and clearItem
 * only clears the active flag.
 */
package com.evvitix.demo.spheremare;

import android.graphics.Canvas;
import android.graphics.Paint;

final class Column {
	boolean active;
	int posX;
	int startY;
	int endY;
	private int segmentCount;
	
	public final void draw(Canvas canvas, Paint paint) {
		int i = 1;
		// The lowest bitmap's top sits one ladderHeight above endY, and each later one sits a
		// further ladderHeight higher.
		while (i < segmentCount) {
			canvas.drawBitmap(GameView.ladderBitmap, this.posX, this.endY-(GameView.ladderHeight * i), paint);
			i++;
		}
	}

	public final void setSegment(int posX, int startY, int endY) {
		this.posX = posX;
		this.startY = startY;
		this.endY = endY;
		// Span 100 with ladderHeight 20 gives 5 + 1, then 7 after the increment below, so 6
		// segments are drawn.
		this.segmentCount = Math.round((float)(endY-startY)/GameView.ladderHeight)+1;
		segmentCount++;
		active = true;
	}

	static void clearItem(Column column) {
		column.active = false;
	}
}
