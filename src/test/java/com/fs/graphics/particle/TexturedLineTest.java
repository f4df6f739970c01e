/*
 * Draws a textured line on a black screen and checks its colour, its width and the effect of
 * brightness, then checks how position, velocity and translate move its end points.
 */
package com.fs.graphics.particle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fs.graphics.GLTestSupport;

import java.awt.Color;

import org.junit.BeforeClass;
import org.junit.Test;

public class TexturedLineTest {
	private static final int[] BLACK = { 0, 0, 0 };
	
	@BeforeClass
	public static void display() throws Exception {
		GLTestSupport.createDisplay();
	}
	
	/**
	 * Both render and renderFixed are wrapped in preBatch and postBatch.
	 */
	private void draw(TexturedLine line, boolean fixed) {
		GLTestSupport.clear(0);
		line.preBatch();
		if (fixed) {
			line.renderFixed();
		} else {
			line.render();
		}
		line.postBatch();
	}
	
	@Test
	public void drawsLineParticles() {
		TexturedLine line = new TexturedLine();
		line.setFrom(10, 50);
		line.setTo(110, 50);
		line.setWidth(10);
		line.setColor(Color.red);
		draw(line, false);
		assertArrayEquals(new int[] { 255, 0, 0 }, GLTestSupport.pixel(60, 50));
		// The line is 10 wide around y 50, so y 60 lies outside it.
		assertArrayEquals(BLACK, GLTestSupport.pixel(60, 60));
		
		line.setBrightness(0.5f);
		draw(line, false);
		assertEquals(127, GLTestSupport.pixel(60, 50)[0], 1);
		// renderFixed draws full red, ignoring the 0.5 brightness that halved red under render.
		draw(line, true);
		assertArrayEquals(new int[] { 255, 0, 0 }, GLTestSupport.pixel(60, 50));
		
		// Drawn from x 40 to 140; velocity 20 for 0.5 s moves it 10 further, to 50..150.
		line.setPosition(30, 0);
		line.setVelocity(20, 0);
		line.advance(0.5f);
		// advance adds velocity times time to both ends: 20 × 0.5 = 10, so x1 goes from 10 to 20
		// and x2 from 110 to 120, while the position stays at 30.
		assertEquals(20, line.getX1(), 0);
		assertEquals(120, line.getX2(), 0);
		assertEquals(30, line.getX(), 0);
		assertEquals(0, line.getY(), 0);
		draw(line, true);
		assertArrayEquals(BLACK, GLTestSupport.pixel(45, 50));
		assertArrayEquals(new int[] { 255, 0, 0 }, GLTestSupport.pixel(55, 50));
		assertArrayEquals(new int[] { 255, 0, 0 }, GLTestSupport.pixel(145, 50));
		assertArrayEquals(BLACK, GLTestSupport.pixel(155, 50));
		
		// translate moves only the end points: x1 becomes 20 - 10 = 10 and y2 becomes 50 + 5 = 55.
		line.translate(-10, 5);
		assertEquals(10, line.getX1(), 0);
		assertEquals(55, line.getY2(), 0);
		assertEquals(30, line.getX(), 0);
		assertEquals(0, line.getY(), 0);
	}
}
