/*
 * Example host for the library: opens a 640x480 Display with a 2D projection, loads a texture,
 * then draws a static particle group, two textured line particles and a two-frame sprite animation
 * each frame until the window is closed or a given number of frames has been drawn.
 * Arguments: [image file or classpath name] [number of frames].
 */
package com.fs.graphics.example;

import com.fs.graphics.FrameBuffer;
import com.fs.graphics.Texture;
import com.fs.graphics.TextureCache;
import com.fs.graphics.anim.SpriteAnimation;
import com.fs.graphics.particle.ParticleGroup;
import com.fs.graphics.particle.TexturedLine;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

public class GraphicsExample {

	/**
	 * Run the example
	 * 
	 * @param args The image to load, and the number of frames to draw before stopping
	 */
	public static void main(String[] args) throws Exception {
		String image = args.length > 0 ? args[0] : "graphics/circle_32_aa.png";
		int frames = args.length > 1 ? Integer.parseInt(args[1]) : -1;
		
		Display.setDisplayMode(new DisplayMode(640, 480));
		Display.setTitle("Graphics example");
		Display.create();
		FrameBuffer.setOrthoProjection(0, 0, 640, 480, 1000);
		
		TextureCache.loadTexture("example", image);
		Texture texture = TextureCache.get("example");
		System.out.println("Loaded " + image + ": image " + texture.getImageWidth() + "x" + texture.getImageHeight()
				+ ", texture " + texture.getTextureWidth() + "x" + texture.getTextureHeight()
				+ ", mean colour " + texture.getMeanColor());
		
		ParticleGroup group = new ParticleGroup(ParticleGroup.ParticleShape.CIRCLE);
		for (int i = 0; i < 36; i++) {
			group.addParticle((i % 9) * 24, (i / 9) * 24, Color.getHSBColor(i / 36f, 1, 1), 4 + i % 3 * 4);
		}
		
		TexturedLine[] lines = { new TexturedLine(), new TexturedLine(TexturedLine.LineTexture.LINEAR) };
		for (int i = 0; i < lines.length; i++) {
			lines[i].setFrom(0, 0);
			lines[i].setTo(120, 40 - i * 80);
			lines[i].setColorFrom(Color.orange);
			lines[i].setColorTo(Color.magenta);
			lines[i].setPosition(40, 300);
			lines[i].setVelocity(30, 0);
		}
		
		SpriteAnimation animation = new SpriteAnimation(2, 1, true);
		Color[] colors = { Color.cyan, Color.yellow };
		for (int i = 0; i < colors.length; i++) {
			BufferedImage frame = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 32; x++) {
				for (int y = 0; y < 32; y++) {
					frame.setRGB(x, y, colors[i].getRGB());
				}
			}
			TextureCache.loadImage("example.frame" + i, frame);
			animation.addFrame(TextureCache.get("example.frame" + i), i);
		}
		System.out.println("Built a particle group of 36 particles, 2 textured lines and a 2-frame animation");
		
		int drawn = 0;
		while (!Display.isCloseRequested() && drawn != frames) {
			float delta = 1 / 60f;
			GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
			
			group.render(360, 240);
			
			lines[0].preBatch();
			for (TexturedLine line : lines) {
				line.advance(delta);
				line.render();
			}
			lines[0].postBatch();
			
			animation.advance(delta);
			animation.render(100, 100);
			
			Display.update();
			Display.sync(60);
			drawn++;
		}
		System.out.println("Drew " + drawn + " frames");
		Display.destroy();
	}
}
