/*
 * File item with a one-character index letter, used for alphabetical grouping, and an optional
 * extra text.
 */
package app.storage.model;

import android.text.TextUtils;

import lib.pinyin.PinyinUtils;

public class LetterItem extends FileItem {

	private String indexLetter;


	public LetterItem(String path) {
		super(path);
	}
	private String extraText;


	/**
	 * Takes the first character of name. A Chinese character gives the first letter of its pinyin,
	 * A–Z is kept as is, and a–z is upper-cased, so "movie" gives "M". An empty name or any other
	 * character gives "#".
	 */
	private void computeIndexLetter() {
		if (TextUtils.isEmpty(name)) {
			indexLetter = "#";
			return;
		}

		char c = name.charAt(0);
		if (PinyinUtils.isChinese(c)) {
			indexLetter = PinyinUtils.toPinyin(c).substring(0, 1);
		} else if ((c >= 'A') && (c <= 'Z')) {
			indexLetter = name.substring(0, 1);
		} else if ((c >= 'a') && (c <= 'z')) {
			indexLetter = name.substring(0, 1).toUpperCase();
		} else {
			indexLetter = "#";
		}
	}


	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * The letter is computed only here, so it stays null until setName is called. Any argument
	 * works, even an empty one that is ignored.
	 */
	@Override
	public void setName(String name) {
		super.setName(name);
		computeIndexLetter();
	}

	public void setSelected(boolean selected) {
	}


	public void setExtraText(String extraText) {
		// Null is stored as an empty string; before the first call the field is null.
		this.extraText = extraText != null ? extraText : "";
	}

	public String getExtraText() {
		return extraText;
	}

	public String getIndexLetter() {
		return indexLetter;
	}
	
	@Override
	public String toString() {
		return "VideoItem <" + path + " - " + name + " - " + size + ">";
	}
}
