/*
 * One atlas description as AtlasLoader read it: the info line's font values, the common line's
 * sizes, the page's file entry and texture id, and the sprite regions and glyphs in file order.
 * scaleW and scaleH are the size of the page's texture.
 */
package com.fs.graphics.atlas;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain holder that only setters fill: every number starts at zero, and the strings and entries
 * array start at null until a setter runs. Nothing checks that the values agree with each other.
 */
public class AtlasPage {

	/**
	 * Set once by the constructor; there is no setter for it.
	 */
	private String path;
	
	private String face;
	private int size;
	private int bold;
	private int italic;
	private String charset;
	private int unicode;
	private int stretchH;
	private int smooth;
	private int antiAliasing;
	/**
	 * Held as a string and not split into numbers here; spacing is held the same way.
	 */
	private String padding;
	private String spacing;
	private int outline;
	private int lineHeight;
	private int base;
	private int scaleW;
	private int scaleH;
	private int pages;
	private int packed;
	/**
	 * setEntries keeps the array it is given, and getEntries returns that same array, so a change
	 * made through either one shows in the page.
	 */
	private AtlasEntry[] entries;
	private String textureId;
	
	/**
	 * Filled by addRegion in call order. getRegions and getGlyphs return these lists themselves,
	 * so anything added or removed through them changes the page.
	 */
	private List<SpriteRegion> regions = new ArrayList<SpriteRegion>();
	private List<Glyph> glyphs = new ArrayList<Glyph>();
	
	public AtlasPage(String path) {
		this.path = path;
	}
	
	public String getPath() {
		return path;
	}
	public String getFace() {
		return face;
	}
	public void setFace(String face) {
		this.face = face;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public int getBold() {
		return bold;
	}
	public void setBold(int bold) {
		this.bold = bold;
	}
	public int getItalic() {
		return italic;
	}
	public void setItalic(int italic) {
		this.italic = italic;
	}
	public String getCharset() {
		return charset;
	}
	public void setCharset(String charset) {
		this.charset = charset;
	}
	public int getUnicode() {
		return unicode;
	}
	public void setUnicode(int unicode) {
		this.unicode = unicode;
	}
	public int getStretchH() {
		return stretchH;
	}
	public void setStretchH(int stretchH) {
		this.stretchH = stretchH;
	}
	public int getSmooth() {
		return smooth;
	}
	public void setSmooth(int smooth) {
		this.smooth = smooth;
	}
	public int getAntiAliasing() {
		return antiAliasing;
	}
	public void setAntiAliasing(int antiAliasing) {
		this.antiAliasing = antiAliasing;
	}
	public String getPadding() {
		return padding;
	}
	public void setPadding(String padding) {
		this.padding = padding;
	}
	public String getSpacing() {
		return spacing;
	}
	public void setSpacing(String spacing) {
		this.spacing = spacing;
	}
	public int getOutline() {
		return outline;
	}
	public void setOutline(int outline) {
		this.outline = outline;
	}
	public int getLineHeight() {
		return lineHeight;
	}
	public void setLineHeight(int lineHeight) {
		this.lineHeight = lineHeight;
	}
	public int getBase() {
		return base;
	}
	public void setBase(int base) {
		this.base = base;
	}
	public int getScaleW() {
		return scaleW;
	}
	public void setScaleW(int scaleW) {
		this.scaleW = scaleW;
	}
	public int getScaleH() {
		return scaleH;
	}
	public void setScaleH(int scaleH) {
		this.scaleH = scaleH;
	}
	public int getPages() {
		return pages;
	}
	public void setPages(int pages) {
		this.pages = pages;
	}
	public int getPacked() {
		return packed;
	}
	public void setPacked(int packed) {
		this.packed = packed;
	}
	public AtlasEntry[] getEntries() {
		return entries;
	}
	public void setEntries(AtlasEntry[] entries) {
		this.entries = entries;
	}
	public String getTextureId() {
		return textureId;
	}
	public void setTextureId(String textureId) {
		this.textureId = textureId;
	}
	/**
	 * Returns scaleH, the same value as getScaleH, because scaleW and scaleH are the size of the
	 * page's texture.
	 */
	public int getTextureHeight() {
		return scaleH;
	}
	/**
	 * Appends without looking for duplicates, so a region added twice is listed twice.
	 */
	public void addRegion(SpriteRegion region) {
		regions.add(region);
	}
	public List<SpriteRegion> getRegions() {
		return regions;
	}
	public void addGlyph(Glyph glyph) {
		glyphs.add(glyph);
	}
	public List<Glyph> getGlyphs() {
		return glyphs;
	}
	
}
