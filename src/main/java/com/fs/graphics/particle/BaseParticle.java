/*
 * A particle with a position, a velocity and a brightness. advance leaves the position alone: it is
 * a hook that subclasses override to move by the velocity; they draw between preBatch and postBatch.
 */
package com.fs.graphics.particle;

public abstract class BaseParticle {
	/** The x position */
	private float x;
	
	/** The y position */
	private float y;
	
	/** The velocity along x, in units per second */
	private float dx;
	
	/** The velocity along y, in units per second */
	private float dy;
	
	/** The factor the particle's colours are scaled by */
	private float brightness = 1;
	
	/**
	 * Move the particle on; the base has nothing of its own to advance
	 * 
	 * @param delta The time passed, in seconds
	 */
	public void advance(float delta) {
	}
	
	/**
	 * Draw the particle; only between preBatch and postBatch
	 */
	public abstract void render();
	
	/**
	 * Set up GL for drawing a batch of particles
	 */
	public abstract void preBatch();
	
	/**
	 * Set up GL for drawing a batch of particles
	 * 
	 * @param target The target the batch is drawn for
	 */
	public abstract void preBatch(int target);
	
	/**
	 * Finish drawing a batch of particles
	 */
	public abstract void postBatch();
	
	/**
	 * Set the position
	 * 
	 * @param x The x position
	 * @param y The y position
	 */
	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Set the velocity
	 * 
	 * @param dx The velocity along x, in units per second
	 * @param dy The velocity along y, in units per second
	 */
	public void setVelocity(float dx, float dy) {
		this.dx = dx;
		this.dy = dy;
	}
	
	/**
	 * @return The x position
	 */
	public float getX() {
		return x;
	}
	
	/**
	 * @return The y position
	 */
	public float getY() {
		return y;
	}
	
	/**
	 * @return The velocity along x
	 */
	public float getDx() {
		return dx;
	}
	
	/**
	 * @return The velocity along y
	 */
	public float getDy() {
		return dy;
	}
	
	/**
	 * @return The factor the particle's colours are scaled by
	 */
	public float getBrightness() {
		return brightness;
	}
	
	/**
	 * @param brightness The factor the particle's colours are scaled by
	 */
	public void setBrightness(float brightness) {
		this.brightness = brightness;
	}
}
