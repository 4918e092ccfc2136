package ptpcamera;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a camera on Wi-Fi in PTP/IP mode (ISO 15740 over TCP, as libgphoto2's "PTP/IP Camera" talks it), in
 * front of a {@link PtpCamera}: it listens on a loopback port for the host's command connection (Init Command
 * Request/Ack) and its event connection to the same port (Init Event Request/Ack; no events are sent, Probe Requests
 * are answered); libgphoto2 takes the event port from a second colon, "ptpip:127.0.0.1:PORT:PORT" (else 15740). Each
 * Operation Request becomes a USB command container written to the camera, and the camera's containers become PTP/IP
 * packets: its data as Start Data, Data and End Data packets, its response as an Operation Response. Data the host
 * sends for an operation (Start Data, Data, End Data) goes to the camera as a USB data container after the command.
 */
public class PtpIpCamera {
    private static final int INIT_COMMAND_REQUEST = 1, INIT_COMMAND_ACK = 2, INIT_EVENT_REQUEST = 3, INIT_EVENT_ACK = 4,
        OPERATION_REQUEST = 6, OPERATION_RESPONSE = 7, START_DATA = 9, DATA = 10, END_DATA = 12, PROBE_REQUEST = 13,
        PROBE_RESPONSE = 14;
    /** Payload bytes per Data/End Data packet the camera sends. */
    private static final int DATA_CHUNK = 65536;
    private static final byte[] GUID = "PhotoSyncPtpIp01".getBytes(StandardCharsets.US_ASCII);

    private final PtpCamera camera;
    private final List<Socket> sockets = new ArrayList<>();
    private ServerSocket server;
    private int connections;

    public PtpIpCamera(PtpCamera camera) {
        this.camera = camera;
    }

    /** Listens on an ephemeral loopback port (returned); the host connects there for commands and for events. */
    public int start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    synchronized (sockets) { sockets.add(socket); }
                    Thread t = new Thread(() -> serve(socket), "ptpip-connection");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "ptpip-accept");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    public void close() {
        try { if (server != null) server.close(); } catch (IOException ignored) { }
        synchronized (sockets) {
            for (Socket s : sockets) try { s.close(); } catch (IOException ignored) { }
            sockets.clear();
        }
    }

    /** A connection: its first packet says whether it carries commands or events. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            ByteBuffer first = packet(in);
            int type = first.getInt(4);
            if (type == INIT_COMMAND_REQUEST) {
                int number;
                synchronized (this) { number = ++connections; }
                byte[] name = "PTP Camera\0".getBytes(StandardCharsets.UTF_16LE);
                out.write(header(8 + 4 + 16 + name.length + 4, INIT_COMMAND_ACK).putInt(number).put(GUID).put(name)
                    .putInt(0x00010000).array());
                commands(in, out);
            } else if (type == INIT_EVENT_REQUEST) {
                out.write(header(8, INIT_EVENT_ACK).array());
                while (true) {
                    if (packet(in).getInt(4) == PROBE_REQUEST) out.write(header(8, PROBE_RESPONSE).array());
                }
            }
        } catch (IOException ignored) {
            // the host closed the connection (or close() did)
        }
    }

    private void commands(DataInputStream in, OutputStream out) throws IOException {
        byte[] pending = null;
        int pendingCode = 0, pendingTransaction = 0;
        ByteArrayOutputStream hostData = new ByteArrayOutputStream();
        while (true) {
            ByteBuffer p = packet(in);
            int length = p.limit();
            switch (p.getInt(4)) {
                case OPERATION_REQUEST: {
                    int dataPhase = p.getInt(8), code = p.getShort(12) & 0xffff, transaction = p.getInt(14);
                    int params = Math.min(5, (length - 18) / 4);
                    ByteBuffer command = ByteBuffer.allocate(12 + 4 * params).order(ByteOrder.LITTLE_ENDIAN);
                    command.putInt(12 + 4 * params).putShort((short) 1).putShort((short) code).putInt(transaction);
                    for (int i = 0; i < params; i++) command.putInt(p.getInt(18 + 4 * i));
                    if (dataPhase == 2) { // the host's data follows: the camera gets the command with it
                        pending = command.array(); pendingCode = code; pendingTransaction = transaction;
                        break;
                    }
                    camera.write(command.array(), 0, command.limit());
                    relay(out);
                    break;
                }
                case START_DATA: hostData.reset(); break;
                case DATA: hostData.write(p.array(), 12, length - 12); break;
                case END_DATA: {
                    hostData.write(p.array(), 12, length - 12);
                    byte[] payload = hostData.toByteArray();
                    ByteBuffer data = ByteBuffer.allocate(12 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
                    data.putInt(12 + payload.length).putShort((short) 2).putShort((short) pendingCode)
                        .putInt(p.getInt(8)).put(payload);
                    if (pending != null) camera.write(pending, 0, pending.length);
                    camera.write(data.array(), 0, data.limit());
                    if (pending != null && pendingTransaction == p.getInt(8)) relay(out);
                    pending = null;
                    break;
                }
                case PROBE_REQUEST: out.write(header(8, PROBE_RESPONSE).array()); break;
                default: break;
            }
        }
    }

    /** The camera's containers up to its response, as PTP/IP packets. */
    private void relay(OutputStream out) throws IOException {
        byte[] buffer = new byte[DATA_CHUNK];
        ByteArrayOutputStream container = new ByteArrayOutputStream();
        int size = -1;
        while (true) {
            int n = camera.read(buffer, 0, buffer.length, 60000);
            if (n < 0) throw new IOException("the camera did not answer");
            if (n == 0) continue; // USB's zero-length packet
            container.write(buffer, 0, n);
            if (size < 0 && container.size() >= 4)
                size = ByteBuffer.wrap(container.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
            if (size < 0 || container.size() < size) continue;
            ByteBuffer c = ByteBuffer.wrap(container.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            container.reset();
            size = -1;
            int length = c.getInt(0), type = c.getShort(4), code = c.getShort(6) & 0xffff, transaction = c.getInt(8);
            if (type == 2) {
                out.write(header(20, START_DATA).putInt(transaction).putLong(length - 12).array());
                int at = 12;
                do {
                    int chunk = Math.min(DATA_CHUNK, length - at);
                    boolean last = at + chunk == length;
                    out.write(header(12 + chunk, last ? END_DATA : DATA).putInt(transaction).put(c.array(), at, chunk)
                        .array());
                    at += chunk;
                } while (at < length);
            } else if (type == 3) {
                out.write(header(14 + length - 12, OPERATION_RESPONSE).putShort((short) code).putInt(transaction)
                    .put(c.array(), 12, length - 12).array());
                out.flush();
                return;
            }
        }
    }

    private static ByteBuffer header(int length, int type) {
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).putInt(length).putInt(type);
    }

    /** One whole packet (its length and type included). */
    private static ByteBuffer packet(DataInputStream in) throws IOException {
        byte[] head = new byte[4];
        in.readFully(head);
        int length = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (length < 8) throw new EOFException("bad packet length " + length);
        byte[] all = new byte[length];
        System.arraycopy(head, 0, all, 0, 4);
        in.readFully(all, 4, length - 4);
        return ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
    }
}
