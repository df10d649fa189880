/*
 * Base class for share targets; its constructor turns the untyped contents map into string fields
 * and then subclasses publish them in share. Missing entries become "", a missing or empty Url
 * falls back to the configured default app URL, and a usable Image name is rewritten into a CDN
 * URL sized to the screen width. buildMessage and buildMessengerMessage assemble plain-text shares
 * from those fields for subclasses.
 */
package com.zentetix.miacore.social.sharers;

import android.app.Activity;
import android.content.pm.ResolveInfo;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;

public abstract class Sharer {

    protected Activity activity;
    protected HashMap<String, Object> contents;
    protected ResolveInfo resolveInfo;

    protected String Id;
    protected String Title;
    protected String Description;
    protected String Url;
    protected String Image;
    protected String sectionId;
    protected String contentType;
    protected String contentId;

    protected HashMap<String,String> adMap;

    public Sharer(Activity activity, ResolveInfo resolveInfo, HashMap<String, Object> contents) {

        this.activity = activity;
        this.resolveInfo = resolveInfo;
        this.contents = contents;

        // Present values are converted with toString, so non-string entries are accepted.
        this.Id = contents.get("Id")  != null ? contents.get("Id").toString() : "";
        // Only a missing value or an exact String "" triggers the default; a one-character Url is
        // kept.
        this.Url = contents.get("Url") != null && !"".equals(contents.get("Url")) ? contents.get("Url").toString() : IPConstants.getKeySafely("app_std_app_default_url");
        this.Title = contents.get("Title") != null ? contents.get("Title").toString() : "";
        this.Description = contents.get("Description") != null ? contents.get("Description").toString() : "";
        this.Image = contents.get("Image") != null ? contents.get("Image").toString() : "";
        this.sectionId = contents.get("sectionId") != null ? contents.get("sectionId").toString() : "";

        // contentType is taken from the "sectionId" key, the same as sectionId.
        this.contentType = contents.get("sectionId") != null ? contents.get("sectionId").toString() : "";
        this.contentId = contents.get("contentId") != null ? contents.get("contentId").toString() : "";


        // For example, with a 1080-pixel-wide screen the image "a.jpg" becomes the base_cdn value
        // + user_id + "/1080x1080/a.jpg"; width is used for both sizes.
        if(Utils.isNotEmpty(this.Image)){

            if(this.Image.length()>1){
                this.Image = IPConstants.getKeySafely("base_cdn") + this.activity.getResources().getString(R.string.user_id) + "/" + this.activity.getResources().getDisplayMetrics().widthPixels + "x" + this.activity.getResources().getDisplayMetrics().widthPixels + "/" + this.Image;
            }

        }
    }

    /**
     * Builds Title, Description and one link (Url, else Image, else the default URL), then the
     * shared_by and app_name strings. With Title "Hi", empty Description and Url "u.com" it yields
     * "Hi\n\nu.com\n" followed by the shared_by text, a space and the app name.
     */
    protected String buildMessage(){

        String message = "";
        if(this.Title!=null && this.Title.length()>1){
            message += this.Title;
        }
        // These checks test the whole message so far, not whether the previous part was added,
        // which is why an empty Description still leaves a blank line.
        if(message.length()>1)message += "\n";
        if(this.Description!=null && this.Description.length()>1){
            message += this.Description;
        }
        if(message.length()>1) message += "\n";
        if(this.Url!=null && this.Url.length()>1){
            message += this.Url;
        }else if(this.Image!=null && this.Image.length()>1){
            message += this.Image;
        }else{
            message += IPConstants.getKeySafely("app_std_app_default_url");
        }
        if(message.length()>1) message += "\n";


        message += this.activity.getResources().getString(R.string.shared_by);
        message += " ";
        message += this.activity.getResources().getString(R.string.app_name);

        Logger.onChannel(Channel.DEBUG, "# message to be shared : \n" + message);

        return message;
    }

    /**
     * Messenger gets only the link, chosen with the same Url, Image, default order as
     * buildMessage.
     */
    protected String buildMessengerMessage(){
        String msg = "";
        if(this.Url!=null && this.Url.length()>1){
            msg += this.Url;
        }else if(this.Image!=null && this.Image.length()>1){
            msg += this.Image;
        }else{
            msg += IPConstants.getKeySafely("app_std_app_default_url");
        }
        Logger.onChannel(Channel.DEBUG, "# message to be shared : \n" + msg);

        return msg;
    }


    /**
     * Each subclass publishes the prepared fields to its own target.
     */
    public abstract void share();

}
