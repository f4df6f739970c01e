/*
 * Prefetches resources on one background thread. Callers queue names; startLoader then reads every
 * queued raw byte block first and every queued image after, and ends once both queues are empty.
 * Consumers such as TextureLoader.loadImage call takeImage or takeBytes to wait for a result. Each
 * entry moves from a queue list into a map, holding a placeholder while it loads and the real
 * value afterwards. Taking an entry removes it, so a second take of the same name returns null.
 */
package com.fs.graphics;

import com.fs.util.ResourceManager;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class AsyncImageCache {
	/** Placeholder marking data that is still being loaded */
	private static byte[] EMPTY = new byte[0];
	
	private static Logger logger = Logger.getLogger(AsyncImageCache.class);

	private static final int MAX_CACHE_BYTES = 10 * 1024 * 1024;
	
	private static List<String> queue = Collections.synchronizedList(new LinkedList<String>());
	private static Map<String, BufferedImage> imageCache = new ConcurrentHashMap<String, BufferedImage>();
	private static List<String> dataQueue = Collections.synchronizedList(new LinkedList<String>());
	private static Map<String, byte[]> dataCache = new ConcurrentHashMap<String, byte[]>();
	/** Placeholder marking an image that is still being loaded */
	private static BufferedImage empty = new BufferedImage(1, 1, BufferedImage.TYPE_3BYTE_BGR);
	private static Thread loaderThread;
	
	public static void queueImage(String resource) {
		queue.add(resource);
	}

	public static void queueData(String resource) {
		dataQueue.add(resource);
	}
	
	/**
	 * Polls every 10 ms while the name is held, or queued while the loader thread runs. Returns
	 * null if the name was never queued, no loader runs to read it, or its load failed.
	 */
	public static byte[] takeBytes(String resource) {
		while ((dataQueue.contains(resource) && (loaderThread != null) && loaderThread.isAlive()) || dataCache.containsKey(resource)) {
			byte[] bytes = dataCache.get(resource);
			if ((bytes != null) && (bytes != EMPTY)) {
				dataCache.remove(resource);
				return bytes;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}

		return null;
	}

	public static BufferedImage takeImage(String resource) {
		// Works the same way as takeBytes, but against the image queue and map, with empty as the
		// placeholder.
		while ((queue.contains(resource) && (loaderThread != null) && loaderThread.isAlive()) || imageCache.containsKey(resource)) {
			BufferedImage image = imageCache.get(resource);
			if ((image != null) && (image != empty)) {
				imageCache.remove(resource);
				return image;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}

		return null;
		
	}
	
	public static void startLoader() {
		loaderThread = new Thread(new Runnable() {
			public void run() {
				String key = null;
				
				// run through the data portion
				while (!dataQueue.isEmpty()) {
					// Moving the name from the list into the map while holding the list's lock
					// means a polling take, whose contains call also locks the list, never sees
					// the name in neither place.
					synchronized (dataQueue) {
						key = dataQueue.remove(0);
						dataCache.put(key, EMPTY);
					}
					
					try {
						byte[] bytes = readBytes(key);
						dataCache.put(key, bytes);
					} catch (Exception e) {
						// Removing the entry on failure ends any take that is waiting on it, and
						// that take returns null.
						dataCache.remove(key);
						logger.error(e.getMessage(), e);
					}
				}
				
				while (!queue.isEmpty()) {
					synchronized (queue) {
						key = queue.remove(0);
						imageCache.put(key, empty);
					}
					
					try {
						BufferedImage image = readImage(key);
						imageCache.put(key, image);
					} catch (Exception e) {
						imageCache.remove(key);
						logger.error(e.getMessage(), e);
					}
				}
			}
		});
		
		loaderThread.start();
	}
	
	public static void stopLoader() {
		// Only the result maps are cleared; names still in the queue lists stay there.
		loaderThread.stop();
		imageCache.clear();
		dataCache.clear();
	}
	
	private static BufferedImage readImage(String resourceName) throws IOException {
		try (BufferedInputStream in = new BufferedInputStream(ResourceManager.getInstance().openStream(resourceName))) {
			return ImageIO.read(in);
		}
	}
	
	private static byte[] readBytes(String resourceName) throws IOException {
		try (BufferedInputStream in = new BufferedInputStream(ResourceManager.getInstance().openStream(resourceName))) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int c = 0;
			byte[] buffer = new byte[16384];
			// Copies the stream in 16 KB chunks until end of stream.
			while ((c = in.read(buffer,0,buffer.length)) != -1) {
				out.write(buffer, 0, c);
			}
			out.flush();
			
			return out.toByteArray();
		}
	}

}
