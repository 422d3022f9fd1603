/*
 * Turns one book's audio file into a word-timed transcript. The job converts the input to a
 * temporary WAV with ffmpeg, runs the whisper "main" executable on that WAV, and copies whisper's
 * output beside the input file. Both external runs stream their output lines to consumers that
 * pull out a timestamp and pass it to updateProgress, which throttles the updates and formats the
 * percentage for the shared IProgressTask. setProgress must be called before processJob, because
 * every stage reports through progress. An existing temporary WAV is reused, and processJob's
 * finally block deletes it whether or not the run succeeds.
 */
package org.jallavex.subtitle;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.Directories;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.convert.FFMPEG;
import org.jallavex.progress.IProgressTask;
import org.jallavex.queues.AudibleQueues;
import org.jallavex.util.DebugBuffer;
import org.jallavex.util.EnvProps;
import org.jallavex.util.EventTimer;
import org.jallavex.util.SimpleProcess;
import org.jallavex.util.TimeToSeconds;
import org.jallavex.util.queues.IQueueJob;

public class SubtitleJob implements IQueueJob {

    private static final Log log = LogFactory.getLog(SubtitleJob.class);
    SubtitleRequest request;
    IProgressTask progress;
    SimpleProcess process;
    volatile boolean quit = false;

    /**
     * Lives in the temp directory and is named after the input plus ".wav". Whisper writes its
     * outputs next to it, as the WAV path plus a format extension.
     */
    final File wavFile;
    // The OA_WHISPER_DIR setting names the folder of whisper's "main" on this machine.
    static File whisperDir = new File(EnvProps.get("OA_WHISPER_DIR").isEmpty() ? "D:\\openaudible\\whisper-bin-x64" : EnvProps.get("OA_WHISPER_DIR"));

    final long durationMS;
    final String durationString;
    /**
     * Wall-clock time in ms before which updateProgress ignores new timestamps; subtitleWav resets
     * it to 0 so the first whisper line is shown at once.
     */
    long nextProgress;

    public SubtitleJob(SubtitleRequest request) {
        this.request = request;
        this.wavFile = new File(Directories.getTmpDir(), request.inputFile.getName() + ".wav");

        durationMS = request.book.getDurationMS();
        // Progress divides by durationMS, so a zero duration shows as 0%.
        assert durationMS > 0;
        durationString = TimeToSeconds.secondsToHHMMSS(durationMS/1000);

    }


    /**
     * Runs a job for each selected book, one after another on the calling thread, without going
     * through the queue. Books whose request fails validation are skipped silently. The fixed
     * string is returned only after every job has finished, and an exception from any job ends the
     * loop.
     */
    public static String runSubtitleJob(List<Book> selected, IProgressTask task) throws Exception {


        for (Book b : selected) {
            SubtitleRequest request = AudibleQueues.instance.subtitleQueue.createRequest(b);

            String err = AudibleQueues.instance.subtitleQueue.validate(request);

            if (err.isEmpty()) {
                SubtitleJob job = new SubtitleJob(request);
                job.setProgress(task);

                job.processJob();

            }

        }

        return "Subtitle Job Started";
    }

    /**
     * Stores every key=value pair in one ffmpeg status line into resultMap, so each key keeps the
     * last value seen across lines. "time=00:01:02.50 bitrate= 256.0kbits/s" stores
     * time=00:01:02.50 and bitrate=256.0kbits, because a value stops at the first character that
     * is not a word character, a dot or a colon.
     */
    static public void parseFFMPEGProgress(String logString, Map<String, String> resultMap) {
        // Regular expression to match key-value pairs
        Pattern pattern = Pattern.compile("(\\w+)=\\s*([\\w\\.:]+)");
        Matcher matcher = pattern.matcher(logString);

        while (matcher.find()) {
            String key = matcher.group(1);
            String value = matcher.group(2);
            resultMap.put(key, value);
        }
    }

    /**
     * Expects exactly three colon-separated parts; anything else trips the assert when assertions
     * are on and otherwise returns 0. "01:02:03.5" gives 3600000 + 120000 + 3500 = 3723500 ms,
     * with the seconds parsed as a float and rounded to whole ms.
     */
    public static long hhmmssToMilliseconds(String s) {
        // units[0] = hours
        // units[1] = minutes
        // units[2] = seconds.milliseconds

        String[] units = s.split(":");

        if (units.length != 3) {
            assert (false);
            return 0;
        }
        float milliseconds = Float.parseFloat(units[2]) * 1000;

        return (Integer.parseInt(units[0])) * 60L * 60 * 1000 +
                (Integer.parseInt(units[1])) * 60L * 1000 +
                Math.round(milliseconds);
    }

    /**
     * Produces a 16 kHz, mono, 16-bit PCM WAV with any video dropped, which is the input
     * subtitleWav hands to whisper.
     */
    void convertToWave() throws Exception {
        EventTimer evt = new EventTimer();

        progress.setTask("Preprocessing audio file " + request.inputFile.getName());

        List<String> cmd = new ArrayList<>();
        cmd.add(FFMPEG.getExecutable());
        cmd.add("-i");
        cmd.add(request.inputFile.getAbsolutePath());
        cmd.add("-vn");
        cmd.add("-acodec");
        cmd.add("pcm_s16le");
        cmd.add("-ar");
        cmd.add("16000");
        cmd.add("-ac");
        cmd.add("1");
        cmd.add(wavFile.getAbsolutePath());

        long totalTime = request.book.getDurationMS();
        String durationString = TimeToSeconds.secondsToHHMMSS(totalTime / 1000);


        HashMap<String, String> resultMap = new HashMap<>();

        Consumer<String> taker = line -> {
            SubtitleJob.parseFFMPEGProgress(line, resultMap);
            String time = resultMap.get("time");

            if (time != null) {
                updateProgress(time);
            }
        };

        SimpleProcess.run(cmd, progress, taker);

        log.info(evt.report("create Subtitle"));
    }

    /**
     * Fails with a message when the folder is missing (listFiles returns null) or contains no file
     * named exactly "main" or "main.exe".
     */
    File getExecutable() throws Exception {
        File[] files = whisperDir.listFiles();

        if (files == null)
            throw new Exception("Whisper not installed");

        // look for the whisper binary in the install directory
        for (File f : files) {
            if (f.getName().equals("main") || f.getName().equals("main.exe")) {
                return f;
            }
        }

        throw new Exception("Whisper not found: " + whisperDir.getAbsolutePath());
    }

    public String getModel() {
        return "";

    }

    /**
     * The full-JSON run writes the same ".json" name as plain json, so jf is looked up with j's
     * extension; every other format appends its own extension to the WAV path.
     */
    File getOutput(Format format) {
        String ext = format == Format.jf ? Format.j.getExtension() : format.getExtension();

        File outFile = new File(wavFile.getAbsolutePath() + ext);
        return outFile;
    }

    /**
     * Shows at most one update per second. With durationMS 3600000 and "00:30:00.250", p is
     * 1800250 / 3600000 * 100 = 50.0069, shown as "50.01%    [00:30:00 / " followed by the total.
     * p is capped at 100, and the timestamp is cut at its dot.
     */
    void updateProgress(String hhmmss) {
        long now = System.currentTimeMillis();
        if (now < nextProgress)
            return;

        nextProgress = now + 1000;

        long ms = hhmmssToMilliseconds(hhmmss);

        float p = durationMS > 0 ? ((float) ms) / durationMS : 0;

        p *= 100;
        if (p > 100)
            p = 100;
        int ch = hhmmss.indexOf(".");
        if (ch != -1) {
            hhmmss = hhmmss.substring(0, ch);
        }

        String pstr = String.format("%3.2f%%    [%s / %s]", p, hhmmss, durationString);

        progress.setSubTask(pstr);

    }

    /**
     * Runs whisper once for the given format and returns the file it wrote. A missing file is an
     * error, reported as "Canceled" when the task was canceled.
     */
    File subtitleWav(Format format) throws Exception {

        EventTimer evt = new EventTimer();

        DebugBuffer stdErr = new DebugBuffer();

        boolean ok = false;

        List<String> cmd = new ArrayList<>();
        cmd.add(getExecutable().getAbsolutePath());

        String lang = request.book.get(BookElement.language);

        // A language flag is added only for a two-letter code.
        if (lang.length() == 2) {
            cmd.add("-l");
            cmd.add(lang);
        }

        cmd.add("-t");
        cmd.add("8");
        cmd.add("--print-progress");
        cmd.add("--split-on-word");
        cmd.add("--max-context");
        cmd.add("8");
        cmd.add("-et");
        cmd.add("2.8");

        cmd.add(format.getArgument());
        cmd.add("-f");
        cmd.add(wavFile.getAbsolutePath());


        SimpleProcess sp = new SimpleProcess(cmd);
        sp.useExecutableDirectory();


        nextProgress = 0;

        // Whisper's segment lines look like "[00:01:02.500 --> 00:01:05.000] text". The text
        // between "[" and " -->" is the segment start passed to updateProgress, and lines without
        // " -->" are ignored.
        Consumer<String> taker = line ->
        {
            int ch = line.indexOf(" -->");
            if (ch != -1) {
                if (line.startsWith("[")) {
                    String tmStr = line.substring(1, ch);
                    updateProgress(tmStr);

                } else {
                    log.info("Expected line to start with [ but got: " + line);

                }

            }
        };

        try {
            progress.setTask("Creating " + format.displayName() + " Subtitles " + request.inputFile.getName(), "");

            sp.runWithProgress(progress, taker, stdErr);
            String rep = evt.report("create Subtitle");
            log.info(stdErr.toString());
            log.info(rep);

            File output = getOutput(format);
            if (!output.exists()) {

                if (progress.wasCanceled()) {
                    throw new Exception("Canceled");
                }

                throw new Exception("Expected output: " + output);
            }
            // ok stays false when any exception is thrown, so the finally block logs the collected
            // stderr only for failed runs.
            ok = true;
            return output;
        } finally {
            if (!ok)
                log.error(stdErr);
        }
    }

    /**
     * Looks up the executable before converting, so a missing install fails before any time is
     * spent on ffmpeg.
     */
    @Override
    public void processJob() throws Exception {


        try {
            getExecutable();
            // convert request.inputFile to WAV file with ffmpeg

            if (!wavFile.exists())
                convertToWave();

            if (!wavFile.exists())
                throw new Exception("Failed to convert to WAV");

            // Only jf gets past this filter, so each job makes one whisper run for the full JSON
            // with word timings, saved as the input path plus ".jf.json". An existing destination
            // normally makes the job skip that format.
            for (Format f : Format.values()) {
                if (f != Format.jf)
                    continue;

                File dest = new File(request.inputFile.getAbsolutePath() + f.getExtension());
                if (dest.exists()) {
                    log.info("Skipping " + dest.getAbsolutePath());

                    if (dest.getName().equals("The Egg.m4b")) {
                        dest.delete();
                    } else {
                        continue;
                    }
                }

                try {
                    File out = subtitleWav(f);
                    // The temporary output is deleted only after the copy succeeds.
                    FileUtils.copyFile(out, dest);
                    out.delete();
                    log.info("Copied " + dest.getAbsolutePath());

                } catch (Exception e) {
                    log.error("Error with " + f, e);
                    throw e;
                }
            }

            log.info("Done subtitles!");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Runs on success and on failure, so a later job converts the audio again.
            if (wavFile.exists()) {
                wavFile.delete();
            }
        }

    }

    @Override
    public void quitJob() {
        IQueueJob.super.quitJob();
    }

    @Override
    public int compareTo(Object o) {
        return IQueueJob.super.compareTo(o);
    }

    public void setProgress(IProgressTask progress) {
        this.progress = progress;
    }

    public static void main(String[] args) {
        try {


            Directories.initStandalone();
            File inputFile = new File(whisperDir, "test.mp3");
            File outputFile = new File(whisperDir, "test.srt");

            Book b = new Book();
            SubtitleRequest request = new SubtitleRequest(b, inputFile, outputFile);
            SubtitleJob job = new SubtitleJob(request);
            job.processJob();

        } catch (Exception e) {

            log.error("Failed", e);
        }
    }
}
