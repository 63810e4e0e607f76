package com.evmero.ftatif;

/**
 * Told by a setup's findDevice whether its tuner is there; may be called from any thread.
 */
public interface DeviceListener {
    /**
     * found is false when no tuner of the setup's kind answered.
     */
    void onDevice(boolean found);
}
