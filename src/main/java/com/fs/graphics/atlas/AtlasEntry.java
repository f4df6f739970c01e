/*
 * Names one file of an atlas with its page and frame numbers; AtlasLoader builds one entry from
 * the page line, with page 0 and the file's id as frame.
 */
package com.fs.graphics.atlas;

public class AtlasEntry {

	private String name;
	
	private int page;
	private int frame;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getPage() {
		return page;
	}
	public void setPage(int page) {
		this.page = page;
	}
	public int getFrame() {
		return frame;
	}
	public void setFrame(int frame) {
		this.frame = frame;
	}
	
}
