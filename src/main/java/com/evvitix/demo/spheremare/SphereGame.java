/*
 * A tilt-controlled ball game with two modes, driven by the accelerometer. In tilt mode the ball
 * rolls freely and falling into a target hole ends the round. In gravity mode the ball falls onto
 * ledges and leaving the play area ends the round. The constructor registers the sensor listener
 * and sets mode by level. Then runLoadStep is called with 5 and fed its own return values until it
 * returns 100, building bitmaps, sounds and the level layout. resetGame starts a round, update
 * advances timer, physics and pickups each frame, and draw paints over a background prerendered at
 * load. Nearly all state is static, so the static dialog helpers read the last game's level, mode
 * and score, and endRound hands control to the dialog flow through a GameView message.
 */
package com.evvitix.demo.spheremare;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.text.Html;
import android.text.Spanned;

import java.util.List;

public final class SphereGame implements SensorEventListener {
	static final int[] pickupValues = new int[] {10, 5, 3, 1000, 750, 500};
	private static Bitmap backBitmap;
	static Paint paint;
	private static Bitmap wallHorizontalBitmap;
	private static Bitmap wallVerticalBitmap;
	private static Bitmap wallCornerBitmap;
	private static Bitmap targetBitmap;
	private static Bitmap ballBitmap;
	private static Matrix matrix;
	static Bitmap goldCoinFrames[];
	static Bitmap silverCoinFrames[];
	static Bitmap bronzeCoinFrames[];
	private static final int[] ballFrameIds = new int[] {
		R.drawable.ball0, R.drawable.ball1, R.drawable.ball2, R.drawable.ball3, R.drawable.ball4, R.drawable.ball5
	};
	private static final int[] goldCoinFrameIds = new int[] {
		R.drawable.board0, R.drawable.board1, R.drawable.board2, R.drawable.board3
	};
	private static final int[] silverCoinFrameIds = new int[] {
		R.drawable.board4, R.drawable.board5, R.drawable.board6, R.drawable.board7
	};
	private static final int[] bronzeCoinFrameIds = new int[] {
		R.drawable.launch0, R.drawable.launch1, R.drawable.launch2, R.drawable.launch3
	};
	static Bitmap ballFrames[];
	static Bitmap ballFramesBlue[];
	static Bitmap ballFramesGreen[];
	private static MediaPlayer sounds[];
	private Rect walls[];
	private Rect targets[];
	private SensorManager sensorManager;
	private List sensorList;
	/**
	 * Width of the target bitmap, used for both sides of every square target rect and, halved, as
	 * the capture radius.
	 */
	private static int targetSize;
	/**
	 * Top-left corner of the ball's square in pixels; code that needs the centre adds ballSize >>
	 * 1.
	 */
	static float ballX, ballY;
	private int textX, textY;	
	/**
	 * timeLeft is in milliseconds; elapsedMs gathers frame deltas until it passes 999 and is then
	 * subtracted from timeLeft in one go.
	 */
	static int timeLeft, elapsedMs, coins, points;
	static String timeText, timeLabel, coinSuffix;
	/**
	 * finished makes update do nothing and hides the ball in draw, ended makes update return true,
	 * and noFailure turning false zeroes the score shown in the end dialogs.
	 */
	static boolean finished, ended, warning, captured, noFailure;
	private static int ballSize;
	/**
	 * Pixels per millisecond, since update adds velocity times delta to the position.
	 */
	static float velX, velY;
	private static float accelX, accelY;
	/**
	 * Set per scaleLevel in load step 5; the two speeds are the thresholds for short and long
	 * vibration.
	 */
	private static float gravity, fastSpeed, slowSpeed, tiltFactor;
	private Rect capturedTarget;
	private static float ballScale;
	/**
	 * pivotX and pivotY hold the centre of the captured target that the ball shrinks toward;
	 * playWidth and playHeight are whole cell multiples of the display.
	 */
	private static int alpha, pivotX, pivotY, level, playWidth, playHeight;
	static int mode;
	private static int wallThickness;
	static int cellSize;
	private static boolean firstRun;
	static Pickup pickups[];
	static final int MODE_TILT = 0;
	static final int MODE_GRAVITY = 1;
	/**
	 * Slot indices into the four-entry sounds array built in load steps 45 to 60.
	 */
	private static final int SOUND_POP = 1;
	private static final int SOUND_CASH_REGISTER = 0;
	private static final int SOUND_TIMER = 2;
	private static final int SOUND_MUSIC = 3;

	/**
	 * Leaves finished true, so update and draw show nothing of the round until resetGame runs
	 * after loading. On a first run it stores the flag "blvl" plus the level in the "ubl"
	 * preferences. Levels 0 and 2 use tilt mode, every other level gravity.
	 */
	public SphereGame(int lvl, boolean frun) {
		firstRun = frun;
		if(frun) {
			SphereActivity.getInstance().getApplicationContext().getSharedPreferences("ubl", Context.MODE_PRIVATE).edit().putBoolean("blvl" + lvl, true).commit();
		}
		sensorManager = (SensorManager)SphereActivity.getInstance().getSystemService(Context.SENSOR_SERVICE);		
		sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		int sensorSize = sensorList.size();
		int i = 0;
		// Registers for every accelerometer the device lists, at game rate.
		while(i < sensorSize) {
			sensorManager.registerListener(this, (Sensor)sensorList.get(i), SensorManager.SENSOR_DELAY_GAME);
			++i;
		}
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(GameView.textSizePause);
		alpha = 255;
		ballScale = 1;
		matrix = new Matrix();
		this.level = lvl;
		switch(lvl) {
			case 0:
			case 2: mode = MODE_TILT; break;
			default: mode = MODE_GRAVITY; break;
		}
		ended = false;
		finished = true;
		captured = false;
		warning = false;
		elapsedMs = 0;
		coins = 0;
		points = 0;
		noFailure = true;
	}
	
	public static void startMusic() {
		// Expects the sounds array from load step 45; the null check covers the music slot until
		// step 60 fills it.
		if(GameThread.musicOn && sounds[SOUND_MUSIC] != null) {
			sounds[SOUND_MUSIC].start();
		}
	}
	
	public static void pauseMusic() {
		if(sounds[SOUND_MUSIC] != null && sounds[SOUND_MUSIC].isPlaying()) {
			sounds[SOUND_MUSIC].pause();
		}
	}
	
	// type 0 puts the y coordinates on the half-cell grid, type 1 the x coordinates, type 2 uses whole cells
	private static Rect wallRect(int x1, int y1, int x2, int y2, int type, boolean squareEnd) {
		int gap;
		switch(type) {
			case 0:
				gap = cellSize - (wallThickness << 1);
				x1 = cellSize * x1 + wallThickness;
				// Rows alternate between a wall thickness and a gap. With cellSize 32 and
				// wallThickness 8 the gap is 16, so row 9 gives 10*8 + round(4.5)*16 = 160 and row
				// 10 gives 88 + 80 = 168, a strip exactly one wall thick.
				y1 = (y1 + 1) * wallThickness + Math.round(y1 / 2f) * gap;
				x2 = cellSize * x2 + wallThickness;
				// Stretches the right end by one wall thickness less a pixel, so with the numbers
				// above x 4 to 20 spans 136 to 655.
				if(squareEnd) {
					x2 += (wallThickness - 1);
				}
				y2 = (y2 + 1) * wallThickness + Math.round(y2 / 2f) * gap;
				break;
			case 1:
				gap = cellSize - (wallThickness << 1);
				x1 = (x1 + 1) * wallThickness + Math.round(x1 / 2f) * gap;
				y1 = cellSize * y1 + wallThickness;
				x2 = (x2 + 1) * wallThickness + Math.round(x2 / 2f) * gap;
				y2 = cellSize * y2 + wallThickness;
				break;
			case 2:
				x1 = cellSize * x1 + wallThickness;
				y1 = cellSize * y1 + wallThickness;
				x2 = cellSize * x2 + wallThickness;
				y2 = cellSize * y2 + wallThickness;
				break;
		}
		return new Rect(x1, y1, x2, y2);
	}
	
	/**
	 * Takes the incoming speed before the caller reflects it; speeds at or below slowSpeed give no
	 * vibration.
	 */
	private static void vibrateOnBounce(float speed) {
		if(Math.abs(speed) > fastSpeed) {
			GameThread.vibrateLong();
		} else if(Math.abs(speed) > slowSpeed) {
			GameThread.vibrateShort();
		}
	}
	
	/**
	 * Bounding box test with inclusive edges, so a ball just touching a rect counts;
	 * collidesWithRect uses it as a cheap first check.
	 */
	private static boolean overlaps(Rect target) {
		return ballX <= target.right && ballX + ballSize >= target.left && ballY <= target.bottom && ballY + ballSize >= target.top;
	}
	
	/**
	 * Strip one wall thick along the bottom of the play area, 24 cells wide from x 0.
	 */
	private static Rect floorRect() {
		Rect r = new Rect();
		r.left = 0;
		r.top = playHeight - wallThickness;
		r.right = cellSize * 24;
		r.bottom = playHeight;
		return r;
	}
	
	/**
	 * Restarts the sound from the beginning if it is already playing. Music is gated by musicOn
	 * and all other sounds by soundOn. The slot has no null check, so the sound must already be
	 * loaded.
	 */
	static void playSound(int s) {
		if(s == SOUND_MUSIC ? GameThread.musicOn : GameThread.soundOn) {
			if(sounds[s].isPlaying()) {
				sounds[s].pause();
				sounds[s].seekTo(0);
			}
			sounds[s].start();
		}
	}
	
	/**
	 * Sets finished so the next update returns at once. Message 4 carries dialog id 14 on a first
	 * run, which credits the score, and 13 otherwise.
	 */
	private static void endRound() {
		finished = true;
		GameView.sendMessage(4, firstRun ? 14 : 13);
	}
	
	private static void loadBallImages() {
		int i;
		ballFrames = new Bitmap[ballFrameIds.length];
		ballFramesBlue = new Bitmap[ballFrameIds.length];
		ballFramesGreen = new Bitmap[ballFrameIds.length];
		// Each ball frame is loaded once and recoloured twice through Utils.changeBitmapColor with
		// codes 2 and 1.
		for(i = 0; i < ballFrames.length; ++i) {
			ballFrames[i] = SphereActivity.loadBitmap(ballFrameIds[i]);
			ballFramesBlue[i] = Utils.changeBitmapColor(ballFrames[i], 2);
			ballFramesGreen[i] = Utils.changeBitmapColor(ballFrames[i], 1);
		}
	}
	
	private static void loadCoinImages() {
		int i;
		goldCoinFrames = new Bitmap[goldCoinFrameIds.length];
		silverCoinFrames = new Bitmap[silverCoinFrameIds.length];
		bronzeCoinFrames = new Bitmap[bronzeCoinFrameIds.length];
		// The loop bound comes from the gold array alone, so the three coin id arrays must stay
		// the same length.
		for(i = 0; i < goldCoinFrames.length; ++i) {
			goldCoinFrames[i] = SphereActivity.loadBitmap(goldCoinFrameIds[i]);
			silverCoinFrames[i] = SphereActivity.loadBitmap(silverCoinFrameIds[i]);
			bronzeCoinFrames[i] = SphereActivity.loadBitmap(bronzeCoinFrameIds[i]);
		}
	}
	
	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	@Override
	public final void onSensorChanged(SensorEvent event) {
		// Device axis 1 drives horizontal and axis 0 vertical acceleration, both scaled by
		// tiltFactor from load step 5. Gravity mode leaves accelY alone because update uses the
		// fixed gravity constant for the vertical axis.
		if(mode == MODE_TILT) {
			accelX = event.values[1] * tiltFactor;
			accelY = event.values[0] * tiltFactor;
		} else {
			accelX = event.values[1] * tiltFactor;
		}
	}
	
	/**
	 * Circle against rectangle. The rounded ball centre is clamped into the rect and the squared
	 * distance from the centre to that point is compared with r squared. For ballSize 16 at
	 * (100,100) the centre is (108,108); a rect with left 115 spanning y 108 gives a distance of
	 * 7, and 49 < 64 collides. Exactly r away does not collide.
	 */
	private static boolean collidesWithRect(Rect target) {
		if(!overlaps(target)) {
			return false;
		}
		int r = ballSize >> 1;
		int cpx = Math.round(ballX + r);
		int cpy = Math.round(ballY + r);
		float px = cpx;
		float py = cpy;
		if(px < target.left) {
			px = target.left;
		} else if(px > target.right) {
			px = target.right;
		}
		if(py < target.top) {
			py = target.top;
		} else if(py > target.bottom) {
			py = target.bottom;
		}
		return ((cpx - px) * (cpx - px)) + ((cpy - py) * (cpy - py)) < (r * r);
	}
	
	/**
	 * Handles one wall hit. If the centre lies within the wall's horizontal span it hit the top or
	 * bottom face, and if it lies within the vertical span it hit a side. Either way the ball
	 * snaps outside and that velocity reflects at 0.6. Otherwise it hit a corner: one or both axes
	 * reflect at 0.5 and the ball is pushed out a pixel at a time.
	 */
	public static void bounceOff(Rect target) {
		int c = ballSize >> 1;
		int cx = (int)ballX + c;
		int cy = (int)ballY + c;
		int l = target.left, r = target.right, t = target.top, b = target.bottom, ld, rd, td, bd;
		boolean bounceX = false, bounceY = false;		
		if(cx >= l && cx <= r) {
			if(velY > 0) {
				ballY = t - ballSize;
			} else {
				ballY = b;
			}
			vibrateOnBounce(velY);
			// For example velY 0.1 landing on the top face puts the ball's bottom on the wall top
			// and leaves velY at -0.06.
			velY *= -0.6f;
		} else if(cy >= t && cy <= b) {
			if(velX > 0) {
				ballX = l - ballSize;
			} else {
				ballX = r;
			}
			vibrateOnBounce(velX);
			velX *= -0.6f;
		} else {
			if(cx < l && cy < t) {
				ld = Math.abs(cx - l);
				td = Math.abs(cy - t);
				if(velX > 0) {
					if(velY > 0) {
						// When moving into the corner on both axes, a centre farther out
						// vertically than horizontally flips only velY; otherwise both axes flip.
						if(ld <= td) {
							bounceY = true;
						} else {
							bounceX = bounceY = true;
						}
					} else {
						bounceX = true;
					}
				} else {
					bounceY = true;
				}
			} else if(cx < l && cy > b) {
				ld = Math.abs(cx - l);
				bd = Math.abs(cy - b);
				if(velX > 0) {
					if(velY > 0) {
						bounceX = true;
					} else {
						if(ld <= bd) {
							bounceY = true;
						} else {
							bounceX = bounceY = true;
						}
					}
				} else {
					bounceY = true;
				}
			} else if(cx > r && cy > b) {
				rd = Math.abs(cx - r);
				bd = Math.abs(cy - b);
				if(velX < 0) {
					if(velY < 0) {
						if(rd <= bd) {
							bounceY = true;
						} else {
							bounceX = bounceY = true;
						}
					} else {
						bounceX = true;
					}
				} else {
					bounceY = true;
				}
			} else if(cx > r && cy < t) {
				rd = Math.abs(cx - r);
				td = Math.abs(cy - t);
				if(velX < 0) {
					if(velY > 0) {
						if(rd <= td) {
							bounceY = true;
						} else {
							bounceX = bounceY = true;
						}
					} else {
						bounceX = true;
					}
				} else {
					bounceY = true;
				}
			}
			if(bounceX) {
				velX *= -0.5f;
			}
			if(bounceY) {
				velY *= -0.5f;
			}
			float curVelX = velX, curVelY = velY;
			if(Math.abs(curVelX) > fastSpeed || Math.abs(curVelY) > fastSpeed) {
				GameThread.vibrateLong();
			} else if(Math.abs(curVelX) > slowSpeed || Math.abs(curVelY) > slowSpeed) {
				GameThread.vibrateShort();
			}
			// Steps along the already reflected velocities, so each one-pixel nudge moves away
			// from the wall until the circle test fails.
			while(collidesWithRect(target)) {
				if(bounceX) {
					if(velX > 0) {
						++ballX;
					} else {
						--ballX;
					}
				}
				if(bounceY) {
					if(velY > 0) {
						++ballY;
					} else {
						--ballY;
					}
				}
				if(!bounceY && !bounceX) {
					bounceX = bounceY = true;
				}
			}
		}
	}
	
	/**
	 * y is in base layout units and is scaled by 2/3 at scaleLevel 0 and 14/9 at scaleLevel 2, so
	 * y 60 becomes 40 or 93. The strip is anchored at x 0 and is columns cells wide.
	 */
	private static Rect horizontalWallRect(int y, int columns) {
		if(GameThread.scaleLevel == 0) {
			y = (int)(y * 0.6666667f);
		} else if(GameThread.scaleLevel == 2) {
			y = (int)(y * 1.5555556f);
		}
		return new Rect(0, y, columns * cellSize, wallThickness + y);
	}
	
	/**
	 * A strip wallThickness tall at y, anchored to the right edge and columns cells wide.
	 */
	private static Rect rightWallRect(int y, int columns) {
		if(GameThread.scaleLevel == 0) {
			y = (int)(y * 0.6666667f);
		} else if(GameThread.scaleLevel == 2) {
			y = (int)(y * 1.5555556f);
		}
		// With columns equal to playWidth divided by cellSize this is 0 and the strip spans the
		// full width.
		int offsetX = playWidth - (cellSize * columns);
		return new Rect(offsetX, y, playWidth, wallThickness + y);
	}
	
	/**
	 * Only the position is scaled; the size stays at the target bitmap width from load step 25.
	 */
	private static Rect targetRect(int x, int y) {
		if(GameThread.scaleLevel == 0) {
			x = (int)(x * 0.6666667f);
			y = (int)(y * 0.6666667f);
		} else if(GameThread.scaleLevel == 2) {
			x = (int)(x * 1.5555556f);
			y = (int)(y * 1.5555556f);
		}
		return new Rect(x, y, x + targetSize, y + targetSize);
	}
	
	/**
	 * Scales the position like targetRect; the type selects the pickup kind.
	 */
	private static Pickup newPickup(int t, int x, int y) {
		if(GameThread.scaleLevel == 0) {
			x = (int)(x * 0.6666667f);
			y = (int)(y * 0.6666667f);
		} else if(GameThread.scaleLevel == 2) {
			x = (int)(x * 1.5555556f);
			y = (int)(y * 1.5555556f);
		}
		return new Pickup(t, x, y);
	}
	
	private static Pickup newFloorPickup(int t, int x) {
		int y;
		if(GameThread.scaleLevel == 0) {
			x = (int)(x * 0.6666667f);
		} else if(GameThread.scaleLevel == 2) {
			x = (int)(x * 1.5555556f);
		}
		// Rests the pickup on the floor. Types below 3 use the coin frame height and the
		// others the ball frame height, so both frame sets must be loaded first.
		y = t < 3 ? bronzeCoinFrames[0].getHeight() : ballFramesBlue[0].getHeight();
		y += wallThickness;
		// The pickup's bottom sits on the top of the floor strip; a frame 24 high with wall 8 and
		// playHeight 320 gives y 288.
		y = playHeight - y;
		return new Pickup(t, x, y);
	}
	
	/**
	 * Picks each wall's tile by shape: wider walls get horizontal tiles, taller ones vertical
	 * tiles, and square ones a grid of corner tiles. Tiles step by cellSize, and a tile that would
	 * run past the right or bottom edge is skipped. With the wall from 136 to 655 above, sixteen
	 * tiles reach 648 and the last one is not drawn.
	 */
	private void drawWalls(Canvas c) {
		int i, n = walls.length, m, j;
		for(i = 0; i < n; ++i) {
			if(walls[i].width() > walls[i].height()) {
				for(m = walls[i].left; m < walls[i].right; m += cellSize) {
					if(m + cellSize > walls[i].right) {
						continue;
					}
					c.drawBitmap(wallHorizontalBitmap, m, walls[i].top, paint);
				}
			} else if(walls[i].width() < walls[i].height()) {
				for(m = walls[i].top; m < walls[i].bottom; m += cellSize) {
					if(m + cellSize > walls[i].bottom) {
						continue;
					}
					c.drawBitmap(wallVerticalBitmap, walls[i].left, m, paint);
				}
			} else {
				for(m = walls[i].left; m < walls[i].right; m += cellSize) {
					for(j = walls[i].top; j < walls[i].bottom; j += cellSize) {
						if(m + cellSize > walls[i].right || j + cellSize > walls[i].bottom) {
							continue;
						}
						c.drawBitmap(wallCornerBitmap, m, j, paint);
					}
				}
			}
		}
	}
	
	private void drawTargets(Canvas c) {
		int i = 0, n = targets.length;
		while(i < n) {
			// Stretches the target bitmap into each rect.
			c.drawBitmap(targetBitmap, null, targets[i], paint);
			++i;
		}
	}
	
	public final void draw(Canvas c) {
		// Walls and targets are already baked into the background at load step 95, so each frame
		// only blits it and adds the ball, pickups and timer.
		c.drawBitmap(backBitmap, 0, 0, paint);
		if(!finished) {
			if(mode == MODE_TILT && captured) {
				// preScale before preTranslate means the ball is placed first and then scaled
				// about the target centre, so it shrinks into the hole; alpha on the shared paint
				// fades it.
				matrix.preScale(ballScale, ballScale, pivotX, pivotY);
				paint.setAlpha(alpha);
			}
			matrix.preTranslate(ballX, ballY);
			c.drawBitmap(ballBitmap, matrix, paint);
			// Reset so the next frame's transforms do not compound.
			matrix.reset();
			for(Pickup pickup : pickups) {
				pickup.draw(c);
			}
			if(warning) {
				paint.setColor(Color.RED);
			} else {
				paint.setColor(Color.WHITE);
			}
			c.drawText(timeText, textX, textY, paint);
		}
	}
	
	/**
	 * Builds dialogs 12 (level complete, 1-based level number in the title), 13 (continue or back
	 * to menu) and 14 (continue only). The stop dialogs start with an empty message that
	 * updateDialog fills with the score.
	 */
	public static Dialog createDialog(Context context, int whichDialog) {
		Dialog d = null;
		switch(whichDialog) {
			case 12:
				d = new AlertDialog.Builder(context)
					.setTitle(Html.fromHtml(String.format(SphereActivity.getStringRes(R.string.title_level_complete), level + 1)))
					.setMessage(SphereActivity.getStringRes(mode == MODE_TILT ? R.string.message_level_complete1 : R.string.message_level_complete2))
					.setCancelable(false)
					.setNeutralButton(R.string.new_game, new NewGameListener())
					.create();
				break;
			case 13:
				ExitConfirmListener ecl = new ExitConfirmListener();
				d = new AlertDialog.Builder(context)
					.setTitle(R.string.title_stop_game)
					.setMessage("")
					.setCancelable(false)
					.setNegativeButton(R.string.proceed, ecl)
					.setPositiveButton(R.string.back_to_main_menu, ecl)
					.create();
				break;
			case 14:
				d = new AlertDialog.Builder(context)
					.setTitle(R.string.title_stop_game)
					.setMessage("")
					.setCancelable(false)
					.setNeutralButton(R.string.proceed, new ContinueGameListener())
					.create();
				break;
		}
		return d;
	}
	
	public static void updateDialog(int whichDialog, Dialog d) {
		String m;
		Spanned s;
		switch(whichDialog) {
			case 12:
				((AlertDialog)d).setTitle(Html.fromHtml(String.format(SphereActivity.getStringRes(R.string.title_level_complete), level + 1)));
				((AlertDialog)d).setMessage(SphereActivity.getStringRes(mode == MODE_TILT ? R.string.message_level_complete1 : R.string.message_level_complete2));
				break;
			case 14:
				// Integer division comes first: 12500 ms gives 12, then 1200. Only this dialog
				// credits points and coins; dialog 13 only shows the figures.
				int ti = timeLeft / 1000 * 100;
				// A capture in tilt mode or leaving the play area in gravity mode clears
				// noFailure, and then the points and coin fields themselves are zeroed, not just
				// the figures shown.
				if(!noFailure) {
					points = 0;
					coins = 0;
					ti = 0;
				}
				m = String.format(SphereActivity.getStringRes(R.string.message_stop_game), points, ti, coins);
				GameThread.addScore(ti + points);
				GameThread.addCoins(coins);
				s = Html.fromHtml(m);
				((AlertDialog)d).setMessage(s);				
				break;
			case 13:				
				ti = (timeLeft / 1000) * 100;
				if(!noFailure) {
					points = 0;
					coins = 0;
					ti = 0;
				}
				m = String.format(SphereActivity.getStringRes(R.string.message_stop_game), points, ti, coins);
				s = Html.fromHtml(m);
				((AlertDialog)d).setMessage(s);				
				break;
		}
	}
	
	/**
	 * After this, update returns true on every call until resetGame clears the flag.
	 */
	static boolean endGame() {
		ended = true;
		return true;
	}
	
	/**
	 * Needs pickups from load step 80 and timeLabel from step 90. It restores the per-mode clock
	 * of 30 s for tilt and 20 s for gravity, the start position one cell in from the corner, and
	 * every per-round flag and counter.
	 */
	static void resetGame() {
		int i, n = pickups.length;
		for(i = 0; i < n; ++i) {
			pickups[i].resetState();
			pickups[i].resetFrame();
		}
		if(mode == MODE_TILT) {
			timeLeft = 1000 * 30;
			ballX = cellSize;
			ballY = cellSize;
		} else {
			timeLeft = 1000 * 20;
			ballX = cellSize;
			ballY = cellSize;
		}
		timeText = timeLabel + String.valueOf(Math.round(timeLeft/1000f));
		velX = velY = 0;
		ended = false;
		finished = false;
		captured = false;
		// A capture cut short by the timer left the ball shrunk and the shared paint faded.
		ballScale = 1f;
		alpha = 255;
		paint.setAlpha(alpha);
		warning = false;
		elapsedMs = 0;
		coins = 0;
		points = 0;
		noFailure = true;
	}
	
	/**
	 * Returns true only once endGame has been called; otherwise it advances one frame of delta
	 * milliseconds and returns false.
	 */
	public final boolean update(long delta) {
		if(ended) {
			return true;
		}
		if(finished) {
			return false;
		}
		elapsedMs += delta;
		// With 16 ms frames, 63 frames give 1008 ms and all of it is subtracted at once.
		if(elapsedMs > 999) {
			timeLeft -= elapsedMs;
			elapsedMs = 0;
			if(timeLeft <= 0) {
				timeLeft = 0;
				// finished only stops the next call; the rest of this frame's physics and pickups
				// still run.
				endRound();
			}
			timeText = timeLabel + String.valueOf(Math.round(timeLeft/1000f));
			// Under six seconds the timer text flips between red and white and the timer sound
			// plays on each tick.
			if(timeLeft < 6000) {
				warning = !warning;
				playSound(SOUND_TIMER);
			}
		}
		int i, n;
		switch(mode) {
			case MODE_TILT:
				if(!captured) {
					velX += (accelX * delta);
					velY += (accelY * delta);					
				}
				// Damping is applied per call regardless of delta, so the effective friction
				// depends on the frame rate.
				velX *= 0.988;			
				velY *= 0.988;
				ballX += (velX * delta);
				ballY += (velY * delta);
				// Clamps to the inner edge of the border frame drawn in load step 20 and reflects
				// at half speed.
				if(ballX < wallThickness) {
					ballX = wallThickness;
					vibrateOnBounce(velX);
					velX *= -0.5f;
				} else if(ballX + ballSize > playWidth - wallThickness) {
					ballX = playWidth - wallThickness - ballSize;
					vibrateOnBounce(velX);
					velX *= -0.5f;
				}
				if(ballY < wallThickness) {
					ballY = wallThickness;
					vibrateOnBounce(velY);
					velY *= -0.5f;
				} else if(ballY + ballSize > playHeight - wallThickness) {
					ballY = playHeight - wallThickness - ballSize;
					vibrateOnBounce(velY);
					velY *= -0.5f;
				}
				//Walls
				n = walls.length;
				for(i = 0; i < n; ++i) {
					// Only the first colliding wall is resolved in a frame.
					if(!collidesWithRect(walls[i])) {
						continue;
					}					
					bounceOff(walls[i]);
					break;
				}
				if(!captured) {
					n = targets.length;
					for(i = 0; i < n; ++i) {
						if(!overlaps(targets[i])) {
							continue;
						}
						int r = targetSize >> 1;
						int cx = Math.round(targets[i].left + r);
						int cy = Math.round(targets[i].top + r);
						int rd = (ballSize >> 1);
						int bx = (int)ballX + rd;
						int by = (int)ballY + rd;
						// Strict test against the target radius: with targetSize 32 the ball
						// centre must be under 16 pixels from the target centre.
						if(((cx - bx) * (cx - bx)) + ((cy - by) * (cy - by)) < (r * r)) {
							capturedTarget = targets[i];
							pivotX = targets[i].left + (targetSize >> 1);
							pivotY = targets[i].top + (targetSize >> 1);
							captured = true;
							noFailure = false;
							break;
						}
					}
				} else {
					// While captured, acceleration is ignored. Each axis moving past the target
					// centre is cut to 40 percent, so the ball settles into the hole, and every
					// frame with such a cut shrinks it by 0.01.
					float cx = ballX + (ballSize >> 1);
					float cy = ballY + (ballSize >> 1);
					boolean bX = false, bY = false;
					if(velX > 0) {
						if(cx > capturedTarget.centerX()) {
							velX *= 0.4f;
							bX = true;
						}
					} else if(cx < capturedTarget.centerX()) {
						velX *= 0.4f;
						bX = true;
					}
					if(velY > 0) {
						if(cy > capturedTarget.centerY()) {
							velY *= 0.4f;
							bY = true;
						}
					} else if(cy < capturedTarget.centerY()) {
						velY *= 0.4f;
						bY = true;
					}
					if(bX || bY) {
						ballScale -= 0.01f;
					}
					// Starting from 1, about 51 shrinking frames bring the scale below 0.5. From
					// then on alpha drops 20 a frame, and from 255 it goes negative after 13
					// frames and ends the round.
					if(ballScale < 0.5f) {
						alpha -= 20;
						if(alpha < 0 || ballScale < 0) {
							alpha = 255;
							paint.setAlpha(alpha);
							captured = false;
							ballScale = 1f;
							endRound();
							GameThread.vibrateLong();
						}
					}
				}
				break;
			case MODE_GRAVITY:
				// Vertical speed grows by the constant gravity and is never damped; only
				// horizontal speed gets friction.
				velX += accelX * delta;
				velY += gravity * delta;
				velX *= 0.988;
				ballX += velX * delta;
				ballY += velY * delta;
				// Leaving past either side by the ball centre, or dropping below the play area,
				// ends the round as a failure.
				if(ballX + (ballSize >> 1) < 0) {
					noFailure = false;
					endRound();
				} else if(ballX + (ballSize >> 1) > playWidth) {
					noFailure = false;
					endRound();
				}
				if(ballY > playHeight) {
					noFailure = false;
					endRound();
				}
				//Walls
				n = walls.length;
				for(i = 0; i < n; ++i) {
					if(!collidesWithRect(walls[i])) {
						continue;
					}					
					bounceOff(walls[i]);
					break;
				}
				break;
		}
		// The round completes when no alive pickup remains non-floating after this pass. That
		// includes the case where none is alive.
		boolean complete = true;
		n = pickups.length;
		for(i = 0; i < n; ++i) {
			if(!pickups[i].alive) {
				continue;
			}
			pickups[i].update(delta);
			if(!pickups[i].floating) {
				if(collidesWithRect(pickups[i].bounds)) {
					pickups[i].collect();
				}
			}
			if(!pickups[i].floating) {
				complete = false;
			}
		}
		if(complete) {
			endRound();
		}
		return false;
	}
	
	/**
	 * Runs one load stage and returns the next step, with 100 meaning done. Stages depend on
	 * earlier ones. Step 5 creates backBitmap, 10 sets ballSize, 15 sets cellSize and
	 * wallThickness, 30 and 35 load the frames that newFloorPickup reads, 45 creates the sounds
	 * array, and 70 sets timeLeft for the text at 90.
	 */
	public final int runLoadStep(int step) {
		switch(step) {
			case 5:
				// Full-display bitmap without alpha; every later background drawing goes into it.
				backBitmap = Bitmap.createBitmap(GameView.displayWidth, GameView.displayHeight, Bitmap.Config.RGB_565);
				if(GameThread.scaleLevel == 0) {
					tiltFactor = 4e-05f;
					gravity = 0.0002f;
					slowSpeed = 0.026666667f;
					fastSpeed = 0.053333335f;
				} else if(GameThread.scaleLevel == 2) {
					tiltFactor = 9.3333336e-05f;
					gravity = 0.000466667f;
					slowSpeed = 0.062222224f;
					fastSpeed = 0.12444445f;
				} else {
					tiltFactor = 6e-05f;
					gravity = 0.0003f;
					slowSpeed = 0.04f;
					fastSpeed = 0.08f;
				}
				step += 5;
				break;
			case 10:
				ballBitmap = SphereActivity.loadBitmap(R.drawable.ball);
				ballSize = ballBitmap.getWidth();
				captured = false;
				step += 5;
				break;
			case 15:
				wallHorizontalBitmap = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.wall_horizontal), 2);
				wallVerticalBitmap = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.wall_vertical), 2);
				wallCornerBitmap = Utils.changeBitmapColor(SphereActivity.loadBitmap(R.drawable.wall_corner), 2);
				wallThickness = wallHorizontalBitmap.getHeight();
				cellSize = wallHorizontalBitmap.getWidth();
				step += 5;
				break;
			case 20:
				// Integer division drops any partial cell, so a display 854 wide with 32-pixel
				// cells gives 26 cells, a playWidth of 832, and a 22-pixel black margin.
				int _W = GameView.displayWidth / cellSize;
				int _H = GameView.displayHeight / cellSize;
				playHeight = _H * cellSize;
				playWidth = _W * cellSize;
				if(GameThread.scaleLevel == 2) {
					++playHeight;
				}
				Canvas cv = new Canvas(backBitmap);
				paint.setColor(Color.BLACK);
				cv.drawRect(0, 0, GameView.displayWidth, GameView.displayHeight, paint);
				// Only tilt levels get the grey field and the border frame; gravity levels keep a
				// black background.
				if(mode == MODE_TILT) {
					paint.setColor(0xFF999999);
					cv.drawRect(0, 0, playWidth, playHeight, paint);
					paint.setColor(Color.BLACK);
					for(int x = 0; x < _W; ++x) {
						cv.drawBitmap(wallHorizontalBitmap, x * cellSize, 0, paint);
						cv.drawBitmap(wallHorizontalBitmap, x * cellSize, playHeight - wallThickness, paint);
					}
					// Vertical border pieces start one wall thick below the top strip, one per row
					// except the last.
					for(int y = 0; y < _H - 1; ++y) {
						cv.drawBitmap(wallVerticalBitmap, 0, (y * cellSize) + wallThickness, paint);
						cv.drawBitmap(wallVerticalBitmap, playWidth - wallThickness, (y * cellSize) + wallThickness, paint);
					}
				}
				step += 5;
				break;
			case 25:
				targetBitmap = SphereActivity.loadBitmap(R.drawable.target);
				targetSize = targetBitmap.getWidth();
				step += 5;
				break;
			case 30:
				loadCoinImages();
				// Starting at 30 returns 40 after both image sets load.
				step += 5;
				// falls through to load the ball images as well
			case 35:
				loadBallImages();
				step += 5;
				break;
			case 40:
				coinSuffix = SphereActivity.getStringRes(R.string.game_tilt);
				step += 5;
				break;
			case 45:
				sounds = new MediaPlayer[4];
				step += 5;
				break;
			case 50:
				sounds[SOUND_POP] = SphereActivity.createMediaPlayer(R.raw.pop);
				step += 5;
				break;
			case 55:
				sounds[SOUND_TIMER] = SphereActivity.createMediaPlayer(R.raw.alert);
				sounds[SOUND_CASH_REGISTER] = SphereActivity.createMediaPlayer(R.raw.bell);
				step += 5;
				break;
			case 60:
				sounds[SOUND_MUSIC] = SphereActivity.createMediaPlayer(R.raw.tilt);
				sounds[SOUND_MUSIC].setLooping(true);
				// Skips to 70; steps 65 and 75 have no case.
				step += 10;
				break;
			case 70:
				if(mode == MODE_TILT) {
					timeLeft = 1000 * 30;
					ballX = cellSize;
					ballY = cellSize;
				} else {
					timeLeft = 1000 * 20;					
					ballX = cellSize;
					ballY = cellSize;					
				}
				velX = velY = 0;
				step += 10;
				break;
			case 80:
				// Only the tilt levels 0 and 2 assign targets. Gravity levels read only walls and
				// pickups.
				switch(level) {
					case 0:
						walls = new Rect[] {
							wallRect(7, 0, 8, 12, 1, false),
							wallRect(4, 9, 20, 10, 0, true),
							wallRect(40, 3, 41, 7, 1, false),
							wallRect(22, 5, 23, 9, 1, false),
							wallRect(4, 23, 20, 24, 0, true),
							wallRect(40, 10, 41, 12, 1, false),
							wallRect(13, 0, 14, 1, 2, false)
						};
						targets = new Rect[] {
							targetRect(265, 40),
							targetRect(265, 110),
							targetRect(10, 260 - (GameThread.scaleLevel == 2 ? 20 : 0)),
							targetRect(145, 160)
						};
						// The offset is applied in base units before newPickup scales the
						// position.
						int offsetX = GameThread.scaleLevel == 0 ? 10 : 0;
						pickups = new Pickup[] {
							newPickup(2, 60 - offsetX, 30 + (offsetX << 1)),
							newPickup(1, 360, 50),
							newPickup(0, 240, 50),
							newPickup(3, 100, 20),
							newPickup(4, 430 - offsetX, 230 + offsetX),
							newPickup(5, 100, 160),
							newPickup(1, 240, 115)
						};
						break;
					case 1:
						walls = new Rect[] {
							horizontalWallRect(60, 15),
							rightWallRect(120, 15),
							horizontalWallRect(180, 21),
							rightWallRect(240, 21),
							floorRect()
						};
						offsetX = GameThread.scaleLevel == 0 ? 10 : 0;
						pickups = new Pickup[] {
							newPickup(2, 270, 40),
							newPickup(1, 180, 100),
							newFloorPickup(0, 450 - offsetX),
							newFloorPickup(3, 225),
							newPickup(4, 205, 210),
							newPickup(5, 440 - offsetX, 90)
						};
						break;
					case 2:
						walls = new Rect[] {
							wallRect(0, 6, 12, 7, 0, true),
							wallRect(3, 13, 12, 14, 0, true),
							wallRect(24, 3, 25, 7, 1, false),
							wallRect(15, 6, 18, 7, 0, true),
							wallRect(15, 11, 18, 12, 0, true),
							wallRect(36, 3, 37, 6, 1, false),							
							GameThread.scaleLevel == 2 ? wallRect(6, 10, 8, 12, 2, false) : wallRect(6, 11, 8, 13, 2, false),
							wallRect(13, 20, 23, 21, 0, false)
						};
						targets = new Rect[] {
							targetRect(265, 40),
							targetRect(400, 75),
							targetRect(260, 230),
							targetRect(45, 250),
							targetRect(15, 85),
							targetRect(130, 150)
						};
						offsetX = GameThread.scaleLevel == 0 ? 20 : 0;
						pickups = new Pickup[] {
							newPickup(2, 60, 30),							
							newPickup(1, 380, 115),
							newPickup(0, 210, 95),
							newPickup(3, 25, 130),
							newPickup(4, 440 - offsetX, 230),							
							newPickup(5, 190, 180),							
							newPickup(1, 340, 90)
						};
						break;
					case 3:
						walls = new Rect[] {
							horizontalWallRect(40, 15),
							rightWallRect(50, 7),
							rightWallRect(110, 15),
							horizontalWallRect(120, 7),
							horizontalWallRect(180, 21),
							rightWallRect(240, 21),
							floorRect()
						};
						offsetX = GameThread.scaleLevel == 0 ? 10 : 0;
						pickups = new Pickup[] {
							newPickup(2, 270, 20),
							newPickup(1, 180, 90),
							newFloorPickup(0, 450 - offsetX),
							newPickup(0, 10, 100),
							newFloorPickup(3, 225),
							newPickup(3, 440 - offsetX, 20),
							newPickup(4, 205, 210),
							newPickup(5, 440 - offsetX, 80)
						};
						break;
				}
				step += 10;
				break;
			case 90:
				timeLabel = SphereActivity.getStringRes(R.string.time) + " ";
				timeText = timeLabel + String.valueOf(Math.round(timeLeft/1000f));
				// The paint is centre-aligned, so this x is the text centre, measured once from
				// the load-time text plus a space; later timer texts stay centred on the same
				// point.
				textX = GameView.displayWidth - ((int)paint.measureText(timeText + " ") >> 1) - cellSize;
				textY = GameView.textSizePause + wallThickness;
				step += 5;
				break;
			case 95:
				// Bakes targets (tilt only) and walls into the background once so draw only blits
				// the result.
				cv = new Canvas(backBitmap);
				if(mode == MODE_TILT) {
					drawTargets(cv);
				}
				drawWalls(cv);
				step = 100;
				break;
		}
		return step;
	}
	
	/**
	 * Recycles every bitmap, frees every sound and nulls the paint with no null checks, so it
	 * needs a fully loaded game. Afterwards draw and update must not run.
	 */
	public final void unload() {
		sensorManager.unregisterListener(this);
		paint = null;
		matrix = null;
		backBitmap.recycle();
		backBitmap = null;
		ballBitmap.recycle();
		ballBitmap = null;
		wallHorizontalBitmap.recycle();
		wallHorizontalBitmap = null;
		wallVerticalBitmap.recycle();
		wallVerticalBitmap = null;
		wallCornerBitmap.recycle();
		wallCornerBitmap = null;
		targetBitmap.recycle();
		targetBitmap = null;
		int i = 0;
		// The bounds 4 and 6 match the lengths of the coin and ball frame id arrays.
		while(i < 4) {
			goldCoinFrames[i].recycle();
			goldCoinFrames[i] = null;
			silverCoinFrames[i].recycle();
			silverCoinFrames[i] = null;
			bronzeCoinFrames[i].recycle();
			bronzeCoinFrames[i] = null;
			++i;			
		}
		goldCoinFrames = null;
		silverCoinFrames = null;
		bronzeCoinFrames = null;
		i = 0;
		while(i < 6) {
			ballFrames[i].recycle();
			ballFrames[i] = null;
			ballFramesBlue[i].recycle();
			ballFramesBlue[i] = null;
			ballFramesGreen[i].recycle();
			ballFramesGreen[i] = null;
			++i;
		}
		ballFrames = null;
		ballFramesBlue = null;
		ballFramesGreen = null;
		// Music is stopped before release so a looping track ends first.
		if(sounds[SOUND_MUSIC].isPlaying()) {
			sounds[SOUND_MUSIC].stop();
		}
		for(i = 0; i < 4; ++i) {
			sounds[i].release();
			sounds[i] = null;
		}
		sounds = null;
		i = 0;
		int n = pickups.length;
		while(i < n) {
			pickups = null;
			++i;
		}
		timeLabel = null;
		timeText = null;
	}
}
