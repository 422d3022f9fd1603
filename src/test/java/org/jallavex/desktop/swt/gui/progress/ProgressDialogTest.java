package org.jallavex.desktop.swt.gui.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.progress.TaskCanceledException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs tasks through the progress window (needs an X display, e.g. Xvfb with DISPLAY=:99).
 */
class ProgressDialogTest {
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

    @Test
    void bodyRunsInTheBackgroundAndItsFailureReachesTheCaller() throws Exception {
        AtomicBoolean bodyOnDisplayThread = new AtomicBoolean(true);
        AtomicBoolean callbackOnDisplayThread = new AtomicBoolean(false);
        ProgressDialog.doProgressTask("Working", task -> {
            bodyOnDisplayThread.set(SWTAsync.inDisplayThread());
            task.setMaximum(3);
            task.setSelection(2);
            // The display thread keeps serving while it waits for the task.
            callbackOnDisplayThread.set(SWTAsync.blockGet(SWTAsync::inDisplayThread));
        });
        assertFalse(bodyOnDisplayThread.get());
        assertTrue(callbackOnDisplayThread.get());

        IOException e = assertThrows(IOException.class, () -> ProgressDialog.doProgressTask("Failing", task -> {
            throw new IOException("disk full");
        }));
        assertEquals("disk full", e.getMessage());
        // The progress windows are gone afterwards.
        assertEquals(0, display.getShells().length);
    }

    @Test
    void cancelButtonStopsTheTaskAtItsNextCheck() {
        AtomicInteger loops = new AtomicInteger();
        display.timerExec(300, () -> {
            for (Shell s : display.getShells()) {
                if ("Counting".equals(s.getText())) {
                    for (Control c : s.getChildren()) {
                        if (c instanceof Button b)
                            b.notifyListeners(SWT.Selection, new Event());
                    }
                }
            }
        });
        long start = System.currentTimeMillis();
        assertThrows(TaskCanceledException.class, () -> ProgressDialog.doProgressTask("Counting", task -> {
            for (int i = 0; i < 500; i++) {
                task.throwCanceled();
                loops.incrementAndGet();
                Thread.sleep(20);
            }
        }));
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertTrue(loops.get() < 500);
    }
}
