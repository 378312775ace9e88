// Stand-in for Google Play games' saved games service, which cannot be had here. Saved games
// are kept in memory by name for each signed-in client. A commit made from a copy opened before
// the last commit is kept as a conflict, which the next open reports until it is resolved.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

class SnapshotStore implements Snapshots {
    private static class Slot {
        SnapshotMetadata metadata;
        byte[] data = new byte[0];
        int version;
        final ArrayDeque<Snapshot> conflicts = new ArrayDeque<>();
    }

    private static class OpenResult implements OpenSnapshotResult {
        private final Status mStatus;
        private final Snapshot mSnapshot;
        private final Snapshot mConflicting;
        private final String mConflictId;

        OpenResult(int status, Snapshot snapshot, Snapshot conflicting, String conflictId) {
            mStatus = new Status(status);
            mSnapshot = snapshot;
            mConflicting = conflicting;
            mConflictId = conflictId;
        }

        @Override
        public Status getStatus() {
            return mStatus;
        }

        @Override
        public Snapshot getSnapshot() {
            return mSnapshot;
        }

        @Override
        public Snapshot getConflictingSnapshot() {
            return mConflicting;
        }

        @Override
        public String getConflictId() {
            return mConflictId;
        }
    }

    private final Map<GoogleApiClient, Map<String, Slot>> mSlots = new WeakHashMap<>();

    private static <R extends Result> PendingResult<R> done(final R result) {
        return new PendingResult<R>() {
            @Override
            public R await() {
                return result;
            }
        };
    }

    private Slot slot(GoogleApiClient client, String name, boolean create) {
        Games.checkConnected(client);
        Map<String, Slot> slots = mSlots.get(client);
        if (slots == null) {
            slots = new HashMap<>();
            mSlots.put(client, slots);
        }
        Slot slot = slots.get(name);
        if (slot == null && create) {
            slot = new Slot();
            slot.metadata = new SnapshotMetadata(name, 0, null);
            slots.put(name, slot);
        }
        return slot;
    }

    private static OpenSnapshotResult opened(String name, Slot slot) {
        if (slot == null) {
            return new OpenResult(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null, null);
        }
        Snapshot current = new Snapshot(slot.metadata, slot.data, slot.version);
        if (slot.conflicts.isEmpty()) {
            return new OpenResult(GamesStatusCodes.STATUS_OK, current, null, null);
        }
        return new OpenResult(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, current, slot.conflicts.peek(), name);
    }

    @Override
    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName,
            boolean createIfNotFound) {
        return done(opened(fileName, slot(client, fileName, createIfNotFound)));
    }

    @Override
    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, SnapshotMetadata metadata) {
        return open(client, metadata.getUniqueName(), false);
    }

    @Override
    public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client,
            Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        String name = snapshot.getMetadata().getUniqueName();
        Slot slot = slot(client, name, true);
        SnapshotMetadata metadata = new SnapshotMetadata(name, System.currentTimeMillis(),
                metadataChange.getDescription());
        byte[] data = snapshot.getSnapshotContents().data();
        if (snapshot.baseVersion() == slot.version) {
            slot.metadata = metadata;
            slot.data = data;
            slot.version++;
        } else {
            slot.conflicts.add(new Snapshot(metadata, data, snapshot.baseVersion()));
        }
        final Status status = new Status(GamesStatusCodes.STATUS_OK);
        return done(new CommitSnapshotResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    /**
     * The body is empty in this stub, unlike Play services, which discards the snapshot's contents
     * and closes it.
     */
    @Override
    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
    }

    /** The chosen copy becomes the current one, written now; the oldest conflict is dropped. */
    @Override
    public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId,
            Snapshot snapshot) {
        Slot slot = slot(client, conflictId, false);
        if (slot != null && slot.conflicts.poll() != null) {
            slot.metadata = new SnapshotMetadata(conflictId, System.currentTimeMillis(),
                    snapshot.getMetadata().getDescription());
            slot.data = snapshot.getSnapshotContents().data();
            slot.version++;
        }
        return done(opened(conflictId, slot));
    }
}
