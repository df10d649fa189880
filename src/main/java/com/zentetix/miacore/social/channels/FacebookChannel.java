/*
 * Connects the app to Facebook through the SimpleFacebook singleton and keeps the signed-in user's
 * profile as a JSONObject. login starts an SDK login; when it succeeds, a second asynchronous
 * request fetches a fixed list of profile fields, which are converted to JSON, cached in
 * profileData and passed to the caller's onSuccess. Every login or profile failure reaches the
 * caller as onError(null). getUserData only reads that cache, so it returns data only after a
 * login on the same instance has completed its profile fetch.
 */
package com.zentetix.miacore.social.channels;

import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnLogoutListener;
import com.sromku.simple.fb.listeners.OnNewPermissionsListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.utils.Attributes;
import com.sromku.simple.fb.utils.PictureAttributes;

import java.util.List;

import org.json.JSONObject;

public class FacebookChannel implements SocialChannel
{
    /**
     * Starts null and is set only inside the profile callback; it holds null again if
     * convertProfileToObject threw during conversion.
     */
    private JSONObject profileData;

    /**
     * Used only by askPermissions; login itself does not pass these permissions to the SDK.
     */
    private Permission[] permissions = new Permission[]{
            Permission.USER_PHOTOS,Permission.EMAIL,Permission.PUBLISH_ACTION,Permission.USER_BIRTHDAY,Permission.USER_LOCATION
    };

    /**
     * Wraps the caller's listener for one login attempt; fail, exception, cancel and a failed
     * profile request all end in onError(null), so the caller never receives the reason.
     */
    private OnLoginListener getOnLoginListener(final OnResponseListener responseListener){
        return new OnLoginListener() {
            @Override
            public void onLogin(String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions) {
                // Asks for the profile picture as a 500 by 500 square.
                PictureAttributes pictureAttributes = Attributes.createPictureAttributes();
                pictureAttributes.setHeight(500);
                pictureAttributes.setWidth(500);
                pictureAttributes.setType(PictureAttributes.PictureType.SQUARE);

                // Fields requested from the Graph profile; convertProfileToObject copies only some
                // of them into the JSON, so adding a field here alone does not expose it to
                // callers.
                Profile.Properties properties = new Profile.Properties.Builder()
                        .add("id")
                        .add("name")
                        .add("email")
                        .add("gender")
                        .add("languages")
                        .add("first_name")
                        .add("middle_name")
                        .add("last_name")
                        .add("locale")
                        .add("location")
                        .add("birthday")
                        .add("picture",pictureAttributes)
                        .build();
                // Login success is not reported yet: the caller is notified only after this
                // profile request returns.
                SimpleFacebook.getInstance().getProfile(properties, new OnProfileListener() {
                    @Override
                    public void onComplete(Profile response) {
                        super.onComplete(response);
                        // The cache is filled before onSuccess runs, so a getUserData call made
                        // from inside the caller's listener already sees the new profile.
                        FacebookChannel.this.profileData = FacebookChannel.this.convertProfileToObject(response);
                        responseListener.onSuccess(FacebookChannel.this.profileData);
                    }

                    @Override
                    public void onException(Throwable throwable) {
                        super.onException(throwable);
                        responseListener.onError(null);
                    }

                    @Override
                    public void onThinking() {
                        super.onThinking();
                    }
                });
            }

            @Override
            public void onFail(String reason) {
                responseListener.onError(null);

            }

            @Override
            public void onException(Throwable throwable) {
                responseListener.onError(null);
            }

            @Override
            public void onCancel() {
                responseListener.onError(null);
            }
        };
    }

    @Override
    public void login(OnResponseListener listener) {
        // A new listener is built per call, so several overlapping logins each report to their own
        // caller.
        SimpleFacebook.getInstance().login(this.getOnLoginListener(listener));
    }

    @Override
    public void logout(OnResponseListener response) {
        SimpleFacebook.getInstance().logout(new OnLogoutListener() {
            @Override
            public void onLogout() {
                // Logout succeeds with no payload, and profileData keeps the last profile.
                response.onSuccess(null);
            }
        });
    }

    @Override
    public boolean sessionIsActive() {
        // Asks the SDK directly and ignores profileData, so this can be true while getUserData
        // still reports an error on a fresh instance.
        return SimpleFacebook.getInstance().isLogin();
    }

    @Override
    public void getUserData(OnResponseListener listener) {
        // Never contacts Facebook; it only returns what the last completed login cached.
        if(this.profileData != null){
            listener.onSuccess(this.profileData);
        } else {
            listener.onError(null);
        }

    }

    /**
     * Email is stored under both "usr" and "email", and the SDK token is read when conversion
     * runs. Any exception while filling the object makes the whole result null instead of a
     * partial object.
     */
    private JSONObject convertProfileToObject(Profile ob){
        JSONObject profileJSON = new JSONObject();
        try{
            profileJSON.put("usr",ob.getEmail());
            profileJSON.put("gender",ob.getGender());
            profileJSON.put("last_name",ob.getLastName());
            profileJSON.put("first_name",ob.getFirstName());
            profileJSON.put("birthday",ob.getBirthday());
            profileJSON.put("email",ob.getEmail());
            profileJSON.put("fb_access_token",SimpleFacebook.getInstance().getToken());
            profileJSON.put("fb_user_id",ob.getId());

            String cityFromFb = "";
            if(ob.getLocation() != null){ //Puede que no devuelva valor...
                cityFromFb = ob.getLocation().getName();
            }

            // cityFromFb stays "" when the profile has no location, so "city" is still written as
            // a string.
            profileJSON.put("city",cityFromFb);
            profileJSON.put("ccode",ob.getLocale());



        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        return profileJSON;
    }

    /**
     * Requests the permissions array only when none of the three names is among the granted
     * permissions. The result callbacks do nothing except print exceptions.
     */
    private void askPermissions(){
        if(!SimpleFacebook.getInstance().getGrantedPermissions().contains("public_profile") && !SimpleFacebook.getInstance().getGrantedPermissions().contains("email") && !SimpleFacebook.getInstance().getGrantedPermissions().contains("contact_email") ){
            SimpleFacebook.getInstance().requestNewPermissions(permissions, new OnNewPermissionsListener() {
                @Override
                public void onSuccess(String accessToken, List<Permission> currentGrantedPermissions, List<Permission> declinedPermissions) {

                }

                @Override
                public void onFail(String reason) {

                }

                @Override
                public void onException(Throwable throwable) {
                    throwable.printStackTrace();
                }

                @Override
                public void onCancel() {

                }
            });

        }
    }

}
