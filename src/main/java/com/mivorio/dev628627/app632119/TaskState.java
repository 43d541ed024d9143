package com.mivorio.dev628627.app632119;

/**
 * Progress of a background playlist task (a build or a file read or write).
 */
enum TaskState {
    PENDING,
    RUNNING,
    FINISHED,
    CANCELLED,
    FAILED
}
