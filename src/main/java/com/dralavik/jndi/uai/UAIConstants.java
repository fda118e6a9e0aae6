/*
 * Column names shared by the user directory code.
 */
package com.dralavik.jndi.uai;

public interface UAIConstants {
    static final String USERID = "user_id";
    static final String ORGANIZATION = "registered_ctx"; 
    static final String ASSIGNED_CTX = "assigned_ctx";
}
