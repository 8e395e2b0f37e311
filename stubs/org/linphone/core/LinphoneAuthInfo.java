package org.linphone.core;

/** Stand-in for Linphone's LinphoneAuthInfo: the credentials of one SIP account as the app hands them to the core. */
public class LinphoneAuthInfo {
    final String username;
    final String password;
    final String domain;

    LinphoneAuthInfo(String username, String password, String domain) {
        this.username = username;
        this.password = password;
        this.domain = domain;
    }
}
