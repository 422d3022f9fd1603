/*
 * Catalogues the preset naming strategies, giving each SampleStrategy a display label, a books
 * path template and a one-book-per-directory flag, and maps strings or LibraryRecord paths back to
 * a preset. The templates from getBooksPath feed getStrategy, which builds a BookFileNameStrategy
 * on a fresh LibraryRecord. They also feed getPathParser and getSamples, which return parsed
 * templates and log invalid ones, and the reverse lookups findStrategy and determineStrategy.
 * Every preset shares one podcast template.
 */
package org.jallavex.filenaming;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.books.BookElement;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.library.LibraryRecord;

public enum SampleStrategies {instance;

    private final static Log log = LogFactory.getLog(SampleStrategies.class);

    public SampleStrategy getDefault() {
        return SampleStrategy.title;
    }

    /**
     * Checks each preset's enum name, display label and books template in SampleStrategy
     * declaration order, and the first hit wins. A PathParser is compared by its input template
     * rather than its toString. Anything unmatched yields custom, and a null argument fails at
     * obj.toString(). Example: "{author_first}/{title}/{title}.{ext}" returns author_title.
     */
    public SampleStrategy findStrategy(Object obj) {
        String m = obj.toString();

        if (obj instanceof PathParser pp) {
            m = pp.input;
        }

        for (SampleStrategy s : SampleStrategy.values()) {
            if (s.name().equals(m))
                return s;
            if (displayName(s).equals(m))
                return s;

            if (getBooksPath(s).equals(m))
                return s;
        }

        return SampleStrategy.custom;

    }


    public List<String> displayNames() {
        return Arrays.stream(SampleStrategy.values()).map(this::displayName).collect(Collectors.toList());

    }

    public BookFileNameStrategy getStrategy(SampleStrategy s) {

        LibraryRecord r = new LibraryRecord();
        r.setBooksPath(getBooksPath(s));
        r.setPodcastsPath(defaultPodcastPath());
        BookFileNameStrategy p = new BookFileNameStrategy(r);
        return p;
    }

    public List<PathParser> getSamples() {
        ArrayList<PathParser> list = new ArrayList<>();

        for (SampleStrategy s : SampleStrategy.values()) {
            PathParser pm = getPathParser(s);
            list.add(pm);
        }
        return list;

    }

    /**
     * title and asin report false; every other preset, custom included, reports true.
     */
    public boolean isOneBookPerDirectory(SampleStrategy s) {
        return switch (s) {
            case title, asin -> false;
            default -> true;
        };
    }

    public String displayName(SampleStrategy s) {
        return switch (s) {
            case title -> BookElement.title.displayName() + " - JallaVex "+ Translate.instance.getTranslation("DEFAULT");
            case asin -> BookElement.title.displayName() + " [ASIN]";
            case genre_author_series_title -> BookElement.genre.displayName() + "/" + BookElement.author.displayName() + "/"     + BookElement.title.displayName();
            case author_series_title -> BookElement.author.displayName() + "/" + BookElement.series_name.displayName() + "/"     + BookElement.title.displayName();
            case author_title -> BookElement.author.displayName() + "/" + BookElement.title.displayName();
            case libation -> "Libation";
            case custom -> Translate.instance.getTranslation("CUSTOM");
        };

    }

    /**
     * asin and custom return the same template, so findStrategy and determineStrategy give
     * whichever of the two is declared first in SampleStrategy.
     */
    public String getBooksPath(SampleStrategy s) {

        String path = switch (s) {
            case title -> "{title}.{ext}";
            case asin -> "{title} [{id}]/{title}.{ext}";

            case genre_author_series_title -> "{genre}/{author_first}/{series_name}/{title}/{title}.{ext}";
            case author_series_title -> "{author_first}/{series_name}/{title}/{title}.{ext}";
            case author_title -> "{author_first}/{title}/{title}.{ext}";
            case libation -> "{title} [{id}]/{title} [{id}].{ext}";
            case custom -> "{title} [{id}]/{title}.{ext}";
        };
        String out = path;

        return out;
    }

    /**
     * The argument is ignored, because all presets share defaultPodcastPath.
     */
    public String getPodcastsPath(SampleStrategy s) {

       return defaultPodcastPath();

    }


    /**
     * A non-empty verify result is only logged, so callers still receive the parser even for an
     * invalid template.
     */
    public PathParser getPathParser(SampleStrategy s) {

        String path = getBooksPath(s);
        PathParser out = new PathParser(path);
        String e = out.verify();
        if (!e.isEmpty()) {
            log.error("Invalid path: " + path + " " + e);
        }
        return out;
    }


    public String defaultPodcastPath() {
        return "{series_name}/{title}.{ext}";
    }

    public String defaultBooksPath() {
        return "{title}.{ext}";
    }


    /**
     * Compares the given LibraryRecord with known strategies and returns the matching strategy.
     * If no match is found, returns SampleStrategy.custom.
     *
     * @param r The LibraryRecord to be compared.
     * @return The matching Strategy based on the paths in the LibraryRecord.
     */
    public SampleStrategy determineStrategy(LibraryRecord r) {
        if (r == null) {
            return SampleStrategy.custom;
        }

        // books_path must be non-null here; an empty one is treated as the default preset.
        if (r.books_path.isEmpty()) {
            return SampleStrategy.title;  //  When empty, assume the Default is desired: SampleStrategy.title
        }

        var v = SampleStrategy.values();
        for (SampleStrategy s : v) {
            String path = getBooksPath(s);

            boolean booksMatch = r.books_path.equals(path);
            // An empty podcasts path counts as a match, leaving books_path alone to decide.
            // Otherwise it must equal the shared "{series_name}/{title}.{ext}".
            boolean podcastsMatch = r.podcasts_path.isEmpty() || r.podcasts_path.equals(getPodcastsPath(s));

            if (booksMatch && podcastsMatch) {
                return s;
            }
        }

        return SampleStrategy.custom;
    }

}
