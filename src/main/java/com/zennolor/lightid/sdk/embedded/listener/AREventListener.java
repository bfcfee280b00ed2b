package com.zennolor.lightid.sdk.embedded.listener;

/** The app's listener for AR processing (this SDK build reports nothing through it). */
public interface AREventListener {
}
