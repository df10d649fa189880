/*
 * Base activity that sets the locale, configures the Facebook helper library and, when the device
 * has NFC and the launch intent is not marked as coming from the tab bar, registers NFC foreground
 * dispatch so NDEF tags reach this activity while it is resumed. onCreate builds the adapter,
 * pending intent, filter and tech lists; onResume enables dispatch with them and onPause disables
 * it, so both rely on onCreate having run first. Tags arrive in onNewIntent, where each text
 * record's JSON becomes a map, gains a one-shot schedule and an app rule, and goes to
 * ActionDataManager. It also lazily creates cart and share panels and forwards activity and
 * permission results.
 */
package com.zentetix.miacore.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.zentetix.miacore.R;
import com.zentetix.miacore.mcommerce.CartPanel;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.social.SharePanel;
import com.zentetix.miacore.utils.ActivityUtils;
import com.zentetix.miacore.utils.LocaleUtils;
import com.zentetix.miacore.utils.Utils;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public abstract class NFCBaseActivity extends AppCompatActivity {
    /*---------------------------------------------------------------------------------------------
	 *                                       VARs
	 * -------------------------------------------------------------------------------------------*/
    private NfcAdapter mNfcAdapter;
    /**
     * Reopens this same activity class with CLEAR_TOP and SINGLE_TOP, so a scanned tag is
     * delivered to onNewIntent of the running instance instead of a new one.
     */
    private PendingIntent mPendingIntent;
    /**
     * A single NDEF_DISCOVERED filter accepting any MIME type; it stays null if adding the data
     * type throws.
     */
    private IntentFilter[] mIntentFilters;
    /**
     * Each inner array is one alternative tech list, so a tag exposing any one of NfcV, NfcF, NfcA
     * or NfcB matches.
     */
    private String[][] mNFCTechLists;

    protected CartPanel cartPanel = null;
    protected SharePanel sharePanel = null;

    /**
     * Public and only read in onCreate, so a subclass can assign a different set in its own field
     * initializer or constructor before the Facebook configuration is built.
     */
    public Permission[] permissions = new Permission[]{//
            Permission.USER_PHOTOS,//
            Permission.EMAIL,//
            Permission.PUBLISH_ACTION,//
            Permission.USER_BIRTHDAY,//
            Permission.USER_LOCATION//
    };

    /*---------------------------------------------------------------------------------------------
	 *                                     CYCLE
	 * -------------------------------------------------------------------------------------------*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on creation and set in onPause, so it tells whether this instance has been paused
        // since it was created.
        hasPaused = false;
        // Reapplies the stored locale for this context before any UI is built.
        LocaleUtils.getInstance().setLocale(LocaleUtils.getInstance().getLocale(this));

        // initializing the simpleFacebook
        SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()//
                .setAppId(getResources().getString(R.string.app_id))//
                .setNamespace(getResources().getString(R.string.app_name))//
                .setPermissions(permissions)//
                .build();

        // The configuration has to be set before initialize, which binds the library to this
        // activity.
        SimpleFacebook.setConfiguration(configuration);
        SimpleFacebook.initialize(this);
        /* NFC STUFF */
        boolean haveNFC = Utils.haveNFC(this);

        if (haveNFC) {
            String fromTabBar = "";
            // An extra named fromTabBar whose value is fromTabBar, in any case, turns NFC setup
            // off for this instance; an absent extra or a null value leaves it on.
            if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("fromTabBar"))
                fromTabBar = getIntent().getExtras().getString("fromTabBar");

            // check for tabBar
            if (fromTabBar == null || !fromTabBar.equalsIgnoreCase("fromTabBar")) {
                try {
                    mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
                    // Mutable because the system must fill in the tag extras when it sends this
                    // intent.
                    mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
                    IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
                    try {
                        // addDataType can throw MalformedMimeTypeException; if it does,
                        // mIntentFilters stays null while the tech lists are still set.
                        ndef.addDataType("*/*");
                        mIntentFilters = new IntentFilter[]{ndef};
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    mNFCTechLists = new String[][]{new String[]{NfcV.class.getName()}, new String[]{NfcF.class.getName()}, new String[]{NfcA.class.getName()}, new String[]{NfcB.class.getName()}};
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        // override openning animation
        ActivityUtils.overrideEnterTransition(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook helper receives every result first, then the share panel, but only once
        // getSharePanel has created it.
        SimpleFacebook.getInstance().onActivityResult(requestCode, resultCode, data);
        if (sharePanel != null)
            sharePanel.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        // The exit transition is applied after super.finish so it replaces the default closing
        // animation.
        super.finish();

        // override closing animation
        ActivityUtils.overrideExitTransition(this);
    }

    /**
     * Foreground dispatch may only be enabled while the activity is in the foreground, and it is
     * paired with the disable call in onPause.
     */
    @Override
    protected void onResume() {
        // Be sure to call the super class.
        try {
            super.getClass().getSimpleName();
            //enabling NFC forground dispatch to auto read NFC Tags
            if (mNfcAdapter != null)
                mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, mIntentFilters, mNFCTechLists);

            super.onResume();

            // Rebinds the Facebook helper to this activity each time it returns to the foreground.
            SimpleFacebook.getInstance(this);
        } catch (Throwable e2) {
            e2.printStackTrace();
        }
    }

    boolean hasPaused = false;

    @Override
    protected void onPause() {
        // Be sure to call the super class.
        try {
            //disable NFC forground dispatch so the system no longer tries to intercept. Be sure to call the super class.
            if (mNfcAdapter != null)
                mNfcAdapter.disableForegroundDispatch(this);
            super.onPause();
        } catch (Throwable e2) {
            e2.printStackTrace();
        }
        // Set even when the steps above throw.
        hasPaused = true;
    }

    /**
     * Set while onNewIntent is handling a tag, so a nested call returns at once and its intent is
     * dropped.
     */
    private boolean onLoad;

    @Override
    public void onNewIntent(Intent intent) {
        if (onLoad) return;
        onLoad = true;
        // Null when the intent carries no NDEF messages; then nothing is executed.
        Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        String tagContent = "";
        if (rawMessages != null) {
            for (int i = 0; i < rawMessages.length; i++) {
                // Get the message
                NdefMessage msg = (NdefMessage) rawMessages[i];
                // Get all the records inside
                NdefRecord[] records = msg.getRecords();
                // Run through them to find if there is NDEF format
                for (int j = 0; j < records.length; j++) {
                    // Cleared for each record so that a non-text record does not reuse the
                    // previous record's text; an empty string parses to null in Gson and is
                    // skipped below.
                    tagContent = "";
                    if (records[j].getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(records[j].getType(), NdefRecord.RTD_TEXT)) {
                        // Found NDEF
                        byte[] id = records[j].getId();
                        String idStr = new String(id);
                        byte[] payload = records[j].getPayload();
                        // Interpreting NDEF
                        String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
                        int languageCodeLength = payload[0] & 0x3f;
                        try {
                            tagContent = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Show the content
                    if (tagContent != null && tagContent.length() > 0)
                        tagContent = tagContent.trim();
                    HashMap<String, Object> map;
                    try {
                        // Raw HashMap target, so Gson gives nested objects as maps and numbers as
                        // Double; a parse failure skips only this record.
                        map = new Gson().fromJson(tagContent, HashMap.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    if (map == null) continue;
                    // Every action gets a schedule with repeat type s and value 0, plus an app
                    // policy naming the id from R.string.user_id; both overwrite any keys of the
                    // same name that came from the tag.
                    TreeMap<String, Object> scheduleMap = new TreeMap<>();
                    TreeMap<String, Object> repeatMap = new TreeMap<>();
                    repeatMap.put("type", "s");
                    repeatMap.put("value", "0");
                    scheduleMap.put("repeat_rule", repeatMap);
                    TreeMap<String, Object> appPolicyMap = new TreeMap<>();
                    TreeMap<String, Object> appRuleMap = new TreeMap<>();
                    appRuleMap.put("app_id", getResources().getString(R.string.user_id));
                    appPolicyMap.put("app_rule", appRuleMap);
                    map.put(ActionExecutionPolicy.SCHEDULE_NAME, scheduleMap);
                    map.put(ActionExecutionPolicy.APP_POLICY_NAME, appPolicyMap);
                    // Runs once per parsed text record, so a tag holding several JSON text records
                    // triggers several actions in record order.
                    ActionDataManager.executeAction(this, map);
                }
            }
        }
        onLoad = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission manager sees the result before the fragments, then each non-null fragment
        // in the support manager receives it as well.
        PermissionManager.getInstance().onRequestPermissionsResult(this, requestCode, grantResults);

        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if (fragmentList == null)
            return;

        for (Fragment fragment : fragmentList) {
            if (fragment != null) fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Workaround for Android issue 19917
            outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
            super.onSaveInstanceState(outState);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    public CartPanel getCartPanel() {
        if (cartPanel == null)
            cartPanel = new CartPanel(this);
        return cartPanel;
    }

    /**
     * Created on first request and reused afterwards; until then onActivityResult has no share
     * panel to forward to.
     */
    public SharePanel getSharePanel() {
        if (sharePanel == null)
            sharePanel = new SharePanel(this);
        return sharePanel;
    }

    public void finishFromOutside() {
        // RESULT_OK is set before finishing, so a caller that used startActivityForResult sees
        // success.
        setResult(RESULT_OK);
        finish();
    }
}
