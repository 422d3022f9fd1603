package org.jallavex.desktop.swt.manager.menu;

import org.jallavex.desktop.swt.i8n.Translate;

/**
 * Every command the main window's menus, hint links ("cmd://NAME"), dialogs and the
 * META/commands.json automation file can run. All of them run through
 * {@link CommandCenter#execute(Command)}. The names are stable: they are written into
 * commands.json and status.json by other programs.
 */
public enum Command {
    // File
    Import_Books,
    Import_Directory,
    Import_URL,
    Export_Book_List,
    Export_CSV,
    Export_JSON,
    Export_Excel,
    Export_Web_Page,
    Cover_Poster,
    Log_Window,
    Quit,

    // Edit / Library
    Get_Info,
    Rename_Book,
    Delete_Books,
    Refresh_Files,
    Orphaned_Files,
    Manage_Libraries,
    New_Library,
    Open_Library,
    Migrate_Library,
    Library_Settings,
    Preferences,

    // Audible
    Connect,
    Browser,
    Manage_Accounts,
    Sync_Quick,
    Sync_Full,

    // Actions
    Download_All,
    Convert_All,
    Split_Books,
    Join_Files,
    Export_Yoto,
    Transcribe,
    Try_Transcribe,
    Cancel_All_Jobs,

    // Help
    AI_Help,
    About,
    License,
    Purchase,
    Check_For_Updates,
    Send_Bug_Report,
    Diagnostics,
    ;

    /**
     * The i18n key of the command: COMMAND_ plus the upper-case name, e.g. COMMAND_IMPORT_BOOKS.
     */
    public String key() {
        return "COMMAND_" + name().toUpperCase();
    }

    /**
     * The translated menu text; without a translation the name with spaces for underscores.
     */
    public String displayName() {
        return Translate.instance.commandName(name(), name().replace('_', ' '));
    }

    /**
     * The display name, so the command can be offered directly as a button or list entry (as
     * the Manage Libraries dialog does). Use name() for the stable identifier.
     */
    @Override
    public String toString() {
        return displayName();
    }

    /**
     * Commands that act on the books selected in the book table.
     */
    public boolean needsSelection() {
        switch (this) {
            case Get_Info:
            case Rename_Book:
            case Delete_Books:
            case Split_Books:
            case Export_Yoto:
            case Transcribe:
                return true;
            default:
                return false;
        }
    }

    /**
     * Commands that need an open library.
     */
    public boolean needsLibrary() {
        switch (this) {
            case Import_Books:
            case Import_Directory:
            case Import_URL:
            case Export_Book_List:
            case Export_CSV:
            case Export_JSON:
            case Export_Excel:
            case Export_Web_Page:
            case Cover_Poster:
            case Refresh_Files:
            case Orphaned_Files:
            case Migrate_Library:
            case Library_Settings:
            case Sync_Quick:
            case Sync_Full:
            case Download_All:
            case Convert_All:
            case Join_Files:
            case Try_Transcribe:
                return true;
            default:
                return needsSelection();
        }
    }

    /**
     * Commands an external program may put in META/commands.json (the list status.json shows).
     */
    public boolean allowedInCommandFile() {
        switch (this) {
            case Quit:
            case Download_All:
            case Convert_All:
            case Sync_Full:
            case Sync_Quick:
            case Refresh_Files:
            case Cancel_All_Jobs:
            case Export_Web_Page:
                return true;
            default:
                return false;
        }
    }
}
