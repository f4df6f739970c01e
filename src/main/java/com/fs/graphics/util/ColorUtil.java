/*
 * Colour helpers for GL drawing.
 */
package com.fs.graphics.util;

import java.awt.Color;

import org.lwjgl.opengl.GL11;

public class ColorUtil {

	/**
	 * Set the current GL colour
	 * 
	 * @param color The colour, alpha included
	 */
	public static void setGlColor(Color color) {
		GL11.glColor4ub((byte) color.getRed(), (byte) color.getGreen(), (byte) color.getBlue(), (byte) color.getAlpha());
	}
	
	/**
	 * Scale a colour's red, green and blue by a brightness, held to 0..255; alpha is kept
	 * 
	 * @param color The colour to scale
	 * @param brightness The factor to scale by
	 * @return The scaled colour
	 */
	public static Color applyBrightness(Color color, float brightness) {
		return new Color(clamp(color.getRed() * brightness), clamp(color.getGreen() * brightness),
				clamp(color.getBlue() * brightness), color.getAlpha());
	}
	
	/**
	 * @param value A colour component
	 * @return The component held to 0..255
	 */
	private static int clamp(float value) {
		return (int) Math.max(0, Math.min(255, value));
	}
}
