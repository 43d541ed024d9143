/*
 * Subtype of Cancellable that adds no members of its own.
 */
package com.mivorio.dev628627.app632119;

public interface CancellableFuture extends Cancellable {
}
