/*
 * Stores and reads back the last good response through ObjectsArchive under the fixed name
 * "configuration". It serves both as the loader that ConfigurationFetcher calls and as the mapper
 * the archive uses. save passes this object as the mapper, so the response is stored as the single
 * entry "response" of the map that toMap returns.
 */
package io.rollout.configuration;

import io.rollout.io.ObjectsArchive;
import io.rollout.networking.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the response in an archive, written with Java serialization.
 */
public class CacheConfiguration implements CachedConfigurationLoader, ObjectsArchive.ObjectMapper<Response> {
    private final String fileName = "configuration";
    private final ObjectsArchive objectsArchive;

    public CacheConfiguration(ObjectsArchive objectsArchive) {
        this.objectsArchive = objectsArchive;
    }

    @Override
    public Response load() {
        return objectsArchive.unarchiveObject(this, fileName);
    }

    @Override
    public void save(Response response) {
        objectsArchive.archiveObject(response, this, fileName);
    }

    @Override
    public Map<String, Object> toMap(Response object) {
        Map<String, Object> map = new HashMap<>();
        map.put("response", object);
        return map;
    }

    @Override
    public Response fromMap(Map<String, Object> map) {
        // A map without that entry gives null, which load passes on as nothing kept.
        return (Response) map.get("response");
    }
}
