/*
 * A single-instance enum that classifies file names by their last extension, lowercased and with
 * its dot, using two static tables: one to a broad Kind, one to a media FileType. For files, a
 * name with no dot or an unlisted extension falls back to Kind.other and to a null file type.
 */
package org.jallavex.bookfiles;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.library.FileRoot;

public enum ExtensionMap {
	instance;

	private static final Log log = LogFactory.getLog(ExtensionMap.class);
	/**
	 * The tables cover different sets: ".png" and ".aaxc" have a Kind but no FileType, while
	 * ".pdf" has a FileType but no Kind, so a PDF is Kind.other.
	 */
	static final HashMap<String, Kind> extensionKindMap;
	static final HashMap<String, FileType> extensionMediaTypeMap;

	static {
		extensionKindMap = new HashMap<>();
		extensionMediaTypeMap = new HashMap<>();

		extensionKindMap.put(".m4a", Kind.audio);
		extensionKindMap.put(".m4b", Kind.audio);
		extensionKindMap.put(".mp3", Kind.audio);
		extensionKindMap.put(".aax", Kind.audio);
		extensionKindMap.put(".aaxc", Kind.audio);
		extensionKindMap.put(".aa", Kind.audio);

		extensionKindMap.put(".png", Kind.image);
		extensionKindMap.put(".jpg", Kind.image);
		extensionKindMap.put(".jpeg", Kind.image);
		extensionKindMap.put(".gif", Kind.image);

		extensionKindMap.put(".json", Kind.json);
		extensionKindMap.put(".txt", Kind.txt);
		extensionKindMap.put(".info", Kind.txt);

		extensionMediaTypeMap.put(".m4a", FileType.M4A);
		extensionMediaTypeMap.put(".m4b", FileType.M4B);
		extensionMediaTypeMap.put(".aax", FileType.AAX);
		extensionMediaTypeMap.put(".mp3", FileType.MP3);

		extensionMediaTypeMap.put(".jpg", FileType.ART);
		extensionMediaTypeMap.put(".pdf", FileType.PDF);
	}
	
	public Kind determineKind(File f) {
		// A name without a dot that is not on disk yet is a folder still to be made.
		if (!f.exists() && f.getName().lastIndexOf('.') == -1)
			return Kind.dir;
		// Otherwise the disk decides directory versus file, so a missing "a.mp3" is still audio.
		return determineKind(f.isDirectory(), f.getName());
	}
	
	public Kind determineKind(boolean dir, String name) {
		Kind kind;
		
		if (dir) {
			kind = Kind.dir;
		} else {
			// The extension starts at the last dot, so "a.b.M4B" gives ".m4b". A file name without a
			// dot is reported as Kind.other.
			int ch = name.lastIndexOf('.');
			if (ch != -1) {
				String ext = name.substring(ch).toLowerCase();
				kind = extensionKindMap.get(ext);
			} else {
				kind = Kind.other;
				if (Version.isDev)
					log.info("Missing directory or extension " + name);
			}

			// Covers extensions not in the table, so "x.pdf" gives Kind.other.
			if (kind == null)
				kind = Kind.other;
		}
		return kind;
	}

	/**
	 * Returns null when the name has no dot or its extension is not listed, as for "cover.png".
	 */
	FileType determineFileType(String name) {
		FileType kind = null;
		int ch = name.lastIndexOf('.');
		if (ch != -1) {
			String ext = name.substring(ch).toLowerCase();
			kind = extensionMediaTypeMap.get(ext);
		}

		return kind;
	}

	@Deprecated
	public FileType xxxdetermineFileType(FileRoot root, File f) {
		// ART and THUMB roots set the type by root alone; otherwise directories give null and
		// files go by extension.
		if (root != null) {
			switch (root.getFileRootKind()) {
				case ART:
					return FileType.ART;
				case THUMB:
					return FileType.THUMB;
				default:
					break;
			}
		}

		FileType kind = null;

		if (!f.isDirectory()) {
			String name = f.getName();
			int ch = name.lastIndexOf('.');
			if (ch != -1) {
				String ext = name.substring(ch).toLowerCase();
				kind = extensionMediaTypeMap.get(ext);
			}
		}

		return kind;
	}
}
