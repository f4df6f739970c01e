/*
 * Parses a text atlas description into an AtlasPage and caches it in a static map by name.
 * loadAtlas reads lines in a fixed order: the info line, the common line, the page line, a sprite
 * count and sprite lines, then an optional glyph count and glyph lines. tokenize splits each line
 * into key=value tokens, and nextInt and nextString then read the values strictly in order. The
 * token state is static and shared, so loads must not run at the same time.
 */
package com.fs.graphics.atlas;

import com.fs.util.ResourceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class AtlasLoader {
	
	/**
	 * Loading again under the same name replaces the earlier page.
	 */
	private static HashMap<String, AtlasPage> atlases = new HashMap<String, AtlasPage>();
	
	private static String[] tokens;
	
	private static int tokenPos = 0;
	
	public static AtlasPage getAtlas(String name) {
		return atlases.get(name);
	}
	
	public static void loadAtlas(String name, String path) throws IOException {
		InputStream in = ResourceManager.getInstance().openStream(path);
		
		String line;
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		// The reader, and with it the stream, is closed however the load ends.
		try {
			AtlasPage page = new AtlasPage(path);
		
			tokenize(br.readLine());
			page.setFace(nextString(true));
			// A negative size is stored as positive, so size=-32 becomes 32.
			page.setSize(Math.abs(nextInt()));
			page.setBold(nextInt());
			page.setItalic(nextInt());
			page.setCharset(nextString(true));
			page.setUnicode(nextInt());
			page.setStretchH(nextInt());
			page.setSmooth(nextInt());
			page.setAntiAliasing(nextInt());
			page.setPadding(nextString(false));
			page.setSpacing(nextString(false));
			page.setOutline(nextInt());
		
			tokenize(br.readLine());
			page.setLineHeight(nextInt());
			page.setBase(nextInt());
			page.setScaleW(nextInt());
			page.setScaleH(nextInt());
			page.setPages(nextInt());
			page.setPacked(nextInt());
		
			tokenize(br.readLine());
			int txId = nextInt();
			String fileName = nextString(true);
		
			AtlasEntry[] entries = new AtlasEntry[1];
			entries[0] = new AtlasEntry();
			entries[0].setFrame(txId);
			entries[0].setName(fileName);
			entries[0].setPage(0);

			page.setEntries(entries);
		
			// The path up to its last slash, so "fonts/main/atlas.fnt" gives "fonts/main"; a path with
			// no slash throws, because substring(0, -1) is invalid.
			String textureId = path.substring(0, path.lastIndexOf('/'));
		
			page.setTextureId(textureId);
		
			tokenize( br.readLine() );
			int sprites = nextInt();
		
			for (int i = 0; i < sprites; i++) {
				SpriteRegion region = new SpriteRegion();
				tokenize( br.readLine() );
			
				region.setLeft( nextInt() );
				region.setTop( nextInt() );
			
				// The third value is not stored; it only feeds the right value below.
				int invertedY = page.getTextureHeight() - nextInt();
			
				region.setWidth( nextInt() );
				region.setHeight( nextInt() );
			
				// With texture height 512, a third value of 100 and height 20, right becomes 412 - 20
				// = 392.
				region.setRight( invertedY - region.getHeight());
			
				region.setOffsetX( nextInt() );
				region.setOffsetY( nextInt() );
			
				region.setAdvance( nextInt() );
				region.setPadding( nextInt() );
				region.setIndex( nextInt() );
			
				page.addRegion(region);
			}
		
			// The glyph section is optional: at end of file or on a blank line the page is stored
			// without glyphs.
			line = br.readLine();
			if (line == null || line.equals("")) {
				atlases.put(name, page);
				return;
			}
			tokenize(line);
			int glyphs = nextInt();

			for (int i = 0; i < glyphs; i++) {
				Glyph glyph = new Glyph();
			
				tokenize( br.readLine() );
				glyph.setXOffset( nextInt() );
				glyph.setYOffset( nextInt() );
				glyph.setCharCode( nextInt() );
			
				page.addGlyph(glyph);
			}
		
			atlases.put(name, page);
		} finally {
			br.close();
		}
	}
	
	/**
	 * Resets the read position, drops everything up to the first space (the line tag), collapses
	 * runs of whitespace and splits. For example, "char id=65   x=3" gives ["id=65", "x=3"]; a
	 * null line throws.
	 */
	private static void tokenize( String input ) {
		tokenPos = 0;
		
		int index = input.indexOf(" ");
		input = input.substring(index+1);
		input = input.replaceAll("\\s+", " ");

		tokens = input.split(" ");
	}
	
	private static int nextInt() {
		// Takes the text after the first '=' and cuts it at any second one; a token with no '=',
		// or reading past the last token, throws.
		return Integer.parseInt( tokens[ tokenPos++ ].split("=")[1] );
	}
	
	private static String nextString( boolean trim ) {
		String result = tokens[ tokenPos++ ].split("=")[1];
		// trim removes every double quote, not only those at the ends, so "\"Arial\"" becomes
		// Arial; a quoted value containing spaces has already been split apart by tokenize.
		if (trim) {
			result = result.replaceAll("\"", "");
		}
		return result;
	}
	
}
