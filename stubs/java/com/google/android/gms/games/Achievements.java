// Stand-in for Google Play games' achievements API, which cannot be had here. Unlocked ids are
// kept for each signed-in client; the achievements screen's intent lists them.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class Achievements {
    public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
    public static final String EXTRA_UNLOCKED = "unlocked";

    private final Map<GoogleApiClient, Set<String>> mUnlocked = new WeakHashMap<>();

    public synchronized void unlock(GoogleApiClient client, String id) {
        Games.checkConnected(client);
        unlocked(client).add(id);
    }

    public synchronized Intent getAchievementsIntent(GoogleApiClient client) {
        Games.checkConnected(client);
        return new Intent(ACTION_VIEW_ACHIEVEMENTS)
                .putStringArrayListExtra(EXTRA_UNLOCKED, new ArrayList<>(unlocked(client)));
    }

    private Set<String> unlocked(GoogleApiClient client) {
        Set<String> ids = mUnlocked.get(client);
        if (ids == null) {
            ids = new LinkedHashSet<>();
            mUnlocked.put(client, ids);
        }
        return ids;
    }
}
