/*
 * Shows a borderless always-on-top popup at a given point, holding one slider for either volume or
 * playback speed depending on the command. It then blocks in its own event loop until the popup is
 * disposed. Volume moves reach the player at once, while the chosen speed is applied, with a save,
 * only after the popup closes. A display-wide input filter, the deactivate listener and a polling
 * idle timeout all end in closeShell. These share the mouse state and last-event time kept in
 * fields.
 */
package org.jallavex.desktop.swt.manager.player;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.nebula.widgets.opal.nebulaslider.NebulaSlider;
import org.eclipse.nebula.widgets.opal.nebulaslider.NebularSliderDefaultConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.util.shop.FontShop;

/***
 * AudioControls
 * <p>
 * Popup slider for the player volume or speed.
 * <p>
 * Timeout logic: the popup closes after a period without events, shorter once a value has changed.
 * While the mouse is down it stays open. Escape, Enter, deactivation or a click outside the slider close it.
 */

public class AudioControls {
    /**
     * Idle time in milliseconds before closing while no slider value has changed yet; timeout2 is
     * the shorter idle time used after a change.
     */
    private final int timeout1;
    private final int timeout2;
    private final PlayerCmd cmd;
    private Shell shell;
    private NebulaSlider volumeSlider;
    private NebulaSlider speedSlider;
    private final List<Float> speeds = Player.getSpeeds();
    /**
     * True between a mouse press and its release anywhere on the display; while true neither the
     * filter nor the timeout closes the popup.
     */
    boolean mouseDown = false;
    private Display display;
    private static final Log log = LogFactory.getLog(AudioControls.class);
    final Player player;
    private int volume = 0;
    private float speed = 0.0f;
    boolean changed = false;
    /**
     * Stays false for the first second after opening, so an early Deactivate is ignored.
     */
    boolean opened = false;
    private final boolean a11y = GridComposite.accessibilityOn();
    /**
     * Time of the last filtered input or slider change, compared against the timeout on every loop
     * pass.
     */
    private long lastEventTime;

    /**
     * Blocks until the popup closes, since displayControls runs a nested event loop.
     */
    public static void displaySlider(Point location, PlayerCmd cmd, Player player) {
        AudioControls vs = new AudioControls(player, cmd);
        vs.displayControls(location);
    }

    AudioControls(Player player, PlayerCmd cmd) {
        timeout1 = 6000;
        timeout2 = 4000;
        this.player = player;
        this.cmd = cmd;
        // Converts the player volume to the slider's 0..100 scale, e.g. 0.37 becomes 37.
        volume = Math.round(player.getVolume() * 100f);
        speed = player.speed;
    }

    /**
     * Maps the current speed to a slider position: an exact match wins, otherwise the first entry
     * greater than the speed, otherwise the last index. With speeds 0.5, 1.0, 1.5, a speed of 1.2
     * gives 2, 0.3 gives 0 and 2.0 gives 2.
     */
    int getSpeedIndex() {

        for (int i = 0; i < speeds.size(); i++) {
            if (speed == speeds.get(i))
                return i;
        }
        int index = speeds.size() - 1;
        for (int i = 0; i < speeds.size(); i++) {
            if (speed < speeds.get(i)) {

                index = i;
                break;
            }
        }
        return index;
    }

    private void displayControls(Point location) {

        lastEventTime = System.currentTimeMillis();

        display = Display.getCurrent();
        shell = new Shell(display, SWT.ON_TOP | SWT.NO_TRIM);
        shell.setLayout(new GridLayout(1, false));
        GridComposite composite = new GridComposite(shell, 0, 2, false, 0);
        if (cmd == PlayerCmd.set_player_volume) {
            String name = Translate.instance.getTranslation("PLAYBACK_VOLUME") + ":";
            composite.newLabel(name);

            volumeSlider = new NebulaSlider(composite, SWT.VERTICAL);
            volumeSlider.setMinimum(0);
            volumeSlider.setMaximum(100);
            volumeSlider.setValue(volume);
            configure(volumeSlider);
            GridComposite.setAccessibleName(volumeSlider, Translate.instance.getTranslation("PLAYBACK_VOLUME"));
        }
        if (cmd == PlayerCmd.set_player_speed) {
            String name = Translate.instance.getTranslation("PLAYBACK_SPEED") + ":";
            composite.newLabel(name);
            speedSlider = new NebulaSlider(composite, SWT.BORDER);
            speedSlider.setMinimum(0);
            speedSlider.setMaximum(speeds.size() - 1);
            speedSlider.setValue(getSpeedIndex());
            // Slider positions are list indices, so each label shows the speed text for that index
            // rather than the raw position.
            speedSlider.setLabelFormatProvider(value -> {
                float f = speeds.get(value);
                return Player.getSpeedText(f);
            });
            configure(speedSlider);
            GridComposite.setAccessibleName(speedSlider, Translate.instance.getTranslation("PLAYBACK_SPEED"));
        }
        shell.pack();

        shell.setLocation(location.x, location.y);

        addListeners();
        log.info("Opening audio controls location:" + location + " -> " + shell.getBounds());

        shell.open();
        if (a11y) {
            shell.forceActive();
            if (speedSlider != null) {
                speedSlider.setFocus();
            } else if (volumeSlider != null) {
                volumeSlider.setFocus();
            }
        }
        SWTAsync.runLater(() -> {
            opened = true;
            log.info("delayed open on volume slider.");
        }, 1000);
        // Each pass also checks the idle timeout, and the loop ends once any close path disposes
        // the shell.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
            checkTimeout();
        }
        log.info("volume slider returning " + volume);

    }

    private void configure(NebulaSlider slider) {
        NebularSliderDefaultConfiguration renderer = new NebularSliderDefaultConfiguration(slider);
        Font font = FontShop.instance.dialogFont();

        slider.setFont(font);
        renderer.setFont(font);

        slider.setRenderer(renderer);
        // Any value change restarts the idle timer and switches to the shorter timeout.
        slider.addListener(SWT.Selection, (e) -> {
            lastEventTime = System.currentTimeMillis();
            changed = true;
        });
        slider.drawArrows = false;
        // In accessibility mode the keyboard drives the slider, and checkTimeout never closes the
        // popup.
        if (a11y)
            slider.enableKeyboard();
    }

    private void addListeners() {

        if (volumeSlider != null) {
            volumeSlider.addListener(SWT.Selection, (e) -> {
                volume = volumeSlider.getValue();
                player.setVolume(volume / 100.0f);
            });
        }
        if (speedSlider != null) {
            // Speed is only recorded here; closeShell applies it.
            speedSlider.addListener(SWT.Selection, (e) -> {
                speed = speeds.get(speedSlider.getValue());
            });
        }

        shell.addListener(SWT.Deactivate, (event) -> {
            if (opened)
                closeShell("Deactivate");
        });

        // Runs for every mouse press, mouse release and key press on the whole display. A press
        // only sets mouseDown, so a click is judged on its release. A release or key press outside
        // both sliders is cancelled and closes the popup. Escape and Enter close it even over a
        // slider.
        Listener eventFilter = event -> {
            switch (event.type) {
                case SWT.KeyDown:
                    log.info("key down:" + String.valueOf(event));
                    if (event.keyCode == SWT.ESC) {
                        closeShell("key down:" + String.valueOf(event));
                    }
                    if (event.keyCode == SWT.CR) {
                        closeShell("key down:" + String.valueOf(event));
                    }
                    break;

                case SWT.MouseDown:
                    mouseDown = true;
                    break;
                case SWT.MouseUp:
                    mouseDown = false;
                    break;
            }
            lastEventTime = System.currentTimeMillis();
            if (!mouseDown) {
                if (event.widget != volumeSlider && event.widget != speedSlider) {
                    event.doit = false;
                    closeShell("eventFilter " + event.widget);
                }
            }
        };
        int[] events = {SWT.MouseDown, SWT.MouseUp, SWT.KeyDown};
        for (int event : events) {
            display.addFilter(event, eventFilter);
        }
        // The filters are display-wide, so they are removed when the popup goes away.
        shell.addDisposeListener((e) -> {
            for (int type : events) {
                display.removeFilter(type, eventFilter);
            }
        });
    }

    private void checkTimeout() {
        if (a11y)
            return;
        // With no change the popup closes after more than 6000 ms idle; after a change, after more
        // than 4000 ms.
        int timeout = changed ? timeout2 : timeout1;

        if (!mouseDown) {
            if (System.currentTimeMillis() - lastEventTime > timeout) {
                // The close is queued; extra queued closes do nothing because closeShell checks
                // disposal first.
                display.asyncExec(() -> closeShell("checkTimeout"));
            }
        }
    }

    private void closeShell(String why) {
        log.info("close audio controls: " + why);
        if (!shell.isDisposed()) {
            shell.dispose();
            // Runs later on the UI thread after the popup is gone, applying the speed whether or
            // not it changed, then calling saveIf.
            display.asyncExec(() -> {
                player.setSpeed(speed);
                player.saveIf();
            });
        }
    }

}
