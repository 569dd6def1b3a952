/*
 * Base for objects with a float top-left position and integer size; intersects treats touching
 * edges as overlap.
 */
package com.evvitix.demo.spheremare;

public abstract class Sprite {
    public float posX;
    public float posY;
    public int width;
    public int height;
    
    public boolean intersects(int xPos, int yPos, int width, int height) {
    	return (posX <= xPos + width && xPos <= posX + this.width && posY <= yPos + height && yPos <= posY + this.height);
    }
}
