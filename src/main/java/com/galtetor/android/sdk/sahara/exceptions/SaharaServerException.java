/*
 * Base checked exception for errors the Sahara server reports.
 */
package com.galtetor.android.sdk.sahara.exceptions;

public class SaharaServerException extends Exception {
    public SaharaServerException() {
        super();
    }
    
    public SaharaServerException(String description) {
        super(description);
    }
}
