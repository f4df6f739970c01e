/*
 * One OpenGL texture: its GL target and id, the name it was loaded from and the ref it is cached
 * under, the image's size in pixels next to the padded power-of-two size of the texture, and the
 * colour statistics TextureLoader worked out while loading it. A deferred texture is a placeholder
 * handed out while TextureCache is enabled; bind loads it through the cache's loader first.
 */
package com.fs.graphics;

import static org.lwjgl.opengl.GL11.GL_LINEAR;
import static org.lwjgl.opengl.GL11.GL_RGBA;

import java.awt.Color;
import java.io.IOException;

import org.lwjgl.opengl.GL11;

public class Texture {
	/** The GL target this texture is bound to */
	private int target;
	
	/** The GL texture id, or -1 for a placeholder that has none yet */
	private int textureId;
	
	/** The resource the texture was loaded from, if any */
	private String resourceName;
	
	/** The ref the texture is cached under in TextureCache */
	private String key;
	
	/** True if TextureCache.reloadDirty should reload this texture */
	private boolean dirty = false;
	
	/** True if the image still has to be loaded before the texture is bound */
	private boolean deferred = false;
	
	/** The width of the image in pixels */
	private int width;
	
	/** The height of the image in pixels */
	private int height;
	
	/** The padded power-of-two width of the texture */
	private int textureWidth;
	
	/** The padded power-of-two height of the texture */
	private int textureHeight;
	
	/** The mean colour of the image's counted pixels */
	private Color meanColor;
	
	/** The mean of the brightest half of the image's counted pixels */
	private Color medianColor;
	
	/** The per-channel intensity reached by half of the image's counted pixels */
	private Color percentileColor;
	
	/**
	 * Create a new texture
	 * 
	 * @param target The GL target of the texture
	 * @param textureId The GL texture id
	 */
	public Texture(int target, int textureId) {
		this.target = target;
		this.textureId = textureId;
	}
	
	/**
	 * Create a new texture loaded from a resource
	 * 
	 * @param target The GL target of the texture
	 * @param textureId The GL texture id
	 * @param resourceName The resource the texture is loaded from
	 */
	public Texture(int target, int textureId, String resourceName) {
		this(target, textureId);
		this.resourceName = resourceName;
	}
	
	/**
	 * Bind a GL texture
	 * 
	 * @param target The GL target to bind to
	 * @param id The GL texture id
	 */
	public static void bindTexture(int target, int id) {
		GL11.glBindTexture(target, id);
	}
	
	/**
	 * Bind this texture so that following parameter and upload calls apply to it
	 */
	public void prepare() {
		bindTexture(target, textureId);
	}
	
	/**
	 * Bind this texture for drawing, loading it first if it is deferred; the loader gives a
	 * placeholder without a GL id its id.
	 */
	public void bind() {
		if (deferred) {
			deferred = false;
			try {
				TextureCache.getLoader().uploadTexture(this, resourceName, target, GL_RGBA, GL_LINEAR, GL_LINEAR, false);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		prepare();
	}
	
	/**
	 * @return The GL texture id
	 */
	public int getTextureId() {
		return textureId;
	}
	
	/**
	 * @param textureId The GL texture id
	 */
	public void setTextureId(int textureId) {
		this.textureId = textureId;
	}
	
	/**
	 * @return The ref the texture is cached under
	 */
	public String getKey() {
		return key;
	}
	
	/**
	 * @param key The ref the texture is cached under
	 */
	public void setKey(String key) {
		this.key = key;
	}
	
	/**
	 * @return The resource the texture was loaded from
	 */
	public String getResourceName() {
		return resourceName;
	}
	
	/**
	 * @param resourceName The resource the texture is loaded from
	 */
	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}
	
	/**
	 * @return True if the texture should be reloaded
	 */
	public boolean isDirty() {
		return dirty;
	}
	
	/**
	 * @param dirty True if the texture should be reloaded
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	
	/**
	 * @param deferred True if the image must be loaded at the next bind
	 */
	public void setDeferred(boolean deferred) {
		this.deferred = deferred;
	}
	
	/**
	 * @param width The width of the image in pixels
	 */
	public void setWidth(int width) {
		this.width = width;
	}
	
	/**
	 * @param height The height of the image in pixels
	 */
	public void setHeight(int height) {
		this.height = height;
	}
	
	/**
	 * @param textureWidth The padded width of the texture
	 */
	public void setTextureWidth(int textureWidth) {
		this.textureWidth = textureWidth;
	}
	
	/**
	 * @param textureHeight The padded height of the texture
	 */
	public void setTextureHeight(int textureHeight) {
		this.textureHeight = textureHeight;
	}
	
	/**
	 * @return The padded width of the texture
	 */
	public int getTextureWidth() {
		return textureWidth;
	}
	
	/**
	 * @return The padded height of the texture
	 */
	public int getTextureHeight() {
		return textureHeight;
	}
	
	/**
	 * @return The share of the texture's width that the image fills, for example 300 / 512
	 */
	public float getWidth() {
		return (float) width / textureWidth;
	}
	
	/**
	 * @return The share of the texture's height that the image fills
	 */
	public float getHeight() {
		return (float) height / textureHeight;
	}
	
	/**
	 * @return The width of the image in pixels
	 */
	public int getImageWidth() {
		return width;
	}
	
	/**
	 * @return The height of the image in pixels
	 */
	public int getImageHeight() {
		return height;
	}
	
	/**
	 * @return The mean colour of the image
	 */
	public Color getMeanColor() {
		return meanColor;
	}
	
	/**
	 * @param meanColor The mean colour of the image
	 */
	public void setMeanColor(Color meanColor) {
		this.meanColor = meanColor;
	}
	
	/**
	 * @return The mean of the brightest half of the image
	 */
	public Color getMedianColor() {
		return medianColor;
	}
	
	/**
	 * @param medianColor The mean of the brightest half of the image
	 */
	public void setMedianColor(Color medianColor) {
		this.medianColor = medianColor;
	}
	
	/**
	 * @return The per-channel intensity reached by half of the image
	 */
	public Color getPercentileColor() {
		return percentileColor;
	}
	
	/**
	 * @param percentileColor The per-channel intensity reached by half of the image
	 */
	public void setPercentileColor(Color percentileColor) {
		this.percentileColor = percentileColor;
	}
}
