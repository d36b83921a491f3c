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

/** Starts the host example in a run directory that holds the example's PNG parts. */
final class TestRuns {
    private TestRuns() {
    }

    static HostExample start(Path runDir) throws Exception {
        copyExampleParts(runDir.resolve("expressions"));
        return new HostExample(runDir);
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
    static String printed(HostExample host, String line) throws Exception {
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
