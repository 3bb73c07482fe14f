/*
 * Stand-in for the tracking server (not part of the app). The real server cannot be had here, so
 * this small program speaks the app's line protocol on a local port:
 *   #L#<device id>;      answered #AL#1 for a registered device id, #AL#0 otherwise
 *   #B#<point>|<point>   each point parsed and recorded, answered #AB#<number accepted>
 * A point is date;time;latitude;N/S;longitude;E/W;speed;course;altitude;satellites;battery;gsm,
 * as GpsPointConvertor writes it. Blank lines are ignored.
 *
 * Run: java stubs/TrackerServer.java <port> <registered device id>...
 */
package stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackerServer implements Closeable {

    /** One accepted point of a black-box batch. */
    public static class Point {
        public final String deviceId;
        public final long time;
        public final double latitude;
        public final double longitude;
        public final int speed;
        public final int course;
        public final int altitude;
        public final int satellites;
        public final int battery;
        public final int gsm;

        Point(String deviceId, String[] f) throws ParseException {
            SimpleDateFormat format = new SimpleDateFormat("ddMMyy;HHmmss", Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            this.deviceId = deviceId;
            this.time = format.parse(f[0] + ";" + f[1]).getTime();
            this.latitude = degrees(f[2], 2, f[3], "N", "S");
            this.longitude = degrees(f[4], 3, f[5], "E", "W");
            this.speed = Integer.parseInt(f[6]);
            this.course = Integer.parseInt(f[7]);
            this.altitude = Integer.parseInt(f[8]);
            this.satellites = Integer.parseInt(f[9]);
            this.battery = Integer.parseInt(f[10]);
            this.gsm = Integer.parseInt(f[11]);
        }

        /** Degrees and minutes (DDMM.MMMM or DDDMM.MMMM) with a hemisphere letter. */
        private static double degrees(String value, int degreeDigits, String hemisphere, String positive, String negative) {
            if (!hemisphere.equals(positive) && !hemisphere.equals(negative)) {
                throw new IllegalArgumentException("hemisphere " + hemisphere);
            }
            double result = Integer.parseInt(value.substring(0, degreeDigits))
                    + Double.parseDouble(value.substring(degreeDigits)) / 60;
            return hemisphere.equals(negative) ? -result : result;
        }
    }

    private final ServerSocket serverSocket;
    private final Set<String> registered;
    private final List<Point> points = new CopyOnWriteArrayList<>();
    private final List<Integer> batches = new CopyOnWriteArrayList<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    public TrackerServer(int port, Collection<String> registeredIds) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        registered = new HashSet<>(registeredIds);
    }

    public TrackerServer start() {
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket client = serverSocket.accept();
                    clients.add(client);
                    new Thread(() -> serve(client), "tracker-client").start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "tracker-server");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    private void serve(Socket client) {
        String deviceId = null;
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                String answer = null;
                if (line.startsWith("#L#") && line.endsWith(";")) {
                    deviceId = line.substring(3, line.length() - 1);
                    answer = registered.contains(deviceId) ? "#AL#1" : "#AL#0";
                } else if (line.startsWith("#B#")) {
                    answer = "#AB#" + accept(deviceId, line.substring(3));
                }
                if (answer != null) {
                    log(line + " -> " + answer);
                    out.write((answer + "\r\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } else if (!line.isEmpty()) {
                    log("ignored: " + line);
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private int accept(String deviceId, String batch) {
        List<Point> accepted = new ArrayList<>();
        for (String point : batch.split("\\|")) {
            String[] fields = point.split(";");
            try {
                if (fields.length != 12) {
                    throw new IllegalArgumentException(fields.length + " fields");
                }
                accepted.add(new Point(deviceId, fields));
            } catch (RuntimeException | ParseException e) {
                log("bad point " + point + ": " + e);
            }
        }
        points.addAll(accepted);
        batches.add(accepted.size());
        return accepted.size();
    }

    /** Every accepted point, in arrival order. */
    public List<Point> getPoints() {
        return new ArrayList<>(points);
    }

    /** The number of points accepted from each batch, in arrival order. */
    public List<Integer> getBatches() {
        return new ArrayList<>(batches);
    }

    private static void log(String message) {
        System.out.println("[tracker-server] " + message);
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/TrackerServer.java <port> <registered device id>...");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        new TrackerServer(port, Arrays.asList(args).subList(1, args.length)).start();
        log("listening on 127.0.0.1:" + port + ", registered " + Arrays.asList(args).subList(1, args.length));
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            // stopped
        }
    }
}
