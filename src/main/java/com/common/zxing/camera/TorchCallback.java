package com.common.zxing.camera;

/**
 * Turns the camera's torch on or off.
 */
public interface TorchCallback {
    void setTorch(boolean on);
}
