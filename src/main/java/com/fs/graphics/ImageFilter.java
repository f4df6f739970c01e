/*
 * A conversion applied to each image that TextureLoader loads, before it is uploaded.
 */
package com.fs.graphics;

import java.awt.image.BufferedImage;

public interface ImageFilter {

	/**
	 * Convert an image
	 * 
	 * @param image The image to convert
	 * @return The converted image
	 */
	BufferedImage convert(BufferedImage image);
}
