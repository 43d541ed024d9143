/*
 * Pairs an icon offset with the callback that should receive the loaded drawable.
 */
package com.mivorio.dev628627.app632119;

final class IconRequest {
    final IconCache owner;
    public DrawableCallback callback;
    public int iconId;

    private IconRequest(IconCache owner) {
        this.owner = owner;
    }

    IconRequest(IconCache owner, byte unused) {
        this(owner);
    }
}
