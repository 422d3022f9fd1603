/*
 * Lists nine file types, each with a display label and an extension lookup delegated to
 * FileTypeUtils.
 */
package org.jallavex.bookfiles;

public enum FileType {
    /**
     * FileSetArray indexes its counts by these ordinals, so adding a constant needs no change
     * there.
     */
    AAX, M4B, M4A, MP3, PDF, ZIP, ART, THUMB, TRANSCRIPT;

    public String displayName() {
        String out;

        switch (this) {
            case AAX:
                out = "Audible (AAX)";
                break;
            case ART:
                out = "Image";
                break;
            case MP3:
                out = "MP3";
                break;
            case M4B:
                out = "M4B";
                break;
            case PDF:
                out = "PDF";
                break;
            case ZIP:
                out = "ZIP";
                break;
            case M4A:
                out = "M4A";
                break;
            case THUMB:
                out = "Thumbnail";
                break;
            case TRANSCRIPT:
                out = "Transcript";
                break;
            // Reached only by a constant without its own case: the assert fails when assertions
            // are enabled, and otherwise the lowercase constant name is returned.
            default:
                out = name().toLowerCase();
                assert (false);
        }
        return out;
    }

    /**
     * The text is lowercase except for the special cases handled in FileTypeUtils.
     */
    public String getExtensionWithDot() {
        return FileTypeUtils.getExtensionWithDot(this);
    }
}
