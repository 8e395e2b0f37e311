package org.linphone.core;

/**
 * Stand-in for Linphone's LinphoneProxyConfig: the SIP identity of the account; once added to the
 * stand-in core it counts as registered while registering is on and the core holds its credentials.
 */
public class LinphoneProxyConfig {
    private final LinphoneCore core;
    LinphoneAddress identity;
    boolean registerEnabled = true;
    boolean registered;

    LinphoneProxyConfig(LinphoneCore core) {
        this.core = core;
    }

    public LinphoneProxyConfig edit() {
        return this;
    }

    public LinphoneProxyConfig enableRegister(boolean enable) {
        registerEnabled = enable;
        return this;
    }

    /** Applies the edit: a config the core holds registers again, or unregisters. */
    public void done() {
        core.refreshRegistration(this);
    }

    public void setIdentity(String identity) throws LinphoneCoreException {
        LinphoneAddress address = new LinphoneAddress(identity);
        if (!identity.startsWith("sip:") || address.getUserName().isEmpty() || address.getDomain().isEmpty()) {
            throw new LinphoneCoreException("Bad identity " + identity);
        }
        this.identity = address;
    }

    public boolean isRegistered() {
        return registered;
    }
}
