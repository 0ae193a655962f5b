/*
 * Holds an HTTP response's status code, header map and raw body bytes, and decodes the body on
 * demand. getString always decodes as UTF-8 regardless of any charset header. The JSON accessors
 * parse that string anew on each call and throw JSONException when the body is not the expected
 * JSON shape.
 */
package io.rollout.networking;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Response implements Serializable {

    private static final long serialVersionUID = -4621413553969908145L;
    private static final Charset utf8 = Charset.forName("UTF-8");

    private int statusCode;

    private Map<String, List<String>> headers;
    private byte[] data;

    public Response(int statusCode, Map<String, List<String>> headers, byte[] data) {

        this.data = data;
        this.headers = headers;
        this.statusCode = statusCode;

    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, List<String>> getHeaders() {
        return this.headers;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * A null body makes the String constructor throw NullPointerException.
     */
    public String getString() {
        return new String(getData(), utf8);
    }

    public JSONObject getJSONObject() throws JSONException {
        return new JSONObject(getString());
    }

    public JSONArray getJSONArray() throws JSONException {
        return new JSONArray(getString());
    }
}
