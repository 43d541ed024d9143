/*
 * Three audio focus levels: no focus without ducking, no focus with ducking allowed, and focused.
 */
package com.mivorio.dev628627.app632119;

enum AudioFocusState {
    NoFocusNoDuck,
    NoFocusCanDuck,
    Focused
}
