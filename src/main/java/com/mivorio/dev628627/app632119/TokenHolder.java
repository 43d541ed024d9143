package com.mivorio.dev628627.app632119;

/**
 * A holder class for a PrivateAccessToken.
 */
final class TokenHolder {
    /**
     * One shared instance, created when TokenHolder is first initialized.
     */
    public static final PrivateAccessToken token = new PrivateAccessToken((byte) 0);
}
