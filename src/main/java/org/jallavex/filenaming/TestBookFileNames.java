/*
 * Builds a scratch tree of empty files that shows where books would land under a naming preset.
 * testOne turns the preset's books template into a LibraryRecord and BookFileNameStrategy, then
 * wipes and recreates a folder named after the preset under the temp directory.
 * createTestDirectories then places one empty file per book at the strategy's MP3 path and records
 * each in a BookNameMap. runTest feeds it the GUI selection or, when nothing is selected, every
 * book.
 */
package org.jallavex.filenaming;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.bookfiles.FileType;
import org.jallavex.books.Book;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.library.LibraryRecord;

public class TestBookFileNames {
    final BookFileNameStrategy strategy;

    public static String testOne(SampleStrategy fns , Collection<Book>  books) throws IOException {

        PathParser p = SampleStrategies.instance.getPathParser(fns);


        LibraryRecord r = new LibraryRecord();
        r.books_path = p.input;
        r.podcasts_path = "{series}/{episode}.{ext}";

        BookFileNameStrategy strategy = new BookFileNameStrategy( r);

        File testDir = new File(Directories.getTmpDir(), "file_name_tests");
        TestBookFileNames test = new TestBookFileNames(strategy);
        // The preset's previous folder is deleted first so the new run starts empty; leftover
        // files would otherwise trip the already-exists check.
        File dir = new File(testDir,fns.name());
        if (dir.exists())
            FileUtils.deleteDirectory(dir);
        boolean ok = dir.mkdirs();
        if (!ok) {
            // Handle the failure to create the directory
            throw new IOException("Unable to create dir "+dir.getAbsolutePath());
        }
        test.createTestDirectories(dir, books);
        return fns.name() + " " +dir.getAbsolutePath();
    }

        public static String runTest() throws Exception {

            List<Book> books = AudibleGUI.instance.getSelected();
            if (books.isEmpty() )
                books = Audible.instance.getBooks();

            return testOne(SampleStrategy.genre_author_series_title, books);
    }

    TestBookFileNames(BookFileNameStrategy s) {
        strategy = s;
    }


    /**
     * Create a set of files representing all the Books using the strategy for the folder/file names.
     *
     * @param dest - where to store temp files
     */
    @Deprecated
    public BookNameMap createTestDirectories(File dest, Collection<Book> books) throws IOException {
        if (!dest.isDirectory()) {
            throw new IOException("not a dir: " + dest);
        }

        BookNameMap map = new BookNameMap();

        for (Book b : books) {

            // Only the MP3 path with the 0 argument is produced per book, so each book yields
            // exactly one file.
            String path = strategy.getFilePath(b, 0, FileType.MP3);
            File f = new File(dest, path);
            File p = f.getParentFile();
            if (!p.exists()) {
                boolean ok = p.mkdirs();
                if (!ok) {
                    // Handle the failure to create the directory
                    throw new IOException("Unable to create dir:" + p.getAbsolutePath());
                }
            }
            // Two books that resolve to the same path abort the run with an IOException, which
            // exposes name collisions under the strategy. Files created before the clash remain on
            // disk.
            if (f.exists()) {
                throw new IOException("File already exists:" + f.getAbsolutePath());
            }

            // The boolean from createNewFile is not used; the exists test after it is what turns a
            // failed create into an IOException.
            f.createNewFile();
            if (!f.exists()) {
                throw new IOException("File not found:" + f.getAbsolutePath());
            }
            map.add(b, f);
        }
        return map;
    }

}
