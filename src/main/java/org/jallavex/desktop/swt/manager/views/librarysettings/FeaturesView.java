/*
 * Library settings page with feature checkboxes and an account selector. populate copies a
 * LibraryRecord into the widgets, and fetch copies them back, turning the combo text into the
 * record's account string. The combo holds "all accounts" at index 0 and "no accounts" at index 1,
 * then one nickname per credential in AccountManager order. populate must run before fetch, since
 * the combo is empty until then.
 */
package org.jallavex.desktop.swt.manager.views.librarysettings;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.jallavex.audible.api.AccountManager;
import org.jallavex.audible.api.Credentials;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.library.LibraryRecord;

public class FeaturesView extends GridComposite implements Listener, ILibrarySettingsView {

  private static final Log log = LogFactory.getLog(FeaturesView.class);
  Button enablePodcasts;
  Button enablePeriodicals;
  Button enableMetaUpdates;
  Button enableAnnotations;

  Combo accountCombo;

  /**
   * Adds a two-column row holding a header label and a read-only combo; the label also serves as
   * the combo's accessible name.
   */
  public void createAccounts(Composite parent) {
    int gds = GridData.FILL_HORIZONTAL;

    GridComposite composite = new GridComposite(parent, SWT.NONE, 2, false, gds);
    Label accountLabel = composite.newHeaderLabel("LABEL_ACCOUNTS");
    accountCombo = new Combo(composite, SWT.READ_ONLY);
    GridComposite.setAccessibleName(accountCombo, accountLabel);
  }

  public void createFeatures(Composite composite) {

    GridComposite checks = new GridComposite(composite, SWT.NONE, 2, false, GridData.FILL_HORIZONTAL);
    enablePodcasts = checks.newCheck("ENABLE_PODCASTS");
    enableMetaUpdates = checks.newCheck("ENABLE_META_UPDATES");
    enableAnnotations = checks.newCheck("ENABLE_ANNOTATIONS");


    enablePeriodicals = checks.newCheck("ENABLE_PERIODICALS");
  }

  public FeaturesView(Composite parent) {
    super(parent, SWT.NONE);

    initLayoutFillMax();
    Group g = newGroup("LIBRARY_SETTINGS", 1);

    createFeatures(g);
    createAccounts(g);
  }

  /**
   * Checks the translated "all" and "no" labels first, then credential nicknames. A match gives
   * "userId:nickName", and the first credential wins if two share a nickname. Unknown text is
   * logged and gives "".
   */
  private String getAccountFromCombo() {
    String out = "";
    String account = accountCombo.getText();
    // find account # in combo
    if (account.equals(Translate.instance.getTranslation("ALL_ACCOUNTS"))) {
      out = LibraryRecord.ALL_ACCOUNTS;
    } else if (account.equals(Translate.instance.getTranslation("NO_ACCOUNTS"))) {
      out = LibraryRecord.NO_ACCOUNTS;
    } else {
      List<Credentials> creds = AccountManager.instance.getCredentials();

      for (Credentials c : creds) {
        if (c.getNickName().equals(account)) {
          out = c.getUserId() + ":" + c.getNickName();
          break;
        }
      }
      if (out.isEmpty()) {
        log.error("Account not found: " + account);
        out = "";
      }
    }
    return out;
  }

  @Override
  public void populate(LibraryRecord r) {
    assert (r != null);
    enablePodcasts.setSelection(r.enablePodcasts());
    enableMetaUpdates.setSelection(r.enableRescanUpdates());
    enableAnnotations.setSelection(r.enableAnnotations());
    enablePeriodicals.setSelection(r.enablePeriodicals());

    accountCombo.removeAll();
    accountCombo.add(Translate.instance.getTranslation("ALL_ACCOUNTS"));
    accountCombo.add(Translate.instance.getTranslation("NO_ACCOUNTS"));

    String account = r.getAccounts();
    // Precedence runs from lowest to highest: the default 0, then the credential matching the
    // single library credential, then the ALL or NO setting. For example, if the library's
    // credential is the third in the list, it sits at combo index 2 + 2 = 4.
    int accountIndex = 0; // default to all

    List<Credentials> creds = AccountManager.instance.getCredentials();
    List<Credentials> ours = AccountManager.instance.findLibraryCredential();
    Credentials active = null;
    // A credential is preselected only when exactly one credential belongs to the library.
    if (ours != null && ours.size() == 1) active = ours.get(0);

    for (int x = 0; x < creds.size(); x++) {
      Credentials cred = creds.get(x);
      accountCombo.add(cred.getNickName());

      if (cred.equals(active)) {
        int sz = accountCombo.getItemCount();
        accountIndex = sz - 1;
      }
    }

    if (account.equals(LibraryRecord.ALL_ACCOUNTS)) {
      accountIndex = 0;
    }

    if (account.equals(LibraryRecord.NO_ACCOUNTS)) {
      accountIndex = 1;
    }


    accountCombo.select(accountIndex);
  }


  /**
   * Currently always returns "", so fetch always writes the record.
   */
  public String validate() {
    String s = "";
    return s;
  }

  @Override
  public boolean fetch(LibraryRecord r) {
    String err = validate();
    if (!err.isEmpty()) return false;

    boolean enablePodcasts = this.enablePodcasts.getSelection();
    boolean metaUpdates = enableMetaUpdates.getSelection();
    boolean enableAnnotations = this.enableAnnotations.getSelection();

    String account = getAccountFromCombo();

    r.setEnablePodcasts(enablePodcasts);
    r.setEnablePeriodicals(enablePeriodicals.getSelection());
    r.setEnableMetaUpdates(metaUpdates);
    r.setEnableAnnotations(enableAnnotations);
    r.setAccount(account);

    return true;
  }

  @Override
  public void handleEvent(Event event) {
    refresh();

  }

  private void refresh() {
    String err = validate();
    boolean valid = err.isEmpty();

  }
}
