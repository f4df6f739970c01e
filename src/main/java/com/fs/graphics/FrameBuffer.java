/*
 * Renders offscreen into a texture through the EXT framebuffer object extension and returns the
 * result as a Sprite. The constructor allocates one framebuffer id and records whether the
 * extension can be used. begin creates a new power-of-two RGBA texture, attaches it as colour
 * attachment 0, checks that the framebuffer is complete, and pushes viewport, projection and
 * modelview state for an orthographic pass. end follows begin: it pops that state, detaches the
 * texture, unbinds the framebuffer, optionally builds mipmaps, and wraps the texture in the sprite
 * that getSprite returns. The static rendering flag is shared by all instances and marks a pass in
 * progress.
 */
package com.fs.graphics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.apache.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.EXTFramebufferObject;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GLContext;

public class FrameBuffer {
   /**
    * Holds the result of the last end call that had a texture; it stays null until then and each
    * later pass replaces it.
    */
   private Sprite sprite = null;
   /**
    * True only when the extension is present and the constructor got a non-zero framebuffer id; it
    * gates all framebuffer work in begin and end.
    */
   private boolean supported = false;
   /**
    * Set once the completeness check passes in begin; end pops projection and viewport state only
    * when this is true, so pushes and pops stay balanced.
    */
   private boolean active = false;
   /**
    * The texture drawn into during the current pass; end turns it into the sprite and then resets
    * this field to null.
    */
   private Texture texture = null;
   /**
    * When non-null, end deletes this GL texture.
    */
   private Texture oldTexture = null;
   private Logger logger = Logger.getLogger(getClass());
   /**
    * Static and shared by all instances; begin sets it before any check, so it is true even when
    * begin returns false.
    */
   public static boolean rendering = false;
   
   /** An integer identifying the FrameBuffer Object */
   private int framebuffer = 0;
   
   /** Set to true if we should generate mipmaps */
   private boolean mipmaps = false;
   
   /** Integer identifying the Depth Buffer */
   private int depthBuffer = 0;
   
   /** An integer identifying the Stencil Buffer */
   private int stencilBuffer = 0;

   /**
    * Create a new Frame Buffer
    */
	public FrameBuffer() {
	    supported = GLContext.getCapabilities().GL_EXT_framebuffer_object;

	    if (supported) {
		    // LWJGL needs a direct, native-order buffer to pass to GL; four bytes hold the one int
		    // id.
		    IntBuffer intBuffer = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
			EXTFramebufferObject.glGenFramebuffersEXT(intBuffer);
			this.framebuffer = intBuffer.get();
			// A zero id means no framebuffer was generated; clearing supported means begin and end
			// skip all framebuffer work.
			if (this.framebuffer == 0) {
				logger.info("Error allocating FBO");
				supported = false;
			}
	    }
	}

	/**
	 * Reports only whether the extension is present, so it can be true while an instance's
	 * supported flag is false after its allocation failed.
	 */
	public static boolean isSupported() {
	    return GLContext.getCapabilities().GL_EXT_framebuffer_object;		
	}
	
	/**
	 * Binds this FrameBufferObject so that rendering is sent to the buffer rather than to the 
	 * visible screen
	 * 
	 * @param x The left edge of the projection
	 * @param y The bottom edge of the projection
	 * @param width The width of the buffer that will be rendered to
	 * @param height The height of the buffer that will be rendered to
	 * @param mipmapping Indicates if mipmaps should be generated
	 * @return True if the buffer was bound
	 */
	public boolean begin(int x, int y, int width, int height, boolean mipmapping) { 
	    rendering = true;
	    this.mipmaps = mipmapping;
		GL11.glGetInteger(GL11.GL_MAX_VIEWPORT_DIMS, BufferUtils.createByteBuffer(64).asIntBuffer());

		// Texture sides round up to powers of two: width 300 becomes 512 and height 100 becomes
		// 128, while setWidth and setHeight below keep 300 and 100 so the used area can be told
		// from the padding.
		int texwidth = nextPowerOfTwo(width);
		int texheight = nextPowerOfTwo(height);

		// Without support nothing is created or bound and control falls through to return false.
		if (this.supported) {
		    IntBuffer intBuffer = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
			GL11.glGenTextures(intBuffer);
			// A new texture id is generated on every begin call.
			int textureID = intBuffer.get(0);
			texture = new Texture(GL11.GL_TEXTURE_2D, textureID);
			texture.setTextureWidth(texwidth);
			texture.setTextureHeight(texheight);
			texture.setWidth(width);
			texture.setHeight(height);
			// The texture must be bound so that the following glTexParameteri and glTexImage2D
			// calls apply to it.
			texture.bind();					

			// With mipmapping the minification filter blends between mip levels and automatic
			// generation is on; end also calls glGenerateMipmapEXT after drawing.
			if(mipmapping) {
				GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
						GL11.GL_LINEAR_MIPMAP_LINEAR);
				GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER,
						GL11.GL_LINEAR);
				GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_GENERATE_MIPMAP,
						GL11.GL_TRUE);
			} else {
				GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
						GL11.GL_LINEAR);
				GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER,
						GL11.GL_LINEAR);
				GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_GENERATE_MIPMAP,
						GL11.GL_FALSE);
			}

			// Null data allocates storage without uploading pixels; the clear at the end of begin
			// sets the contents.
			GL11.glTexImage2D(GL11.GL_TEXTURE_2D,          // texture type
						0,                      // level
						GL11.GL_RGBA,           // internal format
						texwidth, texheight,       // width , height
						0,                      // border
						GL11.GL_RGBA,           // format
						GL11.GL_UNSIGNED_BYTE, // data type
						(ByteBuffer)null);      // data

			// Bind the frame buffer and attach the texture as its colour target
			EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, framebuffer);
			// Level 0 of the texture becomes colour attachment 0, so all drawing until end goes
			// into it.
			EXTFramebufferObject.glFramebufferTexture2DEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, EXTFramebufferObject.GL_COLOR_ATTACHMENT0_EXT,
											 GL11.GL_TEXTURE_2D, textureID, 0);

			// checkFramebufferStatus returns normally only for a complete framebuffer and throws
			// for any other status.
			try {
				checkFramebufferStatus(this.framebuffer);
			} catch (RuntimeException e) {
				// On failure the default framebuffer is bound again so drawing goes back to the
				// screen; nothing has been pushed yet, and active stays false so end pops nothing.
				EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, 0);
				active = false;
				this.logger.info(e, e);
				return false;
			}
			
			active = true;
			
			// This viewport push is undone by the glPopAttrib in end, which runs after
			// restoreProjection has popped the attributes pushed in setOrthoProjection.
			GL11.glPushAttrib(GL11.GL_VIEWPORT_BIT);
			
			// Viewport and projection both span the whole padded texture, so one unit maps to one
			// texel; x and y only shift the projection's lower-left corner.
			GL11.glViewport(0, 0, texwidth, texheight);
			// A depth of 1000 gives a clip range from -1000 to 1000.
			setOrthoProjection(x, y, texwidth, texheight, 1000);
			// setOrthoProjection has already pushed the enable, colour-buffer and depth state, so
			// the scissor, clear colour and mask changes here are restored by restoreProjection in
			// end.
			GL11.glDisable(GL11.GL_SCISSOR_TEST);
			GL11.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
			GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
			// All four channels stay writable so the cleared alpha of 0 is written into the
			// texture, and texels nothing is drawn on stay transparent.
			GL11.glColorMask(true, true, true, true);
			return true;
        }
		
		return false;
	}
	
	/**
	 * Called after drawing has been done, ensures the correct GL state is set. This must
	 * be matched by a call to <code>begin</code> to retrieve the state for the new
	 * screen size.
	 */
	public void end() {
		rendering = false;
		
		GL11.glColorMask(true, true, true, false);

		// The pops run in reverse order of begin's pushes: restoreProjection first, then the
		// viewport attribute.
		if(active) {
			restoreProjection();
			GL11.glPopAttrib();
		}
		
		// This runs whenever the framebuffer exists, including after a begin whose completeness
		// check failed.
		if (this.supported && framebuffer != 0) {
			// The texture is detached by attaching id 0, then binding framebuffer 0 returns
			// drawing to the default framebuffer.
			EXTFramebufferObject.glFramebufferTexture2DEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, EXTFramebufferObject.GL_COLOR_ATTACHMENT0_EXT,
											 GL11.GL_TEXTURE_2D, 0, 0);
			EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, 0);

			// Mipmaps are built only now, once level 0 holds the final image; the texture is bound
			// just for the call and then unbound.
			if(mipmaps && texture != null) {
				Texture.bindTexture(GL11.GL_TEXTURE_2D, texture.getTextureId());
				EXTFramebufferObject.glGenerateMipmapEXT(GL11.GL_TEXTURE_2D);
				Texture.bindTexture(GL11.GL_TEXTURE_2D, 0);
			}
			
			if (oldTexture != null) {
				GL11.glDeleteTextures(this.oldTexture.getTextureId());
			}

			this.deleteRenderbuffers();
			
			// Clearing the field after wrapping keeps a repeated end from creating a second
			// sprite; the framebuffer id is kept for the next begin.
			if (this.texture != null) {
				this.sprite = new Sprite(this.texture);
				this.texture = null;
			}
		}
	}
	
	/**
	 * Intentionally releases nothing.
	 */
	@Override
	protected void finalize() throws Throwable {
	}
	
    /**
     * Removes the frame buffer
     */
	public void deleteFramebuffer() {
		// The zero guard makes a second call do nothing; after deletion end also skips its
		// framebuffer work, because the id is 0.
		if (this.framebuffer != 0) {
			IntBuffer intBuffer = BufferUtils.createByteBuffer(4).asIntBuffer();
			intBuffer.put(framebuffer);
			// The rewind after put moves the position back to 0 so GL reads the id just written.
			intBuffer.rewind();
			EXTFramebufferObject.glDeleteFramebuffersEXT(intBuffer);
			this.framebuffer = 0;
		}
	}
	
    /**
     * Deletes the Depth and Stencil buffers, if any.
     */
	private void deleteRenderbuffers() {
		// Each id is zeroed after deletion, so repeated calls do nothing; ids of 0 are never
		// passed to GL.
		if (this.depthBuffer != 0) {
			IntBuffer intBuffer = BufferUtils.createByteBuffer(4).asIntBuffer();
			intBuffer.put(depthBuffer);
			intBuffer.rewind();
			EXTFramebufferObject.glDeleteRenderbuffersEXT(intBuffer);
			this.depthBuffer = 0;
		}
		if (this.stencilBuffer != 0) {
			IntBuffer intBuffer = BufferUtils.createByteBuffer(4).asIntBuffer();
			intBuffer.put(stencilBuffer);
			intBuffer.rewind();
			EXTFramebufferObject.glDeleteRenderbuffersEXT(intBuffer);
			this.stencilBuffer = 0;
		}
	}
	
	/**
	 * Checks to see that the frame buffer is in a good state
	 * 
	 * @param framebuffer The buffer to check
	 */
	private void checkFramebufferStatus(int framebuffer) {
		
		// The status is that of whichever framebuffer is bound now; the parameter is used only in
		// the messages.
		int framebufferStatus = EXTFramebufferObject.glCheckFramebufferStatusEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT);
		
		switch(framebufferStatus) {
			case EXTFramebufferObject.GL_FRAMEBUFFER_COMPLETE_EXT: 
							    return;
			case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT_EXT: 
							    throw new RuntimeException("FrameBuffer: " + framebuffer
															+ ", has caused a GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT_EXT exception");
			case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT_EXT: 
							    throw new RuntimeException("FrameBuffer: " + framebuffer
															+ ", has caused a GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT_EXT exception");
			case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS_EXT: 
							    throw new RuntimeException("FrameBuffer: " + framebuffer
															+ ", has caused a GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS_EXT exception");
			case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_FORMATS_EXT: 
							    throw new RuntimeException("FrameBuffer: " + framebuffer
															+ ", has caused a GL_FRAMEBUFFER_INCOMPLETE_FORMATS_EXT exception");
			case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER_EXT: 
							    throw new RuntimeException("FrameBuffer: " + framebuffer
															+ ", has caused a GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER_EXT exception");
			case EXTFramebufferObject.GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER_EXT : 
							    throw new RuntimeException("FrameBuffer: " + framebuffer
															+ ", has caused a GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER_EXT exception");			
			// Any status not listed is reported with its raw number.
			default: 
							    throw new RuntimeException("Unexpected reply from glCheckFramebufferStatusEXT: " + framebufferStatus);
		}
	}
	
	/**
	 * Gets a sprite representing this FrameBuffer
	 * 
	 * @return The sprite representing this FrameBuffer
	 */
	public Sprite getSprite() {
		return sprite;
	}
	
	/**
	 * Returns the smallest power of two that is at least the input, but never less than 2: inputs
	 * 0 or 1 give 2, 64 gives 64 and 65 gives 128. The input must be at most 2^30.
	 */
	private int nextPowerOfTwo(int input) {
		int retval = 2;
		while(retval < input) {
			retval *= 2;
		}
		return retval;
	}
	
	/**
	 * Switches the display to orthographic projection at the depth
	 * specified. The view should be left in this mode when drawing 2D 
	 * 
	 * @param x The left edge of the viewpoint
	 * @param y The bottom edge of the viewpoint
	 * @param width The width of the viewpoint to set up
	 * @param height The height of the viewpoint to set up
	 * @param depth The depth of the clip space
	 */
	public static void setOrthoProjection(int x, int y, int width, int height, int depth) {
		// Saves blend, depth test, lighting, scissor, clear colour and colour mask;
		// restoreProjection pops this last.
		GL11.glPushAttrib(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_ENABLE_BIT);
		// Expects the modelview matrix to be current on entry; then the two modelview pushes and
		// one projection push match the pops in restoreProjection.
		GL11.glPushMatrix();
		GL11.glLoadIdentity();
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glPushMatrix();
		GL11.glLoadIdentity();
		// For x 0, y 0, width 512 and height 128 the visible area runs from 0 to 512 across and 0
		// to 128 up, with near -depth and far depth.
		GL11.glOrtho(x, x+width, y, y+height, -depth, depth);
		GL11.glDisable(GL11.GL_BLEND);
		GL11.glDisable(GL11.GL_DEPTH_TEST);
		GL11.glDisable(GL11.GL_LIGHTING);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glPushMatrix();
		GL11.glLoadIdentity();
		GL11.glTranslatef(0.01f, 0.01f, 0);
	}

	/**
	 * Restores the matrices and attributes saved by <code>setOrthoProjection</code>.
	 */
	public static void restoreProjection() {
		// Call this only after setOrthoProjection and with the modelview matrix current; it pops
		// in reverse order of the pushes.
		GL11.glPopMatrix();
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glPopMatrix();
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
		GL11.glPopMatrix();
		GL11.glPopAttrib();
	}
}
