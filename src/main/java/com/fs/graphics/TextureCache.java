/*
 * Keeps a static map from string refs to Texture objects next to one shared TextureLoader. Load
 * calls go only to the loader, while get and put touch only the map; remove and clear2 drop
 * entries from both. The enabled flag is only stored and reported here. The reload helpers walk
 * the map and hand matching textures back to the loader.
 */
package com.fs.graphics;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Provides an in memory cache for textures so we don't need to load them over
 * and over again
 *
 */
public class TextureCache {
	/** True if texture caching is enabled (false is the default) */
    private static boolean enabled = false;
    /** The internal cache used to store textures */
    protected static Map<String, Texture> textures = new HashMap<String, Texture>();
    /** The texture loader to use */
    protected static TextureLoader loader = new TextureLoader();
    /** The logger for this class */
    private static Logger logger = Logger.getLogger(TextureCache.class);
       
    /**
     * Check if the internal cache is enabled.
     * 
     * @return True if texture caching is enabled
     */
    public static boolean isEnabled(){        
        return enabled;
    }

    /**
     * Enable or disable this texture cache.
     * 
     * @param cache True if we should use this cache
     */
    public static void setEnabled(boolean cache){
        enabled = cache;
    }

    /**
     * Get a texture already created in the cache
     * 
     * @param ref The reference that identifies the texture
     * @return The texture previous submitted under the ref
     */
    public static Texture get(String ref) {
    	// Unknown refs give null, and so does a ref stored with a null texture.
    	if (!textures.containsKey(ref)) return null;
        return textures.get(ref);
    }
    
    /**
     * Add a texture to the cache unless one is already stored under
     * the reference.
     * 
     * @param ref The reference that identifies the texture
     * @param tex The texture to add.
     */
    public static void put(String ref, Texture tex){
    	// The first put wins: a later put under the same ref leaves the stored texture in place.
    	if (!textures.containsKey(ref)) textures.put(ref, tex);
    }

    /**
     * Empties the loader's own cache and then this map, so both are cleared together.
     */
    public static void clear2() {
    	loader.getTextureCache().clear();
    	textures.clear();
    }
    
    public static void loadTexture(String ref, String fileName) throws IOException {
    	loader.loadTexture(ref, fileName);
    }
    
    public static void loadImage(String ref, BufferedImage image) throws IOException {
    	loader.loadTexture(ref, image);
    }
    
    public static void remove(String ref) {
    	loader.removeTexture(ref);
    	textures.remove(ref);
    }
    
    public static Map<String, Texture> getTextures() {
    	// Returns the live map, so a caller's changes alter the cache directly.
    	return textures;
    }
    
    public static void unloadByPrefix(String mapName) throws IOException {
    	// Every texture whose ref starts with the given prefix is reloaded through the loader, and
    	// all entries stay in the map.
    	for (String refName : textures.keySet()) {
    		if (refName.startsWith(mapName)) {
    			var texture = textures.get(refName);
    			loader.reload(texture);
    		}
    	}
    }

    public static void reloadDirty() throws IOException {
    	// Only textures flagged dirty are reloaded, and the flag is then cleared so the next call
    	// skips them; if reload throws, the flag stays set, and a null map value throws here.
    	for (String refName : textures.keySet()) {
    		var texture = textures.get(refName);
    		if (texture.isDirty()) {
    			loader.reload(texture);
        		texture.setDirty(false);
    		}
    	}
    }
    
    public static TextureLoader getLoader() {
    	return loader;
    }
    
    public static void applyFilter(ImageFilter filter) {
    	loader.setFilter(filter);
    }
}
