/*
 * Starts the plugin jar on a separate JVM and talks to it only through its console: commands go to
 * standard input, and a daemon thread copies every output line into a shared list. Tests call send
 * to write a command and then await, until or run to wait for a matching line. Each send moves a
 * mark to the end of the list, so searches look only at lines printed after the latest command,
 * and a line can answer at most one search, so two identical replies need two distinct lines. stop
 * or close ends the process.
 */
package me.evravel.dclink;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The stand-in Paper server running the plugin jar, as its users start it, driven through its console. */
final class StandInServer implements AutoCloseable {

    /**
     * These IDs match the guild and alice in the DISCORD text below.
     */
    static final String GUILD = "200000000000000001";
    static final String ALICE = "500000000000000001";
    private static final String DISCORD = """
            token: standin-token
            bot: {id: "100000000000000001", name: DCLinkBot}
            guild: {id: "200000000000000001", name: Test, owner: owner}
            channels: {link: "300000000000000001", global: "300000000000000002", server: "300000000000000003",
                       watchdog: "300000000000000004", console: "300000000000000005"}
            roles: {member: "400000000000000001", vip: "400000000000000002"}
            users:
              owner: {id: "500000000000000009"}
              alice: {id: "500000000000000001", roles: [member]}
              bob: {id: "500000000000000002"}
              carol: {id: "500000000000000003"}
            """;

    /**
     * The process under test; its standard error is merged into standard output, so error lines
     * appear in the list too.
     */
    private final Process process;
    private final Writer console;
    /**
     * Every console line in arrival order; its own monitor guards it, mark and matched, and
     * waiters sleep on it until the reader thread adds a line.
     */
    private final List<String> lines = new ArrayList<>();
    /**
     * Indexes of lines that a search has already returned; find skips them.
     */
    private final BitSet matched = new BitSet();
    /**
     * Index of the first line printed after the latest send; searches start here.
     */
    private int mark;

    /**
     * A null config writes no config.yml, leaving whatever the folder already holds.
     */
    StandInServer(Path folder, String config, String... plugins) throws IOException {
        if (config != null) {
            Files.createDirectories(folder.resolve("plugins/DCLink"));
            Files.writeString(folder.resolve("plugins/DCLink/config.yml"), config);
        }
        // Starts the same java executable as the test JVM, falling back to java on the path, with
        // the jar paths taken from the stubsJar and pluginJar system properties; the plugin names
        // follow as arguments.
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
        // Daemon, so the reader can never keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** The server with the Discord stand-in in its folder, and the plugin pointed at it. */
    static StandInServer withDiscord(Path folder, String config, String... plugins) throws IOException {
        int port;
        // Port 0 picks a free port, which is closed again at once so the service started from
        // discord.yml can bind to it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.createDirectories(folder);
        // The port line goes first, before the fixed service description.
        Files.writeString(folder.resolve("discord.yml"), "port: " + port + "\n" + DISCORD);
        // The token and guild ID match discord.yml, and the API address points the plugin at the
        // chosen port; the test's own config follows these lines.
        return new StandInServer(folder, "BotToken: standin-token\nGuildId: \"" + GUILD + "\"\n"
                + "DiscordApiUrl: http://127.0.0.1:" + port + "/api/v10/\n" + config, plugins);
    }

    void send(String line) {
        synchronized (lines) {
            // Lines printed before this command are no longer searched.
            mark = lines.size();
        }
        try {
            console.write(line + "\n");
            console.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Waits for a console line, printed since the last line sent, that matches and wasn't matched
     * before, and returns the match. Lines printed by async work come in no fixed order.
     */
    Matcher await(String regex) {
        return find(regex).matcher;
    }

    private record Found(int index, Matcher matcher) {
    }

    private Found find(String regex) {
        Pattern pattern = Pattern.compile(regex);
        long deadline = System.currentTimeMillis() + 45_000;
        synchronized (lines) {
            // Scans from mark onwards; when it reaches the end of the list it waits for more
            // lines.
            for (int i = mark; ; i++) {
                while (i >= lines.size()) {
                    long left = deadline - System.currentTimeMillis();
                    // Fails after 45 seconds with every line since the mark, so the failure
                    // message shows what did arrive.
                    if (left <= 0) {
                        fail("No console line matched " + regex + " in:\n" + String.join("\n", lines.subList(mark, lines.size())));
                    }
                    try {
                        // wait gives up the lock, so the reader thread can add lines meanwhile.
                        lines.wait(left);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                Matcher matcher = pattern.matcher(lines.get(i));
                // A line already returned is skipped, so awaiting the same pattern twice needs two
                // separate lines.
                if (!matched.get(i) && matcher.find()) {
                    matched.set(i);
                    return new Found(i, matcher);
                }
            }
        }
    }

    /** The console lines since the last line sent, up to and with the next one that matches. */
    String until(String regex) {
        Found found = find(regex);
        synchronized (lines) {
            // Includes lines that earlier searches matched, not only new ones.
            return String.join("\n", lines.subList(mark, found.index + 1));
        }
    }

    /** Everything the console printed so far. */
    String all() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }

    /** Sends a console line and returns what was printed until the next line matching the regex. */
    String run(String line, String regex) {
        send(line);
        return until(regex);
    }

    int stop() throws InterruptedException {
        send("stop");
        // Waits up to 60 seconds for a clean exit before killing the process.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        // Returns the exit code; the tests expect 0 after a clean stop.
        return process.waitFor();
    }

    @Override
    public void close() throws InterruptedException {
        // A server already stopped by a test isn't sent stop a second time.
        if (process.isAlive()) {
            stop();
        }
    }
}
