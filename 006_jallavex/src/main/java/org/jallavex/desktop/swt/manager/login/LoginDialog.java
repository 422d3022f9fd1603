/*
 * Builds and runs one modal step of a login conversation, choosing its controls from the
 * LoginInteractionKind passed in: a login method, a region with legacy and external-browser
 * options, user and password, a captcha, an OTP or CVF code, an MFA choice, or a pasted reply URL.
 * Values are seeded from the input InputOutputs, and OK copies whichever controls exist into a
 * separate result object, which showDialog returns. Key-up listeners keep the OK button's enabled
 * state current through okEnabled. Enter and Esc are routed to the same buttonPressed path as the
 * buttons.
 */
package org.jallavex.desktop.swt.manager.login;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.message.BasicNameValuePair;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.nebula.widgets.tablecombo.TableCombo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jallavex.AudibleRegion;
import org.jallavex.Directories;
import org.jallavex.audible.api.login.InputOutputs;
import org.jallavex.audible.api.login.LoginInteractionKind;
import org.jallavex.audible.api.login.LoginMethod;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.layout.Style;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.desktop.swt.manager.dialogs.JFaceDialog;
import org.jallavex.desktop.swt.manager.views.AnimatedImageLabel;
import org.jallavex.desktop.swt.manager.views.GifImage;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.util.HTTPUtil;
import org.jallavex.util.Platform;
import org.jallavex.util.Util;

/*
 - The dialog content depends on the login step (LoginInteractionKind).
 */
public class LoginDialog extends JFaceDialog implements KeyListener {
    /**
     * Used for the captcha and choice traces and for captcha load failures.
     */
    private static final Log log = LogFactory.getLog(LoginDialog.class);
    /**
     * Minimum dialog width in dialog units, which initializeBounds converts to pixels.
     */
    private static final int dialogMinWidth = 300;

    /**
     * Returned to the caller on OK. It starts as a copy of the input, and buttonPressed overwrites
     * fields from the controls.
     */
    final InputOutputs result;
    /**
     * Source of the initial control values and of the captcha URL, error text and choices. The
     * show-password toggle also writes to it so rebuilt fields keep what was typed.
     */
    final InputOutputs input;
    private Text password;
    private Text text;
    private Text user;
    private AnimatedImageLabel captcha;
    /**
     * Read only when the password field is created, because SWT.PASSWORD cannot be changed on a
     * live Text.
     */
    boolean showPassword = false;
    /**
     * One radio per entry of input.choices, in the same order. It is null unless the kind is
     * choice.
     */
    Button[] choice;

    Button legacyCheck;
    Button externalBrowserCheck;
    Label legacyLabel;

    Composite regionControl;

    StyledText textArea;

    Combo methodCombo;
    Label error;
    Label captchaLabel;
    Translate i18n = Translate.instance;
    /**
     * Fixed for the dialog's life. It selects the layout, the title and message keys, and the
     * captcha rules in okEnabled.
     */
    final LoginInteractionKind kind;
    Button okButton;
    Button cancelButton;

    public LoginDialog(Shell shell, LoginInteractionKind kind, InputOutputs in) {
        super(shell);

        result = new InputOutputs(in);
        // Falls back to an empty InputOutputs so later reads of input need no null checks.
        input = (in != null) ? in : new InputOutputs();
        // The result text starts empty. On OK it is replaced from whichever control this kind
        // shows.
        result.result = "";
        this.kind = kind;
    }

    /**
     * Returns the chosen region, or null when no region control exists. The radio list wins when
     * it has buttons, and the combo branch is reached only when it is empty.
     */
    AudibleRegion getSelectedRegion() {

        if (regionRadio != null && !regionRadio.isEmpty()) {
            for (int j = 0; j < regionRadio.size(); j++) {
                if (regionRadio.get(j).getSelection()) {
                    return (AudibleRegion) regionRadio.get(j).getData();
                }
            }
            // Reaching here means radios exist but none is selected, which the region step never
            // allows.
            assert false;
        }

        int i = -1;

        if (regionControl instanceof TableCombo) {
            TableCombo tableCombo = (TableCombo) regionControl;
            i = tableCombo.getSelectionIndex();
        }

        if (regionControl instanceof Combo) {
            Combo combo = (Combo) regionControl;
            i = combo.getSelectionIndex();
        }

        // -1 covers both no combo control and a combo with nothing selected.
        if (i == -1) {
            return null;
        }

        // Relies on combo items being added in enum order, so index 2 maps to
        // AudibleRegion.values()[2].
        return AudibleRegion.values()[i];
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Returning without calling super keeps the dialog open, for example with user "abc", so
        // the user can correct the input.
        if (buttonId == IDialogConstants.OK_ID) {
            // Applies only when both fields exist, as in the userpass and captcha kinds. A value
            // of 3 characters or fewer in either field is rejected.
            if (user != null && password != null && (user.getText().length() < 4 || password.getText().length() < 4)) {
                MessageBoxFactory.showError(getShell(), "invalid input", "Please enter a valid username and password.");
                return;
            }
            if (user != null) {
                result.user = user.getText();
            }
            if (password != null) {
                result.password = password.getText();
            }
            if (text != null) {
                result.result = text.getText();
            }
            // Later assignments to result.result override earlier ones, though each kind's layout
            // creates only one of these sources.
            if (textArea != null) {
                result.result = textArea.getText();
            }
            {
                // Keeps the region already in result when no region control exists or none is
                // selected.
                AudibleRegion r = getSelectedRegion();
                if (r != null)
                    result.region = r;
            }

            if (legacyCheck != null) {
                result.legacy = legacyCheck.getSelection();
            }
            if (externalBrowserCheck != null) {
                result.externalBrowser = externalBrowserCheck.getSelection();
            }

            if (methodCombo != null) {
                // Combo items are taken to be in LoginMethod enum order, so the index maps
                // straight to a constant.
                result.result = LoginMethod.values()[methodCombo.getSelectionIndex()].name();
            }
            if (methodRadio != null) {
                // In the welcome step each radio's data is a LoginMethod. The selected one's text
                // becomes the result.
                for (Button b : methodRadio) {
                    if (b.getSelection()) {
                        result.result = b.getData().toString();
                    }
                }
            }
            if (choice != null) {
                int index = 0;
                // Walks the pairs in step with the choice buttons, which createChoice built from
                // input.choices in the same order. The value of the selected pair becomes the
                // result.
                for (BasicNameValuePair nv : result.choices) {
                    if (choice[index++].getSelection()) {
                        result.result = nv.getValue();
                        log.info(nv);
                    }
                }
            }

        } else {
            // Both locals refer to this.result, so cancel blanks its password, result and user.
            InputOutputs result = this.result;

            InputOutputs sameResult = this.result;

            result.password = "";
            result.result = "";
            sameResult.user = "";

        }

        super.buttonPressed(buttonId);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);

        shell.setImages(PaintShop.getAppIconList());

        // Looks up a per-kind title, for example otp gives OTP_TITLE. When that lookup gives null,
        // it falls back to the generic login title.
        String t = i18n.getTranslation(kind.name().toUpperCase() + "_TITLE", null);
        if (t == null)
            t = i18n.getTranslation("LOGIN_TITLE");

        if (Version.isDev) {
            t = t + " :: " + kind.name(); // fun for internal dev builds for now.
        }
        shell.setText(t);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // create OK and Cancel buttons by default
        cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, i18n.getTranslation("BUTTON_CANCEL"), false);
        // Default button, so Enter in a single-line field can also trigger it through the
        // platform.
        okButton = createButton(parent, IDialogConstants.OK_ID, i18n.getTranslation("BUTTON_NEXT"), true);

        // Runs after createDialogArea has built the fields, so OK starts enabled or disabled to
        // match their initial contents.
        update(null);
    }


    /**
     * Builds the banner header: the per-kind message wrapped at 80 columns beside a lock icon,
     * then the input's error text across both columns in the error style.
     */
    protected GridComposite createTop(Composite parent) {
        GridComposite top = new GridComposite(parent, 1, 2, false, GridData.FILL_HORIZONTAL);
        Color bc = JFaceColors.getBannerBackground(Display.getCurrent());
        Color fc = JFaceColors.getBannerForeground(Display.getCurrent());
        top.setBackground(bc);
        top.setForeground(fc);
        GridData gridData = top.getGridData();

        // top.getGridData() and gridData are the same object, so both indents are cleared on the
        // header's layout data.
        top.getGridData().verticalIndent = 0;
        gridData.horizontalIndent = 0;
        int style = SWT.WRAP | SWT.READ_ONLY | SWT.MULTI;

        String msg = i18n.getTranslationWrap(kind.name().toUpperCase() + "_MESSAGE", 80);
        StyledText stext = top.newStyledText(false, style, msg);

        GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
        stext.setLayoutData(gd);
        stext.setBackground(bc);

        Label icon = top.newImage(PaintShop.getImage("images/lockicon.png"));
        icon.setToolTipText(Translate.instance.getTranslationWrap("TIP_LOCKICON", 60));
        icon.setBackground(bc);
        error = top.newLabel(input.getErr());
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        error.setLayoutData(gd);
        error.setFont(FontShop.instance.dialogFont());
        if (Theme.instance != null)
            Theme.instance.setForeground(error, Style.error);
        error.setBackground(bc);

        return top;
    }

    /**
     * Items are added in AudibleRegion.values() order, so the selection index equals the ordinal
     * that getSelectedRegion uses.
     */
    private Combo createRegionCombo(GridComposite rc, AudibleRegion selected) {
        Combo regionCombo = rc.newCombo();

        regionCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateRegionCombo();
            }
        });

        for (AudibleRegion s : AudibleRegion.values()) {
            regionCombo.add(s.displayName());
        }
        regionCombo.setFont(FontShop.instance.dialogFont());
        int index = selected.ordinal();
        regionCombo.select(index);
        return regionCombo;
    }

    /**
     * Drop-down with flag images, in enum order so indexes match ordinals. Each row also carries
     * its region as data.
     */
    TableCombo createTableCombo(GridComposite rc, AudibleRegion selected) {
        TableCombo regionTableCombo = new TableCombo(rc, SWT.BORDER | SWT.READ_ONLY);
        AudibleRegion[] elems = AudibleRegion.values();
        regionTableCombo.setVisibleItemCount(elems.length);
        regionTableCombo.setData(elems);
        for (AudibleRegion a : elems) {
            org.eclipse.swt.widgets.TableItem ti = new org.eclipse.swt.widgets.TableItem(regionTableCombo.getTable(), SWT.NONE);
            ti.setText(" " + a.displayName());
            Image image = PaintShop.getImage("flags/" + a.name() + ".png");
            ti.setImage(image);
            ti.setData(a);
        }
        regionTableCombo.select(selected.ordinal());
        // Read-only text keeps the shown value one of the listed regions.
        regionTableCombo.getTextControl().setEditable(false);

        regionTableCombo.getTable().addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateRegionCombo();
            }
        });

        regionTableCombo.setData(elems);
        regionTableCombo.setFont(FontShop.instance.dialogFont());

        return regionTableCombo;
    }


    /**
     * Standalone test window showing a TableCombo of all regions with flags. It runs its own event
     * loop until the shell closes, then disposes the display.
     */
    public static void main2(String[] args) {
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setText("Stackoverflow");
        shell.setLayout(new FillLayout());
        TableCombo tc = new TableCombo(shell, SWT.BORDER | SWT.READ_ONLY);
        Cursor cursor = null;
        tc.setCursor(cursor);
        tc.setVisibleItemCount(AudibleRegion.values().length);
        for (AudibleRegion a : AudibleRegion.values()) {
            org.eclipse.swt.widgets.TableItem ti = new org.eclipse.swt.widgets.TableItem(tc.getTable(), SWT.NONE);
            ti.setText(a.displayName());
            Image image = PaintShop.getImage("flags/" + a.name() + ".png");
            ti.setImage(image);
        }
        shell.pack();
        shell.open();
        shell.setCursor(display.getSystemCursor(SWT.CURSOR_IBEAM));
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
        display.dispose();
    }


    /**
     * Filled by createRegionRadioGroup. When it is non-empty, getSelectedRegion reads the region
     * from here.
     */
    ArrayList<Button> regionRadio = new ArrayList<>();

    /**
     * One radio per region, showing its description and flag and carrying the region as data. Only
     * the radio matching sel starts selected.
     */
    private void createRegionRadioGroup(GridComposite c, AudibleRegion sel) {
        GridComposite gridComposite = new GridComposite(c, SWT.NONE, 1, true, GridData.FILL_HORIZONTAL);
        gridComposite.gridData.horizontalIndent = 10;
        for (AudibleRegion region : AudibleRegion.values()) {
            Button b = gridComposite.newRadio(region.description());
            b.setData(region);
            Image image = PaintShop.getImage("flags/" + region.name() + ".png");
            b.setImage(image);
            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            b.setLayoutData(gd);

            regionRadio.add(b);
            if (sel == region) {
                b.setSelection(true);
            }

            b.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Any region change rechecks whether the legacy option applies.
                    updateRegionCombo();
                }
            });

        }
    }

    /**
     * Region radios, then an external-browser check that always starts unchecked. The legacy check
     * and warning are added only when includeLegacy is true.
     */
    private void createRegionGroup(GridComposite c, boolean includeLegacy) {
        GridComposite rc = new GridComposite(c, SWT.NONE, 1, false, GridData.FILL_HORIZONTAL);

        rc.newLabel("SELECT_REGION");
        AudibleGUI.instance.hasAssistiveTechnologies();


        AudibleRegion r = input.getRegion();

        // A missing region is treated as a caller error. Builds without assertions default to US.
        if (r == null) {
            assert false;
            r = AudibleRegion.US;
        }

        // The radios' listeners call updateRegionCombo, which does nothing until legacyCheck
        // exists.
        createRegionRadioGroup(rc, r);


        boolean legacy = input.getLegacy();

        externalBrowserCheck = c.newCheck("EXT_EXTERNAL_BROWSER");
        externalBrowserCheck.setSelection(false);

        if (includeLegacy) {
            legacyCheck = c.newCheck("USER_NAME_CHECK");
            legacyCheck.setSelection(legacy);
            // The label must exist before the first updateRegionCombo call below, which sets its
            // visibility.
            legacyLabel = c.newLabel("LEGACY_WARN");
            legacyCheck.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    updateRegionCombo();
                }
            });

            // Assumes newLabel gave the label GridData. Filling the row lets the warning wrap to
            // the dialog width.
            GridData gd = (GridData) legacyLabel.getLayoutData();
            gd.grabExcessHorizontalSpace = true;
            gd.horizontalAlignment = SWT.FILL;

            // Brings the legacy check in line with the preselected region; for example, it
            // unchecks and disables it where legacy is unsupported.
            updateRegionCombo();

        }


    }


    /**
     * Key-up recomputes the OK state after each keystroke, and the key listener routes Enter and
     * Esc to keyPressed.
     */
    void addTextListeners(Control c) {
        c.addListener(SWT.KeyUp, this::update);

        c.addKeyListener(this);
    }


    /**
     * Pre-fills from the input, so a rebuild after the show-password toggle restores what was
     * typed.
     */
    void createUser(GridComposite composite) {


        user = composite.newTextPair("LABEL_USERNAME", SWT.BORDER);
        user.setText(input.getUser());
        GridData gd = (GridData) user.getLayoutData();
        gd.grabExcessHorizontalSpace = true;
        user.setLayoutData(gd);

        user.setToolTipText(Translate.instance.getTranslationWrap("TIP_USERNAME"));

        addTextListeners(user);
    }


    void createPassword(GridComposite composite) {
        // Masking is fixed at creation from showPassword, which is why the toggle rebuilds the
        // fields.
        int style = showPassword ? SWT.NONE : SWT.PASSWORD;
        style |= SWT.BORDER;
        password = GridComposite.newTextPair(composite, "LABEL_PASSWORD", style);
        GridData gd = (GridData) password.getLayoutData();
        gd.grabExcessHorizontalSpace = true;

        password.setText(input.getPassword());

        password.setToolTipText(Translate.instance.getTranslationWrap("TIP_PASSWORD"));
        password.addListener(SWT.KeyUp, this::update);

        addTextListeners(password);

    }

    /**
     * Ignores its argument and builds into the userPassComposite field, so that field must be set
     * first.
     */
    void createUserPass(GridComposite composite) {
        createUser(userPassComposite);
        createPassword(userPassComposite);

    }


    GridComposite userPassComposite = null;
    ArrayList<Button> methodRadio;

    protected void createExternalRequest(GridComposite parent) {
        createRegionGroup(parent, true);
    }

    protected void createExternalReply(GridComposite parent) {
        // Starts with a placeholder URL shape for the user to replace with the pasted reply.
        textArea = parent.newStyledText(true, "https://audible.com/maplanding/....");
        addTextListeners(textArea);
    }


    /**
     * The two-column user and password grid is kept in a field so the show-password toggle can
     * empty and refill it. The toggle sits in its own composite and survives the rebuild.
     */
    protected void createUserPassControls(GridComposite parent) {

        userPassComposite = new GridComposite(parent, SWT.NONE, 2, false, GridData.FILL_HORIZONTAL);

        createUserPass(userPassComposite);

        GridComposite showComposite = new GridComposite(parent, SWT.NONE, 1, false, GridData.FILL_HORIZONTAL);

        final Button showCheck = showComposite.newCheck("SHOW_PASSWORD");
        showCheck.setSelection(showPassword);
        showCheck.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {

                // keep the typed values, then rebuild the fields with the new password style
                input.user = user.getText();
                // Saved to input because createUser and createPassword read their starting text
                // from there.
                input.password = password.getText();

                Control[] children = userPassComposite.getChildren();
                for (Control c : children)
                    if (!c.isDisposed()) c.dispose();

                showPassword = showCheck.getSelection();

                createUserPass(userPassComposite);

                // Lays the new children out, since they replace disposed ones after the dialog was
                // already sized.
                userPassComposite.requestLayout();
            }
        });

    }

    /**
     * The header goes into its own composite, then a bordered composite gets the kind-specific
     * controls. That bordered composite is returned as the dialog area.
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        GridComposite top = GridComposite.newFillHorizontal(parent);
        createTop(top);

        GridComposite c = new GridComposite(parent, SWT.BORDER, 1, false, GridData.FILL_HORIZONTAL);
        switch (kind) {
            case welcome:
                createWelcome(c);
                break;
            case userpass:
                createRegionGroup(c, false);
                createUserPassControls(c);
                break;
            case region:
                createRegionGroup(c, true);
                break;
            case captcha:
            case captcha_only:
                createCaptcha(c);
                break;
            case cvf: {
                createCVF(c);

                break;
            }
            case otp: {
                createOTP(c);
                break;
            }
            case choice: {
                createChoice(c);
                break;
            }
            case ex_request:
                createExternalRequest(c);
                break;
            case ex_response:
                createExternalReply(c);
                break;

            // Every kind is handled above, so this is reached only if a new kind is added.
            default:
                assert (false);
                break;

        }

        return c;
    }

    /**
     * Offers every LoginMethod except EXTERNAL_BROWSER and stores each method as its radio's data.
     * The first radio starts selected, so OK always has a method.
     */
    private void createWelcome(GridComposite c) {
        Composite group = c.newRadioGroup("LOGIN_METHOD_COMBO");

        methodRadio = new ArrayList<>();
        for (LoginMethod m : LoginMethod.values()) {
            if (!m.equals(LoginMethod.EXTERNAL_BROWSER)) {
                Button b = GridComposite.addRadio(group, "LOGIN_METHOD_" + m.name());
                b.setData(m);
                methodRadio.add(b);
            }
        }

        methodRadio.get(0).setSelection(true);

    }

    /**
     * Static so each later login dialog opens where the first one appeared. Only the first dialog
     * records its position.
     */
    static Point location = null;
    @Override
    protected void initializeBounds() {

        super.initializeBounds();


        // Height is computed for the minimum width. If the natural width is wider, for example 520
        // px against 450 px from the DLUs, the width becomes 520 and the height stays as computed.
        Point bestSize = getShell().computeSize(convertHorizontalDLUsToPixels(dialogMinWidth), SWT.DEFAULT);
        int bestSizeWidth = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT).x;

        if (bestSizeWidth > bestSize.x)
            bestSize.x = bestSizeWidth;

        Shell s = getShell();
        s.setSize(bestSize.x, bestSize.y);

        if (location==null)
            location=getShell().getLocation();
        else
            getShell().setLocation(location);

        // Focuses the first empty field, checking user, then password, then the single-line text.
        if (user != null && user.getText().isEmpty())
            user.forceFocus();
        else if (password != null && password.getText().isEmpty())
            password.forceFocus();
        else if (text != null && text.getText().isEmpty())
            text.forceFocus();
    }



    /**
     * Resolves the captcha URL to a local file, either a file: path or an http download into a
     * temp file named captcha plus the URL's extension. It then loads it into an animated label.
     * Any failure leaves captcha null, which keeps OK disabled for the captcha kind.
     */
    protected void loadCaptcha() {
        log.info("Load captcha:" + input.captcha_url);
        try {

            File file = null;
            if (input.captcha_url.startsWith("file:")) {
                URI uri = new URI(input.captcha_url);
                file = new File(uri.getPath());
            } else if (input.captcha_url.startsWith("http")) {
                String ext = Util.getExtensionWithDot(input.captcha_url);
                file = Directories.getTempFile("captcha" + ext, Duration.ofMinutes(30));
                // Deletes the stale temp file first, so the exists check below reflects this
                // download.
                if (file.exists()) file.delete();
                HTTPUtil.getToFile(input.captcha_url, file);
            }
            // Other URL schemes leave file null and end up in the error path.
            if (file == null || !file.exists())
                throw new Exception("File not found: " + input.captcha_url);
            log.info("captcha image=" + file.getAbsolutePath() + " length=" + file.length());
            FileInputStream stream = new FileInputStream(file);
            try {
                // The label is built from the stream, which is closed right after construction.
                captcha = new AnimatedImageLabel(captchaLabel, stream);
            } finally {
                stream.close();
            }
            // On Linux, a label reporting exactly 32 frames is stopped and the image is reloaded
            // through GifImage from a fresh stream.
            if (Platform.isLinux() && captcha.getFrames() == 32) {
                captcha.stop();
                log.info("Found error with linux gif viewer.. using alternate.");
                stream = new FileInputStream(file);
                try {
                    GifImage g = new GifImage(captchaLabel, stream);
                } finally {
                    stream.close();
                }
            }
            // Frees the captcha's resources when the dialog shell is disposed.
            getShell().addDisposeListener(e -> {
                captcha.dispose();
            });


        } catch (Throwable th) {
            log.error("error loading captcha file ", th);
            captcha = null;
            MessageBoxFactory.showError(getShell(), "Error with captcha", "Unable to load captcha:" + input.captcha_url, th);

        }
    }

    /**
     * Shows user and password too unless the kind is captcha_only. The two-column group puts a
     * filler before the image, then the prompt label before the input field.
     */
    protected void createCaptcha(GridComposite parent) {
        if (kind != LoginInteractionKind.captcha_only)
            createUserPassControls(parent);


        Group group = GridComposite.newGroup(parent, "CAPTCHA_GROUP", 2);
        Label filler = new Label(group, SWT.NONE);


        captchaLabel = new Label(group, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
        captchaLabel.setLayoutData(gd);


        Label l = new Label(group, SWT.NONE);
        l.setText(i18n.getTranslation("CAPTCHA_CHARACTERS"));

        text = GridComposite.newText(group, SWT.NONE);
        text.forceFocus();
        addTextListeners(text);

        // Runs after captchaLabel exists, because the loaded image attaches to that label.
        loadCaptcha();
    }


    /**
     * Shared label-plus-field layout for the OTP and CVF steps. The entered value goes to
     * result.result on OK.
     */
    protected Control createTextControl(Composite parent, String label) {
        GridComposite composite = new GridComposite(parent, SWT.NONE, 2, false, GridData.FILL_BOTH);

        Label l = new Label(composite, SWT.NONE);
        l.setText(label);
        text = GridComposite.newText(composite, SWT.NONE);
        text.forceFocus();
        addTextListeners(text);
        return composite;
    }

    protected Control createOTP(GridComposite parent) {
        return createTextControl(parent, "OTP:");
    }

    /**
     * Radios are labelled with each pair's value, and buttonPressed maps the selected index back
     * to the same pair. The first option is preselected when any exist.
     */
    protected Control createChoice(Composite parent) {
        GridComposite composite = new GridComposite(parent, SWT.NONE, 2, false, GridData.FILL_BOTH);

        assert (input.choices != null);
        String[] names = new String[input.choices.size()];
        int index = 0;
        for (BasicNameValuePair nv : input.choices)
            names[index++] = nv.getValue();

        choice = composite.newRadioGroup("Select MFA:", names, null, true);
        if (names.length > 0)
            choice[0].setSelection(true);

        return composite;
    }

    protected Control createCVF(Composite parent) {
        return createTextControl(parent, "CVF:");
    }

    @Override
    public void keyReleased(KeyEvent e) {

    }

    /**
     * doit = false stops the key from also reaching the widget. Enter submits only when okEnabled
     * allows it, and Esc always cancels.
     */
    @Override
    public void keyPressed(KeyEvent e) {
        if (e.keyCode == SWT.CR) {
            e.doit = false;
            if (okEnabled())
                buttonPressed(IDialogConstants.OK_ID);
            return;
        }
        if (e.keyCode == SWT.ESC) {
            e.doit = false;
            buttonPressed(IDialogConstants.CANCEL_ID);
            return;
        }
    }

    /**
     * Buttons get at least the standard width but grow to fit a longer translated label.
     */
    @Override
    protected void setButtonLayoutData(Button button) {
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        int widthHint = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
        data.minimumWidth = Math.max(widthHint, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
        button.setLayoutData(data);
    }

    /**
     * Runs the dialog through SWTAsync.block and carries the result out of the lambda in an
     * AtomicReference. The result stays null unless the dialog closed with OK, so callers see null
     * on cancel.
     */
    public static InputOutputs showDialog(Shell shell, LoginInteractionKind kind, InputOutputs in) {
        AtomicReference<InputOutputs> result = new AtomicReference<>();

        SWTAsync.block(() -> {
            LoginDialog dialog = new LoginDialog(shell, kind, in);
            int i = dialog.open();
            if (i == IDialogConstants.OK_ID) {
                result.set(dialog.result);
            }
        });

        return result.get();
    }

    // test captcha
    public static void captchaTest() {

        // Feeds each returned InputOutputs into the next captcha step, for up to 9 test images. It
        // stops as soon as one is cancelled.
        InputOutputs in = new InputOutputs();
        in.user = "username";
        in.password = "password";
        in.choices = new ArrayList<>();
        for (int x = 1; x < 10; x++) {
            in.captcha_url = "https://captcha-host.example/captcha/test" + x + ".gif";
            in = showDialog(null, LoginInteractionKind.captcha, in);
            if (in == null)
                return; // user cancelled
        }
    }

    public static void main(String[] args) {
        try {
            // Sets up directories before main2 loads flag images.
            Directories.initStandalone();
            main2(args);

        } catch (Throwable th) {
            th.printStackTrace();
        }
    }


    /**
     * An empty single-line field blocks OK except for the captcha kind, where a captcha that
     * failed to load blocks it instead. An empty reply area also blocks OK.
     */
    boolean okEnabled() {

        if (text != null && text.getText().isEmpty() && kind != LoginInteractionKind.captcha)
            return false;
        if (textArea != null && textArea.getText().isEmpty())
            return false;
        if (kind==LoginInteractionKind.captcha && captcha == null)
            return false;

        return true;
    }

    /**
     * Called on key-up and once from createButtonsForButtonBar. Calls made before the OK button
     * exists do nothing.
     */
    void update(Event e) {
        if (okButton != null)
            okButton.setEnabled(okEnabled());
    }

    /**
     * Enables the legacy check only for regions whose supportsLegacy is true and clears it
     * otherwise. The legacy warning is shown only while the check is ticked. It does nothing when
     * the legacy check was never created.
     */
    public void updateRegionCombo() {

        AudibleRegion result = getSelectedRegion();
        if (result != null && legacyCheck != null) {

            // legacy login is only offered for regions that support it
            boolean enabled = result.supportsLegacy();
            if (legacyCheck != null) {
                legacyCheck.setEnabled(enabled);
                if (!enabled) legacyCheck.setSelection(false);
                legacyLabel.setVisible(legacyCheck.getSelection());
            }
        }
    }
}
