/*
 * Given a FragmentActivity whose layout has custom_share_panel_container, adds a ShareFragment
 * there on the first open and routes open, close and state queries to it. dispatch shares with a
 * chosen target. It builds a FacebookSharer for the builtin SDK entry and an IntentSharer for any
 * other target, and both get the current contents map. Contents and mail targets are read at
 * dispatch time, so updates apply to later shares. The activity must forward onActivityResult here
 * for the confirmation toasts to show.
 */
package com.zentetix.miacore.social;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.social.sharers.FacebookSharer;
import com.zentetix.miacore.social.sharers.Sharer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Hosts a ShareFragment (the share targets) in the activity's custom_share_panel_container, as
 * CartPanel hosts the cart, and shares the contents (Id, Url, Title, Description, Image,
 * sectionId, contentId) with the target picked: Facebook through its SDK, mail apps with a
 * mailto intent, any other app with a SEND text intent.
 */
public class SharePanel {

    public interface DispatchListener {
        void onDispatchedSilently();
    }

    private final FragmentActivity activity;
    private ShareFragment shareFragment;
    /**
     * Passed as-is to each sharer at dispatch, so replacing it affects only later shares.
     */
    private HashMap<String, Object> contents = new HashMap<>();
    /**
     * Targets listed here are shared by a mailto intent instead of a SEND intent; an empty list
     * means none are.
     */
    private ArrayList<ResolveInfo> emailResolveInfos = new ArrayList<>();
    private DispatchListener dispatchListener;

    public SharePanel(FragmentActivity activity) {
        this.activity = activity;
    }

    public void updateContents(HashMap<String, Object> contents) {
        this.contents = contents != null ? contents : new HashMap<String, Object>();
    }

    public void setDispatchListener(DispatchListener dispatchListener) {
        this.dispatchListener = dispatchListener;
    }

    public void setEmailResolveInfos(ArrayList<ResolveInfo> emailResolveInfos) {
        this.emailResolveInfos = emailResolveInfos != null ? emailResolveInfos : new ArrayList<ResolveInfo>();
    }

    /**
     * The first call adds the panel (it opens once its pages are built); later calls open it.
     */
    public void open() {
        // Returns without doing anything when the layout lacks the container, so isClosed stays
        // true and the next call tries again.
        if (shareFragment == null) {
            View container = activity.findViewById(R.id.custom_share_panel_container);
            if (container == null) return;
            // Raises the container above its siblings so the panel draws over the rest of the
            // screen.
            container.bringToFront();
            shareFragment = ShareFragment.newInstance();
            // Gives the fragment its link back to this panel before the fragment is added.
            shareFragment.setSharePanel(this);
            activity.getSupportFragmentManager().beginTransaction().add(R.id.custom_share_panel_container, shareFragment, "ShareFragment").commit();
        } else {
            shareFragment.open();
        }
    }

    public void close() {
        // Skipped when the panel is already closed or was never added.
        if (!isClosed() && shareFragment != null) shareFragment.close();
    }

    public boolean isOpened() {
        return shareFragment != null && shareFragment.isOpened();
    }

    /**
     * Having no panel yet counts as closed.
     */
    public boolean isClosed() {
        return shareFragment == null || shareFragment.isClosed();
    }

    /**
     * Shares with a builtin SDK target (PackageRetriever.SDK_BUILTIN_FACEBOOK_CODE) without
     * showing the panel.
     */
    public void dispatchSilent(int builtinCode) {
        // Passing silent as true keeps dispatch from closing the panel, which was not shown for
        // this share.
        dispatch(PackageRetriever.createFromBuiltinSdk(builtinCode), true);
        if (dispatchListener != null) dispatchListener.onDispatchedSilently();
    }

    public void dispatch(ResolveInfo resolveInfo, boolean silent) {
        // A null target shares nothing, yet dispatchSilent still calls its listener afterward.
        if (resolveInfo == null) return;
        Sharer sharer;
        // Uses the same test the page uses to draw the builtin entry, so how an entry is drawn and
        // how it shares stay in step.
        if (SharePageFragment.isBuiltinFacebook(resolveInfo)) {
            sharer = new FacebookSharer(activity, resolveInfo, contents);
        } else {
            sharer = new IntentSharer(activity, resolveInfo, contents, isEmail(resolveInfo));
        }
        sharer.share();
        // A share from the panel closes it; a silent one leaves it as it was.
        if (!silent) close();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed shares show nothing.
        if (resultCode != Activity.RESULT_OK) return;
        // Maps request codes to confirmation texts; any other code gives 0 and no toast.
        int message = requestCode == PackageRetriever.EMAIL_CODE ? R.string.share_email_ok
                : requestCode == PackageRetriever.TWITTER_CODE ? R.string.share_twitter_ok
                : requestCode == PackageRetriever.WHATSAPP_CODE ? R.string.share_whatsapp_ok : 0;
        if (message != 0) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    private boolean isEmail(ResolveInfo resolveInfo) {
        for (ResolveInfo email : emailResolveInfos) {
            // Matches the exact activity, by package and class name and ignoring case, so another
            // activity of the same mail app is not treated as mail.
            if (email.activityInfo.packageName.equalsIgnoreCase(resolveInfo.activityInfo.packageName)
                    && email.activityInfo.name.equalsIgnoreCase(resolveInfo.activityInfo.name))
                return true;
        }
        return false;
    }

    /**
     * Hands the message to the target app by intent.
     */
    private static class IntentSharer extends Sharer {
        private final boolean email;

        IntentSharer(Activity activity, ResolveInfo resolveInfo, HashMap<String, Object> contents, boolean email) {
            super(activity, resolveInfo, contents);
            this.email = email;
        }

        @Override
        public void share() {
            Intent intent;
            int requestCode;
            String packageName = resolveInfo.activityInfo.packageName;
            if (email) {
                // A mailto with no recipient, the title as subject and the built message as body
                // text.
                intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, Title);
                requestCode = PackageRetriever.EMAIL_CODE;
            } else {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Only the two known packages get a code that can lead to a toast; others get -1,
                // and a negative request code makes startActivityForResult deliver no result.
                requestCode = PackageRetriever.TWITTER_PACKAGE.equalsIgnoreCase(packageName) ? PackageRetriever.TWITTER_CODE
                        : PackageRetriever.WHATSAPP_PACKAGE.equalsIgnoreCase(packageName) ? PackageRetriever.WHATSAPP_CODE : -1;
            }
            intent.putExtra(Intent.EXTRA_TEXT, buildMessage());
            // Targets the exact activity that was picked, so no app chooser appears.
            intent.setClassName(packageName, resolveInfo.activityInfo.name);
            try {
                activity.startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException e) {
                Logger.onChannel(Channel.DEBUG, "# share target not found: " + packageName);
                Toast.makeText(activity, R.string.share_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
