package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.peltevel.android.OIS;
import com.peltevel.android.controller.OISinstreamController;

/**
 * The start-up clip (app_std_smart_clip_adv = YES): plays the ad named by the setting
 * app_std_smart_clip_adv_url full screen through the OIS player, then opens the main navigation
 * (at once when no clip is set or it fails to load).
 */
public class SmartClipActivity extends Activity implements OISinstreamController.ResponseListener {

    private boolean proceeded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String clip = IPConstants.getKeySafely("app_std_smart_clip_adv_url");
        if (clip.isEmpty()) {
            proceed();
            return;
        }
        RelativeLayout holder = new RelativeLayout(this);
        setContentView(holder);
        OIS ois = new OIS(this, holder);
        ois.getConfig().addPreroll(new String[]{clip});
        OISinstreamController ads = ois.instream(this);
        ads.setDimensions(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        ads.start();
    }

    /**
     * Opens the navigation once and leaves.
     */
    private void proceed() {
        if (proceeded) {
            return;
        }
        proceeded = true;
        startActivity(new Intent(this, NavigationHelper.getNavActivity()));
        finish();
    }

    @Override
    public void proceedStart() {
        proceed();
    }

    @Override
    public void proceedEnd() {
        proceed();
    }

    @Override
    public void didFailLoad() {
        proceed();
    }

    @Override
    public void updateProgress(int duration, int position, int bufferPercent) {
    }

    @Override
    public void pauseContent(boolean pause) {
    }

    @Override
    public void midrollIsActive(boolean active) {
    }

    @Override
    public int[] updateDimensions(int mediaWidth, int mediaHeight) {
        return null;   // the ad keeps the screen's size
    }

    @Override
    public boolean handleClickThru(String url) {
        return false;
    }

    @Override
    public void hideControls() {
    }

    @Override
    public void showControls() {
    }

    @Override
    public void linearPreparedToPlay() {
    }

    @Override
    public void willShowAd() {
    }
}
