/*
 * Names the columns of the annotation table and gives each one a translated heading. Some columns
 * map to a fixed translation key, and the rest use their upper-cased name as the key.
 */
package org.jallavex.desktop.swt.manager.editor;

import org.jallavex.desktop.swt.i8n.Translate;

public enum AnnotationColumn {
    date, startPosition, type, text, creationTime, endPosition, lastModificationTime, annotationId, title, note;
    public String displayName() {
        String k = switch (this) {
            case startPosition -> "START_POSITION";
            case type -> "TYPE";
            case creationTime -> "CREATED_DATE";
            case lastModificationTime -> "LAST_MODIFIED";
            case note -> "ANNOTATION_NOTE";
            case title -> "ANNOTATION_TITLE";
            // Columns without their own case use the upper-cased constant name, so text looks up
            // "TEXT" and endPosition looks up "ENDPOSITION".
            default -> name().toUpperCase();
        };
        String out = Translate.instance.getTranslation(k);
        // A missing translation is an error rather than a blank heading, and the failed key
        // becomes the exception message.
        if (out == null)
            throw new RuntimeException(k);
        return out;
    }
}
