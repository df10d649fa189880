/*
 * Turns a JSON model into RecyclerView cells. Each row is matched to a binding by getBinding, and
 * the binding's template picks the layout through the Cell factory. bindViewHolder then has bind
 * write each descriptor's field into the view carrying that tag. Rows whose uniqueid equals
 * HEADER_ID or FOOTER_ID are handed to the header or load-more provider through delegateFor, and
 * that provider reads its own row 0. Row ids for stable RecyclerView ids are hashed from the
 * comparison key. Taps on any Button in a cell reach the listener with the row position.
 */
package com.zentetix.miacore.components;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.listeners.MIARecyclerEventListener;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Cell;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Binds the rows of a data model ({"data":[row, ...]}) to cell views through bindings:
 * [{"name", "template", "descriptor":[{"field", "target", "type", "format", "args"}]}]. A row
 * chooses its binding by "binder_name" (the first binding otherwise); the template is a layout
 * name; each descriptor puts the row's field into the view tagged target, by type (string,
 * number, html, temp, image, image_cdn). Header (uniqueid 456123) and footer (321654) rows are
 * bound by the providers set for them.
 */
public class MIADataProvider {

    private static final String HEADER_ID = "456123";
    private static final String FOOTER_ID = "321654";

    private final Activity activity;
    private final JSONObject model;
    private final JSONArray bindings;
    private final JSONObject component;
    private final JSONObject rules;
    /**
     * Set for a provider that serves a header or footer row; delegateFor returns null for it, so
     * it never forwards again.
     */
    private final boolean synthetic;
    private MIADataProvider listHeaderDataProvider;
    private MIADataProvider loadMoreDataProvider;

    /**
     * @param synthetic true for the providers of header, footer and stand-alone header rows.
     */
    public MIADataProvider(Activity activity, JSONObject model, JSONArray bindings, JSONObject component, JSONObject rules, boolean synthetic) {
        this.activity = activity;
        // A null model or null bindings become empty ones, so later reads never check for null:
        // getCount is then 0 and getBinding returns null.
        this.model = model != null ? model : new JSONObject();
        this.bindings = bindings != null ? bindings : new JSONArray();
        this.component = component;
        this.rules = rules;
        this.synthetic = synthetic;
    }

    public Context getContext() {
        return activity;
    }

    public JSONObject getModel() {
        return model;
    }

    public void setListHeaderDataProvider(MIADataProvider provider) {
        this.listHeaderDataProvider = provider;
    }

    public void setLoadMoreDataProvider(MIADataProvider provider) {
        this.loadMoreDataProvider = provider;
    }

    public MIADataProvider getListHeaderDataProvider() {
        return listHeaderDataProvider;
    }

    public MIADataProvider getLoadMoreDataProvider() {
        return loadMoreDataProvider;
    }

    /**
     * The row at position of model.data, or an empty row.
     */
    public JSONObject getDataByPosition(int position) {
        JSONArray data = model.optJSONArray("data");
        // Out-of-range positions and non-object entries both give null here, so they end up as the
        // empty row.
        JSONObject row = data != null ? data.optJSONObject(position) : null;
        return row != null ? row : new JSONObject();
    }

    public int getCount() {
        JSONArray data = model.optJSONArray("data");
        return data != null ? data.length() : 0;
    }

    /**
     * The layout of the row's template.
     */
    public int getItemViewType(int position) {
        MIADataProvider delegate = delegateFor(position);
        // A header or footer row takes its layout from the provider's own first row, not from this
        // model.
        if (delegate != null) return delegate.getItemViewType(0);
        String template = getItemViewTemplate(position);
        // The template is lowercased before lookup, so "NewsCell" and "newscell" resolve to the
        // same resource; a row with no template passes null.
        return Factory.of(Cell.class).getResource(template != null ? template.toLowerCase() : null);
    }

    public String getItemViewTemplate(int position) {
        MIADataProvider delegate = delegateFor(position);
        if (delegate != null) return delegate.getItemViewTemplate(0);
        JSONObject binding = getBinding(getDataByPosition(position));
        return binding != null ? binding.optString("template", null) : null;
    }

    public long getItemId(int position) {
        JSONObject row = getDataByPosition(position);
        // The key comes from component.args.comparison_key. When that key is missing or empty on
        // the row, uniqueid is used; when both are empty, the row gets NO_ID.
        String id = row.optString(getComparisonKey(), null);
        if (id == null || id.length() == 0) id = row.optString("uniqueid", null);
        if (id == null || id.length() == 0) return RecyclerView.NO_ID;
        return transformStringId(id);
    }

    /**
     * A stable id for a row id (64-bit FNV-1a of its text).
     */
    public long transformStringId(String id) {
        if (id == null) return RecyclerView.NO_ID;
        long hash = 0xcbf29ce484222325L;
        for (int i = 0; i < id.length(); i++) {
            hash ^= id.charAt(i);
            hash *= 0x100000001b3L;
        }
        // A hash that happens to equal NO_ID is moved to 0, so a row with an id is never reported
        // as having none.
        return hash == RecyclerView.NO_ID ? 0 : hash;
    }

    /**
     * Prepares a new cell; the cell itself is kept (null means "keep the view given").
     */
    public View createViewModel(View view, MIADispatcher dispatcher, MIARecyclerEventListener listener) {
        // Returns the view as given, so the cell is used unchanged.
        return view;
    }

    /**
     * Routes taps on the cell's buttons to listener.onActionItem.
     */
    public void bindViewModel(final int position, View view, MIADispatcher dispatcher, final MIARecyclerEventListener listener) {
        if (view == null || listener == null) return;
        attachButtons(view, position, listener);
    }

    private void attachButtons(View view, final int position, final MIARecyclerEventListener listener) {
        // Matches any Button subclass, including check boxes and switches. Each bind replaces the
        // click listener, so a recycled cell reports its current position.
        if (view instanceof Button) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onActionItem(v, position);
                }
            });
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Walks the whole view tree depth-first, so buttons nested in inner layouts are also
            // wired.
            for (int i = 0; i < group.getChildCount(); i++) attachButtons(group.getChildAt(i), position, listener);
        }
    }

    /**
     * Puts the row's fields into the cell, on the UI thread.
     */
    public void bindViewHolder(final View view, final int position) {
        if (view == null) return;
        final MIADataProvider delegate = delegateFor(position);
        if (delegate != null) {
            // Position 0 is used because the delegate's model holds the header or footer row
            // itself.
            delegate.bindViewHolder(view, 0);
            return;
        }
        // Off the main thread the binding is posted to the UI thread. With no activity it runs on
        // the calling thread.
        if (Looper.myLooper() != Looper.getMainLooper() && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bind(view, position);
                }
            });
        } else {
            bind(view, position);
        }
    }

    private void bind(View view, int position) {
        JSONObject row = getDataByPosition(position);
        JSONObject binding = getBinding(row);
        JSONArray descriptors = binding != null ? binding.optJSONArray("descriptor") : null;
        // A row whose binding has no descriptor array is left as inflated.
        if (descriptors == null) return;
        for (int i = 0; i < descriptors.length(); i++) {
            JSONObject descriptor = descriptors.optJSONObject(i);
            if (descriptor == null) continue;
            // Each descriptor is bound on its own, so one bad field is only logged and the
            // remaining fields are still filled.
            try {
                bindDescriptor(view, row, descriptor);
            } catch (Exception e) {
                Logger.onChannel(Channel.DEBUG, "MIADataProvider: cannot bind " + descriptor + ": " + e);
            }
        }
    }

    private void bindDescriptor(View cell, JSONObject row, JSONObject descriptor) {
        String target = descriptor.optString("target");
        // The target is a view tag, not an id. An empty target, or no view with that tag, skips
        // the descriptor.
        View view = target.length() > 0 ? cell.findViewWithTag(target) : null;
        if (view == null) return;
        JSONObject args = descriptor.optJSONObject("args");
        if (args == null) args = new JSONObject();
        String value = valueOf(row, descriptor.optString("field"));
        // args.default replaces a missing or empty field; a field that is present keeps its value
        // even when it is "0".
        if ((value == null || value.length() == 0) && args.has("default")) value = args.optString("default");
        if (value == null) value = "";
        String type = descriptor.optString("type", "string");

        if (type.equalsIgnoreCase("image") || type.equalsIgnoreCase("image_cdn")) {
            if (!(view instanceof ImageView) || value.length() == 0 || activity == null) return;
            String url = value;
            // A relative image_cdn name is built as base_cdn + user_id + "/" + width + "x0/" +
            // name. For example, a cell 540 px wide and "logo.png" give
            // "<base_cdn><user_id>/540x0/logo.png". Before layout, when the width is still 0, the
            // screen width is used instead.
            if (type.equalsIgnoreCase("image_cdn") && !value.startsWith("http")) {
                int width = view.getWidth() > 0 ? view.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
                url = IPConstants.getKeySafely("base_cdn") + activity.getResources().getString(R.string.user_id) + "/" + width + "x0/" + value;
            } else if (!value.startsWith("http")) {
                // A plain image value that is not a URL is read as a drawable name. An unknown
                // name leaves the image as it was.
                int id = activity.getResources().getIdentifier(value, "drawable", activity.getPackageName());
                if (id != 0) ((ImageView) view).setImageResource(id);
                return;
            }
            Glide.with(activity).load(url).into((ImageView) view);
            return;
        }
        if (!(view instanceof TextView)) return;
        TextView textView = (TextView) view;
        if (type.equalsIgnoreCase("number")) {
            String format = descriptor.optString("format");
            // format names a string resource; when no resource matches, the raw value is shown.
            int id = format.length() > 0 && activity != null ? activity.getResources().getIdentifier(format, "string", activity.getPackageName()) : 0;
            if (id != 0) {
                String text;
                try {
                    // The value is first truncated to an int, so "12.7" is formatted as 12. If it
                    // is not numeric, the text itself is passed instead. If that second format
                    // also throws, bind's catch logs the error.
                    text = String.format(activity.getString(id), Double.valueOf(value).intValue());
                } catch (Exception e) {
                    text = String.format(activity.getString(id), value);
                }
                textView.setText(text);
            } else {
                textView.setText(value);
            }
        } else if (type.equalsIgnoreCase("html")) {
            textView.setText(Html.fromHtml(value));
        } else if (type.equalsIgnoreCase("temp")) {
            // The degree sign is added only to a non-empty value, so "21" becomes "21°" and an
            // empty value stays empty.
            textView.setText(value.length() > 0 ? value + "\u00B0" : value);
        } else {
            textView.setText(value);
        }
    }

    /**
     * The row's value for a field; "a.b" reads inside objects.
     */
    private static String valueOf(JSONObject row, String field) {
        if (row == null || field == null || field.length() == 0) return null;
        Object value = row;
        for (String part : field.split("\\.")) {
            // Each dot-separated part must step into a JSON object. For example, "a.b" on
            // {"a":{"b":5}} gives "5", while on {"a":"x"} it gives null.
            if (!(value instanceof JSONObject)) return null;
            value = ((JSONObject) value).opt(part);
        }
        // JSON null counts as missing, so a default can apply to it.
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    private JSONObject getBinding(JSONObject row) {
        if (bindings.length() == 0) return null;
        String name = row != null ? row.optString("binder_name") : "";
        // Names are compared ignoring case. An empty or unmatched binder_name falls back to the
        // first binding: "promo" picks a binding named "PROMO", while "zzz" picks bindings[0].
        if (name.length() > 0) {
            for (int i = 0; i < bindings.length(); i++) {
                JSONObject binding = bindings.optJSONObject(i);
                if (binding != null && name.equalsIgnoreCase(binding.optString("name"))) return binding;
            }
        }
        return bindings.optJSONObject(0);
    }

    private MIADataProvider delegateFor(int position) {
        if (synthetic) return null;
        String id = getDataByPosition(position).optString("uniqueid");
        // The != this check keeps a provider that is set as its own header from recursing forever.
        if (HEADER_ID.equals(id) && listHeaderDataProvider != null && listHeaderDataProvider != this) return listHeaderDataProvider;
        if (FOOTER_ID.equals(id) && loadMoreDataProvider != null && loadMoreDataProvider != this) return loadMoreDataProvider;
        return null;
    }

    private String getComparisonKey() {
        JSONObject args = component != null ? component.optJSONObject("args") : null;
        String key = args != null ? args.optString("comparison_key") : "";
        return key.length() > 0 ? key : "uniqueid";
    }
}
