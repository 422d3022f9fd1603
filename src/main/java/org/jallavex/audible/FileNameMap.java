package org.jallavex.audible;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.books.Book;
import org.jallavex.filenaming.IFileNameStrategy;

/**
 * The file names (paths relative to the library root, '/'-separated, without extension) of the
 * library's books. Names are compared ignoring case, because most file systems do, so two books
 * whose names differ only in case collide. New names come from the naming strategy, trying
 * collision numbers 0, 1, 2... until one is free.
 */
public class FileNameMap {
    private static final Log LOG = LogFactory.getLog(FileNameMap.class);
    private static final int MAX_COLLISIONS = 100;

    private IFileNameStrategy strategy;
    /** normalized name -> books holding it (more than one only after a collision). */
    private final HashMap<String, List<Book>> names = new HashMap<>();
    /** book -> normalized name it is registered under. */
    private final IdentityHashMap<Book, String> bookNames = new IdentityHashMap<>();

    public FileNameMap(IFileNameStrategy strategy) {
        this.strategy = strategy;
    }

    private static String normalize(String name) {
        return name.replace('\\', '/').toLowerCase(Locale.ROOT);
    }

    public synchronized IFileNameStrategy getFileNamingStrategy() {
        return strategy;
    }

    public synchronized void setNamingStrategy(IFileNameStrategy s) {
        strategy = s;
    }

    /** The strategy's path for the book with the given collision number. */
    public String getFilePath(Book b, int collision) {
        return getFileNamingStrategy().getFilePath(b, collision);
    }

    /**
     * The book's file name. A book without one gets the first strategy path no other book holds,
     * written into the book ('/'-separated).
     */
    public synchronized String getFileNameAndSet(Book b) {
        String fn = b.getFilename();
        if (!fn.isEmpty()) return fn;

        String name = null;
        for (int c = 0; c < MAX_COLLISIONS; c++) {
            String p = getFilePath(b, c).replace('\\', '/');
            if (p.isEmpty()) continue;
            name = p;
            List<Book> holders = names.get(normalize(p));
            if (holders == null || holders.isEmpty() || (holders.size() == 1 && holders.get(0) == b)) break;
        }
        if (name == null) {
            LOG.warn("No file name for " + b.inspectKeys());
            return "";
        }
        b.setFilename(name);
        return name;
    }

    /** Registers the book under its current file name; books without a name are skipped. */
    public synchronized void takeBook(Book b) {
        String fn = b.getFilename();
        if (fn.isEmpty()) return;
        String old = bookNames.get(b);
        String n = normalize(fn);
        if (n.equals(old)) return;
        if (old != null) unregister(b, old);
        List<Book> holders = names.computeIfAbsent(n, k -> new ArrayList<>(1));
        if (!holders.isEmpty()) LOG.warn("File name collision: " + fn + " for " + b.inspectKeys() + " and " + holders.get(0).inspectKeys());
        holders.add(b);
        bookNames.put(b, n);
    }

    public synchronized void removeBook(Book b) {
        String n = bookNames.remove(b);
        if (n != null) unregister(b, n);
    }

    private void unregister(Book b, String n) {
        List<Book> holders = names.get(n);
        if (holders == null) return;
        holders.removeIf(x -> x == b);
        if (holders.isEmpty()) names.remove(n);
    }

    /** The book's name changed on disk and in the book from oldName to newName. */
    public synchronized void bookRenamed(Book b, String oldName, String newName) {
        String n = bookNames.remove(b);
        if (n == null && oldName != null) n = normalize(oldName);
        if (n != null) unregister(b, n);
        if (newName == null || newName.isEmpty()) return;
        String nn = normalize(newName);
        names.computeIfAbsent(nn, k -> new ArrayList<>(1)).add(b);
        bookNames.put(b, nn);
    }

    public synchronized boolean containsName(String name) {
        return name != null && names.containsKey(normalize(name));
    }

    /** The (first) book holding the name, or null. */
    public synchronized Book findBookByName(String name) {
        if (name == null || name.isEmpty()) return null;
        List<Book> holders = names.get(normalize(name));
        return holders == null || holders.isEmpty() ? null : holders.get(0);
    }

    /** True when another book holds the same name as b. */
    public synchronized boolean hasCollision(Book b) {
        String fn = b.getFilename();
        if (fn.isEmpty()) return false;
        List<Book> holders = names.get(normalize(fn));
        if (holders == null) return false;
        for (Book x : holders) {
            if (x != b) return true;
        }
        return false;
    }

    /** Number of registered books. */
    public synchronized int size() {
        return bookNames.size();
    }

    public synchronized void clear() {
        names.clear();
        bookNames.clear();
    }
}
