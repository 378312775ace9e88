// Stand-in for the expansion downloader library's DownloadProgressInfo, which no registry serves.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
}
