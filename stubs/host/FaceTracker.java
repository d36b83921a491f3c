// Stand-in for the face tracker (a device): sends each line of a file, or of its input, as one UDP
// datagram to the mod's receiver on this machine, a frame interval apart.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class FaceTracker {
    public static final int DEFAULT_PORT = 39540;
    private static final long FRAME_INTERVAL_MILLIS = 40L;

    private FaceTracker() {
    }

    /** Arguments: [frames file, or - for standard input] [port]. */
    public static void main(String[] args) throws IOException, InterruptedException {
        List<String> lines = args.length == 0 || args[0].equals("-")
                ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().toList()
                : Files.readAllLines(Path.of(args[0]));
        send(lines, args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
    }

    public static void send(List<String> lines, int port) throws IOException, InterruptedException {
        try (DatagramSocket socket = new DatagramSocket()) {
            for (String line : lines) {
                if (line.isBlank()) {
                    continue;
                }
                byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
                System.out.println("[tracker] sent " + bytes.length + " bytes");
                Thread.sleep(FRAME_INTERVAL_MILLIS);
            }
        }
    }
}
