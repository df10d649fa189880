/*
 * Styles the activity's app bar from this component's "args" and style rules, and builds its left
 * and right buttons, without any UI of its own. onCreate binds the views, then sets background,
 * shadow, title image or text, and the root's back button. onComponentsReady builds the right
 * buttons and then drains queued "changeInfo" payloads. A child container's styler sends its
 * buttons and payloads up to its parent's "std_navbar_styler", so the root styler collects every
 * list, keyed by container instance id. The root then redraws the right side, tracks the
 * cart-count listener, and wires each container's button signals and junctions.
 */
package com.zentetix.miacore.components.navbar;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIASquid;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.navbar.button.base.Button;
import com.zentetix.miacore.components.navbar.button.base.ButtonType;
import com.zentetix.miacore.components.navbar.button.custom.CartButton;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.NavigationHelper;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.mcommerce.MIAShopCart;
import com.zentetix.miacore.mcommerce.MIAShopCartService;
import com.zentetix.miacore.mcommerce.interfaces.OnCartUpdated;
import com.zentetix.miacore.mcommerce.interfaces.ShopCartBlock;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.BitmapUtils;
import com.zentetix.miacore.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The second string matches the public changeInfo method below, which queues its argument until
 * this styler's components are ready.
 */
@Receptors(@Receptor({"nav_bar:change_info", "changeInfo"}))
public class MIANavbarStyler extends MIABaseComponent {

    // Per container instance id, the valid junctions whose sender is that container's navbar
    // styler, kept so they can be unlinked before the next relink.
    private Map<String, JSONArray> junctions;

    private CardView appBarLayout;
    private AppCompatImageView imageBackground;
    private LinearLayout containerLeft;
    private LinearLayout containerRight;
    private AppCompatImageView imageTitle;
    private AppCompatTextView labelTitle;

    // Stays false until onComponentsReady, so changeInfo payloads that arrive earlier wait in
    // changeInfoQueue instead of looking for buttons that don't exist yet.
    private boolean componentsReady = false;
    private List<Object> changeInfoQueue = new ArrayList<>();

    // Button lists keyed by container instance id; only the root styler stores into it, because
    // onRightButtonsReceived forwards upward when not root.
    private Map<String, ArrayList<Button>> right;

    @Override
    public boolean hasUI() {
        // The navbar views belong to the activity layout and are found with findViewById in bind,
        // so this component inflates nothing.
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the ready flag and the queue so this creation starts with no pending payloads and
        // waits again for onComponentsReady.
        componentsReady = false;
        changeInfoQueue = new ArrayList<>();
        setRetainInstance(true);
        // bind must run before style, because each style step null-checks the bound views and the
        // maps created there are used later without a check.
        bind();
        style();
        componentIsReady();
    }


    private void bind() {
        // Lookups go through the activity, so this styler edits shared activity views rather than
        // views of its own.
        appBarLayout = getActivity().findViewById(R.id.appbar_layout);
        imageBackground = getActivity().findViewById(R.id.navbar_image_background);
        containerLeft = getActivity().findViewById(R.id.navbar_container_left);
        containerRight = getActivity().findViewById(R.id.navbar_container_right);
        imageTitle = getActivity().findViewById(R.id.navbar_image_title);
        labelTitle = getActivity().findViewById(R.id.navbar_label_title);

        // Created here and never reassigned; updateRightButtons reads right without a null check,
        // so bind has to run before it.
        right = new HashMap<>();
        junctions = new HashMap<>();
    }


    private void style() {
        styleBackground();
        styleImageBackground();
        styleImageTitle();
        styleTextTitle();
        styleContainerLeft();
    }


    private void styleBackground() {

        if (appBarLayout != null) {

            // Any failure, such as missing args or a missing key read as "" and rejected by
            // parseInt, leaves 0, which keeps the shadow.
            int hideShadow = 0;
            try {
                hideShadow = Integer.parseInt(getComponent().optJSONObject("args").optString("hide_shadow"));
            } catch (Exception e) {
            }

            // A positive hide_shadow removes elevation; otherwise elevation is 4dp in pixels, e.g.
            // density 2.0 gives 8px.
            appBarLayout.setCardElevation(hideShadow > 0 ? 0 : 4 * getResources().getDisplayMetrics().density);

            appBarLayout.setMaxCardElevation(hideShadow > 0 ? 0 : 4 * getResources().getDisplayMetrics().density);

            JSONObject rules = getRules();
            if (rules != null) {

                if (rules.optJSONObject("navbar") != null && rules.optJSONObject("navbar").optString("background-color") != null) {
                    appBarLayout.setCardBackgroundColor(ColorParser.parseColor(rules.optJSONObject("navbar").optString("background-color")));
                }

            }

            // Always shown and raised first; with no rules a root container then hides it, while a
            // child container keeps it visible.
            appBarLayout.setVisibility(View.VISIBLE);
            appBarLayout.bringToFront();

            if (rules == null) {
                if (!getMiaBaseContainer().isChildController()) {
                    appBarLayout.setVisibility(View.GONE);
                }
            }
        }

    }


    private void styleImageBackground() {

        if (imageBackground != null) {
            try {

                JSONObject rules = getRules();
                if (rules != null) {

                    // If the rules have no "navbar" object, this call throws and the catch below
                    // leaves the current background image unchanged.
                    String backgroundKey = rules.optJSONObject("navbar").optString("background-image");
                    imageBackground.setImageDrawable(NavBarUtils.getDrawableFromKey(backgroundKey, getContext()));
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }


    private void styleImageTitle() {

        if (imageTitle != null) {

            String titleImageKey = null;
            try {
                // The null fallback returns null when "title_image" is absent, which clears any
                // title image.
                titleImageKey = getComponent().optJSONObject("args").optString("title_image", null);
            } catch (Exception ex) {
            }

            if (titleImageKey == null) {
                imageTitle.setImageDrawable(null);
            } else {
                try {

                    // This local Bitmap shadows the field, so the view is reached through
                    // this.imageTitle; a null bitmap is thrown to the catch, where imageTitle
                    // again means the view and is cleared.
                    Bitmap imageTitle = NavBarUtils.getBitmapFromKey(titleImageKey, getContext());
                    if (imageTitle != null) {

                        BitmapDrawable bitmapDrawable = BitmapUtils.bitmapToBitmapDrawable(imageTitle);
                        this.imageTitle.setImageDrawable(bitmapDrawable);

                    } else {
                        throw new Exception();
                    }

                } catch (Exception ex) {
                    imageTitle.setImageDrawable(null);
                }
            }
        }
    }


    private void styleTextTitle() {

        // Text is used only when no title image drawable is set, so styleImageTitle must run
        // first, as style() orders it.
        if ((imageTitle == null || imageTitle.getDrawable() == null) && labelTitle != null) {

            String title = null;
            try {
                // A missing "title" reads as "", which the length check below turns into null, so
                // the label is left untouched.
                title = getComponent().optJSONObject("args").optString("title");
            } catch (Exception ex) {
                labelTitle.setText(null);
                return;
            }

            if (title != null && title.length() > 0) {
                try {
                    // Only the container lookup can replace the title here, and only when get
                    // returned nothing or the key itself and the container result is non-empty and
                    // differs from the key.
                    if (MIASquid.isSquid(title)) {
                        String squidTxt = MIASquid.get(getContext(), title);
                        if (squidTxt == null || squidTxt.length() == 0
                                || squidTxt.equalsIgnoreCase(title)) {
                            squidTxt = MIASquid.getContext(getMiaBaseContainer(), title);
                            if (squidTxt != null && squidTxt.length() > 0
                                    && !squidTxt.equalsIgnoreCase(title)) {
                                title = squidTxt;
                            }
                        }
                    }

                    String localizedTxt;
                    // Localization falls back to localizeRaw; a thrown error counts as no result,
                    // and an empty result keeps the current title.
                    try {
                        localizedTxt = StringUtils.localize(getContext(), title);
                    } catch (Exception ex) {
                        localizedTxt = null;
                    }
                    if (localizedTxt != null && localizedTxt.length() > 0) {
                        title = localizedTxt;
                    } else {
                        try {
                            localizedTxt = StringUtils.localizeRaw(getContext(), title);
                        } catch (Exception ex) {
                            localizedTxt = null;
                        }
                        if (localizedTxt != null && localizedTxt.length() > 0) {
                            title = localizedTxt;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    title = null;
                }

                // Second squid pass using the activity when the title is still a squid key after
                // localization.
                if (MIASquid.isSquid(title)) {
                    String squidTxt = MIASquid.get(getContext(), title);
                    if (title == null || squidTxt == null || squidTxt.length() == 0
                            || squidTxt.equalsIgnoreCase(title)) {
                        title = MIASquid.getContext(getActivity(), title);
                    }
                }
            } else {
                title = null;
            }

            // Also skips the literal text "null", such as a JSON null read through optString.
            if (title != null && title.length() > 0 && !title.equalsIgnoreCase("null")) {
                labelTitle.setText(title);

                try {
                    // Font family from rules.navbar; a missing rules or navbar object throws and
                    // is logged, keeping the current typeface.
                    labelTitle.setTypeface(FontManager.getInstance(getContext()).getFont(getRules().optJSONObject("navbar").optString("font-family")));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    // font-size is parsed as a float and truncated to whole sp, e.g. "17.5"
                    // becomes 17sp.
                    labelTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) Float.parseFloat(getRules().optJSONObject("navbar").optString("font-size")));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Colour is applied even when no title text was set; the null fallback means only a
            // present "color" key changes it.
            if (getRules() != null && getRules().optJSONObject("navbar") != null) {

                if (getRules().optJSONObject("navbar").optString("color", null) != null) {

                    labelTitle.setTextColor(ColorParser.parseColor(getRules().optJSONObject("navbar").optString("color")));
                }
            }
        }
    }


    private void styleContainerLeft() {

        if (containerLeft != null) {

            // Only the root builds the back button; the button has no id or data, so it gets no
            // runtime signals and never matches a changeInfo payload.
            if (isRoot()) {
                Button buttonBack = new Button(getContext(), getRules());
                buttonBack.setId(null);
                buttonBack.setIndex(0);
                buttonBack.setType(ButtonType.LEFT);
                buttonBack.setData(null);
                buttonBack.setInstanceId(getMiaBaseContainer().getInstanceId());
                buttonBack.setIconText(NavigationHelper.getLeftIcon(getActivity()));
                // Visibility comes from NavBarUtils for the activity, so the view is added even
                // when it is hidden.
                buttonBack.getView().setVisibility(NavBarUtils.getLeftButtonVisibility(getActivity()));

                buttonBack.getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getMiaBaseContainer().onLeftClick();
                    }
                });

                // Cleared before adding so a repeated call leaves exactly one back button.
                containerLeft.removeAllViews();
                containerLeft.addView(buttonBack.getView());
            }
        }
    }


    // Builds this container's buttons from args.right_buttons and hands them to
    // onRightButtonsReceived; it is called from onComponentsReady, and nothing is sent when the
    // array is missing.
    private void styleContainerRight() {

        JSONArray rightActions = null;
        try {
            rightActions = getComponent().optJSONObject("args").optJSONArray("right_buttons");
        } catch (Exception ex) {
        }

        if (rightActions == null) {
            return;
        }

        ArrayList<Button> buttons = new ArrayList<>();
        for (int i = 0; i < rightActions.length(); i++) {

            final JSONObject ob = rightActions.optJSONObject(i);
            if (ob != null) {
                // Ids are matched case-insensitively: "cart_nav_button" swaps in a CartButton,
                // while "back_button" clears the left container and narrows this button to its
                // content.
                Button buttonAction = new Button(getContext(), getRules());

                if (ob.optString("id", "").equalsIgnoreCase("cart_nav_button")) {
                    buttonAction = new CartButton(getContext(), getRules());
                } else if (ob.optString("id", "").equalsIgnoreCase("back_button")) {

                    if (containerLeft != null) {
                        containerLeft.removeAllViews();
                    }
                    // The cast expects LinearLayout params on the button view; padding is 4dp on
                    // each side, e.g. density 3.0 gives 12px.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                            buttonAction.getView().getLayoutParams();
                    params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    buttonAction.getView().setLayoutParams(params);


                    buttonAction.getView().setPadding(
                            (int) (4 * getResources().getDisplayMetrics().density),
                            0,
                            (int) (4 * getResources().getDisplayMetrics().density),
                            0);
                }

                // The style is chosen from args.styles by "style_name"; each item's "#" rules
                // object is applied to the button in array order.
                JSONObject style = NavBarUtils.getRightButtonStyle(
                        getComponent().optJSONObject("args")
                                .optJSONArray("styles"), ob.optString("style_name"));

                if (style != null && style.optJSONArray("items") != null) {
                    JSONArray items = style.optJSONArray("items");

                    for(int j = 0; j < items.length(); j++) {
                        JSONObject rule = items.optJSONObject(j);
                        if(rule != null) {
                            JSONObject rules = rule.optJSONObject("rules");
                            if(rules != null && rules.has("#")) {
                                JSONObject defaultRules = rules.optJSONObject("#");
                                if(defaultRules != null) {
                                    buttonAction.styleView(defaultRules);
                                }
                            }
                        }
                    }
                }


                // The raw JSON object becomes the button data; its "id" later drives
                // de-duplication, signal names and changeInfo matching.
                buttonAction.setId(ob.optString("id"));
                buttonAction.setIndex(i);
                buttonAction.setType(ButtonType.RIGHT);
                buttonAction.setData(ob);
                buttonAction.setInstanceId(getMiaBaseContainer().getInstanceId());

                // A "share" icon gets a fixed glyph; every other icon value is passed on as an
                // icon code.
                if (ob.optString("icon") != null && ob.optString("icon").equalsIgnoreCase("share")) {
                    buttonAction.setIconText("f1e0");
                } else {
                    buttonAction.setIconCode(ob.optString("icon"));
                }
                // A click dispatches a "dispatch_segue" model to everything targeting this uid,
                // then fires onPressed_<id> with the id and onSend_<id> with the whole object;
                // these names match buildSignalName, so the runtime signals registered in
                // linkRightButtons line up.
                buttonAction.getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MessageModel model = new MessageModel(ob, null, "dispatch_segue");
                        MIANavbarStyler.this.getDispatcher().dispatchMessageToAllTargeting(onUidRequested(), model);
                        MIANavbarStyler.this.fireSignal("onPressed_" + ob.optString("id"), ob.optString("id"));
                        MIANavbarStyler.this.fireSignal("onSend_" + ob.optString("id"), ob);
                    }
                });

                buttons.add(buttonAction);
            }
        }

        // Reports under this container's own instance id, so a later call replaces rather than
        // adds to its earlier list.
        onRightButtonsReceived(getMiaBaseContainer().getInstanceId(), buttons);
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
        // The flag is set before building so payloads that arrive meanwhile are handled at once,
        // and the queue is drained only after the buttons exist so queued payloads can find them.
        componentsReady = true;

        styleContainerRight();

        dequeueChangeInfo();
    }


    @Override
    public Object onMessageReceived(@NonNull String caller, @NonNull String channel, @Nullable Object message) {
        // Only a MessageModel whose trigger is "onClickInterfaceGiven" and whose message is a
        // click listener is handled; every other message returns null with no effect.
        MessageModel model = (message instanceof MessageModel) ? (MessageModel) message : null;
        if (model == null) {
            return null;
        }

        if (model.getTrigger_event() == null) {
            return null;
        }

        if (!model.getTrigger_event().equalsIgnoreCase("onClickInterfaceGiven")) {
            return null;
        }

        if (!(model.getMessage() instanceof View.OnClickListener)) {
            return null;
        }

        // The extra info names the target button; when it is missing the empty id matches only a
        // button whose data id is "".
        String id = (model.getExtra_info() != null) ? model.getExtra_info().toString() : "";
        View.OnClickListener listener = (View.OnClickListener) model.getMessage();


        // Every stored button with that id, in any container, loses its dispatch listener to the
        // given one; only the root styler's map holds entries.
        for (Map.Entry<String, ArrayList<Button>> entry : right.entrySet()) {

            if (entry == null || entry.getValue() == null) {
                continue;
            }

            for (Button button : entry.getValue()) {

                if (button == null || button.getData() == null || button.getData().optString("id", null) == null) {
                    continue;
                }

                if (listener != null && id.equalsIgnoreCase(button.getData().optString("id", null))) {
                    button.getView().setOnClickListener(listener);
                }
            }
        }

        return null;
    }


    @Override
    public void onResume() {

        super.onResume();
        // Runs only while a CartButton listener is registered from the last redraw: the first time
        // it creates the "testChannel" channel and a cart with user id, any stored session id and
        // POST, and later visits refresh that cart.
        if (onCartUpdated != null) {
            if (MIAShopCartService.getService().getChannelWithId("testChannel") == null) {
                MIAShopCartService.getService().createNewChannelWithId("testChannel");
                JSONObject params = new JSONObject();
                try {
                    params.put("userid", getContext().getResources().getString(R.string.user_id));
                    ObjectStore objectStore = new ObjectStore(getContext());
                    if (objectStore.contains("cart_session_id")) {
                        params.put("session_id", objectStore.get("cart_session_id", String.class));
                    }
                    params.put("method", "POST");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                MIAShopCartService.getService().createNewCartForChannel(MIAShopCartService.getService().getChannelWithId("testChannel"), params, new ShopCartBlock() {
                    @Override
                    public void onCallback(MIAShopCart cart, Object data, boolean complete) {
                        // A complete result broadcasts the cart's count to all registered
                        // listeners; a failure resets only this styler's listener to 0, re-checked
                        // because a redraw or destroy may have cleared it.
                        if (complete && cart != null) {
                            MIAShopCartService.getService().callOnCartUpdatedListeners(cart.getCount());
                        } else {
                            if (onCartUpdated != null) {
                                onCartUpdated.onCartItemsCountChanged(0);
                            }
                        }
                    }
                });

            } else {
                MIAShopCartService.getService().updateCartForChannel(MIAShopCartService.getService().getChannelWithId("testChannel"), new ShopCartBlock() {
                    @Override
                    public void onCallback(MIAShopCart cart, Object data, boolean complete) {
                        if (complete && cart != null) {
                            MIAShopCartService.getService().callOnCartUpdatedListeners(cart.getCount());
                        } else {
                            if (onCartUpdated != null) {
                                onCartUpdated.onCartItemsCountChanged(0);
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the cart listener so the service stops calling a destroyed component.
        if (MIAShopCartService.getService() != null && onCartUpdated != null) {
            MIAShopCartService.getService().removeOnCartUpdatedListener(onCartUpdated);
            onCartUpdated = null;
        }
    }

    private boolean isRoot() {
        return !getMiaBaseContainer().isChildController();
    }

    // The root stores the list under the instance id, replacing any earlier one, and redraws; a
    // child passes it to its parent's styler, so lists climb until they reach the root, and are
    // dropped if a parent has no styler.
    public void onRightButtonsReceived(String instanceId, ArrayList<Button> buttons) {

        if (isRoot()) {

            if (right != null) {

                if (right.containsKey(instanceId)) {
                    right.remove(instanceId);
                }

                right.put(instanceId, buttons);
            }

            updateRightButtons();
            return;
        }

        MIANavbarStyler navbarStyler = ((MIANavbarStyler) getMiaBaseContainer().getParent().getComponentByName("std_navbar_styler"));
        if (navbarStyler == null) {
            return;
        }

        navbarStyler.onRightButtonsReceived(instanceId, buttons);
    }

    // Every redraw clears the views and the cart listener first, so inflateRightButtons can re-add
    // and re-register them without duplicates.
    public void updateRightButtons() {

        if (containerRight != null) {
            containerRight.removeAllViews();
        }

        if (onCartUpdated != null) {
            MIAShopCartService.getService().removeOnCartUpdatedListener(onCartUpdated);
            onCartUpdated = null;
        }

        // Keeps the root's own list plus those of children found by instance id and enabled; lists
        // of missing or disabled children stay in the map but are not shown.
        HashMap<String, ArrayList<Button>> copy = new HashMap<>();
        if (right.get(getMiaBaseContainer().getInstanceId()) != null) {
            copy.put(getMiaBaseContainer().getInstanceId(), right.get(getMiaBaseContainer().getInstanceId()));
        }

        for (Map.Entry<String, ArrayList<Button>> entry : right.entrySet()) {

            if (entry == null || entry.getKey() == null) {
                continue;
            }

            if (entry.getKey().equalsIgnoreCase(getMiaBaseContainer().getInstanceId())) {
                continue;
            }

            MIABaseContainer container = getMiaBaseContainer().findChildByInstanceId(entry.getKey());
            if (container == null || !container.isEnabled()) {
                continue;
            }

            if(entry.getValue() != null) {
                copy.put(entry.getKey(), entry.getValue());
            }
        }

        // Views are added before linking, so each link step works on buttons that are already on
        // screen.
        inflateRightButtons(copy);

        linkRightButtons(copy);
    }


    public void changeInfo(Object entry) {
        enqueueChangeInfo(entry);
    }


    // Always queued; drained right away only once components are ready, otherwise
    // onComponentsReady drains it.
    private void enqueueChangeInfo(Object entry) {
        changeInfoQueue.add(entry);
        if (componentsReady) {

            dequeueChangeInfo();
        }
    }

    // Each call takes only the oldest entry and recurses to drain the rest. The root applies it; a
    // child passes it to its parent's styler, which queues it again and handles it once that
    // styler's components are ready.
    private void dequeueChangeInfo() {
        if (changeInfoQueue.size() == 0) {
            return;
        }

        Object entry = changeInfoQueue.remove(0);
        if (isRoot()) {

            // Entries that are not JSONObjects are dropped, but the recursive drain below still
            // continues.
            if (entry != null && (entry instanceof JSONObject)) {
                JSONObject changeInfo = (JSONObject) entry;

                for (Map.Entry<String, ArrayList<Button>> ent : right.entrySet()) {
                    if (ent == null || ent.getValue() == null) {
                        continue;
                    }

                    for (Button button : ent.getValue()) {
                        if (button == null || button.getData() == null) {
                            continue;
                        }

                        // Matches button_id against each stored button's data id,
                        // case-insensitively, across all containers.
                        if (button.getData().optString("id", "").equalsIgnoreCase(changeInfo.optString("button_id"))) {
                            JSONObject data = button.getData();
                            try {
                                // opt returns null for a missing "tag", and putting null removes
                                // the key, so a payload without a tag clears the button's old tag.
                                data.put("tag", changeInfo.opt("tag"));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // "title" is used as the button's new icon code, not as its text.
                            button.setIconCode(changeInfo.optString("title"));
                            button.setData(data);
                        }
                    }
                }

                // Redraws once per payload, which also relinks the button signals and junctions.
                updateRightButtons();
            }

            dequeueChangeInfo();

        } else {
            // A child applies nothing itself; it forwards each entry to the parent's styler and
            // keeps draining, dropping the rest if the parent has no styler.
            MIANavbarStyler navbarStyler = ((MIANavbarStyler) getMiaBaseContainer().getParent().getComponentByName("std_navbar_styler"));
            if (navbarStyler == null) {
                return;
            }

            navbarStyler.changeInfo(entry);
            dequeueChangeInfo();
        }
    }

    // Listener of the last CartButton added during a redraw; it is registered with the cart
    // service there and unregistered on the next redraw or on destroy.
    private OnCartUpdated onCartUpdated;

    // This parameter hides the right field and holds only the lists chosen by updateRightButtons.
    private void inflateRightButtons(HashMap<String, ArrayList<Button>> right) {

        if (containerRight == null || right == null) {
            return;
        }

        onCartUpdated = null;

        ArrayList<String> ids = new ArrayList<>();

        for (Map.Entry<String, ArrayList<Button>> entry : right.entrySet()) {

            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }

            for (Button button : entry.getValue()) {

                if (button == null) {
                    continue;
                }

                // Buttons are de-duplicated by data id across all lists: if the root and a child
                // both declare "search", only the first one met in map order gets a view.
                if (!ids.contains(button.getData().optString("id", ""))) {
                    ids.add(button.getData().optString("id", ""));

                    containerRight.addView(button.getView());

                    if (button instanceof CartButton) {
                        onCartUpdated = ((CartButton) button).getOnCartUpdated();

                        MIAShopCartService.getService().addOnCartUpdatedListener(onCartUpdated);
                    }
                }
            }
        }

    }

    // Each list is linked through its own container's styler: the root's own entry uses this
    // container, others are looked up by instance id.
    private void linkRightButtons(HashMap<String, ArrayList<Button>> right) {

        for (Map.Entry<String, ArrayList<Button>> entry : right.entrySet()) {

            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }

            if (entry.getKey().equalsIgnoreCase(getMiaBaseContainer().getInstanceId())) {
                linkRightButtons(getMiaBaseContainer(), entry.getValue());
                continue;
            }

            linkRightButtons(getMiaBaseContainer().findChildByInstanceId(entry.getKey()), entry.getValue());
        }

    }

    // Runs in a fixed order: unlink the junctions stored last time, remove these buttons' old
    // runtime signals, collect fresh junctions, add the new signals, then link; removing before
    // adding keeps repeated redraws from stacking duplicate signals.
    private void linkRightButtons(MIABaseContainer container, ArrayList<Button> buttons) {

        if (container != null) {

            MIANavbarStyler navbarStyler = ((MIANavbarStyler) container.getComponentByName("std_navbar_styler"));
            // Containers without a navbar styler have nowhere to hold signals, so their buttons
            // stay unlinked.
            if (navbarStyler == null) {

                return;
            }

            if (junctions.containsKey(container.getInstanceId())) {
                container.getJunctionProcessor()
                        .unlinkJunctions(junctions.get(container.getInstanceId()), container.getComponents());
            }

                if (navbarStyler.runtimeSignals != null && navbarStyler.runtimeSignals.size() > 0) {

                    for(Button button : buttons) {
                        if(button == null || button.getData() == null) {
                            continue;
                        }

                        // Both the .pressed and .send_object signals for the button's id are
                        // collected first and then removed, so the list is not changed while it is
                        // iterated.
                        ArrayList<Signal.Runtime> itemsToRemove = new ArrayList<>();

                        for (Signal.Runtime signal : navbarStyler.runtimeSignals) {
                            if (signal == null || signal.getId() == null) {
                                continue;
                            }

                            if (signal.getId().equalsIgnoreCase(buildSignalId(button, ".pressed"))
                                    || signal.getId().equalsIgnoreCase(buildSignalId(button, ".send_object"))) {
                                Logger.onChannel(Channel.DEBUG, "JUNCTION: ---> removing runtimeSignal to navbar : " + signal.getId());
                                itemsToRemove.add(signal);
                            }
                        }

                        if(itemsToRemove.size() > 0) {
                            navbarStyler.runtimeSignals.removeAll(itemsToRemove);
                        }
                    }
                }

                // Removed unconditionally, so the containsKey check below is always false and any
                // non-empty collection is stored.
                junctions.remove(container.getInstanceId());

            // Only junctions that the processor accepts as valid and whose sender equals the
            // styler's uid are kept, each as a deep copy made through toString.
            JSONArray junctionsObj = container.getJunctions();
            JSONArray newJunctionsObj = new JSONArray();

            if (junctionsObj != null) {

                for (int i = 0; i < junctionsObj.length(); i++) {
                    JSONObject junction = junctionsObj.optJSONObject(i);
                    if (container.getJunctionProcessor().isJunctionValid(junction)) {
                        String sender = junction.optString("sender", "");
                        if (sender.equalsIgnoreCase(navbarStyler.onUidRequested())) {
                            try {
                                newJunctionsObj.put(new JSONObject(junction.toString()));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                if (!junctions.containsKey(container.getInstanceId()) && newJunctionsObj.length() > 0) {
                    junctions.put(container.getInstanceId(), newJunctionsObj);

                }
            }

            if (buttons != null) {

                for (Button button : buttons) {

                    if (button == null || button.getData() == null) {
                        continue;
                    }

                    // Each button adds two signals: navbar.button.<id>.pressed fired as
                    // onPressed_<id>, and navbar.button.<id>.send_object fired as onSend_<id>.
                    Logger.onChannel(Channel.DEBUG, "JUNCTION: ---> adding runtimeSignal to navbar : " + buildSignalId(button, ".pressed"));
                    navbarStyler.runtimeSignals.add(new Signal.Runtime(buildSignalId(button, ".pressed"), buildSignalName("onPressed_", button)));


                    Logger.onChannel(Channel.DEBUG, "JUNCTION: ---> adding runtimeSignal to navbar : " + buildSignalId(button, ".send_object"));
                    navbarStyler.runtimeSignals.add(new Signal.Runtime(buildSignalId(button, ".send_object"), buildSignalName("onSend_", button)));
                }

                // Links the junctions stored for this container against its components now that
                // the matching signals exist.
                container.getJunctionProcessor()
                        .linkJunctions(junctions.get(container.getInstanceId()), container.getComponents());
            }

        }

    }


    // Builds "navbar.button." plus the data id plus the suffix, e.g. id "cart_nav_button" with
    // ".pressed" gives "navbar.button.cart_nav_button.pressed"; with no "id" key the text "null"
    // is used, and null is returned without a button or data.
    private static String buildSignalId(Button button, String append) {
        if (button == null) {
            return null;
        }
        if (button.getData() == null) {

            return null;
        }
        return "navbar.button." + button.getData().opt("id") + append;
    }

    // Prefix plus data id, e.g. "onPressed_" and "cart_nav_button" give
    // "onPressed_cart_nav_button", the same name the click listener fires.
    private static String buildSignalName(String name, Button button) {
        if (button == null) {
            return null;
        }
        if (button.getData() == null) {

            return null;
        }
        return name + button.getData().opt("id");
    }
}
