package org.linphone.core;

/** Stand-in for Linphone's LinphoneCoreException: what the stand-in core throws when it refuses a proxy config or an accept. */
public class LinphoneCoreException extends Exception {
    public LinphoneCoreException(String message) {
        super(message);
    }
}
