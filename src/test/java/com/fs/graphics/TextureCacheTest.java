/*
 * Checks TextureCache and TextureLoader against the shared GL context. It covers image and padded
 * sizes, colour statistics, which loads get mipmaps, placeholders handed out while the cache is
 * enabled, reloading of dirty textures, removal and clearing, and filters applied to later loads.
 * Each test writes PNGs into a temporary folder and reads texels back through GLTestSupport.
 */
package com.fs.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lwjgl.opengl.GL11;

public class TextureCacheTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	
	@BeforeClass
	public static void display() throws Exception {
		GLTestSupport.createDisplay();
	}
	
	/**
	 * Writes a one-colour image under the given name and returns its path. Writing the same name
	 * again replaces the file, which the reload checks rely on.
	 */
	private String png(String name, int width, int height, int type, Color color) throws IOException {
		return GLTestSupport.writePng(new File(dir.getRoot(), name), GLTestSupport.filled(width, height, type, color));
	}
	
	/**
	 * bind loads a deferred texture first, so this reads the min filter of the texture as it will
	 * be drawn.
	 */
	private int minFilter(String ref) {
		TextureCache.get(ref).bind();
		return GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER);
	}
	
	@Test
	public void loadsTextureWithSizesAndColours() throws IOException {
		// 100 transparent columns, 150 of (200,100,40) and 50 of (40,20,200): 30000 against 10000
		// counted pixels.
		BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB);
		for (int x = 100; x < 300; x++) {
			for (int y = 0; y < 200; y++) {
				image.setRGB(x, y, (x < 250 ? new Color(200, 100, 40) : new Color(40, 20, 200)).getRGB());
			}
		}
		TextureCache.loadTexture("alpha", GLTestSupport.writePng(dir.newFile("alpha.png"), image));
		Texture texture = TextureCache.get("alpha");
		assertTrue(texture.getTextureId() > 0);
		assertEquals(300, texture.getImageWidth());
		// 300x200 pads to 512x256, so getWidth gives the filled share, 300/512.
		assertEquals(512, texture.getTextureWidth());
		assertEquals(256, texture.getTextureHeight());
		assertEquals(300 / 512f, texture.getWidth(), 1e-6);
		// Only the 40000 opaque pixels count. Red is (30000*200 + 10000*40) / 40000 = 160, and
		// blue is (30000*40 + 10000*200) / 40000 = 80. For the median, blue's brightest 20000
		// pixels are 10000 at 200 and 10000 at 40, which gives 120. For the percentile, half the
		// pixels reach 200 in red but only 40 in blue.
		assertEquals(new Color(160, 80, 80), texture.getMeanColor());
		assertEquals(new Color(200, 100, 120), texture.getMedianColor());
		assertEquals(new Color(200, 100, 40), texture.getPercentileColor());
		// Texel (0,0) lies in the transparent columns, and its zero alpha reaches the texture.
		assertArrayEquals(new int[] { 0, 0, 0, 0 }, GLTestSupport.texel(texture, 0, 0));
		assertArrayEquals(new int[] { 40, 20, 200, 255 }, GLTestSupport.texel(texture, 299, 199));
		
		// There is no alpha channel, so all 60000 pixels count, half black and half (100,200,50).
		// The mean is half that colour, the brightest half is the colour itself, and with exactly
		// half the pixels lit the percentile comes out black.
		BufferedImage opaque = GLTestSupport.filled(300, 200, BufferedImage.TYPE_INT_RGB, new Color(100, 200, 50));
		for (int x = 0; x < 150; x++) {
			for (int y = 0; y < 200; y++) {
				opaque.setRGB(x, y, Color.black.getRGB());
			}
		}
		TextureCache.loadTexture("opaque", GLTestSupport.writePng(dir.newFile("opaque.png"), opaque));
		texture = TextureCache.get("opaque");
		assertEquals(512, texture.getTextureWidth());
		assertEquals(new Color(50, 100, 25), texture.getMeanColor());
		assertEquals(new Color(100, 200, 50), texture.getMedianColor());
		assertEquals(new Color(0, 0, 0), texture.getPercentileColor());
		assertArrayEquals(new int[] { 100, 200, 50, 255 }, GLTestSupport.texel(texture, 299, 0));
		
		// 16 bits a sample, with alpha: samples of 65535 stay out of the 256-slot histograms.
		ColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_USHORT);
		BufferedImage deep = new BufferedImage(model, model.createCompatibleWritableRaster(4, 4), false, null);
		for (int x = 0; x < 4; x++) {
			for (int y = 0; y < 4; y++) {
				deep.setRGB(x, y, Color.white.getRGB());
			}
		}
		TextureCache.loadTexture("deep", GLTestSupport.writePng(dir.newFile("deep.png"), deep));
		assertArrayEquals(new int[] { 255, 255, 255, 255 }, GLTestSupport.texel(TextureCache.get("deep"), 3, 3));
		
		// A missing file must make loadTexture throw IOException; reaching fail() means it
		// returned instead.
		try {
			TextureCache.loadTexture("missing", new File(dir.getRoot(), "missing.png").getPath());
			fail();
		} catch (IOException expected) {
		}
	}
	
	@Test
	public void choosesMipmapsBySizeAndName() throws IOException {
		// 1024x512 gets GL_LINEAR_MIPMAP_LINEAR, while 2048x1024 and the listed name stay at
		// GL_LINEAR.
		TextureCache.loadTexture("mip", png("mip.png", 1024, 512, BufferedImage.TYPE_INT_RGB, Color.gray));
		TextureCache.loadTexture("large", png("large.png", 2048, 1024, BufferedImage.TYPE_INT_RGB, Color.gray));
		String named = new File(dir.getRoot(), "named.png").getPath();
		// The entry is the same path string the load is given, and it is added before that load.
		TextureLoader.noMipmapNames.add(named);
		TextureCache.loadTexture("named", png("named.png", 64, 64, BufferedImage.TYPE_INT_RGB, Color.gray));
		assertEquals(GL11.GL_LINEAR_MIPMAP_LINEAR, minFilter("mip"));
		assertEquals(GL11.GL_LINEAR, minFilter("large"));
		assertEquals(GL11.GL_LINEAR, minFilter("named"));
	}
	
	@Test
	public void defersLoadsAndReloadsDirtyTextures() throws IOException {
		String red = png("red.png", 8, 8, BufferedImage.TYPE_INT_RGB, Color.red);
		// Only these two loads run with the cache enabled; the finally turns it off again even if
		// a load throws.
		TextureCache.setEnabled(true);
		try {
			TextureCache.loadTexture("deferred", red);
			TextureCache.loadTexture("reloaded", png("reloaded.png", 8, 8, BufferedImage.TYPE_INT_RGB, Color.green));
		} finally {
			TextureCache.setEnabled(false);
		}
		Texture deferred = TextureCache.get("deferred");
		// A placeholder has id -1 until bind loads it through the cache's loader.
		assertEquals(-1, deferred.getTextureId());
		deferred.bind();
		assertNotEquals(-1, deferred.getTextureId());
		assertArrayEquals(new int[] { 255, 0, 0, 255 }, GLTestSupport.texel(deferred, 0, 0));
		// A placeholder reloaded once the cache is off is loaded into itself.
		Texture reloaded = TextureCache.get("reloaded");
		TextureCache.getLoader().reload(reloaded);
		assertNotEquals(-1, reloaded.getTextureId());
		assertEquals(Color.green, reloaded.getMeanColor());
		
		TextureCache.loadTexture("dirty", png("dirty.png", 8, 8, BufferedImage.TYPE_INT_RGB, Color.red));
		TextureCache.loadTexture("clean", png("clean.png", 8, 8, BufferedImage.TYPE_INT_RGB, Color.red));
		// Both files now hold blue, but only the texture marked dirty is reloaded, so clean still
		// reads red.
		png("dirty.png", 8, 8, BufferedImage.TYPE_INT_RGB, Color.blue);
		png("clean.png", 8, 8, BufferedImage.TYPE_INT_RGB, Color.blue);
		Texture dirty = TextureCache.get("dirty");
		dirty.setDirty(true);
		TextureCache.reloadDirty();
		assertFalse(dirty.isDirty());
		assertArrayEquals(new int[] { 0, 0, 255, 255 }, GLTestSupport.texel(dirty, 0, 0));
		assertEquals(Color.blue, dirty.getMeanColor());
		assertArrayEquals(new int[] { 255, 0, 0, 255 }, GLTestSupport.texel(TextureCache.get("clean"), 0, 0));
		
		TextureCache.loadImage("image", GLTestSupport.filled(4, 4, BufferedImage.TYPE_INT_RGB, Color.green));
		// loadImage puts the same Texture object in both the static map and the loader's cache,
		// and remove and clear2 empty both.
		assertSame(TextureCache.get("image"), TextureCache.getLoader().getTextureCache().get("image"));
		TextureCache.remove("image");
		assertFalse(TextureCache.getTextures().containsKey("image"));
		assertFalse(TextureCache.getLoader().getTextureCache().containsKey("image"));
		TextureCache.clear2();
		assertTrue(TextureCache.getTextures().isEmpty());
		assertTrue(TextureCache.getLoader().getTextureCache().isEmpty());
	}
	
	@Test
	public void appliesFilterToLaterLoads() throws IOException {
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		int[] levels = { 32, 64, 128, 255 };
		for (int x = 0; x < 4; x++) {
			for (int y = 0; y < 4; y++) {
				image.setRGB(x, y, new Color(levels[x], 10, 20).getRGB());
			}
		}
		// The filter holds for every load until it is reset with null; the finally resets it even
		// if the load throws.
		TextureCache.applyFilter(new AlphaMaskConverter());
		try {
			TextureCache.loadTexture("masked", GLTestSupport.writePng(dir.newFile("masked.png"), image));
		} finally {
			TextureCache.applyFilter(null);
		}
		TextureCache.loadTexture("plain", GLTestSupport.writePng(dir.newFile("plain.png"), image));
		for (int x = 0; x < 4; x++) {
			// Masked texels are white, with alpha equal to the column's red level: 32, 64, 128,
			// 255.
			assertArrayEquals(new int[] { 255, 255, 255, levels[x] }, GLTestSupport.texel(TextureCache.get("masked"), x, 0));
		}
		// Loaded after the reset, the same image keeps its colour and full alpha.
		assertArrayEquals(new int[] { 128, 10, 20, 255 }, GLTestSupport.texel(TextureCache.get("plain"), 2, 0));
	}
}
