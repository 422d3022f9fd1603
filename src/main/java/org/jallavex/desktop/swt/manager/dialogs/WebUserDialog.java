package org.jallavex.desktop.swt.manager.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.Screenshot;
import org.jallavex.webserver.auth.AuthService;
import org.jallavex.webserver.auth.WebUser;

import java.util.List;

/**
 * Adds a web server user, or edits one: name, role and password. An edited user is changed in place;
 * a blank password keeps the user's password.
 */
public class WebUserDialog extends JFaceDialog {
    private final WebUser user;
    private final List<WebUser> users;
    private Text name, password, confirm;
    private Combo role;
    private Label error;
    /** The user added or edited, set on OK. */
    public WebUser result;

    public WebUserDialog(Shell parent, WebUser user, List<WebUser> users) {
        super(parent);
        this.user = user;
        this.users = users;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(Translate.instance.getString(user == null ? "WEB_USER_ADD" : "WEB_USER_EDIT"));
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite c = (Composite) super.createDialogArea(parent);
        c.setLayout(new GridLayout(2, false));
        name = text(c, "WEB_USER_NAME", SWT.BORDER);
        new Label(c, SWT.NONE).setText(Translate.instance.getString("WEB_USER_ROLE"));
        role = new Combo(c, SWT.DROP_DOWN | SWT.READ_ONLY);
        for (AuthService.Role r : AuthService.Role.values()) role.add(Translate.instance.getString("WEB_ROLE_" + r.name()));
        password = text(c, "WEB_USER_PASSWORD", SWT.BORDER | SWT.PASSWORD);
        confirm = text(c, "WEB_USER_CONFIRM", SWT.BORDER | SWT.PASSWORD);
        error = new Label(c, SWT.WRAP);
        error.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        if (user != null) {
            name.setText(user.name());
            role.select(user.roleOrDefault().ordinal());
        } else {
            // The first user is the admin; later ones listen.
            role.select((users.isEmpty() ? AuthService.Role.ADMIN : AuthService.Role.LISTENER).ordinal());
        }
        name.addListener(SWT.Modify, e -> check());
        password.addListener(SWT.Modify, e -> check());
        confirm.addListener(SWT.Modify, e -> check());
        return c;
    }

    private Text text(Composite c, String key, int style) {
        new Label(c, SWT.NONE).setText(Translate.instance.getString(key));
        Text t = new Text(c, style);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.widthHint = 240;
        t.setLayoutData(gd);
        t.getAccessible().addAccessibleListener(new org.eclipse.swt.accessibility.AccessibleAdapter() {
            @Override
            public void getName(org.eclipse.swt.accessibility.AccessibleEvent e) {
                e.result = Translate.instance.getString(key);
            }
        });
        return t;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        check();
        Screenshot.ready(Screenshot.Target.web_user_dialog, getShell());
    }

    /** What keeps OK from being pressed, or "". */
    String problem() {
        String n = WebUser.normalize(name.getText());
        if (n.isEmpty()) return Translate.instance.getString("WEB_USER_ERROR_NAME");
        for (WebUser u : users) {
            if (u != user && u != null && u.name().equals(n)) return Translate.instance.format("WEB_USER_ERROR_DUPLICATE", n);
        }
        boolean needsPassword = user == null || !user.hasPassword();
        if (needsPassword && password.getText().isEmpty()) return Translate.instance.format("WEB_USER_ERROR_PASSWORD", n);
        if (!password.getText().equals(confirm.getText())) return Translate.instance.getString("WEB_USER_ERROR_CONFIRM");
        return "";
    }

    private void check() {
        if (error == null || error.isDisposed()) return;
        String p = problem();
        error.setText(p);
        error.getParent().layout();
        if (getButton(IDialogConstants.OK_ID) != null) getButton(IDialogConstants.OK_ID).setEnabled(p.isEmpty());
    }

    @Override
    protected void okPressed() {
        if (!problem().isEmpty()) return;
        AuthService.Role r = AuthService.Role.values()[Math.max(0, role.getSelectionIndex())];
        String n = WebUser.normalize(name.getText());
        if (user == null) {
            result = new WebUser(n, r, password.getText());
        } else {
            result = user;
            if (!n.equals(user.name())) {
                // A new name is a new user with the old password hash.
                WebUser renamed = new WebUser(n, r, null);
                renamed.hash = user.hash;
                users.set(users.indexOf(user), renamed);
                result = renamed;
            }
            result.role = r.name();
            if (!password.getText().isEmpty()) result.setPassword(password.getText());
        }
        super.okPressed();
    }
}
