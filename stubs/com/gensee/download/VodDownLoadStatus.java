/*
 * Stand-in for the Gensee VOD SDK's download states, which can't be had here: the states the app
 * reads, each a distinct small number.
 */
package com.gensee.download;

public enum VodDownLoadStatus {
    BEGIN(1), START(2), WAIT(3), DENY(4), FINISH(5), STOP(6), FAILED(7);

    private final int status;

    VodDownLoadStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
