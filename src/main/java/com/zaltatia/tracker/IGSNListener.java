package com.zaltatia.tracker;

/**
 * Implemented by the game and handed to GSNTracker.setListener. Each install variant calls it
 * with the raw source before the payload is built.
 */
public interface IGSNListener {
    void onInstallReferrer(String source);
}
