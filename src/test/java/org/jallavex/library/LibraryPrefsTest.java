package org.jallavex.library;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.jallavex.Directories;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.util.DirectoryInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The library list in META/libraries.json, and where a new library may be made. */
class LibraryPrefsTest {
    @TempDir
    File dir;

    @Test
    void settingsAndCurrentLibrarySurviveSaveAndLoad() throws Exception {
        LibraryTestDirs.useDirectories(new File(dir, "meta"));
        File one = new File(dir, "one"), two = new File(dir, "two");
        assertTrue(one.mkdirs() && two.mkdirs());
        Libraries libs = new Libraries();
        LibraryRecord a = new LibraryRecord();
        a.setLibrary_path(one.getAbsolutePath());
        a.setBooksPath("{author_first}/{title}/{title}.{ext}");
        a.setPodcastsPath("{series_name}/{title}.{ext}");
        a.setEnablePodcasts(true);
        a.setWebEnabled(true);
        a.setWebName("My Tones");
        LibraryRecord b = new LibraryRecord();
        b.setLibrary_path(two.getAbsolutePath());
        libs.add(a);
        libs.add(b);
        libs.setActive(b);
        libs.save();

        Libraries loaded = LibraryPrefs.instance.load();
        assertEquals(two.getAbsolutePath(), loaded.getCurrent().getLibrary_path());
        LibraryRecord la = loaded.get(one);
        assertEquals("{author_first}/{title}/{title}.{ext}", la.getBooksPath());
        assertTrue(la.enablePodcasts());
        assertTrue(la.getWebEnabled());
        assertEquals("My Tones", la.getWebName());
        assertFalse(la.isCurrent());

        // A library may not lie inside another.
        LibraryRecord inner = new LibraryRecord();
        File innerDir = new File(one, "inner");
        assertTrue(innerDir.mkdirs());
        inner.setLibrary_path(innerDir.getAbsolutePath());
        assertThrows(Exception.class, () -> loaded.validate(inner));
    }

    @Test
    void oldRecordsWithRootPathAreReadAndTheFirstBecomesCurrent() throws Exception {
        LibraryTestDirs.useDirectories(new File(dir, "meta"));
        String lib = new File(dir, "old").getAbsolutePath();
        FileUtils.writeStringToFile(Directories.META.getFile("libraries.json"),
                "{\"libraries\":[{\"root_path\":\"" + lib.replace("\\", "\\\\") + File.separator.replace("\\", "\\\\") + "books\"},{\"root_path\":\"nowhere\"}]}",
                StandardCharsets.UTF_8);
        Libraries loaded = LibraryPrefs.instance.load();
        assertEquals(1, loaded.libraryRecords().size(), "a root_path not ending in /books is dropped");
        assertEquals(lib, loaded.getCurrent().getLibrary_path());
    }

    @Test
    void newLibraryNeedsAnEmptyFolderOutsideOtherLibraries() throws Exception {
        File lib = new File(dir, "lib");
        LibraryTestDirs.write(lib, "books.json");
        File inside = new File(lib, "sub");
        assertTrue(inside.mkdirs());
        Exception e = assertThrows(Exception.class, () -> LibraryManager.instance.newLibrary(inside));
        assertTrue(e.getMessage().contains("inside an existing"), e.getMessage());

        File full = new File(dir, "full");
        LibraryTestDirs.write(full, "something.txt");
        e = assertThrows(Exception.class, () -> LibraryManager.instance.newLibrary(full));
        assertTrue(e.getMessage().contains("not empty"), e.getMessage());
    }

    @Test
    void aCopiedLibraryIsListedAndSavedButNotOneInsideALibrary() throws Exception {
        LibraryTestDirs.useDirectories(new File(dir, "meta"));
        File src = new File(dir, "src"), copy = new File(dir, "copy"), inner = new File(src, "inner");
        LibraryTestDirs.write(src, "books.json");
        LibraryTestDirs.write(src, "books/a.mp3");
        assertTrue(copy.mkdirs() && inner.mkdirs());
        LibraryRecord r = new LibraryRecord();
        r.setLibrary_path(src.getAbsolutePath());
        Libraries libs = new Libraries();
        libs.setActive(r);
        libs.save();
        LibraryManager m = LibraryManager.instance;
        m.init(null);
        NullProgressTask task = new NullProgressTask();

        m.copyLibrary(m.getCopyTasks(m.getDirectoryInfo(r, task), new DirectoryInfo(copy)), task);
        assertTrue(new File(copy, "books/a.mp3").isFile());
        assertNotNull(m.findByFile(copy));
        assertNotNull(LibraryPrefs.instance.load().get(copy), "in libraries.json");

        assertThrows(Exception.class, () -> m.copyLibrary(m.getCopyTasks(m.getDirectoryInfo(r, task), new DirectoryInfo(inner)), task));
        assertFalse(new File(inner, "books.json").exists(), "nothing copied");
    }
}
