package com.evvitix.demo.spheremare;

/**
 * The sphere objects for game play
 * 
 *
 */
final class Sphere extends Sprite {
	
	public Sphere(WaveGroup waveGroup) {
		this.waveGroup = waveGroup;
	}

	private WaveGroup waveGroup;
	
	int elapsed;
	public boolean active, stateSet;

	int state, topY;
	
	/**
	 * Sets the sphere position and size and activates it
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
		
		// topY is the spawn y shifted by the game height; a height of 480 and y of -40 give 440.
		topY = (int)(waveGroup.game.height + y);
		active = true;
		stateSet = false;
		elapsed = 0;
		state = SpherePlayer.startOffset;
		// running counts active spheres; each setPosition needs one deactivate, and calling it on
		// an already active sphere counts that sphere twice.
		waveGroup.running++;
	}
	
	/**
	 * Deactivates the sphere
	 */
	public final void deactivate() {
		active = false;
		waveGroup.running--;
	}
	
	/**
	 * Sets the sphere state
	 * 
	 * @param state
	 */
	public final void setState(int state) {
		stateSet = true;
		this.state = state;
	}
}
