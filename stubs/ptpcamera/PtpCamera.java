package ptpcamera;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Stand-in for a digital camera in PTP mode on USB (a "still image" class device, ISO 15740 over USB bulk transfers),
 * serving the files of a folder: the folder's subfolders are its associations, its files the objects of one storage.
 * It answers GetDeviceInfo, OpenSession, CloseSession, GetStorageIDs, GetStorageInfo, GetObjectHandles,
 * GetObjectInfo, GetObject, GetThumb (a JPEG 160 pixels wide made from a JPEG photo) and DeleteObject (the file is
 * deleted); any other operation gets OperationNotSupported.
 *
 * The host side of USB calls {@link #write} for what it sends on the bulk OUT endpoint and {@link #read} for the bulk
 * IN endpoint. Reads keep USB's transfer boundaries: each container the camera sends is one transfer (followed by a
 * zero-length packet when its length is a multiple of the endpoint's 512-byte packets), and a read returns at most
 * the rest of the current transfer.
 */
public class PtpCamera {
    public static final int MAX_PACKET = 512;
    private static final int STORAGE = 0x00010001;
    private static final short[] OPERATIONS = {0x1001, 0x1002, 0x1003, 0x1004, 0x1005, 0x1007, 0x1008, 0x1009, 0x100A, 0x100B};

    private final File root;
    private final List<File> objects = new ArrayList<>();
    private final ArrayDeque<byte[]> transfers = new ArrayDeque<>();
    private byte[] current;
    private int currentAt;
    private ByteArrayOutputStream received = new ByteArrayOutputStream();
    private boolean session;
    /** The operations the host sent, in order (their names where known, else hex codes). */
    public final List<String> operations = new ArrayList<>();

    public PtpCamera(File folder) {
        root = folder;
    }

    /** The host's bulk OUT transfer: a command (or the data of one) the camera handles when it is complete. */
    public synchronized int write(byte[] data, int offset, int length) {
        received.write(data, offset, length);
        byte[] all = received.toByteArray();
        while (all.length >= 12) {
            ByteBuffer in = ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
            int size = in.getInt(0);
            if (size < 12 || all.length < size) break;
            if (in.getShort(4) == 1) command(in, size);
            byte[] rest = new byte[all.length - size];
            System.arraycopy(all, size, rest, 0, rest.length);
            all = rest;
        }
        received = new ByteArrayOutputStream();
        received.write(all, 0, all.length);
        notifyAll();
        return length;
    }

    /** The host's bulk IN transfer: up to [length] bytes of the current transfer, -1 when none came within [timeout] ms. */
    public synchronized int read(byte[] buffer, int offset, int length, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (current == null && transfers.isEmpty()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return -1;
            try { wait(left); } catch (InterruptedException e) { return -1; }
        }
        if (current == null) { current = transfers.poll(); currentAt = 0; }
        int n = Math.min(length, current.length - currentAt);
        System.arraycopy(current, currentAt, buffer, offset, n);
        currentAt += n;
        if (currentAt == current.length) current = null;
        return n;
    }

    private void command(ByteBuffer in, int size) {
        int code = in.getShort(6) & 0xffff, transaction = in.getInt(8);
        int[] p = new int[5];
        for (int i = 0; i < (size - 12) / 4 && i < 5; i++) p[i] = in.getInt(12 + 4 * i);
        operations.add(name(code));
        try {
            switch (code) {
                case 0x1001: data(code, transaction, deviceInfo()); ok(transaction); break;
                case 0x1002:
                    if (session) { respond(0x201E, transaction); break; }
                    session = true; scan(); ok(transaction); break;
                case 0x1003: session = false; ok(transaction); break;
                case 0x1004: data(code, transaction, new Out().ints(new int[]{STORAGE}).bytes()); ok(transaction); break;
                case 0x1005: data(code, transaction, storageInfo()); ok(transaction); break;
                case 0x1007: data(code, transaction, new Out().ints(handles(p[0], p[2])).bytes()); ok(transaction); break;
                case 0x1008: { File f = object(p[0]); if (f == null) { respond(0x2009, transaction); break; }
                    data(code, transaction, objectInfo(f)); ok(transaction); break; }
                case 0x1009: { File f = object(p[0]); if (f == null || f.isDirectory()) { respond(0x2009, transaction); break; }
                    data(code, transaction, Files.readAllBytes(f.toPath())); ok(transaction); break; }
                case 0x100A: { File f = object(p[0]); byte[] thumb = f == null ? null : thumb(f);
                    if (thumb == null) { respond(0x2010, transaction); break; }
                    data(code, transaction, thumb); ok(transaction); break; }
                case 0x100B: { File f = object(p[0]); if (f == null || f.isDirectory()) { respond(0x2009, transaction); break; }
                    respond(f.delete() ? 0x2001 : 0x2012, transaction); break; }
                default: respond(0x2005, transaction);
            }
        } catch (IOException e) {
            respond(0x2002, transaction);
        }
    }

    private static String name(int code) {
        String[] names = {"GetDeviceInfo", "OpenSession", "CloseSession", "GetStorageIDs", "GetStorageInfo", "GetNumObjects",
            "GetObjectHandles", "GetObjectInfo", "GetObject", "GetThumb", "DeleteObject"};
        return code >= 0x1001 && code <= 0x100B ? names[code - 0x1001] : String.format("0x%04X", code);
    }

    /** Objects: every file and folder under the root, handles 1.. in a fixed order. */
    private void scan() {
        objects.clear();
        walk(root);
    }

    private void walk(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return;
        java.util.Arrays.sort(children);
        for (File child : children) {
            objects.add(child);
            if (child.isDirectory()) walk(child);
        }
    }

    private File object(int handle) {
        return handle >= 1 && handle <= objects.size() && objects.get(handle - 1).exists() ? objects.get(handle - 1) : null;
    }

    private int handle(File f) {
        return objects.indexOf(f) + 1;
    }

    /** Handles in the storage: all for parent 0, the root's children for 0xFFFFFFFF, else the folder's children. */
    private int[] handles(int storage, int parent) {
        List<Integer> found = new ArrayList<>();
        for (File f : objects) {
            if (!f.exists()) continue;
            boolean inRoot = f.getParentFile().equals(root);
            if (parent == 0 || (parent == 0xFFFFFFFF && inRoot) || (!inRoot && f.getParentFile().equals(object(parent))))
                found.add(handle(f));
        }
        return found.stream().mapToInt(Integer::intValue).toArray();
    }

    private byte[] deviceInfo() {
        Out out = new Out().u16(100).u32(0).u16(0).str("").u16(0);
        out.u32(OPERATIONS.length);
        for (short op : OPERATIONS) out.u16(op);
        out.u32(0).u32(0).u32(0);
        out.u32(2).u16(0x3801).u16(0x3000);
        return out.str("PhotoSync").str("PTP Camera").str("1.0").str("0001").bytes();
    }

    private byte[] storageInfo() {
        long free = root.getUsableSpace();
        return new Out().u16(4).u16(2).u16(0).u64(root.getTotalSpace()).u64(free).u32(0xFFFFFFFF)
            .str("Memory card").str("CARD").bytes();
    }

    private byte[] objectInfo(File f) throws IOException {
        boolean folder = f.isDirectory();
        int format = folder ? 0x3001 : isJpeg(f) ? 0x3801 : 0x3000;
        byte[] thumb = folder ? null : thumb(f);
        String time = new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date(f.lastModified()));
        int parent = f.getParentFile().equals(root) ? 0 : handle(f.getParentFile());
        return new Out().u32(STORAGE).u16(format).u16(0).u32(folder ? 0 : (int) f.length())
            .u16(thumb == null ? 0 : 0x3801).u32(thumb == null ? 0 : thumb.length).u32(thumb == null ? 0 : 160).u32(thumb == null ? 0 : 120)
            .u32(0).u32(0).u32(0).u32(parent).u16(folder ? 1 : 0).u32(0).u32(0)
            .str(f.getName()).str(time).str(time).str("").bytes();
    }

    private static boolean isJpeg(File f) {
        String n = f.getName().toLowerCase();
        return n.endsWith(".jpg") || n.endsWith(".jpeg");
    }

    /** A JPEG 160 pixels wide of a JPEG photo (null for other files). */
    private static byte[] thumb(File f) throws IOException {
        if (!isJpeg(f)) return null;
        BufferedImage photo = ImageIO.read(f);
        if (photo == null) return null;
        int height = Math.max(1, photo.getHeight() * 160 / photo.getWidth());
        BufferedImage small = new BufferedImage(160, height, BufferedImage.TYPE_INT_RGB);
        small.getGraphics().drawImage(photo.getScaledInstance(160, height, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", bytes);
        return bytes.toByteArray();
    }

    private void data(int code, int transaction, byte[] payload) {
        send(container(2, code, transaction, payload));
    }

    private void ok(int transaction) {
        respond(0x2001, transaction);
    }

    private void respond(int code, int transaction) {
        send(container(3, code, transaction, new byte[0]));
    }

    private void send(byte[] container) {
        transfers.add(container);
        if (container.length % MAX_PACKET == 0) transfers.add(new byte[0]);
    }

    private static byte[] container(int type, int code, int transaction, byte[] payload) {
        ByteBuffer out = ByteBuffer.allocate(12 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(12 + payload.length).putShort((short) type).putShort((short) code).putInt(transaction).put(payload);
        return out.array();
    }

    /** PTP's little-endian datasets: integers, arrays of 32-bit integers, strings (count, UCS-2, terminating 0). */
    private static class Out {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Out u16(int v) { bytes.write(v); bytes.write(v >> 8); return this; }
        Out u32(int v) { u16(v & 0xffff); return u16(v >>> 16); }
        Out u64(long v) { u32((int) v); return u32((int) (v >>> 32)); }
        Out ints(int[] values) { u32(values.length); for (int v : values) u32(v); return this; }
        Out str(String s) {
            if (s.isEmpty()) { bytes.write(0); return this; }
            bytes.write(s.length() + 1);
            byte[] chars = s.getBytes(StandardCharsets.UTF_16LE);
            bytes.write(chars, 0, chars.length);
            return u16(0);
        }
        byte[] bytes() { return bytes.toByteArray(); }
    }
}
