/*
 * Publishes the share contents as a public Facebook feed post and reports each published post to
 * LoyaltyManager. If there is no SDK session or token, share stores the built feed and its publish
 * listener and starts a login with this object as the listener. onLogin then publishes the stored
 * post once and clears it. Failed, cancelled or thrown logins are ignored, so the stored post
 * waits for a later successful login on this instance.
 */
package com.zentetix.miacore.social.sharers;

import android.app.Activity;
import android.content.pm.ResolveInfo;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.LoyaltyManager;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.entities.Privacy;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.util.HashMap;
import java.util.List;

public class FacebookSharer extends  Sharer implements OnLoginListener  {


    /**
     * Empty on purpose for the flow: the pending feed stays stored after a cancelled or failed
     * login.
     */
    @Override
    public void onCancel() {

    }

    @Override
    public void onFail(String reason) {

    }

    @Override
    public void onException(Throwable throwable) {

    }


    public FacebookSharer(Activity activity, ResolveInfo resolveInfo, HashMap<String, Object> contents) {
        super(activity, resolveInfo, contents);
    }

    @Override
    public void share() {
        Logger.onChannel(Channel.DEBUG, "# SHARING WITH FacebookSharer");

        // After a successful publish it sends the post id, the app user id, the session token, the
        // Facebook access token and the content identifiers as a SHARE_FACEBOOK loyalty call.
        final OnPublishListener onPublishListener = new OnPublishListener() {
            @Override
            public void onComplete(String response) {
                Logger.onChannel(Channel.DEBUG, "# COMPLETED! POST-ID : " + response);
                HashMap<String,String> params = new HashMap<>();
                params.put("userid",FacebookSharer.this.activity.getResources().getString(R.string.user_id));
                params.put("token", MIAAuthenticationService.getInstance().session.getToken());
                params.put("post_id",response);

                // The access token is read when publishing completes, not when share was called.
                params.put("access_token", SimpleFacebook.getInstance().getAccessToken().getToken());

                // These read the raw contents map rather than the fields parsed by Sharer; a
                // missing key is sent as "".
                params.put("content_type",FacebookSharer.this.contents.get("sectionId") != null ? FacebookSharer.this.contents.get("sectionId").toString() : "");
                params.put("content_id",FacebookSharer.this.contents.get("contentId") != null ? FacebookSharer.this.contents.get("contentId").toString() : "");

                LoyaltyManager.loyaltyCall(FacebookSharer.this.activity,params, LoyaltyManager.CallType.SHARE_FACEBOOK);
            }
        };


        Feed.Builder feedBuilder = new Feed.Builder();

        // The length>1 checks skip empty and single-character values alike.
        if(this.Title!=null && this.Title.length()>1){
            feedBuilder.setName(this.Title);
        }
        if(this.Description!=null && this.Description.length()>1){
            feedBuilder.setDescription(this.Description);
        }
        if(this.Url!=null && this.Url.length()>1){
            feedBuilder.setLink(this.Url);
        }
        if(this.Image!=null && this.Image.length()>1){
            feedBuilder.setPicture(this.Image);
        }
        // When neither a usable Url nor an Image is present, the configured default app URL
        // becomes the link.
        if((this.Url!=null && this.Url.length()>1) || (this.Image!=null && this.Image.length()>1)){

        }else{
            feedBuilder.setLink(IPConstants.getKeySafely("app_std_app_default_url"));
        }

        // Sets the post's privacy to EVERYONE.
        Privacy privacy = new Privacy.Builder()
                .setPrivacySettings(Privacy.PrivacySettings.EVERYONE)
                .build();
        feedBuilder.setPrivacy(privacy);

        feedBuilder.setCaption(activity.getResources().getString(R.string.app_name));



        final Feed feed = feedBuilder.build();


        // Publishing waits for a login when the instance, access token or token string is missing.
        if(SimpleFacebook.getInstance() == null || SimpleFacebook.getInstance().getAccessToken() == null || SimpleFacebook.getInstance().getToken() == null) {

            // Not logged in: keep the post and publish it once onLogin is called
            this.feedForCallback = feed;
            this.onPublishListenerForCallback = onPublishListener;
            // Passing this routes the login result to onLogin below, which publishes the stored
            // feed.
            SimpleFacebook.getInstance().login(this);

        }else{
            // The session already exists, so the post is published at once and nothing is stored.
            SimpleFacebook.getInstance().publish(feed,true,onPublishListener);
        }
    }

    /**
     * Only one pending post is held; a second share before login completes replaces the first.
     */
    private Feed feedForCallback = null;
    private OnPublishListener onPublishListenerForCallback = null;

    @Override
    public void onLogin(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions) {
        // Both values must be present, and both are cleared after publishing, so a later login
        // does not post the same feed again.
        if(this.feedForCallback != null && this.onPublishListenerForCallback != null){
            SimpleFacebook.getInstance().publish(this.feedForCallback,true,this.onPublishListenerForCallback);
            this.feedForCallback = null;
            this.onPublishListenerForCallback = null;
        }
    }

}
