/*
 * Lists the ways a split can be made; SplitRequest.mode defaults to CHAPTER.
 */
package org.jallavex.convert;

public enum SplitMode {
	NONE, CHAPTER, TIME, TIME_AND_CHAPTER, YOTO
}
