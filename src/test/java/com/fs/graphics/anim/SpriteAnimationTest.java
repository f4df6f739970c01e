/*
 * Checks frame timing, looping, reverse play and cloning of a three-frame sprite animation by
 * drawing it on a test display and reading pixels back. Each frame is a 16 by 8 texture filled
 * red, green or blue, so one sampled pixel shows which frame is current.
 */
package com.fs.graphics.anim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.fs.graphics.GLTestSupport;
import com.fs.graphics.Texture;
import com.fs.graphics.TextureCache;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteAnimationTest {
	private static final int[] RED = { 255, 0, 0 };
	private static final int[] GREEN = { 0, 255, 0 };
	private static final int[] BLUE = { 0, 0, 255 };
	
	/**
	 * Shared by every test and filled once by loadFrames, after the display has been created.
	 */
	private static Texture[] frames = new Texture[3];
	
	@BeforeClass
	public static void loadFrames() throws Exception {
		GLTestSupport.createDisplay();
		Color[] colors = { Color.red, Color.green, Color.blue };
		for (int i = 0; i < 3; i++) {
			TextureCache.loadImage("anim" + i, GLTestSupport.filled(16, 8, BufferedImage.TYPE_INT_RGB, colors[i]));
			frames[i] = TextureCache.get("anim" + i);
		}
	}
	
	private SpriteAnimation animation(boolean looping, boolean reverse) {
		SpriteAnimation animation = new SpriteAnimation(3, 3, looping);
		animation.setReverse(reverse);
		for (int i = 0; i < 3; i++) {
			animation.addFrame(frames[i], i);
		}
		return animation;
	}
	
	/**
	 * Clears to black, draws at (100,100) and samples (108,104), which is inside the 16 by 8
	 * sprite, so the result is the current frame's colour.
	 */
	private int[] drawn(SpriteAnimation animation) {
		GLTestSupport.clear(0);
		animation.render(100, 100);
		return GLTestSupport.pixel(108, 104);
	}
	
	@Test
	public void playsFramesOverTime() {
		SpriteAnimation animation = animation(true, false);
		// The expectations imply one time unit per frame: 1.5 falls in frame 1, the clone's 2.5 in
		// frame 2, and the original's 3.5 wraps back to frame 0.
		animation.advance(1.5f);
		assertArrayEquals(GREEN, drawn(animation));
		// x 118 is past the sprite's right edge at 116, and y 110 is past its bottom at 108, so
		// both pixels stay black.
		assertArrayEquals(new int[] { 0, 0, 0 }, GLTestSupport.pixel(118, 104));
		assertArrayEquals(new int[] { 0, 0, 0 }, GLTestSupport.pixel(108, 110));
		assertEquals(16, animation.getSprite().getWidth(), 0);
		
		SpriteAnimation clone = animation.clone();
		clone.advance(1);
		assertArrayEquals(BLUE, drawn(clone));
		// Advancing the clone must leave the original on frame 1.
		assertSame(frames[1], animation.getSprite().getTexture());
		assertArrayEquals(GREEN, drawn(animation));
		
		animation.advance(2);
		assertArrayEquals(RED, drawn(animation));
	}
	
	@Test
	public void holdsLastFrameUnlessLooping() {
		SpriteAnimation animation = animation(false, false);
		animation.advance(3.5f);
		assertArrayEquals(BLUE, drawn(animation));
		// Without looping, a time far past the end still leaves the animation on frame 2.
		animation.advance(10);
		assertEquals(2, animation.getCurrFrame());
	}
	
	@Test
	public void reversedStartsOnLastFrame() {
		SpriteAnimation animation = animation(true, true);
		// Reversed play starts on the last frame, and 2.5 units later it reaches frame 0.
		assertSame(frames[2], animation.getSprite().getTexture());
		assertArrayEquals(BLUE, drawn(animation));
		animation.advance(1.5f);
		assertEquals(1, animation.getCurrFrame());
		animation.advance(1);
		assertArrayEquals(RED, drawn(animation));
	}
}
