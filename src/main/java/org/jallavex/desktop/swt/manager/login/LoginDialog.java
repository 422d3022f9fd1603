package org.jallavex.desktop.swt.manager.login;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.AudibleRegion;
import org.jallavex.audible.api.login.InputOutputs;
import org.jallavex.audible.api.login.LoginInteractionKind;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.layout.Style;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.desktop.swt.manager.dialogs.JFaceDialog;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.desktop.swt.util.shop.PaintShop;

/**
 * Dialog that collects the region, legacy and external-browser choices for a login step. The
 * caller's InputOutputs only seeds the widgets, and the choices are written to a separate result
 * object.
 */
public class LoginDialog extends JFaceDialog implements KeyListener {
	private static final int dialogMinWidth = 300;

	final InputOutputs result;
	final InputOutputs input;
	Button legacyCheck;
	Button externalBrowserCheck;

	Label legacyLabel;

	Label error;
	Translate i18n = Translate.instance;
	final LoginInteractionKind kind;

	public LoginDialog(Shell shell, LoginInteractionKind kind, InputOutputs in) {
		super(shell);

		// result is what OK fills in and what showDialog hands back. input is used only to set the
		// initial widget state, with an empty InputOutputs when none is given.
		result = new InputOutputs(in);
		input = in != null ? in : new InputOutputs();
		this.kind = kind;
	}

	/**
	 * Reads back the region stored as widget data on each radio. Returns null while no radio is
	 * selected.
	 */
	AudibleRegion getSelectedRegion() {
		for (Button b : regionRadio)
			if (b.getSelection())
				return (AudibleRegion) b.getData();
		return null;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Selections are copied into result only on OK, so cancel leaves result exactly as
		// constructed.
		if (buttonId == OK) {
			AudibleRegion r = getSelectedRegion();
			if (r != null)
				result.region = r;
			if (legacyCheck != null)
				result.legacy = legacyCheck.getSelection();

			if (externalBrowserCheck != null)
				result.externalBrowser = externalBrowserCheck.getSelection();
		}
		super.buttonPressed(buttonId);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setImages(PaintShop.getAppIconList());
		// A kind-specific title key wins. LOGIN_TITLE is the fallback when that key has no
		// translation.
		String t = i18n.getTranslation(kind.name().toUpperCase() + "_TITLE", null);
		if (t == null)
			t = i18n.getTranslation("LOGIN_TITLE");

		// Dev builds show the interaction kind in the title to tell the login steps apart.
		if (Version.isDev)
			t += " :: " + kind.name();
		shell.setText(t);

	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CANCEL_ID, i18n.getTranslation("BUTTON_CANCEL"), false);
		createButton(parent, IDialogConstants.OK_ID, i18n.getTranslation("BUTTON_NEXT"), true);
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

		int style = SWT.NONE | SWT.READ_ONLY | SWT.MULTI | SWT.WRAP;

		// Message wrapped at 80 characters because the banner text sits beside the lock icon.
		String msg = i18n.getTranslationWrap(kind.name().toUpperCase() + "_MESSAGE", 80);
		StyledText stext = top.newStyledText(false, style, msg);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
		stext.setLayoutData(gd);
		stext.setBackground(bc);
		Label icon = top.newImage(PaintShop.getImage("images/lockicon.png"));
		icon.setToolTipText(Translate.instance.getTranslationWrap("TIP_LOCKICON", 60));
		icon.setBackground(bc);

		// The error label spans both banner columns (text and icon) and shows any error carried in
		// from the previous attempt.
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

	ArrayList<Button> regionRadio = new ArrayList<Button>();

	private void createRegionRadioGroup(GridComposite c, AudibleRegion sel) {
		GridComposite gridComposite = new GridComposite(c, SWT.NONE, 1, true, GridData.FILL_HORIZONTAL);
		gridComposite.gridData.horizontalIndent = 10;

		// One radio per region. The enum constant is kept as widget data for getSelectedRegion,
		// and its name picks the flag image.
		for (AudibleRegion region : AudibleRegion.values()) {
			Button b = gridComposite.newRadio(region.description());
			b.setData(region);
			Image image = PaintShop.getImage("flags/" + region.name() + ".png");
			b.setImage(image);
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			b.setLayoutData(gd);
			regionRadio.add(b);
			if (sel==region)
				b.setSelection(true);
			
			b.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					updateRegionCombo();
				}
			});
		}

	}

	private void createRegionGroup(GridComposite c) {
		GridComposite rc = new GridComposite(c, SWT.NONE, 1, false, GridData.FILL_HORIZONTAL);
		rc.newLabel("SELECT_REGION");

		AudibleRegion r = input.getRegion();
		// Falls back to US so the dialog always opens with a region selected. The assert flags a
		// missing default only when assertions are enabled.
		if (r==null) {
			assert false; // should always include some default region.
			r=AudibleRegion.US;
		}
		
		createRegionRadioGroup(rc, r);

		externalBrowserCheck = c.newCheck("EXT_EXTERNAL_BROWSER");
		// Ignores input, so the external browser must be chosen again on every login.
		externalBrowserCheck.setSelection(false); // always off by default
		
		legacyCheck = c.newCheck("USER_NAME_CHECK");
		legacyCheck.setSelection(input.getLegacy());

		legacyLabel = c.newLabel("LEGACY_WARN");
		legacyCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateRegionCombo();
			}
		});
		// Relies on newLabel having set GridData layout data, so the warning can stretch across
		// the row.
		GridData gd = (GridData) legacyLabel.getLayoutData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		// Applies the initial region's legacy support before the dialog is shown.
		updateRegionCombo();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		GridComposite top = GridComposite.newFillHorizontal(parent);
		createTop(top);

		GridComposite c = new GridComposite(parent, SWT.BORDER, 1, false, GridData.FILL_HORIZONTAL);
		createRegionGroup(c);
		// The bordered region area is returned as the dialog area. The banner is added to parent
		// before it.
		return c;
	}

	/**
	 * Shared by every LoginDialog in the JVM. The first dialog records where it opened, and later
	 * ones reopen at that spot.
	 */
	static Point location = null;

	@Override
	protected void initializeBounds() {
		super.initializeBounds();

		// give dialog reasonable default size
		Point bestSize = getShell().computeSize(convertHorizontalDLUsToPixels(dialogMinWidth), SWT.DEFAULT);
		// Width is at least dialogMinWidth (300) dialog units, widened to the content's natural
		// width when that is larger.
		int bestSizeWidth = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		if (bestSizeWidth > bestSize.x)
			bestSize.x = bestSizeWidth;

		getShell().setSize(bestSize.x, bestSize.y);

		if (location == null)
			location = this.getShell().getLocation();
		else {

			this.getShell().setLocation(location);
		}

	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// doit=false consumes the key. Ids 0 and 1 are JFace's OK_ID and CANCEL_ID.
		if (e.keyCode == 13) { // enter
			e.doit = false;
			buttonPressed(0);

		}

		if (e.keyCode == 27) { // escape
			e.doit = false;
			buttonPressed(1);

		}
	}

	/*
	 * Method declared on Dialog. Overridden to ensure all buttons
	 * have the same minimum width.
	 */
	@Override
	protected void setButtonLayoutData(Button button) {
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		int widthHint = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
		// Minimum width is the larger of the standard button width and the label's own width, so
		// long translations are not clipped.
		data.minimumWidth = Math.max(widthHint, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
		button.setLayoutData(data);
	}

	// Returns null if the user pressed cancel.
	public static InputOutputs showDialog(final Shell shell, final LoginInteractionKind kind, final InputOutputs in)  {
		// Carries the result out of the lambda. It stays null unless the dialog closed with OK, so
		// cancel or closing the window returns null.
		AtomicReference<InputOutputs> result = new AtomicReference<InputOutputs>();

		SWTAsync.block(() -> {
			LoginDialog dialog = new LoginDialog(shell, kind, in);

			int i = dialog.open();
			if (i == Window.OK) {
				result.set(dialog.result);
			}
		});
		return result.get();
	}

	public void updateRegionCombo() {
		AudibleRegion region = getSelectedRegion();

		if (region != null && legacyCheck != null) {
			// Regions without legacy support disable and clear the legacy box. The warning shows
			// only while legacy is checked.
			boolean enabled = region.supportsLegacy();
			legacyCheck.setEnabled(enabled);

			if (!enabled)
				legacyCheck.setSelection(false);

			legacyLabel.setVisible(legacyCheck.getSelection());
		}
	}

}
