/*
 * Builds a search bar: a CardView wrapping a horizontal row with an icon button, a white rounded
 * box holding an EditText and a clear button, and an optional search button. Searches go to
 * UIActions.uiOnEditorAction from the keyboard's search key, the clear button or the search
 * button. Each path is gated by lastSentence, so repeating the previous query does nothing. Text,
 * tap, focus and destroy changes are reported as named events through fireEvent, and a
 * "searchExists" message is answered with true. getView must run before styleView or
 * closeSoftKeyboard, since both use the views and input manager it creates.
 */
package com.zentetix.miacore.components.uicontrol;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIADispatcher;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.CustomNavButton;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import org.json.JSONObject;

public class MIAUISearchView extends UIControl {

    private RelativeLayout innerWrapper;
    private LinearLayout inner;
    private CardView wrapper;
    private EditText editText;
    private InputMethodManager inputMethodManager;
    /**
     * Holds the text of the last query passed to uiOnEditorAction. The comparison ignores case, so
     * "Cat" after "cat" is skipped. Because it starts empty, clearing a box that was never
     * searched sends nothing.
     */
    private String lastSentence = "";
    /**
     * Visible only while the box holds text; onTextChanged toggles it.
     */
    private CustomNavButton clear;
    private TextView confirm;
    private CustomNavButton icon;

    public MIAUISearchView(Context context, JSONObject ui_view_properties, UIActions uiActions, String ui_view_name, String use_callback_id, JSONObject callback_actions, MIADispatcher dispatcher) {
        super(context, ui_view_properties, uiActions, ui_view_name, use_callback_id, callback_actions, dispatcher);
    }

    @Override
    public View getView() {

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // A 48dp button width and a 56dp row height. At density 2 these are 96px and 112px, with
        // margen at 12px.
        int buttonSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
        int heightSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, context.getResources().getDisplayMetrics());
        int margen = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, context.getResources().getDisplayMetrics());
        // True when hides_search_button_on_android parses to a number above 0, for example "1",
        // and the search button is then GONE. A non-numeric value makes Float.parseFloat throw
        // NumberFormatException out of getView.
        boolean createBtnConfirmVisibility = (ui_view_properties.has("hides_search_button_on_android") && ui_view_properties.opt("hides_search_button_on_android")!= null) ? Float.parseFloat(ui_view_properties.optString("hides_search_button_on_android")) > 0 : false;

        // The wrapper is created on every call, while the row and its children are created only on
        // the first call.
        wrapper = new CardView(context);
        wrapper.setTag("#");
        wrapper.setCardElevation(0f);
        wrapper.setRadius(0f);


        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        wrapper.setLayoutParams(layoutParams);


        if(innerWrapper == null) {
            innerWrapper = new RelativeLayout(context);
            ViewGroup.LayoutParams InnerLayoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            innerWrapper.setLayoutParams(InnerLayoutParams);
            inner = new LinearLayout(context);
            inner.setOrientation(LinearLayout.HORIZONTAL);
            inner.setId(R.id.inner_search_view_container);
            RelativeLayout.LayoutParams innerLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            inner.setLayoutParams(innerLayoutParams);
            inner.setPadding(0,0,margen,0);
            inner.setGravity(Gravity.CENTER_VERTICAL);
            icon = new CustomNavButton(context);
            icon.setTag("iconLabel");
            LinearLayout.LayoutParams iconButtonLayoutParams = new LinearLayout.LayoutParams(
                    buttonSize,
                    heightSize
            );
            icon.setLayoutParams(iconButtonLayoutParams);
            icon.setText(ui_view_properties.optString("icon"));
            icon.setGravity(Gravity.CENTER);

            /**
             * Creando la linea para editar el texto
             */

            LinearLayout decoration = new LinearLayout(context);
            decoration.setOrientation(LinearLayout.HORIZONTAL);
            // The text box height is 56dp minus 6dp twice, about 44dp; at density 2 that is 112 -
            // 12 - 12 = 88px. A width of 0 with weight 1 lets it take all the space left by the
            // icon and the search button.
            LinearLayout.LayoutParams aditionalStyling = new LinearLayout.LayoutParams(
                    0,
                    (heightSize - margen) - margen
            );
            aditionalStyling.weight = 1F;
            aditionalStyling.rightMargin = margen;
            decoration.setLayoutParams(aditionalStyling);
            decoration.setBackground(Utils.getCustomDrawable(
                    context,
                    Color.WHITE,
                    Color.WHITE,
                    0xFFE5E5E5,
                    1f,
                    2f,
                    0f));
            decoration.setGravity(Gravity.CENTER_VERTICAL);


            editText = new EditText(context);
            editText.setTag(ui_view_name);

            LinearLayout.LayoutParams innerEditTextLayoutParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            innerEditTextLayoutParams.weight = 1F;
            editText.setLayoutParams(innerEditTextLayoutParams);
            editText.setBackgroundColor(Color.TRANSPARENT);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            editText.setMaxLines(1);
            editText.setSingleLine(true);
            editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            // With the search IME action, the keyboard's action key reaches the editor-action
            // listener below with this action id.
            editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setHint(StringUtils.localizeRaw(context, "placeholder_search_view"));
            editText.setTextColor(Color.BLACK);
            editText.setHintTextColor(0xFFAFAFAF);
            editText.setPadding(margen,0,margen,0);
            editText.setTypeface(FontManager.getInstance(context).getFont("function_promedium"));


            decoration.addView(editText);


            clear = new CustomNavButton(context);
            clear.setTag("clearLabel");
            LinearLayout.LayoutParams clearButtonLayoutParams = new LinearLayout.LayoutParams(
                    buttonSize,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            clear.setLayoutParams(clearButtonLayoutParams);
            clear.setText("\uf057");
            clear.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            clear.setGravity(Gravity.CENTER);
            decoration.addView(clear);
            // Starts hidden because the box starts empty.
            clear.setVisibility(View.GONE);


            confirm = new TextView(context);
            confirm.setTag("searchButton");
            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    heightSize
            );
            confirm.setLayoutParams(buttonLayoutParams);
            confirm.setGravity(Gravity.CENTER);
            confirm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            confirm.setPadding(margen,0,margen,0);
            confirm.setMaxLines(1);
            confirm.setSingleLine(true);
            confirm.setTextColor(Color.BLACK);
            confirm.setText(context.getResources().getString(R.string.search));
            confirm.setTypeface(FontManager.getInstance(context).getFont("function_promedium"));
            confirm.setVisibility((createBtnConfirmVisibility) ? View.GONE : View.VISIBLE);

            inner.addView(icon);
            inner.addView(decoration);
            inner.addView(confirm);
            innerWrapper.addView(inner);
            wrapper.addView(innerWrapper);
        }

        // Listeners are attached on every getView call. The editor action is consumed only when it
        // starts a new search; otherwise false is returned, so the default handling applies.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(uiActions != null && !(lastSentence.equalsIgnoreCase(v.getText().toString()))) {
                    closeSoftKeyboard();
                    lastSentence = v.getText().toString();
                    return uiActions.uiOnEditorAction(v, actionId, event);
                }else{
                    return false;
                }
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Null or empty text hides the clear button. The editing events fire on every
                // change, including changes made in code, such as the clear button's setText.
                clear.setVisibility((charSequence != null) ? ( (charSequence.length() > 0) ? View.VISIBLE : View.GONE) : View.GONE);
                uiActions.fireEvent("onEditingChanged",null);
                uiActions.fireEvent("onAnyEditingEvent",null);
                uiActions.fireEvent("onAnyEvent",null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uiActions.fireEvent("onTouchUpInside",null);
                uiActions.fireEvent("onAnyTouchEvent",null);
                uiActions.fireEvent("onAnyEvent",null);
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // The listener keeps its own copy of the focus state, taken when it is registered, so
            // a callback that reports the state it already holds fires no events.
            private boolean hasFocus = editText.hasFocus();
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if( this.hasFocus == hasFocus) return;
                this.hasFocus = hasFocus;
                uiActions.fireEvent(hasFocus ?  "onEditingDidBegin" : "onEditingDidEnd"  ,null);
                uiActions.fireEvent("onAnyEditingEvent",null);
                uiActions.fireEvent("onAnyEvent",null);
            }
        });

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text first triggers onTextChanged, which hides this button and
                // fires the editing events. An empty search is then sent only when the last query
                // was not empty.
                editText.setText("");
                if(uiActions != null && !(lastSentence.equalsIgnoreCase(editText.getText().toString()))) {
                    closeSoftKeyboard();
                    lastSentence = editText.getText().toString();
                    uiActions.uiOnEditorAction(editText, EditorInfo.IME_ACTION_SEARCH , null);
                }
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The touch events fire only when a new search is sent. Tapping with an unchanged
                // query has no effect at all.
                if(uiActions != null && !(lastSentence.equalsIgnoreCase(editText.getText().toString()))) {
                    closeSoftKeyboard();
                    lastSentence = editText.getText().toString();
                    uiActions.uiOnEditorAction(editText, EditorInfo.IME_ACTION_SEARCH , null);
                    uiActions.fireEvent("onTouchUpInside",null);
                    uiActions.fireEvent("onAnyTouchEvent",null);
                    uiActions.fireEvent("onAnyEvent",null);
                }
            }
        });

        return wrapper;
    }

    @Override
    public void styleView(MIABaseComponent component) {
        // The colors are set after styleComponent, so the accent color replaces any text color it
        // applied to these two views.
        component.styleComponent(wrapper);

        //update reference of colors
        clear.setTextColor(context.getResources().getColor(com.zentetix.miacore.R.color.zentetix_color_accent));
        editText.setTextColor(context.getResources().getColor(com.zentetix.miacore.R.color.zentetix_color_accent));

    }

    @Override
    public Object onMessageRecived(String messageID, String messageText, Object messageData) {


        MessageModel messageModel = new MessageModel();

        if(messageData instanceof MessageModel)
            messageModel = (MessageModel) messageData;

        String eventName = messageModel.getTrigger_event();

        // Lets another component check for a search view: "searchExists", in any case, returns
        // true, and every other event returns null.
        if(eventName.compareToIgnoreCase("searchExists") == 0 ) return true;

        return null;
    }


    @Override
    public void onDestroy() {
        // Reports the end of editing when the component is destroyed, followed by the general
        // editing and any-event notifications.
        uiActions.fireEvent("onEditingDidEnOnExit",null);
        uiActions.fireEvent("onAnyEditingEvent",null);
        uiActions.fireEvent("onAnyEvent",null);
    }

    @Override
    public void onResume() {
        //irrelevant
    }

    @Override
    public void onPause() {
        //irrelevant
    }


    /**
     * Hides the keyboard for the window that holds the wrapper. It relies on inputMethodManager
     * having been set in getView.
     */
    private void closeSoftKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(wrapper.getApplicationWindowToken(), 0);
    }
}
