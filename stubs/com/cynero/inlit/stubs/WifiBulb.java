/*
 * Stand-in for a Wi-Fi bulb, which this machine lacks. It plays the device end of
 * BulbIntentService's transport: it listens on this machine's loopback port (8080 unless told
 * otherwise), reads 8-byte frames from each connection, prints each frame it receives (hex) to
 * stdout, keeps the last written frame as its state and answers a read frame (byte 6 == 3) with
 * that state. Plain Java, no Android classes, so it also runs as a program:
 *   mvn -B test-compile && java -cp target/test-classes com.cynero.inlit.stubs.WifiBulb [port]
 */
package com.cynero.inlit.stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class WifiBulb implements AutoCloseable {
    public static final int PORT = 8080;
    public static final int FRAME = 8;
    public static final byte READ = 3;

    private final ServerSocket server = new ServerSocket();
    private final List<byte[]> frames = new ArrayList<>();
    private final List<Socket> clients = new ArrayList<>();
    private byte[] state = {'s', 0, 0, 0, 0, 0, 0, 'e'};

    public WifiBulb() throws IOException {
        this(PORT);
    }

    /** Listens on 127.0.0.1:port at once; connections are served on daemon threads. */
    public WifiBulb(int port) throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(this::accept, "WifiBulb:" + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                synchronized (this) { clients.add(client); }
                Thread t = new Thread(() -> serve(client), "WifiBulb client");
                t.setDaemon(true);
                t.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] frame = new byte[FRAME];
                in.readFully(frame);
                System.out.println("WifiBulb received " + hex(frame));
                byte[] reply = null;
                synchronized (this) {
                    frames.add(frame);
                    if (frame[6] == READ) reply = state.clone();
                    else state = frame.clone();
                    notifyAll();
                }
                if (reply != null) {
                    s.getOutputStream().write(reply);
                    s.getOutputStream().flush();
                }
            }
        } catch (EOFException done) {
            // the app closed the connection
        } catch (IOException e) {
            if (!server.isClosed()) System.out.println("WifiBulb connection: " + e);
        }
    }

    /** Every frame received so far, oldest first. */
    public synchronized List<byte[]> frames() {
        return new ArrayList<>(frames);
    }

    /** Waits at most timeoutMs for at least count frames; returns the frames received by then. */
    public synchronized List<byte[]> awaitFrames(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (long left = timeoutMs; frames.size() < count && left > 0; left = end - System.currentTimeMillis())
            wait(left);
        return frames();
    }

    public static String hex(byte[] frame) {
        StringBuilder sb = new StringBuilder();
        for (byte b : frame) sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02x", b & 0xFF));
        return sb.toString();
    }

    @Override
    public void close() throws IOException {
        server.close();
        synchronized (this) {
            for (Socket c : clients) c.close();
        }
    }

    /** Runs until killed: {@code java -cp target/test-classes com.cynero.inlit.stubs.WifiBulb [port]}. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        WifiBulb bulb = new WifiBulb(port);
        System.out.println("WifiBulb listening on 127.0.0.1:" + port + " (Ctrl-C stops it)");
        synchronized (bulb) {
            while (true) bulb.wait();
        }
    }
}
