/*
 * Stand-in for com.facebook.Response of the Facebook SDK for Android 3.x (not the SDK itself):
 * the reply handed to a request's callback; the stand-in's replies carry nothing more than the
 * GraphUser given beside them.
 */
package com.facebook;

public final class Response {

	/**
	 * Carries no error or graph object, unlike the SDK's.
	 */
	Response() {
	}
}
