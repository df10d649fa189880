/*
 * Keeps a static reference to the live "more" screen for as long as it exists. After a login it
 * replays a deferred navigation: the section instance id stored in ObjectStore under
 * MORE_INTENT_TO is read and then removed. NavigationFactory turns that id into an intent, which
 * is started after the permission requests. onCreate sets the static field, and onDestroy clears
 * it only if it still points at this instance.
 */
package com.zentetix.miacore.core;

import android.content.Intent;
import android.os.Bundle;

import com.zentetix.miacore.objectstore.ObjectStore;

/**
 * The "more" screen of the navigation. While it exists, getMIAMoreActivity returns it, and after
 * a login resolveMoreIntentTo opens the section (instance id) stored under MORE_INTENT_TO, once.
 */
public class MIAMoreActivity extends ZenteTixActivity {

    public static final String MORE_INTENT_TO = "MORE_INTENT_TO";

    private static MIAMoreActivity moreActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        moreActivity = this;
        onCreateContentView();
    }

    @Override
    public void onCreateContentView() {
    }

    @Override
    protected void onDestroy() {
        // Clear the field only when it still points at this activity; otherwise a newer instance
        // created before the old one was destroyed would lose its reference.
        if (moreActivity == this) {
            moreActivity = null;
        }
        super.onDestroy();
    }

    public static MIAMoreActivity getMIAMoreActivity() {
        return moreActivity;
    }

    public void resolveMoreIntentTo() {
        ObjectStore objectStore = new ObjectStore(this);
        if (!objectStore.contains(MORE_INTENT_TO)) {
            return;
        }
        String instanceId = objectStore.get(MORE_INTENT_TO, String.class);
        // The key is removed before the intent is looked up, so the stored target is used once,
        // even when no intent is found for it.
        objectStore.remove(MORE_INTENT_TO);
        Intent intent = NavigationFactory.getInstance().getIntentByInstance(this, instanceId);
        if (intent != null) {
            NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, intent);
        }
    }
}
