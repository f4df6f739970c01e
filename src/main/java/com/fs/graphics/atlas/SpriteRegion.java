/*
 * A mutable holder for one rectangle of an atlas page: the integer texture rectangle, drawing
 * offsets, advance, padding, an index and four float UV values. AtlasLoader fills the integer
 * fields from one sprite line, in file order, except right, which it computes from the page's
 * texture height.
 */
package com.fs.graphics.atlas;

public class SpriteRegion {

	private int index;
	
	// Texture coordinates
	private int left;
	private int top;
	private int width;
	private int height;
	
	// Draw coordinates
	private int offsetX;
	private int offsetY;
	/**
	 * AtlasLoader sets this to the page texture height, minus the line's third value, minus this
	 * region's height.
	 */
	private int right;
	
	private int advance;
	private int padding;
	
	// UVs
	private float u0;
	private float v0;
	
	private float u1;
	private float v1;

	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getLeft() {
		return left;
	}
	public void setLeft(int left) {
		this.left = left;
	}
	public int getPadding() {
		return padding;
	}
	public void setPadding(int padding) {
		this.padding = padding;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getTop() {
		return top;
	}
	public void setTop(int top) {
		this.top = top;
	}
	public int getAdvance() {
		return advance;
	}
	public void setAdvance(int advance) {
		this.advance = advance;
	}
	public int getOffsetX() {
		return offsetX;
	}
	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}
	public int getRight() {
		return right;
	}
	public void setRight(int right) {
		this.right = right;
	}
	public int getOffsetY() {
		return offsetY;
	}
	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}
	public float getV1() {
		return v1;
	}
	public void setV1(float v1) {
		this.v1 = v1;
	}
	public float getU1() {
		return u1;
	}
	public void setU1(float u1) {
		this.u1 = u1;
	}
	public float getU0() {
		return u0;
	}
	public void setU0(float u0) {
		this.u0 = u0;
	}
	public float getV0() {
		return v0;
	}
	public void setV0(float v0) {
		this.v0 = v0;
	}
	
	
}
