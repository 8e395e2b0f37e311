/*
 * Tests XMLRPCClient over HTTPS against a CentralUnit server started on loopback for each test.
 * Parameters of struct, array, string and int type are sent, and the Boolean, String, Integer,
 * Double, array, nested struct and base64 replies are checked after decoding. A fault reply must
 * surface as an XMLRPCException that carries the server's message. setUp must run before each
 * test, and tearDown stops the server afterwards.
 */
package org.caltetec.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.Security;
import java.util.HashMap;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CentralUnit;

/** The XML-RPC client against the stand-in central unit, over HTTPS with the app's trust store. */
@RunWith(RobolectricTestRunner.class)
public class XmlRpcClientTest {
    private CentralUnit centralUnit;
    private XMLRPCClient client;

    @Before
    public void setUp() throws Exception {
        // Looked up by the name "BC", so repeated setUp runs in one JVM register the provider only
        // once.
        if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
        // Port 0 lets the system pick a free port; getPort() then gives it to the client URL.
        centralUnit = CentralUnit.start(0);
        client = new XMLRPCClient("https://127.0.0.1:" + centralUnit.getPort());
    }

    @After
    public void tearDown() {
        centralUnit.stop();
    }

    @Test
    public void sendsParametersAndDecodesResults() throws Exception {
        // a struct parameter, then an array parameter; markup characters survive both ways
        HashMap<String, String> values = new HashMap<>();
        values.put("LIGHT_LIVING", "0.0");
        // "<", "&" and ">" must be escaped in the request XML and unescaped in the reply, or the
        // read-back below would differ.
        values.put("NOTE", "a<b & c>d");
        assertEquals(Boolean.TRUE, client.call("writeValues", values));
        // A String[] goes out as an XML-RPC array, and the struct reply comes back as a HashMap.
        // DIM_LIVING is never written here, so its "60.0" comes from CentralUnit's own state.
        HashMap<?, ?> read = (HashMap<?, ?>) client.call("read", new String[]{"LIGHT_LIVING", "NOTE", "DIM_LIVING"});
        assertEquals("0.0", read.get("LIGHT_LIVING"));
        assertEquals("a<b & c>d", read.get("NOTE"));
        assertEquals("60.0", read.get("DIM_LIVING"));

        // String, int and String parameters; Boolean, String, Integer, Double, array and base64 results
        client.call("shuffle", "127.0.0.2", 0, "1");
        assertEquals(Boolean.TRUE, client.call("shuffle", "127.0.0.2", 0, "?"));
        assertEquals("40", client.call("getVolume", "127.0.0.2", 1));
        HashMap<?, ?> items = (HashMap<?, ?>) client.call("getUserDataItems");
        // A struct nested inside a struct decodes to a nested HashMap, and its int member decodes
        // to Integer 100.
        assertEquals(100, ((HashMap<?, ?>) items.get("HC4_CTRL")).get("address"));
        assertEquals(1700000000.0, (Double) ((HashMap<?, ?>) client.call("lastModified")).get("export"), 0);
        assertArrayEquals(new Object[]{"Entrance", "Garden"}, (Object[]) client.call("getCameras"));
        // The base64 reply decodes to raw bytes; FF D8 is the start-of-image marker of a JPEG
        // file.
        byte[] photo = (byte[]) client.call("getPhoto", "/home/imm/Pictures/garden.jpg", "64", "48");
        assertEquals((byte) 0xFF, photo[0]);
        assertEquals((byte) 0xD8, photo[1]);
    }

    @Test
    public void faultThrows() {
        try {
            client.call("noSuchMethod", 1);
            // Reached only if no exception was thrown.
            fail();
        } catch (XMLRPCException e) {
            // The message is also passed as the failure text, so a mismatch shows what the client
            // actually reported.
            assertTrue(e.getMessage(), e.getMessage().contains("Unknown method noSuchMethod"));
        }
    }
}
