// Stand-in for the Facebook SDK's HttpMethod (the project passes null: a GET).
package com.facebook;

/**
 * The real enum also has POST and DELETE.
 */
public enum HttpMethod { GET }
