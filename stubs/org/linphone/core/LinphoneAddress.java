package org.linphone.core;

/** Stand-in for Linphone's LinphoneAddress: a SIP address "sip:user@domain" split into its user and domain. */
public class LinphoneAddress {
    private final String userName;
    private final String domain;

    public LinphoneAddress(String uri) {
        String s = uri == null ? "" : uri.startsWith("sip:") ? uri.substring(4) : uri;
        int at = s.indexOf('@');
        userName = at < 0 ? s : s.substring(0, at);
        domain = at < 0 ? "" : s.substring(at + 1);
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }
}
