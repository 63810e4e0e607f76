/*
 * Common contract for the native-backed players: surface setup and release, input selection,
 * four-value channel switching and an event listener.
 */
package com.evmero.dvbcodec;

import java.io.IOException;

public abstract class BasePlayer {
    public abstract int changeChannel(int channel, int mode, int times, int cs);

    public abstract void initSurface(Object surface);

    public abstract void releaseSurface();

    public abstract void setInputFile(String path) throws IOException;

    public abstract void setPlayEventListener(PlayEventListener playEventListener);
}
