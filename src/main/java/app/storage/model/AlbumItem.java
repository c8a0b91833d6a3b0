/*
 * File item for an album folder that records, when it is constructed, whether its path contains
 * the public DCIM directory path.
 */
package app.storage.model;

import app.storage.StoragePaths;

import java.io.File;

public class AlbumItem extends FileItem {
	private final boolean inDcim;
	private int photoCount;
	
	public AlbumItem(String path) {
		super(path);
		
		// This is a substring test, so the DCIM path matches anywhere in the path.
		inDcim = path.contains(StoragePaths.dcimDir);
	}
	
	public AlbumItem(File file) {
		this(file.getAbsolutePath());
	}

	public boolean isInDcim() {
		return inDcim;
	}

	@Override
	public String toString() {
		return "AlbumItem <" + path + " - " + photoCount + ">";
	}
	
}
