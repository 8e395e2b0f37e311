/*
 * Turns a method name and its arguments into an XML-RPC request, posts it to the fixed URL and
 * parses the reply into Java values. callEx is the one path for every call: writeValue writes each
 * argument recursively into the body, the shared HTTP client sends it, and readValue walks the
 * response with a pull parser from the result's value tag. Transport failures, a status other than
 * 200, unparsable replies and server faults all leave as XMLRPCException, so a returned object is
 * always the decoded result value.
 */
package org.caltetec.android;

import android.util.Base64;
import android.util.Xml;

import java.io.StringReader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * XML-RPC client over the shared HttpClientWrapper (HTTPS through EasySSLSocketFactory).
 * Each call sends its arguments as that many XML-RPC parameters; an array, List or Map argument
 * goes as one array or struct parameter. Results come back as String, Integer, Long (i8), Double,
 * Boolean, byte[] (base64), Object[] (array) or HashMap&lt;String, Object&gt; (struct).
 */
public class XMLRPCClient {
    private final String url;

    public XMLRPCClient(String url) {
        this.url = url;
    }

    /**
     * The overloads only pack up to four arguments into an array; a null argument is still sent,
     * as nil.
     */
    public Object call(String method) throws XMLRPCException {
        return callEx(method, new Object[]{});
    }

    public Object call(String method, Object p0) throws XMLRPCException {
        return callEx(method, new Object[]{p0});
    }

    public Object call(String method, Object p0, Object p1) throws XMLRPCException {
        return callEx(method, new Object[]{p0, p1});
    }

    public Object call(String method, Object p0, Object p1, Object p2) throws XMLRPCException {
        return callEx(method, new Object[]{p0, p1, p2});
    }

    public Object call(String method, Object p0, Object p1, Object p2, Object p3) throws XMLRPCException {
        return callEx(method, new Object[]{p0, p1, p2, p3});
    }

    private Object callEx(String method, Object[] params) throws XMLRPCException {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodCall><methodName>");
        body.append(escape(method)).append("</methodName><params>");
        for (Object param : params) {
            body.append("<param>");
            writeValue(body, param);
            body.append("</param>");
        }
        body.append("</params></methodCall>");

        HttpPost post = new HttpPost(url);
        String answer;
        try {
            StringEntity entity = new StringEntity(body.toString(), "UTF-8");
            entity.setContentType("text/xml; charset=UTF-8");
            post.setEntity(entity);
            HttpResponse response = HttpClientWrapper.INSTANCE.getHttpClient().execute(post);
            // The body is read before the status is checked; a missing entity becomes an empty
            // answer, which the parser then rejects as a bad response.
            answer = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            int status = response.getStatusLine().getStatusCode();
            if (status != 200) {
                throw new XMLRPCException("HTTP status " + status);
            }
        } catch (XMLRPCException e) {
            throw e;
        } catch (Exception e) {
            post.abort();
            throw new XMLRPCException(e.toString());
        }

        Object result;
        boolean fault;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(answer));
            // nextTag skips whitespace but fails on other text, so any other layout ends in the
            // Bad response exception; a fault has no param element, only methodResponse, fault and
            // value.
            parser.nextTag(); // <methodResponse>
            parser.nextTag(); // <params> or <fault>
            fault = "fault".equals(parser.getName());
            if (!fault) {
                parser.nextTag(); // <param>
            }
            parser.nextTag(); // <value>
            result = readValue(parser);
        } catch (Exception e) {
            throw new XMLRPCException("Bad response: " + e);
        }
        // Example: a fault struct with faultCode 4 and faultString "Too many params" gives "XMLRPC
        // Fault: Too many params [code 4]"; a fault value that is not a struct prints null for
        // both.
        if (fault) {
            Map<?, ?> map = result instanceof Map ? (Map<?, ?>) result : new HashMap<Object, Object>();
            throw new XMLRPCException("XMLRPC Fault: " + map.get("faultString") + " [code " + map.get("faultCode") + "]");
        }
        return result;
    }

    private static void writeValue(StringBuilder sb, Object o) {
        sb.append("<value>");
        if (o == null) {
            sb.append("<nil/>");
        } else if (o instanceof Integer || o instanceof Short || o instanceof Byte) {
            sb.append("<i4>").append(o).append("</i4>");
        } else if (o instanceof Long) {
            sb.append("<i8>").append(o).append("</i8>");
        } else if (o instanceof Number) {
            sb.append("<double>").append(((Number) o).doubleValue()).append("</double>");
        } else if (o instanceof Boolean) {
            sb.append("<boolean>").append((Boolean) o ? "1" : "0").append("</boolean>");
        } else if (o instanceof byte[]) {
            sb.append("<base64>").append(Base64.encodeToString((byte[]) o, Base64.NO_WRAP)).append("</base64>");
        } else if (o instanceof Map) {
            sb.append("<struct>");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
                sb.append("<member><name>").append(escape(String.valueOf(entry.getKey()))).append("</name>");
                writeValue(sb, entry.getValue());
                sb.append("</member>");
            }
            sb.append("</struct>");
        } else if (o instanceof Collection || o.getClass().isArray()) {
            Object[] items = o instanceof Collection ? ((Collection<?>) o).toArray() : null;
            int length = items != null ? items.length : Array.getLength(o);
            sb.append("<array><data>");
            for (int i = 0; i < length; i++) {
                writeValue(sb, items != null ? items[i] : Array.get(o, i));
            }
            sb.append("</data></array>");
        } else {
            sb.append("<string>").append(escape(o.toString())).append("</string>");
        }
        sb.append("</value>");
    }

    private static String escape(String s) {
        // & is replaced first so the entities added afterwards are not escaped again; quotes are
        // left alone because only element text is written.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Reads the value whose start tag is the current event and leaves the parser on its end tag.
     */
    private static Object readValue(XmlPullParser parser) throws Exception {
        StringBuilder text = new StringBuilder();
        int event;
        // Collects text until the first tag event; whitespace before a type tag is gathered but
        // dropped once a type follows.
        while ((event = parser.next()) == XmlPullParser.TEXT) {
            text.append(parser.getText());
        }
        if (event == XmlPullParser.END_TAG) {
            return text.toString(); // a value without a type is a string
        }
        String type = parser.getName();
        Object value;
        if ("struct".equals(type)) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            // Each member is read up to its end tag; name and value may come in either order, and
            // a member with no name is stored under the null key.
            while (parser.nextTag() == XmlPullParser.START_TAG) { // <member>
                String name = null;
                Object member = null;
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    if ("name".equals(parser.getName())) {
                        name = parser.nextText();
                    } else {
                        member = readValue(parser);
                    }
                }
                map.put(name, member);
            }
            value = map;
        } else if ("array".equals(type)) {
            ArrayList<Object> list = new ArrayList<Object>();
            // Skips the data start tag; the loop stops on the data end tag, and the later nextTag
            // moves onto the array end tag so the final step lands on the value end tag.
            parser.nextTag(); // <data>
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                list.add(readValue(parser));
            }
            parser.nextTag(); // </array>
            value = list.toArray();
        } else if ("nil".equals(type)) {
            // The pull parser reports the empty nil element as a start tag and an end tag; this
            // moves onto the end tag.
            parser.nextTag();
            value = null;
        } else {
            String s = parser.nextText();
            if ("i4".equals(type) || "int".equals(type)) {
                value = Integer.valueOf(s.trim());
            } else if ("i8".equals(type)) {
                value = Long.valueOf(s.trim());
            } else if ("double".equals(type)) {
                value = Double.valueOf(s.trim());
            } else if ("boolean".equals(type)) {
                // Accepts 1, or true in any letter case; anything else, 0 included, is false.
                value = "1".equals(s.trim()) || "true".equalsIgnoreCase(s.trim());
            } else if ("base64".equals(type)) {
                value = Base64.decode(s, Base64.DEFAULT);
            } else {
                // Other types, string and dateTime.iso8601 among them, come back as their raw
                // text.
                value = s;
            }
        }
        parser.nextTag(); // </value>
        return value;
    }
}
