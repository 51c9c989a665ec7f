/*
 * Stand-in for com.wonderkiln.camerakit (CameraKit), which no registry serves.
 */
package com.wonderkiln.camerakit;

/**
 * Receives the result of a CameraView action, on the main thread.
 */
public interface CameraKitEventCallback<T> {
    void callback(T event);
}
