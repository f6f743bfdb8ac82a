/*
 * Checked exception thrown when the microphone recorder cannot be initialised; it may carry a
 * message or none.
 */
package fr.inria.mimove.quantifiedself.commons.exceptions;

public class AudioException extends Exception {
    private static final long serialVersionUID = 1L;
    public AudioException() {
        super();
    }

    public AudioException(String detailMessage) {
        super(detailMessage);
    }
}
