/*
 * Checked exception whose only constructor requires an error message string.
 */
package fr.inria.mimove.quantifiedself.commons.exceptions;

public class RequestException extends Exception {
    private static final long serialVersionUID = 1L;

    public RequestException(String err) {
        super(err);
    }
}
