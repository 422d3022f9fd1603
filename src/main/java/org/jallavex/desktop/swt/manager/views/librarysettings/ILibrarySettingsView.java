package org.jallavex.desktop.swt.manager.views.librarysettings;

import org.jallavex.library.LibraryRecord;

/** A part of the library settings: shows a library record's values, checks them and writes them back. */
public interface ILibrarySettingsView {
    void populate(LibraryRecord r);

    /** "" when the shown values are valid, else what is wrong. */
    String validate();

    /** Writes the shown values into the record; false when they are not valid. */
    boolean fetch(LibraryRecord r);
}
