/*
 * Opens resources by name: a file of that name, relative to the working directory, where one
 * exists, otherwise a resource on the classpath.
 */
package com.fs.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ResourceManager {
	/** The shared instance */
	private static ResourceManager instance = new ResourceManager();
	
	/**
	 * @return The shared instance
	 */
	public static ResourceManager getInstance() {
		return instance;
	}
	
	/**
	 * Open a resource for reading
	 * 
	 * @param name The file or classpath name of the resource
	 * @return A stream of the resource's bytes
	 * @throws IOException Indicates the resource was not found or could not be opened
	 */
	public InputStream openStream(String name) throws IOException {
		File file = new File(name);
		if (file.isFile()) {
			return new FileInputStream(file);
		}
		InputStream in = ResourceManager.class.getClassLoader().getResourceAsStream(name);
		if (in == null) {
			throw new FileNotFoundException("Resource not found: " + name);
		}
		return in;
	}
}
