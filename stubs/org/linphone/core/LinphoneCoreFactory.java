package org.linphone.core;

/** Stand-in for Linphone's LinphoneCoreFactory: makes the auth info the app stores for its SIP account. */
public class LinphoneCoreFactory {
    private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory();

    public static LinphoneCoreFactory instance() {
        return INSTANCE;
    }

    /** userid, ha1 and realm are kept by a real stack for digest answers; the stand-in answers no challenge. */
    public LinphoneAuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        return new LinphoneAuthInfo(username, passwd, domain);
    }
}
