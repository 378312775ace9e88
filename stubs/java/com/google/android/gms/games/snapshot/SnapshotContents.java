// Stand-in for Google Play games' SnapshotContents, which cannot be had here.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    private byte[] mData;

    SnapshotContents(byte[] data) {
        mData = data.clone();
    }

    public boolean writeBytes(byte[] content) {
        mData = content.clone();
        return true;
    }

    public byte[] readFully() throws IOException {
        return mData.clone();
    }

    public byte[] data() {
        return mData.clone();
    }
}
