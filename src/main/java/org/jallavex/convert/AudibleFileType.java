/*
 * Lists the Audible container variants an AudibleProbe can detect.
 */
package org.jallavex.convert;

public enum AudibleFileType {
    AA, AAX, AAXC, M4A
}
