package com.dalrebex.crowdsource.core;

import java.io.File;

/**
 * 
 * Pieces of code that need to store something
 * temporarily (e.g., media files from photos / profiles, etc.)
 * must rely on this method to get a temporary storage around here
 *
 */
public interface CacheFolderInterface {
	
	/**
	 * Returns the folder used for temporary storage, such as photo media.
	 */
	public File getCacheFolder();

}
