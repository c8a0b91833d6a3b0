/*
 * Maps a file's extension to the MIME type sent with it, and falls back to
 * application/octet-stream for a null path, a name with no dot or an unknown extension.
 */
package com.zalletia.hisenseshare;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The MIME type of a file by its extension, as the TV is told it; never null.
 */
public class MimeUtil {
	private static final Map<String, String> TYPES = new HashMap<String, String>();

	static {
		// A flat list of pairs, extension then type, so it must keep an even length; a repeated
		// extension would keep the later type.
		String[] table = {
				"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
				"bmp", "image/bmp", "webp", "image/webp",
				"mp3", "audio/mpeg", "wav", "audio/x-wav", "aac", "audio/aac", "m4a", "audio/mp4",
				"flac", "audio/flac", "ogg", "audio/ogg", "wma", "audio/x-ms-wma", "amr", "audio/amr",
				"mp4", "video/mp4", "3gp", "video/3gpp", "mkv", "video/x-matroska", "avi", "video/x-msvideo",
				"mov", "video/quicktime", "wmv", "video/x-ms-wmv", "flv", "video/x-flv", "ts", "video/mp2ts",
				"rmvb", "video/vnd.rn-realvideo", "mpg", "video/mpeg", "mpeg", "video/mpeg",
				"pdf", "application/pdf", "doc", "application/msword",
				"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
				"xls", "application/vnd.ms-excel",
				"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
				"ppt", "application/vnd.ms-powerpoint",
				"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
				"txt", "text/plain", "htm", "text/html", "html", "text/html",
				"apk", "application/vnd.android.package-archive",
		};
		for (int i = 0; i < table.length; i += 2) {
			TYPES.put(table[i], table[i + 1]);
		}
	}

	public static String getMimeType(String path) {
		int dot = path == null ? -1 : path.lastIndexOf('.');
		// Takes everything after the last dot and lowercases it with Locale.US, so the device
		// language's case rules cannot change letters. "IMG.JPG" gives "image/jpeg"; "a.tar.gz"
		// looks up "gz" and falls back; "/my.dir/file" looks up "dir/file" and falls back too.
		String type = dot < 0 ? null : TYPES.get(path.substring(dot + 1).toLowerCase(Locale.US));
		return type == null ? "application/octet-stream" : type;
	}
}
