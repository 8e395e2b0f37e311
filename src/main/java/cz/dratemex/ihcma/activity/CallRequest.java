/*
 * Lists four call actions: accept, end, speaker and init.
 */
package cz.dratemex.ihcma.activity;

public enum CallRequest {
    accept,
    end,
    speaker,
    init
}
