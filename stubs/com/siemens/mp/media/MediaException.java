package com.siemens.mp.media;

/** Stand-in for the Siemens media API's MediaException, which no registry serves. */
public class MediaException extends Exception {
    public MediaException(String message) {
        super(message);
    }
}
