package org.jallavex.desktop.swt.util.shop;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.util.Platform;

/**
 * Cross-platform utility to detect if Shift is currently pressed during a mouse event.
 * Uses SWT's native key state APIs - no external dependencies required.
 */
public class ShiftKeyDetector {
    /**
     * Only debug-level messages are logged here, because failure to read the key state is expected
     * on some builds and is not an error.
     */
    private static final Log log = LogFactory.getLog(ShiftKeyDetector.class);

    /**
     * Returns true if the Shift key is currently pressed.
     * Can be called during mouse click events to check if shift was held.
     */
    public static boolean isShiftDown() {
        try {
            // The switch has no default, so a new Platform value will not compile until it is
            // handled here.
            return switch (Platform.getPlatform()) {
                case win, win_aarch64 -> isShiftDownWindows();
                case mac, mac_aarch64 -> isShiftDownMac();
                case linux, linux_aarch64 -> isShiftDownLinux();
            };
        } catch (Exception e) {
            log.debug("Error detecting shift key: " + e.getMessage());
            return false;
        }
    }

    /**
     * SWT's internal OS class is reached by reflection because it only exists in the Windows SWT
     * jar; a direct reference would not load on other platforms.
     */
    private static boolean isShiftDownWindows() throws Exception {
        Class<?> osClass = Class.forName("org.eclipse.swt.internal.win32.OS");

        // Get VK_SHIFT constant
        Field vkShift = osClass.getField("VK_SHIFT");
        int shiftCode = vkShift.getInt(null);

        // Call GetKeyState(VK_SHIFT) - returns short with high bit set if key is down
        Method getKeyState = osClass.getMethod("GetKeyState", int.class);
        short state = (Short) getKeyState.invoke(null, shiftCode);

        // GetKeyState sets the high bit of its 16-bit result while the key is held; the low bit is
        // toggle state, so only 0x8000 is tested.
        return (state & 0x8000) != 0;
    }

    private static boolean isShiftDownMac() throws Exception {
        Class<?> osClass = Class.forName("org.eclipse.swt.internal.cocoa.OS");

        // Get current event key modifiers
        Method getCurrentEventMethod = osClass.getMethod("GetCurrentEventKeyModifiers");
        // The modifier flags come from the event being processed, so this is meaningful during an
        // event callback rather than at an arbitrary time.
        int modifiers = (Integer) getCurrentEventMethod.invoke(null);

        // Check for shift key flag
        Field shiftKeyField = osClass.getField("shiftKey");
        int shiftKeyMask = shiftKeyField.getInt(null);

        return (modifiers & shiftKeyMask) != 0;
    }

    /**
     * Unlike the other platform methods, this one catches its own exceptions, because several GTK
     * entry points are probed in turn.
     */
    private static boolean isShiftDownLinux() {
        try {
            Class<?> gdkClass = Class.forName("org.eclipse.swt.internal.gtk.GDK");

            // Get shift mask value
            Field shiftMaskField = gdkClass.getField("GDK_SHIFT_MASK");
            int shiftMask = shiftMaskField.getInt(null);

            // Get default display
            Method getDefaultDisplay = gdkClass.getMethod("gdk_display_get_default");
            // The display handle is read once here and reused by the seat-based and
            // device-manager-based lookups below.
            long display = (Long) getDefaultDisplay.invoke(null);

            // Try newer GTK versions first (gdk_display_get_default_seat)
            try {
                Method getDefaultSeat = gdkClass.getMethod("gdk_display_get_default_seat", long.class);
                long seat = (Long) getDefaultSeat.invoke(null, display);

                Method getSeatPointer = gdkClass.getMethod("gdk_seat_get_pointer", long.class);
                long pointer = (Long) getSeatPointer.invoke(null, seat);

                // gdk_device_get_modifier_state(pointer, window, state) - state is output param
                Method getModState = gdkClass.getMethod("gdk_device_get_modifier_state", long.class, long.class, int[].class);
                int[] mask = new int[1];
                // A window handle of 0 is passed, and the single-element array receives the
                // modifier mask as an output value.
                getModState.invoke(null, pointer, 0L, mask);
                return (mask[0] & shiftMask) != 0;

            } catch (NoSuchMethodException e1) {
                // Try older GTK method: gdk_keymap_get_default().get_modifier_state()
                try {
                    Method getKeymap = gdkClass.getMethod("gdk_keymap_get_default");
                    long keymap = (Long) getKeymap.invoke(null);

                    Method getState = gdkClass.getMethod("gdk_keymap_get_modifier_state", long.class);
                    int state = (Integer) getState.invoke(null, keymap);
                    return (state & shiftMask) != 0;

                } catch (NoSuchMethodException e2) {
                    // Try deprecated gdk_display_get_device_manager
                    try {
                        Method getDeviceManager = gdkClass.getMethod("gdk_display_get_device_manager", long.class);
                        long deviceManager = (Long) getDeviceManager.invoke(null, display);

                        Method getClientPointer = gdkClass.getMethod("gdk_device_manager_get_client_pointer", long.class);
                        long pointer = (Long) getClientPointer.invoke(null, deviceManager);

                        Method getModState = gdkClass.getMethod("gdk_device_get_modifier_state", long.class, long.class, int[].class);
                        int[] mask = new int[1];
                        getModState.invoke(null, pointer, 0L, mask);
                        return (mask[0] & shiftMask) != 0;

                    } catch (NoSuchMethodException e3) {
                        // When all three lookups are missing, the result is "not pressed" rather
                        // than an error.
                        log.debug("Shift key detection not supported on this GTK/SWT build");
                        return false;
                    }
                }
            }

        } catch (Exception e) {
            log.debug("Shift key detection failed: " + e.getMessage());
            return false;
        }
    }
}
