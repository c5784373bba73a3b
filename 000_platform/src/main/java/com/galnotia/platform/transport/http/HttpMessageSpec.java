/*
 * Keeps an HTTP request description in a message's properties under three fixed keys, read and
 * written by static accessors. Headers live in one map-valued property. addRequestHeader copies
 * the current map, puts one entry into the copy and stores the copy back, so a second header with
 * the same name replaces the first.
 */
package com.galnotia.platform.transport.http;

import com.galnotia.platform.domain.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * The HTTP request of a message, in its properties: method, request URI and headers.
 */
public class HttpMessageSpec {
    public static final String HTTP_METHOD = "httpMethod";
    public static final String REQUEST_URI = "requestUri";
    public static final String REQUEST_HEADERS = "requestHeaders";

    public enum HttpOperation {
        GET, POST, PUT, DELETE
    }

    /**
     * The method is stored as the enum name, for example "POST", so getHttpMethod returns a plain
     * string.
     */
    public static void setHttpMethod(Message message, HttpOperation method) {
        message.addProperty(HTTP_METHOD, method.name());
    }

    public static String getHttpMethod(Message message) {
        return message.getPropertyValue(HTTP_METHOD);
    }

    public static void setRequestUri(Message message, String uri) {
        message.addProperty(REQUEST_URI, uri);
    }

    public static String getRequestUri(Message message) {
        return message.getPropertyValue(REQUEST_URI);
    }

    public static void addRequestHeader(Message message, String name, String value) {
        // Copying first means a map returned earlier by getRequestHeaders is not changed in place.
        Map<String, String> headers = new HashMap<>(getRequestHeaders(message));
        headers.put(name, value);
        message.addProperty(REQUEST_HEADERS, headers);
    }

    public static Map<String, String> getRequestHeaders(Message message) {
        Map<String, String> headers = message.getPropertyValue(REQUEST_HEADERS);
        // A message without headers gets a new empty map that is not stored, so entries put into
        // it are lost unless they go through addRequestHeader.
        return headers == null ? new HashMap<>() : headers;
    }
}
