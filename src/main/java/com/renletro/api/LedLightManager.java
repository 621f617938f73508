package com.renletro.api;

/** The terminal's LED service. */
public interface LedLightManager {
}
