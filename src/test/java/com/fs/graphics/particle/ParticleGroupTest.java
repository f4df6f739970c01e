/*
 * Draws particle groups on a grey background at (200,200) and checks pixel colours at the particle
 * centres and in the gaps between them. The tests cover each particle shape with and without the
 * frame buffer, a wide group split into 64-wide tiles, rebuilding after particles are added, and
 * one tile drawn alone at its own or a scaled size.
 */
package com.fs.graphics.particle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fs.graphics.GLTestSupport;
import com.fs.graphics.particle.ParticleGroup.ParticleShape;

import java.awt.Color;

import org.junit.BeforeClass;
import org.junit.Test;

public class ParticleGroupTest {
	private static final int[] GREY = { 100, 100, 100 };
	
	@BeforeClass
	public static void display() throws Exception {
		GLTestSupport.createDisplay();
	}
	
	/** Asserts that one channel of the pixel is bright and the others are not */
	private void assertColour(int channel, int x, int y) {
		int[] pixel = GLTestSupport.pixel(x, y);
		for (int i = 0; i < 3; i++) {
			// A pixel passes when the chosen channel is above 200 and each other channel is at
			// most 150.
			assertTrue("pixel " + x + "," + y + " channel " + i + " is " + pixel[i], i == channel ? pixel[i] > 200 : pixel[i] <= 150);
		}
	}
	
	private void render(ParticleGroup group) {
		GLTestSupport.clear(100);
		group.render(200, 200);
	}
	
	@Test
	public void drawsStaticParticleGroups() {
		for (ParticleShape shape : ParticleShape.values()) {
			for (boolean fboDisabled : new boolean[] { false, true }) {
				ParticleGroup group = new ParticleGroup(shape);
				group.setFboDisabled(fboDisabled);
				group.addParticle(10, 10, Color.red, 4);
				group.addParticle(40, 20, Color.green, 8);
				group.addParticle(20, 40, Color.red, 8);
				render(group);
				// With the frame buffer on, the group draws through tiles; with it disabled, it
				// does not.
				assertEquals(!fboDisabled, group.isUseTiles());
				assertColour(0, 210, 210);
				assertColour(1, 240, 220);
				assertColour(0, 220, 240);
				// (230,230) and (215,215) lie between the particles, so they must keep the clear
				// colour of 100.
				assertArrayEquals(GREY, GLTestSupport.pixel(230, 230));
				assertArrayEquals(GREY, GLTestSupport.pixel(215, 215));
				if (!fboDisabled) {
					assertEquals(36, group.getTexture().getImageWidth());
				}
			}
		}
	}
	
	@Test
	public void splitsWideGroupsAndRebuildsAfterAdding() {
		ParticleGroup group = new ParticleGroup(ParticleShape.SQUARE);
		// The particles at x 10 and x 150 span more than 64, yet the tile texture is only 64 wide.
		group.setMaxTileSize(64);
		group.addParticle(10, 10, Color.red, 8);
		group.addParticle(150, 30, Color.green, 8);
		render(group);
		assertTrue(group.isUseTiles());
		assertEquals(64, group.getTexture().getImageWidth());
		assertColour(0, 210, 210);
		assertColour(1, 350, 230);
		assertArrayEquals(GREY, GLTestSupport.pixel(280, 220));
		
		// (280,220) was grey before this blue particle, so blue there shows that the group was
		// rebuilt after the add.
		group.addParticle(80, 20, Color.blue, 8);
		render(group);
		assertColour(2, 280, 220);
		assertColour(1, 350, 230);
		
		// Rebuilt without the frame buffer, the group goes back to its display list.
		group.setFboDisabled(true);
		group.addParticle(120, 40, Color.red, 8);
		render(group);
		assertFalse(group.isUseTiles());
		assertColour(0, 320, 240);
		assertColour(2, 280, 220);
	}
	
	@Test
	public void rendersFirstTileAtPlaceAndSize() {
		ParticleGroup group = new ParticleGroup(ParticleShape.CIRCLE_FADE);
		group.addParticle(4, 4, Color.red, 8);
		render(group);
		// Cleared again so that only the tile's own pixels are checked.
		GLTestSupport.clear(100);
		group.renderTile(300, 300);
		assertColour(0, 304, 304);
		assertArrayEquals(GREY, GLTestSupport.pixel(310, 310));
		GLTestSupport.clear(100);
		// Stretched to 32 by 32 from (300,300), the tile ends at 332, so 325 lies inside it and
		// 335 stays grey.
		group.renderTileScaled(300, 300, 32, 32);
		assertColour(0, 325, 325);
		assertArrayEquals(GREY, GLTestSupport.pixel(335, 335));
	}
}
