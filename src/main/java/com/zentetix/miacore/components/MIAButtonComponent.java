/*
 * Builds a tappable button from a card holding a horizontal row of an icon, a title and a
 * disclosure label. The texts come from the component's args and can later be replaced through
 * receptors. onCreateView assembles the views. onViewCreated then runs finalizeLayout, which
 * applies the NORMAL style and chooses a centred or left-aligned row from the "gravity" rule under
 * "#", before the component reports ready. Styles go to the card and, with container-only keys
 * stripped, to the title. A tap fires s_touched_up carrying whatever r_data last stored.
 */
package com.zentetix.miacore.components;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.style.Styler;
import com.zentetix.miacore.utils.CardViewUtils;
import com.zentetix.miacore.utils.ComponentUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miauikit.MIAUIKitViewState;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

@Receptors({
        @Receptor({"r_data", "onData"}),
        @Receptor({"r_title_text", "onTitleText"}),
        @Receptor({"r_disclosure_text", "onDisclosureText"}),
        @Receptor({"r_icon_text", "onIconText"}),
})


@Signals({
        // Fired from the card's click listener with the value stored by onData, which stays null
        // until r_data arrives.
        @Signal({"s_touched_up", "onTouchedUp"}),
})

public class MIAButtonComponent extends MIABaseComponent{

    private TextView disclosure_text_view;
    private TextView icon_text_view;
    private TextView title_text_view;
    private String icon_text = "";
    private String title_text = "";
    private String disclosure_text = "";
    // Holds the last non-highlighted state, which is used as the base style while HIGHLIGHTED is
    // shown.
    private MIAUIKitViewState state = MIAUIKitViewState.NORMAL;
    private Object data = null;
    private CardView root;

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public Object onMessageReceived(String trigger_event, String uiid, Object message) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        try {
            // optString gives "" for a missing key. A missing "args" object throws, is caught, and
            // leaves the field at its "" default; the next two blocks behave the same way.
            this.icon_text = this.getComponent().optJSONObject("args").optString("icon_text");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.title_text = this.getComponent().optJSONObject("args").optString("title_text");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.disclosure_text = this.getComponent().optJSONObject("args").optString("disclosure_text");
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.root = new CardView(this.getContext());
        this.root.setTag("#");
        this.root.setCardElevation(0);
        this.root.setRadius(0);
        final int height = (int)ComponentUtils.getHeight(this.getContext(), this.getComponent());
        // The width is copied from the container's layout params, so the container must be
        // non-null and carry params. The height comes from the component definition.
        FrameLayout.LayoutParams layoutParams= new FrameLayout.LayoutParams(container.getLayoutParams().width, height);
        root.setLayoutParams(layoutParams);
        this.root.setClickable(true);
        this.root.setFocusable(true);
        // Keeps the first tap in touch mode a click rather than a focus change.
        this.root.setFocusableInTouchMode(false);
        this.root.setForeground(this.getResources().getDrawable(R.drawable.default_ripple));
        this.root.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // data is read at tap time, so an r_data received after creation is the value that
                // gets sent.
                fireSignal("onTouchedUp", data);
            }
        });

        LinearLayout linearContainer = new LinearLayout(this.getContext());
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT);
        l.gravity = Gravity.CENTER;
        // finalizeLayout and onIconText find this row again through the "inner" tag.
        linearContainer.setTag("inner");
        linearContainer.setLayoutParams(l);
        // Converts 40 dp to pixels, for example 80 px at density 2.0.
        linearContainer.setMinimumHeight((int) (40.0f * this.getResources().getDisplayMetrics().density));
        linearContainer.setOrientation(LinearLayout.HORIZONTAL);
        this.root.addView(linearContainer);

        this.icon_text_view = new TextView(this.getContext());
        this.icon_text_view.setTag("icon");
        this.icon_text_view.setGravity(Gravity.CENTER);
        this.icon_text_view.setTextColor(Color.BLACK);
        this.icon_text_view.setTextSize(14);
        this.icon_text_view.setLines(1);
        // The icon and disclosure views use the FontAwesome typeface, so their texts are expected
        // to be glyph characters.
        Typeface icon_typeFace = FontManager.getInstance(this.getContext()).getFont("FontAwesome");
        this.icon_text_view.setTypeface(icon_typeFace);
        this.icon_text_view.setText(this.icon_text);
        this.icon_text_view.setPadding(
                this.getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
                this.getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny),
                this.getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
                this.getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny));

        // The icon view is attached here only when icon text was configured at creation, otherwise
        // on the first r_icon_text; the disclosure view below is always attached and just hidden.
        if (icon_text != null && !icon_text.equalsIgnoreCase(""))
            linearContainer.addView(this.icon_text_view);

        this.title_text_view = new TextView(this.getContext());
        this.title_text_view.setTag("title");
        this.title_text_view.setGravity(Gravity.CENTER);
        this.title_text_view.setTextColor(Color.BLACK);
        this.title_text_view.setTextSize(14);
        this.title_text_view.setLines(1);
        Typeface title_typeFace = FontManager.getInstance(this.getContext()).getFont("");
        this.title_text_view.setTypeface(title_typeFace);
        try {
            // The title set at creation is localized. If localization throws, setText is skipped
            // and the view stays empty.
            this.title_text_view.setText(StringUtils.localize(this.getContext(), title_text));
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.title_text_view.setPadding(
                this.getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
                this.getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny),
                this.getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
                this.getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny));

        linearContainer.addView(this.title_text_view);

        disclosure_text_view = new TextView(this.getContext());
        this.disclosure_text_view.setTag("disclosure");
        disclosure_text_view.setGravity(Gravity.CENTER);
        disclosure_text_view.setTextColor(Color.BLACK);
        disclosure_text_view.setTextSize(14);
        disclosure_text_view.setLines(1);
        Typeface disclosure_typeFace = FontManager.getInstance(this.getContext()).getFont("FontAwesome");
        this.disclosure_text_view.setTypeface(disclosure_typeFace);
        disclosure_text_view.setText(this.disclosure_text);
        this.disclosure_text_view.setPadding(
                this.getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
                this.getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny),
                this.getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
                this.getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny));
        linearContainer.addView(this.disclosure_text_view);

        // Empty labels are collapsed rather than removed, so a later receptor call only has to set
        // the text and visibility.
        if (this.disclosure_text == null || this.disclosure_text.isEmpty()){
            disclosure_text_view.setVisibility(View.GONE);
        }

        // If the icon view was never attached, this presets it to GONE until onIconText attaches
        // it.
        if (this.icon_text == null || this.icon_text.isEmpty()){
            this.icon_text_view.setVisibility(View.GONE);
        }

        CardViewUtils.fixCardViewRadiusOnPreLollipop(root);

        return this.root;
    }

    // Runs once from onViewCreated, after the views exist. A missing "#" rule makes getJSONObject
    // throw, which is caught. A "#" rule without gravity "center" fails the test. Either way the
    // row keeps the left-aligned layout.
    private void finalizeLayout() {

        final JSONObject rules = this.getRules();
        LinearLayout inner = (LinearLayout)this.root.findViewWithTag("inner");
        boolean isCenter = false;
        try {
            if (rules.getJSONObject("#") != null && rules.getJSONObject("#").optString("gravity") != null && rules.getJSONObject("#").optString("gravity").equalsIgnoreCase("center")) {
                isCenter = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Forces the initial NORMAL style before the layout parameters are set.
        setMIAUIKitState(MIAUIKitViewState.NORMAL, true);
        LinearLayout.LayoutParams hugingParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // In the centred layout, all three views wrap their content and the row centres them as a
        // group.
        if (isCenter == true) {
            inner.setGravity(Gravity.CENTER);
            this.icon_text_view.setLayoutParams(hugingParam);
            this.disclosure_text_view.setLayoutParams(hugingParam);
            this.title_text_view.setLayoutParams(hugingParam);
        }
        else {
            // In the left-aligned layout, the icon hugs the left edge and the disclosure sits at
            // the right edge. The title takes all remaining width through weight 1 on a zero width
            // and is cut with an ellipsis when too long.
            inner.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            this.icon_text_view.setLayoutParams(hugingParam);
            this.icon_text_view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            this.disclosure_text_view.setLayoutParams(hugingParam);
            this.disclosure_text_view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams expandingParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            expandingParam.weight = 1.0f;
            this.title_text_view.setLayoutParams(expandingParam);
            this.title_text_view.setEllipsize(TextUtils.TruncateAt.END);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout and initial style are in place before componentIsReady reports the button.
        finalizeLayout();
        this.componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    // While HIGHLIGHTED, the remembered state is passed as the base style; otherwise NORMAL is
    // passed. For example, DISABLED followed by HIGHLIGHTED draws a highlight over DISABLED, and
    // this.state stays DISABLED.
    @Override
    public void setMIAUIKitState(MIAUIKitViewState state, Object force) {
        super.setMIAUIKitState(state, force);
        final JSONObject style = this.getRules();
        if (state != MIAUIKitViewState.HIGHLIGHTED) {
            this.state = state;
        }
        Styler.applyStyleFromState(this.getContext(), this.root, style, state, (state == MIAUIKitViewState.HIGHLIGHTED) ? this.state : MIAUIKitViewState.NORMAL);

        JSONObject mutatedStyle = JSONUtils.copyJSONObject(style);
        // The title gets the same rules minus the background image, border, shadow, gradient,
        // roundness and content-alignment keys, so container decoration is drawn only on the card.
        mutatedStyle = removeContainerStyles(mutatedStyle);
        Styler.applyStyleFromState(this.getContext(), this.title_text_view, mutatedStyle, state, (state == MIAUIKitViewState.HIGHLIGHTED) ? this.state : MIAUIKitViewState.NORMAL);

    }

    @Override
    public void onMIAUIKitStateSet(final MIAUIKitViewState state, final Object force) {
        // DISABLED turns off both enabled and clickable on the card; every other state turns both
        // back on.
        if (state == MIAUIKitViewState.DISABLED) {
            this.root.setEnabled(false);
            this.root.setClickable(false);
        }
        else {
            this.root.setEnabled(true);
            this.root.setClickable(true);
        }
    }

    // Any value, including null, replaces the payload of the next tap.
    private void onData(Object o) {
        this.data = o;
    }


    private void onIconText(Object o) {
        // Null input is ignored, and so is any call made before onCreateView has created the view.
        if (o == null || !(this.icon_text_view instanceof TextView)) {
            return;
        }
        this.icon_text = o.toString();
        this.icon_text_view.setText(this.icon_text);
        // If the icon view was left out at creation, it is attached at index 0, before the title.
        // An empty text then hides it again.
        if (this.icon_text_view.getParent() == null) {
            ((LinearLayout) this.root.findViewWithTag("inner")).addView(this.icon_text_view, 0);
        }
        this.icon_text_view.setVisibility(this.icon_text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void onTitleText(Object o) {
        if (o == null || !(this.title_text_view instanceof TextView)) {
            return;
        }
        this.title_text = o.toString();
        // Unlike at creation, the new title is shown as given, without localization, and its
        // visibility is not changed.
        this.title_text_view.setText(this.title_text);
    }



    private void onDisclosureText(Object o) {
        if (o == null || !(this.disclosure_text_view instanceof TextView)) {
            return;
        }
        this.disclosure_text = o.toString();
        this.disclosure_text_view.setText(this.disclosure_text);
        // An empty string hides the disclosure view; any other text shows it.
        this.disclosure_text_view.setVisibility(this.disclosure_text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // Builds a new object holding every top-level entry of rules, then strips the container keys
    // from each entry that is itself a JSONObject. Non-object entries pass through unchanged. Any
    // failure is printed and the object built so far is returned.
    private JSONObject removeContainerStyles(JSONObject rules){

        JSONObject mutatedRules = new JSONObject();

        try {
            Iterator<String> keys = rules.keys();

            while ( keys.hasNext() ) {

                String key = keys.next();
                Object entry = rules.opt(key);

                mutatedRules.put(key, entry);
            }

            keys = mutatedRules.keys();
            while ( keys.hasNext() ) {

                String key = keys.next();
                Object entry = mutatedRules.opt(key);
                if (entry instanceof JSONObject) {
                    JSONObject style_entry = (JSONObject)entry;

                    style_entry.remove("background-image");
                    style_entry.remove("border-radius");
                    style_entry.remove("border-width");
                    style_entry.remove("border-color");
                    style_entry.remove("content-horizontal-align");
                    style_entry.remove("content-vertical-align");
                    style_entry.remove("content-vertical-align");
                    style_entry.remove("shadow-color");
                    style_entry.remove("shadow-radius");
                    style_entry.remove("shadow-offset");
                    style_entry.remove("linear-gradient");
                    style_entry.remove("roundness");

                    mutatedRules.put(key, style_entry);
                }
                else{
                    mutatedRules.put(key, entry);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return mutatedRules;
    }
}
