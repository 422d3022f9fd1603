/*
 * Shows a styled, read-only summary for the current book selection. One book gives its summary,
 * directory and episodes; two books give a comparison; any other count clears the panel. Bursts of
 * selection events are merged into one UI-thread update. Text is turned from newline text into
 * simple HTML and parsed by HtmlToStyle into plain text, style ranges and link URLs. Mouse moves
 * and clicks look up the URL under the pointer in that parsed result, to set the cursor and
 * tooltip or to run a command, open a browser or reveal a file. A theme change re-runs setText on
 * the last text.
 */
package org.jallavex.desktop.swt.manager.views;

import java.net.URI;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.jallavex.Audible;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.books.Book;
import org.jallavex.books.BookListener;
import org.jallavex.books.BookNotifier;
import org.jallavex.convert.BookMerge;
import org.jallavex.desktop.swt.gui.Reveal;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.layout.IThemeListener;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.desktop.swt.manager.browser.BrowserFactory;
import org.jallavex.desktop.swt.manager.menu.Command;
import org.jallavex.desktop.swt.manager.menu.CommandCenter;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.desktop.swt.util.shop.HtmlToStyle;
import org.jallavex.library.LibraryManager;
import org.jallavex.library.LibraryRecord;
import org.jallavex.util.Platform;

public class SummaryPanel implements BookListener, IThemeListener {
    StyledText summaryText;
    /**
     * When true, the normal summary is replaced by file-naming diagnostics; it defaults to the dev
     * build flag.
     */
    public boolean debugFilePaths = Version.isDev;
    /**
     * Parse result of the last setText; the mouse handlers use it to map character offsets to link
     * URLs.
     */
    HtmlToStyle currentHts;
    private static final Log log = LogFactory.getLog(SummaryPanel.class);
    public static SummaryPanel instance;
    /**
     * Raw text as passed to setText, before the newline-to-br conversion.
     */
    String lastText = "";

    SummaryPanel(Composite parent) {
        // Only one panel is expected, since the static instance would be overwritten; the assert
        // checks this only when assertions are enabled.
        assert instance == null;
        instance = this;

        int style = 0;
        if (Platform.isLinux()) style = 65536;
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = 2;

        gd = new GridData(GridData.FILL_BOTH | GridData.VERTICAL_ALIGN_BEGINNING);
        summaryText = new StyledText(parent, SWT.V_SCROLL | SWT.MULTI | SWT.WRAP | SWT.READ_ONLY);
        GridComposite.setAccessibleName(summaryText, Translate.instance.getTranslation("SUMMARY", "Summary"));
        summaryText.setCaret(null); // allow triple-click to select text but not cursor
        summaryText.setEditable(false);

        summaryText.setLayoutData(gd);

        summaryText.setFont(FontShop.instance.textFont());
        summaryText.addMouseListener(MouseListener.mouseUpAdapter(e -> onLinkClicked(e.x, e.y)));

        // Show hand cursor and link info in tooltip when hovering over a link,
        // mirroring HTML <a> behavior.
        summaryText.addMouseMoveListener(e -> {
            String url = "";
            try {
                // getOffsetAtPoint throws when no character lies under the pointer; url then stays
                // empty, and the cursor and tooltip are reset.
                int offset = summaryText.getOffsetAtPoint(new Point(e.x, e.y));
                if (currentHts != null) url = currentHts.getURL(offset);
            } catch (IllegalArgumentException ignored) {
            }

            boolean hasLink = !url.isEmpty();
            summaryText.setCursor(hasLink ? summaryText.getDisplay().getSystemCursor(SWT.CURSOR_HAND) : null);
            summaryText.setToolTipText(hasLink ? tooltipForUrl(url) : null);
        });

        BookNotifier.getInstance().addListener(this);
        setText("");
    }

    /**
     * Counts selection events since the last queued task ran; any value above zero means a task is
     * already pending.
     */
    AtomicInteger cache = new AtomicInteger();

    /**
     * Most recent selection, read by the queued update task.
     */
    volatile List<Book> pendingList;


    @Override
    public void booksSelected(List<Book> list) {
        // Only the first event queues a task; later events return until that task runs. The task
        // renders the most recent list.
        pendingList = list;
        // getAndIncrement returns the old count. With three quick events, the first sees 0 and
        // queues a task, the next two see 1 and 2 and return, and the task renders the third list.
        if (cache.getAndIncrement() > 0) return;
        SWTAsync.run(new SWTAsync("update") {
            @Override
            public void task() {
                // The count is reset before pendingList is read. An event that arrives after the
                // reset queues a fresh task instead of being dropped.
                cache.set(0);
                List<Book> list = pendingList;

                switch (list.size()) {
                    case 0 -> update(null);
                    case 1 -> update(list.get(0));
                    case 2 -> compareBooks(list.get(0), list.get(1));
                    default -> update(null);
                }
            }
        });
    }

    private void compareBooks(Book book1, Book book2) {
        String text = "Comparing the two selected books:\n";

        String cmp = BookMerge.instance.compareWithFileInfo(book1,book2);
        text += "\n" + cmp;
        log.info(text);
        setText(text);
    }

    private void update(Book book) {
        String text;

        if (book != null) {
            text = book.getSummary();

            // Diagnostics start from an empty string, so the book summary is discarded in this
            // mode.
            if (debugFilePaths) {
                LibraryRecord lib = LibraryManager.instance.getLibrary();

                text = "";

                String pattern = book.isPodcast() ? lib.podcasts_path : (lib.books_path);
                text += "Pattern: " + pattern + "\n";
                text += "Strategy: " + Audible.instance.getFileNamingStrategy() + "\n";

                String expectedPath = Audible.instance.getFileNamingStrategy().getFilePath(book, 0);
                text += "Expected Path:" + expectedPath + "\n";
                text += "FileName: " + book.getFilename() + "\n";

                String match = "mismatch";

                // Tries collision indexes 0 to 9 and stops at the first path equal to the stored
                // filename. A match at index 2 gives "match (collision 2)"; no match in ten tries
                // leaves "mismatch".
                for (int c = 0; c < 10; c++) {
                    String p = c == 0 ? expectedPath : Audible.instance.getFileNamingStrategy().getFilePath(book, c);
                    if (p.equals(book.getFilename())) {
                        match = (c == 0 ? "match" : "match (collision " + c + ")");
                        break;
                    }
                }

                text += match;


                if (book.hasChapters()) {
                    text += "\nChapters: " + book.getChapters();
                }

                text += "\n";
                for (FileEntry fe : Audible.instance.getMediaFiles(book)) {
                    text += fe.inspect() + "\n";
                }
            }
            // The directory listing is appended in both normal and diagnostic mode.
            FileEntry e = Audible.instance.getDirectory(book);
            if (e != null) {
                // this might not be correct for a single book directory.
                text += "\n\n" + e.getDirectoryType() + " directory: " + e.getAbsolutePath() + "\n";
                text += "Files:\n";
                for (FileEntry f : e.getChildren()) {
                    text += "\t" + f.getName() + "\n";
                }
            }

            // The episode count line is only added when the parent has episodes; the loop then
            // lists each one's title and release date.
            if (book.isPodcastParent()) {
                List<Book> list = Audible.instance.getChildren(book);
                if (!list.isEmpty()) {
                    text += "\n\nPodcast Episodes: " + list.size() + "\n";
                }
                for (Book b : list) {
                    text += b.getFullTitle() + " " + b.getRelease_date() + "\n";
                }
            }

        } else {
            text = "";
        }
        setText(text);
    }

    /**
     * Returns null when the styles were applied, and the HtmlToStyle when applying them threw.
     */
    public HtmlToStyle setText(String text) {
        // Newlines become <br>, then one left-to-right pass collapses pairs. "a\n\nb" gives
        // "a<br>b", but three newlines give "<br><br><br>" and then "<br><br>".
        // Keeps the original text so themeChanged can restyle the same content.
        lastText = text;

        text = text.replace("\n", "<br>");
        text = text.replace("<br><br>", "<br>");

        HtmlToStyle hts = new HtmlToStyle(text);

        // store in instance.
        currentHts = hts;
        // The plain text must be set before the style ranges, because the ranges are offsets into
        // this text.
        summaryText.setText(hts.getText());


        try {
            summaryText.setStyleRanges(hts.styleArray());
            return null;
        } catch (Throwable th) {
            log.warn("Error setting style ranges for html:" + hts, th);
            // The assert fails only with assertions enabled; otherwise the text stays shown
            // unstyled and the parse result is returned.
            assert (false);
            return hts; // Failed to set style.
        }
    }

    private static String tooltipForUrl(String url) {
        if (url.startsWith("cmd://")) {
            String cmdName = url.substring(6);
            return Translate.instance.commandName(cmdName, cmdName);
        }
        if (url.startsWith("file://")) {
            try {
                return "Reveal: " + Paths.get(URI.create(url)).getFileName();
            } catch (Exception ignored) {
                return url;
            }
        }
        return url;
    }

    /**
     * Dispatches a click by URL scheme. A click outside any link or outside the text does nothing,
     * and schemes other than cmd, http, https and file are ignored.
     */
    private void onLinkClicked(int x, int y) {
        if (currentHts == null) return;
        try {
            int offset = summaryText.getOffsetAtPoint(new Point(x, y));
            String url = currentHts.getURL(offset);
            if (url.isEmpty()) return;
            if (url.startsWith("cmd://")) {
                String cmdName = url.substring(6);
                try {
                    // valueOf throws IllegalArgumentException for an unknown name; the inner catch
                    // logs it so it is not mistaken for the outer out-of-bounds case.
                    Command cmd = Command.valueOf(cmdName);
                    CommandCenter.instance.execute(cmd);
                } catch (IllegalArgumentException e) {
                    log.warn("Unknown command in link: " + cmdName);
                }
            } else if (url.startsWith("http://") || url.startsWith("https://")) {
                BrowserFactory.instance.browse(url);
            } else if (url.startsWith("file://")) {
                try {
                    Reveal.reveal(Paths.get(URI.create(url)).toFile());
                } catch (Exception ex) {
                    log.warn("Invalid file URL: " + url, ex);
                }
            }
        } catch (IllegalArgumentException ignored) {
            // offset out of bounds
        }
    }

    private String addHTML(String text) {
        text = text.replace("\n", "<br>\n");
        String s = String.format("<!doctype html><html style=\"%s\"><body>%s</body>",
                Theme.instance.getHTMLCSS(true), text);
        return s;
    }

    @Override
    public void themeChanged() {
        // if font changes, we might need to update our style ranges on the styled text.
        // back up html, clear it, and set it again.
        String s = lastText;
        // setText re-parses the same content, so style ranges are rebuilt with the new theme's
        // fonts.
        lastText = "";
        setText(s);
    }

    public StyledText getStyledText() {
        return summaryText;
    }
}
