package org.jallavex.desktop.swt.manager.dialogs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jallavex.Audible;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.books.Book;
import org.jallavex.convert.FFProbe;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.player.Player;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.desktop.swt.util.shop.LayoutShop;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.player.AudioPlayer;
import org.jallavex.player.Chunker;
import org.jallavex.player.PlayerListener;
import org.jallavex.player.PlayerState;
import org.jallavex.player.PlayerStatus;
import org.jallavex.player.TextChunk;
import org.jallavex.subtitle.Format;
import org.jallavex.transcription.ParseFullJSON;
import org.jallavex.transcription.Sentence;
import org.jallavex.transcription.Transcription;
import org.jallavex.transcription.Word;

/**
 * Window showing a book's transcript, read from the files written beside its audio (full JSON with
 * word times, JSON, srt, vtt or txt; one per audio file of the book). Views: "paragraphs" (the text
 * in paragraphs), "lines" (a table of timed lines) and, with word times, "follow" (the words around
 * the playing position, the current one highlighted). While the book plays, the current line is
 * highlighted; a double click on a line (or Enter in the table) plays from there. One window at a
 * time.
 */
public class TranscriptWindow {
    private static final Log LOG = LogFactory.getLog(TranscriptWindow.class);

    static TranscriptWindow instance;
    private static boolean listening = false;

    /** A silence of this length between lines starts a new paragraph. */
    static final long PARAGRAPH_GAP_MS = 2000;
    /** A paragraph of this many lines ends at the next end of a sentence. */
    static final int PARAGRAPH_LINES = 8;

    /** A piece of the transcript (a sentence or subtitle cue); from and to are -1 for untimed text. */
    record Line(long from, long to, String text) {
    }

    /** A book's transcript: its lines, and its words when a file gave word times. */
    static class Transcript {
        final List<Line> lines = new ArrayList<>();
        final List<Sentence> sentences = new ArrayList<>();
        final List<File> files = new ArrayList<>();
    }

    final Book book;
    final Transcript transcript;
    final Shell shell;
    final TabFolder tabs;
    final List<String> viewNames = new ArrayList<>();
    StyledText paragraphs;
    int[] starts;
    Table table;
    StyledText follow;
    Chunker chunker;
    TextChunk shownChunk;
    Font followFont;
    int current = -1;

    /**
     * Opens the transcript window of a book (bringing it forward when already open). Returns null
     * when the book has no transcript it can read.
     */
    public static TranscriptWindow open(Book b) {
        if (instance != null && !instance.shell.isDisposed()) {
            if (instance.book.equals(b)) {
                instance.shell.setMinimized(false);
                instance.shell.setActive();
                return instance;
            }
            instance.shell.close();
        }
        Shell parent = AudibleGUI.instance != null ? AudibleGUI.instance.getShell() : null;
        Transcript[] t = new Transcript[1];
        try {
            ProgressDialog.runAndPumpEvents("read transcript", () -> t[0] = load(b));
        } catch (Throwable th) {
            MessageBoxFactory.showError(parent, "TRANSCRIPT_WINDOW_TITLE", "TRANSCRIPT_READ_ERROR", th);
            return null;
        }
        if (t[0] == null) {
            LOG.info("No readable transcript for " + b);
            MessageBoxFactory.showInformation(parent, "TRANSCRIPT_WINDOW_TITLE", "NO_TRANSCRIPT");
            return null;
        }
        instance = new TranscriptWindow(parent, b, t[0]);
        if (!listening) {
            listening = true;
            Player.getInstance().setListener(FOLLOW);
        }
        instance.shell.open();
        instance.follow(Player.getInstance().getStatus());
        return instance;
    }

    /** Passes player status to the open window; Player has no way to remove a listener. */
    static final PlayerListener FOLLOW = s -> {
        TranscriptWindow w = instance;
        if (w != null && !w.shell.isDisposed()) w.follow(s);
    };

    public Shell getShell() {
        return shell;
    }

    public List<String> screenshotViewNames() {
        return viewNames;
    }

    public void screenshotSelectView(int i) {
        tabs.setSelection(i);
    }

    TranscriptWindow(Shell parent, Book book, Transcript t) {
        this.book = book;
        this.transcript = t;
        shell = parent == null ? new Shell(Display.getDefault(), SWT.SHELL_TRIM) : new Shell(parent, SWT.SHELL_TRIM);
        Theme.instance.configureShell(shell, false);
        shell.setImages(PaintShop.getAppIconList());
        shell.setText(Translate.instance.format("TRANSCRIPT_WINDOW_TITLE_BOOK", book.getFullTitle()));
        shell.setLayout(new GridLayout(1, false));

        Label title = new Label(shell, SWT.WRAP);
        title.setText(book.getFullTitle().replace("&", "&&"));
        title.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Label hint = GridComposite.newLabel(shell, SWT.WRAP, "TRANSCRIPT_PLAY_HINT");
        hint.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        tabs = new TabFolder(shell, SWT.TOP);
        tabs.setLayoutData(new GridData(GridData.FILL_BOTH));
        createParagraphs();
        createLines();
        if (!t.sentences.isEmpty()) createFollow();

        Label files = new Label(shell, SWT.WRAP);
        List<String> names = new ArrayList<>();
        for (File f : t.files) names.add(f.getName());
        files.setText(String.join(", ", names).replace("&", "&&"));
        files.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Theme.instance.applyTheme(shell);
        title.setFont(FontShop.instance.dialogFontBold());
        if (follow != null) {
            FontData[] fd = FontShop.instance.textFont().getFontData();
            for (FontData d : fd) d.setHeight(d.getHeight() * 3 / 2);
            followFont = new Font(shell.getDisplay(), fd);
            follow.setFont(followFont);
        }
        shell.addListener(SWT.Dispose, e -> {
            if (followFont != null) followFont.dispose();
            if (instance == this) instance = null;
        });
        shell.setSize(900, 700);
        LayoutShop.positionShell(shell);
    }

    private TabItem newTab(String view, String key) {
        TabItem item = new TabItem(tabs, SWT.NONE);
        item.setText(Translate.instance.getTranslation(key));
        viewNames.add(view);
        return item;
    }

    private void createParagraphs() {
        starts = new int[transcript.lines.size()];
        paragraphs = new StyledText(tabs, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY);
        paragraphs.setText(paragraphText(transcript.lines, starts));
        paragraphs.setMargins(12, 12, 12, 12);
        paragraphs.addListener(SWT.MouseDoubleClick, e -> playLine(lineAtOffset(starts, paragraphs.getCaretOffset())));
        GridComposite.setAccessibleName(paragraphs, Translate.instance.getTranslation("TRANSCRIPT_VIEW_PARAGRAPHS"));
        newTab("paragraphs", "TRANSCRIPT_VIEW_PARAGRAPHS").setControl(paragraphs);
    }

    private void createLines() {
        table = new Table(tabs, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL);
        table.setHeaderVisible(true);
        TableColumn time = new TableColumn(table, SWT.RIGHT);
        time.setText(Translate.instance.getTranslation("TRANSCRIPT_COLUMN_TIME"));
        TableColumn text = new TableColumn(table, SWT.LEFT);
        text.setText(Translate.instance.getTranslation("TRANSCRIPT_COLUMN_TEXT"));
        for (Line l : transcript.lines) {
            TableItem item = new TableItem(table, SWT.NONE);
            item.setText(new String[]{l.from() < 0 ? "" : AudioPlayer.formatTime(l.from()), l.text()});
        }
        time.pack();
        text.pack();
        table.addListener(SWT.DefaultSelection, e -> playLine(table.getSelectionIndex()));
        GridComposite.setAccessibleName(table, Translate.instance.getTranslation("TRANSCRIPT_VIEW_LINES"));
        newTab("lines", "TRANSCRIPT_VIEW_LINES").setControl(table);
    }

    private void createFollow() {
        chunker = new Chunker(new Transcription(transcript.sentences), 30);
        follow = new StyledText(tabs, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY);
        follow.setData(FontShop.NOFONT, Boolean.TRUE);
        follow.setMargins(24, 24, 24, 24);
        GridComposite.setAccessibleName(follow, Translate.instance.getTranslation("TRANSCRIPT_VIEW_FOLLOW"));
        newTab("follow", "TRANSCRIPT_VIEW_FOLLOW").setControl(follow);
        showChunk(chunker.getChunk(transcript.sentences.get(0).from));
    }

    private void playLine(int i) {
        if (i < 0 || i >= transcript.lines.size()) return;
        long ms = transcript.lines.get(i).from();
        if (ms >= 0) play(ms);
    }

    private void play(long ms) {
        if (AudibleGUI.instance != null) AudibleGUI.instance.play(book, ms);
        else Player.getInstance().play(book, ms);
    }

    /** Highlights the playing line and word when this book plays. */
    void follow(PlayerStatus s) {
        if (s == null || s.state == PlayerState.STOPPED || !book.equals(s.getBook())) return;
        long ms = s.getAbsolutePosition();
        int i = indexAt(transcript.lines, ms);
        if (i != current && i >= 0) {
            current = i;
            Line l = transcript.lines.get(i);
            StyleRange r = new StyleRange(starts[i], l.text().length(), null, highlight());
            paragraphs.setStyleRanges(new StyleRange[]{r});
            paragraphs.setSelection(starts[i]);
            table.setSelection(i);
            table.showSelection();
        }
        if (chunker != null) showChunk(chunker.getChunk(ms));
    }

    private Color highlight() {
        return shell.getDisplay().getSystemColor(Theme.instance.isDark() ? SWT.COLOR_DARK_BLUE : SWT.COLOR_YELLOW);
    }

    private void showChunk(TextChunk c) {
        if (c.equals(shownChunk)) return;
        shownChunk = c;
        follow.setText(c.text);
        if (c.end > c.start) {
            StyleRange r = new StyleRange(c.start, c.duration(), null, highlight());
            r.underline = true;
            follow.setStyleRange(r);
        }
    }

    // ---- reading the transcript

    /** The transcript of a book's audio files, one after the other; null when there is none. */
    static Transcript load(Book b) throws Exception {
        if (Audible.instance == null) return null;
        List<File> parts = new ArrayList<>();
        for (FileEntry fe : Audible.instance.getMediaFiles(b).getPlayable()) parts.add(fe.getFile());
        if (parts.isEmpty() && Audible.instance.getPlayableFile(b) != null)
            parts.add(Audible.instance.getPlayableFile(b).getFile());
        Transcript t = new Transcript();
        long offset = 0;
        for (int i = 0; i < parts.size(); i++) {
            readPart(parts.get(i), offset, t);
            // Times in a part's transcript count from the start of that file.
            if (i < parts.size() - 1) offset += FFProbe.getDuration(parts.get(i));
        }
        return t.lines.isEmpty() ? null : t;
    }

    /** Reads the first transcript found beside one audio file, its times shifted by offset. */
    static void readPart(File audio, long offset, Transcript t) throws Exception {
        for (Format f : new Format[]{Format.jf, Format.j, Format.srt, Format.vtt, Format.txt}) {
            File file = new File(audio.getAbsolutePath() + f.getExtension());
            if (!file.isFile()) continue;
            t.files.add(file);
            if (f == Format.jf || f == Format.j) {
                JsonNode segments = new ObjectMapper().readTree(file).path("transcription");
                if (segments.path(0).has("tokens")) {
                    for (Sentence s : ParseFullJSON.parse(file).sentences) {
                        Sentence shifted = shift(s, offset);
                        t.sentences.add(shifted);
                        t.lines.add(new Line(shifted.from, shifted.to, s.text.strip()));
                    }
                } else {
                    for (JsonNode n : segments) {
                        JsonNode o = n.path("offsets");
                        t.lines.add(new Line(o.path("from").asLong() + offset, o.path("to").asLong() + offset, n.path("text").asText().strip()));
                    }
                }
                return;
            }
            List<String> text = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            for (Line l : f == Format.txt ? untimed(text) : parseCues(text))
                t.lines.add(l.from() < 0 ? l : new Line(l.from() + offset, l.to() + offset, l.text()));
            return;
        }
    }

    static Sentence shift(Sentence s, long offset) {
        if (offset == 0) return s;
        List<Word> words = new ArrayList<>();
        for (Word w : s.words) {
            Word n = new Word(w.from + offset, w.to + offset, w.word);
            n.start = w.start;
            n.end = w.end;
            words.add(n);
        }
        return new Sentence(s.from + offset, s.to + offset, s.text, words);
    }

    /** Every non-blank line as untimed text. */
    static List<Line> untimed(List<String> text) {
        List<Line> out = new ArrayList<>();
        for (String l : text) if (!l.isBlank()) out.add(new Line(-1, -1, l.strip()));
        return out;
    }

    /**
     * The cues of an srt or vtt file: a "from --> to" line followed by text lines, up to a blank
     * line. Cue numbers, the WEBVTT header and cue settings are skipped.
     */
    static List<Line> parseCues(List<String> text) {
        List<Line> out = new ArrayList<>();
        long from = -1, to = -1;
        StringBuilder sb = null;
        for (String raw : text) {
            String l = raw.strip();
            int arrow = l.indexOf("-->");
            if (arrow >= 0) {
                addCue(out, from, to, sb);
                from = parseTime(l.substring(0, arrow));
                String end = l.substring(arrow + 3).strip();
                to = parseTime(end.split("\\s+")[0]);
                sb = new StringBuilder();
            } else if (l.isEmpty()) {
                addCue(out, from, to, sb);
                sb = null;
            } else if (sb != null) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(l);
            }
        }
        addCue(out, from, to, sb);
        return out;
    }

    private static void addCue(List<Line> out, long from, long to, StringBuilder sb) {
        if (sb != null && sb.length() > 0) out.add(new Line(from, to, sb.toString()));
    }

    /** "01:02:03,500", "01:02:03.500" or "02:03.500" in ms. */
    static long parseTime(String s) {
        double secs = 0;
        for (String part : s.strip().replace(',', '.').split(":")) secs = secs * 60 + Double.parseDouble(part);
        return Math.round(secs * 1000);
    }

    /**
     * The lines joined into paragraphs; starts receives each line's character offset. A paragraph
     * ends at a silence of PARAGRAPH_GAP_MS, or after PARAGRAPH_LINES lines at the end of a sentence.
     */
    static String paragraphText(List<Line> lines, int[] starts) {
        StringBuilder sb = new StringBuilder();
        int inParagraph = 0;
        for (int i = 0; i < lines.size(); i++) {
            Line l = lines.get(i);
            if (i > 0) {
                Line p = lines.get(i - 1);
                boolean gap = l.from() >= 0 && p.to() >= 0 && l.from() - p.to() >= PARAGRAPH_GAP_MS;
                boolean full = inParagraph >= PARAGRAPH_LINES && p.text().matches(".*[.!?][\"')\\]]*");
                if (gap || full) {
                    sb.append("\n\n");
                    inParagraph = 0;
                } else {
                    sb.append(' ');
                }
            }
            starts[i] = sb.length();
            sb.append(l.text());
            inParagraph++;
        }
        return sb.toString();
    }

    /** The line at a character offset of the paragraph text. */
    static int lineAtOffset(int[] starts, int offset) {
        int found = -1;
        for (int i = 0; i < starts.length && starts[i] <= offset; i++) found = i;
        return found;
    }

    /** The last timed line starting at or before ms; -1 when none does. */
    static int indexAt(List<Line> lines, long ms) {
        int lo = 0, hi = lines.size() - 1, found = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            long f = lines.get(mid).from();
            if (f >= 0 && f <= ms) {
                found = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return found;
    }
}
