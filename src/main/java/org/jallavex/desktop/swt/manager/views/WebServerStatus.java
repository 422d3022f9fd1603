package org.jallavex.desktop.swt.manager.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.WebServerLauncher;
import org.jallavex.desktop.swt.prefs.Prefs;
import org.jallavex.webserver.NetAddresses;
import org.jallavex.webserver.auth.WebUser;
import org.jallavex.desktop.swt.gui.ExternalBrowser;

import java.util.ArrayList;
import java.util.List;

/** The web server's state in Preferences: running (with its link), starting, stopped or failed, and its users. */
public class WebServerStatus extends Composite {
    private final Prefs prefs;
    private final Link state;
    private final Label users;
    private List<WebUser> pending;

    public WebServerStatus(Composite parent, Prefs prefs) {
        super(parent, SWT.NONE);
        this.prefs = prefs;
        this.pending = prefs.webUsers == null ? new ArrayList<>() : prefs.webUsers;
        setLayout(new GridLayout(1, false));
        setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        state = new Link(this, SWT.NONE);
        state.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        state.addListener(SWT.Selection, e -> ExternalBrowser.instance.browse(e.text));
        users = new Label(this, SWT.WRAP);
        users.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Runnable listener = () -> SWTAsync.run(() -> {
            if (!isDisposed()) refresh();
        });
        WebServerLauncher.addStatusListener(listener);
        addDisposeListener(e -> WebServerLauncher.removeStatusListener(listener));
        refresh();
    }

    /** Shows the users that Preferences will save, before they are saved. */
    public void setPendingUsers(ArrayList<WebUser> list) {
        pending = new ArrayList<>(list);
        refresh();
    }

    void refresh() {
        Translate t = Translate.instance;
        String text = switch (WebServerLauncher.getStatus()) {
            case Running -> {
                String url = NetAddresses.serverUrl(prefs.webServerHost, prefs.webServerPort);
                yield t.format("WEB_SERVER_STATUS_RUNNING", "<a href=\"" + url + "\">" + url + "</a>");
            }
            case Starting -> t.getString("WEB_SERVER_STATUS_STARTING");
            case Error -> t.format("WEB_SERVER_STATUS_ERROR", WebServerLauncher.getLastError());
            default -> t.getString("WEB_SERVER_STATUS_STOPPED");
        };
        state.setText(text);
        int admins = 0;
        for (WebUser u : pending) if (u != null && u.isAdmin()) admins++;
        users.setText(t.format("WEB_SERVER_STATUS_USERS", pending.size(), admins));
        layout();
    }
}
