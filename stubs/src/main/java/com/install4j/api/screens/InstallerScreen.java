/* Stand-in for the install4j API (outside library, not served by any registry): a screen of the installer. */
package com.install4j.api.screens;

public interface InstallerScreen {
}
