package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Stand-in PLC (a device, not rebuilt): a plain UDP server on a loopback port that answers the
 * frames org.jalrevia.android.EpsnetClient sends, worked out from that client's code.
 * - CU2 packets: a 6-byte header (number, slave, reserve, length of what follows) and SD2 frames
 *   (0x68 L L 0x68, DA SA FC ..., byte-sum FCS, 0x16): read (0x4c) and the bit (0x43 0x10) and
 *   block (0x43 0x0c) writes. Memory is bytes per register and address; REAL is a 4-byte float.
 * - CU3 packets: bytes 0-7 a magic, 64-71 the token, 72-73 the packet's length, 79 the service,
 *   82 on the body, a CRC16 at the end: the protocol check, the authorisation (SHA-1 of the
 *   password at 83), reads and writes of 32-bit words by address. A wrong password or token gets
 *   a reply whose first byte is 0, the refusal the client tests for.
 * Addresses above 0xFFFF are CU3 words, the others CU2 bytes. A frame with a bad length,
 * checksum or CRC gets no answer. The register map comes from an export.pub text.
 */
public class PlcStandIn extends Thread {

    private static class Var { int reg; long addr; int bit; String type; }

    private final DatagramSocket socket;
    private final byte[] hash;
    private final HashMap<String, Var> vars = new HashMap<>();
    private final HashMap<Long, Integer> bytes = new HashMap<>();
    private final HashMap<Long, Integer> words = new HashMap<>();
    private byte[] token;

    /** Listens on 127.0.0.1:port (0 takes a free one), accepting the given CU3 password. */
    public PlcStandIn(int port, String password, String exportPub) throws Exception {
        hash = MessageDigest.getInstance("SHA-1").digest(password.getBytes("ISO-8859-1"));
        for (String line : exportPub.split("\n")) {
            String[] p = line.trim().split(" +");
            if (p.length < 5) continue;
            Var v = new Var();
            v.reg = p[1].contains("S") ? 2 : p[1].contains("R") ? 3 : p[1].contains("Y") ? 1 : 0;
            v.addr = Long.decode(p[3]);
            boolean bit = p[4].startsWith(".");
            v.bit = bit ? Integer.parseInt(p[4].substring(1)) : 0;
            v.type = p[bit ? 5 : 4].toUpperCase();
            vars.put(p[0], v);
        }
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        setDaemon(true);
        start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void close() {
        socket.close();
    }

    /** Sets a variable of the export as the PLC program would. */
    public synchronized void set(String item, float value) {
        Var v = vars.get(item);
        long k = (long) v.reg << 32 | v.addr;
        int b = bytes.getOrDefault(k, 0);
        if (v.addr > 0xFFFF) words.put(v.addr, v.type.equals("BOOL") ? (value != 0 ? 1 << v.bit : 0) : (int) value);
        else if (v.type.equals("REAL")) for (int i = 0, f = Float.floatToIntBits(value); i < 4; i++) bytes.put(k + i, f >> 8 * i & 0xff);
        else if (v.type.equals("BOOL")) bytes.put(k, value != 0 ? b | 1 << v.bit : b & ~(1 << v.bit));
        else bytes.put(k, (int) value & 0xff);
    }

    public synchronized float get(String item) {
        Var v = vars.get(item);
        long k = (long) v.reg << 32 | v.addr;
        if (v.addr > 0xFFFF) {
            int w = words.getOrDefault(v.addr, 0);
            return v.type.equals("BOOL") ? w >> v.bit & 1 : w;
        }
        if (v.type.equals("REAL")) {
            int f = 0;
            for (int i = 3; i >= 0; i--) f = f << 8 | bytes.getOrDefault(k + i, 0);
            return Float.intBitsToFloat(f);
        }
        int b = bytes.getOrDefault(k, 0);
        return v.type.equals("BOOL") ? b >> v.bit & 1 : b;
    }

    @Override
    public void run() {
        byte[] q = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(q, q.length);
                socket.receive(p);
                int n = p.getLength();
                byte[] a;
                synchronized (this) {
                    a = n >= 74 && ((q[72] & 0xff) << 8 | q[73] & 0xff) == n ? cu3(q, n) : cu2(q, n);
                }
                if (a != null) socket.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private byte[] cu2(byte[] q, int n) {
        if (n < 6 || (q[4] & 0xff | (q[5] & 0xff) << 8) != n - 6) return null;
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(q, 0, 6);
        for (int i = 6; i < n; ) {
            int l = q[i + 1] & 0xff, fcs = 0;
            if (i + l + 6 > n || q[i] != 0x68 || q[i + 2] != q[i + 1] || q[i + 3] != 0x68 || q[i + l + 5] != 0x16) return null;
            for (int j = i + 4; j < i + 4 + l; j++) fcs += q[j] & 0xff;
            if ((fcs & 0xff) != (q[i + l + 4] & 0xff)) return null;
            ByteArrayOutputStream d = new ByteArrayOutputStream();
            long k = (long) q[i + 8] << 32 | (q[i + 9] & 0xff) | (q[i + 10] & 0xff) << 8;
            if (q[i + 6] == 0x4c) {
                for (int j = i + 8; j < i + 4 + l; j += 4) {
                    long a = (long) q[j] << 32 | (q[j + 1] & 0xff) | (q[j + 2] & 0xff) << 8;
                    for (int m = 0; m < (q[j + 3] & 0xff); m++) d.write(bytes.getOrDefault(a + m, 0));
                }
            } else if (q[i + 6] == 0x43 && q[i + 7] == 0x10) {
                int b = bytes.getOrDefault(k, 0), bit = 1 << (q[i + 11] & 0x7f);
                bytes.put(k, (q[i + 11] & 0x80) != 0 ? b | bit : b & ~bit);
            } else if (q[i + 6] == 0x43 && q[i + 7] == 0x0c) {
                for (int m = 0; m < (q[i + 11] & 0xff); m++) bytes.put(k + m, q[i + 12 + m] & 0xff);
            } else return null;
            byte[] data = d.toByteArray();
            r.write(new byte[]{0x68, (byte) (data.length + 3), (byte) (data.length + 3), 0x68, q[i + 5], q[i + 4], q[i + 6]}, 0, 7);
            r.write(data, 0, data.length);
            fcs = (q[i + 5] & 0xff) + (q[i + 4] & 0xff) + q[i + 6];
            for (byte b : data) fcs += b & 0xff;
            r.write(fcs);
            r.write(0x16);
            i += l + 6;
        }
        byte[] a = r.toByteArray();
        a[4] = (byte) (a.length - 6);
        a[5] = (byte) (a.length - 6 >> 8);
        return a;
    }

    private byte[] cu3(byte[] q, int n) {
        if (!Arrays.equals(crc16(q, n - 2), Arrays.copyOfRange(q, n - 2, n))) return null;
        byte[] body;
        if (q[79] == 0x40 && q[80] == 6 && q[81] == 1) {
            if (!Arrays.equals(hash, Arrays.copyOfRange(q, 83, 103))) return new byte[85];
            token = new byte[8];
            new SecureRandom().nextBytes(token);
            body = token;
        } else if (q[79] == 0x40) {
            body = new byte[]{0};
        } else if (token == null || !Arrays.equals(token, Arrays.copyOfRange(q, 64, 72))) {
            return new byte[85];
        } else if (q[79] == 1) {
            body = new byte[1 + 4 * (q[82] & 0xff)];
            body[0] = q[82];
            for (int i = 1; i < body.length; i += 4) {
                int w = words.getOrDefault(word(q, 82 + i), 0);
                for (int m = 0; m < 4; m++) body[i + m] = (byte) (w >> 24 - 8 * m);
            }
        } else if (q[79] == 2) {
            words.put(word(q, 83), q[90] & 0xff);
            body = new byte[]{1};
        } else return null;
        byte[] r = new byte[84 + body.length];
        System.arraycopy(q, 0, r, 0, 8);
        System.arraycopy(q, 74, r, 74, 8);
        r[72] = (byte) (r.length >> 8);
        r[73] = (byte) r.length;
        System.arraycopy(body, 0, r, 82, body.length);
        System.arraycopy(crc16(r, r.length - 2), 0, r, r.length - 2, 2);
        return r;
    }

    private static long word(byte[] q, int i) {
        return (q[i] & 0xffL) << 24 | (q[i + 1] & 0xff) << 16 | (q[i + 2] & 0xff) << 8 | q[i + 3] & 0xff;
    }

    private static byte[] crc16(byte[] b, int n) {
        int crc = 1;
        for (int i = 0; i < n; i++)
            for (int k = 0, p = b[i]; k < 8; k++, p >>= 1)
                crc = ((crc >> 15) * 0x1083 ^ (crc << 1 | p & 1)) & 0xffff;
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }
}
