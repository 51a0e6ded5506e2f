// Stands in for the Facebook SDK's ProfileTracker: hears changes of the current Profile while tracking
// (tracking starts when it is made).
package com.facebook;

public abstract class ProfileTracker {
    public ProfileTracker() {
        startTracking();
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        synchronized (Profile.TRACKERS) {
            if (!Profile.TRACKERS.contains(this)) {
                Profile.TRACKERS.add(this);
            }
        }
    }

    public void stopTracking() {
        synchronized (Profile.TRACKERS) {
            Profile.TRACKERS.remove(this);
        }
    }
}
