/*
 * Holds an API error's message and status code behind read-only accessors.
 */
package com.brilazo.tpm.webservice;

public class APIError {

    private String message;
    private int statusCode;

    public int status() {
        return statusCode;
    }

    public String message() {
        return message;
    }
}
