/*
 * Server error raised when the server rejects the account's token.
 */
package com.galtetor.android.sdk.sahara.exceptions;

public class NotLoggedInException extends SaharaServerException {
    public NotLoggedInException() {
        super();
    }

    public NotLoggedInException(String description) {
        super(description);
    }
}
