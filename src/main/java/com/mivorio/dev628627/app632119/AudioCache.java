package com.mivorio.dev628627.app632119;

/**
 * An interface that stores cache items keyed by URL.
 */
public interface AudioCache {
    /**
     * Attaches a listener on status updates.
     *
     * @param listener the listener to be notified when the status changes
     */
    void addListener(final CacheListener listener);

    /**
     * Returns the path where cached streams are stored.
     *
     * @return the path where cached streams should be stored
     */
    String getDirectory();

    /**
     * Checks whether the item for the given key is stored.
     *
     * @param url the key for the metadata
     * @return whether the item is stored
     */
    boolean isStored(String url);

    /**
     * Gets the metadata stored for the given key.
     *
     * @param url the key for the metadata
     * @return the metadata stored at key
     */
    CacheItem getItem(String url);

    /**
     * Associates text with a key.
     *
     * @param url   the key into the map
     * @param value the value to be stored
     */
    void putString(String url, String value);

    /**
     * Associates an integer with a key.
     *
     * @param url   the key into the map
     * @param value the value to be stored
     */
    void putInt(String url, int value);

    /**
     * Associates a Boolean with a key.
     *
     * @param url   the key into the map
     * @param value the value to be stored
     */
    void putBoolean(String url, boolean value);

    /**
     * Associates a {@link CacheStatus} with a key.
     *
     * @param url   the key into the map
     * @param value the value to be stored
     */
    void putStatus(String url, CacheStatus value);

    /**
     * Associates a {@link CacheStatus} with a key and an integer,
     * too.
     *
     * @param url    the key into the map
     * @param status the value to be stored
     * @param value  an integer value to be associated with the status
     */
    void putStatusWithInt(String url, int value, CacheStatus status);

    /**
     * Gets the URI stored for the given key.
     *
     * @param url the key for the metadata
     * @return the URI stored at key
     */
    String getUri(String url);

    /**
     * Gets the title stored for the given key.
     *
     * @param url the key for the metadata
     * @return the title stored at key
     */
    String getTitle(String url);

    /**
     * Gets the file path stored for the given key.
     *
     * @param url the key for the metadata
     * @return the file path stored at key
     */
    String getPath(String url);

    /**
     * Gets the integer stored for the given key.
     *
     * @param url the key for the metadata
     * @return the integer stored at key
     */
    int getInt(String url);

    /**
     * Checks if an item is present for the given key.
     *
     * @param url the key to be checked
     * @return whether the key is present
     */
    boolean contains(String url);

    /**
     * Obtains the current status of the object.
     *
     * @param url the key to be checked
     * @return the object's current {@link CacheStatus}
     */
    CacheStatus getStatus(String url);
}
