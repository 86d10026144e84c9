package com.facebook;

/** Stand-in for the Facebook SDK's GraphResponse. */
public final class GraphResponse {
}
