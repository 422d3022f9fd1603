package org.jallavex.webserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The user's copy of the shipped web pages (webapp), which the server serves in place of the shipped
 * ones when custom files are on. The sample books are not copied.
 */
public class WebCustomFiles {
    static final String README = "CUSTOMIZE.md";

    /** The shipped files, relative to the shipped folder, that can be customized. */
    static List<String> shippedFiles(File shipped) throws IOException {
        List<String> out = new ArrayList<>();
        if (!shipped.isDirectory()) return out;
        Path root = shipped.toPath();
        try (Stream<Path> s = Files.walk(root)) {
            s.filter(Files::isRegularFile).map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
                    .filter(r -> !r.startsWith("sample/")).sorted().forEach(out::add);
        }
        return out;
    }

    /** The user's files that a copy would replace: those that exist and differ from the shipped ones. */
    public static List<String> willOverwrite(File shipped, File custom) throws IOException {
        List<String> out = new ArrayList<>();
        for (String rel : shippedFiles(shipped)) {
            File mine = new File(custom, rel);
            if (mine.isFile() && Files.mismatch(mine.toPath(), new File(shipped, rel).toPath()) != -1) out.add(rel);
        }
        return out;
    }

    /** Copies the shipped files into the custom folder and writes its CUSTOMIZE.md; the number of files copied. */
    public static int copyShipped(File shipped, File custom, String version) throws IOException {
        int n = 0;
        for (String rel : shippedFiles(shipped)) {
            File to = new File(custom, rel);
            Files.createDirectories(to.getParentFile().toPath());
            Files.copy(new File(shipped, rel).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            n++;
        }
        Files.createDirectories(custom.toPath());
        Files.writeString(new File(custom, README).toPath(), "# Custom web files\n\n"
                + "Copied from version " + version + ". Change any file here: with custom web files turned on in\n"
                + "Preferences, the web server serves these files in place of the shipped ones. Delete a file to\n"
                + "go back to the shipped one.\n", StandardCharsets.UTF_8);
        return n;
    }
}
