/*
 * Names two media kinds, audiobook and podcast, as lowercase constants.
 */
package org.jallavex.bookfiles;

public enum MediaKind
{
	audiobook,
	podcast
}
