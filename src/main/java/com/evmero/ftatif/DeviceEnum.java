package com.evmero.ftatif;

/**
 * The kinds of tuner the input drives; the stored device type is the constant's name.
 */
public enum DeviceEnum {
    USBTuner,
    NetTuner;

    /**
     * Same as name(), so renaming a constant changes the stored device type.
     */
    public String getName() {
        return name();
    }
}
