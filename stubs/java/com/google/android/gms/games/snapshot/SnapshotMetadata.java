// Stand-in for Google Play games' SnapshotMetadata, which cannot be had here. It is Parcelable,
// as activity results carry it.
package com.google.android.gms.games.snapshot;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Unlike the Play Games library, where SnapshotMetadata is an interface filled in by the service,
 * this stub is a plain class with a public constructor that holds only a name, a timestamp and a
 * description.
 */
public class SnapshotMetadata implements Parcelable {
    private final String mUniqueName;
    private final long mLastModifiedTimestamp;
    private final String mDescription;

    public SnapshotMetadata(String uniqueName, long lastModifiedTimestamp, String description) {
        mUniqueName = uniqueName;
        mLastModifiedTimestamp = lastModifiedTimestamp;
        mDescription = description;
    }

    public String getUniqueName() {
        return mUniqueName;
    }

    public long getLastModifiedTimestamp() {
        return mLastModifiedTimestamp;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUniqueName);
        dest.writeLong(mLastModifiedTimestamp);
        dest.writeString(mDescription);
    }

    public static final Creator<SnapshotMetadata> CREATOR = new Creator<SnapshotMetadata>() {
        @Override
        public SnapshotMetadata createFromParcel(Parcel in) {
            return new SnapshotMetadata(in.readString(), in.readLong(), in.readString());
        }

        @Override
        public SnapshotMetadata[] newArray(int size) {
            return new SnapshotMetadata[size];
        }
    };

    @Override
    public String toString() {
        return "SnapshotMetadata{" + mUniqueName + ", " + mLastModifiedTimestamp + "}";
    }
}
