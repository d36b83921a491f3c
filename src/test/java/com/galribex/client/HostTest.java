package com.galribex.client;

import host.FaceTracker;
import host.HostExample;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** Starts the host example once a test class, in a run directory that holds the example's PNG parts. */
abstract class HostTest {
    @TempDir
    static Path runDir;
    static HostExample host;

    @BeforeAll
    static void startHost() throws Exception {
        copyExampleParts(runDir.resolve("expressions"));
        host = new HostExample(runDir);
    }

    static void copyExampleParts(Path target) throws Exception {
        Path source = Path.of("example", "expressions");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                Path copy = target.resolve(source.relativize(file).toString());
                Files.createDirectories(copy.getParent());
                Files.copy(file, copy);
            }
        }
    }

    /** Sends the frames, then waits until the receiver has taken a valid one of them. */
    static void track(String... frames) throws Exception {
        long sent = System.currentTimeMillis();
        FaceTracker.send(List.of(frames), FaceTracker.DEFAULT_PORT);
        for (int i = 0; i < 100 && (ClientExpressionSync.snapshot(null, true) == null
                || ClientExpressionSync.snapshot(null, true).timeMillis() < sent); i++) {
            Thread.sleep(20L);
        }
    }

    /** What the host prints while the line runs. */
    static String printed(String line) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            host.run(line);
        } finally {
            System.setOut(original);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
