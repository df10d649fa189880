/*
 * Builds a tappable button view from a JSON component definition. getView lazily creates a
 * vertical LinearLayout holding a CardView that stacks an image, an icon glyph and a title label,
 * and it reports taps to the UIActions callbacks as named touch events. styleView then walks the
 * component's rule map and applies background images, image gravity, the card background, and
 * label or icon text styles chosen by rule key. onMessageRecived lets other components dim or
 * restore the button through a checkbox event, or replace its click handler. getView must run
 * before styleView or onMessageRecived, since both use the views and alpha values it sets up.
 */
package com.zentetix.miacore.components.uicontrol;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.zentetix.miacore.components.MIADispatcher;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.BitmapLoader;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;

import org.json.JSONObject;

public class MIAUIButton extends UIControl {

    /**
     * Card that draws the button background and border and receives taps. CardView is a
     * FrameLayout, so its children overlap, which is why they are given FrameLayout params.
     */
    private CardView container;
    private TextView label, icon;
    private ImageView image;
    private LinearLayout inner;
    /**
     * Alpha values for the enabled and dimmed states. Both stay 0 until getView assigns 1 and 0.5,
     * so a checkbox message that arrives before getView would post an alpha of 0.
     */
    private float  active_button_alpha, disable_button_alpha;
    /**
     * Set only by the onCheckboxSelected message and read only to choose which alpha the posted
     * runnable applies.
     */
    private boolean canPerfomAction = false;


    public MIAUIButton(Context context, JSONObject ui_view_properties, UIActions uiActions, String ui_view_name, String use_callback_id, JSONObject callback_actions, MIADispatcher dispatcher) {
        super(context, ui_view_properties, uiActions, ui_view_name, use_callback_id, callback_actions, dispatcher);
    }

    @Override
    public View getView() {
        // The views are built only on the first call. Later calls reuse them and only reset the
        // alpha at the end.
        if(inner == null){
            inner = new LinearLayout(context);
            inner.setOrientation(LinearLayout.VERTICAL);
            ViewGroup.LayoutParams innerLayoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            inner.setLayoutParams(innerLayoutParams);
            inner.setGravity(Gravity.CENTER);

        }

        if(container == null) {
            container = new CardView(context);
            container.setCardElevation(0f);
            container.setTag("container");
            container.setUseCompatPadding(true);
            container.setBackgroundColor(0xFFFF0000);
            LinearLayout.LayoutParams layout_button = new  LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            layout_button.gravity = Gravity.CENTER_HORIZONTAL;
            container.setLayoutParams(layout_button);
            // Default tap handler: it calls uiOnClicked first, then fires the three touch events
            // from most to least specific. A listener sent through onClickInterfaceGiven replaces
            // this whole handler.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(uiActions != null) {
                        uiActions.uiOnClicked(view);
                        uiActions.fireEvent("onTouchUpInside", null);
                        uiActions.fireEvent("onAnyTouchEvent", null);
                        uiActions.fireEvent("onAnyEvent", null);
                    }
                }
            });

            label = new TextView(context);
            label.setTag("label");
            FrameLayout.LayoutParams layoutParamLabel = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParamLabel.gravity =  Gravity.CENTER;
            label.setLayoutParams(layoutParamLabel);
            label.setGravity(Gravity.CENTER);
            label.setMaxLines(1);

            icon = new TextView(context);
            icon.setTag("icon");
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            // The icon sits at the right edge, vertically centered, with 16dp margins on both
            // sides. At density 2 each margin is (int) 32.0 = 32px.
            layoutParams.gravity = Gravity.CENTER_VERTICAL|  Gravity.RIGHT;
            layoutParams.rightMargin = (int) (context.getResources().getDisplayMetrics().density * 16);
            layoutParams.leftMargin = (int) (context.getResources().getDisplayMetrics().density * 16);
            icon.setLayoutParams(layoutParams);
            icon.setGravity(Gravity.CENTER);
            icon.setMaxLines(1);
            // The icon text is drawn with this font, so the characters of the icon property render
            // as glyphs of that font.
            icon.setTypeface(FontManager.getInstance(context).getFont("webFont.ttf"));
            icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);



            image = new ImageView(context);
            image.setTag("image");
            FrameLayout.LayoutParams layoutParamImage = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParamImage.gravity =  Gravity.CENTER;
            image.setLayoutParams(layoutParamImage);
            // FIT_XY stretches the drawable to fill the view's bounds without keeping its aspect
            // ratio.
            image.setScaleType(ImageView.ScaleType.FIT_XY);


            // The title is read from args.ui_view_properties.title of the inherited component
            // definition and passed through localizeRaw. If args is missing, the resulting
            // exception is printed and the label stays empty.
            try {
                label.setText(StringUtils.localizeRaw(context,component.optJSONObject("args").optJSONObject("ui_view_properties").optString("title")));
            }catch (Exception ex ){ ex.printStackTrace(); }

            try {
                icon.setText(component.optJSONObject("args").optJSONObject("ui_view_properties").optString("icon"));
            }catch (Exception ex ){ ex.printStackTrace(); }



            // Adds 4dp of inner padding on every side of the card. At density 2.5 this gives (int)
            // 10.0 = 10px.
            int size = (int) (4 * container.getResources().getDisplayMetrics().density);
            container.setPadding(size, size, size,size);
            // The add order sets the drawing order: the image is drawn at the back, then the icon,
            // with the label on top.
            container.addView(image);
            container.addView(icon);
            container.addView(label);
            inner.addView(container);
        }
        // The alpha is reset on every call, so a button dimmed by onCheckboxSelected becomes fully
        // opaque again whenever getView runs.
        active_button_alpha = 1F;
        disable_button_alpha = 0.5F;
        inner.setAlpha(active_button_alpha);

        return inner;
    }


    @Override
    public void styleView(MIABaseComponent component) {
        Iterator<String> ruleskeys;
        JSONObject rule;
        // A null component or null rules leaves all styling untouched, including the icon's
        // current visibility.
        if (component != null && component.getRules() != null) {
            ruleskeys = component.getRules().keys();
            //hide the icon until an "iconLabel" rule shows it
            icon.setVisibility(View.GONE);
            while (ruleskeys.hasNext()) {
                String rulekey = ruleskeys.next();
                rule = component.getRules().optJSONObject(rulekey);
                // background-image and gravity are applied from any rule, whatever its key.
                if (rule.has("background-image")) {
                    String background_image = (rule.optString("background-image") == null) ? "" : rule.optString("background-image");
                    setBackgroundImageFromStyle(background_image);

                }
                // gravity does two things: it repositions the image's layout params, and it is
                // passed to MIAStyler as a one-entry style for the image view.
                if (rule.has("gravity")) {
                    resizeBackgroundImageFromStyle(rule.optString("gravity"));
                    JSONObject gravity = new JSONObject();
                    try {
                        gravity.put("gravity", rule.optString("gravity"));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    MIAStyler.bindStyle(context, image, gravity);
                }
                // The keys "#" and "button" style the card background. Only the text-related
                // properties are copied into a separate style object for the label.
                if(rulekey.equalsIgnoreCase("#") || rulekey.equalsIgnoreCase("button")){
                    setButtonBackgroundFromStyle(rule);
                    JSONObject params_label = new JSONObject();
                    try {
                        // Sets a default left padding of 8dp in pixels, for example 16.0 at
                        // density 2. A padding-left in the rule overwrites it a few lines below.
                        params_label.put("padding-left", (container.getResources().getDisplayMetrics().density) * 8);
                        if(rule.has("font-family"))
                            params_label.put("font-family", rule.optString("font-family"));
                        if(rule.has("font-size"))
                            params_label.put("font-size", rule.optString("font-size"));
                        if(rule.has("color"))
                            params_label.put("color", rule.optString("color"));
                        if(rule.has("padding-left"))
                            params_label.put("padding-left", rule.optString("padding-left"));
                        if(rule.has("padding-right"))
                            params_label.put("padding-right", rule.optString("padding-right"));
                        if(rule.has("padding-top"))
                            params_label.put("padding-top", rule.optString("padding-top"));
                        if(rule.has("padding-bottom"))
                            params_label.put("padding-bottom", rule.optString("padding-bottom"));
                        if(rule.has("content-horizontal-align"))
                            params_label.put("content-horizontal-align", rule.optString("content-horizontal-align"));
                        if(rule.has("content-vertical-align"))
                            params_label.put("content-vertical-align", rule.optString("content-vertical-align"));
                        if(rule.has("text-align"))
                            params_label.put("text-align", rule.optString("text-align"));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    MIAStyler.bindStyle(context, label, params_label);
                }else if(rulekey.equalsIgnoreCase("iconLabel")){
                    icon.setVisibility(View.VISIBLE);
                    MIAStyler.bindStyle(context, icon, rule);
                }else if(rulekey.equalsIgnoreCase("titleLabel")){
                    // titleLabel styles the label directly with the whole rule, on top of anything
                    // a "#" or "button" rule already bound to it.
                    label.setVisibility(View.VISIBLE);
                    MIAStyler.bindStyle(context, label, rule);
                }

            }
        }

    }

    @Override
    public Object onMessageRecived(String messageID, String messageText, Object messageData) {

        // If messageData is not a MessageModel, an empty model is used, so only that model's
        // default trigger event is checked.
        MessageModel messageModel = new MessageModel();
        if(messageData instanceof MessageModel) {
            messageModel = (MessageModel) messageData;
        }

        String eventName = messageModel.getTrigger_event();

        // With extra_info equal to "TRUE" in any case, the button is enabled; any other string
        // dims it. For example, "true" gives alpha 1 and "no" gives 0.5. A non-string extra_info
        // is ignored.
        if (eventName.equalsIgnoreCase("onCheckboxSelected")) {
            Object extra_info = messageModel.getExtra_info();
            if (extra_info instanceof String) {
                canPerfomAction = ((String) extra_info).equalsIgnoreCase("TRUE");
                try{
                    // The alpha is applied through the main looper so that the view change runs on
                    // the UI thread, whatever thread delivered the message. The runnable reads
                    // canPerfomAction when it runs, not when it is posted.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            inner.setAlpha((canPerfomAction) ? active_button_alpha : disable_button_alpha);
                        }
                    });
                }catch (Exception e){ e.printStackTrace(); }
            }
        }
        if (eventName.equalsIgnoreCase("onClickInterfaceGiven")) {
            if(messageModel.getExtra_info() instanceof View.OnClickListener){
                // This replaces the default handler, so uiOnClicked and the three touch events are
                // no longer fired by taps on this button.
                container.setOnClickListener((View.OnClickListener) messageModel.getExtra_info());
            }
        }


        // Neither handled event produces a reply value.
        return null;
    }
    /**
     * Maps gravity to image placement. "right" pins the image to the left edge and "left" pins it
     * to the right edge. In both cases the image is full height minus 8dp at the top and bottom,
     * with a 6dp negative outer margin. Any other value makes the image fill the card. At density
     * 2 this gives 16px top and bottom margins and a -12px outer margin.
     */
    private void resizeBackgroundImageFromStyle(String gravity){
        float density = this.context.getResources().getDisplayMetrics().density;
        if(gravity.equalsIgnoreCase("right")){
            FrameLayout.LayoutParams queryLayoutParam = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            queryLayoutParam.topMargin = (int) (8 * density);
            queryLayoutParam.bottomMargin = (int) (8 * density);
            // The product is truncated before it is negated, so density 2.25 gives (int) 13.5 =
            // 13, then -13.
            queryLayoutParam.rightMargin = (int) (6 * density) * -1;
            queryLayoutParam.gravity =  Gravity.LEFT|  Gravity.CENTER_VERTICAL;
            image.setLayoutParams(queryLayoutParam);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            // Lets the view's width follow the drawable's aspect ratio against the fixed height.
            image.setAdjustViewBounds(true);
        }else if(gravity.equalsIgnoreCase("left")){
            FrameLayout.LayoutParams queryLayoutParam = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            queryLayoutParam.topMargin = (int) (8 * density);
            queryLayoutParam.bottomMargin = (int) (8 * density);
            queryLayoutParam.leftMargin = (int) (6 * density) * -1;
            queryLayoutParam.gravity =  Gravity.RIGHT|  Gravity.CENTER_VERTICAL;
            image.setLayoutParams(queryLayoutParam);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setAdjustViewBounds(true);
        }else{
            FrameLayout.LayoutParams queryLayoutParam = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            queryLayoutParam.gravity =  Gravity.CENTER;
            image.setLayoutParams(queryLayoutParam);
            image.setScaleType(ImageView.ScaleType.FIT_XY);

        }
    }
    /**
     * The style value is resolved through IPConstants.getKeySafely, and the Drawable that
     * BitmapLoader returns for it replaces the image's current content.
     */
    private void setBackgroundImageFromStyle(String background_image){

        Drawable backgroundImageIcon = BitmapLoader.getImage(
                IPConstants.getKeySafely(background_image),
                context);
        image.setImageDrawable(backgroundImageIcon);
    }

    /**
     * Builds the card background. Missing colors default to transparent, and a missing width or
     * radius defaults to 0.
     */
    private void setButtonBackgroundFromStyle(JSONObject rule){
        try {
            int background_color = (rule.has("background-color")) ? ColorParser.parseColor(rule.optString("background-color")) : Color.TRANSPARENT;
            int border_color = (rule.has("border-color")) ? ColorParser.parseColor(rule.optString("border-color")) : Color.TRANSPARENT;
            // A non-numeric border-width or border-radius throws NumberFormatException here. The
            // exception is caught below, so the card keeps its previous background.
            float border_width = (rule.has("border-width")) ? Float.parseFloat(rule.optString("border-width")) : 0f;
            float border_radius = (rule.has("border-radius")) ? Float.parseFloat(rule.optString("border-radius")) : 0f;
            // roundness "1" forces a radius of 999, which overrides any border-radius given in the
            // same rule.
            border_radius = (rule.has("roundness") && rule.optString("roundness").equalsIgnoreCase("1") ) ? 999f : border_radius;

            LayerDrawable normalBackgroundDrawable = Utils.getCustomDrawable(context,
                    background_color,
                    background_color,
                    border_color,
                    border_width,
                    border_radius,
                            0f,
                            0f,
                            0f,
                            0f
                    );
            this.container.setBackgroundDrawable(normalBackgroundDrawable);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
    //irrelevant for this component
    }

    @Override
    public void onPause() {
        //irrelevant for this component
    }

    @Override
    public void onDestroy() {
    //irrelevant for this component
    }
}
