package com.garrino.snapschool.recognition;

/**
 * A failure of the AR session.
 */
public class VuforiaException extends RuntimeException {

    public VuforiaException(String description) {
        super(description);
    }

    public String getString() {
        return getMessage();
    }
}
