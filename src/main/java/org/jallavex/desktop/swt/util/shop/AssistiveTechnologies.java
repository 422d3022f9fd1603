/*
 * Reports whether an assistive technology such as a screen reader appears to be in use.
 * hasAssistiveTechnologies first asks the operating system through reflective calls into SWT
 * internals (a Windows system parameter, or a macOS preference read), then falls back to the AWT
 * toolkit's "assistive_technologies" desktop property. The OS probes it calls catch Throwable and
 * answer false, so a missing class or method means "not detected" rather than an exception. main
 * prints the combined answer.
 */
package org.jallavex.desktop.swt.util.shop;

import java.awt.Toolkit;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.util.Platform;

public class AssistiveTechnologies {
    private static final Log log = LogFactory.getLog(AssistiveTechnologies.class);


    /**
     * Loading the SWT class by name keeps this code runnable where that class is absent;
     * Class.forName then throws and the catch returns false.
     */
    static boolean isScreenReaderActiveWin() {
        try {
            Class<?> osClass = Class.forName("org.eclipse.swt.internal.win32.OS");
            int SPI_GETSCREENREADER = 0x0046;
            // One-element array serves as the out-parameter the native call writes the flag into.
            int[] result = new int[1];
            Method sysParamMethod = osClass.getMethod("SystemParametersInfo", int.class, int.class, int[].class, int.class);

            Object success = sysParamMethod.invoke(null, SPI_GETSCREENREADER, 0, result, 0);
            // True only when the call itself reports success and the written flag is non-zero.
            return Boolean.TRUE.equals(success) && result[0] != 0;
        } catch (Throwable th) {
            return false;
        }


    }

    public static boolean isMacVoiceOverActive2() {
        try {
            Class<?> osClass = Class.forName("org.eclipse.swt.internal.cocoa.OS");
            Method createString = osClass.getMethod("CFStringCreateWithCharacters", char[].class, long.class);
            char[] chars = "AXEnhancedUserInterface".toCharArray();
            Object cfString = createString.invoke(null, chars, chars.length);
            Method getValue = osClass.getMethod("CFPreferencesCopyAppValue", Object.class, Object.class);
            Object result = getValue.invoke(null, cfString, "com.apple.universalaccess");
            Method release = osClass.getMethod("CFRelease", Object.class);
            release.invoke(null, cfString);
            // Only a Boolean.TRUE result counts; null or any other object gives false.
            return result != null && Boolean.TRUE.equals(result);
        } catch (Throwable e) {
            log.warn("Unable to detect voice over", e);
            return false;
        }
    }

    public static boolean isMacVoiceOverActive() {
        try {
            Class<?> scriptEngineManager = Class.forName("javax.script.ScriptEngineManager");
            Object manager = scriptEngineManager.getDeclaredConstructor().newInstance();
            // With no AppleScript engine registered this yields null, so the getClass call below
            // throws and the catch returns false.
            Object engine = scriptEngineManager.getMethod("getEngineByName", String.class).invoke(manager, "AppleScript");
            String script = "tell application \"System Events\"\n    return get voice over enabled\nend tell";
            Object result = engine.getClass().getMethod("eval", String.class).invoke(engine, script);
            return Boolean.TRUE.equals(result);
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * check for assistive technologies and OS-level screen reader flags
     */
    public static boolean hasAssistiveTechnologies() {
        try {

            // A positive OS answer returns at once; a negative one still falls through to the
            // toolkit property check.
            if (Platform.isWindows()) {
                if (isScreenReaderActiveWin()) {
                    return true;
                }
            } else if (Platform.isMac()) {
                if (isMacVoiceOverActive2()) {
                    return true;
                }
            }


            Toolkit toolkit = Toolkit.getDefaultToolkit();
            if (toolkit == null) return false;
            Object at = toolkit.getDesktopProperty("assistive_technologies");
            // Any non-null property value counts as an assistive technology, whatever its content.
            if (at == null) return false;

            // The detected value is logged only outside production builds.
            if (!Version.isProd) {
                log.info("Assistive Technologies: " + at);
            }
            return true;
        } catch (Throwable th) {
            if (!Version.isProd) {
                log.warn("Determine assistive Technologies failed: ", th);
            }
            return false;
        }
    }

    /**
     * Prints the result, for checking detection by hand on a given machine.
     */
    public static void main(String[] args) {
        System.out.println("Assistive Technologies: " + hasAssistiveTechnologies());
    }
}
