package org.caltetec.android;

/**
 * Thrown by XMLRPCClient when the server answers with a fault or the request cannot be carried out.
 */
public class XMLRPCException extends Exception {

    /**
     * The message holds the HTTP status, the fault string and code, or the text of the wrapped
     * cause.
     */
    public XMLRPCException(String message) {
        super(message);
    }
}
