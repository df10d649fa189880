/*
 * Shows a full-screen placeholder made of a background image, an optional glyph and a message
 * while a data source reports no data, and hides it again when data arrives. onCreateView reads
 * its settings from the component's "args" JSON, registers with the container's dispatcher under
 * data_source_uid, and builds the view tree; onViewCreated then hides the parent ViewGroup it was
 * given. Data source messages and the show, dismiss and array routes switch that parent's
 * visibility on the UI thread. Tapping the message area asks the data source to reload and then
 * fires the reload signal.
 */
package com.zentetix.miacore.components;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.BitmapLoader;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.canttouchthis.CantTouchThisLinearLayout;
import com.zentetix.miacore.utils.canttouchthis.CantTouchThisListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Receptors(
        {
                @Receptor({"r_show","uiNoDataViewShow"}),
                @Receptor({"r_dismiss","uiNoDataViewDismiss"}),
                @Receptor({"r_show_from_array_data", "showFromArrayData"})
        }
)
@Signals(
        {
                // The signal name pairs with the "onReload" name that refreshController fires.
                @Signal({"s_reload", "onReload"})
        }
)
public class MIANoDataViewComponent extends MIABaseComponent{

    // Inside onCreateView the parameter of the same name shadows this field, so the field is
    // reached there as this.container.
    private LinearLayout container ;
    // The parent passed to onCreateView; show and dismiss change this parent's visibility.
    private ViewGroup vcontainer = null;
    // Holds "" when args exist without the key, because optString returns "" for a missing key.
    // When args are missing, optJSONObject returns null, the optString call throws, and the catch
    // sets null.
    private String data_source_uid= null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.vcontainer = container;
        try{
            //Getting the data source uid
            data_source_uid = getComponent().optJSONObject("args").optString("data_source_uid");
        }catch (Exception e){
            data_source_uid = null;
        }

        try{
            // A failure here is only logged, and the view is still built.
            getMiaBaseContainer().getDispatcher().registerComponent(onUidRequested(),onNameRequested(),data_source_uid,this);
        }catch (Exception e){
            e.printStackTrace();
        }


        this.container = new LinearLayout(getActivity());
        this.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        this.container.setOrientation(LinearLayout.VERTICAL);

        CantTouchThisLinearLayout rootContainer = new CantTouchThisLinearLayout(getActivity());
        rootContainer.setOrientation(LinearLayout.VERTICAL);
        rootContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        rootContainer.setBackgroundColor(Color.TRANSPARENT);
        // The listener only writes a debug log line.
        rootContainer.setOnTouchThisListener(new CantTouchThisListener() {
            @Override
            public void onTouchThis() {
                Logger.onChannel(Channel.DEBUG,"# touched this layout! you can't touch!");
            }
        });
        this.container.addView(rootContainer);

        RelativeLayout centerContainer = new RelativeLayout(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        centerContainer.setLayoutParams(lp);
        centerContainer.setGravity(Gravity.CENTER);
        centerContainer.setBackgroundColor(Color.WHITE);
        rootContainer.addView(centerContainer,lp);

        ImageView bg = new ImageView(getActivity());
        RelativeLayout.LayoutParams  bgLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        bg.setId(R.id.mia_no_data_director_bg_image);
        bg.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Stays "" when the component has no "args" key; the name is also kept as the image's tag.
        String bgImageName="";
        if(getComponent().has("args")){
            bgImageName=  getComponent().optJSONObject("args").optString("bg_image");
        }
        bg.setTag(bgImageName);

        try{
            // The image is looked up through BitmapLoader first, then as a drawable resource of
            // the same name. getIdentifier returns 0 for an unknown name, getDrawable(0) throws,
            // and the inner catch leaves the image empty but visible.
            Drawable mDrawable = BitmapLoader.getImage(IPConstants.getKeySafely(bgImageName), getActivity());
            if(mDrawable ==null) {
                try{
                    mDrawable = getContext().getResources().getDrawable(getContext().getApplicationContext().getResources().getIdentifier(bgImageName, "drawable", getContext().getPackageName()));
                }catch(Exception e){
                    e.printStackTrace();
                    mDrawable  = null;
                }
            }
            if(mDrawable !=null) {
                bg.setImageDrawable(mDrawable);
            }
        }catch (Exception e){
            e.printStackTrace();
            bg.setVisibility(View.GONE);
        }
        centerContainer.addView(bg,bgLp);

        LinearLayout textContent = new LinearLayout(getContext());
        textContent.setOrientation(LinearLayout.VERTICAL);
        textContent.setGravity(Gravity.CENTER);
        textContent.setClickable(true);
        textContent.setFocusable(true);
        RelativeLayout.LayoutParams textLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        // RelativeLayout enables a verb rule for any non-zero subject, so 1 centres the text block
        // over the image.
        textLp.addRule(RelativeLayout.CENTER_IN_PARENT,1);
        centerContainer.addView(textContent,textLp);

        TextView glyph = new TextView(getActivity());
        // Default glyph size in sp. Any icon_font_size must be numeric text because Float.valueOf
        // parses it below, so "150" gives 150 sp.
        String gSize = "200";
        // From here on, a component without args is read as if args were empty.
        // optString returns "" for a missing key, so the empty check is the one that takes effect.
        JSONObject args = getComponent().optJSONObject("args");
        if(args == null){
            args = new JSONObject();
        }
        if(args.optString("icon_font_size")!=null &&
                !args.optString("icon_font_size").equalsIgnoreCase("")){
            gSize = args.optString("icon_font_size");
        }

        String fontName = "FontAwesome";
        if(args.optString("font_glyph_name")!=null &&
                !args.optString("font_glyph_name").equalsIgnoreCase("")){
            fontName = args.optString("font_glyph_name");
        }

        glyph.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.valueOf(gSize));
        glyph.setTextColor(Color.LTGRAY);
        glyph.setId(R.id.mia_no_data_director_no_data_glyph);
        glyph.setTypeface(FontManager.getInstance(getContext()).getFont(fontName));
        glyph.setTag("no_data_glyph");
        // A missing no_data_glyph yields "", and the length check below then hides the glyph so
        // only the message remains.
        glyph.setText(args.optString("no_data_glyph"));
        glyph.setGravity(Gravity.CENTER);
        // The cast truncates the product to whole pixels. For example, a density of 2.625 gives
        // 2.625 * 24 = 63 px.
        glyph.setPadding((int) (getResources().getDisplayMetrics().density * 24),(int) (getResources().getDisplayMetrics().density * 24),(int) (getResources().getDisplayMetrics().density * 24),(int) (getResources().getDisplayMetrics().density * 24));
        textContent.addView(glyph,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        if(glyph.getText().toString().length()==0){
            glyph.setVisibility(View.GONE);
        }
        TextView t = new TextView(getActivity());
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        t.setTextColor(Color.LTGRAY);
        t.setGravity(Gravity.CENTER);
        t.setId(R.id.mia_no_data_director_no_data_message);
        t.setTag("no_data_message");
        t.setPadding((int) (getResources().getDisplayMetrics().density * 24),0,(int) (getResources().getDisplayMetrics().density * 24),0);
        try{
            // With no args object the chain throws, and the message stays empty after the logged
            // exception.
            t.setText(StringUtils.localizeRaw(getContext(),getComponent().optJSONObject("args").optString("no_data_message")));
        }catch (Exception e){
            e.printStackTrace();
        }
        textContent.addView(t,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

        textContent.setClickable(true);
        textContent.setFocusable(true);
        textContent.setFocusableInTouchMode(true);
        textContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject data = new JSONObject();
                try {
                    data.put("unlock","unlock");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                refreshController();
            }
        });

        // Null when args has no "style" object. Each setting below then throws inside its own try
        // and keeps its default, and one bad value does not stop the settings after it.
        JSONObject styles = args.optJSONObject("style");

        try{
            t.setTextColor(ColorParser.parseColor(styles.optString("message_color")));
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            glyph.setTextColor(ColorParser.parseColor(styles.optString("glyph_color")));
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            // A missing key gives "", which Integer.valueOf rejects, so the line limit is left
            // unset. 0 also leaves it unset, and "3" caps the message at three lines.
            int lines = Integer.valueOf(styles.optString("message_lines"));
            if(lines!=0){
                t.setMaxLines(lines);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            bg.setBackgroundColor(ColorParser.parseColor(styles.optString("image_bg_color")));
        }catch (Exception e ){
            e.printStackTrace();
        }

        try {
            // A missing or non-numeric size fails Float.valueOf, so the 20 sp set above stays.
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.valueOf(styles.optString("message_font_size")));
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            t.setTypeface(FontManager.getInstance(getContext()).getFont(styles.optString("message_font_name")));
        }catch (Exception e){
            e.printStackTrace();
        }

        container.setVisibility(View.GONE);

        if (this.container == null) {
            return new View(getActivity());
        } else {
            return this.container;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts hidden, and only the show and dismiss methods toggle this same parent, so the
        // placeholder appears after a no-data event.
        vcontainer.setVisibility(View.GONE);
        componentIsReady();
    }

    @Override
    public void onComponentsReady() {
        int topMargin = 0;
        try {
             // Top padding comes from getTopMargin and stays 0 if that call throws.
             topMargin = getTopMargin();
        } catch (Exception e) {}

        container.setPadding(0, topMargin, 0, 0);
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public Object onMessageReceived(String signalFrom, String fromInternalRoute , Object message) {

        // A message that is not a MessageModel is replaced by a new one, so only MessageModel
        // payloads supply a trigger event.
        MessageModel m= new MessageModel();

        if(message instanceof MessageModel){
            m  = (MessageModel ) message;
        }

        String event = m.getTrigger_event();
        // Events match case-insensitively. "errorCodeReceived" and "nodata" show the view, "data"
        // dismisses it, and "dataChanged" decides from the payload; any other event changes
        // nothing.
        if(event.equalsIgnoreCase("errorCodeReceived")){
            uiNoDataViewShow(null);
        }else if(event.equalsIgnoreCase("nodata")){
            uiNoDataViewShow(null);
        }else if(event.equalsIgnoreCase("data")){
            uiNoDataViewDismiss(null);
        }else if(event.equalsIgnoreCase("dataChanged")){
            JSONObject messageJSON = null;
            boolean shouldShowTheView = false;
            if(m.getMessage() instanceof JSONObject) {
                messageJSON = (JSONObject)m.getMessage();
                // A "data" value that is not an array, such as JSONObject.NULL, shows the view,
                // and so does an empty array. For example {"data":[]} shows it, while
                // {"data":[1]}, a payload without "data" or a non-JSONObject payload dismisses it.
                if(messageJSON!=null && messageJSON.has("data") && messageJSON.optJSONArray("data")==null) {
                    shouldShowTheView = true;
                }
                if(messageJSON!=null && messageJSON.has("data") && messageJSON.optJSONArray("data")!=null && messageJSON.optJSONArray("data").length()==0) {
                    shouldShowTheView = true;
                }
            }

            if(shouldShowTheView){
                uiNoDataViewShow(null);

            }else{
                uiNoDataViewDismiss(null);
            }
        }
        return null;
    }

    private int getTopMargin(){
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getActivity().getResources().getDisplayMetrics());
        return 0;
    }

    // Sends a "dataRequested" message with extra_info "false", addressed by data_source_uid, to
    // this component's dispatcher and to the parent container's. Each send has its own try, so one
    // failing does not skip the other or the reload signal.
    private void refreshController(){
        //Setting the Data source controller data request
        MessageModel data = new MessageModel();
        data.setTrigger_event("dataRequested");
        data.setExtra_info(Boolean.toString(false));
        try{
            getDispatcher().dispatchMessage(data_source_uid,data);
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            getMiaBaseContainer().getParent().getDispatcher().dispatchMessage(data_source_uid,data);
        }catch (Exception e){
            e.printStackTrace();
        }
        fireSignal("onReload",null);
    }



    private void uiNoDataViewShow(Object message){
        try {
            // Returns without change when there is no activity or it is finishing. Otherwise the
            // change is posted with runOnUiThread, so callers need not be on the UI thread.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    vcontainer.setVisibility(View.VISIBLE);
                }
            });

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void uiNoDataViewDismiss(Object message) {
        try {
            // Same guard as show; the posted change hides the parent again.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    vcontainer.setVisibility(View.GONE);
                }
            });

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void showFromArrayData(Object message){
        // Only a JSONArray message is acted on: [] shows the placeholder, a non-empty array such
        // as [1,2] dismisses it, and other messages are ignored.
        if(message!=null && message instanceof JSONArray){
            if(((JSONArray) message).length() == 0){
                uiNoDataViewShow(null);
            } else {
                uiNoDataViewDismiss(null);
            }
        }
    }
}
