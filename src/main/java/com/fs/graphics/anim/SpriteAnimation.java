/*
 * Holds one texture per frame in a fixed-size array and draws the frame chosen by the base
 * animation's current-frame state through a single sprite that it owns. Frames are filled in by
 * index with addFrame, and each render call swaps the sprite's texture to the current frame while
 * keeping the sprite's width and height.
 */
package com.fs.graphics.anim;

import com.fs.graphics.Sprite;
import com.fs.graphics.Texture;

/**
 * An animation made up of textures that can be applied to a sprite
 * 
 */
public class SpriteAnimation extends BaseAnimation implements Cloneable {
	private Texture[] textures;
	private Sprite sprite = new Sprite();
	
	@Override
	public SpriteAnimation clone() {
		try {
			SpriteAnimation cloned = (SpriteAnimation)super.clone();
			// Object.clone copies field references, so the textures array is shared between clones
			// while each clone gets its own sprite.
			cloned.sprite = sprite.clone();
			return cloned;
		} catch (CloneNotSupportedException e) {
			return null; // can't happen
		}
	}
	
	/**
	 * Create a new sprite animation
	 * 
	 * @param numFrames	The number of frames in this animation
	 * @param duration	The animation duration
	 * @param looping True to make this animation loop
	 */
	public SpriteAnimation(int numFrames, float duration, boolean looping) {
		setNumFrames(numFrames);
		setDuration(duration);
		setLooping(looping);
		
		// The array length sets the valid frame indices to 0..numFrames-1, and addFrame outside
		// that range throws ArrayIndexOutOfBoundsException.
		textures = new Texture[numFrames];
	}

	/**
	 * Add a frame to the sprite animation
	 * 
	 * @param texture The texture of the frame to add
	 * @param num	The frame number to place the new frame - 0 based
	 */
	public void addFrame(Texture texture, int num) {
		textures[num] = texture;
		
		if (num == 0) {
			sprite.setTexture(texture);
			setTexture(num);
		}
		// When the animation is reversed, the last frame is also put on the sprite, just as frame
		// 0 is for forward play.
		if (isReverse() && num == getNumFrames()-1) {
			sprite.setTexture(texture);
			setTexture(num);
		}
	}
	
	/**
	 * Set the current texture
	 * 
	 * @param frame The frame to make current
	 */
	private void setTexture(int frame) {
		// Width and height are read before the texture swap and restored after it, so the size set
		// on the sprite survives the texture change.
		float w = sprite.getWidth();
		float h = sprite.getHeight();
		
		sprite.setTexture(textures[frame]);
		sprite.setWidth(w);
		sprite.setHeight(h);
	}
	
	public void render(float x, float y) {
		setTexture(getCurrFrame());
		
		sprite.render(x,y);
	}

	/**
	 * Get the sprite representing this animation
	 * 
	 * @return The sprite representing this animation
	 */
	public Sprite getSprite() {
		return sprite;
	}
}
