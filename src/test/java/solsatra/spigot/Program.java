/*
 * Runs a stub program as a child "java -cp <stubs>" process in a given directory and lets a test
 * talk to it. Its stdout and stderr are merged and appended line by line to a shared buffer on a
 * daemon thread. type writes a line to the child's stdin. await polls the buffer from a read
 * cursor and moves the cursor past the matched line, so successive waits must match output in the
 * order it was printed. console writes config.yml first, starts server.Console with the built
 * plug-in jar and returns once "Done." appears.
 */
package solsatra.spigot;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

/** A program of stubs/, started as the README starts it, that a test types lines to and reads. */
class Program implements AutoCloseable {
    /**
     * The classpath of the stubs is wherever PlaceholderExpansion was loaded from.
     */
    private static final String STUBS = PlaceholderExpansion.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    private final Process process;
    private final PrintWriter in;
    /**
     * StringBuffer because the reader thread appends while the test thread searches.
     */
    private final StringBuffer out = new StringBuffer();
    /**
     * Offset into out where the next await starts searching; only the test thread uses it.
     */
    private int read;

    Program(File dir, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of("java", "-cp", STUBS));
        command.addAll(List.of(args));
        process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        in = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8), true);
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(),
                StandardCharsets.UTF_8)).lines().forEach(line -> out.append(line).append('\n')));
        reader.setDaemon(true);
        reader.start();
    }

    /** The stand-in server with the plug-in jar, its config.yml first set to the given text. */
    static Program console(File dir, String config, String... jvmOptions) throws Exception {
        File folder = new File(dir, "plugins/VoiceLink");
        folder.mkdirs();
        Files.writeString(new File(folder, "config.yml").toPath(), config);
        List<String> args = new ArrayList<>(List.of(jvmOptions));
        // JVM options must precede the main class to count as options; the jar path is resolved
        // against the test's working directory, not dir.
        args.addAll(List.of("server.Console", new File("target/VoiceLink.jar").getAbsolutePath()));
        Program console = new Program(dir, args.toArray(new String[0]));
        console.await("Done.");
        return console;
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    void type(String line) {
        in.println(line);
    }

    /** Waits for text in what was printed since the last line waited for; returns its line. */
    String await(String text) throws InterruptedException {
        // Gives up after 90 s, checking every 20 ms.
        for (long end = System.currentTimeMillis() + 90000; ; Thread.sleep(20)) {
            int at = out.indexOf(text, read);
            if (at >= 0) {
                // For example, with out "a\nxby\n", read 0 and text "b": at is 3, read becomes 6,
                // and the line "xby" is returned.
                read = out.indexOf("\n", at) + 1;
                return out.substring(out.lastIndexOf("\n", at) + 1, read - 1);
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("\"" + text + "\" not printed; printed after the last wait:\n" + out.substring(read));
            }
        }
    }

    String printed() {
        return out.toString();
    }

    /** Closes stdin, which the stand-ins take as stop, and checks that the program then exits. */
    @Override
    public void close() throws InterruptedException {
        in.close();
        // The process is destroyed whether or not it exited, so it cannot outlive the test, and
        // only then is the exit asserted.
        boolean exited = process.waitFor(10, TimeUnit.SECONDS);
        process.destroyForcibly();
        assertTrue(exited, "still running 10 s after stop:\n" + out.substring(read));
    }

    String papi(String text) throws InterruptedException {
        // The "=> " prefix marks the line await looks for; the placeholders are always resolved
        // for Steve.
        type("papi Steve => " + text);
        return await("=> ");
    }
}
