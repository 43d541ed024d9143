/*
 * Each table is indexed by an enum constant's ordinal and holds a case number from 1 to 3, with 0
 * for any constant not listed; for example RepeatMode.ONE_TRACK.ordinal() maps to 2.
 */
package com.mivorio.dev628627.app632119;

// Ordinal lookup tables for switches over PlaylistStatus and RepeatMode
final class EnumSwitchMap {
    static final int[] playlistErrorMap =
            new int[PlaylistStatus.values().length];
    static final int[] repeatModeMap;

    static {
        // Each entry is set in its own try, so a NoSuchFieldError on one constant leaves only that
        // slot at 0.
        try {
            playlistErrorMap[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) { }
        try {
            playlistErrorMap[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) { }
        try {
            playlistErrorMap[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) { }
        repeatModeMap = new int[RepeatMode.values().length];
        try {
            repeatModeMap[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) { }
        try {
            repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) { }
        try {
            repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) { }
    }
}
