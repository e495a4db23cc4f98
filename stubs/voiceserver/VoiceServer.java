/*
 * Stand-in for the voice server, which can't be had here. On loopback only, it listens on the UDP
 * ports given on its command line, one per device. A ping (first byte 0) gets a pong, the single
 * byte 0. Voice of type 2 or 3 that arrives on port P goes to every other device that has pinged,
 * with P inserted after the first byte as two big-endian bytes; an end of talk (first byte 9)
 * goes to them as the single byte 9. Nothing else is answered.
 *
 * Run: java stubs/voiceserver/VoiceServer.java 5001 5002
 */
package voiceserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VoiceServer {

    private final Map<Integer, DatagramSocket> sockets = new ConcurrentHashMap<>();
    /** Each device's address, by its port, once it has pinged. */
    private final Map<Integer, SocketAddress> devices = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        VoiceServer server = new VoiceServer();
        for (String arg : args) {
            int port = Integer.parseInt(arg);
            server.sockets.put(port, new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));
        }
        for (Map.Entry<Integer, DatagramSocket> entry : server.sockets.entrySet()) {
            new Thread(() -> server.serve(entry.getKey(), entry.getValue()), "port " + entry.getKey()).start();
        }
        System.out.println("Voice server stand-in on 127.0.0.1, ports " + server.sockets.keySet());
    }

    private void serve(int port, DatagramSocket socket) {
        byte[] buf = new byte[2048];
        while (true) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                byte[] data = Arrays.copyOf(in.getData(), in.getLength());
                if (data.length == 0) {
                    continue;
                }
                if (data[0] == 0) {
                    devices.put(port, in.getSocketAddress());
                    socket.send(new DatagramPacket(new byte[] {0}, 1, in.getSocketAddress()));
                } else if (data[0] == 2 || data[0] == 3) {
                    byte[] out = new byte[data.length + 2];
                    out[0] = data[0];
                    out[1] = (byte) (port >> 8);
                    out[2] = (byte) port;
                    System.arraycopy(data, 1, out, 3, data.length - 1);
                    relay(port, out);
                } else if (data[0] == 9) {
                    relay(port, new byte[] {9});
                }
            } catch (IOException e) {
                System.err.println("Port " + port + ": " + e);
            }
        }
    }

    private void relay(int fromPort, byte[] out) throws IOException {
        for (Map.Entry<Integer, SocketAddress> device : devices.entrySet()) {
            if (device.getKey() != fromPort) {
                sockets.get(device.getKey()).send(new DatagramPacket(out, out.length, device.getValue()));
            }
        }
    }
}
