/*
 * Shows a stamp-style loyalty card as a grid of cells plus one action button, driven by the JSON
 * under args.lc_args of the component definition. onCreateView reads the configuration and picks
 * the card to show: a resumed config, the stored uncompleted card, or a freshly initialised one
 * persisted through LCDataWrapper. onViewCreated then runs style() and bind(). The card JSON is
 * the shared state: a cell is locked while its unlocked_items entry has unlock_date "0", and the
 * card's "redeemed" and "used_date" values choose the button's title, style and target screen.
 * Cell and button taps open a pin screen, and onResume consumes a "dismissSegueData" payload from
 * the ObjectStore to add stamps or redeem, then persists and rebinds; completing every stamp opens
 * an LCDialog whose buttons both start a new card.
 */
package com.zentetix.miacore.components.lccard;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.components.actions.BaseAction;
import com.zentetix.miacore.components.actions.MIAActionsManager;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.BitmapLoader;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.MIAImageView;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.BitmapUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LCCardComponent extends MIABaseComponent {

    /**
     * Inflated lc_card_layout; holds the stamp list and the redeem button, and receives
     * main_style's background colour or image.
     */
    private LinearLayout root;

    /**
     * Supplies the root background, the redeem_button height and titles, and the popup texts read
     * by the getPopup getters.
     */
    private JSONObject main_style;
    private JSONObject user_data;
    private JSONObject ui_configuration;
    private JSONObject styles;

    /**
     * Cell definitions matched by "identifier"; each gives a layout "nibname" plus a locked_style
     * and an unlocked_style.
     */
    private JSONArray style_cells;
    /**
     * Grid settings: columns or cell_size, spacings, paddings, edge_insets and the list's own
     * style.
     */
    private JSONObject style_collection;
    private JSONObject style_pop_up;
    private JSONObject style_redeem_button;

    /**
     * Base style for the redeem button, overlaid by ready_style or used_style in getButtonStyle().
     */
    private JSONObject defaultStyle;

    /**
     * Run by raiseAction() after a redeem; onCreateView tags it with this component's name under
     * "from".
     */
    private JSONObject redeemed_action;

    private JSONArray card_redeem_values;

    /**
     * Pixel values, converted from dp in style() by multiplying with the display density; both
     * stay 0 when the key is absent.
     */
    private int inter_line_spacing = 0;
    private int inter_item_spacing = 0;

    /**
     * Four pixel values each, reordered by style() into setPadding's left, top, right, bottom
     * order.
     */
    private int[] edge_insets = new int[] {0,0,0,0};
    private int[] collection_paddings = new int[] {0,0,0,0};
    private int[] button_paddings = new int[] {0,0,0,0};

    /**
     * Full gap and square cell size in pixels, computed in style() and read in onCreateViewHolder,
     * so style() must run before the adapter inflates cells.
     */
    private float grid_item_margin = 0.0f;
    private float grid_item_width = 0.0f;

    private String card_standard_template;
    private JSONArray card_custom_cells;
    /**
     * Number of stamps; it is the adapter's item count and the count that marks the card complete.
     */
    private int card_stamps_count;
    /**
     * Compared, ignoring case, with the entered pin before any stamp is added or the card is
     * redeemed, and passed to the pin screens.
     */
    private String card_private_key;

    //--------------------------------------------------------------------------------------------//
    //--------------------------------------------------------------------------------------------//
    //--------------------------------------------------------------------------------------------//

    private RecyclerView list;
    private CardView button;
    /**
     * Persistence for cards; each change to card is pushed with setCard followed by storeCards.
     */
    private LCDataWrapper wrapper;
    /**
     * Current card: "unlocked_items" has one entry per stamp, with "unlock_date" "0" while locked;
     * "redeemed" is "1" when complete and ready and "2" when redeemed, and any other value counts
     * as still collecting.
     */
    private JSONObject card;
    /**
     * Completion popup; kept so hideDialog() can dismiss an earlier one before a new one is shown.
     */
    private LCDialog lcDialog;

    //--------------------------------------------------------------------------------------------//
    //--------------------------------------------------------------------------------------------//
    //--------------------------------------------------------------------------------------------//

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        //
        // retrieve relevant data
        //

        try {
            // Each section is read through chained optJSONObject calls; a missing intermediate
            // object makes the chain throw a NullPointerException, which the catch turns into an
            // empty object.
            main_style = getComponent().optJSONObject("args").optJSONObject("lc_args").optJSONObject("main_style");
        } catch (Exception e) {
            main_style = new JSONObject();
        }

        try {
            user_data = getComponent().optJSONObject("args").optJSONObject("lc_args").optJSONObject("user_data");
        } catch (Exception e) {
            user_data = new JSONObject();
        }

        try {
            ui_configuration = getComponent().optJSONObject("args").optJSONObject("lc_args").optJSONObject("ui_configuration");
        } catch (Exception e) {
            ui_configuration = new JSONObject();
        }

        try {
            styles = getComponent().optJSONObject("args").optJSONObject("lc_args").optJSONObject("styles");
        } catch (Exception e) {
            styles = new JSONObject();
        }

        try {
            redeemed_action = getComponent().optJSONObject("args").optJSONObject("lc_args").optJSONObject("redeemed_action");
            // The put runs inside the same try, so an absent redeemed_action becomes an empty
            // object without the "from" tag.
            redeemed_action.put("from", onNameRequested());
        } catch (Exception e) {
            redeemed_action = new JSONObject();
        }

        try {
            card_redeem_values = main_style.optJSONObject("redeem_button").optJSONArray("redeem_values");
        } catch (Exception e) {
            card_redeem_values = new JSONArray();
        }

        try {
            card_private_key = user_data.optString("private_key");
        } catch (Exception e) {
            card_private_key = null;
        }

        //
        // retrieve the ui configuration
        //

        try {
            // Parsed through Float so values such as "10.0" are accepted; a missing or non-numeric
            // count falls back to 0 stamps, giving an empty grid.
            card_stamps_count = (int) Float.parseFloat(ui_configuration.optString("count"));
        } catch (Exception e) {
            card_stamps_count = 0;
        }

        try {
            // Layout identifier used for every stamp that has no matching custom cell.
            card_standard_template = ui_configuration.optString("cell_identifier");
        } catch (Exception e) {
            card_standard_template = "";
        }

        try {
            // Entries carry a 1-based "tag" and an optional "cell_identifier" that overrides the
            // template for that one stamp; see getCellIdentifier().
            card_custom_cells = ui_configuration.optJSONArray("custom_cells");
        } catch (Exception e) {
            card_custom_cells = new JSONArray();
        }

        //
        // retrieve the styles configuration
        //

        try {
            style_cells = styles.optJSONArray("cells");
        } catch (Exception e) {
            style_cells = new JSONArray();
        }

        try {
            style_collection = styles.optJSONObject("collection");

            // A missing "collection" key is normalised here as well, because style(), getColumns()
            // and getRows() call has() on this object without a null check.
            if (style_collection == null) {
                style_collection = new JSONObject();
            }
        } catch (Exception e) {
            style_collection = new JSONObject();
        }

        try {
            style_redeem_button = styles.optJSONObject("redeem_button");
        } catch (Exception e) {
            style_redeem_button = new JSONObject();
        }

        try {
            style_pop_up = styles.optJSONObject("pop_up");
        } catch (Exception e) {
            style_pop_up = new JSONObject();
        }

        //
        // get the button default style
        //

        try {
            // Walks the full path so that any missing level falls back to an empty object, which
            // getButtonStyle() iterates directly.
            defaultStyle = getComponent().optJSONObject("args")
                    .optJSONObject("lc_args")
                    .optJSONObject("styles")
                    .optJSONObject("redeem_button")
                    .optJSONObject("default_style")
                    .optJSONObject("#");
        } catch (Exception e) {
            defaultStyle = new JSONObject();
        }

        //
        // inflate the layout
        //

        root = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.lc_card_layout, container, false);

        list = (RecyclerView) root.findViewById(R.id.list);

        button = (CardView) root.findViewById(R.id.button);


        //
        // init the lc wrapper
        //

        wrapper = new LCDataWrapper(getContext());

        //
        // get the card resume if exists
        //

        JSONObject save = getMiaBaseContainer().getContextManager().get();

        // A resumed context may carry the card JSON as a string under "loadedConfig"; when the key
        // is missing, optString yields an empty string, the JSONObject constructor throws and card
        // stays null.
        if (save != null && save.optString("loadedConfig") != null) {

            try {
                card = new JSONObject(save.optString("loadedConfig"));
            } catch (Exception e) {
                card = null;
            }

        }

        // A restored card wins; otherwise a new card is created and saved when no uncompleted card
        // exists, else the stored uncompleted card is reused.
        if (card == null && !wrapper.hasUncompletedCards()) {
            card = wrapper.initializeNewCard(card_stamps_count, card_standard_template, card_custom_cells);

            wrapper.setCard(card);
            // Persists the new card right away, before any stamp is added.
            wrapper.storeCards();
        } else if (card == null) {
            card = wrapper.getUncompleteCard();
        }

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        componentIsReady();

        // style() must precede bind(): it fills grid_item_width and grid_item_margin, which the
        // adapter reads when it inflates cells.
        style();

        // Passing -1, -1 makes bind() build a fresh layout manager and adapter.
        bind(-1, -1);
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public Object onMessageReceived(String action, String target, Object data) {
        // Incoming messages are ignored.
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();

        ObjectStore store = new ObjectStore(getContext());
        String s;

        // A pending result is taken from the ObjectStore under "dismissSegueData"; without a card
        // or wrapper it is left in place for a later resume.
        if (store.contains("dismissSegueData") && store.get("dismissSegueData", String.class) != null) {

            if (card != null && wrapper != null) {

                s = store.get("dismissSegueData", String.class);

                try {
                    JSONObject object = new JSONObject(s);
                    // "pin_form" holds the entered "pin" and, for stamp additions,
                    // "number_of_stamps"; a payload without it throws and ends in the outer catch.
                    object = object.optJSONObject("pin_form");

                    // Removed only after the string has parsed, so an unparsable payload stays in
                    // the store.
                    store.remove("dismissSegueData");

                    String private_key = object.optString("pin");

                    // The presence of "number_of_stamps" tells a stamp addition apart from a
                    // redeem request.
                    if (object.has("number_of_stamps") && object.optString("number_of_stamps") != null) {
                        //
                        // this is an unlock request, we parse the payload and the inner pin/private key
                        //

                        int add_to_stamps = (int) Float.parseFloat(object.optString("number_of_stamps"));

                        // A pin that differs from the private key shows wrong_key and leaves the
                        // card untouched; the redeem branch below applies the same check.
                        if (!private_key.equalsIgnoreCase(card_private_key)) {
                            showErrorPopup(null, getResources().getString(R.string.wrong_key));
                            return;
                        }

                        // This is the card's own array instance, so the recount below sees the
                        // dates written by the fill loop.
                        JSONArray original_unlocked_items = card.optJSONArray("unlocked_items");
                        int unlockedItemsOffset = 0;

                        // Counts stamps already unlocked; since stamps are filled from the front,
                        // this count is also the index of the first locked slot.
                        for (int i = 0; i < original_unlocked_items.length(); i++) {
                            if (!original_unlocked_items.optJSONObject(i).optString("unlock_date").equalsIgnoreCase("0")) {
                                unlockedItemsOffset += 1;
                            }
                        }

                        // Rejects additions that overflow: with 10 stamps and 8 unlocked, adding 3
                        // gives 11 > 10 and shows error_stamps_quantity, while adding 2 gives
                        // exactly 10 and completes the card.
                        if ((unlockedItemsOffset + add_to_stamps) > card_stamps_count) {
                            showErrorPopup(null, getResources().getString(R.string.error_stamps_quantity));
                            return;
                        } else {

                            //
                            // we have to add the stamps to the card
                            //

                            int to_unlock = add_to_stamps;
                            int count = unlockedItemsOffset + to_unlock;

                            // Writes the current epoch milliseconds as a string into each new
                            // slot; an offset of 3 with 4 added stamps fills indices 3 to 6.
                            for (int i = unlockedItemsOffset; i < count; i++) {
                                card.optJSONArray("unlocked_items").optJSONObject(i).put("unlock_date", "" + (System.currentTimeMillis()));
                            }

                            int locked = card_stamps_count;
                            int unlocked = 0;

                            // Recount after the fill; the card is complete only when all
                            // card_stamps_count entries are unlocked.
                            for (int i = 0; i < original_unlocked_items.length(); i++) {
                                if (!original_unlocked_items.optJSONObject(i).optString("unlock_date").equalsIgnoreCase("0")) {
                                    unlocked ++;
                                    locked --;
                                }
                            }

                            if (unlocked == card_stamps_count && locked == 0) {

                                //
                                // the card is complete, change the routine
                                //

                                try {

                                    // saved_date records the first completion time; a value other
                                    // than "0" is kept.
                                    if (card.optString("saved_date") == null || card.optString("saved_date").equalsIgnoreCase("0")) {
                                        //
                                        // store last date
                                        //
                                        card.put("saved_date", "" + System.currentTimeMillis());
                                    }

                                    // Moves a collecting card to ready ("1"); a card already at
                                    // "1" or "2" keeps its state.
                                    if (card.optString("redeemed") != null && card.optString("redeemed").equalsIgnoreCase("0")) {
                                        //
                                        // set ready to redeem
                                        //
                                        card.put("redeemed", "1");
                                    }

                                    wrapper.setCard(card);
                                    wrapper.storeCards();

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // The popup decides between redeeming now and keeping the card
                                // ready; both of its buttons replace card with a new one.
                                showFinishedPopup();
                            }

                            // Persists each accepted addition, complete or not, before refreshing
                            // the grid and the button.
                            wrapper.setCard(card);
                            wrapper.storeCards();

                            // Non-negative arguments make bind() only notify the existing adapter
                            // instead of rebuilding it.
                            bind(unlockedItemsOffset, to_unlock);

                        }

                    } else {
                        //
                        // this is a redeem request
                        //

                        if (!private_key.equalsIgnoreCase(card_private_key)) {
                            showErrorPopup(null, getResources().getString(R.string.wrong_key));
                            return;
                        }

                        try {
                            // used_date keeps its first value; together with state "2" it makes
                            // the button ignore taps after the rebind.
                            if (card.optString("used_date") == null || card.optString("used_date").equalsIgnoreCase("0")) {
                                card.put("used_date", "" + System.currentTimeMillis());
                            }

                            card.put("redeemed", "2");

                            wrapper.setCard(card);
                            wrapper.storeCards();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        bind(-1, -1);

                        // On this path the redeemed card stays current and no new card is created;
                        // only redeemed_action is raised.
                        raiseAction();
                    }

                } catch (Exception e) {
                    // Parse and JSON failures are printed and otherwise dropped.
                    e.printStackTrace();
                }

            }

        }
    }

    //--------------------------------------------------------------------------------------------//
    //--------------------------------------------------------------------------------------------//
    //--------------------------------------------------------------------------------------------//

    private void style() {
        // The background image, looked up through IPConstants.getKeySafely, replaces the colour
        // only when a bitmap actually loads.
        if (main_style.optString("background-color") != null) {
            root.setBackgroundColor(ColorParser.parseColor(main_style.optString("background-color")));
        }

        if (main_style.optString("background-image") != null) {
            Bitmap bitmap = BitmapLoader.getImageBitmap(IPConstants.getKeySafely(main_style.optString("background-image")), getActivity());

            if (bitmap != null) {
                root.setBackgroundDrawable(BitmapUtils.bitmapToBitmapDrawable(bitmap));
            }
        }

        //
        // case resize of the button
        //

        if (main_style.optJSONObject("redeem_button") != null && main_style.optJSONObject("redeem_button").has("height")) {

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();

            // Height is given in dp: "50" at density 3 gives a 150 px button.
            layoutParams.height = (int) (Float.parseFloat(main_style.optJSONObject("redeem_button").optString("height")) * getResources().getDisplayMetrics().density);

            button.setLayoutParams(layoutParams);

        }

        if (style_collection.has("inter_line_spacing")) {
            inter_line_spacing = (int) ((getResources().getDisplayMetrics().density) * Float.parseFloat(style_collection.optString("inter_line_spacing")));
        }

        if (style_collection.has("inter_item_spacing")) {
            inter_item_spacing = (int) ((getResources().getDisplayMetrics().density) * Float.parseFloat(style_collection.optString("inter_item_spacing")));
        }

        edge_insets = new int[] {0,0,0,0};

        // Values missing from a shorter array stay 0; the catch keeps whatever was filled before a
        // failure, left unrotated.
        if (style_collection.has("edge_insets")) {

            try {

                JSONArray js = style_collection.optJSONArray("edge_insets");

                for (int i = 0; i < js.length(); i++) {
                    edge_insets[i] = (int) ((getResources().getDisplayMetrics().density) * Float.parseFloat(js.optString(i)));
                }

                // Rotates right by one, so JSON [a, b, c, d] becomes [d, a, b, c]: index 3 becomes
                // setPadding's left, and index 0 its top.
                int aux = edge_insets[3];
                edge_insets[3] = edge_insets[2];
                edge_insets[2] = edge_insets[1];
                edge_insets[1] = edge_insets[0];
                edge_insets[0] = aux;

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        collection_paddings = new int[] {0,0,0,0};

        if (style_collection.has("paddings")) {

            try {

                JSONArray js = style_collection.optJSONArray("paddings");

                for (int i = 0; i < js.length(); i++) {
                    collection_paddings[i] = (int) ((getResources().getDisplayMetrics().density) * Float.parseFloat(js.optString(i)));
                }

                // Same rotation as edge_insets; these values become the list's padding below.
                int aux = collection_paddings[3];
                collection_paddings[3] = collection_paddings[2];
                collection_paddings[2] = collection_paddings[1];
                collection_paddings[1] = collection_paddings[0];
                collection_paddings[0] = aux;

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Cell width example: a 1080 px screen at density 3 with zero paddings leaves 1080 - 96 =
        // 984 px; 4 columns with 12 px spacing remove 5 gaps of 12, leaving 924, so each cell is
        // 231 px.
        float screen = getContext().getResources().getDisplayMetrics().widthPixels;
        float available = screen - collection_paddings[0] - collection_paddings[2] - (32 * getResources().getDisplayMetrics().density);
        int columns = getColumns();

        // columns + 1 gaps: one between each pair of neighbours plus one at each edge, made of the
        // halves of the cell margins.
        available -= (inter_item_spacing * (columns + 1));

        grid_item_margin = inter_item_spacing;
        grid_item_width = available / columns;

        // Only the first non-empty style among "#", "collectionView" and "tableView" is applied to
        // the list.
        if (style_collection != null && style_collection.optJSONObject("style") != null) {

            if (style_collection.optJSONObject("style").optJSONObject("#") != null && style_collection.optJSONObject("style").optJSONObject("#").length() > 0) {
                MIAStyler.bindStyle(getContext(), list, style_collection.optJSONObject("style").optJSONObject("#"));
            } else if (style_collection.optJSONObject("style").optJSONObject("collectionView") != null && style_collection.optJSONObject("style").optJSONObject("collectionView").length() > 0) {
                MIAStyler.bindStyle(getContext(), list, style_collection.optJSONObject("style").optJSONObject("collectionView"));
            } else if (style_collection.optJSONObject("style").optJSONObject("tableView") != null && style_collection.optJSONObject("style").optJSONObject("tableView").length() > 0) {
                MIAStyler.bindStyle(getContext(), list, style_collection.optJSONObject("style").optJSONObject("tableView"));
            }

        }

        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        list.setPadding(collection_paddings[0], collection_paddings[1], collection_paddings[2], collection_paddings[3]);

        button_paddings = new int[] {0,0,0,0};

        // Same dp conversion and rotation as the collection paddings, applied to the redeem
        // button.
        if (style_redeem_button != null && style_redeem_button.has("paddings")) {

            try {
                JSONArray js = style_redeem_button.optJSONArray("paddings");

                for (int i = 0; i < js.length(); i++) {
                    button_paddings[i] = (int) ((getResources().getDisplayMetrics().density) * Float.parseFloat(js.optString(i)));
                }

                int aux = button_paddings[3];
                button_paddings[3] = button_paddings[2];
                button_paddings[2] = button_paddings[1];
                button_paddings[1] = button_paddings[0];
                button_paddings[0] = aux;

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        button.setPadding(button_paddings[0], button_paddings[1], button_paddings[2], button_paddings[3]);

    }

    //--------------------------------------------------------------------------------------------//
    //--------------------------------------------------------------------------------------------//
    //--------------------------------------------------------------------------------------------//

    private void bind(int position, int size) {

        // Every key of the merged style goes to the button card; all keys except background,
        // border, shadow and tint ones are also copied to the label's style, so text settings
        // reach the TextView.
        JSONObject s_button = getButtonStyle();
        JSONObject s_button_label = new JSONObject();

        if (s_button != null && s_button.length() > 0) {
            Iterator<String> keys_root = s_button.keys();

            while (keys_root.hasNext()) {
                String key = keys_root.next();
                Object value = s_button.opt(key);

                if (!key.equalsIgnoreCase("hover-background-color") &&
                    !key.equalsIgnoreCase("background-color") &&
                    !key.equalsIgnoreCase("background-image") &&
                    !key.equalsIgnoreCase("linear-gradient") &&
                    !key.equalsIgnoreCase("border-radius") &&
                    !key.equalsIgnoreCase("shadow-radius") &&
                    !key.equalsIgnoreCase("shadow-offset") &&
                    !key.equalsIgnoreCase("border-width") &&
                    !key.equalsIgnoreCase("border-color") &&
                    !key.equalsIgnoreCase("shadow-color") &&
                    !key.equalsIgnoreCase("tint-color")) {
                        try {
                            s_button_label.put(key, value);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }
            }
        }

        MIAStyler.bindStyle(getContext(), button, s_button);
        MIAStyler.bindStyle(getContext(), button.findViewById(R.id.text), s_button_label);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A redeemed card with a used_date ignores taps; the three-way state test here
                // matches getButtonTitle() and getButtonStyle().
                if (card.optString("redeemed") != null && card.optString("redeemed").equalsIgnoreCase("2") && (card.optString("used_date") != null && !card.optString("used_date").equalsIgnoreCase("0"))) {
                    return;
                }

                // A ready card, or a redeemed one without used_date, opens "use_card_pin"; any
                // other state opens "pin" to collect stamps.
                if ((card.optString("redeemed") != null && card.optString("redeemed").equalsIgnoreCase("2") && (card.optString("used_date") == null || card.optString("used_date").equalsIgnoreCase("0"))) ||
                        (card.optString("redeemed") != null && card.optString("redeemed").equalsIgnoreCase("1"))) {
                    Intent pinIntent = NavigationFactory.getInstance().getIntentByInstance(getContext(), "use_card_pin");

                    //
                    // set the data
                    //

                    Utils.copyBundleValue("isChild", true, pinIntent);
                    Utils.copyBundleValue("card_private_key", card_private_key, pinIntent);

                    //
                    // start the card redeem screen
                    //

                    NavigationFactory.getInstance().startFragmentAfterPermissionRequests(LCCardComponent.this, pinIntent);
                } else {
                    Intent pinIntent = NavigationFactory.getInstance().getIntentByInstance(getContext(), "pin");

                    //
                    // set the data
                    //

                    Utils.copyBundleValue("isChild", true, pinIntent);
                    Utils.copyBundleValue("card_private_key", card_private_key, pinIntent);

                    //
                    // start the pin screen
                    //

                    NavigationFactory.getInstance().startFragmentAfterPermissionRequests(LCCardComponent.this, pinIntent);
                }
            }
        });

        TextView button_label = (TextView) button.findViewById(R.id.text);
        button_label.setText(getButtonTitle());

        //
        // bind the adapter
        //

        if (position == -1 && size == -1) {
            list.setLayoutManager(new GridLayoutManager(getContext(), getColumns(), GridLayoutManager.VERTICAL, false));
            list.setAdapter(new LCAdapter());
            list.getAdapter().notifyDataSetChanged();
        } else {
            //
            // just a refresh
            //
            list.getAdapter().notifyDataSetChanged();
        }

    }

    //--------------------------------------------------------------------------------------------//
    //--------------------------------------------------------------------------------------------//
    //--------------------------------------------------------------------------------------------//

    private String getButtonTitle() {
        String result = null;

        // Uses the same state test as the click handler to pick used_title, ready_title or
        // add_title; without a card or redeem_button it passes null to localizeRaw.
        if (card != null && main_style != null && main_style.optJSONObject("redeem_button") != null) {

            if (card.optString("redeemed") != null && card.optString("redeemed").equalsIgnoreCase("2") && (card.optString("used_date") != null && !card.optString("used_date").equalsIgnoreCase("0"))) {
                result = main_style.optJSONObject("redeem_button").optJSONObject("titles").optString("used_title");
            } else if ((card.optString("redeemed") != null && card.optString("redeemed").equalsIgnoreCase("2") && (card.optString("used_date") == null || card.optString("used_date").equalsIgnoreCase("0"))) ||
                    (card.optString("redeemed") != null && card.optString("redeemed").equalsIgnoreCase("1"))) {
                result = main_style.optJSONObject("redeem_button").optJSONObject("titles").optString("ready_title");
            } else {
                result = main_style.optJSONObject("redeem_button").optJSONObject("titles").optString("add_title");
            }
        }

        return StringUtils.localizeRaw(getContext(), result);
    }

    private JSONObject getButtonStyle() {
        // Starts from a key-by-key copy of defaultStyle so state overrides never change
        // defaultStyle itself; a later put replaces an earlier key.
        JSONObject root = new JSONObject();
        JSONObject s_button = null;

        Iterator<String> keys_root = defaultStyle.keys();

        while (keys_root.hasNext()) {
            String key = keys_root.next();
            Object value = defaultStyle.opt(key);

            try {
                root.put(key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Collecting cards get only the default; used and ready cards overlay the "#" object of
        // used_style or ready_style.
        if (card != null && style_redeem_button != null) {
            if (card.optString("redeemed") != null && card.optString("redeemed").equalsIgnoreCase("2") && (card.optString("used_date") != null && !card.optString("used_date").equalsIgnoreCase("0"))) {
                s_button = style_redeem_button.optJSONObject("used_style").optJSONObject("#");
            } else if ((card.optString("redeemed") != null && card.optString("redeemed").equalsIgnoreCase("2") && (card.optString("used_date") == null || card.optString("used_date").equalsIgnoreCase("0"))) ||
                    (card.optString("redeemed") != null && card.optString("redeemed").equalsIgnoreCase("1"))) {
                s_button = style_redeem_button.optJSONObject("ready_style").optJSONObject("#");
            }
        }


        if (s_button != null) {
            Iterator<String> keys = s_button.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                Object value = s_button.opt(key);

                try {
                    root.put(key, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return root;
    }

    private String getPopupTitle() {
        try {
            // Any missing level under main_style.popup.data makes the catch return null; the other
            // popup getters behave the same way.
            return StringUtils.localizeRaw(getContext(), main_style.optJSONObject("popup").optJSONObject("data").optString("title"));
        } catch (Exception e) {
            return null;
        }
    }

    private String getPopupMessage() {
        try {
            return StringUtils.localizeRaw(getContext(), main_style.optJSONObject("popup").optJSONObject("data").optString("message"));
        } catch (Exception e) {
            return null;
        }
    }

    private String getPopupFirstActionTitle() {
        try {
            return StringUtils.localizeRaw(getContext(), main_style.optJSONObject("popup").optJSONObject("data").optString("button0_title"));
        } catch (Exception e) {
            return null;
        }
    }

    private String getPopupSecondActionTitle() {
        try {
            return StringUtils.localizeRaw(getContext(), main_style.optJSONObject("popup").optJSONObject("data").optString("button1_title"));
        } catch (Exception e) {
            return null;
        }
    }

    //--------------------------------------------------------------------------------------------//
    //--------------------------------------------------------------------------------------------//
    //--------------------------------------------------------------------------------------------//

    private int getColumns() {
        // An explicit "columns" wins; otherwise the count is derived from cell_size, and it is 0
        // when neither key exists or parsing fails.
        if (style_collection.has("columns")) {
            try {
                return (int) (Float.parseFloat(style_collection.optString("columns")));
            } catch (Exception e) {
                return 0;
            }
        } else if (style_collection.has("cell_size")) {
            try {
                // cell_size is a "{w,h}" string; only the first number is used, doubled and scaled
                // by density: "{60,60}" at density 3 gives 360 px, so a 1080 px screen starts at 3
                // columns.
                float cell_size = Float.parseFloat(new StringTokenizer(style_collection.optString("cell_size").replace("{", "").replace("}",""), ",").nextToken()) * 2 * (getResources().getDisplayMetrics().density);

                int columns = (int) (getResources().getDisplayMetrics().widthPixels / cell_size);

                // Raises the column count until it divides the stamp count, so every row is full:
                // 10 stamps move 3 columns to 4, then to 5.
                while (card_stamps_count % columns > 0) {
                    columns ++;
                }

                return columns;
            } catch (Exception e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    @SuppressWarnings("unused")
    private int getRows() {
        if (style_collection.has("rows")) {
            try {
                return (int) (Float.parseFloat(style_collection.optString("rows")));
            } catch (Exception e) {
                return 0;
            }
        } else if (style_collection.has("cell_size")) {
            try {
                float cell_size = Float.parseFloat(new StringTokenizer(style_collection.optString("cell_size").replace("{", "").replace("}",""), ",").nextToken()) * 2 * (getResources().getDisplayMetrics().density);

                int columns = (int) (getResources().getDisplayMetrics().widthPixels / cell_size);

                while (card_stamps_count % columns > 0) {
                    columns ++;
                }

                return card_stamps_count / columns;
            } catch (Exception e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    //--------------------------------------------------------------------------------------------//
    //--------------------------------------------------------------------------------------------//
    //--------------------------------------------------------------------------------------------//

    private String getCellIdentifier(int position) {
        // Tags are 1-based, so position 0 matches tag "1"; a later match overrides an earlier one,
        // and empty identifiers are skipped.
        try {
            int index = 0;
            String result = null;

            for (int i = 0; i < card_custom_cells.length(); i++) {
                JSONObject child = card_custom_cells.optJSONObject(i);
                index = (int) Float.parseFloat(child.optString("tag"));

                if (position == (index - 1)) {
                    String identifier_test = child.optString("cell_identifier");

                    if (identifier_test != null && identifier_test.length() > 0) {
                        result = identifier_test;
                    }
                }
            }

            // No match, or any parse failure such as a missing tag, falls back to
            // card_standard_template.
            if (result == null) {
                throw new Exception();
            }

            return result;
        } catch (Exception e) {
            return card_standard_template;
        }
    }

    private JSONObject getCellDefinition(String identifier) {
        // Returns the first definition whose identifier matches, ignoring case, or null when none
        // does.
        for (int i = 0; i < style_cells.length(); i++) {
            JSONObject child = style_cells.optJSONObject(i);

            if (child != null && child.optString("identifier") != null && child.optString("identifier").equalsIgnoreCase(identifier)) {
                return child;
            }
        }

        return null;
    }

    private int getCellView(JSONObject definition) {
        try {
            // nibname is lowercased and resolved as a layout resource by name; getIdentifier
            // yields 0 for an unknown name, and a null definition ends in the catch, also
            // returning 0.
            return getContext().getResources().getIdentifier(definition.optString("nibname").toLowerCase(), "layout", getContext().getPackageName());
        } catch (Exception e) {
            return 0;
        }
    }

    private JSONObject getCellLockedRules(JSONObject definition) {
        return definition == null ? null : definition.optJSONObject("locked_style");
    }

    private JSONObject getCellUnlockedRules(JSONObject definition) {
        return definition == null ? null : definition.optJSONObject("unlocked_style");
    }

    //--------------------------------------------------------------------------------------------//
    //--------------------------------------------------------------------------------------------//
    //--------------------------------------------------------------------------------------------//

    private void showFinishedPopup() {
        // Dismisses any earlier popup before building a new one.
        hideDialog();

        lcDialog = new LCDialog(getContext(), R.style.Theme_Dialog);

        lcDialog.setTitle(getPopupTitle());
        lcDialog.setMessage(getPopupMessage());
        lcDialog.setButton0(getPopupFirstActionTitle());
        lcDialog.setButton1(getPopupSecondActionTitle());

        // First button redeems now: marks the card "2" with a used_date, starts a new card,
        // rebinds and raises redeemed_action.
        lcDialog.setButton0Listener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (card.optString("used_date") == null || card.optString("used_date").equalsIgnoreCase("0")) {
                        card.put("used_date", "" + System.currentTimeMillis());
                    }

                    card.put("redeemed", "2");

                    wrapper.setCard(card);
                    wrapper.storeCards();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The completed card was stored above; the new card is persisted before the grid
                // is rebuilt.
                card = wrapper.initializeNewCard(card_stamps_count, card_standard_template, card_custom_cells);

                wrapper.setCard(card);
                wrapper.storeCards();

                bind(-1, -1);

                hideDialog();

                raiseAction();
            }
        });

        // Second button keeps the completed card ready ("1") and starts a new card without raising
        // redeemed_action.
        lcDialog.setButton1Listener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    card.put("redeemed", "1");

                    wrapper.setCard(card);
                    wrapper.storeCards();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                card = wrapper.initializeNewCard(card_stamps_count, card_standard_template, card_custom_cells);

                wrapper.setCard(card);
                wrapper.storeCards();

                bind(-1, -1);

                hideDialog();
            }
        });

        lcDialog.setStyles(style_pop_up);

        showDialog();
    }

    /**
     * Plain OK dialog used for pin and stamp-count errors; the title may be null.
     */
    private void showErrorPopup(String title, String message) {
        UXUtils.showOkDialog(getActivity(), title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    //--------------------------------------------------------------------------------------------//
    //--------------------------------------------------------------------------------------------//
    //--------------------------------------------------------------------------------------------//

    private void hideDialog() {
        // Both dialog helpers check visibility first, so repeated calls are harmless.
        if (lcDialog != null && lcDialog.isShowing()) {
            lcDialog.dismiss();
        }
    }

    private void showDialog() {
        if (lcDialog != null && !lcDialog.isShowing()) {
            lcDialog.show();
        }
    }

    //--------------------------------------------------------------------------------------------//
    //--------------------------------------------------------------------------------------------//
    //--------------------------------------------------------------------------------------------//

    private void raiseAction() {
        // The response is only logged on the debug channel; a failure is ignored.
        MIAActionsManager.executeAction(getActivity(), redeemed_action, new BaseAction.OnActionListener() {
            @Override
            public void onActionComplete(String response) {
                //
                // just log it
                //
                Logger.onChannel(Channel.DEBUG, "# LCCardComponent redeemed_action response : " + response);
            }

            @Override
            public void onActionFail(String error) {

            }
        }, getDispatcher());
    }

    //--------------------------------------------------------------------------------------------//
    //--------------------------------------------------------------------------------------------//
    //--------------------------------------------------------------------------------------------//

    class LCViewHolder extends RecyclerView.ViewHolder {

        /**
         * Both views are looked up by id in whatever cell layout was inflated.
         */
        public MIAImageView tagImage;
        public TextView tagLabel;

        public LCViewHolder(View itemView) {
            super(itemView);

            tagImage = (MIAImageView) itemView.findViewById(R.id.tagImage);
            tagLabel = (TextView) itemView.findViewById(R.id.tagLabel);

        }
    }

    class LCAdapter extends RecyclerView.Adapter<LCViewHolder> {

        public LCAdapter() {
            // Stable ids are the positions themselves, as returned by getItemId().
            setHasStableIds(true);
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the cell's layout resource id, so cells sharing a layout share
            // recycled holders, and onCreateViewHolder inflates the type directly.
            String cell_identifier = getCellIdentifier(position);
            JSONObject cell_definition = getCellDefinition(cell_identifier);

            return getCellView(cell_definition);
        }

        @Override
        public int getItemCount() {
            return card_stamps_count;
        }

        @Override
        public LCViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;

            try {
                view = LayoutInflater.from(getContext()).inflate(viewType, parent, false);
            } catch (Exception e) {
                // A view type of 0 or an unknown id fails to inflate and falls back to
                // cellnotfound.
                view = LayoutInflater.from(getContext()).inflate(R.layout.cellnotfound, parent, false);
            }

            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();

            //
            // set dimensions here
            //

            params.width = (int) (grid_item_width);
            // Cells are square; half the spacing on each side adds up to the full
            // inter_item_spacing between neighbours.
            params.height = (int) (grid_item_width);

            params.leftMargin = (int) (grid_item_margin / 2);
            params.topMargin = (int) (grid_item_margin / 2);
            params.rightMargin = (int) (grid_item_margin / 2);
            params.bottomMargin = (int) (grid_item_margin / 2);

            view.setLayoutParams(params);

            return new LCViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final LCViewHolder holder, final int position) {
            String cell_identifier = getCellIdentifier(position);
            JSONObject cell_definition = getCellDefinition(cell_identifier);
            JSONObject cell_style_locked = getCellLockedRules(cell_definition);
            JSONObject cell_style_unlocked = getCellUnlockedRules(cell_definition);

            if (holder.tagLabel != null) {
                // Cells show 1-based stamp numbers.
                holder.tagLabel.setText("" + (position + 1));
            }

            // An unlock_date of "0" marks a locked stamp; any other value is the time it was
            // unlocked.
            if (card.optJSONArray("unlocked_items").optJSONObject(position).optString("unlock_date").equalsIgnoreCase("0")) {
                //
                // stamp is not unlocked, we apply the styles and set the click listener
                //

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent pinIntent = NavigationFactory.getInstance().getIntentByInstance(getContext(), "pin");

                        //
                        // set the data
                        //

                        Utils.copyBundleValue("isChild", true, pinIntent);
                        // Marks the pin screen as opened from a locked cell rather than from the
                        // button.
                        Utils.copyBundleValue("fromUncompletedCard", true, pinIntent);
                        Utils.copyBundleValue("card_private_key", card_private_key, pinIntent);

                        //
                        // start the pin screen
                        //

                        NavigationFactory.getInstance().startFragmentAfterPermissionRequests(LCCardComponent.this, pinIntent);
                    }
                });

                // Locked cells use the locked_style rules, unlocked ones below the unlocked_style
                // rules.
                style(holder, cell_style_locked);

            } else {
                //
                // stamp is already unlocked
                //

                holder.itemView.setOnClickListener(null);

                style(holder, cell_style_unlocked);
            }

        }

        private void style(LCViewHolder holder, JSONObject style) {
            // No locked or unlocked rules for this cell means its layout keeps its default look.
            if (style == null) {
                return;
            }

            // The "#" object becomes the cell container's style, while imageView's
            // background-image is moved onto the tag image.
            JSONObject root = style.optJSONObject("#");
            JSONObject image = new JSONObject();

            if (style.optJSONObject("imageView") != null && style.optJSONObject("imageView").has("background-image") && style.optJSONObject("imageView").optString("background-image") != null) {
                try {
                    image.put("background-image", style.optJSONObject("imageView").optString("background-image"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // root belongs to the shared definition in style_cells, so the removal persists for
            // later binds; the image value is taken from "imageView", not from here.
            root.remove("background-image");

            MIAStyler.bindStyle(getContext(), holder.itemView, root);
            MIAStyler.bindStyle(getContext(), holder.tagImage, image);
            MIAStyler.bindStyle(getContext(), holder.tagLabel, style.optJSONObject("tagLabel"));

            holder.tagImage.setBackgroundColor(Color.TRANSPARENT);
            holder.tagImage.setBackgroundDrawable(null);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    //--------------------------------------------------------------------------------------------//
    //--------------------------------------------------------------------------------------------//
    //--------------------------------------------------------------------------------------------//
}
