/*
 * Draws a texture as one quad of a given size, with its lower-left corner at the point given and y
 * running up, as FrameBuffer.setOrthoProjection sets the view. Only the part of the texture that
 * the image fills is drawn, so the power-of-two padding never shows. Clones share the texture.
 */
package com.fs.graphics;

import org.lwjgl.opengl.GL11;

public class Sprite implements Cloneable {
	/** The texture drawn by this sprite */
	private Texture texture;
	
	/** The width the sprite is drawn at */
	private float width;
	
	/** The height the sprite is drawn at */
	private float height;
	
	/** The source blend factor */
	private int blendSrc = GL11.GL_SRC_ALPHA;
	
	/** The destination blend factor */
	private int blendDst = GL11.GL_ONE_MINUS_SRC_ALPHA;
	
	/**
	 * Create a sprite with no texture
	 */
	public Sprite() {
	}
	
	/**
	 * Create a sprite the size of the texture's image
	 * 
	 * @param texture The texture to draw
	 */
	public Sprite(Texture texture) {
		setTexture(texture);
	}
	
	@Override
	public Sprite clone() {
		try {
			return (Sprite) super.clone();
		} catch (CloneNotSupportedException e) {
			return null; // can't happen
		}
	}
	
	/**
	 * Set the texture and size the sprite to the texture's image
	 * 
	 * @param texture The texture to draw
	 */
	public void setTexture(Texture texture) {
		this.texture = texture;
		width = texture.getImageWidth();
		height = texture.getImageHeight();
	}
	
	/**
	 * @return The texture drawn by this sprite
	 */
	public Texture getTexture() {
		return texture;
	}
	
	/**
	 * @return The width the sprite is drawn at
	 */
	public float getWidth() {
		return width;
	}
	
	/**
	 * @return The height the sprite is drawn at
	 */
	public float getHeight() {
		return height;
	}
	
	/**
	 * @param width The width to draw the sprite at
	 */
	public void setWidth(float width) {
		this.width = width;
	}
	
	/**
	 * @param height The height to draw the sprite at
	 */
	public void setHeight(float height) {
		this.height = height;
	}
	
	/**
	 * Set the size the sprite is drawn at
	 * 
	 * @param width The width to draw the sprite at
	 * @param height The height to draw the sprite at
	 */
	public void setSize(float width, float height) {
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Set the blend function the sprite is drawn with
	 * 
	 * @param src The source blend factor
	 * @param dst The destination blend factor
	 */
	public void setBlendFunc(int src, int dst) {
		blendSrc = src;
		blendDst = dst;
	}
	
	/**
	 * Draw the sprite
	 * 
	 * @param x The x position of the lower-left corner
	 * @param y The y position of the lower-left corner
	 */
	public void render(float x, float y) {
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(blendSrc, blendDst);
		GL11.glColor4f(1, 1, 1, 1);
		texture.bind();
		
		float tw = texture.getWidth();
		float th = texture.getHeight();
		GL11.glBegin(GL11.GL_QUADS);
		GL11.glTexCoord2f(0, 0);
		GL11.glVertex2f(x, y);
		GL11.glTexCoord2f(0, th);
		GL11.glVertex2f(x, y + height);
		GL11.glTexCoord2f(tw, th);
		GL11.glVertex2f(x + width, y + height);
		GL11.glTexCoord2f(tw, 0);
		GL11.glVertex2f(x + width, y);
		GL11.glEnd();
	}
}
