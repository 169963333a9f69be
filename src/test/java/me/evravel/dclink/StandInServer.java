package me.evravel.dclink;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The stand-in Paper server running the plugin jar, as its users start it, driven through its console. */
final class StandInServer implements AutoCloseable {

    private final Process process;
    private final Writer console;
    private final List<String> lines = new ArrayList<>();
    private int read;

    StandInServer(Path folder, String config, String... plugins) throws IOException {
        if (config != null) {
            Files.createDirectories(folder.resolve("plugins/DCLink"));
            Files.writeString(folder.resolve("plugins/DCLink/config.yml"), config);
        }
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"), "-jar",
                System.getProperty("stubsJar"), folder.toString(), System.getProperty("pluginJar")));
        command.addAll(List.of(plugins));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        console = new OutputStreamWriter(process.getOutputStream(), UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // The server is gone.
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    void send(String line) {
        try {
            console.write(line + "\n");
            console.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Waits for the next console line that matches, and returns the match. */
    Matcher await(String regex) {
        int from = read;
        Pattern pattern = Pattern.compile(regex);
        long deadline = System.currentTimeMillis() + 30_000;
        synchronized (lines) {
            while (true) {
                for (; read < lines.size(); read++) {
                    Matcher matcher = pattern.matcher(lines.get(read));
                    if (matcher.find()) {
                        read++;
                        return matcher;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    fail("No console line matched " + regex + " after:\n" + String.join("\n", lines.subList(from, lines.size())));
                }
                try {
                    lines.wait(left);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** The console lines from here up to and with the next one that matches. */
    String until(String regex) {
        int from = read;
        await(regex);
        synchronized (lines) {
            return String.join("\n", lines.subList(from, read));
        }
    }

    /** Sends a console line and returns what was printed until the next line matching the regex. */
    String run(String line, String regex) {
        send(line);
        return until(regex);
    }

    int stop() throws InterruptedException {
        send("stop");
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return process.waitFor();
    }

    @Override
    public void close() throws InterruptedException {
        if (process.isAlive()) {
            stop();
        }
    }
}
