/*
 * Finishes a cache file deletion: on success it marks the entry as not stored and READY and
 * broadcasts the deletion, otherwise it broadcasts an error.
 */
package com.mivorio.dev628627.app632119;

final class FileDeleteCallback implements FileDeleteListener {

    final AudioCacheService service;
    final String path;
    final String fileName;

    FileDeleteCallback(AudioCacheService service, String path, String fileName) {
        this.service = service;
        this.path = path;
        this.fileName = fileName;
    }

    @Override
    public final void onResult(boolean success) {
        if (success) {
            // The stored flag is cleared before the status change and the broadcast.
            service.cache.putBoolean(path, false);
            service.cache.putStatus(path, CacheStatus.READY);
            service.broadcastDeleted(path, fileName);
        } else {
            // The error message names the file that could not be deleted.
            service.broadcastErrorMessage(path, service.getString(R.string.unable_to_delete_file, fileName));
        }
    }
}
