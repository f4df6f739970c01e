/*
 * Draws a line segment as one textured quad, for use inside a particle batch; its width and colour
 * can vary from the first endpoint to the second. preBatch binds the texture, sets additive
 * blending and opens a GL_QUADS block. render or renderFixed then emits four vertices per line,
 * and postBatch closes the block, so render must only run between those two calls. Endpoints are
 * offsets from the base particle position, and advance moves them by the particle velocity.
 */
package com.fs.graphics.particle;

import com.fs.graphics.Texture;
import com.fs.graphics.TextureCache;
import com.fs.graphics.util.ColorUtil;
import com.fs.util.DoNotObfuscate;

import java.awt.Color;
import java.io.IOException;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector2f;

/**
 * A textured quad particle for the particle system
 * 
 */
public class TexturedLine extends BaseParticle implements DoNotObfuscate {

	/**
	 * The type of texture to use
	 */
	public enum LineTexture {
		LINEAR,
		SQUARE;
	}


	/** The texture for this line */
	private Texture texture;
	
	/** The first point */
	private float x1 = 0;
	/** The first point */
	private float y1 = 0;
	/** The second point */
	private float x2 = 50;
	/** The second point */
	private float y2 = 0;
	/** The with we're going to render from */
	private float widthFrom = 10;
	/** The with we're going go render to */
	private float widthTo = 10;
	/** The color we're going to render from */
	private Color colorFrom = new Color(255,255,255,255);
	/** The color we're going to render to */
	private Color colorTo = new Color(255,255,255,255);
	/** The x texture coordinate start */
	private float tx1 = 0;
	/** The y texture coordinate start */
	private float ty1 = 0;
	/** The x texture coordinate end */
	private float tx2 = 1;
	/** The y texture coordinate end */
	private float ty2 = 1;

	/** Texture id for the linear particle line texture */
	private static final String TEXTURE_ID_LN = "fs.common/graphics/particleline32ln.png";
	/** Texture file for the linear particle line texture */
	private static final String TEXTURE_FILE_LN = "graphics/particleline32ln.png";
	/** Texture id for the square particle line texture */
	private static final String TEXTURE_ID_SQ = "fs.common/graphics/particleline32sq.png";
	/** Texture file for the square particle line texture */
	private static final String TEXTURE_FILE_SQ = "graphics/particleline32sq.png";
	
	/** Used to cache the perpendicular vector of the line */
	private Vector2f perp = new Vector2f();

	/**
	 * Creates a square textured line particle
	 */
	public TexturedLine() {
		this(LineTexture.SQUARE);
	}
	
	/**
	 * Create a new quad particle using the default texture with 
	 * fading
	 * 
	 * @param lineTexture The texture we should use
	 */
	public TexturedLine(LineTexture lineTexture) {		
		String texId;
		String texFile;

		// Any value other than LINEAR, including null, selects the square texture.
		if (lineTexture == LineTexture.LINEAR) {
            texId = TEXTURE_ID_LN;
            texFile = TEXTURE_FILE_LN;
        } else {
            texId = TEXTURE_ID_SQ;
            texFile = TEXTURE_FILE_SQ;
        }

        // Make sure the particle texture is in the cache
		texture = TextureCache.get(texId);
		if (texture == null) {
			try {
				// A load failure surfaces as an unchecked exception, and a load that completes but
				// leaves no cache entry is also treated as an error.
				TextureCache.loadTexture(texId, texFile);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			
			texture = TextureCache.get(texId);
			if (texture == null) {
				throw new RuntimeException("Error loading texturedline particle texture");
			}
		}
	}
	
	/**
	 * Create a new quad particle using the texture passed in
	 * 
	 * @param texture The texture to use
	 */
	public TexturedLine(Texture texture) {
		setTexture(texture);
	}
	
	/**
	 * Create a new quad particle using the texture passed in with a given
	 * color (no fade)
	 * 
	 * @param texture The texture to use
	 * @param color The color to apply
	 */
	public TexturedLine(Texture texture, Color color) {
		setTexture(texture);
		
		// Both ends share the same Color object, so the line has one flat colour.
		colorFrom = color;
		colorTo = color;
	}
	
	/**
	 * Set the texture coordinates explicitly 
	 * @param tx1 The x texture coordinate start
	 * @param ty1 The y texture coordinate start
	 * @param tx2 The x texture coordinate end
	 * @param ty2 The y texture coordinate end
	 */
	public void setTextureCoords(float tx1, float ty1, float tx2, float ty2) {
		this.tx1 = tx1;
		this.tx2 = tx2;
		this.ty1 = ty1;
		this.ty2 = ty2;
	}
	
	/**
	 * Set the texture for this particle
	 * 
	 * @param texture The texture for particles to use
	 */
	public void setTexture(Texture texture) {
		this.texture = texture;
		
		tx1 = 0;
		ty1 = 0;
		// The end coordinates come from the texture's own width and height and replace any earlier
		// setTextureCoords values; call setTextureCoords afterwards to override them.
		tx2 = texture.getWidth();
		ty2 = texture.getHeight();
	}
	
	/**
	 * Set the width of the particle
	 * 
	 * @param width The width we'd like to set on the particle 
	 */
	public void setWidth(float width) {
		widthFrom = width;
		widthTo = width;
	}
	
	/**
	 * Set the from coordinate
	 * 
	 * @param x The x value of the point
	 * @param y The y value of the point
	 */
	public void setFrom(float x, float y) {
		x1 = x;
		y1 = y;
	}
	
	/**
	 * Set the to coordinate
	 * 
	 * @param x The x value of the point
	 * @param y The y value of the point
	 */
	public void setTo(float x, float y) {
		x2 = x;
		y2 = y;
	}
	
	@Override
	public void render() {
		// perp holds (dy, dx), and the vertices below use it as (-dy, dx), a direction at right
		// angles to the line. For a line from (0,0) to (50,0) with width 10, perp normalises to
		// (0,1), the offsets are 0 and 5, and the corners are (0,5), (0,-5), (50,-5) and (50,5).
		perp.set(y2 - y1, x2 - x1);
		// A zero-length line leaves perp at (0,0) and skips normalising, which would divide by a
		// zero length; every corner then sits on the endpoints.
		if ((perp.x != 0) || (perp.y != 0)) {
			perp.normalise();
		}
		
		// Halving the width puts half of it on each side of the line, and different from and to
		// widths give a tapered quad.
		float offsetFromX = (perp.x * widthFrom)/2;
		float offsetFromY = (perp.y * widthFrom)/2;
		float offsetToX = (perp.x * widthTo)/2;
		float offsetToY = (perp.y * widthTo)/2;
		
		float xpos = getX();
		float ypos = getY();
		
		// The base particle's brightness scales the colour. The first two vertices take colorFrom
		// and the last two take colorTo, so GL blends between them along the line.
		ColorUtil.setGlColor(ColorUtil.applyBrightness(colorFrom, getBrightness()));
		// Texture x runs from tx1 at the first point to tx2 at the second, and texture y spans
		// ty1..ty2 across the width. Corners are emitted in order around the quad, as GL_QUADS
		// requires.
		GL11.glTexCoord2f(tx1, ty1);
		GL11.glVertex2f(x1 - offsetFromX + xpos, y1 + offsetFromY + ypos);
		GL11.glTexCoord2f(tx1, ty2);
		GL11.glVertex2f(x1 + offsetFromX + xpos, y1 - offsetFromY + ypos);
		
		ColorUtil.setGlColor(ColorUtil.applyBrightness(colorTo, getBrightness()));
		GL11.glTexCoord2f(tx2, ty2);
		GL11.glVertex2f(x2 + offsetToX + xpos, y2 - offsetToY + ypos);
		GL11.glTexCoord2f(tx2, ty1);
		GL11.glVertex2f(x2 - offsetToX + xpos, y2 + offsetToY + ypos);
	}
	
	/**
	 * Render the particle without using brightness
	 */
	public void renderFixed() {
		// Uses the same geometry as render, but the colours are used as stored, without brightness
		// scaling.
		perp.set(y2 - y1, x2 - x1);
		if ((perp.x != 0) || (perp.y != 0)) {
			perp.normalise();
		}
		
		float offsetFromX = (perp.x * widthFrom)/2;
		float offsetFromY = (perp.y * widthFrom)/2;
		float offsetToX = (perp.x * widthTo)/2;
		float offsetToY = (perp.y * widthTo)/2;
		
		float xpos = getX();
		float ypos = getY();
		
		ColorUtil.setGlColor(colorFrom);
		GL11.glTexCoord2f(tx1, ty1);
		GL11.glVertex2f(x1 - offsetFromX + xpos, y1 + offsetFromY + ypos);
		GL11.glTexCoord2f(tx1, ty2);
		GL11.glVertex2f(x1 + offsetFromX + xpos, y1 - offsetFromY + ypos);
		
		ColorUtil.setGlColor(colorTo);
		GL11.glTexCoord2f(tx2, ty2);
		GL11.glVertex2f(x2 + offsetToX + xpos, y2 - offsetToY + ypos);
		GL11.glTexCoord2f(tx2, ty1);
		GL11.glVertex2f(x2 - offsetToX + xpos, y2 + offsetToY + ypos);
	}

	@Override
	public void advance(float delta) {
		// The base class advances its own state first. Both endpoints then move by velocity times
		// delta: dx 20 with delta 0.5 shifts both by 10, so the line keeps its length and
		// direction.
		super.advance(delta);
		
		float dx = getDx()*delta;
		float dy = getDy()*delta;
		x1 += dx;
		x2 += dx;
		y1 += dy;
		y2 += dy;
	}

	@Override
	public void preBatch() {
		// Texturing and additive blending (source alpha, one) stay on for the whole batch;
		// postBatch turns texturing off but leaves blending as set here.
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
		// The texture is bound once before glBegin, so every line in the batch is drawn with this
		// particle's texture.
		texture.bind();
		// The quad block opened here stays open until postBatch calls glEnd, and render supplies
		// the vertices in between.
		GL11.glBegin(GL11.GL_QUADS);
	}
	
	@Override
	public void postBatch() {
		GL11.glEnd();
		GL11.glDisable(GL11.GL_TEXTURE_2D);
	}

	/**
	 * Translate this particle 
	 * 
	 * @param dx The amount to move on the x axis
	 * @param dy The amount to move on the y axis
	 */
	public void translate(float dx, float dy) {
		// Only the endpoints move; the base position read by getX and getY is not changed.
		x1 += dx;
		x2 += dx;
		y1 += dy;
		y2 += dy;
	}
	
	/**
	 * Get the starting color for the particle
	 * 
	 * @return The starting color for the particle
	 */
	public Color getColor() {
		// Returns only the starting colour, which may differ from colorTo after setColorTo.
		return colorFrom;
	}
	
	/**
	 * Set the color of the particle
	 * 
	 * @param color The color to set this particle
	 */
	public void setColor(Color color) {
		colorFrom = color;
		colorTo = color;
	}
	
	/**
	 * Get the width from this line in pixels
	 * 
	 * @return The width in pixels
	 */
	public float getWidth() {
		// Returns the starting width, which may differ from the end width after setWidthTo.
		return widthFrom;
	}
	
    /**
     * Get the x1 value
     * 
     * @return The x position of the first point of this line
     */
    public float getX1() {
        return x1;
    }
    
    /**
     * Get the x2 value
     * 
     * @return The x position of the second point of this line
     */
    public float getX2() {
        return x2;
    }
    
    /**
     * Get the y1 value
     * 
     * @return The y position of the first point of this line
     */
    public float getY1() {
        return y1;
    }
    
    /**
     * Get the y2 value
     * 
     * @return The y position of the second point of this line
     */
    public float getY2() {
        return y2;
    }

	/**
	 * @return the texture
	 */
	public Texture getTexture() {
		return texture;
	}

	/**
	 * @param colorFrom the colorFrom to set
	 */
	public void setColorFrom(Color colorFrom) {
		this.colorFrom = colorFrom;
	}

	/**
	 * @param colorTo the colorTo to set
	 */
	public void setColorTo(Color colorTo) {
		this.colorTo = colorTo;
	}

	public float getWidthFrom() {
		return widthFrom;
	}

	public void setWidthFrom(float widthFrom) {
		this.widthFrom = widthFrom;
	}

	public float getWidthTo() {
		return widthTo;
	}

	public void setWidthTo(float widthTo) {
		this.widthTo = widthTo;
	}

	@Override
	public void preBatch(int target) {
		// The target argument is ignored, so every target gets the same setup.
		preBatch();
	}
	
}
