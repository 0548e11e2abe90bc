package com.solvito.tiku.json;

/**
 * One lecture row of the local database: its download status and the path of the downloaded file.
 */
public class LiveVod {

    public String status;

    public String localPath;
}
