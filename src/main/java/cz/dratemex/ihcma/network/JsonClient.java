/*
 * Serializes and deserializes entities as JSON with Gson and fetches JSON text over HTTP. Dates
 * travel as "/Date(ms)/" strings through the nested serializer and deserializer, which every Gson
 * instance here registers. getObjectFromHttpResponse chains getHttpResponse, which reports status
 * through the int codes below, into deserializeGson. Failures surface as null entities or negative
 * codes rather than exceptions.
 */
package cz.dratemex.ihcma.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class JsonClient {

    /**
     * Return codes of getHttpResponse: 0 means success, and these negative values name the failure
     * kind.
     */
    public static final int EXCEPTION = -1;
    public static final int CLIENT_PROTOCOL_EXCEPTION = -3;
    public static final int IO_EXCEPTION = -2;
    private static Gson _gson;

    /**
     * Builds the Date-aware Gson on the first call and returns that same instance on every later
     * call.
     */
    public static Gson getGson() {
        if (_gson == null) {
            GsonBuilder gson = new GsonBuilder();
            JsonDeserializer<Date> deser = new DateDeserializer();
            JsonSerializer<Date> ser = new DateSerializer();
            gson.registerTypeAdapter(Date.class, deser);
            gson.registerTypeAdapter(Date.class, ser);
            _gson = gson.create();
        }
        return _gson;
    }

    /**
     * @param entity Entity to serialize
     * @return Serialized Entity or null
     */
    public static String serializeGson(Object entity) {
        String result = null;
        try {
            GsonBuilder gson = new GsonBuilder();
            JsonDeserializer<Date> deser = new DateDeserializer();
            JsonSerializer<Date> ser = new DateSerializer();
            gson.registerTypeAdapter(Date.class, deser);
            gson.registerTypeAdapter(Date.class, ser);
            // A fresh builder is made on each call instead of reusing getGson, and any
            // serialization error yields null.
            result = gson.create().toJson(entity);
        } catch (Exception ignore) {
            result = null;
        }
        return result;
    }

    /**
     * @param httpResponse JSON text to parse
     * @param _entityClass class of the resulting entity
     * @return Deserialized entity or null
     */
    public static <T extends Object> T deserializeGson(String httpResponse, Class<T> _entityClass) {
        T entity;
        try {
            // The text first passes through org.json, so input that is not a JSON object fails
            // here and yields null before Gson sees it.
            JSONObject jObject = new JSONObject(httpResponse);
            entity = getGson().fromJson(jObject.toString(), _entityClass);
        } catch (Exception e) {
            entity = null;
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * Mutable box that lets a static method hand back a second result, such as the response body
     * or a result code.
     */
    private static class Holder<T> {
        public T value;

        public Holder(T value) {
            this.value = value;
        }
    }

    public static int getHttpResponse(HeaderItem[] headerItems, Holder<String> response) {
        // The body is cleared first, so on any failure the caller sees an empty string rather than
        // stale text.
        response.value = "";
        HttpClient httpClient = new DefaultHttpClient();
        // set timeouts
        HttpParams httpParameters = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60000);

        HttpGet request = new HttpGet();

        // add headers
        for (HeaderItem item : headerItems) {
            request.addHeader(item.getName(), item.getValue());
        }

        BasicResponseHandler responseHandler = new BasicResponseHandler();
        // Stays EXCEPTION unless a more specific catch below overwrites it.
        int resultCode = EXCEPTION;
        try {
            // BasicResponseHandler returns the body as text and throws HttpResponseException, a
            // ClientProtocolException, for statuses of 300 or above. Such responses therefore
            // return -3.
            response.value = httpClient.execute(request, responseHandler);
            return 0;
        } catch (ClientProtocolException e) {
            resultCode = CLIENT_PROTOCOL_EXCEPTION;
        } catch (IOException e) {
            resultCode = IO_EXCEPTION;
        } catch (Exception ex) {
            // any other failure is reported as EXCEPTION
        } finally {
            // Runs on success too, so each call uses a fresh client that is torn down afterwards.
            httpClient.getConnectionManager().shutdown();
        }
        return resultCode;
    }

    public static <T extends Object> T getObjectFromHttpResponse(HeaderItem[] headerItems,
            Class<T> _entityClass, Holder<Integer> httpResultCode) {
        Holder<String> sData = new Holder<String>("");
        httpResultCode.value = getHttpResponse(headerItems, sData);
        T entity = null;
        // Deserialization is attempted only for result code 0 and a non-empty body; otherwise null
        // is returned, and the code stays available in httpResultCode.
        if (httpResultCode.value == 0 && sData.value != "") {
            entity = deserializeGson(sData.value, _entityClass);
        }
        return entity;
    }

    private static class DateDeserializer implements JsonDeserializer<Date> {

        @Override
        public Date deserialize(JsonElement json, Type typeOfT,
                JsonDeserializationContext context) throws JsonParseException {

            String nDate = json.getAsJsonPrimitive().getAsString();

            // Group 2 lazily captures the millisecond value, and group 3 takes an optional
            // "+offset". For example, "/Date(1000+0100)/" becomes "1000", which becomes new
            // Date(1000).
            String filter = "\\/(Date\\((.*?)(\\+.*)?\\))\\/";

            Pattern p = Pattern.compile(filter);
            Matcher m = p.matcher(nDate);
            nDate = m.replaceAll("$2");
            // A string that does not match the pattern is passed unchanged to Long.valueOf and
            // throws NumberFormatException.
            return new Date(Long.valueOf(nDate));

        }

    }

    private static class DateSerializer implements JsonSerializer<Date> {

        @Override
        public JsonElement serialize(Date data, Type type,
                JsonSerializationContext context) {
            // Writes milliseconds without an offset, producing text that the deserializer above
            // reads back.
            return new JsonPrimitive("/Date(" + data.getTime() + ")/");

        }

    }

    private static class HeaderItem {
        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

}
