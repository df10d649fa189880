/*
 * Shows the loyalty profile, either as a login prompt or as the user's picture, name, gendered
 * welcome and points balance, and switches between the two when the authentication status changes.
 * Data comes from a target component: requestData dispatches "dataRequested", and
 * onMessageReceived handles the "dataChanged" reply, storing every loyalty_center field in
 * ObjectStore and showing the points. Data is requested when the components are ready, on each
 * later resume and after each status change. The status listener is registered for each created
 * view and removed in onDestroyView.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.AppTabBarActivity;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.NavigationHelper;
import com.zentetix.miacore.core.UserData;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.services.authentication.OnStatusChangeListener;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class MIAProfileViewComponent extends MIABaseComponent {


    private ImageView profileImage;
    private TextView nameLbl;
    private TextView pointsLbl;
    private UserData userData;
    private LinearLayout wrapperLogin;
    private LinearLayout profileLayout;
    private View view;
    /**
     * Text shown by updatePoints; it stays "" until a "dataChanged" message carries points of a
     * handled type.
     */
    private String points_value = "";
    /**
     * The last loyalty_center received; it is null until the first "dataChanged", and it is sent
     * along with "dispatch_segue" when the card button is tapped.
     */
    private JSONObject loyaltyCenter;
    /**
     * Reset for each new view and set in onComponentsReady, so onResume sends no request before
     * the components are ready.
     */
    private boolean componentsReady = false;
    /**
     * Kept in a field so the same instance that was added can be removed in onDestroyView.
     */
    private OnStatusChangeListener onStatusChangeListener;

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        componentsReady = false;


        view = inflater.inflate(R.layout.loyalty_profile, container, false);

        wrapperLogin = (LinearLayout) view.findViewById(R.id.wrapperLogin);

        profileLayout = (LinearLayout) view.findViewById(R.id.profileWrapper);

        profileImage = (ImageView) view.findViewById(R.id.profileImg);

        nameLbl = (TextView) view.findViewById(R.id.nameLbl);
        TextView welcome = (TextView) view.findViewById(R.id.welcomeLbl);
        TextView gold = (TextView) view.findViewById(R.id.pointsDescLbl);
        pointsLbl = (TextView) view.findViewById(R.id.pointsLbl);
        Button showCard = (Button) view.findViewById(R.id.showCardBtn);
        Button loginBtn = (Button) view.findViewById(R.id.login_btn);

        welcome.setIncludeFontPadding(false);
        nameLbl.setIncludeFontPadding(false);
        gold.setIncludeFontPadding(false);
        pointsLbl.setIncludeFontPadding(false);
        showCard.setIncludeFontPadding(false);
        loginBtn.setIncludeFontPadding(false);

        // The status must be an Integer, or the cast throws. A value above zero shows the profile
        // and also refreshes the picture and name, while any other value shows the login prompt.
        // Both branches update the welcome text and request data again. The view changes are
        // posted with runOnUiThread and are skipped when the fragment has no activity.
        onStatusChangeListener = new OnStatusChangeListener() {
            @Override
            public void onChange(Object obj) {
                int status = (Integer) obj;
                if (status > 0) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateWelcomeLabel();
                                profileLayout.setVisibility(View.VISIBLE);
                                wrapperLogin.setVisibility(View.GONE);
                                setUserData();
                                requestData();

                            }
                        });
                    }
                } else {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateWelcomeLabel();
                                profileLayout.setVisibility(View.GONE);
                                wrapperLogin.setVisibility(View.VISIBLE);
                                requestData();


                            }
                        });

                    }
                }
            }
        };
        MIAAuthenticationService.getInstance().addOnStatusChangeListener(onStatusChangeListener);

        userData = UserData.getInstance(getActivity());
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent loginIntent = NavigationFactory.getInstance().getLoginIntent(getActivity());
                // In tab bar navigation, the current tab index is passed to both
                // assignLastTabIndex and assignTabIntentTo before the login screen starts.
                if (NavigationHelper.isTabBarNavigation() && AppTabBarActivity.getAppTabBarActivity() != null) {
                    AppTabBarActivity.getAppTabBarActivity().assignLastTabIndex(AppTabBarActivity.getAppTabBarActivity().getTabbarIndex());
                    AppTabBarActivity.getAppTabBarActivity().assignTabIntentTo(AppTabBarActivity.getAppTabBarActivity().getTabbarIndex());
                }

                // When no login intent is available, the tap does nothing.
                if (loginIntent != null) {
                    startActivity(loginIntent);
                }
            }
        });


        showCard.setText("Visualizza carta");
        // Shows the card: the target forwards "dispatch_segue" with the loyalty data to its segue.
        showCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDispatcher().dispatchMessage(onTargetUidRequested(), new MessageModel(loyaltyCenter, null, "dispatch_segue"));
            }
        });

        nameLbl.setTypeface(FontManager.getInstance(getActivity()).getFont("HelveticaNeue-Medium"));
        welcome.setTypeface(FontManager.getInstance(getActivity()).getFont("HelveticaNeue"));


        // The starting layout depends on whether the session holds a token; later changes arrive
        // through the status listener.
        if (!MIAAuthenticationService.getInstance().session.hasToken()) {
            profileLayout.setVisibility(View.GONE);
            wrapperLogin.setVisibility(View.VISIBLE);

        } else {
            profileLayout.setVisibility(View.VISIBLE);
            wrapperLogin.setVisibility(View.GONE);
        }

        // Fills the picture, name and welcome from stored user data even when the profile layout
        // is hidden.
        setUserData();
        gold.setText("Il tuo saldo punti");
        profileImage.setBackgroundColor(Color.TRANSPARENT);
        welcome.setTextColor(Color.WHITE);
        styleComponent(view);
        // Clears the image background after styleComponent has run; the posted runnable below
        // clears it once more on the UI thread.
        profileImage.setBackgroundDrawable(null);

        try {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ImageView profilImage = (ImageView) view.findViewById(R.id.profileImg);

                    profilImage.setBackgroundColor(Color.TRANSPARENT);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener added in onCreateView is removed here, so views created again do not add more.
        MIAAuthenticationService.getInstance().removeOnStatusChangeListener(onStatusChangeListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Post-creation
        componentIsReady();
    }

    private void setUserData() {
        String profile_url = userData.getUserData(UserData.KEY_IMAGE_URL);
        // The picture is hidden when the component args ask for it or when there is no URL;
        // otherwise Glide loads it center-cropped with a cross-fade.
        if ((hideUserImage() || profile_url == null || profile_url.length() <= 0)) {
            profileImage.setVisibility(View.GONE);
        } else {
            profileImage.setVisibility(View.VISIBLE);
            Glide.with(getContext())
                    .load(profile_url)
                    .centerCrop()
                    .crossFade()
                    .into(profileImage);
        }
        // Joins first name and surname with a single space.
        String name_surname = userData.getUserData(UserData.KEY_USER_FIRST_NAME) + " "
                + userData.getUserData(UserData.KEY_USER_SURNAME);

        nameLbl.setText(name_surname);

        updateWelcomeLabel();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Before onComponentsReady, resuming sends no request.
        if (componentsReady) {
            requestData();
        }
    }

    private void updatePoints() {
        try {

            // If the fragment has no activity, getActivity() returns null and the resulting
            // exception is caught and printed, so the label is left unchanged.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pointsLbl.setText(points_value);
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object onMessageReceived(String aSenderId, String aMessageName, Object aMessageData) {
        MessageModel messageModel = new MessageModel();
        if (aMessageData instanceof MessageModel) {
            messageModel = (MessageModel) aMessageData;
        }

        // The payload is cast to JSONObject without a check.
        if (messageModel.getTrigger_event().equalsIgnoreCase("dataChanged")) {
            JSONObject data = (JSONObject) messageModel.getMessage();
            Boolean.valueOf(messageModel.getExtra_info().toString());


            JSONObject loyalty_center = data.optJSONObject("loyalty_center");

            ObjectStore objectStore = new ObjectStore(getContext());
            // Seeds the points with "0" only when no value is stored, so the key exists even when
            // no loyalty_center is received.
            if (!objectStore.contains("loyalty.points")) {
                objectStore.store("loyalty.points", "0");
            }

            if (loyalty_center != null) {
                loyaltyCenter = loyalty_center;

                // Every field is stored under "loyalty." plus its key; for
                // {"points":120,"level":"gold"}, loyalty.points becomes 120 (replacing the seed)
                // and loyalty.level becomes "gold".
                Iterator<String> iterator = loyalty_center.keys();
                String currentKey = "";
                Object value = "";
                while (iterator.hasNext()) {
                    currentKey = iterator.next();
                    value = loyalty_center.opt(currentKey);

                    objectStore.store("loyalty." + currentKey, value);
                }
                if (loyalty_center.opt("points") != null) {
                    Object points_obj = loyalty_center.opt("points");
                    // A Double is truncated, so 120.7 shows as "120"; an Integer or a String is
                    // used as it is. Any other type leaves points_value at its previous value.
                    if (points_obj instanceof Double) {
                        points_value = String.valueOf(((Double) points_obj).intValue());
                    }
                    if (points_obj instanceof Integer) {
                        points_value = String.valueOf(points_obj);
                    }
                    if (points_obj instanceof String) {
                        points_value = (String) points_obj;
                    }
                    // The points are also put into app_settings under "user_loyalty_points".
                    IPConstants.app_settings.put("user_loyalty_points", points_value);
                }

            }
            // Runs even without loyalty_center, redrawing the last known value.
            updatePoints();

        }
        return null;
    }

    @Override
    public void onComponentsReady() {
        // Set before requesting, so a later onResume also triggers requests.
        componentsReady = true;
        requestData();
    }

    private void requestData() {

        // Sends a null payload with "false" as extra info. The dataChanged branch of
        // onMessageReceived is where the reply is handled.
        MessageModel message = new MessageModel(null, Boolean.toString(false), "dataRequested");
        getDispatcher().dispatchMessage(onTargetUidRequested(), message);
    }

    private void updateWelcomeLabel() {

        if (view != null) {
            TextView welcome = (TextView) view.findViewById(R.id.welcomeLbl);

            if (welcome != null) {
                HashMap<String, String> user = UserData.getInstance(getContext()).getAllUserData();
                String gender = "";
                if (user != null && user.containsKey(UserData.KEY_GENDER)) {
                    gender = user.get(UserData.KEY_GENDER);
                }

                // "M" or "male" and "F" or "female" are matched in any letter case. A missing or
                // other gender, including an empty one, gets the plain welcome.
                if (gender.equalsIgnoreCase("M") || gender.equalsIgnoreCase("male")) {
                    welcome.setText(R.string.welcome_him);
                } else if (gender.equalsIgnoreCase("F") || gender.equalsIgnoreCase("female")) {
                    welcome.setText(R.string.welcome_her);
                } else {
                    // if you don't know the gender... without title

                    welcome.setText(R.string.welcome);

                }
            }
        }
    }

    /**
     * Hides the image when args.hide_user_image parses as a number above zero, such as "1" or
     * "0.5". A value of "0", a missing key (optString gives "", which fails to parse) or missing
     * args all leave it shown.
     */
    private boolean hideUserImage() {

        boolean value = false;
        try {
            if (Float.parseFloat(getComponent().optJSONObject("args").optString("hide_user_image")) > 0) {
                value = true;

            }
        } catch (Exception e) {

        }
        return value;
    }
}
