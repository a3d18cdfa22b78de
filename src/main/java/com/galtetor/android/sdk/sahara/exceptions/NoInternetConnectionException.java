/*
 * Signals that a network request could not reach the server.
 */
package com.galtetor.android.sdk.sahara.exceptions;

import java.io.IOException;

public class NoInternetConnectionException extends IOException {
}
