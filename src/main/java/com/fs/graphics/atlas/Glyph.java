/*
 * A plain holder for a character code and its x and y offsets; AtlasLoader fills one per glyph
 * line, reading x offset, y offset, then char code.
 */
package com.fs.graphics.atlas;

public class Glyph {

	private int charCode;
	
	private int xOffset;
	private int yOffset;
	
	public int getCharCode() {
		return charCode;
	}
	public void setCharCode(int charCode) {
		this.charCode = charCode;
	}
	public int getXOffset() {
		return xOffset;
	}
	public void setXOffset(int xOffset) {
		this.xOffset = xOffset;
	}
	public int getYOffset() {
		return yOffset;
	}
	public void setYOffset(int yOffset) {
		this.yOffset = yOffset;
	}
	
	
}
