/*
 * Shows a borderless, always-on-top vertical slider for the player's volume and runs its own SWT
 * event loop until the shell is disposed, then returns the final volume as 0 to 1. Volume is held
 * as an integer percent, and every slider move is pushed to the player at once. The shell closes
 * on deactivation, on a mouse press over any other widget, or after an idle timeout. That timeout
 * is 6 s before any change and 1 s after one. Every close calls player.saveIf.
 */
package org.jallavex.desktop.swt.manager.player;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.nebula.widgets.opal.nebulaslider.NebulaSlider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/*
 * Pop-up volume slider for the player.
 */
public class VolumeSlider {


    /**
     * Refreshed by slider selections and by every mouse press on the display; checkTimeout
     * measures idleness from it.
     */
    private long lastEventTime; // last time an event occurred
    private final int timeout1 = 6000;// close if no events occur
    /**
     * Also used as the timer period that wakes the event loop.
     */
    private final int timeout2 = 1000;// close if no events occur after the volume was changed

    private Shell shell;
    private NebulaSlider slider;
    private Display display;
    private final static Log log = LogFactory.getLog(VolumeSlider.class);
    final Player player;
    /**
     * Percent from 0 to 100, e.g. a player volume of 0.734 becomes round(73.4) = 73.
     */
    private int volume = 0;

    /**
     * Once true, checkTimeout switches from timeout1 to timeout2.
     */
    boolean changed = false;

    /**
     * Blocks the calling GUI thread until the slider closes, while still dispatching events.
     */
    public static float displaySlider(Point location, Player player) {
        VolumeSlider vs = new VolumeSlider(player);
        return vs.displaySliderInternal(location);
    }

    VolumeSlider(Player player) {
        this.player = player;
        volume = Math.round((player.getVolume() * 100.0f));
    }

    // open unmodal SWT slider shell. Close it if user doesn't change anything for a while
    private float displaySliderInternal(Point location) {

        // open slider
        lastEventTime = System.currentTimeMillis();
        this.display = Display.getCurrent();
        shell = new Shell(display, SWT.NO_TRIM | SWT.ON_TOP);
        shell.setLayout(new FillLayout());
        slider = new NebulaSlider(shell, SWT.VERTICAL);
        slider.setMinimum(0);
        slider.setMaximum(100);
        slider.setValue(volume);


        GridData gd = new GridData();
        gd.widthHint = 20;
        gd.heightHint = 100;
        slider.setLayoutData(gd);
        shell.pack();
        shell.setLocation(location.x, location.y);

        addListeners();
        log.info("Opening volume slider location:" + location + " -> " + shell.getBounds());
        shell.open();
        log.info("slider:" + slider.getBounds());
        // The empty runnable is only scheduled so that display.sleep returns at least every
        // timeout2 ms, letting checkTimeout run even when no events arrive.
        Runnable wake = () -> {
        };
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.timerExec(timeout2, wake);
                display.sleep();
            }
            checkTimeout();

        }
        // A negative delay cancels the pending wake timer so it cannot fire after the slider is
        // gone.
        display.timerExec(-1, wake);
        log.info("volume slider returning " + volume);
        // E.g. 73 becomes 0.73.
        return volume / 100.0f;
    }

    private void addListeners() {
        // Listen for the SWT.Selection event type
        slider.addListener(SWT.Selection, e -> {
            lastEventTime = System.currentTimeMillis();
            volume = slider.getValue();
            changed = true;
            player.setVolume(volume / 100.0f);
            log.info("slider:" + volume);
        });

        // close slider shell on focus loss
        shell.addListener(SWT.Deactivate, (Event event) -> {
            closeShell("Deactivate");
        });

        // close when the mouse is pressed anywhere outside the slider
        Listener eventFilter = new Listener() {
            @Override
            public void handleEvent(Event event) {
                lastEventTime = System.currentTimeMillis();
                log.info("eventFilter " + event);

                // The filter sees mouse presses across the whole display, so a press on the slider
                // keeps it open and only refreshes lastEventTime.
                if (event.widget != slider) {
                    closeShell("eventFilter");
                }
            }
        };
        display.addFilter(SWT.MouseDown, eventFilter);
        // Removing the filter on dispose stops a display-wide listener from outliving the shell.
        shell.addDisposeListener(e -> {
            display.removeFilter(SWT.MouseDown, eventFilter);
        });
    }

    private void checkTimeout() {
        // E.g. after a change, 1001 ms without events triggers a close.
        int timeout = changed ? timeout2 : timeout1;
        if (System.currentTimeMillis() - lastEventTime > timeout) {
            // timeout, close shell if nothing happened for a while
            display.asyncExec(() -> closeShell("checkTimeout"));
        }
    }

    private void closeShell(String why) {
        log.info("closeShell " + why);
        if (!shell.isDisposed()) shell.dispose();
        player.saveIf();
    }


}
