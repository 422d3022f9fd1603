/*
 * Columns of the files table; each display name is looked up by upper-casing the constant, e.g.
 * FILE_TYPE.
 */
package org.jallavex.desktop.swt.manager.editor;

import org.jallavex.desktop.swt.i8n.Translate;

public enum FilesColumn {
    file_type, size, path;

    public String displayName() {
        return Translate.instance.getString(name().toUpperCase());
    }
}
