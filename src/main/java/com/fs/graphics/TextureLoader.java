/*
 * Turns image resources or in-memory images into OpenGL 2D textures and caches each Texture by
 * name, so repeated requests return the same object. When TextureCache is enabled, getTexture,
 * loadIntoTexture and reload only mark textures as deferred and return. Otherwise uploadTexture or
 * createTexture decodes the image, preferring one already fetched by AsyncImageCache, and applies
 * the optional filter. It then copies the pixels through toGlBuffer into a power-of-two buffer,
 * uploads it, and frees it with destroyBuffer. toGlBuffer leaves its colour statistics in instance
 * fields that the caller copies onto the texture straight afterwards, so one loader must not run
 * two loads at once.
 */
package com.fs.graphics;

import static org.lwjgl.opengl.GL11.GL_LINEAR;
import static org.lwjgl.opengl.GL11.GL_RGB;
import static org.lwjgl.opengl.GL11.GL_RGBA;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE;

import com.fs.util.ResourceManager;

import de.matthiasmann.twl.utils.PNGDecoder;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

import jdk.internal.ref.Cleaner;
import sun.nio.ch.DirectBuffer;

/**
 * Standard application level texture loader. Uses an off the shelf PNGDecoder
 *
 * @see de.matthiasmann.twl.utils.PNGDecoder 
 */
public class TextureLoader
{
	/** The table of textures that have been loaded in this loader */
	private HashMap textureCache = new HashMap();
	
	/** The colour model including alpha for the GL image */
	private ColorModel rgbaColorModel;
	
	/** The colour model for the GL image */
	private ColorModel rgbColorModel;

	/** Buffer that receives newly generated texture IDs */
	private IntBuffer textureIdBuffer = BufferUtils.createIntBuffer(1);
	
	/** The log instance to write to */
	private static Logger log = Logger.getLogger(TextureLoader.class);
	
	/** The filter applied to loaded images, if any */
	ImageFilter filter;
	
	/**
	 * Running total across all loaders of the bytes handed to GL; it only feeds the debug log, and
	 * mipmapped uploads add an extra third.
	 */
	private static long bytesLoaded = 0;
	
	/** Resource names that are never mipmapped, whatever their size */
	public static Set<String> noMipmapNames = new LinkedHashSet<String>();
	
	/**
	 * Set from the source image before the filter runs; uploadTexture derives the mipmap choice
	 * and the GL upload size from these two fields.
	 */
	private int imageWidth;
	
	private int imageHeight;
	
	/**
	 * This field, meanColor and medianColor hold the results of the last toGlBuffer call; they are
	 * reset to white at its start and stay white when no pixel was counted.
	 */
	private Color percentileColor = Color.white;
	
	private Color meanColor = Color.white;
	
	private Color medianColor = Color.white;
	
	/** Shared buffer reused for 2048x2048 images without alpha */
	private static ByteBuffer largeBuffer = null;
	
	private Logger logger = Logger.getLogger(getClass());
	
	/**
	 * Create a new texture loader
	 */
	public TextureLoader() {
		// Four 8-bit sRGB byte components with non-premultiplied alpha.
		rgbaColorModel = new ComponentColorModel(
				ColorSpace.getInstance(ColorSpace.CS_sRGB), 
				new int[] {8,8,8,8},
				true, 
				false,
				ComponentColorModel.TRANSLUCENT, 
				DataBuffer.TYPE_BYTE);
				
		// Three 8-bit sRGB byte components and no alpha; the fourth size entry is 0.
		rgbColorModel = new ComponentColorModel(
				ColorSpace.getInstance(ColorSpace.CS_sRGB), 
				new int[] {8,8,8,0},
				false, 
				false,
				ComponentColorModel.OPAQUE, 
				DataBuffer.TYPE_BYTE);
	
	}
	
	/**
	 * Load a specified resource to a texture ID associated with a reference.
	 * 
	 * @param ref The reference that will be used to identify this texture
	 * @param resourceName The location of the resource to load
	 * @throws IOException Indicates a failure to access the resource
	 */
	public void loadTexture(String ref, String resourceName) throws IOException {
		logger.debug("Loading [" + resourceName +"] as texture with id ["+ref+"]");
		Texture texture = getTexture(resourceName);
		// getTexture has already cached the texture under resourceName; here it is also keyed and
		// registered in TextureCache under ref.
		texture.setKey(ref);
		TextureCache.put(ref, texture);
	}
	
	/**
	 * Load a specified image to a texture ID associated with a reference.
	 * 
	 * @param ref The reference that will be used to identify this texture
	 * @param image The image to load
	 * @throws IOException Indicates a failure to access the image
	 */
	public void loadTexture(String ref, BufferedImage image) throws IOException {
		logger.debug("Loading image as ["+ref+"]");
		Texture texture = getTexture(ref, image);
		texture.setKey(ref);
		TextureCache.put(ref, texture);
	}
	/**
	 * Create a new texture ID
	 * 
	 * @return A new texture ID
	 */
	private int generateTextureId() {
		// glGenTextures fills the single slot; reading index 0 with an absolute get means the
		// buffer never needs rewinding between calls.
		GL11.glGenTextures(textureIdBuffer);
		return textureIdBuffer.get(0);
	}
	
	/**
	 * Acquire a texture instance from the given location
	 * 
	 * @param resourceName The location to load the texture from
	 * @return The texture loaded
	 * @throws IOException Indicates a failure to access the resource
	 */
	public Texture getTexture(String resourceName) throws IOException {
		// A cache hit returns the same instance, even if it is still a deferred placeholder.
		Texture tex = (Texture) textureCache.get(resourceName);
		
		if (tex != null) {
			return tex;
		}

		// No GL call happens on this path; the cached placeholder has id -1, which uploadTexture
		// later treats as needing a fresh GL id.
		if (TextureCache.isEnabled()) {
			tex = new Texture(GL_TEXTURE_2D, -1, resourceName);
			tex.setDeferred(true);
			textureCache.put(resourceName, tex);
			return tex;
		}
		
		// update is false, so glTexImage2D allocates new storage with an RGBA internal format and
		// linear filtering.
		Texture texture = uploadTexture(null, resourceName, GL_TEXTURE_2D, GL_RGBA,GL_LINEAR,GL_LINEAR, false);
		
		textureCache.put(resourceName, texture);
		return texture;
	}
	
	/**
	 * Acquire a texture instance from the given buffered image
	 * 
	 * @param cacheName The name the texture is cached under
	 * @param image The image to load the texture from
	 * @return The texture loaded
	 * @throws IOException Indicates a failure to access the image
	 */
	public Texture getTexture(String cacheName, BufferedImage image) throws IOException {
		Texture tex = (Texture) textureCache.get(cacheName);
		
		if (tex != null) {
			return tex;
		}
		
		// The placeholder only records cacheName; the image argument is not stored on it.
		if (TextureCache.isEnabled()) {
			tex = new Texture(GL_TEXTURE_2D, -1, cacheName);
			tex.setDeferred(true);
			textureCache.put(cacheName, tex);
			return tex;
		}
		
		Texture texture = createTexture(image, GL_TEXTURE_2D,GL_RGBA,GL_LINEAR,GL_LINEAR);
		
		textureCache.put(cacheName, texture);
		return texture;
	}
	
	public void loadIntoTexture(Texture target, String resourceName) throws IOException {
		if (TextureCache.isEnabled()) {
			target.setDeferred(true);
			target.setResourceName(resourceName);
			return;
		}
		logger.debug(String.format("Loading image %s into existing tex id %d", resourceName, target.getTextureId()));
		// update is true here, but uploadTexture forces a full glTexImage2D whenever it chooses
		// mipmaps.
		uploadTexture(target, resourceName, GL_TEXTURE_2D, GL_RGBA,GL_LINEAR,GL_LINEAR, true);
		textureCache.put(resourceName, target);
	}
	
	public void reload(Texture texture) throws IOException {
		if (TextureCache.isEnabled()) {
			texture.setDeferred(true);
			return;
		}
		String resourceName = texture.getResourceName();
		if (resourceName == null) {
			throw new RuntimeException("Can't reload texture - was not loaded using a resourceName");
		}
		// Goes through loadIntoTexture, so a reload rechecks TextureCache and recaches the texture
		// under its resource name.
		loadIntoTexture(texture, resourceName);
		
	}
	
	/**
	 * Builds a new GL texture from an in-memory image, with caller-chosen format and filters. The
	 * filter runs before sizing, so the texture dimensions are those of the filtered image.
	 * Example: a 300x200 image with alpha gets a 512x256 texture and a 512*256*4 = 524,288 byte
	 * buffer.
	 */
	public Texture createTexture(BufferedImage image, int target,int dstPixelFormat,int minFilter,int magFilter) throws IOException
	{
		int srcPixelFormat = 0;
		if (filter != null) {
			image = filter.convert(image);
		}
		int textureID = generateTextureId();

		Texture texture = new Texture(target,textureID); 
 
		// bind this texture 
		Texture.bindTexture(target,textureID);

		texture.setWidth(image.getWidth());
		texture.setHeight(image.getHeight());
		
		// Source format follows the possibly filtered image, matching the 3 or 4 bytes per pixel
		// that toGlBuffer writes.
		if (image.getColorModel().hasAlpha()) { 
			srcPixelFormat = GL_RGBA; 
		} else { 
			srcPixelFormat = GL_RGB;
		} 

		// convert that image into a byte buffer of texture data 
		ByteBuffer buffer = toGlBuffer(image, texture); 

		texture.setMeanColor(meanColor);
		texture.setMedianColor(medianColor);
		texture.setPercentileColor(percentileColor);
		
		// Filters are only set when the target is GL_TEXTURE_2D.
		if (target == GL_TEXTURE_2D) { 
			GL11.glTexParameteri(target, GL11.GL_TEXTURE_MIN_FILTER, minFilter); 
			GL11.glTexParameteri(target, GL11.GL_TEXTURE_MAG_FILTER, magFilter);
		} 
		 
		// produce a texture from the byte buffer 
		 
		GL11.glTexImage2D(target, 0, dstPixelFormat, 
						  nextPowerOfTwo(image.getWidth()), 
						  nextPowerOfTwo(image.getHeight()), 
						  0, srcPixelFormat,GL_UNSIGNED_BYTE, buffer);

		bytesLoaded += buffer.capacity();
		logger.debug(String.format("Loaded %.2f MB of texture data so far", (float) bytesLoaded / 1024f / 1024f));
		
		// glTexImage2D copies client memory before it returns, so the direct buffer can be
		// released at once.
		destroyBuffer(buffer, texture.getKey());
		
		return texture;
	}
	
	/**
	 * Create a new texture, or load into an existing one
	 * 
	 * @param texture The texture to load into, or null to create one
	 * @param resourceName The location of the resource to load
	 * @param target The GL target to load the texture against
	 * @param dstPixelFormat The pixel format of the screen
	 * @param minFilter The minimising filter
	 * @param magFilter The magnification filter
	 * @param update True to replace the existing image data of the texture
	 * @return The loaded or reused texture
	 * @throws IOException Indicates a failure to access the resource
	 */
	public Texture uploadTexture(Texture texture, String resourceName, int target, int dstPixelFormat,int minFilter,int magFilter,boolean update) throws IOException
	{
		int srcPixelFormat = 0;
		
		// Null gets a new Texture object with a new GL id. A deferred placeholder with id -1 keeps
		// its object and gets a new GL id, whose storage only glTexImage2D can allocate.
		if (texture == null) {
			int textureID = generateTextureId();
			texture = new Texture(target,textureID,resourceName); 
		} else if (texture.getTextureId() == -1) {
			texture.setTextureId(generateTextureId());
			update = false;
		}
		texture.setResourceName(resourceName);
 
		texture.prepare();
		
		boolean useMipmaps = false;
		
		ByteBuffer buffer = null;

		if (buffer == null) {
			// Dimensions are recorded from the unfiltered image before the filter is applied.
			BufferedImage image = loadImage(resourceName); 
			imageWidth = image.getWidth();
			imageHeight = image.getHeight();
			if (filter != null) {
				image = filter.convert(image);
			}
	
			texture.setWidth(image.getWidth());
			texture.setHeight(image.getHeight());
			
			if (image.getColorModel().hasAlpha()) { 
				srcPixelFormat = GL_RGBA; 
			} else { 
				srcPixelFormat = GL_RGB;
			}
	
			buffer = toGlBuffer(image, texture); 
	
			texture.setMeanColor(meanColor);
			texture.setMedianColor(medianColor);
			texture.setPercentileColor(percentileColor);
			
		}
		
		// Example: 1024x512 gets mipmaps unless its name is in noMipmapNames; 2048x1024 does not.
		if ((imageWidth <= 1024) && (imageHeight <= 1024)) {
			useMipmaps = true;
		}
		
		if (noMipmapNames.contains(resourceName)) {
			useMipmaps = false;
		}
		 
		// With automatic mipmap generation the level-0 image is always uploaded with glTexImage2D,
		// so update is cleared.
		if (useMipmaps) {
			update = false;
			GL11.glTexParameteri(target, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR); 
			GL11.glTexParameteri(target, GL11.GL_TEXTURE_MAG_FILTER, magFilter);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D,GL14.GL_GENERATE_MIPMAP, GL11.GL_TRUE);
		} else {
			GL11.glTexParameteri(target, GL11.GL_TEXTURE_MIN_FILTER, minFilter); 
			GL11.glTexParameteri(target, GL11.GL_TEXTURE_MAG_FILTER, magFilter);
			GL11.glTexParameteri(target,GL14.GL_GENERATE_MIPMAP, GL11.GL_FALSE);
		}
		// glTexSubImage2D writes into existing storage, which must already be at least the padded
		// power-of-two size.
		if (update) {
			GL11.glTexSubImage2D(target, 0, 0, 0, 
					nextPowerOfTwo(imageWidth), 
					nextPowerOfTwo(imageHeight), 
					srcPixelFormat,GL_UNSIGNED_BYTE, buffer);
		} else {
			GL11.glTexImage2D(target, 0, dstPixelFormat, 
					nextPowerOfTwo(imageWidth), 
					nextPowerOfTwo(imageHeight), 
					0, srcPixelFormat,GL_UNSIGNED_BYTE, buffer);
		}
		
		bytesLoaded += buffer.capacity();
		
		// mipmap levels add roughly a third to the texture's memory
		if (useMipmaps) {
			// Example: a 512x512 RGBA buffer of 1,048,576 bytes adds 346,030 more when mipmapped.
			bytesLoaded += (long) ( buffer.capacity() * 0.33f );
		}
		
		logger.debug(String.format("Loaded %.2f MB of texture data so far", (float) bytesLoaded / 1024f / 1024f));
		
		destroyBuffer(buffer, resourceName);
		
		return texture;
	}

	
	/**
	 * Frees a direct buffer's native memory at once instead of waiting for garbage collection. The
	 * shared 2048x2048 buffer is skipped because later opaque loads reuse it. The
	 * sun.nio.ch.DirectBuffer cast is tried first, then a reflective cleaner() lookup; any failure
	 * is only logged.
	 */
	public static void destroyBuffer(ByteBuffer buffer, String resourceName) {
		if (buffer == largeBuffer) return;
		try {
			if (buffer instanceof DirectBuffer) {
				
			    Cleaner cleaner = ((DirectBuffer) buffer).cleaner();
			    if (cleaner != null) {
			    	cleaner.clean();
			    }
				log.info(String.format("Cleaned buffer for texture %s (using cast)", resourceName));
			} else {
				// A heap buffer has no public cleaner method, so for one this lookup throws, and
				// the catch below logs it.
				Method method = buffer.getClass().getMethod("cleaner");
				method.setAccessible(true);
				Object cleaner = method.invoke(buffer);
				if (cleaner != null) {
					method = cleaner.getClass().getMethod("clean");
					method.setAccessible(true);
					method.invoke(cleaner);
					log.info(String.format("Cleaned buffer for texture %s (using reflection)", resourceName));
				} else {
					log.warn(String.format("Buffer for texture %s can not be destroyed", resourceName));
				}
			}
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
		}			
	}
	
	/**
	 * Read a PNG into an RGBA buffer
	 * 
	 * @param resourceName The location of the resource to load
	 * @return The decoded pixel data, or null if the image is not a power of two
	 * @throws IOException Indicates a failure to access the resource
	 */
	private ByteBuffer readPng(String resourceName) throws IOException 
	{
		// Tries the name as a file path first, then falls back to the classpath. Returns null for
		// sizes that are not powers of two, for example 300x256. Because nextPowerOfTwo never goes
		// below 2, a 1-pixel width also returns null.
		InputStream in = null;
		try {
			ClassLoader loader = TextureLoader.class.getClassLoader();
			URL url = loader.getResource(resourceName);
			
			try {
				System.out.println(resourceName);
				in = new BufferedInputStream((new FileInputStream(resourceName)));
			} catch (Exception e) {
				// The classpath fallback is only tried when the class loader can locate the
				// resource.
				if(url == null) {  
					throw new RuntimeException("Error loading ["+ resourceName +"] image, url is null"); 
				}  
				in = getClass().getClassLoader().getResourceAsStream(resourceName); 
			}
		
			PNGDecoder decoder = new PNGDecoder(in);
			imageWidth = decoder.getWidth();
			imageHeight = decoder.getHeight();
			
			if (((imageWidth != nextPowerOfTwo(imageWidth)) ||
					(imageHeight != nextPowerOfTwo(imageHeight)))) {
				return null;
			}
			
			// Four bytes per pixel with a row stride of width*4; flip sets the limit to the
			// decoded length.
			ByteBuffer buffer = ByteBuffer.allocateDirect(4*imageWidth*imageHeight);
			decoder.decode(buffer, imageWidth * 4, PNGDecoder.Format.RGBA);
			buffer.flip();
			
			return buffer;
		} finally {
			if (in != null) {
				in.close();
			}
		}
		
	}
	
	/**
	 * Get the smallest power of 2, at least 2, that is not below the fold number
	 * 
	 * @param fold The target number
	 * @return The power of 2
	 */
	private int nextPowerOfTwo(int fold) {
		// Examples: 300 gives 512, 512 gives 512, and 0 or 1 give 2.
		int ret = 2;
		while (ret < fold) {
			ret *= 2;
		}
		return ret;
	}
	
	/**
	 * Convert the buffered image to a texture
	 * 
	 * @param bufimg The image to convert to a texture
	 * @param texture The texture to store the data into
	 * @return A buffer containing the data
	 */
	private ByteBuffer toGlBuffer(BufferedImage bufimg, Texture texture) {
		// Writes the image into a zero-filled, power-of-two padded direct buffer with rows in
		// reverse order, so buffer row 0 holds the image's bottom row, matching GL's bottom-left
		// origin. While copying, it sums each channel and fills 256-slot histograms for the colour
		// statistics.
		ByteBuffer buf = null;
		
		int texWidth = 2;
		int texHeight = 2;
		
		while (texWidth < bufimg.getWidth()) {
			texWidth *= 2;
		}
		while (texHeight < bufimg.getHeight()) {
			texHeight *= 2;
		}
		
		texture.setTextureHeight(texHeight);
		texture.setTextureWidth(texWidth);

		medianColor = Color.white;
		meanColor = Color.white;
		percentileColor = Color.white;
		float c = 0;
		float rt = 0;
		float rg = 0;
		float rb = 0;
		float[] hr = new float[256];
		float[] hg = new float[256];
		float[] hb = new float[256];
		
		int w = bufimg.getWidth();
		int h = bufimg.getHeight();
		
		Raster raster = bufimg.getData();
		
		if (bufimg.getColorModel().hasAlpha()) {
			buf = BufferUtils.createByteBuffer(texWidth * texHeight * 4);
			buf.position(0);
			buf.limit(buf.capacity());
			int [] pixelsRGBA = new int[4];
			for (int y=0;y<h;y++) {
				for (int x=0;x<w;x++) {
					raster.getPixel(x, h-y-1,pixelsRGBA);
					// Fully transparent pixels are left as zero bytes and are excluded from the
					// sums and histograms.
					if (pixelsRGBA[3] != 0) {
						int off = ((y*texWidth)+x)*4;
						buf.put(off+0, (byte) pixelsRGBA[0]);
						buf.put(off+1, (byte) pixelsRGBA[1]);
						buf.put(off+2, (byte) pixelsRGBA[2]);
						buf.put(off+3, (byte) pixelsRGBA[3]);
						rt += pixelsRGBA[0];
						rg += pixelsRGBA[1];
						rb += pixelsRGBA[2];
						// As in the opaque branch, samples above 255 stay out of the histograms.
						if ((pixelsRGBA[0] < 256) && (pixelsRGBA[1] < 256) && (pixelsRGBA[2] < 256)){
							hr[pixelsRGBA[0]]++;
							hg[pixelsRGBA[1]]++;
							hb[pixelsRGBA[2]]++;
						}
						c++;
					}
				}
			}
		} else {
			// Opaque 2048x2048 images share one static buffer of 2048*2048*3 = 12,582,912 bytes,
			// allocated once. The image fills it completely, so stale data is always overwritten.
			if ((w == 2048) && (h == 2048)) {
				if (largeBuffer == null) {
					buf = BufferUtils.createByteBuffer(texWidth * texHeight * 3);
					largeBuffer = buf;
				} else {
					buf = largeBuffer;
				}
			} else {
				buf = BufferUtils.createByteBuffer(texWidth * texHeight * 3);
			}
			buf.position(0);
			buf.limit(buf.capacity());
			int [] pixelsRGB = new int[3];
			for (int y=0;y<h;y++) {
				for (int x=0;x<w;x++) {
					raster.getPixel(x, h-y-1,pixelsRGB);
					
					int off = ((y*texWidth)+x)*3;
					buf.put(off+0, (byte) pixelsRGB[0]);
					buf.put(off+1, (byte) pixelsRGB[1]);
					buf.put(off+2, (byte) pixelsRGB[2]);
					rt += pixelsRGB[0];
					rg += pixelsRGB[1];
					rb += pixelsRGB[2];
					
					// Samples above 255, which are possible for rasters with more than 8 bits per
					// band, still count in the sums but stay out of the 256-slot histograms.
					if ((pixelsRGB[0] < 256) && (pixelsRGB[1] < 256) && (pixelsRGB[2] < 256)){
						hr[pixelsRGB[0]]++;
						hg[pixelsRGB[1]]++;
						hb[pixelsRGB[2]]++;
					}
					
					c++;
				}
			}
		}

		// When nothing was counted, either an empty image or all-transparent pixels, the three
		// colours keep the white they were reset to.
		if (c > 0) {
			int r = (int) (rt / c);
			int g = (int) (rg / c);
			int b = (int) (rb / c);
			if (r > 255) { r = 255; }
			if (g > 255) { g = 255; }
			if (b > 255) { b = 255; }
			if (r < 0) { r = 0; }
			if (g < 0) { g = 0; }
			if (b < 0) { b = 0; }
			meanColor = new Color(r,g,b,255);
			
			// This "median" is the mean of the brightest half of the samples per channel. Example:
			// two pixels at 200 and two at 100 give c=4 and a count of 2, so the result is 200.
			r = (int) trimmedMean(hr, c * 0.5f);
			g = (int) trimmedMean(hg, c * 0.5f);
			b = (int) trimmedMean(hb, c * 0.5f);
			if (r > 255) { r = 255; }
			if (g > 255) { g = 255; }
			if (b > 255) { b = 255; }
			if (r < 0) { r = 0; }
			if (g < 0) { g = 0; }
			if (b < 0) { b = 0; }
			medianColor = new Color(r,g,b,255);

			// For each channel, the first intensity at which the count from the dark end reaches
			// half the samples.
			r = (int) percentileIndex(hr, c);
			g = (int) percentileIndex(hg, c);
			b = (int) percentileIndex(hb, c);
			if (r > 255) { r = 255; }
			if (g > 255) { g = 255; }
			if (b > 255) { b = 255; }
			if (r < 0) { r = 0; }
			if (g < 0) { g = 0; }
			if (b < 0) { b = 0; }
			percentileColor = new Color(r,g,b,255);
		}		
		
		return buf;
	}
	
	/** Returns the first histogram index at which half of the count is reached */
	private float percentileIndex(float[] hist, float count) {
		// Walks the histogram from 0 upward. Example: hist[0]=1, hist[10]=3 and count 4 give a
		// half mark of 2, first reached at index 10. Returns 0 if the mark is never reached.
		float sum = 0;
		float ind = count * 0.5f;
		for (int i=0;i<=255;i++) {
			sum = sum + hist[i];
			if (sum >= ind) {
				return i;
			}
		}
		return 0;
	}
	
	/** Mean of the highest histogram entries, taken until count samples are reached */
	private float trimmedMean(float[] hist, float count) {
		// Walks from 255 downward, taking at most count samples and only part of the last bin.
		// Example: hist[250]=3, hist[100]=5 and count 4 take three at 250 and one at 100, giving
		// (750+100)/4 = 212.5. Returns 0 when nothing is taken.
		float sum = 0;
		float t = 0;
		for (int i=255;i>=0;i--) {
			float c = hist[i];
			if (sum + c >= count) {
				c = count - sum;
			}
			sum = sum + c;
			t += c * i;
			if (sum >= count) break;
		}
		if (sum > 0) {
			return t / sum;
		}
		return 0;
	}

	/** 
	 * Load a image from a given resource 
	 *  
	 * @param resourceName The location to load from 
	 * @return An image instance 
	 * @throws IOException Indicates a failure to find a resource 
	 */ 
	private BufferedImage loadImage(String resourceName) throws IOException 
	{
		// Blocks until a prefetched image is ready if the name was queued with AsyncImageCache;
		// otherwise reads it synchronously through ResourceManager.
		BufferedImage image = AsyncImageCache.takeImage(resourceName);
		if (image != null) return image;
		
		try (InputStream in = new BufferedInputStream(ResourceManager.getInstance().openStream(resourceName))) {
			return ImageIO.read(in);
		}
	}
	
	/**
	 * Set the filter to apply to loaded images
	 * 
	 * @param filter The filter to apply to loaded images
	 */
	public void setFilter(ImageFilter filter) {
		// Affects only later loads; null turns filtering off.
		this.filter = filter;
	}

	public void removeTexture(String name) {
		// Only drops the cache entry; the GL texture itself is left untouched.
		textureCache.remove(name);
	}

	public HashMap getTextureCache() {
		// Returns the live map, so changes made through it affect this loader's cache.
		return textureCache;
	}
}
