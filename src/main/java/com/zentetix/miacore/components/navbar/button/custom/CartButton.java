/*
 * Builds a navbar cart button: a 56dp square frame holding an icon glyph and a small item counter,
 * and returns that frame in place of the base class view. Cart count changes arrive through the
 * OnCartUpdated listener made in the constructor; each one is posted to the main thread and
 * written into the counter. From the second update on, the icon plays a short scale pulse whenever
 * the number differs from the one shown. Icon styling and styleView act on the inner icon, not the
 * frame.
 */
package com.zentetix.miacore.components.navbar.button.custom;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.components.navbar.button.base.Button;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.mcommerce.interfaces.OnCartUpdated;
import com.zentetix.miacore.utils.UXUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CartButton extends Button {

    private FrameLayout container;

    private OnCartUpdated onCartUpdated;

    private AppCompatTextView icon;
    private AppCompatTextView counter;

    /**
     * The pulse animation is created once and restarted on each count change; its listeners read
     * the icon field, which the constructor sets right after.
     */
    private ValueAnimator animator;
    private boolean firstTime = true;

    public CartButton(final Context context, JSONObject data) {
        super(context, data);
        if (animator == null) {
            // Runs from 0 to π so the sine rises and falls back to 0 over the 325 ms.
            animator = ValueAnimator.ofFloat(0, (float) Math.PI);
            animator.setStartDelay(0);
            animator.setDuration(325);
            animator.setInterpolator(new FastOutSlowInInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float v = (Float) valueAnimator.getAnimatedValue();
                    // Scale is 1 + 0.275·sin(v): 1 at the start, 1.275 at v = π/2 and 1 again at
                    // π, giving a grow-and-shrink pulse.
                    float factor = (float) (Math.sin(v) * 0.275d) + 1;
                    icon.setScaleX(factor);
                    icon.setScaleY(factor);
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    icon.setScaleX(1);
                    icon.setScaleY(1);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    // Canceling mid-pulse, as a restart does, resets the scale so the next run
                    // starts from normal size.
                    icon.setScaleX(1);
                    icon.setScaleY(1);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
        if (container == null) {
            float size = (56f * context.getResources().getDisplayMetrics().density);
            container = new FrameLayout(context);
            container.setLayoutParams(new LinearLayout.LayoutParams((int) size, (int) size));
            UXUtils.rippleView(container);

            icon = new AppCompatTextView(context);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            icon.setLayoutParams(layoutParams);
            icon.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            icon.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
            icon.setTypeface(FontManager.getInstance(context).getFont("webFont"));
            if (data != null && data.optJSONObject("navbar") != null && data.optJSONObject("navbar").optString("tint-color", null) != null)
                icon.setTextColor(ColorParser.parseColor(data.optJSONObject("navbar").optString("tint-color")));
            // Optional style from app constants; when it parses, its text, color and font name
            // replace the defaults and the tint set above, and when parsing fails json stays null
            // and those values remain.
            String jsonObject = IPConstants.getKeySafely("cart_button_style_json");
            JSONObject json = null;
            try {
                json = new JSONObject(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (json != null) {
                icon.setText(json.optString("text"));
                icon.setTextColor(ColorParser.parseColor(json.optString("color")));
                icon.setTypeface(FontManager.getInstance(context).getFont(json.optString("font_name")));
            }
            container.addView(icon);

            counter = new AppCompatTextView(context);
            layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Both children are centered; the margins below shift the counter off the exact center
            // of the icon.
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            // The cast truncates the product to whole pixels, so at density 2.625 the left margin
            // is 2.625*3 = 7 px.
            layoutParams.leftMargin = (int) (context.getResources().getDisplayMetrics().density * 3);
            layoutParams.bottomMargin = (int) (context.getResources().getDisplayMetrics().density * 4);
            counter.setLayoutParams(layoutParams);
            counter.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            counter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            counter.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_nav_cart_number_color")));
            counter.setTypeface(FontManager.getInstance(context).getFont("helveticaneue"));
            // Starts at "0" so the first count parse in the update callback succeeds.
            counter.setText("0");
            container.addView(counter);
        }

        if (onCartUpdated == null) {
            onCartUpdated = new OnCartUpdated() {
                @Override
                public void onCartItemsCountChanged(final int current) {
                    // Posts to the main looper because the callback changes views and may be
                    // called from another thread.
                    Handler main = new Handler(Looper.getMainLooper());
                    main.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    int previous = 0;
                                    try {
                                        previous = Integer.parseInt(counter.getText().toString());
                                    } catch (Exception e) {
                                        // If the counter text is not a number, previous equals
                                        // current, so no pulse plays for this update.
                                        previous = current;
                                    }
                                    counter.setText(String.valueOf(current));
                                    // The first update only shows the initial count: a cart
                                    // loading with 3 items sets "3" without a pulse, and a later
                                    // change from 3 to 4 pulses.
                                    if (firstTime) {
                                        firstTime = false;
                                    } else if (previous != current) {
                                        // Cancel before start so a change arriving mid-pulse
                                        // restarts the animation from scale 1.
                                        animator.cancel();
                                        animator.start();
                                    }
                                }
                            }
                    );
                }
            };
        }
    }

    @Override
    public View getView() {
        // Returns the frame, so the text view built by the base constructor is not what callers
        // receive.
        return container;
    }

    @Override
    public void styleView(JSONObject style) {
        if (style == null) return;
        if (icon == null) return;
        MIAStyler.bindStyle(icon.getContext(), icon, style);
    }

    @Override
    public void setIconCode(String code) {
        if (code == null) return;
        if (code != null && code.getBytes().length == 0) return;
        // Writes to the inner icon; the inherited setIconText also ends here, so it changes the
        // icon as well.
        icon.setText(Html.fromHtml(code));
    }

    public OnCartUpdated getOnCartUpdated() {
        return onCartUpdated;
    }
}
