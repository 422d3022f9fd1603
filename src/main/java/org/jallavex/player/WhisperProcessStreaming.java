/*
 * Runs the whisper executable as a child process, streams raw audio bytes to its standard input
 * and collects everything it prints as transcript text. Audio goes in through processAudioChunk,
 * while getTranscription reads the process output on a single background thread until end of
 * stream. Callers must close the process input to signal the end of audio before waiting on the
 * future, because the read finishes normally only when the process closes its output. close then
 * releases the streams, the process and the executor, and main shows that order with simulated
 * audio.
 */
package org.jallavex.player;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jallavex.Directories;

public class WhisperProcessStreaming {
    private final Process whisperProcess;
    private final BufferedWriter processInput;
    private final BufferedReader processOutput;
    private final ExecutorService executorService;

    public WhisperProcessStreaming() throws IOException {
        String path = Directories.getWhisperExecutable().getAbsolutePath();

        // Start the whisper process, reading audio from stdin
        ProcessBuilder pb = new ProcessBuilder(
                path,
                "--model", "path/to/model.bin",
                "-t", "8",
                "--language", "en",
                "-otxt",
                "-"
        );
        // Error output is merged into standard output, so diagnostic lines end up in the
        // transcript text and a single reader drains both streams.
        pb.redirectErrorStream(true);
        whisperProcess = pb.start();

        processInput = new BufferedWriter(new OutputStreamWriter(whisperProcess.getOutputStream()));
        processOutput = new BufferedReader(new InputStreamReader(whisperProcess.getInputStream()));
        executorService = Executors.newSingleThreadExecutor();
    }

    public void processAudioChunk(byte[] audioData) throws IOException {
        // Send audio data to the stdin of the process
        whisperProcess.getOutputStream().write(audioData);
        // The raw bytes bypass the writer, but flushing the writer also flushes the underlying
        // process stream, which pushes the chunk to the process.
        processInput.flush();
    }

    public Future<String> getTranscription() {
        // With a single-thread executor, a second call queues behind the first and runs only after
        // that read ends.
        return executorService.submit(() -> {
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = processOutput.readLine()) != null) {
                result.append(line).append("\n");
            }
            return result.toString();
        });
    }

    public void close() throws IOException {
        processInput.close();
        processOutput.close();
        whisperProcess.destroy();
        // shutdown stops new tasks from being accepted but does not interrupt a read that is still
        // running.
        executorService.shutdown();
    }

    public static void main(String[] args) throws IOException, InterruptedException, ExecutionException {
        WhisperProcessStreaming whisper = new WhisperProcessStreaming();
        AudioStreamSimulator audioStream = new AudioStreamSimulator();

        try {
            // One read task collects the transcript until the process closes its output.
            Future<String> transcriptionFuture = whisper.getTranscription();
            while (true) {
                byte[] audioChunk = audioStream.getNextAudioChunk();
                if (audioChunk == null) break;

                whisper.processAudioChunk(audioChunk);

                // Stop feeding audio if the process has already finished its output
                if (transcriptionFuture.isDone()) break;

                // Simulate ~100ms delay between chunks
                Thread.sleep(100);
            }
            // Closing stdin signals end of input so the process can finish its transcript.
            whisper.processInput.close();
            // Blocks until the read reaches end of stream; an exception thrown by the read is
            // rethrown here as an ExecutionException.
            String transcription = transcriptionFuture.get();
            System.out.println("Transcription: " + transcription);
        } finally {
            // processInput is already closed by this point, and closing a BufferedWriter a second
            // time has no effect.
            whisper.close();
        }
    }
}
