package org.jallavex.desktop.swt.manager.editor;

import org.jallavex.desktop.swt.i8n.Translate;

/** The columns of the chapter table; the headers are translation keys made from the names, e.g. CHAPTER_TITLE. */
public enum ChapterColumn {
    title, notes, start_offset_ms, length_ms, controls;

    public String displayName() {
        return Translate.instance.getString("CHAPTER_" + name().toUpperCase());
    }
}
