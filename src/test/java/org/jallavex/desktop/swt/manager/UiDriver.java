/*
 * Helpers that let tests drive SWT windows as a user would, all meant to run on the display
 * thread. program prepares the settings and display-wide resources and returns an Application that
 * is not started yet. whenShown polls the open shells from display timers, so it keeps working
 * while a modal dialog runs its own event loop. find, first, button and all search a control tree
 * depth first, click and press fire Selection listeners, and pumpUntil turns the event loop until
 * a condition holds.
 */
package org.jallavex.desktop.swt.manager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jallavex.Directories;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.prefs.Prefs;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.library.LibraryTestDirs;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Test helpers that act on the program's windows from a timer on the display thread (so they work inside modal loops). */
public class UiDriver {
    /**
     * Readies the program as AppLoader does, with its settings folder in meta, and no version check or Welcome book
     * unless the settings given turn them on; the caller starts it (startUp).
     */
    public static Application program(File meta, Consumer<Prefs> settings) throws Exception {
        // The settings folder comes from meta instead of the environment.
        Directories.ignoreEnvBase = true;
        LibraryTestDirs.useDirectories(meta);
        // The settings are changed and saved before anything else reads them, so the application
        // loads these values when it starts up.
        Prefs prefs = Directories.loadPrefs();
        prefs.disableVersionCheck = true;
        prefs.disableWelcomeFile = true;
        // Runs after the two defaults, so callers can turn the version check or the Welcome book
        // back on.
        settings.accept(prefs);
        Directories.savePrefs(prefs);
        Translate.instance.init(prefs.language);
        // Translation, theme, fonts and icons are set up in this order before the Application is
        // built on the same display.
        Theme.preInit();
        Display display = Display.getDefault();
        Theme.init(display);
        // The instance is not kept; only its construction matters here.
        new FontShop(display, prefs.fontName, (int) prefs.fontSize);
        PaintShop.initIcons(display);
        return new Application(display);
    }

    /** Once a visible window shows the text, hands it to the action. */
    public static void whenShown(String text, Consumer<Shell> action) {
        Display display = Display.getDefault();
        // Polls every 100 ms: each run checks all shells and reschedules itself until one matches,
        // then stops.
        display.timerExec(100, new Runnable() {
            public void run() {
                for (Shell s : display.getShells()) {
                    // Hidden or disposed shells are skipped, so a dialog that is closing is not
                    // handed to the action.
                    if (!s.isDisposed() && s.isVisible() && find(s, text) != null) {
                        action.accept(s);
                        return;
                    }
                }
                // There is no limit here: if the text never appears, this keeps polling and only
                // the caller's pumpUntil fails.
                display.timerExec(100, this);
            }
        });
    }

    /**
     * Depth first, returns the first Label, Button, StyledText or Text whose text contains the
     * given text; other controls never match, but their children are searched.
     */
    public static Control find(Composite c, String text) {
        for (Control k : c.getChildren()) {
            String t = k instanceof Label l ? l.getText() : k instanceof Button b ? b.getText()
                    : k instanceof StyledText st ? st.getText() : k instanceof Text x ? x.getText() : null;
            if (t != null && t.contains(text)) return k;
            if (k instanceof Composite sub) {
                Control f = find(sub, text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Depth first; a parent that matches is returned before its children are looked at.
     */
    public static <T extends Control> T first(Composite c, Class<T> type) {
        for (Control k : c.getChildren()) {
            if (type.isInstance(k)) return type.cast(k);
            if (k instanceof Composite sub) {
                T f = first(sub, type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Requires an exact match on the button text, so any & mnemonic must be written as it stands.
     */
    public static Button button(Composite c, String label) {
        for (Control k : c.getChildren()) {
            if (k instanceof Button b && label.equals(b.getText())) return b;
            if (k instanceof Composite sub) {
                Button f = button(sub, label);
                if (f != null) return f;
            }
        }
        return null;
    }

    public static void press(Shell s, String label) {
        Button b = button(s, label);
        assertNotNull(b, label);
        click(b);
    }

    /** Presses the button as a click does. */
    public static void click(Button b) {
        // Sends a Selection event straight to the listeners; the button's own selection state is
        // not changed.
        b.notifyListeners(SWT.Selection, new Event());
    }

    /** Every control of the type below c, in window order. */
    public static <T extends Control> List<T> all(Composite c, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Control k : c.getChildren()) {
            if (type.isInstance(k)) out.add(type.cast(k));
            if (k instanceof Composite sub) out.addAll(all(sub, type));
        }
        return out;
    }

    /** Runs the event loop until done, failing after the given seconds. */
    public static void pumpUntil(BooleanSupplier done, int seconds) throws Exception {
        Display display = Display.getDefault();
        // seconds * 1000L is computed in long arithmetic, so large values cannot overflow an int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Sleeps 5 ms only when no event was waiting, so the loop does not spin.
            if (!display.readAndDispatch()) Thread.sleep(5);
        }
        // The condition is checked once more, so a success at the last moment still passes.
        assertTrue(done.getAsBoolean(), "timed out");
    }
}
