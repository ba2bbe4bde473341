// Stand-in for React Native (the host program that loads this module), whose bridge needs its own native
// libraries and cannot run off a device: only the members this project calls, backed by plain Java.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
    private final CopyOnWriteArrayList<ActivityEventListener> listeners = new CopyOnWriteArrayList<>();
    private Activity currentActivity;

    public ReactApplicationContext(Context base) {
        super(base.getApplicationContext());
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        listeners.add(listener);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** Host side: the activity in front becomes the current one. */
    public void onHostResume(Activity activity) {
        // This stub holds the activity strongly, while React Native keeps it in a weak reference.
        currentActivity = activity;
        if (activity instanceof com.facebook.react.ReactActivity) {
            ((com.facebook.react.ReactActivity) activity).setReactContext(this);
        }
    }

    /** Host side: hands an activity result to every module listening. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener l : listeners) l.onActivityResult(activity, requestCode, resultCode, data);
    }
}
