/*
 * Copies files and directory trees while reporting progress to an IProgressTask. The file-to-file
 * copy creates missing parent directories, copies through a shared buffered loop, and deletes the
 * partly written output if the copy fails or is canceled. The collection variant runs that file
 * copy once per CopyTask and labels each one with its position in the batch. The stream loop
 * reports to a ByteReporter no more than once per interval, plus once more at the end.
 * copyDirectory recurses through a tree using FileUtils without reporting progress.
 */
package org.jallavex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.progress.IProgressTask;
import org.jallavex.progress.TaskCanceledException;

public class CopyWithProgress {

    private static final Log log = LogFactory.getLog(CopyWithProgress.class);

    public static String byteCountToString(long countl) {
        return Util.instance.byteCountToString(countl);
    }

    /**
     * Read buffer size: 1024 * 128 = 131072 bytes are read per call.
     */
    static final int bufSize = 1024 * 128;

    public static long copyWithProgress(IProgressTask p, File in, File out) throws IOException, TaskCanceledException {
        // Computed once, so each progress message reuses the same total instead of formatting the
        // length again.
        final String totalBytes = byteCountToString(in.length());

        File parent = out.getParentFile();
        if (parent != null && !parent.exists()) {
            boolean ok = parent.mkdirs();
            if (!ok) {
                throw new IOException("Unable to create path for copying " + in.getAbsolutePath() + " to " + out.getAbsolutePath());
            }
        }

        // Runs on every throttled report, so calling throwCanceled here is how a cancel request on
        // the task can stop the copy between buffers.
        ByteReporter e = bytesRead -> {
            String mes = out.getName() + " " + byteCountToString(bytesRead) + " of " + totalBytes;
            p.setSubTask(mes);
            p.throwCanceled();
        };

        FileInputStream fis = null;
        FileOutputStream fos = null;
        // Set only after the inner copy returns normally, so an IOException or
        // TaskCanceledException leaves it false and the finally block removes the incomplete
        // destination.
        boolean success = false;
        try {
            fis = new FileInputStream(in);
            fos = new FileOutputStream(out);
            // Passes a 300 ms report interval to the copy loop.
            long b = copyWithProgress(e, 300, fis, fos);
            success = true;
            return b;
        } finally {
            if (fis != null) fis.close();
            if (fos != null) fos.close();
            if (!success) {
                out.delete();
            }
        }
    }

    /**
     * count is 1-based, so the third of five tasks is formatted as 3 and 5 with the source name;
     * the sub-task text is reset to empty before each file.
     */
    public static void copyWithProgress(IProgressTask p, Collection<CopyTask> files) throws IOException, TaskCanceledException {
        int count = 1;
        for (CopyTask t : files) {
            p.setTask(Translate.instance.format("COPY_TASK", count, files.size(), t.src.getName()), "");
            copyWithProgress(p, t.src, t.dst);
            count++;
        }
    }

    public static long copyWithProgress(ByteReporter t, int reportInterval, InputStream fis, OutputStream os) throws IOException, TaskCanceledException {
        // Starting at 0 means the first buffer always triggers a report, because the current time
        // is greater than 0.
        long nextReport = 0;
        long read = 0;
        byte[] buffer = new byte[bufSize];

        while (true) {
            int nbytes = fis.read(buffer, 0, buffer.length);
            // Only -1 ends the loop; a read that returns 0 bytes just loops again.
            if (nbytes == -1) break;
            read += nbytes;

            os.write(buffer, 0, nbytes);

            // simulate a slow copy
            if (reportInterval == 501) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            long now = System.currentTimeMillis();
            // Throttles reports: with an interval of 300, a report at t=1000 sets the next one to
            // 1300, so a buffer at 1200 is silent and one at 1350 reports.
            if (now > nextReport) {
                t.bytesCopied(read);
                nextReport = now + reportInterval;
            }
        }
        // Reports the final total even when the last buffers fell inside the throttle window.
        t.bytesCopied(read);
        return read;
    }

    /**
     * Copy one directory to another. If output directory exists, files are overwritten.
     *
     * @param src input directory
     * @param dst output directory
     * @throws IOException if there is an error copying files, if src isn't a directory, or if src and dst are the same
     */
    public static void copyDirectory(IProgressTask p, File src, File dst) throws IOException {
        File srcDir = src;
        if (srcDir.isDirectory() == false) {
            throw new IOException("Source '" + src + "' exists but is not a directory");
        }

        // Canonical paths resolve "..", "." and symbolic links before comparing, so two spellings
        // of the same directory are rejected; only exact equality is checked.
        if (srcDir.getCanonicalPath().equals(dst.getCanonicalPath())) {
            throw new IOException("Source '" + src + "' and destination '" + dst + "' are the same");
        }

        // listFiles returns null on an I/O error, which is reported here instead of being treated
        // as an empty directory.
        File[] children = srcDir.listFiles();
        if (children == null) {
            throw new IOException("Unable to list directory '" + src + "'");
        }

        // An existing destination is accepted as is, and existing files inside it are overwritten
        // by FileUtils.copyFile.
        if (!dst.exists() && !dst.mkdirs()) {
            throw new IOException("Unable to create directory '" + dst + "'");
        }

        for (File f : children) {
            File dest = new File(dst, f.getName());
            if (f.isDirectory()) {
                copyDirectory(p, f, dest);
            } else {
                FileUtils.copyFile(f, dest);
            }
        }
    }

}
