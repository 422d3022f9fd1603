package org.jallavex.audible;

import java.io.File;

import org.jallavex.Audible;
import org.jallavex.bookfiles.FileType;
import org.jallavex.books.Book;
import org.jallavex.library.LibraryRecord;
import org.jallavex.library.LibraryTestDirs;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.queues.AudibleQueues;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.jallavex.library.LibraryTestDirs.write;
import static org.junit.jupiter.api.Assertions.*;

/** Migrate Library: files of the old per-format folders (mp3/, m4b/ ...) move into books/. */
class MigrateFileSystemTest {
    @TempDir
    File dir;

    @AfterEach
    void closeLibrary() {
        Audible.instance = null;
    }

    /** Opens the library folder as LibraryManager does and reads its files. */
    static Audible open(File lib) {
        LibraryRecord r = new LibraryRecord();
        r.setLibrary_path(lib.getAbsolutePath());
        Audible a = new Audible(AudibleQueues.instance, r);
        Audible.instance = a;
        a.updateFileCache(new NullProgressTask(), "test");
        return a;
    }

    @Test
    void oldFolderFilesMoveIntoBooksAndTheBooksFollow() throws Exception {
        LibraryTestDirs.useDirectories(new File(dir, "meta"));
        File lib = new File(dir, "lib");
        write(lib, "mp3/Legacy One.mp3");
        write(lib, "mp3/Sub/Legacy Two.mp3");
        write(lib, "m4b/Old.m4a");
        write(lib, "books/Kept.mp3");
        write(lib, "m4b/Kept.m4b"); // already in books under that name: a duplicate
        write(lib, "books/Kept.m4b");
        Audible a = open(lib);
        Book b = new Book();
        b.setAsin("B000000001");
        b.setFullTitle("Legacy One");
        b.setFilename("Legacy One");
        assertEquals("", a.takeBook(b));
        assertTrue(MigrateFileSystem.instance.needsMigrate());

        MigrateFileSystem.MigrateInfo info = MigrateFileSystem.instance.new MigrateInfo(a);
        info.getTasks(new NullProgressTask());
        assertEquals(4, info.tasks.size(), "files only, not the folders");
        assertEquals(1, info.renameM4A.size());
        assertEquals(1, info.duplicates.size());

        info.migrate(new NullProgressTask());
        assertTrue(info.errors.isEmpty());
        assertTrue(new File(lib, "books/Legacy One.mp3").isFile());
        assertTrue(new File(lib, "books/Sub/Legacy Two.mp3").isFile());
        assertTrue(new File(lib, "books/Old.m4b").isFile());
        assertEquals("books/Kept.m4b", java.nio.file.Files.readString(new File(lib, "books/Kept.m4b").toPath()), "a duplicate keeps the books copy");
        assertFalse(new File(lib, "mp3").exists());
        assertFalse(new File(lib, "m4b").exists());
        assertEquals(new File(lib, "books/Legacy One.mp3").getAbsolutePath(), a.getMediaFile(FileType.MP3, b).getAbsolutePath(), "the book is found in books/");
    }

    @Test
    void aFileThatCanNotBeMovedKeepsItsOldFolder() throws Exception {
        LibraryTestDirs.useDirectories(new File(dir, "meta"));
        File lib = new File(dir, "lib");
        write(lib, "mp3/Same.mp3");
        write(lib, "m4b/Same.mp3"); // both are planned for books/Same.mp3
        write(lib, "m4b/Cover.m4a.jpg");
        Audible a = open(lib);

        MigrateFileSystem.MigrateInfo info = MigrateFileSystem.instance.new MigrateInfo(a);
        info.getTasks(new NullProgressTask());
        assertTrue(info.renameM4A.isEmpty(), "only a name ending in .m4a becomes .m4b");
        info.migrate(new NullProgressTask());
        assertEquals(1, info.errors.size());
        assertTrue(new File(lib, "books/Same.mp3").isFile());
        assertTrue(new File(lib, "books/Cover.m4a.jpg").isFile());
        assertTrue(new File(lib, "mp3/Same.mp3").isFile() || new File(lib, "m4b/Same.mp3").isFile(), "the file that was not moved is kept");
    }
}
