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

/**
 * Keeps a long-running whisper process that reads from stdin ("-") and writes text to stdout, with
 * stderr merged in.
 */
public class WhisperProcessStreaming {
    private final Process whisperProcess;
    private final BufferedWriter processInput;
    private final BufferedReader processOutput;
    private final ExecutorService executorService;

    public WhisperProcessStreaming() throws IOException {
        ProcessBuilder pb = new ProcessBuilder("path/to/whisper", "--model", "path/to/model.bin", "-t", "8", "--language", "en", "-otxt", "-");
        pb.redirectErrorStream(true);
        whisperProcess = pb.start();
        processInput = new BufferedWriter(new OutputStreamWriter(whisperProcess.getOutputStream()));
        processOutput = new BufferedReader(new InputStreamReader(whisperProcess.getInputStream()));
        executorService = Executors.newSingleThreadExecutor();
    }

    public void processAudioChunk(byte[] audioData) throws IOException {
        // Convert audio data to a string representation that Whisper can process
        // This is a simplification; you may need to handle audio format conversion
        whisperProcess.getOutputStream().write(audioData);
        processInput.flush();
    }

    /**
     * Each call submits a task that reads until the process's output ends, so its result is
     * complete only after the output stream closes.
     */
    public Future<String> getTranscription() {
        return executorService.submit(() -> {
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = processOutput.readLine()) != null) {
                result.append(line).append("\n");
            }
            return result.toString();
        });
    }

    /**
     * Closes stdin first so the process sees end of input, then destroys it and shuts down the
     * reader executor.
     */
    public void close() throws IOException {
        processInput.close();
        processOutput.close();
        whisperProcess.destroy();
        executorService.shutdown();
    }

    public static void main(String[] args) throws IOException, InterruptedException, ExecutionException {
        WhisperProcessStreaming whisper = new WhisperProcessStreaming();

        // Simulating an audio stream
        AudioStreamSimulator audioStream = new AudioStreamSimulator();

        Future<String> transcriptionFuture = whisper.getTranscription();
        try {
            while (true) {
                byte[] audioChunk = audioStream.getNextAudioChunk();
                if (audioChunk == null) break; // End of stream

                whisper.processAudioChunk(audioChunk);

                // Check for new transcriptions
                // Polled without waiting, so output only appears here if a task has already
                // finished.
                if (transcriptionFuture.isDone()) {
                    String transcription = transcriptionFuture.get();
                    System.out.println("Transcription: " + transcription);
                    break;
                }

                // Simulate real-time processing
                Thread.sleep(100); // Adjust this value based on your audio chunk size
            }
            if (!transcriptionFuture.isDone()) {
                // End of input lets the process finish so its output ends.
                whisper.processInput.close();
                System.out.println("Transcription: " + transcriptionFuture.get());
            }
        } finally {
            whisper.close();
        }
    }
}
