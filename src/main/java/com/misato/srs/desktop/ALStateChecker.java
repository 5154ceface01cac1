/*
 * Asks OpenAL through LWJGL whether a sound source is currently playing.
 */
package com.misato.srs.desktop;

import com.misato.srs.DesktopSoundStateChecker;

import org.lwjgl.openal.AL10;

public class ALStateChecker implements DesktopSoundStateChecker {
    @Override public boolean isPlaying(int id) {
        // Paused, stopped and initial sources all return false; only the playing state counts.
        return AL10.alGetSourcei(id, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING;
    }
}
