/*
 * Fluent builder that collects status code, headers and body for Response; unset values stay 0 for
 * the status code and null for headers and data, and the map and array are passed on by reference.
 */
package io.rollout.networking;

import java.util.List;
import java.util.Map;

public class ResponseBuilder {
    private int statusCode;
    private Map<String, List<String>> headers;
    private byte[] data;

    public ResponseBuilder withStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public ResponseBuilder withHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
        return this;
    }

    public ResponseBuilder withData(byte[] data) {
        this.data = data;
        return this;
    }

    public Response build() {
        return new Response(this.statusCode, this.headers, this.data);
    }
}
