// Stand-in for Google Play games' Snapshot, which cannot be had here: an opened copy of a saved
// game, with the version of the store that it was opened at.
package com.google.android.gms.games.snapshot;

public class Snapshot {
    private final SnapshotMetadata mMetadata;
    private final SnapshotContents mContents;
    private final int mBaseVersion;

    public Snapshot(SnapshotMetadata metadata, byte[] data, int baseVersion) {
        mMetadata = metadata;
        mContents = new SnapshotContents(data);
        mBaseVersion = baseVersion;
    }

    public SnapshotMetadata getMetadata() {
        return mMetadata;
    }

    public SnapshotContents getSnapshotContents() {
        return mContents;
    }

    public int baseVersion() {
        return mBaseVersion;
    }
}
