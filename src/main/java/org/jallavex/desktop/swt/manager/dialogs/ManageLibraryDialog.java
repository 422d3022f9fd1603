/*
 * A dialog that offers the top-level library commands (new, open, and migrate when LibraryManager
 * reports it is needed) as push buttons, above a panel for inspecting and managing the known
 * libraries. getLibraryDialogChoice runs it modally through SWTAsync.block and returns the option
 * whose button was pressed. populateCombo loads the library list into a combo. Each selection runs
 * populateSelectedLibrary, which disables the controls, computes details inside a progress dialog,
 * and then re-enables each action button according to getEnabled. Action buttons go through
 * doAction, which asks to cancel running jobs before any change and reloads the combo afterwards.
 * On close, a selected non-current library can be made the active one.
 */
package org.jallavex.desktop.swt.manager.dialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.desktop.swt.gui.ChooseFile;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.Reveal;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.Screenshot;
import org.jallavex.desktop.swt.manager.menu.Command;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.library.LibraryManager;
import org.jallavex.library.LibraryRecord;
import org.jallavex.util.DirectoryInfo;

public class ManageLibraryDialog extends RadioOptionDialog {

    /**
     * Placeholder shown in the size label until real details arrive. populateSelectedLibrary
     * clears the size label only when its text differs from this value, so the dashes stay in
     * place until the first details replace them.
     */
    private final String sizeIndicator = "------------------------------------------------------------------";

    public ManageLibraryDialog(Shell parentShell, String title, String body, int min_width, Object[] options, int initialRadio) {
        super(parentShell, title, body, min_width, options, initialRadio);
    }

    private static final Log log = LogFactory.getLog(ManageLibraryDialog.class);
    /**
     * Kept in the same order as the combo items, so a combo selection index is used directly as an
     * index into this list. populateCombo refills both together so they stay aligned.
     */
    final List<LibraryRecord> libraryRecords = new ArrayList<>();
    final LibraryManager libraryManager = LibraryManager.instance;

    Combo libraryCombo;
    Label libraryPath;
    Label librarySize;
    Label libraryInfo;
    Label libraryModifiedDate;


    /**
     * Migrate is offered only when needsMigrate is true, so the option array has two or three
     * entries. The dialog is opened inside SWTAsync.block, and the AtomicReference carries the
     * chosen option out of the task. The shell is then hidden if it still exists and is not
     * disposed.
     */
    public static Object getLibraryDialogChoice(Shell shell) {
        List<Command> list = new ArrayList<>();
        list.add(Command.New_Library);
        list.add(Command.Open_Library);

        if (LibraryManager.instance.needsMigrate()) {
            list.add(Command.Migrate_Library);
        }
        Command[] cmds = list.toArray(new Command[list.size()]);
        AtomicReference<Object> choice = new AtomicReference<>();
        SWTAsync.block(new SWTAsync("showRadioDialog") {
            @Override
            public void task() {
                ManageLibraryDialog ld = new ManageLibraryDialog(shell, "MANANGE_LIBRARY_TITLE",
                        "MANANGE_LIBRARY_BODY", 300, cmds, 0);

                ld.open();
                choice.set(ld.result);

                Shell lds = ld.getShell();
                if (lds != null && !lds.isDisposed()) {
                    lds.setVisible(false);
                }
            }
        });

        return choice.get();
    }

    @Override
    protected void createRadioGroup(GridComposite c) {
        Group group = c.newGroup(body, 1);
        // Reuses the superclass radios array, but creates plain push buttons. Each button stores
        // its option as data, and widgetSelected matches that data against options to pick the
        // result.
        radios = new Button[options.length];

        for (int i = 0; i < options.length; i++) {
            radios[i] = GridComposite.newButton(group, SWT.PUSH, options[i].toString());
            GridData grid = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
            radios[i].setLayoutData(grid);
            radios[i].setData(options[i]);
            radios[i].addSelectionListener(this);
        }
        // Deferred so that postInit runs after the dialog has been built. It needs both the option
        // buttons and actionButtons to be filled before it can give each group a common width.
        SWTAsync.runLater(this::postInit, 300);
    }

    private void postInit() {
        GridComposite.makeSameWidth(radios, 20);
        GridComposite.makeSameWidth(actionButtons, 0);
        Screenshot.ready(Screenshot.Target.manage_libraries, getShell());
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // create a single CLOSE button instead of OK and CANCEL buttons
        Button b = createButton(parent, IDialogConstants.CANCEL_ID, Translate.instance.getTranslation("BUTTON_CANCEL"), false);
        // The button keeps CANCEL_ID, so pressing it follows the normal cancel path. Only its
        // label changes to the close text.
        b.setText(Translate.instance.getTranslation("BUTTON_CLOSE"));
    }

    /**
     * Standalone entry point. It sets up directories, a Display, icons and fonts, and then shows
     * the dialog with a null parent shell.
     */
    public static void main(String[] args) {
        try {
            Directories.initStandalone();
            Display display = new Display();
            PaintShop.initIcons(display);
            FontShop fonts = new FontShop(display);
            getLibraryDialogChoice(null);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }


    void createLibraryCombo(GridComposite composite) {
        libraryCombo = composite.newCombo("CHANGE_LIBRARY");
        libraryCombo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                log.info(e.toString());
                LibraryRecord r = libraryRecords.get(libraryCombo.getSelectionIndex());
                populateSelectedLibrary();
            }
        });

    }

    protected void createLibrarySelector(GridComposite c) {

        Group group = c.newGroup("SELECT_LIBRARY", 1);
        // Makes the combo row stretch across the width of the group.
        int gds = GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_FILL;

        GridComposite composite = new GridComposite(group, SWT.NONE, 2, false, gds);
        createLibraryCombo(composite);
        createLibGUI(group);

    }

    @Override
    protected void createTop(GridComposite composite) {
        createLibrarySelector(composite);

        // Must run after createLibrarySelector, because populateCombo writes to the combo and to
        // the detail labels that it creates.
        populateCombo();
    }

    enum ButtonType {
        ACTIVATE, REVEAL, COPY, MOVE, DELETE,
    }

    /**
     * Indexed by ButtonType ordinal, and createLibGUI fills it in enum order. Adding an enum
     * constant therefore adds a button, and getEnabled also needs a case for it.
     */
    Button[] actionButtons = new Button[ButtonType.values().length];

    Button getButton(ButtonType type) {
        return actionButtons[type.ordinal()];
    }

    void createLibGUI(Composite parent) {
        GridComposite composite = new GridComposite(parent, SWT.NONE, 2, false, 0);

        libraryPath = composite.newLabelPair("PATH");
        libraryInfo = composite.newLabelPair("INFO");
        librarySize = composite.newLabelPair("SIZE");
        libraryModifiedDate = composite.newLabelPair("MODIFIED");
        librarySize.setText(sizeIndicator);


        // One equal-width column per ButtonType, so all action buttons sit in a single row.
        GridComposite buttons = new GridComposite(composite, SWT.NONE, ButtonType.values().length, true, GridData.FILL_HORIZONTAL);
        for (ButtonType type : ButtonType.values()) {
            actionButtons[type.ordinal()] = buttons.newButton(type.toString());
            actionButtons[type.ordinal()].setData(type);
            actionButtons[type.ordinal()].addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    // Each listener captures its own loop constant, so a button always triggers
                    // the action of its own type.
                    doAction(type);
                }
            });
            actionButtons[type.ordinal()].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        }

        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        buttons.setLayoutData(gd);
    }

    /**
     * Details are computed under a progress dialog, and their text is added to the warning. The
     * user is asked to confirm only when the directory is not empty; an empty directory is deleted
     * without a prompt.
     */
    void deleteLibrary(LibraryRecord r) throws Exception {
        LibraryManager.LibraryDetails details = getLibraryDetails(r);
        DirectoryInfo info = details.dirInfo;

        String body = Translate.instance.getTranslation("DELETE_LIBRARY_BODY");
        body += "\n\n" + details;

        boolean yn = true;
        if (!info.isEmpty()) {
            // Warn before deleting a non-empty directory.
            yn = MessageBoxFactory.showWarnYesNo(getShell(), "DELETE_LIBRARY_TITLE", body);
        }

        if (yn) {
            libraryManager.deleteLibrary(r, info);
        }
    }

    /**
     * Does nothing when the combo has no selection. Every Throwable, including failures in copy,
     * move or delete, is reported in an error box, and the dialog stays open.
     */
    private void doAction(ButtonType type) {
        try {
            int index = libraryCombo.getSelectionIndex();
            if (index == -1) return;

            LibraryRecord r = libraryRecords.get(index);
            // REVEAL skips the job check because it does not change the library. For every other
            // action, a refusal to cancel running jobs aborts the action.
            boolean cont = type == ButtonType.REVEAL || checkTasksInProgress(r);
            if (cont) {
                switch (type) {
                    case ACTIVATE:
                        libraryManager.setLibrary(r);
                        // The record list is reloaded after each change, because activation, copy,
                        // move or delete can change the set of libraries or which one is current.
                        populateCombo();
                        getShell().setActive();
                        break;
                    case REVEAL:
                        File b = r.getBooksJson();
                        // Reveals books.json when it exists, and otherwise falls back to the
                        // library directory itself.
                        if (!b.exists()) {
                            b = new File(r.getLibrary_path());
                        }
                        Reveal.reveal(b);
                        break;
                    case COPY:
                        copyLibrary(r);
                        populateCombo();
                        break;
                    case MOVE:
                        moveLibrary(r);
                        populateCombo();
                        break;
                    case DELETE:
                        deleteLibrary(r);
                        populateCombo();
                        break;
                }
            }
        } catch (Throwable th) {
            MessageBoxFactory.showError(getShell(), th);
        }
    }

    /**
     * return TRUE if it's ok to proceed with task
     */
    private boolean checkTasksInProgress(LibraryRecord r) {
        // Check if any tasks are in progress, ask to cancel.
        String s = Audible.instance.queues.jobsInProgress();

        // An empty string from jobsInProgress means no jobs are running, so the check passes
        // without a prompt.
        if (!s.isEmpty()) {
            log.info("Jobs in progress: " + s);
            boolean yn = MessageBoxFactory.showGeneralYesNo(getShell(), "CANCEL_JOBS_TITLE", "CANCEL_JOBS_BODY");
            if (!yn) return false;
            // Cancels all jobs only after the user has confirmed.
            AudibleGUI.instance.cancelAllJobs("checkTasksInProgress called after confirm dialog");
        }
        return true;
    }


    private void populateCombo() {
        libraryRecords.clear();
        libraryRecords.addAll(LibraryManager.instance.getLibraries());
        // Relies on getLibraries putting the current library first, and that entry becomes the
        // default selection. An empty list would make get(0) throw.
        assert (libraryRecords.get(0).isCurrent());
        LibraryRecord r = libraryRecords.get(0);
        GridComposite.setComboItems(libraryCombo, libraryRecords, r);
        populateSelectedLibrary();
    }

    /**
     * The lambda runs under a progress dialog that shows the library path. Its result is passed
     * out through the AtomicReference, so the return value is whatever the lambda stored.
     */
    LibraryManager.LibraryDetails getLibraryDetails(LibraryRecord r) throws Exception {
        AtomicReference<LibraryManager.LibraryDetails> result = new AtomicReference<>();
        String msg = "";

        ProgressDialog.doProgressTask("CALC_LIB_STATS", (task) -> {
            task.setTask(r.getLibrary_path());
            result.set( libraryManager.getLibraryDetails(r, task) );
        }) ;
        return result.get();
    }


    /**
     * Computes the file list under a progress dialog, then asks the user to confirm. Returns null
     * when the user declines, and callers treat null as a cancel.
     */
    LibraryManager.CopyTasks getCopyTasks(DirectoryInfo srcInfo, DirectoryInfo dstInfo) throws Exception {
        AtomicReference<LibraryManager.CopyTasks> result = new AtomicReference<>();

        ProgressDialog.doProgressTask("Calculate Files", (task) -> result.set(libraryManager.getCopyTasks(srcInfo, dstInfo)));
        LibraryManager.CopyTasks tasks = result.get();

        String body = Translate.instance.getTranslation("GET_CONFIRMATION_BODY");

        // Produces two lines: the source path with file count and total size, then the destination
        // path with its free space. For example: "Source: /a, 120 Files (1.2 GB)" followed by
        // "Destination: /b (40 GB Free)", with labels taken from the translations.
        String details = String.format("%s: %s, %d %s (%s)\n%s: %s (%s %s)",
                Translate.instance.getTranslation("SOURCE"),
                srcInfo.dir.getAbsolutePath(),
                tasks.filesToCopy.size(),
                Translate.instance.getTranslation("FILES"),
                tasks.totalString,

                Translate.instance.getTranslation("DESTINATION"),
                dstInfo.dir.getAbsolutePath(),
                tasks.freeString,
                Translate.instance.getTranslation("FREE")

        );

        body += "\n\n" + details;

        boolean yn = MessageBoxFactory.showGeneralYesNo(getShell(), "GET_CONFIRMATION_TITLE", body);
        if (!yn) return null;
        return tasks;
    }

    /**
     * Static, so the last chosen directory is reused as the chooser's start directory by every
     * later dialog in the same process.
     */
    static String lastDir = "";

    /**
     * Steps in order: compute details, confirm, choose a destination, require that it is empty,
     * confirm the file list, then copy. Cancelling at any step returns without copying.
     */
    private void copyLibrary(LibraryRecord r) throws Exception {
        LibraryManager.LibraryDetails details = getLibraryDetails(r);
        DirectoryInfo srcInfo = details.dirInfo;

        String body = Translate.instance.getString("COPY_LIBRARY_BODY");
        body += "\n\n" + details;
        boolean yn = MessageBoxFactory.showGeneralYesNo(getShell(), "COPY_LIBRARY_TITLE", body);
        if (!yn) return;

        DirectoryInfo dstInfo = getDestinationDirectory();

        if (dstInfo == null)
            return;

        if (!dstInfo.isEmpty()) {
            MessageBoxFactory.showError(getShell(), "Destination directory must be empty");
            return;
        }

        LibraryManager.CopyTasks tasks = getCopyTasks(srcInfo, dstInfo);
        if (tasks == null) return;

        ProgressDialog.doProgressTask("Copying Library", (task) -> {

            // Saves the current library first, so the copy includes unsaved state.
            Audible.instance.save(task);

            libraryManager.copyLibrary(tasks, task);
        });
    }


    private void moveLibrary(LibraryRecord r) throws Exception {
        LibraryManager.LibraryDetails details = getLibraryDetails(r);
        DirectoryInfo srcInfo = details.dirInfo;

        String body = Translate.instance.getString("MOVE_LIBRARY_BODY");
        body += "\n\n" + details;
        boolean yn = MessageBoxFactory.showGeneralYesNo(getShell(), "MOVE_LIBRARY_TITLE", body);
        if (!yn) return;

        DirectoryInfo dstInfo = getDestinationDirectory();

        if (dstInfo == null) return;

        // A move into a non-empty directory is allowed only when that directory already holds
        // books.json. Any other non-empty destination is refused with an error.
        if (!dstInfo.isEmpty()) {
            // If there is a books.json file, we assume this is an existing library, or an already moved library so things get merged.
            File f = new File(dstInfo.dir, "books.json");
            if (!f.exists()) {
                MessageBoxFactory.showError(getShell(),
                        "Destination directory is not empty and doesn't appear to be an JallaVex library.\n\n" + dstInfo);
                return;
            }
        }

        LibraryManager.CopyTasks tasks = getCopyTasks(srcInfo, dstInfo);

        if (tasks == null) return;
        ProgressDialog.doProgressTask("Moving Library", (task) -> {
            // save the current library first.
            Audible.instance.save(task);
            libraryManager.moveLibrary(r, tasks, task);
        });
    }

    /**
     * Returns null when the chooser is cancelled. A chosen directory that does not exist is
     * created with mkdir, which creates only the last path element. The directory is added to a
     * new DirectoryInfo, whose emptiness the callers then check.
     */
    private DirectoryInfo getDestinationDirectory() {
        File dstDir = ChooseFile.chooseDirectory(getShell(), "Choose the destination directory", lastDir);

        if (dstDir == null)
            return null;

        lastDir = dstDir.getAbsolutePath();
        if (!dstDir.exists()) {
            dstDir.mkdir();
        }

        DirectoryInfo dstInfo = new DirectoryInfo(dstDir);
        dstInfo.add(dstDir);
        return dstInfo;
    }

    /**
     * Shows the path at once and disables the combo and every action button while details are
     * computed in a progress dialog. SWTAsync.run then re-enables them and fills the labels. If
     * computing the details fails, the error is shown and the dialog is closed.
     */
    private void populateSelectedLibrary() {
        int index = libraryCombo.getSelectionIndex();
        if (index != -1) {
            LibraryRecord r = libraryRecords.get(index);
            libraryPath.setText(r.getLibrary_path());
            libraryInfo.setText("");
            // Leaves the dashes placeholder in place, and otherwise clears the stale size from the
            // previously selected library.
            if (!librarySize.getText().equals(sizeIndicator))
                librarySize.setText("");

            libraryPath.setText(r.getLibrary_path());

            libraryCombo.setEnabled(false);
            for (ButtonType type : ButtonType.values()) {
                getButton(type).setEnabled(false);
            }

            try {
                LibraryManager.LibraryDetails details = getLibraryDetails(r);

                SWTAsync.run(() -> {
                    libraryCombo.setEnabled(true);
                    for (ButtonType type : ButtonType.values()) {
                        getButton(type).setEnabled(getEnabled(type, r, details));
                    }
                    libraryInfo.setText(details.libraryInfo);
                    librarySize.setText(details.librarySize);
                    libraryPath.setText(details.path);
                    libraryModifiedDate.setText(details.modifiedDate);
                });

            } catch (Exception e) {
                MessageBoxFactory.showError(getShell(), e);
                // close is overridden below, so closing here can also prompt the user to switch
                // libraries.
                close();
            }

        }
    }

    /**
     * Rules: ACTIVATE needs a valid library that is not current, REVEAL needs a valid one, COPY
     * and MOVE need a valid non-empty one, and DELETE needs one that is not current. Validity
     * means isValidLibrary returned an empty string. Example: for the current valid library with
     * 10 files, ACTIVATE and DELETE are off and the other three are on.
     */
    private boolean getEnabled(ButtonType type, LibraryRecord r, LibraryManager.LibraryDetails details) {
        boolean enabled = true;
        boolean cur = r.isCurrent();
        boolean valid = details.isValidLibrary().isEmpty();
        // A directory listing with zero or one file is treated as empty.
        boolean empty = details.dirInfo.files.size() <= 1; // a single file still counts as empty
        switch (type) {
            case ACTIVATE:
                if (!valid || cur) {
                    enabled = false;
                }
                break;
            case REVEAL:
                if (!valid) {
                    enabled = false;
                }
                break;
            case COPY:
                if (!valid || empty) {
                    enabled = false;
                }
                break;
            case MOVE:
                if (!valid || empty) {
                    enabled = false;
                }
                break;
            case DELETE:
                if (cur) {
                    enabled = false;
                }
                break;
            default:
                assert (false);
                enabled = false;
                break;
        }
        return enabled;
    }

    @Override
    public void widgetSelected(SelectionEvent selectionEvent) {
        super.widgetSelected(selectionEvent);
        for (Object o : options) {
            // Finds the option stored on the pressed button. That option becomes the result, and
            // okPressed ends the dialog.
            if (o.equals(selectionEvent.widget.getData())) {
                result = o;
                okPressed();
                return;
            }
        }
    }

    @Override
    public boolean close() {
        // prompt to change if library was selected from the drop-down.
        int i = libraryCombo.getSelectionIndex();
        // When a library other than the current one is still selected in the combo, the user is
        // asked whether to switch to it. The dialog closes whatever the answer is.
        if (i != -1) {
            LibraryRecord r = libraryRecords.get(i);
            if (!r.isCurrent()) {
                String msg = Translate.instance.format("CONFIRM_LIB", r.getLibrary_path());
                boolean yn = MessageBoxFactory.showGeneralYesNo(getShell(), "CONFIRM", msg);
                if (yn) {
                    libraryManager.setLibrary(r);
                }
            }
        }
        return super.close();
    }
}
