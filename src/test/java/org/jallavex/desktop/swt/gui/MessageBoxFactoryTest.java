package org.jallavex.desktop.swt.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Answers message boxes by pressing their buttons from a timer (needs an X display, e.g. Xvfb
 * with DISPLAY=:99), plus the file chooser's filter helpers.
 */
class MessageBoxFactoryTest {
    enum Pick {FIRST_CHOICE, SECOND_CHOICE}

    static Display display;

    @BeforeAll
    static void display() {
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "needs an X display (Xvfb)");
        display = Display.getDefault();
    }

    @AfterAll
    static void dispose() {
        display.dispose();
    }

    /**
     * Presses the button labelled label in the open message box, or closes the box when label is
     * null.
     */
    void answerLater(String label) {
        display.timerExec(300, () -> {
            for (Shell s : display.getShells()) {
                if (label == null) {
                    s.close();
                } else {
                    Button b = find(s, label);
                    if (b != null)
                        b.notifyListeners(SWT.Selection, new Event());
                }
            }
        });
    }

    static Button find(Composite c, String label) {
        for (Control k : c.getChildren()) {
            if (k instanceof Button b && label.equals(b.getText()))
                return b;
            if (k instanceof Composite sub) {
                Button b = find(sub, label);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    @Test
    void choicesComeBackAsTheValueOrIndexPressed() {
        answerLater("SECOND_CHOICE");
        assertEquals(Pick.SECOND_CHOICE, MessageBoxFactory.showGeneral(null, "Pick one", "Which?", Pick.values(), Pick.FIRST_CHOICE, MessageBoxFactory.MessageDialogIcon.WARNING));

        answerLater(null);
        assertNull(MessageBoxFactory.showGeneral(null, "Pick one", "Which?", Pick.values(), Pick.FIRST_CHOICE, MessageBoxFactory.MessageDialogIcon.WARNING));

        answerLater("Later");
        assertEquals(1, MessageBoxFactory.showError(null, "Failed", "Retry?", new String[]{"Now", "Later"}, 0));

        answerLater(null);
        assertEquals(-1, MessageBoxFactory.showError(null, "Failed", "Retry?", new String[]{"Now", "Later"}, 0));
    }

    @Test
    void yesNoIsTrueOnlyForYes() throws Exception {
        String yes = org.eclipse.jface.dialogs.IDialogConstants.YES_LABEL;
        String no = org.eclipse.jface.dialogs.IDialogConstants.NO_LABEL;
        answerLater(yes);
        assertTrue(MessageBoxFactory.showGeneralYesNo(null, "Question", "Go on?"));
        answerLater(no);
        assertFalse(MessageBoxFactory.showWarnYesNo(null, "Warning", "Delete?"));
        answerLater(null);
        assertFalse(MessageBoxFactory.showGeneralYesNo(null, "Question", "Go on?"));

        // From another thread the box still opens on the display thread and the caller waits.
        answerLater(yes);
        boolean[] answer = new boolean[1];
        Thread t = new Thread(() -> answer[0] = MessageBoxFactory.showGeneralYesNo(null, "Question", "Go on?"));
        t.start();
        while (t.isAlive()) {
            if (!display.readAndDispatch())
                Thread.sleep(5);
        }
        assertTrue(answer[0]);
    }

    @Test
    void fileFiltersAreNormalizedAndTheFilterExtensionIsAdded() {
        assertArrayEquals(new String[]{"*.png", "*.mp3;*.MP3", "*.json"}, ChooseFile.normalizeExtensions(new String[]{".png", "*.mp3;*.MP3", "json"}));
        assertEquals("/tmp/books.csv", ChooseFile.addExtension("/tmp/books", "*.csv"));
        assertEquals("/tmp/books.json", ChooseFile.addExtension("/tmp/books.json", "*.csv"));
        assertEquals("/tmp/books", ChooseFile.addExtension("/tmp/books", "*.mp3;*.m4b"));
    }
}
