/*
 * Stand-in for com.facebook.model.GraphUser of the Facebook SDK for Android 3.x (not the SDK
 * itself): the signed-in user that the stand-in "me" request returns; asMap holds "id", and
 * "name" and "email" when they were given.
 */
package com.facebook.model;

import java.util.Map;

/**
 * Unlike the SDK's, it lacks getFirstName and other profile getters.
 */
public interface GraphUser {

	String getId();

	String getName();

	Map<String, Object> asMap();
}
