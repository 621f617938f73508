package com.renletro.api;

/** The terminal's magnetic stripe reader. */
public interface MagneticReader {
    /** Track 2 of the card swiped, without its sentinels; null when none could be read. */
    String readTrack();
}
