// Stands in for the Facebook SDK's Profile: the signed-in user's id and name. Changing the current
// profile (or clearing it) tells every tracking ProfileTracker.
package com.facebook;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Profile {
    private static Profile current;
    static final List<ProfileTracker> TRACKERS = new ArrayList<ProfileTracker>();

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The user's picture on the Graph API host, at the given size. */
    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("https://graph.facebook.com/" + id + "/picture?width=" + width + "&height=" + height);
    }

    public static synchronized Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old;
        synchronized (Profile.class) {
            old = current;
            current = profile;
        }
        // Clearing always tells the trackers: the SDK would clear the profile it saved at the last sign-in.
        if (profile == null || !profile.equals(old)) {
            notifyTrackers(old, profile);
        }
    }

    private static void notifyTrackers(Profile oldProfile, Profile newProfile) {
        List<ProfileTracker> trackers;
        synchronized (TRACKERS) {
            trackers = new ArrayList<ProfileTracker>(TRACKERS);
        }
        for (ProfileTracker tracker : trackers) {
            tracker.onCurrentProfileChanged(oldProfile, newProfile);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Profile && String.valueOf(id).equals(String.valueOf(((Profile) o).id))
                && String.valueOf(name).equals(String.valueOf(((Profile) o).name));
    }

    @Override
    public int hashCode() {
        return String.valueOf(id).hashCode();
    }
}
