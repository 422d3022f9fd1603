/*
 * Mouse listener that, when the button is released over its widget, closes the given about dialog
 * first and then runs the License command through the shared CommandCenter instance.
 */
package org.jallavex.desktop.swt.manager.dialogs;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.jallavex.desktop.swt.manager.menu.Command;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;

class LicenseLinkAdapter extends MouseAdapter {
    final NewAboutDialog dialog;

    LicenseLinkAdapter( final NewAboutDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public void mouseUp(MouseEvent mouseEvent) {
        dialog.close();
        CommandCenter.instance.execute(Command.License);
    }

}
