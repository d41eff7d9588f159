package com.brilazo.tpm.webservice;

import com.google.gson.Gson;

import java.io.IOException;

import retrofit2.Response;

/**
 * Reads the JSON error body of a failed response into an APIError.
 */
public class ErrorUtils {

    public static APIError parseError(Response<?> response) {
        try {
            return new Gson().fromJson(response.errorBody().string(), APIError.class);
        } catch (IOException e) {
            return new APIError();
        }
    }
}
