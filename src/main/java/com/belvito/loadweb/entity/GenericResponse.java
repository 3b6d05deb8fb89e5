/*
 * Immutable holder for one server answer, filled by WebManager from the JSON fields; either value
 * is null when the answer lacks that key.
 */
package com.belvito.loadweb.entity;

/**
 * The server's answer: a status ("true" or "false") and, for a login or registration, a token.
 */
public class GenericResponse {
    private final String status;
    private final String token;

    public GenericResponse(String status, String token) {
        this.status = status;
        this.token = token;
    }

    public String getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }
}
