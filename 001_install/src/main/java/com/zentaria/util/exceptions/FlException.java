package com.zentaria.util.exceptions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unchecked exception of the Fl libraries. The message is a translation key; parameter pairs added
 * with addParameterPair are appended to the message.
 */
public class FlException extends RuntimeException {

    private final Map<String, Object> parameters = new LinkedHashMap<>();

    public FlException(String message) {
        super(message);
    }

    public FlException(Throwable cause) {
        super(cause instanceof FlException ? ((FlException) cause).keyMessage() : cause.getMessage(), cause);
        if (cause instanceof FlException) {
            parameters.putAll(((FlException) cause).parameters);
        }
    }

    public FlException(String message, Throwable cause) {
        super(message, cause);
    }

    private String keyMessage() {
        return super.getMessage();
    }

    public void addParameterPair(String name, Object value) {
        parameters.put(name, value);
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (parameters.isEmpty()) {
            return message;
        }
        StringBuilder text = new StringBuilder(message == null ? "" : message);
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            text.append('\n').append(entry.getKey()).append(": ").append(entry.getValue());
        }
        return text.toString();
    }
}
