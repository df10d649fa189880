/*
 * Builds one navbar button as a 36dp-high text view whose label is a glyph from the "webFont"
 * typeface, colored with the app navbar icon color unless the screen data supplies a navbar tint.
 * Callers set the icon through setIconText or setIconCode, can restyle it with styleView, and
 * attach id, index, type and data through plain setters.
 */
package com.zentetix.miacore.components.navbar.button.base;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;

import org.json.JSONObject;

public class Button {

    private AppCompatTextView view;
    private String id;
    private String instanceId;
    private int index;
    private JSONObject data;
    private ButtonType type;

    public Button(final Context context, JSONObject data) {

        if (view == null) {
            // Converts 36dp to pixels (density 3 gives 108 px), used for both the fixed height and
            // the minimum width so the touch area is at least square.
            float size = (36f * context.getResources().getDisplayMetrics().density);
            view = new AppCompatTextView(context);
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) size));
            view.setMinimumWidth((int) size);
            view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            view.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
            view.setTypeface(FontManager.getInstance(context).getFont("webFont"));

            UXUtils.rippleView(view);

            // The tint is applied only when data has a "navbar" object with a "tint-color" string;
            // otherwise the default icon color set above stays.
            if (data != null && data.optJSONObject("navbar") != null && data.optJSONObject("navbar").optString("tint-color", null) != null)
                view.setTextColor(ColorParser.parseColor(data.optJSONObject("navbar").optString("tint-color")));
        }
    }

    public View getView() {
        return view;
    }

    public void styleView(JSONObject style) {
        if (style == null) return;
        if (view == null) return;
        MIAStyler.bindStyle(view.getContext(), view, style);
    }

    /**
     * Maps a symbolic icon name to its character through Utils.getIconCharacter, and stops without
     * change on a null or empty name or an empty result.
     */
    public void setIconText(String value) {
        if (value == null) return;
        if (value != null && value.getBytes().length == 0) return;
        String code = Utils.getIconCharacter(value);
        if (code == null) return;
        if (code != null && code.getBytes().length == 0) return;
        setIconCode(code);
    }

    public void setIconCode(String code) {
        if (code == null) return;
        if (code != null && code.getBytes().length == 0) return;
        // Html.fromHtml decodes character references in the code, so an entity string becomes the
        // single glyph drawn by the icon font.
        view.setText(Html.fromHtml(code));
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public JSONObject getData() {
        return data;
    }

    /**
     * The constructor does not keep its data argument; getData returns only what was passed here.
     */
    public void setData(JSONObject data) {
        this.data = data;
    }

    public ButtonType getType() {
        return type;
    }

    public void setType(ButtonType type) {
        this.type = type;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
}
