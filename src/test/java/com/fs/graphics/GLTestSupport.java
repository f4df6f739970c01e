/*
 * Test helper: one 640x480 Display for the whole test run with a 2D projection in pixels, and
 * reading back what GL drew or holds.
 */
package com.fs.graphics;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

public class GLTestSupport {
	/** True once the display exists */
	private static boolean created = false;
	
	/**
	 * Create the display, once per JVM; its GL context is current on the calling thread
	 */
	public static void createDisplay() throws Exception {
		if (!created) {
			Display.setDisplayMode(new DisplayMode(640, 480));
			Display.create();
			FrameBuffer.setOrthoProjection(0, 0, 640, 480, 1000);
			created = true;
		}
	}
	
	/**
	 * Clear the screen to a grey level
	 */
	public static void clear(int grey) {
		GL11.glClearColor(grey / 255f, grey / 255f, grey / 255f, 1);
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
	}
	
	/**
	 * @return The red, green and blue of a screen pixel
	 */
	public static int[] pixel(int x, int y) {
		ByteBuffer buf = BufferUtils.createByteBuffer(4);
		GL11.glReadPixels(x, y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
		return new int[] { buf.get(0) & 255, buf.get(1) & 255, buf.get(2) & 255 };
	}
	
	/**
	 * @return The red, green, blue and alpha of a texel of level 0, row 0 being the bottom row
	 */
	public static int[] texel(Texture texture, int x, int y) {
		texture.bind();
		ByteBuffer buf = BufferUtils.createByteBuffer(texture.getTextureWidth() * texture.getTextureHeight() * 4);
		GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
		int off = (y * texture.getTextureWidth() + x) * 4;
		return new int[] { buf.get(off) & 255, buf.get(off + 1) & 255, buf.get(off + 2) & 255, buf.get(off + 3) & 255 };
	}
	
	/**
	 * @return An image of one colour
	 */
	public static BufferedImage filled(int width, int height, int type, Color color) {
		BufferedImage image = new BufferedImage(width, height, type);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		return image;
	}
	
	/**
	 * Write an image as a PNG file
	 * 
	 * @return The file's path
	 */
	public static String writePng(File file, BufferedImage image) throws IOException {
		ImageIO.write(image, "png", file);
		return file.getPath();
	}
}
