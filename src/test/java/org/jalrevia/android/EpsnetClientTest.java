/*
 * Tests EpsnetClient's UDP exchange in two modes, chosen by the CU3key setting. client() writes
 * the variable export file, saves a selected central-unit address row with port and password, then
 * constructs the client, so each test calls it before using the client. Whole read and write round
 * trips go to a PlcStandIn that holds values by name. Byte-level checks use Peer, which records
 * each datagram the client sends and answers with scripted replies in order. tearDown closes the
 * PlcStandIn when a test made one.
 */
package org.jalrevia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.provider.IPAddressMeta;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PlcStandIn;

@RunWith(RobolectricTestRunner.class)
public class EpsnetClientTest {

    /**
     * Light and Light2 share address 0x0014 at bits 2 and 0; the write test checks that setting
     * Light2 leaves Light at 1.
     */
    private static final String EXPORT2 = "Dimmer R F 0x0010 REAL PUB_INOUT\n"
            + "Light R B 0x0014 .2 BOOL PUB_INOUT\nLight2 R B 0x0014 .0 BOOL PUB_INOUT\n";
    /**
     * These addresses need more than 16 bits, unlike those of EXPORT2.
     */
    private static final String EXPORT3 = "Dimmer R F 0x1000010 REAL PUB_INOUT\n"
            + "Light R B 0x1000020 .0 BOOL PUB_INOUT\n";

    private PlcStandIn plc;

    @After
    public void tearDown() {
        // plc stays null in the tests that talk only to a Peer.
        if (plc != null) plc.close();
    }

    /** The app's way: the export file, the selected ips row with isCu=1, the CU3key setting. */
    private static EpsnetClient client(String export, boolean cu3, int port, String password) throws IOException {
        Context app = ITPMApplication.getApplication();
        // MODE_PRIVATE replaces the file, so every call leaves exactly the export text passed in,
        // written as ISO-8859-1 bytes.
        try (OutputStream out = app.openFileOutput(app.getString(R.string.pubFile), Context.MODE_PRIVATE)) {
            out.write(export.getBytes("ISO-8859-1"));
        }
        IPAddressMeta.IPAdress a = new IPAddressMeta.IPAdress();
        a.name = "CU";
        a.ip = "127.0.0.1";
        a.port = port;
        a.isCu = true;
        a.isSelected = true;
        a.passwd = password;
        IPAddressMeta.save(ITPMApplication.getResolver(), a);
        SharedSettingsHelper.INSTANCE.saveValueBoolean("CU3key", cu3);
        return new EpsnetClient();
    }

    /** A loopback peer that keeps each packet it gets and answers it with the next reply. */
    private static class Peer extends Thread {
        /**
         * Port 0 binds a free port, which the tests pass to client() through getLocalPort(). The
         * field is set before the constructor body calls start().
         */
        final DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        /**
         * Synchronized because run() adds to the list while the test thread reads it.
         */
        final List<byte[]> got = Collections.synchronizedList(new ArrayList<byte[]>());
        final byte[][] replies;

        Peer(byte[]... replies) throws IOException {
            this.replies = replies;
            // A daemon thread still waiting for a request that never comes does not keep the JVM
            // alive.
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try {
                // One reply per request. After the last one the loop ends and the socket closes,
                // so any further request gets no answer.
                for (byte[] r : replies) {
                    DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                    socket.receive(p);
                    // The request is recorded before the reply is sent, so once the client has its
                    // answer, got already holds that request.
                    got.add(Arrays.copyOf(p.getData(), p.getLength()));
                    socket.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed
            } finally {
                socket.close();
            }
        }
    }

    /** A CU3 reply of n bytes: non-zero first byte, body from 82, non-zero last byte. */
    private static byte[] cu3Reply(int n, int... body) {
        // Example: cu3Reply(89, 1, 0, 0, 0, 7) gives 89 bytes, with r[0] = r[88] = 1 and r[82..86]
        // = 1, 0, 0, 0, 7. Any body must end before the last byte.
        byte[] r = new byte[n];
        r[0] = 1;
        r[n - 1] = 1;
        for (int i = 0; i < body.length; i++) r[82 + i] = (byte) body[i];
        return r;
    }

    @Test
    public void cu2ReadAllReturnsThePlcValues() throws Exception {
        plc = new PlcStandIn(0, "", EXPORT2);
        plc.set("Dimmer", 42.5f);
        plc.set("Light", 1);
        // "Unknown" is not in the export, so it comes back as "-1.0" instead of being left out.
        HashMap<String, String> r = client(EXPORT2, false, plc.getPort(), null)
                .ReadAll(new String[]{"Dimmer", "Light", "Light2", "Unknown"});
        assertEquals("42.5", r.get("Dimmer"));
        // A BOOL value is reported in the same float text form as a REAL, as "1.0".
        assertEquals("1.0", r.get("Light"));
        assertEquals("0.0", r.get("Light2"));
        assertEquals("-1.0", r.get("Unknown"));
    }

    @Test
    public void cu2WriteValueChangesTheRegister() throws Exception {
        plc = new PlcStandIn(0, "", EXPORT2);
        plc.set("Light", 1);
        EpsnetClient c = client(EXPORT2, false, plc.getPort(), null);
        c.WriteValue("Light2", 1);
        c.WriteValue("Dimmer", 30);
        assertEquals(1, plc.get("Light2"), 0);
        assertEquals(1, plc.get("Light"), 0);
        assertEquals(30, plc.get("Dimmer"), 0);
    }

    @Test
    public void cu2ReadsMoreThan62VariablesInFramesOfOnePacket() throws Exception {
        // 63 REAL variables, one more than 62, at decimal addresses 0, 4, …, 248.
        StringBuilder export = new StringBuilder();
        String[] items = new String[63];
        for (int i = 0; i < items.length; i++) {
            items[i] = "V" + i;
            export.append(items[i]).append(" R F ").append(4 * i).append(" REAL PUB_INOUT\n");
        }
        plc = new PlcStandIn(0, "", export.toString());
        for (int i = 0; i < items.length; i++) plc.set(items[i], i);
        HashMap<String, String> r = client(export.toString(), false, plc.getPort(), null).ReadAll(items);
        for (int i = 0; i < items.length; i++) assertEquals(i + ".0", r.get(items[i]));
    }

    @Test
    public void cu3ReadsAndWritesWithTheRightPassword() throws Exception {
        plc = new PlcStandIn(0, "secret", EXPORT3);
        plc.set("Dimmer", 55);
        plc.set("Light", 1);
        EpsnetClient c = client(EXPORT3, true, plc.getPort(), "secret");
        // The "@!HC3_" prefixed name is answered under "Light". In this mode Dimmer comes back as
        // "55", without the ".0" that CU2 reads add.
        HashMap<String, String> r = c.ReadAll(new String[]{"Dimmer", "@!HC3_Light"});
        assertEquals("55", r.get("Dimmer"));
        assertEquals("1.0", r.get("Light"));
        c.WriteValue("Dimmer", 20);
        c.WriteValue("Light", 0);
        assertEquals(20, plc.get("Dimmer"), 0);
        assertEquals(0, plc.get("Light"), 0);
    }

    @Test
    public void cu3WrongPasswordIsRefused() throws Exception {
        plc = new PlcStandIn(0, "secret", EXPORT3);
        plc.set("Dimmer", 55);
        EpsnetClient c = client(EXPORT3, true, plc.getPort(), "wrong");
        // the refused authorisation leaves no token, which the client's frames then miss
        assertThrows(NullPointerException.class, () -> c.ReadAll(new String[]{"Dimmer"}));
        assertThrows(NullPointerException.class, () -> c.WriteValue("Dimmer", 20));
        // The refused write must leave the value in the PLC as it was.
        assertEquals(55, plc.get("Dimmer"), 0);
    }

    @Test
    public void cu2WriteFrameCarriesHeaderLengthAndByteSum() throws Exception {
        Peer peer = new Peer(new byte[]{0, 0, 2, 0, 0, 0});
        client(EXPORT2, false, peer.socket.getLocalPort(), null).WriteValue("Dimmer", 1.5f);
        byte[] q = peer.got.get(0);
        // The 6-byte header carries 2 in byte 2 and, in bytes 4 and 5 low byte first, the count of
        // bytes after the header. The 18-byte frame gives 18, 0.
        assertEquals(2, q[2]);
        assertEquals(q.length - 6, (q[4] & 0xff) + 256 * (q[5] & 0xff));
        int f = Float.floatToIntBits(1.5f);
        byte[] frame = {0x68, 12, 12, 0x68, 0, 0x7e, 0x43, 0x0c, 3, 0x10, 0, 4,
                (byte) f, (byte) (f >> 8), (byte) (f >> 16), (byte) (f >> 24), 0, 0x16};
        int sum = 0;
        // The check byte is the low 8 bits of the sum of bytes 4 to 15, the twelve bytes the
        // length fields announce. It is followed by the end byte 0x16.
        for (int i = 4; i < 16; i++) sum += frame[i] & 0xff;
        frame[16] = (byte) sum;
        assertArrayEquals(frame, Arrays.copyOfRange(q, 6, q.length));
    }

    @Test
    public void cu2ReplyShorterThanItsLengthLeavesTheMissingVariableInvalid() throws Exception {
        int f = Float.floatToIntBits(7f);
        // The header announces 11 bytes, and 11 follow. Inside them the frame's length byte says
        // 8, but only 7 bytes follow it, ending with Dimmer's float and carrying nothing for Light
        // and no check byte.
        Peer peer = new Peer(new byte[]{0, 0, 2, 0, 11, 0, 0x68, 8, 8, 0x68, 0x7e, 0, 0x4c,
                (byte) f, (byte) (f >> 8), (byte) (f >> 16), (byte) (f >> 24)});
        HashMap<String, String> r = client(EXPORT2, false, peer.socket.getLocalPort(), null)
                .ReadAll(new String[]{"Dimmer", "Light"});
        assertEquals("7.0", r.get("Dimmer"));
        // Dimmer is still parsed, and the variable with no data keeps the "-1.0" that marks an
        // invalid value.
        assertEquals("-1.0", r.get("Light"));
    }

    @Test
    public void cu3FramesCarryLengthPasswordHashTokenAndCrc() throws Exception {
        // The three replies answer three requests in turn. Bytes 82 to 89 of the second reply, 1
        // to 8, must come back in the read request, and the third reply's body 1, 0, 0, 0, 7 gives
        // Dimmer "7".
        Peer peer = new Peer(cu3Reply(85), cu3Reply(92, 1, 2, 3, 4, 5, 6, 7, 8), cu3Reply(89, 1, 0, 0, 0, 7));
        HashMap<String, String> r = client(EXPORT3, true, peer.socket.getLocalPort(), "secret")
                .ReadAll(new String[]{"Dimmer"});
        assertEquals("7", r.get("Dimmer"));
        for (byte[] q : peer.got) {
            // Every request stores its own total length in bytes 72 and 73, high byte first.
            assertEquals(q.length, (q[72] & 0xff) << 8 | q[73] & 0xff);
            // The last two bytes are crc16 of all the bytes before them.
            assertArrayEquals(EpsnetClient.crc16(Arrays.copyOf(q, q.length - 2)), Arrays.copyOfRange(q, q.length - 2, q.length));
        }
        byte[] auth = peer.got.get(1);
        // The 20-byte SHA-1 digest of the password sits at bytes 83 to 102 of the second request.
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest("secret".getBytes("ISO-8859-1")),
                Arrays.copyOfRange(auth, 83, 103));
        byte[] read = peer.got.get(2);
        // The 8 bytes taken from the second reply are repeated at bytes 64 to 71 of the read
        // request.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, Arrays.copyOfRange(read, 64, 72));
        assertArrayEquals(new byte[]{1, 1, 0, 1, 1, 0, 0, 0x10}, Arrays.copyOfRange(read, 79, 87));
    }

    @Test
    public void cu3ReplyShorterThanItsHeaderFailsTheRead() throws Exception {
        // The third reply has 80 bytes, too short to reach index 82, where a body starts, so the
        // read must throw.
        Peer peer = new Peer(cu3Reply(85), cu3Reply(92, 1, 2, 3, 4, 5, 6, 7, 8), cu3Reply(80));
        EpsnetClient c = client(EXPORT3, true, peer.socket.getLocalPort(), "secret");
        assertThrows(IndexOutOfBoundsException.class, () -> c.ReadAll(new String[]{"Dimmer"}));
    }

    @Test
    public void cu3ReplyEndingInZeroIsDropped() throws Exception {
        byte[] read = cu3Reply(89, 1, 0, 0, 0, 7);
        // Only the last byte is changed, to 0; the body is the same as the one that gives "7"
        // above.
        read[88] = 0;
        Peer peer = new Peer(cu3Reply(85), cu3Reply(92, 1, 2, 3, 4, 5, 6, 7, 8), read);
        HashMap<String, String> r = client(EXPORT3, true, peer.socket.getLocalPort(), "secret")
                .ReadAll(new String[]{"Dimmer"});
        // The dropped reply leaves no entry at all for Dimmer, not even "-1.0".
        assertFalse(r.containsKey("Dimmer"));
    }
}
