/*
 * Answers an AR start request at once, with no network call. onArStarted gets ARViewIsNotAvailable
 * when ARSupport.isAvailable() is true and UnsupportedARProcessAPI when it is false. The listener
 * is called on whichever thread runs the task.
 */
package com.zennolor.lightid.sdk.embedded.internal.webservice;

import com.zennolor.lightid.sdk.embedded.internal.controller.CameraController;
import com.zennolor.lightid.sdk.embedded.internal.controller.ar.ARSupport;

/**
 * Starts AR for a router id the app names without a marker: this SDK build's AR support
 * (ARSupport) decides whether AR can run; the listener hears the outcome.
 */
class LicenseInfoTask implements Runnable {
    private final String licenseKey;
    private final CameraController.ARListener listener;

    LicenseInfoTask(String licenseKey, CameraController.ARListener listener) {
        this.licenseKey = licenseKey;
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onArStarted(ARSupport.isAvailable()
                ? CameraController.CameraError.ARViewIsNotAvailable
                : CameraController.CameraError.UnsupportedARProcessAPI);
    }
}
