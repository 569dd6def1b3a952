/*
 * Holds one projectile's position, size and flags for its Cannon: setPosition activates it and
 * raises the cannon's running count, deactivate lowers it, and Cannon's update and draw read its
 * fields every frame.
 */
package com.evvitix.demo.spheremare;

/**
 * The shot objects for game play
 * 
 *
 */
final class Shot extends Sprite {
	
	public Shot(Cannon cannon) {
		this.cannon = cannon;
	}

	private Cannon cannon;
	
	/**
	 * Milliseconds a block shot has waited; setPosition resets it to 0.
	 */
	int elapsed;
	public boolean active, stateSet;

	/**
	 * state is the line a block shot stops past; topY stays fixed as the lower edge of its drawn
	 * band.
	 */
	int state, topY;
	
	/**
	 * Sets the shot position and size and activates it
	 * 
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	public final void setPosition(float x, float y, int width, int height) {
		posX = x;
		posY = y;
		this.width = width;
		this.height = height;
		
		// topY is the spawn y shifted by the player's height; a height of 48 and y of 400 give 448.
		topY = (int)(cannon.player.height + y);
		active = true;
		stateSet = false;
		elapsed = 0;
		state = SpherePlayer.startOffset;
		// running counts active shots; each setPosition needs one deactivate, and calling it on
		// an already active shot counts that shot twice.
		cannon.running++;
	}
	
	/**
	 * Deactivates the shot
	 */
	public final void deactivate() {
		active = false;
		cannon.running--;
	}
	
	/**
	 * Sets the shot state
	 * 
	 * @param state
	 */
	public final void setState(int state) {
		stateSet = true;
		this.state = state;
	}
}
