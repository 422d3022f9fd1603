package org.jallavex.bookfiles;

/**
 * Coarse kind of a library entry, taken from its extension (see ExtensionMap). A FileEntry has
 * children exactly when its kind is dir.
 */
public enum Kind {
	other,
	audio,
	image,
	json,
	txt,
	dir
}
