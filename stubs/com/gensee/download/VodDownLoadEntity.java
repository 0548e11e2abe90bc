/*
 * Stand-in for the Gensee VOD SDK's download entry, which can't be had here: one recording in
 * VodDownLoader's list.
 */
package com.gensee.download;

import java.io.Serializable;

public class VodDownLoadEntity implements Serializable {

    final String downLoadId;
    final String nickName;
    final String vodSubject;
    long nLength;
    int nStatus;
    int nPercent;

    VodDownLoadEntity(String downLoadId, String nickName, String vodSubject) {
        this.downLoadId = downLoadId;
        this.nickName = nickName;
        this.vodSubject = vodSubject;
    }

    public String getDownLoadId() {
        return downLoadId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getVodSubject() {
        return vodSubject;
    }

    public int getnStatus() {
        return nStatus;
    }

    public int getnPercent() {
        return nPercent;
    }

    public long getnLength() {
        return nLength;
    }
}
