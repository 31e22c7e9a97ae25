/*
 * Generic envelope that Gson fills through its private fields; there are no setters, so callers
 * only read data and hashcode.
 */
package com.syvonix.lib.applet.rest.model;

/**
 * The body of a successful server reply: the payload and the hashcode the server gives with it.
 * data is null when the server has nothing for the request.
 */
public class ApiResponse<T> {

    private T data;

    private String hashcode;

    public T getData() {
        return data;
    }

    public String getHashcode() {
        return hashcode;
    }

    @Override
    public String toString() {
        return "ApiResponse{data=" + data + ", hashcode='" + hashcode + "'}";
    }
}
