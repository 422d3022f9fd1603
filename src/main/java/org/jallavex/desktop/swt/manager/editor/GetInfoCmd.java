/*
 * Commands a tab is asked about through enabled(), such as FilesView's PLAY.
 */
package org.jallavex.desktop.swt.manager.editor;

public enum GetInfoCmd {
    AUTO_FILL, PLAY,
}
