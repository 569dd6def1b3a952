package com.evvitix.demo.spheremare;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Represents a visible tile in the game, drawn with one of the shared tile
 * bitmaps held by GameView.
 */
final class Tile 
{
	/** The horizontal left position of the tile (in pixels). */
	int left;
	/** The vertical top position of the tile (in pixels). */
	int top;
	/** The horizontal size of the tile (in pixels). */
	int spanX;
	/** The vertical size of the tile (in pixels). */
	int spanY;
	/** Whether the tile is displayed horizontally or vertically. */
	boolean horizontal;
	/** Whether this tile is currently active in the game. */
	boolean active;
	/** Whether this tile is drawn with its highlighted bitmap. */
	boolean highlighted;

	/**
	 * Configures this tile, reloading the shared tile bitmaps when the color
	 * index differs from the loaded one.
	 * @param size The size index of the tile: 0, 1 or anything else for 2.
	 * @param highlighted Whether this tile is drawn highlighted.
	 * @param colorIndex The color variant of the tile bitmaps.
	 */
	public final void configure(int size, boolean horizontal, boolean highlighted, int left, int top, int colorIndex)
	{
		// GameView holds one shared set of tile bitmaps, so a configure call with a new color
		// index recolors every tile drawn afterwards, not just this one. A matching index skips
		// the reload entirely.
		if (GameView.tileColorIndex != colorIndex)
		{
			// reload bitmaps
			switch (colorIndex)
			{
				case 0: 
				{
					// Variant 0 uses the resources unchanged. Variants 1 and 2 below load the same
					// ten resources and pass each through Utils.changeBitmapColor.
					GameView.tileLarge = SphereActivity.loadBitmap(R.drawable.tile_large);
					GameView.tileMedium = SphereActivity.loadBitmap(R.drawable.tile_medium);
					GameView.tileSmall = SphereActivity.loadBitmap(R.drawable.tile_small);
					GameView.tileVerticalMedium = SphereActivity.loadBitmap(R.drawable.tile_vmedium);
					GameView.tileVerticalSmall = SphereActivity.loadBitmap(R.drawable.tile_vsmall);
					GameView.tileLargeHighlight = SphereActivity.loadBitmap(R.drawable.tile_lhighlight);
					GameView.tileMediumHighlight = SphereActivity.loadBitmap(R.drawable.tile_mhighlight);
					GameView.tileSmallHighlight = SphereActivity.loadBitmap(R.drawable.tile_shighlight);
					GameView.tileVerticalMediumHighlight = SphereActivity.loadBitmap(R.drawable.tile_vmhighlight);
					GameView.tileVerticalSmallHighlight = SphereActivity.loadBitmap(R.drawable.tile_vshighlight);
					break;
				}
				case 1:
				{
					GameView.tileLarge = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.tile_large), 2);
					GameView.tileMedium = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.tile_medium), 2);
					GameView.tileSmall = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.tile_small), 2);
					GameView.tileVerticalMedium = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.tile_vmedium), 2);
					GameView.tileVerticalSmall = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.tile_vsmall), 2);
					GameView.tileLargeHighlight = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.tile_lhighlight), 2);
					GameView.tileMediumHighlight = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.tile_mhighlight), 2);
					GameView.tileSmallHighlight = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.tile_shighlight), 2);
					GameView.tileVerticalMediumHighlight = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.tile_vmhighlight), 2);
					GameView.tileVerticalSmallHighlight = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.tile_vshighlight), 2);
					break;
				}
				case 2:
				{
					GameView.tileLarge = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.tile_large), 3);
					GameView.tileMedium = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.tile_medium), 3);
					GameView.tileSmall = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.tile_small), 3);
					GameView.tileVerticalMedium = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.tile_vmedium), 3);
					GameView.tileVerticalSmall = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.tile_vsmall), 3);
					GameView.tileLargeHighlight = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.tile_lhighlight), 3);
					GameView.tileMediumHighlight = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.tile_mhighlight), 3);
					GameView.tileSmallHighlight = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.tile_shighlight), 3);
					GameView.tileVerticalMediumHighlight = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.tile_vmhighlight), 3);
					GameView.tileVerticalSmallHighlight = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.tile_vshighlight), 3);
					break;
				}
			}
			
			GameView.tileColorIndex = colorIndex;
			
			// The widths are cached because the span calculation below and draw() both identify a
			// tile's size by comparing a span with these three values.
			GameView.tileLargeWidth = GameView.tileLarge.getWidth();
			GameView.tileMediumWidth = GameView.tileMedium.getWidth();
			GameView.tileSmallWidth = GameView.tileSmall.getWidth();
		}
		
		this.left = left;
		this.top = top;
		this.horizontal = horizontal;
		// A tile is always active after configure.
		this.active = true;
		this.highlighted = highlighted;
		
		int length;
		
		// Size 0 is large, 1 is medium, and any other value is small.
		if (size == 0)
			length = GameView.tileLargeWidth;
		else if (size == 1)
			length = GameView.tileMediumWidth;
		else
			length = GameView.tileSmallWidth;
		
		// The long side takes the size-dependent length. The short side is always tileLargeWidth,
		// for example a horizontal medium tile spans tileMediumWidth by tileLargeWidth.
		if (horizontal)
		{
			spanX = length;			
			spanY = GameView.tileLargeWidth;
		}
		else
		{
			spanX = GameView.tileLargeWidth;
			spanY = length;
		}
	}

	/**
	 * Checks the provided coordinates against the tile's bounds.
	 * @param x The horizontal position in pixels.
	 * @param y The vertical position in pixels.
	 * @return True if the tile contains the specified coordinates.
	 */
	public final boolean contains(float x, float y)
	{
		// Both edges count as inside, so a point on the edge shared by two adjacent tiles is
		// contained by both.
		if (x < left || x > left + spanX)
			return false;
		else if (y < top || y > top + spanY)
			return false;
		else
			return true;
	}
	
	/**
	 * Draws the tile onto the game's main canvas.
	 */
    public final void draw(Canvas canvas, Paint paint) 
	{
		if (horizontal)
		{
			// The bitmap is chosen by matching the span against the cached widths. If two widths
			// are equal, the first match wins. A span matching none of them draws nothing.
			if (spanX == GameView.tileLargeWidth)
			{
				if (highlighted)
					canvas.drawBitmap(GameView.tileLargeHighlight, left, top, paint);
				else
					canvas.drawBitmap(GameView.tileLarge, left, top, paint);
			}
			else if (spanX == GameView.tileMediumWidth)
			{
				if (highlighted)
					canvas.drawBitmap(GameView.tileMediumHighlight, left, top, paint);
				else
					canvas.drawBitmap(GameView.tileMedium, left, top, paint);
			}
			else if (spanX == GameView.tileSmallWidth)
			{
				if (highlighted)
					canvas.drawBitmap(GameView.tileSmallHighlight, left, top, paint);
				else
					canvas.drawBitmap(GameView.tileSmall, left, top, paint);
			}
		}
		else
		{
			// A vertical large tile uses the same bitmaps as a horizontal large one. Only the
			// medium and small sizes have vertical bitmaps.
			if (spanY == GameView.tileLargeWidth)
			{
				if (highlighted)
					canvas.drawBitmap(GameView.tileLargeHighlight, left, top, paint);
				else
					canvas.drawBitmap(GameView.tileLarge, left, top, paint);
			}
			else if (spanY == GameView.tileMediumWidth)
			{
				if (highlighted)
					canvas.drawBitmap(GameView.tileVerticalMediumHighlight, left, top, paint);
				else
					canvas.drawBitmap(GameView.tileVerticalMedium, left, top, paint);
			}
			else if (spanY == GameView.tileSmallWidth)
			{
				if (highlighted)
					canvas.drawBitmap(GameView.tileVerticalSmallHighlight, left, top, paint);
				else
					canvas.drawBitmap(GameView.tileVerticalSmall, left, top, paint);
			}
		}
	}

	static void deactivateItem(Tile tile)
	{
		tile.active = false;
	}
}
