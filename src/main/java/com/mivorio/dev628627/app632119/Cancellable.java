/*
 * Contract for cancelling work, with a flag that allows interrupting work already running.
 */
package com.mivorio.dev628627.app632119;

public interface Cancellable {
    boolean cancel(boolean mayInterruptIfRunning);
}
