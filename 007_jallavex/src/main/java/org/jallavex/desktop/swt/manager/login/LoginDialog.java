/*
 * Shows one modal login step, whose controls depend on the LoginInteractionKind, and returns what
 * the user entered. The constructor builds the result from the incoming InputOutputs.
 * createDialogArea adds a banner and the controls for the kind, and createButtonsForButtonBar adds
 * Cancel and Next and then sets Next's enabled state through update and okEnabled. Text controls
 * re-check that state on every key release and route Enter and Escape to buttonPressed. On OK,
 * buttonPressed copies widget values into result, and showDialog hands it back only when the
 * dialog closed with OK. The static location is shared, so every later dialog opens where the
 * first one was placed.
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
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.internal.DPIUtil;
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
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.desktop.swt.manager.dialogs.JFaceDialog;
import org.jallavex.desktop.swt.manager.views.AnimatedImageLabel;
import org.jallavex.desktop.swt.manager.views.GifImage;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.desktop.swt.util.shop.LayoutShop;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.util.HTTPUtil;
import org.jallavex.util.Platform;
import org.jallavex.util.Util;

public class LoginDialog extends JFaceDialog implements KeyListener {
    private static final Log log = LogFactory.getLog(LoginDialog.class);
    private static final int dialogMinWidth = 300;

    /**
     * Starts as a copy built from the incoming values, so fields without a widget keep their
     * incoming values, and on OK it is filled from the widgets.
     */
    final InputOutputs result;
    /**
     * Never null: the constructor substitutes an empty InputOutputs, so builders can read defaults
     * from it without checks.
     */
    final InputOutputs input;

    private Text password;
    private Text text;
    private Text user;
    private AnimatedImageLabel captcha;

    /**
     * Decides whether the password field is created with SWT.PASSWORD. It is read each time the
     * field is rebuilt by the show-password check.
     */
    boolean showPassword = false;
    Combo regionCombo = null;
    Button[] choice;
    Button userNameCheck;
    StyledText textArea;
    Combo methodCombo;
    Label error;
    Label captchaLabel;

    Translate i18n = Translate.instance;
    final LoginInteractionKind kind;
    Button okButton;
    Button cancelButton;

    public LoginDialog(Shell shell, LoginInteractionKind kind, InputOutputs in) {
        super(shell);
        result = new InputOutputs(in);
        input = in != null ? in : new InputOutputs();
        result.result = "";
        this.kind = kind; // captcha, external, dialog, etc
    }

    // on ok or next
    protected void buttonPressed(int buttonId) {
        // The length check runs only when both fields exist, so kinds without credentials skip it.
        // For example, a 3-character password shows an error and returns before
        // super.buttonPressed, which leaves the dialog open.
        if (buttonId == IDialogConstants.OK_ID) {
            if (user != null && password != null) {
                if (user.getText().length() < 4 || password.getText().length() < 4) {
                    MessageBoxFactory.showError(getShell(), "invalid input", "Please enter a valid username and password.");
                    return;
                }
            }

            // save results
            if (user != null) result.user = user.getText();
            if (password != null) result.password = password.getText();
            // Several widgets write result.result in this order: text, textArea, methodCombo,
            // methodRadio, choice. A later one would overwrite an earlier one, but each kind
            // builds at most one of them.
            if (text != null) result.result = text.getText();
            if (textArea != null) result.result = textArea.getText();
            if (regionCombo != null) {
                // If we put AudibleRegion.values() on the combo, we can quickly pick the right one using getSelectionIndex().
                String tr = regionCombo.getText();
                AudibleRegion r = null;
                for (AudibleRegion s : AudibleRegion.values()) {
                    if (s.displayName().equals(tr)) {
                        r = s;
                        break;
                    }
                }
                result.region = r;
                assert (result.region != null);
            }
            if (userNameCheck != null) {
                result.legacy = userNameCheck.getSelection();
            }
            if (methodCombo != null) {
                result.result = LoginMethod.values()[methodCombo.getSelectionIndex()].name();
            }
            if (methodRadio != null) {
                // Radios in one group allow only one selection, so at most one button writes
                // result. The value is the string form of the LoginMethod stored as the button's
                // data in createWelcome.
                for (Button b : methodRadio) {
                    if (b.getSelection()) {
                        result.result = b.getData().toString(); // use key to get LoginMethod
                    }
                }
            }
            if (choice != null) {
                // Pairs each entry of result.choices with the radio at the same index, so the list
                // must match the order and count of the buttons built from input.choices.
                int index = 0;
                for (BasicNameValuePair nv : result.choices) {
                    if (choice[index++].getSelection()) {
                        result.result = nv.getValue();
                        log.info(nv);
                    }
                }
            }
        } else {
            // Cancel or close clears the credentials and result. showDialog also discards the
            // whole result when the return code is not OK.
            result.user = result.password = result.result = "";
        }
        super.buttonPressed(buttonId);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setImages(PaintShop.getAppIconList());

        // The title key comes from the kind, so kind captcha looks up CAPTCHA_TITLE. A missing key
        // falls back to LOGIN_TITLE, and dev builds append the kind name.
        String t = i18n.getTranslation(kind.name().toUpperCase() + "_TITLE", null);
        if (t == null) {
            t = i18n.getTranslation("LOGIN_TITLE");
        }
        if (Version.isDev) {
            t = t + " :: " + kind.name();
        }
        shell.setText(t);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // create OK and Cancel buttons by default
        cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, i18n.getTranslation("BUTTON_CANCEL"), false);

        okButton = createButton(parent, IDialogConstants.OK_ID, i18n.getTranslation("BUTTON_NEXT"), true);
        // Must run after okButton exists, because update dereferences it. This sets Next's initial
        // enabled state before any key is typed.
        update(null);
    }

    protected GridComposite createTop(Composite parent) {

        GridComposite top = new GridComposite(parent, 1, 2, false, GridData.FILL_HORIZONTAL);
        Color bc = JFaceColors.getBannerBackground(Display.getCurrent());
        Color fc = JFaceColors.getBannerForeground(Display.getCurrent());
        top.setBackground(bc);
        top.setForeground(fc);
        GridData gridData = top.getGridData();
        top.getGridData().verticalIndent = 0;
        gridData.horizontalIndent = 0;

        int style = SWT.WRAP | SWT.MULTI | SWT.READ_ONLY;
        // The banner text uses the same per-kind key scheme as the title, with a _MESSAGE suffix,
        // wrapped at 80 columns.
        String msg = i18n.getTranslationWrap(kind.name().toUpperCase() + "_MESSAGE", 80);
        StyledText stext = top.newTextArea(false, style, msg);

        GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
        stext.setLayoutData(gd);

        stext.setBackground(bc);

        Label icon = top.newImage(PaintShop.getImage("images/lockicon.png"));
        icon.setToolTipText(Translate.instance.getTranslationWrap("TIP_LOCKICON", 60));
        icon.setBackground(bc);

        // Shows any error carried in the input, such as one from a previous attempt. It spans both
        // banner columns, under the message and the lock icon.
        error = top.newLabel(input.getErr());
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;

        error.setLayoutData(gd);
        error.setFont(FontShop.instance.dialogFont());
        if (Theme.instance != null) {
            Theme.instance.setForeground(error, Style.error);
        }
        error.setBackground(bc);

        return top;
    }

    private void createRegionGroup(GridComposite c, boolean includeLegacy) {
        GridComposite rc = new GridComposite(c, SWT.NONE, 2, false, GridData.FILL_HORIZONTAL);

        regionCombo = rc.newCombo("SELECT_REGION");

        // Regions are added in AudibleRegion.values() order, so the ordinal below is also the
        // combo index. Reordering either would select the wrong entry.
        for (AudibleRegion s : AudibleRegion.values()) {
            regionCombo.add(s.displayName());
        }

        regionCombo.setFont(FontShop.instance.dialogFont());
        AudibleRegion r = input.getRegion();
        if (r == null) {
            // With no region in the input, US is preselected.
            r = AudibleRegion.US;
        }
        int index = r.ordinal();
        regionCombo.select(index);

        if (includeLegacy) {
            userNameCheck = c.newCheck("USER_NAME_CHECK");
        }
    }

    void addTextListeners(Control c) {
        // KeyUp re-evaluates okEnabled after each keystroke, and the key listener handles Enter
        // and Escape in keyPressed.
        c.addListener(SWT.KeyUp, this::update);
        c.addKeyListener(this);
    }

    void createUser(GridComposite composite) {
        // username & password
        user = composite.newTextPair("LABEL_USERNAME");
        user.setText(input.getUser());
        user.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        user.setToolTipText(Translate.instance.getTranslationWrap("TIP_USERNAME"));

        addTextListeners(user);
    }

    void createPassword(GridComposite composite) {
        // The style is fixed when the field is created, which is why toggling visibility rebuilds
        // the field instead of changing it.
        password = GridComposite.newTextPair(composite, "LABEL_PASSWORD", showPassword? 0 : SWT.PASSWORD);
        password.setText(input.getPassword());

        password.setToolTipText(Translate.instance.getTranslationWrap("TIP_PASSWORD"));
        password.addListener(SWT.KeyUp, this::update);

        password.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        addTextListeners(password);
    }

    void createUserPass(GridComposite composite) {
        // Builds into the userPassComposite field, not a parameter, so the show-password toggle
        // can rebuild the same two rows in place.
        createUser(userPassComposite);
        createPassword(userPassComposite);
    }

    GridComposite userPassComposite = null;
    ArrayList<Button> methodRadio;

    protected void createExternalRequest(GridComposite parent) {
        this.createRegionGroup(parent, true);
    }

    protected void createExternalReply(GridComposite parent) {

        // Multi-line field where the user pastes the final browser URL. okEnabled keeps Next
        // disabled while it is empty.
        textArea = parent.newTextArea(true, "https://audible.com/maplanding/....");
        addTextListeners(textArea);
    }

    protected void createUserPassControls(GridComposite parent) {
        userPassComposite = new GridComposite(parent, SWT.NONE, 2, false, GridData.FILL_HORIZONTAL);
        createUserPass(userPassComposite);

        GridComposite showComposite = new GridComposite(parent, SWT.NONE, 1, false, GridData.FILL_HORIZONTAL);
        Button showCheck = showComposite.newCheck("SHOW_PASSWORD");
        showCheck.setSelection(showPassword);
        showCheck.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Current text is saved into input first, because createUser and createPassword
                // repopulate the new fields from input after the old ones are disposed.
                input.user = user.getText();
                input.password = password.getText();

                Control[] children = userPassComposite.getChildren();
                for (Control c : children) {
                    if (!c.isDisposed())
                        c.dispose();
                }
                showPassword = showCheck.getSelection();
                // Recreates the pair with or without SWT.PASSWORD according to the new
                // showPassword value, then requests a re-layout.
                createUserPass(userPassComposite);
                userPassComposite.requestLayout();
            }
        });
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        GridComposite c = GridComposite.newFillHorizontal(parent);
        // Every kind shares the banner. The switch then adds only the controls that kind's answer
        // needs.
        createTop(c);

        // GUI for each type of challenge.

        switch (kind) {
            case welcome:
                createWelcome(c);
                break;
            case userpass:
                // A login with user and password also asks for the region, but without the legacy
                // check box.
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
            case cvf:
            {
                createCVF(c);
                break;
            }
            case otp:
            {
                createOTP(c);
                break;
            }
            case choice:
            {
                createChoice(c);
                break;
            }
            case ex_request:
                createExternalRequest(c);
                break;
            case ex_response:
                createExternalReply(c);
                break;
            default:
                // Kinds with no case get only the banner and separator. With assertions off, the
                // dialog still opens.
                assert (false);
                break;
        }

        c.newHorizontalSeparator();

        return c;
    }

    private void createWelcome(GridComposite c) {
        Composite group = c.newRadioGroup("LOGIN_METHOD_COMBO");
        methodRadio = new ArrayList<>();

        for(LoginMethod m : LoginMethod.values()) {

            // External browser is not offered here, so the radios hold the remaining methods.
            if(m.equals(LoginMethod.EXTERNAL_BROWSER))
                continue;

            Button b = GridComposite.addRadio(group, "LOGIN_METHOD_"+m.name());
            b.setData(m);
            methodRadio.add(b);
        }

        // Preselecting the first radio means OK always yields a method. This needs at least one
        // method besides EXTERNAL_BROWSER.
        methodRadio.get(0).setSelection(true);

    }

    /**
     * Static, so it holds the position of the first dialog shown for the life of the process.
     */
    static Point location = null;

    /**
     * Sizes the shell to at least the minimum dialog width, reuses the location
     * of the first dialog shown, and focuses the first empty input.
     */
    @Override
    protected void initializeBounds() {
        super.initializeBounds();
        // The width hint is 300 dialog units converted to pixels, and the height is computed for
        // that width.
        Point bestSize = getShell().computeSize(convertHorizontalDLUsToPixels(dialogMinWidth), SWT.DEFAULT);

        // Constrain to best size if it is reasonable
        int bestSizeWidth = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
        // If the natural unconstrained width is wider than the minimum, it wins, so the shell is
        // never narrower than its content wants.
        if (bestSizeWidth > bestSize.x) {
            bestSize.x = bestSizeWidth;
        }
        Shell shell = getShell();

        shell.setSize(bestSize.x, bestSize.y);

        LayoutShop.positionShell(getShell(), false);
        if(location == null) {
            location = getShell().getLocation();
        } else {
            getShell().setLocation(location);
        }

        // Focuses the first empty field in the order user, password, then text. When all are
        // filled, focus stays where SWT put it.
        if (user != null && user.getText().isEmpty()) {
            user.forceFocus();
        } else if (password != null && password.getText().isEmpty()) {
            password.forceFocus();
        } else if (text != null && text.getText().isEmpty()) {
            text.forceFocus();
        }
    }

    protected void loadCaptcha() {

        log.info("Load captcha:" + input.captcha_url);

        try {
            File f = null;

            // A file: URI is read in place, and an http or https URL is downloaded to a temp file.
            // Any other scheme leaves f null and reaches the not-found exception.
            if (input.captcha_url.startsWith("file:")) {
                URI u = new URI(input.captcha_url);
                f = new File(u.getPath());
            } else if (input.captcha_url.startsWith("http")) {
                String ext = Util.getExtensionWithDot(input.captcha_url);

                f = Directories.getTempFile("captcha" + ext, Duration.ofMinutes(30));
                // Deleting first means that if the download writes nothing, the exists check
                // fails, instead of an older captcha being shown.
                if (f.exists()) f.delete();
                HTTPUtil.getToFile(input.captcha_url, f);
            }

            if (f == null || !f.exists())
                throw new Exception("File not found: " + input.captcha_url);

            log.info("captcha image=" + f.getAbsolutePath() + " length=" + f.length());

            try (FileInputStream fis = new FileInputStream(f)) {
                captcha = new AnimatedImageLabel(captchaLabel, fis);
            }

            // On Linux, fall back to an alternate gif renderer when the animated label misbehaves.
            if(Platform.isLinux() && captcha.getFrames() == 32) {
                captcha.stop();
                log.info("Found error with linux gif viewer.. using alternate.");
                try (FileInputStream gifStream = new FileInputStream(f)) {
                    new GifImage(captchaLabel, gifStream);
                }
            }

            // Ties the label's disposal to the shell, so it is released when the dialog closes.
            getShell().addDisposeListener(e -> {
                captcha.dispose();
            });

        } catch (Throwable th) {
            log.error("error loading captcha file ", th);
            // Leaving captcha null keeps Next disabled for the captcha kind, through okEnabled.
            captcha = null;
            MessageBoxFactory.showError(getShell(), "Error with captcha", "Unable to load captcha:" + input.captcha_url, th);
        }
    }

    protected void createCaptcha(GridComposite parent) {
        if (kind != LoginInteractionKind.captcha_only) {
            // Only captcha_only omits the credential rows. The captcha kind asks for user,
            // password and the characters together.
            createUserPassControls(parent);
        }

        Group group = GridComposite.newGroup(parent, "CAPTCHA_GROUP", 2);

        // Empty label fills the first grid column, so the image sits in the second column above
        // the text field.
        new Label(group, SWT.NONE);
        captchaLabel = new Label(group, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
        captchaLabel.setLayoutData(gd);

        Label l = new Label(group, SWT.NONE);
        l.setText(i18n.getTranslation("CAPTCHA_CHARACTERS"));

        text = GridComposite.newText(group, SWT.NONE);
        text.forceFocus();
        addTextListeners(text);

        // Runs after the text field exists. A failed load shows an error while the dialog is still
        // being built.
        loadCaptcha();

    }

    /**
     * Create a labeled text input area.
     *
     * @param parent
     *            the parent composite
     * @param label
     *            the label shown before the text field
     */
    protected Control createTextControl(Composite parent, String label) {
        int columns = 2;
        GridComposite composite = new GridComposite(parent, SWT.NONE, columns, false, GridData.FILL_BOTH);

        Label l = new Label(composite, SWT.NONE);
        l.setText(label);

        // Fills the shared text field read by buttonPressed and okEnabled, so OTP and CVF both
        // answer through result.result.
        text = GridComposite.newText(composite, SWT.NONE);
        text.forceFocus();
        addTextListeners(text);

        return composite;
    }

    protected Control createOTP(GridComposite parent) {
        return createTextControl(parent, "OTP:");
    }

    protected Control createChoice(Composite parent) {
        int columns = 2;
        GridComposite composite = new GridComposite(parent, SWT.NONE, columns, false, GridData.FILL_BOTH);

        assert input.choices  !=null;

        String[] names = new String[input.choices.size()];

        int index = 0;
        for(BasicNameValuePair nv : input.choices) {
            // Radio labels are the pair values, and buttonPressed returns the chosen pair's value,
            // so the label and the result are the same string.
            names[index++] = nv.getValue();
        }

        choice = composite.newRadioGroup("Select MFA:", names, true);

        // Selecting the first entry guarantees a choice on OK when the list is not empty.
        if(names.length > 0) choice[0].setSelection(true);

        return composite;
    }


    protected Control createCVF(Composite parent) {
        return createTextControl(parent, "CVF:");
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (e.keyCode == SWT.CR) {
            // doit false stops the widget's own handling of the key, such as a newline in the text
            // area. Enter presses OK only when okEnabled allows it.
            e.doit = false;
            if (okEnabled()) buttonPressed(OK);
        } else if (e.keyCode == SWT.ESC) {
            e.doit = false;
            buttonPressed(CANCEL);
        }
    }

    /**
     * Sets a layout data object for the given button.
     * The layout data is calculated laying out the small
     * buttons similar to what the dialog's uses.
     *
     * @param button a Button
     */
    protected void setButtonLayoutData(Button button) {
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        // The button is at least 61 dialog units wide, or its preferred width if that is larger.
        int widthHint = convertHorizontalDLUsToPixels(61);
        data.minimumWidth = Math.max(widthHint,
                button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
        button.setLayoutData(data);
    }


    public static InputOutputs showDialog(Shell shell, LoginInteractionKind kind, InputOutputs in) {
        // The AtomicReference carries the result out of the lambda and is read after
        // SWTAsync.block returns.
        AtomicReference<InputOutputs> result = new AtomicReference<>();

        SWTAsync.block(() -> {
            LoginDialog gp = new LoginDialog(shell, kind, in);

            int i = gp.open();
            // Any close other than OK leaves the reference empty, so callers get null for cancel.
            if (i == Dialog.OK) {
                result.set(gp.result);
            }
        });

        return result.get();
    }

    // some unit test code
    public static void captchaTest() {
        InputOutputs in = new InputOutputs();
        in.user = "username";
        in.password = "password";
        in.choices = new ArrayList<>();

        // Shows nine captchas in a row, feeding each returned result back as the next input, and
        // stops at the first cancel.
        for (int x = 1; x < 10; x++) {
            in.captcha_url = "https://captcha-host.example/captcha/test" + x + ".gif";
            in = showDialog(null, LoginInteractionKind.captcha, in);
            if (in == null)
                break;
        }

    }


    // main is only for debugging
    public static void main(String[] args) {
        try {
            Directories.initStandalone();
            Display display = new Display();
            // Debug setup: initializes directories, display, zoom, icons and fonts that the dialog
            // needs outside the full application.
            DPIUtil.setDeviceZoom( DPIUtil.getDeviceZoom());
            PaintShop.initIcons(display);
            new FontShop(display);

            InputOutputs in = new InputOutputs();
            in.user = "username";
            in.password = "password";
            in.choices = new ArrayList<>();

            File dir = new File("D:\\openaudible\\oa_test_data\\captcha");
            // First shows every gif, jpg or png in the folder as captcha_only, then each kind
            // except region with one test image. Cancelling any dialog ends the run.
            for (File f : dir.listFiles()) {
                if (f.getName().endsWith(".gif") || f.getName().endsWith(".jpg") || f.getName().endsWith(".png")) {
                    in.captcha_url = f.toURI().toString();
                    in = showDialog(null, LoginInteractionKind.captcha_only, in);
                    if (in == null)
                        return;
                }
            }

            for (LoginInteractionKind k : LoginInteractionKind.values()) {

                if (k == LoginInteractionKind.region)
                    continue; // skip region combo

                File f = new File("D:\\openaudible\\oa_test_data\\captcha\\test1.gif");
                if (f.exists()) {
                    in.captcha_url = f.toURI().toString();

                    in = showDialog(null, k, in);
                    if (in == null)
                        break;
                    log.info("showDialog " + in);
                }
            }

            display.dispose();

            log.info("disposed..." + Thread.currentThread().getName());
            System.exit(0);
        } catch (Throwable th) {
            th.printStackTrace();

        }

    }

    boolean okEnabled() {
        // An empty text field blocks Next for OTP, CVF and captcha_only. For the captcha kind it
        // does not.
        if (text != null && text.getText().isEmpty() && kind != LoginInteractionKind.captcha) {
            return false;
        }

        if (textArea != null && textArea.getText().isEmpty()) {
            return false;
        }

        // For the captcha kind, Next stays disabled if the image failed to load.
        if (kind == LoginInteractionKind.captcha && captcha == null) {
            return false;
        }

        return true;
    }

    void update(Event e) {
        okButton.setEnabled(okEnabled());
    }


}
