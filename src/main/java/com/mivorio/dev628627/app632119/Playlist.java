package com.mivorio.dev628627.app632119;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, the modes that choose the next track, and the
 * playback state of the player that plays it. Its id ("PodcastNNNNN/...") names the podcast; the
 * part before the slash is the assets folder of its bundled tracks.
 */
final class Playlist {
    private static final Random RANDOM = new Random();

    private final String id, title, description, author, imageUrl, link, date, episodeClassName;
    private final List<AudioItem> items;
    private ShuffleMode shuffleMode;
    private RepeatMode repeatMode;
    private int currentIndex = -1;
    private PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * When its tracks were expanded: the time it was built, or for a playlist read back from its
     * file, the time that file keeps.
     */
    long timestamp = System.currentTimeMillis();

    Playlist(String id, String title, String description, String author, String imageUrl, String link,
             String date, String episodeClassName, List<AudioItem> items, ShuffleMode shuffleMode,
             RepeatMode repeatMode) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.author = author;
        this.imageUrl = imageUrl;
        this.link = link;
        this.date = date;
        this.episodeClassName = episodeClassName;
        this.items = new ArrayList<AudioItem>(items);
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
    }

    /**
     * True when a track types array holds a feed entry, which the playlist manager expands.
     */
    static boolean isExpandable(Context context, int typesId, int filesId) {
        for (String type : context.getResources().getStringArray(typesId)) {
            if (SourceType.fromTypeName(type) == SourceType.FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before playlists are compared; a built playlist needs no further check.
     */
    static void validate() {
    }

    String getId() {
        return id;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    String getAuthor() {
        return author;
    }

    String getImageUrl() {
        return imageUrl;
    }

    String getLink() {
        return link;
    }

    String getDate() {
        return date;
    }

    /**
     * The episode screen that shows this playlist's tracks.
     */
    String getEpisodeClassName() {
        return episodeClassName;
    }

    String getFolder() {
        int slash = id.indexOf('/');
        return slash < 0 ? "" : id.substring(0, slash);
    }

    List<AudioItem> getTracks() {
        return new ArrayList<AudioItem>(items);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index out of range.
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getTrackUri(int index) {
        return isValidIndex(index) ? items.get(index).getUri() : null;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(AudioItem item) {
        return item == null ? -1 : indexOfUri(item.getUri());
    }

    boolean contains(String uri) {
        return indexOfUri(uri) != -1;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * True when the index names a track.
     */
    boolean setCurrentIndex(int index) {
        currentIndex = index;
        return isValidIndex(index);
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the track that follows: a random other one when shuffling, the same one when a
     * track ended under ONE_TRACK, and past the last one only under ALL_TRACKS. Returns false when
     * there is no next track.
     */
    boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            int index;
            do {
                index = RANDOM.nextInt(items.size());
            } while (index == currentIndex);
            currentIndex = index;
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves to the track before, from the first to the last only under ALL_TRACKS.
     */
    boolean previous() {
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    void setShuffleMode(ShuffleMode mode) {
        shuffleMode = mode;
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
    }

    /**
     * The same playlist, perhaps another copy of it: the ids match.
     */
    boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /**
     * The very same object.
     */
    boolean isIdentical(Object other) {
        return this == other;
    }
}
