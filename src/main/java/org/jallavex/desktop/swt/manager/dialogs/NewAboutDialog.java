/*
 * Builds and shows an about window: a logo above a read-only text box that lists the build, the
 * release, a link, the licensee and several translated notices. doAbout constructs and opens the
 * window, and JFace then calls create, configureShell, createContents and initializeBounds.
 * createContents builds the logo before the text because createText sets the textArea field that
 * later steps read. initializeBounds places the window relative to the main GUI shell and
 * registers this object for mouse-down and deactivate events. handleEvent closes the window on
 * either event, so a click inside it or switching to another window dismisses it.
 */
package org.jallavex.desktop.swt.manager.dialogs;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.swt.gui.GUI;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.layout.Style;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.util.ManifestReader;

public class NewAboutDialog extends Window implements Version, Listener {
    private static final Log log = LogFactory.getLog(NewAboutDialog.class);

    /**
     * Image key that handleEvent releases through PaintShop.disposeImage when it receives an
     * SWT.Dispose event.
     */
    static final String splashname = "images/about.png";

    Image splashImage = null;

    private NewAboutDialog(Shell parentShell) {
        super(parentShell);

    }

    /**
     * Create the about dialog and open it.
     */
    public static void doAbout(final Shell parent) {
        NewAboutDialog ab = new NewAboutDialog(parent);
        ab.open();

    }

    /**
     * A style of 0 asks SWT for a shell with no trim bits: no title bar and no close button, so
     * the window is dismissed only through handleEvent.
     */
    protected int getShellStyle() {

        int style = 0;

        return style;
    }

    protected void initializeBounds() {
        super.initializeBounds();
        // A mouse-down anywhere on the shell reaches handleEvent and closes the dialog.
        getShell().addListener(SWT.MouseDown, this);
        // Offsets the window 160 pixels right and 160 pixels down from the main application
        // shell's top-left corner, so GUI.shell must already exist when this runs.
        Rectangle r = GUI.shell.getBounds();
        getShell().setLocation(r.x + 160, r.y + 160);
        // Deactivate fires when focus moves to another window, which also closes the dialog.
        getShell().addListener(SWT.Deactivate, this);

        // Both sizes are computed only to be logged; neither one changes the shell's size.
        Point is = getInitialSize();
        Point cs = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);

        log.info("is=" + is + ", cs=" + cs);
    }


    /**
     * Adds a label styled as interactive whose mouse-up opens url through AudibleGUI; a null name
     * falls back to showing the url itself.
     */
    private void addURL(GridComposite c, String url, String name) {
        if (name == null)
            name = url;

        Label l = c.newLabel(name);
        l.setFont(FontShop.instance.dialogFont());
        Theme.instance.setForeground(l, Style.interactive);
        l.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent mouseEvent) {
                AudibleGUI.instance.browse(url);
            }

        });
    }

    Label newLabelCenter(GridComposite c, String msg) {
        Label l = c.newLabel(msg);
        l.setFont(FontShop.instance.dialogFont());
        l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
        return l;
    }

    protected void configureShell(Shell shell) {
        super.configureShell(shell);

        // The cast relies on Window.configureShell having installed a GridLayout, which is why
        // super must run first.
        GridLayout l = (GridLayout) shell.getLayout();

        l.marginLeft = 15;
        l.marginRight = 15;
        l.marginBottom = 15;
        l.marginTop = 15;
        l.numColumns = 1;
        l.verticalSpacing = 10;

        log.info("layout=" + shell.getLayout());


    }

    /**
     * Width in pixels of the logo image, set by createLogo; createContents uses it as the lower
     * bound for label width hints, and it stays 0 if createLogo has not run.
     */
    int logoWidth = 0;
    /**
     * Assigned in createText; newText and createContents read it, so createText has to run before
     * either of them.
     */
    GridComposite textArea;

    private void createLogo(GridComposite parent) {
        GridComposite logoComp = GridComposite.newFillBoth(parent);
        // The 50-pixel side margins and the 15-pixel top margin pad the centred logo inside its
        // own fill-both composite.
        logoComp.gridLayout.marginRight = 50;
        logoComp.gridLayout.marginLeft = 50;
        logoComp.gridLayout.marginTop = 15;
        Image img = PaintShop.getImage("images/logo.png");
        logoWidth = img.getBounds().width;
        Label logo = logoComp.newImage(img);
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_BEGINNING);

        logo.setLayoutData(gd);

        logoComp.debugLayout();
    }


    Label newText(String text) {
        return newText(text, false, false);
    }

    /**
     * Adds a label to textArea and changes the GridData of textArea itself, not of the label, so
     * that it fills and grabs horizontal space; bold chooses the bold dialog font.
     */
    Label newText(String text, boolean bold, boolean center) {
        Label l = textArea.newLabel(text);
        GridData gd = (GridData) textArea.getLayoutData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = SWT.FILL;
        l.setFont(bold ? FontShop.instance.dialogFontBold() : FontShop.instance.dialogFont());

        return l;
    }
    /**
     * The declaration order of these constants sets the order of the lines in the about text,
     * because createText iterates over values().
     */
    enum INFO
    {
        BUILD,  RELEASED, URL, REGISTERED, NAME, PERSONAL, LOVE, FFMPEG, COPYRIGHT
    }
    String getInfo(INFO i) {
        switch(i) {
            case BUILD: return getBuild();
            case RELEASED: return getReleased();
            case URL: return appLink;
            case REGISTERED: return Translate.instance.getTranslation("REGISTERED_TO") + " " + AppLicense.instance.getName();
            case NAME: return AppLicense.instance.getName();
            case PERSONAL: return GUI.i18n.getString("ABOUT_FAIR");
            case LOVE: return GUI.i18n.getString("ABOUT_NOT_AF");
            case FFMPEG: return GUI.i18n.getString("FFMPEG_LICENSE");
            case COPYRIGHT:
                String copyright = GUI.i18n.getString("ABOUT_COPYRIGHT");
                String yr = "2021-" + "2026-11-22".substring(0, 4);
                copyright = copyright.replace("2021", yr);
                return copyright;
        }
        // Reached only when a constant has no case above; with assertions disabled the line
        // becomes an empty string.
        assert false;
        return "";
    }

    /**
     * The date is filled in only for beta builds; otherwise an empty string is formatted into the
     * ABOUT_RELEASED message.
     */
    String getReleased() {
        String compileDate = "";

        if (Version.isBeta) {
            compileDate = "2026-11-22";  // hide if not beta
        }

        return GUI.i18n.format("ABOUT_RELEASED", compileDate.trim());

    }

    /**
     * For prod mode the result is the translated label plus " 5.3"; otherwise the mode name
     * follows directly with no space, then " (date)" when the manifest has a compile date.
     */
    String getBuild() {
        String build = Translate.instance.getTranslation("LABEL_JALLAVEX_VERSION");

        build += " 5.3";

        if (mode != Mode.prod) {
            build += mode.name();
            String cd = ManifestReader.instance.getCompileDate();
            if (!cd.isEmpty()) {
                build += (" (" + cd + ")");
            }
        }
        return build;
    }

    /**
     * Joins getInfo for each INFO value with "\n", leaving a trailing newline, and shows the
     * result in a read-only, wrapping, scrollable StyledText that fills the composite.
     */
    private void createText(GridComposite parent) {
        GridComposite c = GridComposite.newFillBoth(parent);

        c.debugLayout(10);
        textArea = c;
        String out = "";
        for( INFO i : INFO.values()) {
            String t = getInfo(i);
            out += t + "\n";
        }

        final StyledText styledText = new StyledText(c, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.WRAP | SWT.BORDER);
        GridData gd = new GridData(GridData.FILL_BOTH);
        styledText.setLayoutData(gd);

        styledText.setText(out);

        styledText.setEditable(false);
    }

    protected Control createContents(final Composite parent) {


        GridComposite c = new GridComposite(parent, 4);


        c.initLayoutFillMax();

        createLogo(c);


        createText(c);

        // A click on the content composite closes the dialog just as a click on the shell does.
        c.addListener(SWT.MouseDown, this);


        // Only Label children are adjusted; the StyledText that createText adds is passed over by
        // the instanceof check.
        for (Control control : textArea.getChildren()) {

            if (control instanceof Label) {
                Label label = (Label) control;
                label.setFont(FontShop.instance.dialogFont());
                GridComposite.debugLayout(label, 4);

                GridData gd = (GridData) label.getLayoutData();

                // widthhint to fill parent.

                Point extent = GridComposite.textExtent(label, label.getText());
                // Height is twice the text height, and width is the larger of logoWidth and 1.2 ×
                // text width, e.g. logo 300 and text 200 give max(300, 240) = 300.
                gd.minimumHeight = extent.y * 2;
                gd.heightHint = extent.y * 2;
                gd.widthHint = Math.max(logoWidth, (int) (extent.x * 1.2));
                assert (gd.grabExcessHorizontalSpace);
                gd.horizontalAlignment = SWT.CENTER;

            }

        }
        // Logs the shell's control tree one second later, after layout has had time to settle.
        SWTAsync.runLater(() -> {
            log.info(GridComposite.inspectControl(getShell()));
        }, 1000);
        return null;
    }

    /**
     * Mouse-down and deactivate both close the window and then wake the display, so an event loop
     * sleeping in Display.sleep resumes and sees the change.
     */
    public void handleEvent(Event event) {

        switch (event.type) {


            case SWT.MouseDown:
            case SWT.Deactivate:
                close();
                Display.getCurrent().wake();
                break;


            case SWT.Dispose:
                PaintShop.disposeImage(splashname);
                break;

            default:
                break;
        }

    }

    public void create() {
        // The theme is applied after super.create because the shell and its contents exist only
        // from that point on.
        super.create();
        Theme.instance.applyTheme(getShell()); // apply
    }

}
