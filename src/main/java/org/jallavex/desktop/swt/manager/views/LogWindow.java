package org.jallavex.desktop.swt.manager.views;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jallavex.Directories;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.prefs.WindowPrefs;
import org.jallavex.desktop.swt.util.shop.FontShop;

/**
 * Window showing the program's log. On opening it shows the tail of the log file, then follows new
 * log records through a handler on the root java.util.logging logger, which is removed when the
 * window closes. Opened by holding Shift at start and by the Log Window menu command; only one is
 * open at a time.
 */
public class LogWindow {
    private static final Log LOG = LogFactory.getLog(LogWindow.class);
    /**
     * How much of the log file is shown on opening.
     */
    static final int TAIL_BYTES = 256 * 1024;
    /**
     * The text is cut back to this many characters when it grows past twice as much.
     */
    static final int MAX_CHARS = 512 * 1024;

    private static LogWindow open;

    final Display display;
    final Shell shell;
    final StyledText text;
    final Handler handler;
    /**
     * Log lines not yet shown.
     */
    private final StringBuilder pending = new StringBuilder();

    private LogWindow() {
        display = Display.getDefault();
        shell = new Shell(display, SWT.SHELL_TRIM);
        shell.setText(Translate.instance.getTranslation("LOG_WINDOW", "Log"));
        shell.setLayout(new GridLayout(1, false));

        text = new StyledText(shell, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY | SWT.BORDER);
        text.setLayoutData(new GridData(GridData.FILL_BOTH));
        text.setFont(FontShop.instance.textFont());
        GridComposite.setAccessibleName(text, Translate.instance.getTranslation("LOG_WINDOW", "Log"));
        text.setText(readTail(Directories.getLogFile()));

        handler = new Handler() {
            final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                String line = formatter.format(record);
                // Lines are gathered and shown by one queued task. Display.asyncExec is used
                // directly, since SWTAsync logs, and a log line must not queue another.
                boolean schedule;
                synchronized (pending) {
                    schedule = pending.length() == 0;
                    pending.append(line);
                }
                if (schedule && !display.isDisposed()) display.asyncExec(LogWindow.this::flushPending);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger("").addHandler(handler);

        shell.addDisposeListener(e -> {
            Logger.getLogger("").removeHandler(handler);
            WindowPrefs.console_win.setOpenOnStart(false);
            if (open == this) open = null;
        });

        Rectangle d = shell.getDisplay().getPrimaryMonitor().getClientArea();
        WindowPrefs.console_win.register(shell, new Rectangle(d.x + d.width / 8, d.y + d.height / 8, d.width * 3 / 4, d.height * 3 / 4));
        WindowPrefs.console_win.setOpenOnStart(true);
    }

    private void flushPending() {
        String lines;
        synchronized (pending) {
            lines = pending.toString();
            pending.setLength(0);
        }
        append(lines);
    }

    private void append(String line) {
        if (text.isDisposed()) return;
        // Follow the end only when the user has not scrolled away from it.
        boolean atEnd = text.getTopIndex() + visibleLines() >= text.getLineCount() - 1;
        text.append(line);
        if (text.getCharCount() > 2 * MAX_CHARS) {
            text.replaceTextRange(0, text.getCharCount() - MAX_CHARS, "");
        }
        if (atEnd) text.setTopIndex(text.getLineCount() - 1);
    }

    private int visibleLines() {
        int h = text.getLineHeight();
        return h > 0 ? text.getClientArea().height / h : 0;
    }

    /**
     * The last TAIL_BYTES of the log file as text. The file handler writes XML records, which are
     * turned into "time level logger: message" lines; plain text is returned as it is.
     */
    static String readTail(File f) {
        if (f == null || !f.isFile()) return "";
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            long len = raf.length();
            long start = Math.max(0, len - TAIL_BYTES);
            byte[] buf = new byte[(int) (len - start)];
            raf.seek(start);
            raf.readFully(buf);
            String s = new String(buf, StandardCharsets.UTF_8);
            return s.contains("<record>") ? xmlRecordsToText(s) : s;
        } catch (IOException e) {
            LOG.warn("Unable to read log " + f.getAbsolutePath(), e);
            return "";
        }
    }

    private static final Pattern RECORD = Pattern.compile("<record>(.*?)</record>", Pattern.DOTALL);

    /**
     * Turns java.util.logging XMLFormatter records into one text line each (plus any exception),
     * skipping a record cut off at the start of the tail.
     */
    static String xmlRecordsToText(String xml) {
        StringBuilder out = new StringBuilder();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Matcher m = RECORD.matcher(xml);
        while (m.find()) {
            String r = m.group(1);
            String millis = element(r, "millis");
            String time = millis.isEmpty() ? element(r, "date") : fmt.format(new Date(Long.parseLong(millis)));
            out.append(time).append(' ').append(element(r, "level")).append(' ')
                    .append(element(r, "logger")).append(": ").append(element(r, "message")).append('\n');
            String ex = element(r, "exception");
            if (!ex.isEmpty()) {
                out.append("  ").append(element(ex, "message")).append('\n');
            }
        }
        return out.toString();
    }

    private static String element(String s, String name) {
        int a = s.indexOf("<" + name + ">");
        if (a < 0) return "";
        int b = s.indexOf("</" + name + ">", a);
        if (b < 0) return "";
        return unescape(s.substring(a + name.length() + 2, b).trim());
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    /**
     * Opens the log window, or brings the open one to the front.
     */
    public static void show() {
        SWTAsync.assertGUI();
        if (isOpen()) {
            open.shell.setMinimized(false);
            open.shell.forceActive();
            return;
        }
        open = new LogWindow();
        open.shell.open();
        open.text.setTopIndex(open.text.getLineCount() - 1);
    }

    public static boolean isOpen() {
        return open != null && !open.shell.isDisposed();
    }

    /**
     * The open log window's shell, or null.
     */
    public static Shell getOpenShell() {
        return isOpen() ? open.shell : null;
    }
}
