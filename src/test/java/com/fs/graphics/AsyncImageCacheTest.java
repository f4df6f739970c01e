/*
 * Checks that AsyncImageCache reads queued files on a background thread once startLoader runs.
 * Bytes and decoded images come back through takeBytes and takeImage, and each result can be taken
 * only once. Names never queued or not found give null. TextureCache.loadTexture uses an image
 * that was prefetched before its file was deleted.
 */
package com.fs.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AsyncImageCacheTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	
	@BeforeClass
	public static void display() throws Exception {
		GLTestSupport.createDisplay();
	}
	
	@Test
	public void prefetchesOnBackgroundThread() throws Exception {
		File data = dir.newFile("data.bin");
		// 40000 bytes cycling through all 256 byte values, so a short or reordered read fails the
		// array comparison.
		byte[] bytes = new byte[40000];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) i;
		}
		Files.write(data.toPath(), bytes);
		// The image is 3 wide and 5 high, so the height check below can't pass by reading the
		// width.
		String image = GLTestSupport.writePng(dir.newFile("image.png"), GLTestSupport.filled(3, 5, BufferedImage.TYPE_INT_RGB, Color.red));
		File forTexture = new File(GLTestSupport.writePng(dir.newFile("texture.png"), GLTestSupport.filled(4, 4, BufferedImage.TYPE_INT_RGB, Color.green)));
		String missing = new File(dir.getRoot(), "missing.png").getPath();
		
		AsyncImageCache.queueData(data.getPath());
		AsyncImageCache.queueImage(image);
		AsyncImageCache.queueImage(forTexture.getPath());
		AsyncImageCache.queueImage(missing);
		AsyncImageCache.startLoader();
		
		assertArrayEquals(bytes, AsyncImageCache.takeBytes(data.getPath()));
		// A second take gives null because the first take removed the entry.
		assertNull(AsyncImageCache.takeBytes(data.getPath()));
		assertEquals(5, AsyncImageCache.takeImage(image).getHeight());
		assertNull(AsyncImageCache.takeImage(image));
		assertNull(AsyncImageCache.takeImage("never/queued.png"));
		// The loader reads in queue order, so once the missing one has failed the texture's image
		// is held, and the file is no longer needed.
		assertNull(AsyncImageCache.takeImage(missing));
		forTexture.delete();
		TextureCache.loadTexture("prefetched", forTexture.getPath());
		assertEquals(Color.green, TextureCache.get("prefetched").getMeanColor());
	}
}
