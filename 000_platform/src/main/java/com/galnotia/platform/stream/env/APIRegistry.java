/*
 * Caches API specifications by file path for the whole JVM. Each file is parsed into an
 * APISpecification on its first request and reused after that.
 */
package com.galnotia.platform.stream.env;

import com.galnotia.platform.domain.APISpecification;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The API specifications of this JVM, read once from their files.
 */
public class APIRegistry {
    private static final APIRegistry instance = new APIRegistry();
    private final Map<String, APISpecification> specs = new ConcurrentHashMap<>();

    public static APIRegistry getInstance() {
        return instance;
    }

    public APISpecification getSpec(String path) throws IOException {
        APISpecification spec = specs.get(path);
        if (spec == null) {
            // A file that cannot be read throws IOException and nothing is cached, so the next
            // call tries again.
            spec = new APISpecification(new JsonObject(Env.readFileContent(path)));
            specs.put(path, spec);
        }
        return spec;
    }
}
