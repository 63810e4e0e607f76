/*
 * Callbacks the players raise for audio start, video size and the signal event.
 */
package com.evmero.dvbcodec;

public interface PlayEventListener {
    void onSignal();

    void onSize(int width, int height, int num, int den);

    void onStartPlay();
}
