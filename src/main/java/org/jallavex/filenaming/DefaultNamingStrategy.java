/*
 * Names files from titles rather than templates. Each higher collision number produces a longer
 * and more distinctive name. Podcasts are placed in a directory named after the podcast.
 */
package org.jallavex.filenaming;

import java.io.File;

import org.jallavex.books.Book;

public class DefaultNamingStrategy implements IFileNameStrategy {
    @Override
    public String getFilePath(Book b, int collisionNumber) {
        String suffix = "";
        String name;
        // 0 uses the short form of the title, 1 the full title, 2 adds the ASIN, 3 the product id,
        // 4 both, and 5 or more a running number.
        switch (collisionNumber) {
            case 0:
                name = FilenameUtils.getTitle(b);
                break;
            case 1:
                name = b.getFullTitle();
                break;
            case 2:
                name = b.getFullTitle();
                suffix = b.getAsin();
                break;
            case 3:
                name = b.getFullTitle();
                suffix = b.getProductId();
                break;
            case 4:
                name = b.getFullTitle();

                suffix = b.getAsin() + " " + b.getProductId();

                // For example, if both ids are empty, the suffix becomes " ", then "" after
                // trimming, then "_". Collision 4 then falls through and gets "_0".
                suffix = "_" + suffix.trim();

                if (!suffix.equals("_")) {
                    break;
                }
                // no asin or product id: fall through to a numbered suffix
            default:
                name = b.getFullTitle();
                suffix = "_" + (collisionNumber - 4);
                break;

        }

        String dir = getDirectoryPath(b);

        // The suffix survives any truncation made to fit the length cap.
        name = FilenameUtils.cleanFileName(name, suffix);
        if (!dir.isEmpty()) {
            return dir + File.separator + name;

        }
        return name;

    }

    public String getDirectoryPath(Book b) {
        String out = "";

        if (b.isPodcast())
            out = FilenameUtils.cleanDirName(b.getPodcastName());

        return out;
    }

    @Override
    public String getSplitDirectory(Book b, int collisionNumber) {
        // Collision 2 gives "Title_2/". Cleaning as a directory adds the trailing '/'.
        String name = FilenameUtils.getTitle(b);
        if (collisionNumber > 0)
            name += "_" + collisionNumber;
        name = FilenameUtils.cleanPath(name, true);
        return name;
    }


}
