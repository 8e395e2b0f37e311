package org.linphone.core;

/** Stand-in for Linphone's PublishState: the app names it only in LinphoneCoreListener signatures; the stand-in core never makes one. */
public class PublishState {
}
