/*
 * Loads atlas descriptor files through AtlasLoader by key and checks the parsed header values,
 * texture entries, sprite regions and glyphs. A second test checks that a file may have no glyph
 * lines and that a path with no folder is rejected.
 */
package com.fs.graphics.atlas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AtlasLoaderTest {
	@Test
	public void loadsAtlas() throws Exception {
		// The page is stored under the key "ui" and fetched by that key, and it keeps the path it
		// was loaded from.
		AtlasLoader.loadAtlas("ui", "atlas/ui.fnt");
		AtlasPage page = AtlasLoader.getAtlas("ui");
		assertEquals("atlas/ui.fnt", page.getPath());
		assertEquals("UiSans", page.getFace());
		assertEquals(32, page.getSize());
		assertEquals(1, page.getBold());
		assertEquals(0, page.getItalic());
		assertEquals("ANSI", page.getCharset());
		assertEquals(100, page.getStretchH());
		assertEquals(1, page.getSmooth());
		assertEquals(2, page.getAntiAliasing());
		assertEquals("1,2,3,4", page.getPadding());
		assertEquals("1,1", page.getSpacing());
		assertEquals(36, page.getLineHeight());
		assertEquals(29, page.getBase());
		assertEquals(256, page.getScaleW());
		assertEquals(512, page.getScaleH());
		assertEquals(1, page.getPages());
		assertEquals("atlas", page.getTextureId());
		assertEquals(1, page.getEntries().length);
		assertEquals("ui.png", page.getEntries()[0].getName());
		assertEquals(3, page.getEntries()[0].getFrame());
		
		assertEquals(2, page.getRegions().size());
		SpriteRegion first = page.getRegions().get(0);
		assertEquals(1, first.getLeft());
		assertEquals(2, first.getTop());
		assertEquals(30, first.getWidth());
		assertEquals(20, first.getHeight());
		// 512 matches the page's scaleH and 20 matches this region's height, so the expected value
		// is 512 - 100 - 20 = 392.
		assertEquals(512 - 100 - 20, first.getRight());
		assertEquals(3, first.getOffsetX());
		assertEquals(4, first.getOffsetY());
		assertEquals(31, first.getAdvance());
		assertEquals(7, first.getIndex());
		SpriteRegion second = page.getRegions().get(1);
		assertEquals(512 - 200 - 12, second.getRight());
		assertEquals(1, second.getPadding());
		assertEquals(8, second.getIndex());
		
		assertEquals(2, page.getGlyphs().size());
		assertEquals(1, page.getGlyphs().get(0).getXOffset());
		assertEquals(65, page.getGlyphs().get(0).getCharCode());
		// Negative offsets must come through parsing intact: the second glyph's x offset is -3.
		assertEquals(-3, page.getGlyphs().get(1).getXOffset());
		assertEquals(4, page.getGlyphs().get(1).getYOffset());
		assertEquals(66, page.getGlyphs().get(1).getCharCode());
	}
	
	@Test
	public void glyphsAreOptionalAndPathNeedsFolder() throws Exception {
		AtlasLoader.loadAtlas("sprites", "atlas/sprites.fnt");
		assertEquals(2, AtlasLoader.getAtlas("sprites").getRegions().size());
		// A file with regions but no glyph lines gives an empty glyph list, not null.
		assertTrue(AtlasLoader.getAtlas("sprites").getGlyphs().isEmpty());
		// A path with no folder must throw StringIndexOutOfBoundsException. If it loads, the
		// AssertionError is thrown, and any other exception propagates, so either way the test
		// fails.
		try {
			AtlasLoader.loadAtlas("flat", "flat.fnt");
			throw new AssertionError("a path with no folder loaded");
		} catch (StringIndexOutOfBoundsException expected) {
		}
	}
}
