/*
 * Exception for update failures that records a numeric kind, the name of the failing method and a
 * text. The kind is 0 for a plain text, 1 for a wrapped Throwable, or the value passed along with
 * a code, message and detail.
 */
package com.belnenex.update;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class UpdateException extends Exception {

    private int errorType;

    private String methodName;

    private String errorMessage;


    /**
     * Turns code, message and detail into a JSON object string with Gson. A HashMap has no fixed
     * order, so the key order in that string is not fixed either.
     */
    UpdateException(int errorType, final String methodName, int code, final String message, final String detail) {

        this.errorType = errorType;

        this.methodName = methodName;

        final Map<String, Object> map = new HashMap<>();

        map.put("code", code);

        map.put("message", message);

        map.put("detail", detail);

        this.errorMessage = new Gson().toJson(map);
    }


    /**
     * Like the code-based constructor, it passes nothing to super, so Exception.getMessage()
     * returns null; the text lives only in errorMessage.
     */
    UpdateException(final String methodName, final String errorMessage) {

        this.errorType = 0;

        this.methodName = methodName;

        this.errorMessage = errorMessage;
    }


    UpdateException(final String methodName, final Throwable throwable) {

        super(throwable);

        this.errorType = 1;

        this.methodName = methodName;

        // Copies the cause's own message, which may be null. A null throwable throws
        // NullPointerException on this line.
        this.errorMessage = throwable.getMessage();
    }


    public String getErrorMessage() {

        return errorMessage;
    }


    @Override
    public String toString() {

        return "UpdateException {type = " + errorType + ", method = '" + methodName + '\'' + ", message = '" + errorMessage + '\'' + '}';
    }

}
