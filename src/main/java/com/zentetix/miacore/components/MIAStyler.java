/*
 * Applies a JSON style object to an Android view. bindStyle walks the object's keys, matches each
 * one case-insensitively against the names in StyleAttributes, and calls the setter that fits the
 * view's runtime type; keys or view types with no matching case are skipped. Sizes given in dp are
 * scaled by the display density, and alignment strings are turned into Gravity masks,
 * RelativeLayout rules or ScaleTypes by the private helpers. After the loop, a second pass
 * combines border width, border colour, background colour and radius into one background.
 * Background images are fetched through AsyncImageLoader, whose TaskBuilder work step loads the
 * drawable and whose post step applies it.
 */
package com.zentetix.miacore.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.cardview.widget.CardView;

import com.zentetix.miacore.core.AwesomeImageView;
import com.zentetix.miacore.core.AwesomeTextView;
import com.zentetix.miacore.core.BitmapLoader;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.ElevationEditText;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.MIAImageView;
import com.zentetix.miacore.core.MemCacheableImageView;
import com.zentetix.miacore.core.RoundedImageView;
import com.zentetix.miacore.utils.TaskBuilder;
import com.zentetix.miacore.utils.Utils;
import com.zentetix.miacore.widgets.MIACircularImageView;
import com.zentetix.miacore.widgets.MIARoundedImageView;
import com.zentetix.miacore.widgets.RatingControl;
import com.zentetix.miacore.widgets.SeparatorView;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and keeps no per-view state. The one shared object,
 * HALF_HEIGHT_RADIUS_LISTENER, reads everything it needs from the view it is called for, so a
 * single instance can be attached to many CardViews.
 */
public class MIAStyler {

    /**
     * Key names that bindStyle recognises. The main loop compares them with equalsIgnoreCase. The
     * content-align pairing and the border pass use JSONObject.has and optString instead, which
     * match only this exact lowercase spelling.
     */
    private static class StyleAttributes {
        static final String STYLE_ATTRIBUTE_TINT_COLOR = "tint-color";
        static final String STYLE_ATTRIBUTE_COLOR = "color";
        static final String STYLE_ATTRIBUTE_BACKGROUND_IMAGE = "background-image";
        static final String STYLE_ATTRIBUTE_BACKGROUND_COLOR = "background-color";
        static final String STYLE_ATTRIBUTE_BACKGROUND_COLOR_PRESSED = "hover-background-color";
        static final String STYLE_ATTRIBUTE_TEXT_FONT_FAMILY = "font-family";
        static final String STYLE_ATTRIBUTE_TEXT_FONT_SIZE = "font-size";
        static final String STYLE_ATTRIBUTE_HINT_COLOR = "hint-color";
        static final String STYLE_ATTRIBUTE_TEXT_ALIGN = "text-align";
        /**
         * Horizontal and vertical content alignment are paired. Whichever of the two keys is
         * visited first combines both values into one "h|v" string for getGravity.
         */
        static final String STYLE_ATTRIBUTE_CONTENT_HOR_ALIGN = "content-horizontal-align";
        static final String STYLE_ATTRIBUTE_CONTENT_VER_ALIGN = "content-vertical-align";
        static final String STYLE_ATTRIBUTE_PADDING_LEFT = "padding-left";
        static final String STYLE_ATTRIBUTE_PADDING_TOP = "padding-top";
        static final String STYLE_ATTRIBUTE_PADDING_RIGHT = "padding-right";
        static final String STYLE_ATTRIBUTE_PADDING_BOTTOM = "padding-bottom";
        static final String STYLE_ATTRIBUTE_MARGIN_LEFT = "margin-left";
        static final String STYLE_ATTRIBUTE_MARGIN_TOP = "margin-top";
        static final String STYLE_ATTRIBUTE_MARGIN_RIGHT = "margin-right";
        static final String STYLE_ATTRIBUTE_MARGIN_BOTTOM = "margin-bottom";
        /**
         * Only the value "none" has an effect, and only on a ListView.
         */
        static final String STYLE_ATTRIBUTE_TABLE_SEPARATOR = "table-separator";
        static final String STYLE_ATTRIBUTE_TEXT_DECORATION = "text-decoration";
        /**
         * Read twice: once in the loop for CardView radius or a plain rounded background, and
         * again in the border pass as the corner radius of the border drawable.
         */
        static final String STYLE_ATTRIBUTE_BORDER_RADIUS = "border-radius";
        static final String STYLE_ATTRIBUTE_GRAVITY = "gravity";
        static final String STYLE_ATTRIBUTE_NUMBER_LINES = "number-lines";
        /**
         * Read as a number in the loop. Its mere presence also forces a corner radius of 999 in
         * the border pass, whatever its value.
         */
        static final String STYLE_ATTRIBUTE_ROUNDNESS = "roundness";
        /**
         * Border width and border colour are only read in the border pass after the loop, never
         * inside the loop itself.
         */
        static final String STYLE_ATTRIBUTE_BORDER_WIDTH = "border-width";
        static final String STYLE_ATTRIBUTE_BORDER_COLOR = "border-color";
        /**
         * The value is a JSON object, or a string holding one, with a "colors" array of colour
         * strings and a numeric "degrees" field.
         */
        static final String STYLE_ATTRIBUTE_LINEAR_GRADIENT = "linear-gradient";
        /**
         * Shadow radius is in dp and becomes a CardView elevation, an MIACircularImageView shadow
         * radius, or a plain View elevation.
         */
        static final String STYLE_ATTRIBUTE_SHADOW_RADIUS = "shadow-radius";
        static final String STYLE_ATTRIBUTE_SHADOW_OFFSET = "shadow-offset";
        static final String STYLE_ATTRIBUTE_SHADOW_COLOR = "shadow-color";
    }

    /**
     * After every layout pass, sets a CardView's corner radius to half its measured height. For
     * example, a height of 48 px gives a radius of 24 px, so the short ends become semicircles.
     * Because it is a single shared instance, bindStyle can remove it before adding it and so
     * never stacks duplicates on one view. Any other view type passed in is ignored.
     */
    private static final View.OnLayoutChangeListener HALF_HEIGHT_RADIUS_LISTENER = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if ((view != null) && (view instanceof CardView)) {
                ((CardView) view).setRadius(((CardView) view).getMeasuredHeight() * 0.5f);
            }
        }
    };

    /**
     * Styles the view in the order the key iterator yields, then runs the border pass. It returns
     * without doing anything if the style is null or empty, or if view or context is null; the
     * exceptions are thrown only to reach the catch and are swallowed there. Most branches act
     * only on String values and quietly skip other types. Branches that parse numbers from
     * toString() let a NumberFormatException escape, which stops the remaining keys and the border
     * pass.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    public static void bindStyle(Context context, View view, JSONObject StyleObject) {
        try {
            // The style is checked first because the later messages call StyleObject.toString(),
            // which needs a non-null object.
            if (StyleObject == null || StyleObject.length() == 0) {
                throw new Exception("style item is null or empty , check your configuration");
            }

            if (view == null) {
                throw new Exception("view is null , check your configuration : " + StyleObject.toString());
            }

            if (context == null) {
                throw new Exception("activity is null , check your configuration : " + StyleObject.toString());
            }
        } catch (Exception exc) {
            // Invalid configuration: nothing to style
            return;
        }

        // The key iterator visits only keys present in the object. Branches that look up a second
        // key with has() see the whole object, including keys the loop has not reached yet.
        Iterator<String> styleAttributes = StyleObject.keys();

        while (styleAttributes.hasNext()) {
            String attribute = styleAttributes.next();
            // opt returns the raw JSON value: String, Integer, Double, Boolean, a nested
            // JSONObject or JSONObject.NULL. Each branch checks the type it can use.
            Object attributeValue = StyleObject.opt(attribute);
            if (attribute.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_BACKGROUND_COLOR)) {
                if (attributeValue instanceof String) {
                    // getColor falls back to black when parsing throws. The other colour branches
                    // call ColorParser directly and get no such fallback.
                    int color = getColor((String)attributeValue);
                    if(view instanceof CardView){
                        ((CardView)view).setCardBackgroundColor(color);
                    }

                    // This is an else-if, so a CardView keeps its rounded card background and does
                    // not get setBackgroundColor after setCardBackgroundColor.
                    else if(view instanceof SeekBar) {
                        // For a SeekBar only the track's background layer is recoloured. This
                        // requires the progress drawable to be a LayerDrawable whose
                        // android.R.id.background layer is a GradientDrawable.
                        GradientDrawable gradientDrawable=(GradientDrawable) ((LayerDrawable) ((SeekBar) view).getProgressDrawable())
                                .findDrawableByLayerId(android.R.id.background);
                        // Passing the same colour as both gradient stops gives a solid fill
                        // through GradientDrawable's colour-array setter.
                        gradientDrawable.setColors(new int[]{color, color});
                    }
                    else {
                        // A plain colour background replaces whatever background drawable the view
                        // had, including a rounded or gradient one set by an earlier bindStyle
                        // call.
                        view.setBackgroundColor(color);
                    }
                }
            } else if (attribute.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_BACKGROUND_IMAGE)) {
                // For an AwesomeTextView the string is treated as its icon. Every other view
                // starts an asynchronous load, and when that load lands it can replace a
                // background set by background-color or by the border pass.
                if (attributeValue instanceof String) {
                    String drawable = (String)attributeValue;
                    if (view instanceof AwesomeTextView) {
                        ((AwesomeTextView) view).setIcon(drawable);
                    } else {
                        // Nothing keeps a reference to this object. Its constructor starts the
                        // load, and the TaskBuilder callbacks hold what the load and the apply
                        // step need.
                        new AsyncImageLoader(context, drawable, view);
                    }
                }
            } else if (attribute.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_COLOR)) {
                if (attributeValue instanceof String) {
                    String stringValue = (String) attributeValue;
                    // EditText and Button extend TextView, so both take this first branch and get
                    // setTextColor.
                    if (view instanceof TextView) {
                        ((TextView) view).setTextColor(ColorParser.parseColor(stringValue));
                    } else if (view instanceof EditText) {
                        ((EditText) view).setTextColor(ColorParser.parseColor(stringValue));
                    } else if (view instanceof AwesomeTextView) {
                        ((AwesomeTextView) view).setIconColor(ColorParser.parseColor(stringValue));
                    } else if (view instanceof Button) {
                        ((Button) view).setTextColor(ColorParser.parseColor(stringValue));
                    }

                    else if (view instanceof SeparatorView){
                        // For a SeparatorView, the line colour is its background colour.
                        view.setBackgroundColor(ColorParser.parseColor((String) attributeValue));
                    }

                    else if (view instanceof RatingControl){
                        ((RatingControl)view).setColor(ColorParser.parseColor((String) attributeValue));
                    }
                }
            } else if (attribute.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_TINT_COLOR)) {
                if (attributeValue instanceof String) {
                    // The colour is parsed once and shared by all view types. Text views take the
                    // tint as their text colour.
                    int intColorValue = ColorParser.parseColor((String) attributeValue);
                    // Image types get an SRC_IN colour filter: the image's alpha is kept and every
                    // visible pixel takes the tint colour.
                    if (view instanceof TextView) {
                        ((TextView) view).setTextColor(intColorValue);
                    } else if (view instanceof Button) {
                        ((Button) view).setTextColor(intColorValue);

                    } else if (view instanceof EditText) {
                        ((EditText) view).setTextColor(intColorValue);
                    } else if (view instanceof AwesomeTextView) {
                        ((AwesomeTextView) view).setIconColor(intColorValue);
                    } else if (view instanceof ImageView) {
                        ((ImageView) view).setColorFilter(new PorterDuffColorFilter(intColorValue, PorterDuff.Mode.SRC_IN));
                    } else if (view instanceof AwesomeImageView) {
                        ((AwesomeImageView) view).setColorFilter(new PorterDuffColorFilter(intColorValue, PorterDuff.Mode.SRC_IN));
                    } else if (view instanceof MIAImageView) {
                        ((MIAImageView) view).setColorFilter(new PorterDuffColorFilter(intColorValue, PorterDuff.Mode.SRC_IN));
                    }
                }
            } else if (attribute.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_TEXT_FONT_FAMILY)) {
                if (attributeValue instanceof String) {
                    String stringValue = (String) attributeValue;
                    // FontManager resolves the family name into a Typeface. Only TextView and its
                    // subclasses receive it.
                    if (view instanceof TextView) {
                        ((TextView) view).setTypeface(FontManager.getInstance(context).getFont(stringValue));
                    }
                }
            } else if (attribute.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_HINT_COLOR)) {
                if (attributeValue instanceof String) {
                    String stringValue = (String) attributeValue;
                    // Hint colour is applied only to EditText.
                    if (view instanceof EditText) {
                        ((EditText) view).setHintTextColor(ColorParser.parseColor(stringValue));
                    }
                }
            } else if (attribute.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_TEXT_ALIGN) || attribute.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_GRAVITY)) {
                // Both "text-align" and "gravity" arrive here. Text views and LinearLayout get a
                // Gravity mask from getGravity, while image views get a ScaleType from
                // getImageGravity. So "left" means FIT_START for an image, but start-aligned,
                // vertically centred text for a TextView.
                if (attributeValue instanceof String) {
                    String stringValue = (String) attributeValue;
                    if (view instanceof TextView) {
                        ((TextView) view).setGravity(getGravity(stringValue));
                    } else if (view instanceof EditText) {
                        ((EditText) view).setGravity(getGravity(stringValue));
                    } else if (view instanceof AwesomeTextView) {
                        ((AwesomeTextView) view).setGravity(getGravity(stringValue));
                    } else if (view instanceof Button) {
                        ((Button) view).setGravity(getGravity(stringValue));
                    } else if (view instanceof MIAImageView ||
                            (view instanceof ImageView) ||
                            view instanceof RoundedImageView ||
                            (view instanceof MemCacheableImageView)) {
                        // The separate ifs, not else-if, apply the scale type through every type
                        // the view matches, so one view can receive it more than once.
                        ImageView.ScaleType scaleType = getImageGravity(stringValue);
                        if (view instanceof MIAImageView) {
                            ((MIAImageView) view).setScaleType(scaleType);
                        }
                        if (view instanceof ImageView) {
                            ((ImageView) view).setScaleType(scaleType);
                        }
                        if (view instanceof RoundedImageView) {
                            ((RoundedImageView) view).setScaleType(scaleType);
                        }
                        // MIARoundedImageView is not in the outer test, so it is set here only
                        // when it also matches one of the four types listed there.
                        if (view instanceof MIARoundedImageView) {
                            ((MIARoundedImageView) view).setScaleType(scaleType);
                        }
                        if (view instanceof MemCacheableImageView) {
                            ((MemCacheableImageView) view).setScaleType(scaleType);
                        }
                    } else if (view instanceof LinearLayout) {
                        ((LinearLayout) view).setGravity(getGravity(stringValue));
                    }
                }
            } else if (attribute.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_CONTENT_HOR_ALIGN)) {
                if (attributeValue instanceof String) {
                    String stringValue = (String) attributeValue;
                    // The two alignment values are joined as "h|v" so that getGravity's pair
                    // matching can resolve them. For example, "left" and "top" become "left|top",
                    // giving START|TOP. A pair getGravity does not list, such as
                    // "center_horizontal|center", falls back to START|CENTER_VERTICAL. When both
                    // keys are present, each one triggers this and the same gravity is set twice.
                    if (StyleObject.has(StyleAttributes.STYLE_ATTRIBUTE_CONTENT_VER_ALIGN)) {
                        // optString returns the other key's value as text even if it is not a JSON
                        // string.
                        String stringValue2 = StyleObject.optString(StyleAttributes.STYLE_ATTRIBUTE_CONTENT_VER_ALIGN);
                        if (view instanceof TextView) {
                            ((TextView) view).setGravity(getGravity(stringValue + "|" + stringValue2));
                        } else if (view instanceof EditText) {
                            ((EditText) view).setGravity(getGravity(stringValue + "|" + stringValue2));
                        } else if (view instanceof AwesomeTextView) {
                            ((AwesomeTextView) view).setGravity(getGravity(stringValue + "|" + stringValue2));
                        } else if (view instanceof Button) {
                            ((Button) view).setGravity(getGravity(stringValue + "|" + stringValue2));
                        }
                    } else {
                        if (view instanceof TextView) {
                            ((TextView) view).setGravity(getGravity(stringValue));
                        } else if (view instanceof EditText) {
                            ((EditText) view).setGravity(getGravity(stringValue));
                        } else if (view instanceof AwesomeTextView) {
                            ((AwesomeTextView) view).setGravity(getGravity(stringValue));
                        } else if (view instanceof Button) {
                            ((Button) view).setGravity(getGravity(stringValue));
                        }
                    }
                }
            } else if (attribute.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_CONTENT_VER_ALIGN)) {
                if (attributeValue instanceof String) {
                    String stringValue = (String) attributeValue;
                    // Horizontal is placed first here as well, so the combined string is the same
                    // whichever key the loop visits first.
                    if (StyleObject.has(StyleAttributes.STYLE_ATTRIBUTE_CONTENT_HOR_ALIGN)) {
                        String stringValue2 = StyleObject.optString(StyleAttributes.STYLE_ATTRIBUTE_CONTENT_HOR_ALIGN);
                        if (view instanceof TextView) {
                            ((TextView) view).setGravity(getGravity(stringValue2 + "|" + stringValue));
                        } else if (view instanceof EditText) {
                            ((EditText) view).setGravity(getGravity(stringValue2 + "|" + stringValue));
                        } else if (view instanceof AwesomeTextView) {
                            ((AwesomeTextView) view).setGravity(getGravity(stringValue2 + "|" + stringValue));
                        } else if (view instanceof Button) {
                            ((Button) view).setGravity(getGravity(stringValue2 + "|" + stringValue));
                        }
                    } else {
                        if (view instanceof TextView) {
                            ((TextView) view).setGravity(getGravity(stringValue));
                        } else if (view instanceof EditText) {
                            ((EditText) view).setGravity(getGravity(stringValue));
                        } else if (view instanceof AwesomeTextView) {
                            ((AwesomeTextView) view).setGravity(getGravity(stringValue));
                        } else if (view instanceof Button) {
                            ((Button) view).setGravity(getGravity(stringValue));
                        }
                    }
                }
            } else if (attribute.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_PADDING_LEFT)) {
                // dp is converted to px through the display density, and the int cast truncates.
                // For example, 8 dp at density 2.75 gives 22 px, and 5 dp at density 2.75 gives
                // 13.75, which becomes 13. Only the left side changes, and the call is skipped
                // when the value already matches.
                int pxLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Utils.parseValueToInt(attributeValue), context.getResources().getDisplayMetrics());
                if (view.getPaddingLeft() != pxLeft) {
                    //padding dp * density = is padding px
                    view.setPadding(pxLeft, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
                }
            } else if (attribute.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_PADDING_TOP)) {

                // Same conversion and unchanged-value check as padding-left, applied to the top
                // side only.
                int pxTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Utils.parseValueToInt(attributeValue), context.getResources().getDisplayMetrics());
                if (view.getPaddingTop() != pxTop) {
                    view.setPadding(view.getPaddingLeft(), pxTop, view.getPaddingRight(), view.getPaddingBottom());
                }
            } else if (attribute.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_PADDING_RIGHT)) {
                int pxRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Utils.parseValueToInt(attributeValue), context.getResources().getDisplayMetrics());
                if (view.getPaddingRight() != pxRight) {
                    view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), pxRight, view.getPaddingBottom());
                }
            } else if (attribute.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_PADDING_BOTTOM)) {
                int pxBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Utils.parseValueToInt(attributeValue), context.getResources().getDisplayMetrics());
                if (view.getPaddingBottom() != pxBottom) {
                    view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), pxBottom);
                }
            } else if (attribute.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_MARGIN_LEFT)) {
                // Margins apply only when the layout params are LinearLayout, RelativeLayout or
                // FrameLayout params. With any other params type, or none, the view is left
                // unchanged. The other three margin keys below follow the same pattern. Writing
                // the field alone does not trigger a relayout, so setLayoutParams is called to
                // apply it.
                int pxLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Utils.parseValueToInt(attributeValue), context.getResources().getDisplayMetrics());
                if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    if (((LinearLayout.LayoutParams) view.getLayoutParams()).leftMargin != pxLeft) {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
                        lp.leftMargin = pxLeft;
                        view.setLayoutParams(lp);
                    }
                } else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    if (((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin != pxLeft) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        lp.leftMargin = pxLeft;
                        view.setLayoutParams(lp);
                    }
                } else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    if (((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin != pxLeft) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                        lp.leftMargin = pxLeft;
                        view.setLayoutParams(lp);
                    }
                }
            } else if (attribute.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_MARGIN_TOP)) {
                int pxTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Utils.parseValueToInt(attributeValue), context.getResources().getDisplayMetrics());
                if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    if (((LinearLayout.LayoutParams) view.getLayoutParams()).topMargin != pxTop) {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
                        lp.topMargin = pxTop;
                        view.setLayoutParams(lp);
                    }
                } else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    if (((RelativeLayout.LayoutParams) view.getLayoutParams()).topMargin != pxTop) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        lp.topMargin = pxTop;
                        view.setLayoutParams(lp);
                    }
                } else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    if (((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin != pxTop) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                        lp.topMargin = pxTop;
                        view.setLayoutParams(lp);
                    }
                }
            } else if (attribute.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_MARGIN_RIGHT)) {
                int pxRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Utils.parseValueToInt(attributeValue), context.getResources().getDisplayMetrics());
                if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    if (((LinearLayout.LayoutParams) view.getLayoutParams()).rightMargin != pxRight) {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
                        lp.rightMargin = pxRight;
                        view.setLayoutParams(lp);
                    }
                } else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    if (((RelativeLayout.LayoutParams) view.getLayoutParams()).rightMargin != pxRight) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        lp.rightMargin = pxRight;
                        view.setLayoutParams(lp);
                    }
                } else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    if (((FrameLayout.LayoutParams) view.getLayoutParams()).rightMargin != pxRight) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                        lp.rightMargin = pxRight;
                        view.setLayoutParams(lp);
                    }
                }
            } else if (attribute.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_MARGIN_BOTTOM)) {
                int pxBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Utils.parseValueToInt(attributeValue), context.getResources().getDisplayMetrics());
                if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    if (((LinearLayout.LayoutParams) view.getLayoutParams()).bottomMargin != pxBottom) {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
                        lp.bottomMargin = pxBottom;
                        view.setLayoutParams(lp);
                    }
                } else if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    if (((RelativeLayout.LayoutParams) view.getLayoutParams()).bottomMargin != pxBottom) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        lp.bottomMargin = pxBottom;
                        view.setLayoutParams(lp);
                    }
                } else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    if (((FrameLayout.LayoutParams) view.getLayoutParams()).bottomMargin != pxBottom) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                        lp.bottomMargin = pxBottom;
                        view.setLayoutParams(lp);
                    }
                }
            } else if (attribute.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_TABLE_SEPARATOR)) {
                // Only "none" is handled. It removes the ListView's row dividers by setting a null
                // divider drawable.
                if (attributeValue instanceof String) {
                    String stringValue = (String) attributeValue;
                    if ((view instanceof ListView) && stringValue.equalsIgnoreCase("none")) {
                        ((ListView) view).setDivider(null);
                    }
                }
            } else if (attribute.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_TEXT_DECORATION)) {
                // Flags are only ever ORed in and never cleared, so applying a style without
                // text-decoration does not remove an underline or strike-through added earlier.
                if (attributeValue instanceof String) {
                    String stringValue = (String) attributeValue;
                    // "underlined" ORs UNDERLINE_TEXT_FLAG and "line-through" ORs
                    // STRIKE_THRU_TEXT_FLAG into the existing flags.
                    if ((view instanceof TextView) && stringValue.equalsIgnoreCase("underlined")) {
                        ((TextView) view).setPaintFlags(((TextView) view).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    } else if ((view instanceof EditText) && stringValue.equalsIgnoreCase("underlined")) {
                        ((EditText) view).setPaintFlags(((EditText) view).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    } else if ((view instanceof Button) && stringValue.equalsIgnoreCase("underlined")) {
                        ((Button) view).setPaintFlags(((Button) view).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    } else if ((view instanceof TextView) && stringValue.equalsIgnoreCase("line-through")) {
                        ((TextView) view).setPaintFlags(((TextView) view).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else if ((view instanceof EditText) && stringValue.equalsIgnoreCase("line-through")) {
                        ((EditText) view).setPaintFlags(((EditText) view).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else if ((view instanceof Button) && stringValue.equalsIgnoreCase("line-through")) {
                        ((Button) view).setPaintFlags(((Button) view).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                }
            } else if (attribute.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_TEXT_FONT_SIZE)) {
                // JSON numbers arrive as Integer or Double, and numeric strings are parsed. For
                // example, 16 gives 16 sp and "15.5" gives 15.5 sp. Any other type, such as
                // Boolean or Long, falls back to 14. A string that is not a number throws.
                float fontSize;
                if (attributeValue instanceof Integer) {
                    fontSize = Float.parseFloat(String.valueOf(attributeValue));
                } else if (attributeValue instanceof String) {
                    fontSize = Float.parseFloat(((String) attributeValue));
                } else if (attributeValue instanceof Float) {
                    // The cast on an Object unboxes a Float value.
                    fontSize = (float) attributeValue;
                } else if (attributeValue instanceof Double) {
                    fontSize = Float.parseFloat(String.valueOf(attributeValue));
                } else {
                    fontSize = 14;
                }
                // Turning off font padding removes the font's extra space above and below the
                // text, so the line height follows the sp size more closely.
                if (view instanceof TextView) {
                    ((TextView) view).setIncludeFontPadding(false);
                    ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                }
            } else if (attribute.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_BORDER_RADIUS)) {
                float cornerRadiusValue;
                // "half_width" and "half_height" both become the same fixed radius of 999. Any
                // other value must parse as a float. The radius is treated as dp for CardViews,
                // where it is multiplied by density, but as raw px for the plain rounded
                // background below.
                if (attributeValue != null && attributeValue.toString().equalsIgnoreCase("half_width")) {
                    cornerRadiusValue = 999;
                } else if (attributeValue != null && attributeValue.toString().equalsIgnoreCase("half_height")) {
                    cornerRadiusValue = 999;
                } else {
                    cornerRadiusValue = Float.parseFloat(attributeValue.toString());
                }

                // The radius goes to the first CardView found: the view itself, otherwise the view
                // or a descendant tagged "rootView", otherwise one tagged "swipeableView".
                // findViewWithTag compares tags with equals and searches the whole subtree.
                if (view instanceof CardView) {
                    ((CardView) view).setRadius(cornerRadiusValue * view.getResources().getDisplayMetrics().density);
                }
                else if ((view.findViewWithTag("rootView") != null) && (view.findViewWithTag("rootView") instanceof CardView)){
                    ((CardView) view.findViewWithTag("rootView")).setRadius(cornerRadiusValue * view.getResources().getDisplayMetrics().density);
                }
                else if ((view.findViewWithTag("swipeableView") != null) && (view.findViewWithTag("swipeableView") instanceof CardView)){
                    ((CardView) view.findViewWithTag("swipeableView")).setRadius(cornerRadiusValue * view.getResources().getDisplayMetrics().density);
                }

                else {
                    // MIACircularImageView reuses this value as its shadow radius, scaled by
                    // density. RoundedImageView is left alone.
                    if (view instanceof MIACircularImageView) {
                        ((MIACircularImageView) view).setShadowRadius(cornerRadiusValue * view.getResources().getDisplayMetrics().density);
                    } else if (!(view instanceof RoundedImageView)) {
                        // Other views get a rounded GradientDrawable only if they have no
                        // background yet, so an existing colour or image background is kept. The
                        // border pass can later edit this same drawable in place.
                        Drawable d = getBackgroundRadius(cornerRadiusValue);
                        if (view.getBackground() == null) {
                            view.setBackground(d);
                        }
                    }
                }
            } else if (attribute.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_GRAVITY)) {
                if (attributeValue instanceof String && (view.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
                    String stringValue = (String) attributeValue;
                    RelativeLayout.LayoutParams af = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    int[] rules = getRelativeRules(stringValue);
                    for (int rule : rules) {
                        af.addRule(rule);
                    }
                    if ((view instanceof ImageView)
                            || (view instanceof AwesomeImageView)
                            || (view instanceof MIAImageView)) {
                        view.setLayoutParams(af);
                    }
                }
            } else if (attribute.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_NUMBER_LINES)) {
                // Parsing as a float and then truncating lets "2.0" or 2.7 work; 2.7 gives 2
                // lines. Zero or a negative value means no limit, through Integer.MAX_VALUE.
                int number_of_lines = (int) Float.parseFloat(attributeValue.toString());
                if (number_of_lines < 1) number_of_lines = Integer.MAX_VALUE;
                if (view instanceof TextView) {
                    ((TextView) view).setMaxLines(number_of_lines);
                } else if (view instanceof EditText) {
                    ((EditText) view).setMaxLines(number_of_lines);
                } else if (view instanceof AwesomeTextView) {
                    ((AwesomeTextView) view).setMaxLines(number_of_lines);
                } else if (view instanceof Button) {
                    ((Button) view).setMaxLines(number_of_lines);
                }
            } else if (attribute.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_SHADOW_COLOR)) {
                // Shadow colour is applied only to MIACircularImageView.
                if (view instanceof MIACircularImageView) {
                    ((MIACircularImageView) view).setShadowColor(ColorParser.parseColor(attributeValue.toString()));
                }
            } else if (attribute.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_SHADOW_RADIUS)) {
                // The value is in dp. For example, 4 at density 3 gives 12 px. The CardView gets
                // the same px value as both its elevation and its maximum elevation.
                float shadowRadius = Float.parseFloat(attributeValue.toString());
                if (view instanceof CardView) {
                    ((CardView) view).setCardElevation(shadowRadius * view.getContext().getResources().getDisplayMetrics().density);
                    ((CardView) view).setMaxCardElevation(shadowRadius * view.getContext().getResources().getDisplayMetrics().density);
                    // Adding shadow to a CardView also resets its LinearLayout parent's padding to
                    // fixed pixel values (10, 10, 10, 25, not scaled by density) and grows a
                    // fixed parent height by 35 px. Each call adds another 35. A parent height of
                    // MATCH_PARENT or WRAP_CONTENT is left as it is.
                    if(view.getParent() instanceof LinearLayout){
                        LinearLayout parent=((LinearLayout)view.getParent());

                        parent.setPadding(10, 10, 10, 25);

                        ViewGroup.LayoutParams params=parent.getLayoutParams();
                        if (params.height >= 0) {
                            params.height += 35;
                        }

                        parent.setLayoutParams(params);

                    }
                }

                else if ((view.findViewWithTag("rootView") != null) && (view.findViewWithTag("rootView") instanceof CardView)){
                    ((CardView) view.findViewWithTag("rootView")).setCardElevation(shadowRadius * view.getContext().getResources().getDisplayMetrics().density);
                    ((CardView) view.findViewWithTag("rootView")).setMaxCardElevation(shadowRadius * view.getContext().getResources().getDisplayMetrics().density);
                }
                else if ((view.findViewWithTag("swipeableView") != null) && (view.findViewWithTag("swipeableView") instanceof CardView)){
                    ((CardView) view.findViewWithTag("swipeableView")).setCardElevation(shadowRadius * view.getContext().getResources().getDisplayMetrics().density);
                    ((CardView) view.findViewWithTag("swipeableView")).setMaxCardElevation(shadowRadius * view.getContext().getResources().getDisplayMetrics().density);
                }

                else {
                    if (view instanceof MIACircularImageView) {
                        ((MIACircularImageView) view).setShadowRadius(shadowRadius * view.getContext().getResources().getDisplayMetrics().density);
                    } else {
                        // Plain views get View elevation, truncated to whole pixels. For example,
                        // 2.5 dp at density 2 gives 5 px.
                        view.setElevation((int) (shadowRadius * view.getContext().getResources().getDisplayMetrics().density));
                    }
                }
            } else if (attribute.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_SHADOW_OFFSET)) {
                // Shadow offset is accepted but not applied

            } else if (attribute.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_ROUNDNESS)) {
                // A non-numeric value throws here and stops the rest of the style.
                float value_roundness = Float.parseFloat(attributeValue.toString());
                if (view instanceof CardView) {
                    CardView cv = (CardView) view;

                    // A positive value keeps the corner radius at half the measured height on
                    // every layout pass, giving pill-shaped ends. The radius takes effect only
                    // after the next layout. Repeated calls keep a single listener.
                    if (value_roundness > 0) {
                        cv.removeOnLayoutChangeListener(HALF_HEIGHT_RADIUS_LISTENER);
                        cv.addOnLayoutChangeListener(HALF_HEIGHT_RADIUS_LISTENER);
                    }

                    else {
                        cv.setRadius(0);
                    }
                }
                else if (view instanceof MIARoundedImageView) {
                    ((MIARoundedImageView) view).setBorderRadius(value_roundness);
                }
            } else if (attribute.equalsIgnoreCase(StyleAttributes.STYLE_ATTRIBUTE_LINEAR_GRADIENT)) {
                // A value that is not valid JSON gives an empty object. An empty object has no
                // "colors" array, so the colour step below ends with no colours and the view is
                // not changed.
                JSONObject jsonGradient;
                try {
                    jsonGradient = new JSONObject(attributeValue.toString());
                } catch (JSONException e) {
                    jsonGradient = new JSONObject();
                }

                int[] colors;
                try {
                    // When "colors" is missing or not an array, optJSONArray returns null. The
                    // exception from length() is caught below and leaves an empty colour array.
                    JSONArray jsonArray = jsonGradient.optJSONArray("colors");
                    int numberOfColors = jsonArray.length();

                    colors = new int[numberOfColors];
                    for (int i = 0; i < numberOfColors; i++) {
                        // Each array entry is read as text and parsed as a colour. A parse failure
                        // in any entry discards the whole array.
                        colors[i] = ColorParser.parseColor(jsonArray.optString(i));
                    }

                } catch (Exception e) {
                    colors = new int[0];
                }

                float degrees;
                try {
                    // A missing "degrees" field gives an empty string, which fails to parse, so 0
                    // is used.
                    degrees = Float.parseFloat(jsonGradient.optString("degrees"));

                } catch (Exception e) {
                    degrees = 0;
                }

                if (colors.length > 0) {
                    GradientDrawable.Orientation orientation;

                    // Degrees are sorted into Android's eight orientations. The exact values 0,
                    // 90, 180, 270 and 360 hit the axis cases, and the whole-number ranges between
                    // them map to the diagonals: 45 gives TR_BL and 135 gives TL_BR. Values in the
                    // gaps, such as 89.5, or outside 0 to 360, such as -30 or 400, fall through to
                    // TOP_BOTTOM.
                    if ((degrees >= 1) && (degrees <= 89)) {
                        orientation = GradientDrawable.Orientation.TR_BL;
                    } else if (degrees == 90) {
                        orientation = GradientDrawable.Orientation.TOP_BOTTOM;
                    } else if ((degrees >= 91) && (degrees <= 179)) {
                        orientation = GradientDrawable.Orientation.TL_BR;
                    } else if (degrees == 180) {
                        orientation = GradientDrawable.Orientation.LEFT_RIGHT;
                    } else if ((degrees >= 181) && (degrees <= 269)) {
                        orientation = GradientDrawable.Orientation.BL_TR;
                    } else if (degrees == 270) {
                        orientation = GradientDrawable.Orientation.BOTTOM_TOP;
                    } else if ((degrees >= 271) && (degrees <= 359)) {
                        orientation = GradientDrawable.Orientation.BR_TL;
                    } else if ((degrees == 0) || (degrees == 360)) {
                        orientation = GradientDrawable.Orientation.RIGHT_LEFT;
                    } else {
                        orientation = GradientDrawable.Orientation.TOP_BOTTOM;
                    }

                    GradientDrawable gradientDrawable = new GradientDrawable(orientation, colors);

                    // An ImageView gets the gradient as its foreground, so it is drawn over the
                    // image. The three layout types use setBackground, and all other views use
                    // setBackgroundDrawable, the older name that sets the background the same way.
                    if (view instanceof ImageView) {
                        view.setForeground(gradientDrawable);
                    } else if ((view instanceof LinearLayout) || (view instanceof RelativeLayout) || (view instanceof FrameLayout)) {
                        view.setBackground(gradientDrawable);
                    } else {
                        view.setBackgroundDrawable(gradientDrawable);
                    }
                }

            }
        }

        // ------------------------- BORDER APPLIER ----------------------------

        // If the attribute has a border , then apply the changes
        if (StyleObject.has(StyleAttributes.STYLE_ATTRIBUTE_BORDER_WIDTH) ||
                StyleObject.has(StyleAttributes.STYLE_ATTRIBUTE_BORDER_COLOR) ||
                StyleObject.has(StyleAttributes.STYLE_ATTRIBUTE_BORDER_RADIUS)
                || StyleObject.has(StyleAttributes.STYLE_ATTRIBUTE_ROUNDNESS)
                ) {

            // Any of border-width, border-color, border-radius or roundness starts this pass.
            // Parts that are absent stay 0 and are passed to the drawable builder as 0.
            int borderColor = 0;
            int backgroundColor = 0;
            float borderWidth = 0;
            float cornerRadius = 0;

            if (StyleObject.has(StyleAttributes.STYLE_ATTRIBUTE_BORDER_COLOR)) {
                String stringValue = StyleObject.optString(StyleAttributes.STYLE_ATTRIBUTE_BORDER_COLOR);
                borderColor = ColorParser.parseColor(stringValue);
            }

            // Background colour is read again so the replacement drawable is built with the same
            // fill. This call uses ColorParser directly, without getColor's fallback to black.
            if (StyleObject.has(StyleAttributes.STYLE_ATTRIBUTE_BACKGROUND_COLOR)) {
                String stringValue = StyleObject.optString(StyleAttributes.STYLE_ATTRIBUTE_BACKGROUND_COLOR);
                backgroundColor = ColorParser.parseColor(stringValue);
            }

            if (StyleObject.has(StyleAttributes.STYLE_ATTRIBUTE_BORDER_WIDTH)) {
                String stringValue = StyleObject.optString(StyleAttributes.STYLE_ATTRIBUTE_BORDER_WIDTH);
                // Not guarded by try/catch, so a non-numeric width throws out of bindStyle. The
                // same number is later used as px for the stroke, as dp for padding, and as dp for
                // MIARoundedImageView.
                borderWidth = Float.parseFloat(stringValue);
            }

            // Only the radius parse is guarded. "half_width" and "half_height" become 999 as in
            // the loop; other non-numeric values print the stack trace and cornerRadius stays 0
            // unless roundness is present.
            try {
                if (StyleObject.has(StyleAttributes.STYLE_ATTRIBUTE_BORDER_RADIUS)) {
                    String stringValue = StyleObject.optString(StyleAttributes.STYLE_ATTRIBUTE_BORDER_RADIUS);
                    if (stringValue.equalsIgnoreCase("half_width") || stringValue.equalsIgnoreCase("half_height")) {
                        cornerRadius = 999;
                    } else {
                        cornerRadius = Float.parseFloat(stringValue);
                    }
                }
            } catch (Exception anExc) {
                anExc.printStackTrace();
            }

            // roundness takes priority over border-radius whenever the key is present, even with a
            // value of 0.
            if (StyleObject.has(StyleAttributes.STYLE_ATTRIBUTE_ROUNDNESS)) {
                cornerRadius = 999;
            }

            LayerDrawable borderDrawable = Utils.getCustomDrawable(view.getContext(), backgroundColor, backgroundColor, borderColor, borderWidth, cornerRadius, 0);

            // TextView also covers EditText, Button and AppCompatEditText, and LinearLayout and
            // CardView cover the containers. Of all other views, only MIARoundedImageView gets a
            // border.
            if (
                    view instanceof LinearLayout ||
                            view instanceof CardView ||
                            view instanceof AppCompatEditText ||
                            view instanceof ElevationEditText ||
                            view instanceof TextView ||
                            view instanceof EditText
            ) {

                // An existing GradientDrawable background is edited in place, such as one set by
                // the border-radius or linear-gradient branches, so its fill or gradient colours
                // survive. The radius is scaled by density but the stroke width is not: radius 8
                // at density 2 gives 16 px, while width 2 gives a 2 px stroke.
                if (view.getBackground() instanceof GradientDrawable) {
                    GradientDrawable shape = (GradientDrawable) view.getBackground();
                    float roundMultiplier = view.getContext().getResources().getDisplayMetrics().density;
                    shape.setCornerRadius((int) (cornerRadius * roundMultiplier));
                    shape.setStroke((int) borderWidth, borderColor);
                } else {
                    view.setBackground(borderDrawable);
                }
                // Based on the border width, calculate the padding to be applied
                int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidth, context.getResources().getDisplayMetrics());

                // The border width in dp is added on top of each existing side. For example,
                // padding-left 8 with border-width 2 at density 2 gives 16 + 4 = 20 px. Each
                // bindStyle call that includes a border adds this again, so applying the same
                // style twice grows the padding twice.
                int newTopPadding = view.getPaddingTop() + paddingPx;
                int newRightPadding = view.getPaddingRight() + paddingPx;
                int newBottomPadding = view.getPaddingBottom() + paddingPx;
                int newLeftPadding = view.getPaddingLeft() + paddingPx;
                view.setPadding(newLeftPadding, newTopPadding, newRightPadding, newBottomPadding);

                // CardView's setPadding has no effect on its content, so the same sums are applied
                // as content padding instead.
                if (view instanceof CardView) {
                    ((CardView) view).setContentPadding(newLeftPadding, newTopPadding, newRightPadding, newBottomPadding);
                }
            } else if (view instanceof MIARoundedImageView) {
                ((MIARoundedImageView) view).setBorderColor(borderColor);
                ((MIARoundedImageView) view).setBorderWidth(borderWidth * view.getContext().getResources().getDisplayMetrics().density);
            }
        }
        // --------------------------------------------------------------------

    }

    /**
     * Returns Color.BLACK when ColorParser throws. A bad background colour string then becomes
     * opaque black instead of stopping the loop.
     */
    private static int getColor(String colorData) {
        try {
            return ColorParser.parseColor(colorData);
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

    /**
     * Builds a rounded shape with no colour set. The radius is used as given, in px, with no
     * density scaling.
     */
    private static Drawable getBackgroundRadius(float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);

        return drawable;
    }

    /**
     * Maps a case-insensitive alignment word, or pair of words, to a Gravity mask. A single word
     * centres on the other axis, so "top" gives TOP|CENTER_HORIZONTAL. Pairs may be joined by _, -
     * or | in either order, so "bottom-right" gives END|BOTTOM. START and END follow the layout
     * direction, so "left" flips in right-to-left layouts. Null, empty and unrecognised strings
     * give START|CENTER_VERTICAL, the same result as "left".
     */
    private static int getGravity(String gravity) {

        if (!(gravity == null || gravity.length() == 0)) {

            // Single attributes cases
            if (gravity.equalsIgnoreCase("left"))
                return Gravity.START | Gravity.CENTER_VERTICAL;

            if (gravity.equalsIgnoreCase("right"))
                return Gravity.END | Gravity.CENTER_VERTICAL;

            if (gravity.equalsIgnoreCase("top"))
                return Gravity.TOP | Gravity.CENTER_HORIZONTAL;

            if (gravity.equalsIgnoreCase("bottom"))
                return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

            // Equivalent cases for center
            if (gravity.equalsIgnoreCase("center") ||
                    isGravityMatching(gravity, "center", "center") ||
                    isGravityMatching(gravity, "center_horizontal", "center_vertical"))
                return Gravity.CENTER;

            // Cases mapped to a side & center vertical
            if (isGravityMatching(gravity, "left", "center") ||
                    isGravityMatching(gravity, "left", "center_vertical"))
                return Gravity.START | Gravity.CENTER_VERTICAL;

            if (isGravityMatching(gravity, "right", "center") ||
                    isGravityMatching(gravity, "right", "center_vertical"))
                return Gravity.END | Gravity.CENTER_VERTICAL;

            if (isGravityMatching(gravity, "left", "top"))
                return Gravity.START | Gravity.TOP;

            if (isGravityMatching(gravity, "right", "top"))
                return Gravity.END | Gravity.TOP;

            if (isGravityMatching(gravity, "left", "bottom"))
                return Gravity.START | Gravity.BOTTOM;

            if (isGravityMatching(gravity, "right", "bottom"))
                return Gravity.END | Gravity.BOTTOM;

            // Equivalent cases for center & top
            if (isGravityMatching(gravity, "center", "top") ||
                    isGravityMatching(gravity, "center_horizontal", "top"))
                return Gravity.TOP | Gravity.CENTER_HORIZONTAL;

            // Equivalent cases for center & bottom
            if (isGravityMatching(gravity, "center", "bottom") ||
                    isGravityMatching(gravity, "center_horizontal", "bottom"))
                return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;


        }

        // If not found, start left & center vertical
        return Gravity.START | Gravity.CENTER_VERTICAL;
    }

    /**
     * Uses the same word list as getGravity but returns RelativeLayout rule verbs to add to the
     * view's params. These use absolute LEFT and RIGHT rather than START and END. Null, empty and
     * unrecognised strings give parent-left, vertically centred.
     */
    private static int[] getRelativeRules(String gravity) {

        if (!(gravity == null || gravity.length() == 0)) {

            // Single attributes cases
            if (gravity.equalsIgnoreCase("left"))
                return new int[]{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_VERTICAL};

            if (gravity.equalsIgnoreCase("right"))
                return new int[]{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.CENTER_VERTICAL};

            if (gravity.equalsIgnoreCase("top"))
                return new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP};

            if (gravity.equalsIgnoreCase("bottom"))
                return new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_BOTTOM};

            // Equivalent cases for center
            if (gravity.equalsIgnoreCase("center") ||
                    isGravityMatching(gravity, "center", "center") ||
                    isGravityMatching(gravity, "center_horizontal", "center_vertical"))
                return new int[]{RelativeLayout.CENTER_IN_PARENT};

            // Cases mapped to a side & center vertical
            if (isGravityMatching(gravity, "left", "center") ||
                    isGravityMatching(gravity, "left", "center_vertical"))
                return new int[]{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_VERTICAL};

            if (isGravityMatching(gravity, "right", "center") ||
                    isGravityMatching(gravity, "right", "center_vertical"))
                return new int[]{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.CENTER_VERTICAL};

            if (isGravityMatching(gravity, "left", "top"))
                return new int[]{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP};

            if (isGravityMatching(gravity, "right", "top"))
                return new int[]{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP};

            if (isGravityMatching(gravity, "left", "bottom"))
                return new int[]{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_BOTTOM};

            if (isGravityMatching(gravity, "right", "bottom"))
                return new int[]{RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM};

            // Equivalent cases for center & top
            if (isGravityMatching(gravity, "center", "top") ||
                    isGravityMatching(gravity, "center_horizontal", "top"))
                return new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP};

            // Equivalent cases for center & bottom
            if (isGravityMatching(gravity, "center", "bottom") ||
                    isGravityMatching(gravity, "center_horizontal", "bottom"))
                return new int[]{RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_BOTTOM};


        }

        // If not found, left & center vertical
        return new int[]{RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_VERTICAL};
    }

    /**
     * Case-insensitive mapping: "aspect-fit" gives FIT_CENTER, "fill" gives FIT_XY, and "left" and
     * "right" give FIT_START and FIT_END. Null, "aspect-fill" and anything unrecognised give
     * CENTER_CROP.
     */
    private static ImageView.ScaleType getImageGravity(String valueOf) {

        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

        if (valueOf == null) {
            return ImageView.ScaleType.CENTER_CROP;
        }

        if (valueOf.equalsIgnoreCase("aspect-fit")) {
            scaleType = ImageView.ScaleType.FIT_CENTER;
        } else if (valueOf.equalsIgnoreCase("aspect-fill")) {
            scaleType = ImageView.ScaleType.CENTER_CROP;
        } else if (valueOf.equalsIgnoreCase("fill")) {
            scaleType = ImageView.ScaleType.FIT_XY;
        } else if (valueOf.equalsIgnoreCase("left")) {
            scaleType = ImageView.ScaleType.FIT_START;
        } else if (valueOf.equalsIgnoreCase("right")) {
            scaleType = ImageView.ScaleType.FIT_END;
        }

        return scaleType;
    }

    /**
     * Returns true when gravity joins the two words with _, - or | in either order, ignoring case;
     * for example, ("left", "top") matches "TOP|left". Spaces are not trimmed, so "left | top"
     * does not match. Callers pass a non-null gravity.
     */
    private static boolean isGravityMatching(String gravity, String left, String right) {

        return gravity.equalsIgnoreCase(left + "_" + right) ||
                gravity.equalsIgnoreCase(left + "-" + right) ||
                gravity.equalsIgnoreCase(left + "|" + right) ||
                gravity.equalsIgnoreCase(right + "_" + left) ||
                gravity.equalsIgnoreCase(right + "-" + left) ||
                gravity.equalsIgnoreCase(right + "|" + left);

    }

    /**
     * Loads a drawable for the key through BitmapLoader in a TaskBuilder work step, then applies
     * it in the post step: an ImageView gets it as its image, and any other view as its
     * background. The drawable field carries the result from the work step to the post step.
     */
    static class AsyncImageLoader {
        private Context context;
        private String key;
        private View view;
        private Drawable drawable;

        AsyncImageLoader(Context context, String key, View view) {
            this.context = context;
            this.key = key;
            this.view = view;
            new TaskBuilder()
                    .addWorkOperation(new TaskBuilder.WorkOperation() {
                        @Override
                        public void doWork() {
                            // The callbacks use the constructor parameters, not the fields, and
                            // store the result in the drawable field for the post step to read.
                            drawable = BitmapLoader.getImage(IPConstants.getKeySafely(key), context);
                        }
                    })
                    .addPostOperation(new TaskBuilder.PostOperation() {
                        @Override
                        public void doWork() {
                            // A null result leaves the view as it was.
                            if (drawable != null) {
                                if (view instanceof ImageView) {
                                    ((ImageView) view).setImageDrawable(drawable);
                                } else {
                                    // Replaces whatever background the view has when the post step
                                    // runs, including one set by background-color or by the border
                                    // pass.
                                    view.setBackgroundDrawable(drawable);
                                }
                            }
                        }
                    })
                    .build()
                    .run();
        }
    }
}
