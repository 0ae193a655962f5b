/*
 * Sends one error as a Bugsnag JSON notification over HTTP. report drops the call in local
 * environments, logs the error, builds the payload through createPayload and its add helpers, then
 * posts it with sendError. The payload reads the DeviceProperties and BUID given to the
 * constructor. Nothing is queued or retried: a failure to build or send is only logged.
 */
package io.rollout.reporting;

import io.rollout.client.Environment;
import io.rollout.configuration.BUID;
import io.rollout.logging.Logging;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorReporter {
    /**
     * Every payload is POSTed to this one endpoint.
     */
    private static final String BUGSNAG_NOTIFY_URL = "https://notify.bugsnag.com";
    /**
     * Content type of each POST body.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private final DeviceProperties deviceProperties;

    private BUID buid;
    private OkHttpClient httpClient;

    public ErrorReporter(final OkHttpClient httpClient,
                         final DeviceProperties deviceProperties,
                         final BUID buid) {
        this.httpClient = httpClient;
        this.deviceProperties = deviceProperties;
        this.buid = buid;
    }

    /**
     * Returns before even logging when the environment is LOCAL or ANDROID_LOCAL. Otherwise the
     * caller's thread waits for the HTTP exchange, because sendError uses a synchronous call. ex
     * may be null; addExceptions handles that case.
     */
    public void report(String message, Exception ex) {
        if (deviceProperties.getRolloutEnvironment() == Environment.LOCAL || deviceProperties.getRolloutEnvironment() == Environment.ANDROID_LOCAL) {
            return;
        }

        Logging.getLogger().error("Error report: " + message, ex);
        JSONObject payload = null;
        // If the JSON cannot be built, the failure only reaches the log and nothing is sent.
        try {
            payload = this.createPayload(message, ex);
        } catch (JSONException e) {
            Logging.getLogger().error("failed to create bugsnag json payload of the error", e);
            return;
        }
        this.sendError(payload);
    }

    private void sendError(JSONObject payload) {
        Logging.getLogger().debug("Sending bugsnag error report...");
        try {
            RequestBody body = RequestBody.create(JSON, payload.toString());

            Request request = new Request.Builder()
                    .url(BUGSNAG_NOTIFY_URL)
                    .post(body)
                    .build();

            // execute blocks until a response arrives, and the response is closed at once to
            // release the connection. Its status code is not checked, so the debug line below
            // follows any response.
            httpClient.newCall(request).execute().close();
            Logging.getLogger().debug("Bugsnag error report was sent");
        } catch(Exception e) {
            Logging.getLogger().error("Failed to send bugsnag error ", e);
        }
    }

    /**
     * Builds {apiKey, notifier, events:[event]}. The single event holds payloadVersion,
     * exceptions, user, metaData and app.
     */
    private JSONObject createPayload(String message, Exception ex) throws JSONException {
        JSONObject payload = new JSONObject();
        this.addApiKey(payload);
        this.addNotifier(payload);
        this.addEvents(message, ex, payload);

        return payload;
    }

    /**
     * Stores message, distinct id and buid under metaData.data, so the message appears here as
     * well as in the exception entry.
     */
    private void addMetaData(String message, JSONObject event) throws JSONException {
        JSONObject metaData = new JSONObject();
        JSONObject innerData = new JSONObject();
        innerData.put("message", message);
        innerData.put("deviceId", deviceProperties.getDistinctId());
        innerData.put("buid", buid.toString());
        metaData.put("data", innerData);
        event.put("metaData", metaData);
    }

    private void addApiKey(JSONObject payload) throws JSONException {
        payload.put("apiKey", "YOUR_BUGSNAG_API_KEY");
    }


    /**
     * The events array always holds exactly one event.
     */
    private void addEvents(String message, Exception ex, JSONObject payload) throws JSONException {
        JSONArray events = new JSONArray();
        this.addEvent(message, ex, events);
        payload.put("events", events);
    }

    /**
     * addPayloadVersion must run first because it creates the event object that the later steps
     * fill in.
     */
    private void addEvent(String message, Exception ex,  JSONArray events) throws JSONException {
        JSONObject event = this.addPayloadVersion();
        this.addExceptions(message, ex, event);
        this.addUser("id", deviceProperties.getRolloutKey(), event);
        this.addMetaData(message, event);
        this.addApp(event);
        events.put(event);
    }

    private JSONObject addPayloadVersion() throws JSONException {
        JSONObject event = new JSONObject();
        event.put("payloadVersion", "2");

        return event;
    }

    private void addNotifier(JSONObject payload) throws JSONException {
        JSONObject notifier = new JSONObject();
        notifier.put("name", "Rollout Android SDK");
        notifier.put("version", deviceProperties.getLibVersion());
        payload.put("notifier", notifier);
    }

    /**
     * Called with "id" and the rollout key, so the report's user is the app key, not the device.
     */
    private void addUser(String fieldName, String rolloutKey, JSONObject event) throws JSONException {
        JSONObject user = new JSONObject();
        user.put(fieldName, rolloutKey);
        event.put("user", user);
    }

    /**
     * With no exception, the message stands in for both errorClass and message and the stacktrace
     * is empty. For example, report("bad config", null) gives errorClass "bad config".
     */
    private void addExceptions(String message, Exception ex, JSONObject event) throws JSONException {
        JSONArray exceptions = new JSONArray();
        JSONObject exception =  new JSONObject();

        if (ex == null) {
            exception.put("errorClass", message);
            exception.put("message", message);
            JSONArray stacktraces = new JSONArray();
            exception.put("stacktrace", stacktraces);
        } else {
            // Fully qualified class name, for example java.lang.IllegalStateException.
            exception.put("errorClass", ex.getClass().getName());
            exception.put("message", ex.getMessage());
            JSONArray stacktraces = new JSONArray();
            StackTraceElement[] stackTraceElements = ex.getStackTrace();

            for (int i = 0; i < stackTraceElements.length; i++) {
                JSONObject stacktrace =  new JSONObject();
                stacktrace.put("file", stackTraceElements[i].getFileName());
                stacktrace.put("lineNumber", stackTraceElements[i].getLineNumber());
                // Each frame becomes {file, lineNumber, method}, where method joins method and
                // class, as in "parse - io.rollout.roxx.Parser". When the JVM lacks a file name it
                // is null, and org.json then leaves that key out.
                stacktrace.put("method",  stackTraceElements[i].getMethodName() + " - " + stackTraceElements[i].getClassName());
                stacktraces.put(stacktrace);
            }

            exception.put("stacktrace", stacktraces);
        }

        exceptions.put(exception);
        event.put("exceptions", exceptions);
    }

    private void addApp(JSONObject event) throws JSONException {
        JSONObject app = new JSONObject();
        // releaseStage is the environment's toString, so the value that filters out local reports
        // also labels the ones that are sent.
        app.put("releaseStage", deviceProperties.getRolloutEnvironment().toString());
        event.put("app", app);
    }

}
