/*
 * Base class for acquisition sources: start and stop flip the isStarted flag and call the doStart
 * and doStop hooks only on a real state change, so repeated calls are ignored. Subclasses override
 * the hooks and getLastValues, which returns null here, meaning no new data.
 */
package com.teldafen.models.acq;

import com.teldafen.models.DataBuffer;

/**
 * The Superclass of all the acq source classes.
 */
public class AcqSource {

    private String channelId;
    private boolean isStarted;
    private long delay;

    public AcqSource() {
    }

    public void start() {
        start(0L);
    }

    public void stop() {
        if (isStarted) {
            doStop();
            isStarted = false;
        }
    }

    /**
     * The delay is stored before doStart so a subclass hook can read it through getDelay; a second
     * start while running keeps the old delay.
     */
    public void start(long delay) {
        if (!isStarted()) {
            setDelay(delay);
            doStart();
            isStarted = true;
        }
    }

    public void restart() {
        stop();
        start();
    }

    public void restart(int delay) {
        stop();
        start(delay);
    }

    public void doStart() {
    }

    public void doStop() {

    }

    public DataBuffer getLastValues() {
        return null;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public boolean isStarted() {
        return isStarted;
    }

    /**
     * Sets the flag without calling doStart or doStop.
     */
    public void setStarted(boolean isStarted) {
        this.isStarted = isStarted;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }
}
