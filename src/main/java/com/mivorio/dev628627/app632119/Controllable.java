/*
 * Contract for something that can be closed and asked whether it is still active.
 */
package com.mivorio.dev628627.app632119;

public interface Controllable {
    void close();

    boolean isActive();
}
