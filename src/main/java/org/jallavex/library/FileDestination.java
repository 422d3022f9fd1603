package org.jallavex.library;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.bookfiles.DirectoryType;
import org.jallavex.bookfiles.ExtensionMap;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.bookfiles.FileType;
import org.jallavex.bookfiles.FileTypeUtils;
import org.jallavex.bookfiles.Kind;
import org.jallavex.books.Book;

/**
 * Resolves where each FileType is stored under base: one root per type, with legacy per-format
 * folders reused when present, plus a podcasts root.
 */
public class FileDestination {
    private static final Log log = LogFactory.getLog(FileDestination.class);
    final File base;

    private final Map<FileType, FileRoot> rootMap;
    private final FileRoot podcasts;

    private boolean hasLegacyDirectories = false;



    // All roots, including legacy directories (/mp3,/m4b,/m4a,/pdf) when present.
    final Set<FileRoot> roots;


    public FileDestination(File baseDirectory) {
        this.base = baseDirectory;
        // Must run before the roots set is built, since it fills rootMap and may create
        // directories on disk.
        rootMap = _determineRoots();

        HashSet<FileRoot> out = new HashSet<>();

        out.addAll(rootMap.values());

        podcasts = createRoot(FileRootKind.PODCASTS);
        out.add(podcasts);
        roots = Collections.unmodifiableSet(out);
    }

    private synchronized FileRoot getPodcastsRoot() {
        return podcasts;
    }

    /**
     * Get the appropriate destination file.
     * Podcasts store by folder structure, so assume a plain text file reference.
     *
     * @param fileType - Destination file type
     * @param book - Book to download
     */
    public FileEntry getPodcastDest(FileType fileType, Book book) {
        // Podcasts store by folder structure, so each part of the filename becomes a nested entry
        // under the podcasts root. Nothing is created on disk here.
        if (fileType != FileType.AAX && fileType != FileType.ART) {
            String filename = book.getFilename() + fileType.getExtensionWithDot();
            String normalizedPath = filename.replace("\\", "/");
            String[] parts = normalizedPath.split("/");

            FileEntry parent = getPodcastsRoot();
            FileEntry fe = null;
            for(int i=0;i< parts.length;i++) {
                File f = new File(parent, parts[i]);
                fe = new FileEntry(f,parent);
                parent = fe;
            }
            // Only a filename with at least one folder marks that folder as a podcast directory.
            if (parts.length>1) {
                FileEntry pe = fe.getParentEntry();
                pe.setDirectoryType(DirectoryType.podcast);
            }
            return fe;
        } else {
            // AAX and ART have no podcast location; with assertions off, this returns null.
            assert (false);
        }
        return null;

    }


    /**
     * Legacy folders take priority for their own types. Every other FileType then gets its default
     * root, created on disk if missing.
     */
    public Map<FileType, FileRoot> _determineRoots() {
        // Check for legacy directories.


        Map<FileRootKind,FileRoot> legacyRoots = findLegacyDirectories();

        hasLegacyDirectories = !legacyRoots.isEmpty();

        var map = new HashMap<FileType, FileRoot>();

        for (var entry : legacyRoots.entrySet()) {
            FileRoot root = entry.getValue();
            FileRootKind rootKind = root.getFileRootKind();
            FileType fileType = rootKind.getLegacyFileType();
            if (fileType != null) {
                map.put(fileType, root);
            }
        }

        // add all of the types, will reuse legacy directories if found.  Will also create if needed.
        for (var fileType : FileType.values())
            map.computeIfAbsent(fileType, this::_determineRootDirectory);

        // The result of this loop only affects the log message; the returned map is already final.
        for(FileRootKind rootKind: FileRootKind.values()) {
            if (rootKind.isLegacy() || legacyRoots.containsKey(rootKind))
                continue; // Already added in Map above if

            FileRoot root = createRoot(rootKind);
            if (root.exists() && root.isDirectory()) {
                legacyRoots.put(root.getFileRootKind(), root);
            }
        }

        if (hasLegacyDirectories) {
            log.info("Legacy directories found in " + base + "\nroots=" + legacyRoots + "\nmap=" + map);
        }

        return Collections.unmodifiableMap(map);

    }

    private FileRoot createRoot(FileRootKind kind) {
        File directory = new File(base, kind.name().toLowerCase());
        return new FileRoot(directory, kind);
    }

    /**
     * Only non-empty folders named m4b, m4a, mp3 or pdf, matched case-insensitively, count as
     * legacy. The first one found per type wins, and later duplicates are logged.
     */
    private Map<FileRootKind, FileRoot> findLegacyDirectories() {
        Map<FileRootKind, FileRoot> map = new HashMap<>();
        List<FileRootKind> legacyRoots = Arrays.asList(
                FileRootKind.M4B, FileRootKind.M4A, FileRootKind.MP3, FileRootKind.PDF);
        File[] files = base.listFiles();

        if (files != null) {
            for (File file : files){
                if ( isNonEmptyDirectory(file)) {
                    String name = file.getName().toLowerCase();
                    for (FileRootKind type : legacyRoots) {
                        if (name.equals(type.name().toLowerCase())) {
                            FileRoot root = new FileRoot(file, type);
                             root.isLegacy = true;
                            if (map.putIfAbsent(type, root) != null) {
                                log.error("Warning, duplicate directories detected for " + type + " in " + base + " and " + file + " " + map.get(type));
                            }
                        }
                    }
                }
            }
        }
        return map;
    }



    /**
     * Get the File for a FileType, based on the relative path provided.
     *
     * @param fileType  - ART, MP3, etc
     * @param book      - the book, which has directory_type and filename.
     * @param mkdirs - if true, will create the directory to contains the file.
     * @return - File
     */
    public File getFileDest(FileType fileType, Book book, boolean mkdirs) {
        if (fileType == null) {
            throw new RuntimeException("fileType is null " + book);
        }


        // Podcast media follows the podcast layout. AAX, ART and THUMB still go to their normal
        // roots.
        if (book.isPodcast() ) {
            if ( (fileType != FileType.AAX && fileType != FileType.ART && fileType != FileType.THUMB)) {
                return getPodcastDest(fileType, book);
            }
        }

        // Find the root directory for the file type
        FileRoot rootDirectory = getRootDirectory(fileType);
        if (rootDirectory == null) {
            log.error("No directory found for " + fileType + " in " + base);
            getRootDirectory(fileType);
            return null;
        }

        // Validate the filename from the book
        String filename = book.getFilename();
        if (filename.isEmpty()) {
            log.error("Filename is empty for book: " + book);
            return null;
        }

        // Determine how to construct the file path based on the book's directory type
        DirectoryType directoryType = book.getDirectoryType();


        // With a directory type, only the last name segment is kept and used for both the folder
        // and the file. For example, "a/Book/" gives root/Book/Book.mp3.
        if (directoryType != null) {
            filename = sanitizeFilename(filename);
            if (filename.endsWith("/")) {
                filename = filename.substring(0, filename.length() - 1);
            }

            File fullDir = new File(rootDirectory.getFile(), filename);

            if (mkdirs) {
                fullDir.mkdirs(); // Ensure the directory exists
            }

            // createFileEntry builds the chain from the root, so this file must lie under the same
            // root.
            File file = new File(fullDir, filename + fileType.getExtensionWithDot());

            FileEntry out = createFileEntry(file, fileType);
            return out;
        } else {
            // Construct the path based on components of the filename
            String name = filename.replace("\\", "/");  // Normalize path separators
            name = name + fileType.getExtensionWithDot();
            String[] parts = name.split("/");

            FileEntry parent = rootDirectory;
            FileEntry fe = null;

            for(int i=0;i< parts.length;i++) {
                String n = parts[i];
                // Every segment except the last is a directory. A segment with no FileType is
                // treated as a directory, so only the final, typed segment becomes a file entry.
                boolean isDir = (i!= parts.length -1 ); // All but last are directories
                File f = new File(parent, n);


                FileType ft = FileTypeUtils.getFileType(rootDirectory, f);
                Kind kind = isDir ? Kind.dir : ExtensionMap.instance.determineKind(false, n);
                if (ft == null) {
                    kind = Kind.dir;
                }

                fe = new FileEntry(f,parent, kind, ft);

                // Only missing directories are created, one level at a time down the chain; the
                // file itself is never created here.
                if (mkdirs && fe.isDir() && !fe.isDirectory()) {
                    assert(ft==null); // dir can't be FileType
                    boolean ok = fe.mkdir();
                    assert(ok);
                }
                parent = fe;
            }
            return fe;
        }
    }


    /**
     * Creates and returns a FileEntry for the given File and FileType.
     * Constructs the hierarchy of FileEntry objects up to the root directory.
     *
     * @param file     The File to be represented as a FileEntry.
     * @param fileType The FileType of the file.
     * @return The FileEntry representing the file.
     */
    private FileEntry createFileEntry(File file, FileType fileType) {
        // Obtain the root directory for the file type
        FileRoot rootDirectory = getRootDirectory(fileType);
        if (rootDirectory == null) {
            // Handle the case where no root directory is found for the fileType
            throw new RuntimeException("No root directory found for file type: " + fileType);
        }

        // Determine the appropriate Kind for the file

        Kind kind = FileTypeUtils.getKind(file);

        // Retrieve the relative path of the file with respect to the root directory
        String relativePath = FileEntry.relativePath(rootDirectory, file);
        if (relativePath == null) {
            // Handle the case where the file is not under the root directory
            throw new RuntimeException("File is not under root directory. File: " + file.getAbsolutePath() + ", Root: " + rootDirectory.getAbsolutePath());
        }
        // A file equal to the root returns the root itself.
        if (relativePath.isEmpty()) {
            return rootDirectory;
        }

        // Split the relative path into its individual components
        // Assumes Unix-style path separators ('/')
        String[] parts = relativePath.split("/");
        FileEntry parent = rootDirectory;
        FileEntry fe = null;
        int level = 0;

        // Iterate through each part of the path to create necessary FileEntry objects
        for (String part : parts) {
            level++;
            File f = new File(parent, part); // Create a new File within the current parent directory

            // For the final part of the path, create a FileEntry with the appropriate Kind and FileType
            // For intermediate parts, create a FileEntry without Kind and FileType
            if (level == parts.length) {
                fe = new FileEntry(f, parent, kind, fileType);
            } else {
                fe = new FileEntry(f, parent);
            }

            parent = fe; // Move to the next level in the hierarchy
        }

        return fe; // Return the final FileEntry representing the target file
    }


    /**
     * Helper method to remove leading directory information from a filename.
     */
    private String sanitizeFilename(String filename) {
        // Both "/" and "\" are treated as separators, matching the other branches.
        filename = filename.replace("\\", "/");
        if (filename.endsWith("/")) {
            filename = filename.substring(0, filename.length() - 1);
        }

        int index = filename.lastIndexOf("/");
        if (index != -1) {
            filename = filename.substring(index + 1);
        }
        return filename;
    }

    /**
     * Check if the directory is a non-empty directory
     */
    private boolean isNonEmptyDirectory(File directory) {
        return directory.isDirectory() &&
                Optional.ofNullable(directory.listFiles())
                .map(files -> files.length > 0)
                .orElse(false);
    }

    public FileRoot getRootDirectory(FileType mediaKind) {
        FileRoot root = rootMap.get(mediaKind);
        if (root == null) {
            log.error("No directory found for " + mediaKind + " in " + base);
            return null;
        }
        return root;
    }

    private FileRoot _determineRootDirectory(FileType mediaKind) {

        FileRoot root = null;
        switch (mediaKind) {
            case ART -> {
                root = new FileRoot(new File(base, "art"), FileRootKind.ART);
            }
            case AAX -> {
                root = new FileRoot(new File(base, "aax"), FileRootKind.AAX);
            }
            case THUMB -> {
                root = new FileRoot(new File(base, "thumb"), FileRootKind.THUMB);
            }
            // All book formats, and transcripts beside them, share one "books" root when no legacy
            // folder is used.
            case M4B, M4A, MP3, PDF, ZIP, TRANSCRIPT -> root = new FileRoot(new File(base, "books"), FileRootKind.BOOKS);
            default -> {
                log.error("Unknown media kind: " + mediaKind);
            }

        }

        // Creation failure is only logged, so the returned root may not exist on disk.
        if (root != null && !root.isDirectory()) {
            if (root.mkdirs()) {
                log.info("Created directory for " + mediaKind + ": " + root.getFile());
            } else {
                log.warn("Failed to create directory for " + mediaKind + ": " + root.getFile());
            }
        }

        return root;
    }


    /**
     * Places newName directly in the type's root and appends the extension only if it is missing.
     * For example, "x" with MP3 gives root/x.mp3.
     */
    public File getFileDest(FileType mediaKind, Book book, String newName) {
        if (newName.isEmpty()) {
            log.error("New name is empty for media kind: " + mediaKind);
            return null;
        }

        if (!newName.endsWith(mediaKind.getExtensionWithDot())) {
            newName = newName + mediaKind.getExtensionWithDot(); // todo: validate path separators.
        }

        FileEntry directory = getRootDirectory(mediaKind);
        if (directory == null) {
            log.error("No directory found for media kind: " + mediaKind);
            return null;
        }
        return new File(directory.getFile(), newName);

    }


    public Collection<FileRoot> getRoots() {
        return roots;
    }
}
