/*
 * File item for a photo; its title and index are only reported by toString.
 */
package app.storage.model;

import java.io.File;

public class PhotoItem extends FileItem {
	private String photoTitle;
	private int photoIndex;

	public PhotoItem(File file) {
		super(file);
	}

	@Override
	public String toString() {
		return "PhotoItem <" + path + " - " + photoTitle + " - " + photoIndex + ">";
	}
}
