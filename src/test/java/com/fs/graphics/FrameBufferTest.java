/*
 * Checks that drawing between FrameBuffer.begin and end lands in a texture, and that the sprite it
 * hands out draws that texture back on screen at the area's size.
 */
package com.fs.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.opengl.GL11;

public class FrameBufferTest {
	@BeforeClass
	public static void display() throws Exception {
		GLTestSupport.createDisplay();
	}
	
	@Test
	public void rendersToTexture() {
		FrameBuffer frameBuffer = new FrameBuffer();
		assertTrue(frameBuffer.begin(0, 0, 300, 100, false));
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glColor4f(0, 1, 0, 1);
		GL11.glRecti(10, 10, 60, 60);
		frameBuffer.end();
		
		Sprite sprite = frameBuffer.getSprite();
		// The 300x100 area is padded to the next powers of two, 512x128, while the sprite keeps
		// 300x100.
		assertEquals(512, sprite.getTexture().getTextureWidth());
		assertEquals(128, sprite.getTexture().getTextureHeight());
		assertEquals(300, sprite.getWidth(), 0);
		assertEquals(100, sprite.getHeight(), 0);
		
		// What was not drawn on is transparent, so the grey below shows through.
		GLTestSupport.clear(100);
		sprite.render(100, 200);
		// (130,230) is 30 across and 30 up from the sprite's corner at (100,200), so it falls
		// inside the square drawn from 10 to 60.
		assertArrayEquals(new int[] { 0, 255, 0 }, GLTestSupport.pixel(130, 230));
		assertArrayEquals(new int[] { 100, 100, 100 }, GLTestSupport.pixel(300, 250));
	}
}
