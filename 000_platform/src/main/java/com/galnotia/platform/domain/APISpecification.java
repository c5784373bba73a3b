package com.galnotia.platform.domain;

import io.vertx.core.json.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An OpenAPI 3 specification: its server URL and, for each operationId, the method and path.
 */
public class APISpecification {
    private final String serverUrl;
    private final Map<String, String[]> operations = new LinkedHashMap<>();

    public APISpecification(JsonObject spec) {
        // Only the first server entry is used. A spec without servers throws here.
        serverUrl = spec.getJsonArray("servers").getJsonObject(0).getString("url");
        JsonObject paths = spec.getJsonObject("paths");
        for (String path : paths.fieldNames()) {
            JsonObject methods = paths.getJsonObject(path);
            for (String method : methods.fieldNames()) {
                // a path item also holds summary, description and parameters
                Object operation = methods.getValue(method);
                // A value that is not an object, or an operation without operationId, is skipped.
                String operationId = operation instanceof JsonObject ? ((JsonObject) operation).getString("operationId") : null;
                if (operationId != null) {
                    // The method is upper-cased so that HttpMethod.valueOf accepts it, e.g. "get"
                    // becomes "GET". A duplicate operationId keeps the method and path of the last
                    // one read.
                    operations.put(operationId, new String[]{method.toUpperCase(), path});
                }
            }
        }
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public Set<String> getOperationNames() {
        return operations.keySet();
    }

    /**
     * @return the method and path of the operation, or null when the spec has no such operationId
     */
    public String[] getOperation(String operationId) {
        return operations.get(operationId);
    }
}
