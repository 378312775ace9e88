/*
 * Serializes access to each saved game by name across background threads. Callers await
 * waitForClosed(name) before opening. open wraps the library open so that a returned snapshot's
 * unique name enters a shared set, and commitAndClose or discardAndClose take that name out and
 * wake every waiter. One process-wide instance owns the set, and every read or change of it
 * happens while holding the coordinator's lock.
 */
package com.valvirio.change;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps a saved game open once at a time. Saves and loads run on background threads: each waits
 * until the name it wants is closed, and a snapshot that an open returns holds its name until it
 * is committed or discarded.
 */
public class SnapshotCoordinator {
    /**
     * Single shared instance, so every thread waits on and notifies the same monitor.
     */
    private static final SnapshotCoordinator INSTANCE = new SnapshotCoordinator();

    /**
     * Unique names of snapshots opened through this class and not yet closed, guarded by the
     * coordinator's lock. Being a set, two opens of one name hold one entry, so the first close
     * releases it.
     */
    private final Set<String> openNames = new HashSet<>();

    public static SnapshotCoordinator getInstance() {
        return INSTANCE;
    }

    public PendingResult<Result> waitForClosed(final String name) {
        return new PendingResult<Result>() {
            @Override
            public Result await() {
                synchronized (SnapshotCoordinator.this) {
                    // A loop rather than a single wait, because notifyAll wakes waiters for every
                    // name and each must recheck its own.
                    while (openNames.contains(name)) {
                        try {
                            SnapshotCoordinator.this.wait();
                        } catch (InterruptedException e) {
                            // An interrupt restores the thread's flag and stops the waiting, and
                            // await still returns an OK status.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                return new Status(GamesStatusCodes.STATUS_OK);
            }
        };
    }

    public PendingResult<Snapshots.OpenSnapshotResult> open(GoogleApiClient client, String name, boolean create) {
        return opened(Games.Snapshots.open(client, name, create));
    }

    public PendingResult<Snapshots.OpenSnapshotResult> open(GoogleApiClient client, SnapshotMetadata metadata) {
        return opened(Games.Snapshots.open(client, metadata));
    }

    public PendingResult<Snapshots.CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
            SnapshotMetadataChange change) {
        PendingResult<Snapshots.CommitSnapshotResult> result = Games.Snapshots.commitAndClose(client, snapshot, change);
        // closed runs as soon as commitAndClose hands back its pending result, without awaiting
        // it.
        closed(snapshot);
        return result;
    }

    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
        // A load that found no snapshot passes null: nothing was opened, so nothing is closed.
        if (snapshot != null) {
            Games.Snapshots.discardAndClose(client, snapshot);
            closed(snapshot);
        }
    }

    public PendingResult<Snapshots.OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId,
            Snapshot snapshot) {
        // Passes straight through without opened, so the snapshot this returns adds no name to the
        // set.
        return Games.Snapshots.resolveConflict(client, conflictId, snapshot);
    }

    private PendingResult<Snapshots.OpenSnapshotResult> opened(final PendingResult<Snapshots.OpenSnapshotResult> pending) {
        return new PendingResult<Snapshots.OpenSnapshotResult>() {
            @Override
            public Snapshots.OpenSnapshotResult await() {
                // Blocks the calling thread. Only a result that carries a snapshot records its
                // name, so a failed open holds nothing.
                Snapshots.OpenSnapshotResult result = pending.await();
                if (result.getSnapshot() != null) {
                    synchronized (SnapshotCoordinator.this) {
                        openNames.add(result.getSnapshot().getMetadata().getUniqueName());
                    }
                }
                return result;
            }
        };
    }

    private synchronized void closed(Snapshot snapshot) {
        openNames.remove(snapshot.getMetadata().getUniqueName());
        // Wakes all threads parked in waitForClosed.
        notifyAll();
    }
}
