/*
 * Reports whether the numbered sound is playing; AudioHandler asks about sounds 1 and 2.
 */
package com.misato.srs;

public interface DesktopSoundStateChecker {
	boolean isPlaying(int sound);
}
