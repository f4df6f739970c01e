/*
 * Collects static coloured particles and draws them as one cached image. addParticle files each
 * particle either into a per-size point batch or into a quad list, and clears any cached output.
 * On the first render, buildTiles compiles all particles into a GL display list. When frame buffer
 * objects are available and allowed, it also renders that list into a grid of textures that are
 * then drawn as sprites; otherwise render replays the display list. Construction queries GL limits
 * and loads textures, so it needs a current GL context.
 */
package com.fs.graphics.particle;

import com.fs.graphics.FrameBuffer;
import com.fs.graphics.Sprite;
import com.fs.graphics.Texture;
import com.fs.graphics.TextureCache;
import com.fs.graphics.util.ColorUtil;

import java.awt.Color;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * addParticle discards all cached output, while setShape, setFboDisabled and setMaxTileSize only
 * take effect the next time the display list and tiles are built.
 */
public class ParticleGroup {

    /**
	 * The maximum size of a tile (specified in texture pixels)
	 */
	private int maxTileSize = 512;

	/** 
	 * The list of particles to render with point sprites. Particle size
	 * is used as a key
	 */
	private Map<Integer,List<Particle>> pointSizeBatches = new HashMap<Integer,List<Particle>>();

	/** The list of quad particles to render */
	private List<Particle> quadParticles = new ArrayList<Particle>();
	
	/** The set of tiles that make up this group */
	private List<GroupTile> tiles = new ArrayList<GroupTile>();
	
	/** The maximum point sprite size supported */
	private int maxPointSize = 1;

	/**
	 * The maximum size of a texture that we can render to (specified in texture
	 * pixels)
	 */
	private int maxTextureSize = 256;
	
	/** The shape used to render this particle group */
	private ParticleShape shape = ParticleShape.CIRCLE_FADE;
	
	/** The texture prepared for drawing a circle */
    private Texture circleTexture;
    /** The texture prepared for drawing a faded square */
    private Texture fadeTexture;
    
    /** True is FBO is disabled for this particle group */
    private boolean fboDisabled = false;
	
	/** the logger instance */
	private Logger log = Logger.getLogger(getClass());
	
	/** The id of the square particle fade texture */
    private static final String SQUARE_FADE_TEXTURE_ID = "fs.common/graphics/particlealpha32sq.png";
    /** The file of the square particle fade texture */
    private static final String SQUARE_FADE_TEXTURE_FILE = "graphics/particlealpha32sq.png";
    /** The id of the circle particle texture */
    private static final String CIRCLE_TEXTURE_ID =  "fs.common/graphics/circle_32_aa.png";
    /** The file of the circle particle texture */
    private static final String CIRCLE_TEXTURE_FILE =  "graphics/circle_32_aa.png";
    
    /** True if the tiles are used for rendering */
	private boolean useTiles = false;
	/** True if we've already build the tiles */
	private boolean tilesBuilt = false;
	/** The display list used to building */
	private int displayList = -1;
	
	/**
	 * Create a particle group set to render with the specified shape
	 * 
	 * @param shape The shape to render the particle in
	 */
	public ParticleGroup(ParticleShape shape) {
	    // The no-argument constructor runs first, so GL limits and textures are set up before the
	    // shape is stored.
	    this();
        setShape(shape);
	}
	
	/**
     * Creates a new particle group
	 */
	public ParticleGroup() {
        // GL_POINT_SIZE_RANGE gives a minimum then a maximum; the first value is skipped and the
        // second is kept as the largest point size.
        IntBuffer pointSizeRange = BufferUtils.createIntBuffer(8 * 64);
        GL11.glGetInteger(GL11.GL_POINT_SIZE_RANGE, pointSizeRange);
        // get the range, skip the first
        pointSizeRange.get();
        maxPointSize = pointSizeRange.get();
        
        IntBuffer maxSize = BufferUtils.createIntBuffer(32);
        GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE, maxSize);
        // GL_MAX_TEXTURE_SIZE gives one value; with the defaults, a limit of 256 cuts the 512 tile
        // size down to 256.
        maxTextureSize = maxSize.get();

        // use max tile size unless we're going to exceed our texture
        // size
        if (maxTextureSize < maxTileSize) {
            maxTileSize = maxTextureSize;
        }
        
        // Both textures are reloaded if either is missing from the cache, and a load failure or a
        // still-missing texture throws an unchecked exception.
        fadeTexture = TextureCache.get(SQUARE_FADE_TEXTURE_ID);
        circleTexture = TextureCache.get(CIRCLE_TEXTURE_ID);
        if ((circleTexture == null) || (fadeTexture == null)) {
            try {
                TextureCache.loadTexture(SQUARE_FADE_TEXTURE_ID, SQUARE_FADE_TEXTURE_FILE);
                TextureCache.loadTexture(CIRCLE_TEXTURE_ID, CIRCLE_TEXTURE_FILE);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            fadeTexture = TextureCache.get(SQUARE_FADE_TEXTURE_ID);
            circleTexture = TextureCache.get(CIRCLE_TEXTURE_ID);
            if ((circleTexture == null) || (fadeTexture == null)) {
                throw new RuntimeException("Error loading StaticParticleGroup textures");
            }
        }
	}
	
	/**
	 * Add a particle to the group
	 * 
	 * @param x The x position of the particle
	 * @param y The y position of the particle
	 * @param color The color of the particle
	 * @param size The size of the particle
	 */
	public void addParticle(float x, float y, Color color, int size) {
        // Particles are sorted when added, using the shape at that moment, so a later setShape
        // does not move them between point batches and quads. For example, with maxPointSize 64
        // and shape CIRCLE, size 10 goes to the size-10 point batch and size 100 goes to the quad
        // list.
        if ((size > maxPointSize) || (shape == ParticleShape.CIRCLE_FADE)) {
            quadParticles.add(new Particle(x, y, color, size));
        } else {
            List<Particle> pointSizeBatch = pointSizeBatches.get(size);
            if (pointSizeBatch == null) {
                pointSizeBatch = new ArrayList<Particle>();
                pointSizeBatches.put(size, pointSizeBatch);
            }
            pointSizeBatch.add(new Particle(x, y, color, size));
        }
        
        // Cached output is discarded so that the next render rebuilds the display list and tiles
        // with the new particle included, and uses the tiles only if that rebuild makes them.
        tilesBuilt = false;
        useTiles = false;
        deleteDisplayList();
        releaseTiles();
	}
	
	/**
	 * Specify the maximum tile size
	 * 
	 * @param size The maximum texture tile size
	 */
	public void setMaxTileSize(int size) {
		// Values above the reported texture limit are cut down to it, and tiles that already exist
		// are not rebuilt.
		maxTileSize = size;
		if (maxTextureSize < maxTileSize) {
			maxTileSize = maxTextureSize;
		}
	}

	/**
	 * Render the particles to the current graphics context
	 * 
	 * @param x The x coordinate to render from
	 * @param y The y coordinate to render from
	 */
	public void render(float x, float y) {
		// Builds lazily; after the first call this returns at once until the particles change.
		buildTiles();
		
		// Translation is applied only inside a push/pop pair, so the caller's matrix is unchanged
		// afterwards.
		GL11.glPushMatrix();
		// render the tiles if they were built, otherwise use the display list
		if (useTiles) {
			GL11.glTranslatef(x, y, 0);
		
			for (GroupTile tile : tiles) {
				// Tile offsets are positions relative to the group origin, taken from the particle
				// bounds, so each tile lands where its particles were.
				tile.sprite.render(tile.offsetX,tile.offsetY);
			}
			
			GL11.glTranslatef(-x, -y, 0);
		} else if (displayList != 0) {
			GL11.glTranslatef(x, y, 0);
		
			GL11.glCallList(displayList);
			
			GL11.glTranslatef(-x, -y, 0);
		}
		GL11.glPopMatrix();
	}
	
	/**
	 * Get the texture of the first tile of this group
	 * 
	 * @return The texture used for this group
	 */
	public Texture getTexture() {
		// Needs at least one built tile; if tiles are disabled or not yet built, tiles.get(0)
		// throws IndexOutOfBoundsException.
		return tiles.get(0).sprite.getTexture();
	}
	
	/**
	 * Render just the first tile to the specified location
	 * 
	 * @param x The x location to render the first tile (upper left)
	 * @param y The y location to render the first tile (upper left)
	 */
	public void renderTile(int x, int y) {
		// Unlike render, this neither calls buildTiles first nor pushes the matrix, so the
		// translation is undone by hand.
		GL11.glTranslatef(x, y, 0);
		
		GroupTile tile = tiles.get(0);
		tile.sprite.render(tile.offsetX,tile.offsetY);
		
		GL11.glTranslatef(-x, -y, 0);
	}
	
	/**
	 * Render just the first tile to the specified location
	 * 
	 * @param x The x location to render the first tile (upper left)
	 * @param y The y location to render the first tile (upper left)
	 * @param width The width of the rendered texture
	 * @param height The height of the rendered texture
	 */
	public void renderTileScaled(int x, int y, int width, int height) {
		GL11.glTranslatef(x, y, 0);
		
		GroupTile tile = tiles.get(0);
		// The new size stays on the tile sprite, so later render calls draw that tile at this size
		// too.
		tile.sprite.setSize(width, height);
		tile.sprite.render(tile.offsetX,tile.offsetY);
		
		GL11.glTranslatef(-x, -y, 0);
	}
	
	/**
	 * Construct the tiles for drawing to screen if FBOs are supported 
	 * on the current platform, alternatively a display list can be used
	 */
	public void buildTiles() {
	    // The flag is set before any work, so a failed FBO attempt is not retried every frame; the
	    // display list built next is what render uses if tiles fail.
	    if (tilesBuilt) {
	        return;
	    }
	    tilesBuilt = true;
	    buildDisplayList();
	    
	    // The bounds cover every particle's square extent, in whole pixels.
	    Bounds bounds = computeBounds();
	    FrameBuffer frameBuffer = new FrameBuffer();
	
	    // check if we're allowed to use FBO
	    if ((fboDisabled) || (!FrameBuffer.isSupported())) {
	        return;
	    }
	    
	    // The bounds are split into a grid of maxTileSize squares, with the last row and column
	    // trimmed. For example, width 1100 with tile size 512 gives ceil(2.15) = 3 columns at xp
	    // 0, 512 and 1024, and the last column is 1100 - 1024 = 76 wide.
	    for (int x=0;x<Math.ceil(((float) bounds.width / (float) maxTileSize));x++) {
	        for (int y=0;y<Math.ceil(((float) bounds.height / (float) maxTileSize));y++) {
	            int xp = (x * maxTileSize);
	            int yp = (y * maxTileSize);
	            int tileWidth = maxTileSize;
	            int tileHeight = maxTileSize;
	            
	            if (xp+tileWidth > bounds.width) {
	                tileWidth = bounds.width - xp;
	            }
	            if (yp+tileHeight > bounds.height) {
	                tileHeight = bounds.height - yp;
	            }
	            
	            // The frame buffer is begun for this tile's region, located at the bounds corner
	            // plus the tile offset, and the whole display list is replayed into it.
	            boolean success = frameBuffer.begin(xp+bounds.minX, yp+bounds.minY, tileWidth, tileHeight, false);
	            if (success) {
	                GL11.glCallList(displayList);
	            }
	            // end is called even when begin failed, so every begin is paired with an end.
	            frameBuffer.end();

	            if (success) {
	                GroupTile tile = new GroupTile();
	                tile.sprite = frameBuffer.getSprite();
	                tile.offsetX = xp+bounds.minX;
	                tile.offsetY = yp+bounds.minY;
	                if (tile.sprite != null) {
	                    // The tile is composited by adding its colour and scaling what lies below
	                    // by one minus the tile's alpha.
	                    tile.sprite.setBlendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
	                    tiles.add(tile);
	                } else {
	                    // Any failure drops all tiles built so far and returns before useTiles is
	                    // set, so rendering stays on the display list.
	                    tiles.clear();
	                    log.warn("Failed to create FBO for particle group, performance may suffer");
	                    return;
	                }
	            } else {
	                tiles.clear();
	                log.warn("Failed to create FBO for particle group, performance may suffer");
	                return;
	            }
	        }
	    }
	    
	    // Reached only when every tile succeeded.
	    useTiles = true;
	}
	
	/**
	 * Build a display list for rendering to be used 
	 */
	private void buildDisplayList() {
	    // The list is compiled with GL_COMPILE, so nothing is drawn now; the recorded commands,
	    // including state changes, run each time the list is called.
	    displayList = GL11.glGenLists(1);
	    GL11.glNewList(displayList, GL11.GL_COMPILE);
	    // Point smoothing rounds the point sprites for the circle shapes and is turned off for
	    // SQUARE so that points stay square.
	    if (shape != ParticleShape.SQUARE) {
	        GL11.glHint(GL11.GL_POINT_SMOOTH_HINT, GL11.GL_NICEST);
            GL11.glEnable(GL11.GL_POINT_SMOOTH);
	    } else {
	        GL11.glDisable(GL11.GL_POINT_SMOOTH);
	    }
	    // Points are drawn without texture, using additive blending (source alpha, one).
	    GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
        
        for(Integer size : pointSizeBatches.keySet()) {
            List<Particle> pointSizeBatch = pointSizeBatches.get(size);
            
            // Point size is set once per batch, outside glBegin, because it cannot change within a
            // GL_POINTS block.
            GL11.glPointSize(size);
            GL11.glBegin(GL11.GL_POINTS);

            for (Particle particle : pointSizeBatch) {
                ColorUtil.setGlColor(particle.color);
                GL11.glVertex2f(particle.x, particle.y);
            }
            GL11.glEnd();
        }
        
        // Quads use the circle texture for CIRCLE, the faded-square texture for CIRCLE_FADE, and
        // no texture for SQUARE.
        if (shape == ParticleShape.CIRCLE) {
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            circleTexture.bind();
        } else if (shape == ParticleShape.CIRCLE_FADE) {
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            fadeTexture.bind();
        }
        
        for (Particle particle : quadParticles) {
            if (shape != ParticleShape.SQUARE) {
                drawTexturedParticle(particle);
            } else {
                drawQuadParticle(particle);
            }
        }
        
        // For textured shapes, texturing is switched back off inside the list, so the list ends
        // with it disabled.
        if (shape != ParticleShape.SQUARE) {
            GL11.glDisable(GL11.GL_TEXTURE_2D);
        }
	    GL11.glEndList();
	}
	
	/**
	 * Compute the bounds of the particle group
	 * 
	 * @return The bounds of the particle group
	 */
	private Bounds computeBounds() {
		Bounds bounds = new Bounds();

        for(List<Particle> pointSizeBatch : pointSizeBatches.values()) {
            for (Particle particle : pointSizeBatch) {
                expandBounds(bounds, particle);
            }
        }

		for (Particle particle : quadParticles) {
		    expandBounds(bounds, particle);
		}
		
		// Width and height are max minus min of the edges after they are cut to int.
		bounds.width = bounds.maxX - bounds.minX;
		bounds.height = bounds.maxY - bounds.minY;
		
		return bounds;
	}
	
	/**
	 * Expand the bounds
	 * 
	 * @param bounds The bounds to expand 
	 * @param particle The particle to use when compute size
	 */
	private void expandBounds(Bounds bounds, Particle particle) {
        // Each edge is the particle centre plus or minus half its size, cut to int. For example, a
        // size 5 particle at (10.7, 20) spans 8.2..13.2 in x, giving minX 8 and maxX 13.
        float x1 = particle.x - (particle.size / 2.0f);
        float y1 = particle.y - (particle.size / 2.0f);
        float x2 = particle.x + (particle.size / 2.0f);
        float y2 = particle.y + (particle.size / 2.0f);
        
        if (x1 < bounds.minX) {
            bounds.minX = (int) x1;
        }
        if (y1 < bounds.minY) {
            bounds.minY = (int) y1;
        }
        if (x2 > bounds.maxX) {
            bounds.maxX = (int) x2;
        }
        if (y2 > bounds.maxY) {
            bounds.maxY = (int) y2;
        }
	}
	
	/**
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
	    // Releases the display list and the tile textures when the group is collected.
	    deleteDisplayList();
	    releaseTiles();
	}

    /**
     * Remove the display list
     */
    private void deleteDisplayList() {
        // -1 is the value before any list is built and after it is deleted, and 0 is what
        // glGenLists returns on failure; neither one names a list to delete.
        if ((displayList != -1) && (displayList != 0)) {
            GL11.glDeleteLists(displayList, 1);
            displayList = -1;
        }
    }
    
    /**
     * Release all the tiles held here
     */
    private void releaseTiles() {
        for (GroupTile tile : tiles) {
            Texture texture = tile.sprite.getTexture();
            // LWJGL's glDeleteTextures takes a direct buffer, and this one holds the single
            // texture id.
            IntBuffer ib = BufferUtils.createByteBuffer(4).asIntBuffer();
            ib.put(texture.getTextureId());
            ib.rewind();
            GL11.glDeleteTextures(ib);
        }
        
        tiles.clear();
    }
    
	/**
	 * Draw a textured particle
	 * 
	 * @param particle The particle to draw
	 */
	private void drawTexturedParticle(Particle particle) {
	    // Colour components are passed as bytes; casting 255 to byte gives -1, which GL reads as
	    // the unsigned value 255.
	    GL11.glColor4ub((byte) particle.color.getRed(), (byte) particle.color.getGreen(), (byte) particle.color.getBlue(), (byte) particle.color.getAlpha());
	    
        // size/2 is integer division, so a size 5 particle at x 10 starts at 8 and ends at 13. The
        // translate is undone after the quad, so each particle is placed independently.
        GL11.glTranslatef((particle.x - (particle.size/2)), (particle.y - (particle.size/2)), 0);
        GL11.glBegin(GL11.GL_QUADS);
        // The texture coordinates map the whole texture onto the quad, corner by corner.
        GL11.glTexCoord2f(0,0);
        GL11.glVertex2f(0,0);
        GL11.glTexCoord2f(0,1);
        GL11.glVertex2f(0,particle.size);
        GL11.glTexCoord2f(1,1);
        GL11.glVertex2f(particle.size,particle.size);
        GL11.glTexCoord2f(1,0);
        GL11.glVertex2f(particle.size,0);
        GL11.glEnd();
        GL11.glTranslatef(-(particle.x - (particle.size/2)), -(particle.y - (particle.size/2)), 0);
	}

    /**
     * Draw a quad particle
     * 
     * @param particle The particle to draw
     */
    private void drawQuadParticle(Particle particle) {
        // Placement is the same as in drawTexturedParticle, but no texture coordinates are given.
        GL11.glColor4ub((byte) particle.color.getRed(), (byte) particle.color.getGreen(), (byte) particle.color.getBlue(), (byte) particle.color.getAlpha());
        
        GL11.glTranslatef((particle.x - (particle.size/2)), (particle.y - (particle.size/2)), 0);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2f(0,0);
        GL11.glVertex2f(0,particle.size);
        GL11.glVertex2f(particle.size,particle.size);
        GL11.glVertex2f(particle.size,0);
        GL11.glEnd();
        GL11.glTranslatef(-(particle.x - (particle.size/2)), -(particle.y - (particle.size/2)), 0);
    }
    
    /**
     * Emit the color, texture coordinates and vertices of a textured quad for
     * the particle; assumes glBegin has already been issued
     * 
     * @param particle The particle to be emitted
     */
    private void emitParticleQuad(Particle particle) {
        // Unlike the draw methods, this places corners by halving in float, so it needs no
        // glTranslatef and can run inside an open GL_QUADS block.
        int size = particle.size;
        
        float x1 = particle.x - (size/2.0f);
        float y1 = particle.y - (size/2.0f);
        
        GL11.glColor4ub((byte) particle.color.getRed(), (byte) particle.color.getGreen(), (byte) particle.color.getBlue(), (byte) particle.color.getAlpha());
        GL11.glTexCoord2f(0,0);
        GL11.glVertex2f(x1,y1);
        GL11.glTexCoord2f(0,1);
        GL11.glVertex2f(x1,y1+size);
        GL11.glTexCoord2f(1,1);
        GL11.glVertex2f(x1+size,y1+size);
        GL11.glTexCoord2f(1,0);
        GL11.glVertex2f(x1+size,y1);
    }

	/**
	 * Represents the a single particle
	 * 
	 */
	private class Particle {
		/** The size of the particle */
		int size;
		/** The x position of the particle */
		float x;
		/** The y position of the particle */
		float y;
		/** The color to render the particle in */
		private Color color;
		
		/**
		 * Create a new particle
		 * 
		 * @param x The x position of the particle
		 * @param y The y position of the particle
		 * @param color The color to render the particle in
		 * @param size The size of the particle in pixels
		 */
		public Particle(float x, float y, Color color, int size) {
			this.size = size;
			this.color = color;
			this.x = x;
			this.y = y;
		}
	}
	
	/**
	 * The tile used in rendering the particle effect
	 * 
	 */
	private class GroupTile {
		/** The texture offset */
		float offsetX;
		/** The texture offset */
		float offsetY;
		/** The sprite to render with this texture */
		Sprite sprite;
	}
	
	/**
	 * The bounds of the particle group
	 * 
	 */
	private class Bounds {
		/** The minimum x position */
		int minX = Integer.MAX_VALUE;
		/** The minimum y position */
		int minY = Integer.MAX_VALUE;
		/** The maximum x position */
		int maxX = Integer.MIN_VALUE;
		/** The maximum y position */
		int maxY = Integer.MIN_VALUE;
		/** The width of the bounds */
		int width;
		/** The height of the bounds */
		int height;
	}

	/**
	 * @return the useTiles
	 */
	public boolean isUseTiles() {
		// Set only once every tile of a build has succeeded.
		return useTiles;
	}
	
	/**
     * Get the shape used to render particles
     * 
     * @return The shape used to render particles
     */
    public ParticleShape getShape() {
        return shape;
    }
    
    /**
     * Set the shape used in rendering
     * 
     * @param shape The shape to render
     */
    public void setShape(ParticleShape shape) {
        // Affects only the next display list build; particles already added keep their point or
        // quad placement.
        this.shape = shape;
    }

    /**
     * Should FBO be disabled for this batch
     * 
     * @param fboDisabled True to disable FBO for this batch
     */
    public void setFboDisabled(boolean fboDisabled) {
        // Read only by buildTiles, so the setting applies at the next rebuild.
        this.fboDisabled = fboDisabled;
    }

    /**
     * A shape to render with
     * 
     */
    public enum ParticleShape {
        SQUARE,
        CIRCLE,
        CIRCLE_FADE;
    }
}
