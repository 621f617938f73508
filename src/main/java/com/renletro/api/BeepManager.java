package com.renletro.api;

/** The terminal's beeper service. */
public interface BeepManager {
}
