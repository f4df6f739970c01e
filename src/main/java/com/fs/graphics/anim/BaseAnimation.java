/*
 * The clock of a frame animation: advance moves the elapsed time, and getCurrFrame turns it into a
 * frame index, wrapping round when looping and holding on the last frame when not. Reversed, the
 * frames count down from the last one.
 */
package com.fs.graphics.anim;

public class BaseAnimation {
	/** The number of frames in the animation */
	private int numFrames;
	
	/** The time one pass through all frames takes, in seconds */
	private float duration;
	
	/** True if the animation starts again after its last frame */
	private boolean looping;
	
	/** True if the frames play from the last to the first */
	private boolean reverse;
	
	/** The time played so far, in seconds */
	private float elapsed = 0;
	
	/**
	 * Move the animation on
	 * 
	 * @param seconds The time passed, in seconds
	 */
	public void advance(float seconds) {
		elapsed += seconds;
	}
	
	/**
	 * Get the frame to show at the time played so far. For example, 3 frames over 3 seconds show
	 * frame 1 after 1.5 seconds, and frame 0 (looping) or 2 (not looping) after 3.5 seconds.
	 * 
	 * @return The index of the current frame
	 */
	public int getCurrFrame() {
		int frame = (int) (elapsed / duration * numFrames);
		if (looping) {
			frame = frame % numFrames;
		} else {
			frame = Math.min(frame, numFrames - 1);
		}
		return reverse ? numFrames - 1 - frame : frame;
	}
	
	/**
	 * @return The number of frames in the animation
	 */
	public int getNumFrames() {
		return numFrames;
	}
	
	/**
	 * @param numFrames The number of frames in the animation
	 */
	public void setNumFrames(int numFrames) {
		this.numFrames = numFrames;
	}
	
	/**
	 * @param duration The time one pass through all frames takes, in seconds
	 */
	public void setDuration(float duration) {
		this.duration = duration;
	}
	
	/**
	 * @param looping True if the animation starts again after its last frame
	 */
	public void setLooping(boolean looping) {
		this.looping = looping;
	}
	
	/**
	 * @return True if the frames play from the last to the first
	 */
	public boolean isReverse() {
		return reverse;
	}
	
	/**
	 * @param reverse True if the frames play from the last to the first
	 */
	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}
}
