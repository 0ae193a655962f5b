/*
 * Turns a fetched or cached Response into a Configuration, and is where a response is accepted or
 * rejected. It checks the signature over the raw data string, then parses that string, compares
 * its application with the rollout key, and builds experiment and target-group models with their
 * builders plus a name-to-condition map. ConfigurationFetcher calls create for the cached response
 * and for each new one, and saves a response only when create returned.
 */
package io.rollout.configuration;

import io.rollout.flags.models.ExperimentModel;
import io.rollout.flags.models.ExperimentModelBuilder;
import io.rollout.flags.models.TargetGroupModel;
import io.rollout.flags.models.TargetGroupModelBuilder;
import io.rollout.networking.Response;
import io.rollout.reporting.DeviceProperties;
import io.rollout.security.SignatureVerifier;

import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a Configuration from a fetched response: {"data": "<configuration JSON>", "signature":
 * "<base64 SHA256withRSA of data>"}.
 */
public class ConfigurationFactory {
    private final DeviceProperties deviceProperties;
    private final SignatureVerifier signatureVerifier;

    public ConfigurationFactory(DeviceProperties deviceProperties, SignatureVerifier signatureVerifier) {
        this.deviceProperties = deviceProperties;
        this.signatureVerifier = signatureVerifier;
    }

    /**
     * Throws for a signature that does not verify, for a configuration of another application, and
     * for JSON that is not of the expected shape.
     */
    public Configuration create(Response response) throws GeneralSecurityException {
        JSONObject body = response.getJSONObject();
        String data = body.getString("data");
        // The signature is checked against the data text exactly as received and before parsing,
        // because re-serialized JSON could differ byte for byte from what was signed.
        if (!signatureVerifier.verify(data, body.getString("signature"))) {
            throw new SignatureException("Configuration signature does not verify");
        }

        JSONObject json = new JSONObject(data);
        String application = json.getString("application");
        // For example, with the rollout key example-app, a configuration whose application is
        // other-app throws here; ConfigurationFetcher catches it and passes it to onError.
        if (!application.equals(deviceProperties.getRolloutKey())) {
            throw new IllegalArgumentException("Configuration is for application " + application + ", not " + deviceProperties.getRolloutKey());
        }

        List<ExperimentModel> experiments = new ArrayList<>();
        JSONArray jsonExperiments = json.getJSONArray("experiments");
        for (int i = 0; i < jsonExperiments.length(); i++) {
            // A fresh builder is made for each item, so no field carries over from the previous
            // experiment; the list keeps the JSON order.
            experiments.add(new ExperimentModelBuilder().withJsonObject(jsonExperiments.getJSONObject(i)).build());
        }

        List<TargetGroupModel> targetGroups = new ArrayList<>();
        JSONArray jsonTargetGroups = json.getJSONArray("targetGroups");
        for (int i = 0; i < jsonTargetGroups.length(); i++) {
            targetGroups.add(new TargetGroupModelBuilder().withJsonObject(jsonTargetGroups.getJSONObject(i)).build());
        }

        Map<String, String> remoteVariables = new HashMap<>();
        // An empty object gives an empty map, but a missing remoteVariables key makes
        // getJSONObject throw, like the missing arrays above.
        JSONObject jsonRemoteVariables = json.getJSONObject("remoteVariables");
        Iterator<String> names = jsonRemoteVariables.keys();
        while (names.hasNext()) {
            String name = names.next();
            remoteVariables.put(name, jsonRemoteVariables.getString(name));
        }

        return new Configuration(experiments, targetGroups, remoteVariables);
    }
}
