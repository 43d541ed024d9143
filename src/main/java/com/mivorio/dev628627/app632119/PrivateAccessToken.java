package com.mivorio.dev628627.app632119;

/**
 * A stateless marker object.
 */
public final class PrivateAccessToken {

    private PrivateAccessToken() {
        /* Do nothing */
    }

    /**
     * The byte argument is ignored. This constructor lets same-package code create instances while
     * the no-argument one stays private.
     */
    PrivateAccessToken(byte unused) {
        this();
    }
}
