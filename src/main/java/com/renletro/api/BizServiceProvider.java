package com.renletro.api;

/** The terminal's business service, on the side of an app that provides it. */
public interface BizServiceProvider {
}
