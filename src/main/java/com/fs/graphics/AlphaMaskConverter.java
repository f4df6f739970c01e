/*
 * Builds a white ARGB mask the size of the source image: every output pixel is RGB 255,255,255 and
 * takes its alpha from band 0 of the matching source pixel. For example, a band 0 value of 128
 * gives white at alpha 128 and 0 gives a fully transparent pixel.
 */
package com.fs.graphics;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class AlphaMaskConverter implements ImageFilter {

	/**
	 * @see ImageFilter#convert(BufferedImage)
	 */
	public BufferedImage convert(BufferedImage base) {
		
		WritableRaster baseRaster = base.getRaster();
		BufferedImage mask = new BufferedImage(base.getWidth(), base.getHeight(), BufferedImage.TYPE_INT_ARGB);
		WritableRaster maskRaster = mask.getRaster();
		int[] basePixel = new int[4];
		int[] maskPixel = new int[4];
		
		for(int x=0;x<base.getWidth();x++) {
			for(int y=0;y<base.getHeight();y++) {
				baseRaster.getPixel( x, y, basePixel );

				maskPixel[0] = 255;
				maskPixel[1] = 255;
				maskPixel[2] = 255;
				maskPixel[3] = basePixel[0];
				
				maskRaster.setPixel(x, y, maskPixel);				
			}
		}
	
		
		return mask;
	}

}
