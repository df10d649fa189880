/*
 * Shows a disabled SeekBar as a read-only progress bar whose value, minimum and maximum are set
 * through receptors, and fires the completed signal when progress reaches the maximum.
 * onCreateView builds the bar with a layered progress drawable and a transparent thumb.
 * onViewCreated and setMIAUIKitState apply the generic style rules first and then tint the fill
 * layer from the "progress" rules, or from "progress:disabled" when the state is DISABLED.
 * styleProgressBar depends on the drawable installed in onCreateView, so the view must be created
 * before any styling runs.
 */
package com.zentetix.miacore.components;

import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.style.Styler;
import com.zentetix.miauikit.MIAUIKitViewState;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both r_value and r_value_animated route to setValue, so an animated value is applied at once,
 * the same way as a plain one.
 */
@Receptors(
        { @Receptor({"r_value", "setValue"}), @Receptor({"r_value_animated", "setValue"}), @Receptor({"r_min", "setMinValue"}), @Receptor({"r_max", "setMaxValue"}), @Receptor({"r_complete", "completeBar"}), @Receptor({"r_duration", "setDuration"}), @Receptor({"r_reset", "resetBar"})
        }
)
@Signals({
        // The completed signal is fired from setValue whenever progress equals the maximum after
        // an update.
        @Signal({"s_completed", "completed"}),
        @Signal({"s_value", "emitValue"})
})

public class MIAProgressBarComponent extends MIABaseComponent{

    private SeekBar progressBar;
    private MIAUIKitViewState state = MIAUIKitViewState.NORMAL;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

                progressBar = new SeekBar(this.getContext(),null);
        // styleProgressBar casts this drawable to a LayerDrawable and its android.R.id.progress
        // layer to a ClipDrawable, so the resource must keep that structure for tinting to work.
        Drawable progressShapeDrawable = getContext().getResources().getDrawable(R.drawable.progress_background);

        progressBar.setProgressDrawable(progressShapeDrawable);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        progressBar.setLayoutParams(params);
        progressBar.setPadding(0, 0, 0, 0);

        // With the bar disabled the user cannot drag it, so progress changes only through the
        // receptors.
        progressBar.setEnabled(false);
        // A transparent thumb hides the knob so the SeekBar looks like a plain progress bar.
        progressBar.setThumb(getContext().getResources().getDrawable(R.drawable.transparent_thumb));
        return progressBar;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The generic style rules are applied first, and the fill tint is then layered on top of
        // them.
        Styler.applyStyleFromState(view.getContext(), view,getRules(), state,  MIAUIKitViewState.NORMAL);
        styleProgressBar(MIAUIKitViewState.NORMAL) ;
        componentIsReady();
    }

    private void styleProgressBar(MIAUIKitViewState localState){
        // Only DISABLED selects the "progress:disabled" rules; every other state uses "progress".
        JSONObject progressStyles = getRules().optJSONObject(localState == MIAUIKitViewState.DISABLED ? "progress:disabled" : "progress");
        if( progressStyles != null){
            try {
                Integer color = null;
                Iterator iterator = progressStyles.keys();
                // The tint is reapplied after every key, including unrelated ones, using the color
                // found so far (no tint until a color key is seen), so the last color key visited
                // decides the final fill color.
                while(iterator.hasNext()){
                    String key = (String)iterator.next();
                    if(key != null) {
                        if (key.equalsIgnoreCase("linear-gradient")) {
                            JSONObject obj = progressStyles.getJSONObject(key);
                            JSONArray colors = obj.getJSONArray("colors");
                            // Only the first entry of the gradient's colors array is used, so
                            // ["#ff0000","#0000ff"] gives a solid red fill.
                            if (colors.optString(0) != null) {
                                color = ColorParser.parseColor(colors.optString(0));
                            }

                        } else if (key.equalsIgnoreCase("background-color")) {
                            color = ColorParser.parseColor(progressStyles.optString(key));
                        }

                        LayerDrawable progressLayerDrawable = (LayerDrawable) progressBar.getProgressDrawable();
                        ClipDrawable progFillDrawable = (ClipDrawable) progressLayerDrawable.findDrawableByLayerId(android.R.id.progress);
                        // SRC_IN keeps the clip layer's shape and replaces its pixels with the
                        // tint colour.
                        if (color != null) progFillDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                    }
                }


            }catch (Exception e){
                // A malformed rule, such as a linear-gradient without a colors array, stops the
                // loop here; any tint already applied stays in place.
                e.printStackTrace();
            }
        }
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
    public Object onMessageReceived(String componentName, String junctionInternalName, Object data) {

        return null;
    }

    // The value's toString is parsed as a double and truncated, so "42.9" sets 42. A null value is
    // ignored, and non-numeric text throws NumberFormatException to the caller.
    private void setValue(Object newValue){
          if(newValue != null){
            Double propValue = Double.valueOf(newValue.toString());
            int byteVal = propValue.intValue();
            progressBar.setProgress(byteVal);
              // SeekBar clamps progress to the maximum, so 150 with a maximum of 100 also counts
              // as complete, and repeating the maximum fires the signal again.
              if (progressBar.getMax() == progressBar.getProgress()){
                  fireSignal("completed", true );
              }

         }

    }

    private void setMinValue(Object newValue){

        int min = Integer.parseInt(newValue.toString());
        // setMin exists only from API 26; on older devices the minimum stays 0. A decimal string
        // such as "5.5" throws here because it is parsed as an int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) progressBar.setMin(min);
    }

    private void resetBar(Object arg){
        // The bar resets to the minimum where one can be set, and otherwise to 0; completed is not
        // fired.
        progressBar.setProgress(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? progressBar.getMin() : 0);
    }

    private void completeBar(Object arg){
        // The maximum goes through setValue, so completing the bar also fires the completed
        // signal.
        setValue(progressBar.getMax());
    }

    private void setMaxValue(Object newValue){

        // Changing the maximum does not recheck completion, even if the current progress now
        // equals it.
        progressBar.setMax(Integer.parseInt(newValue.toString()));
    }

    @Override
    public void setMIAUIKitState(MIAUIKitViewState newState, Object component) {
        super.setMIAUIKitState(newState, component);
        // Each state change restyles the bar from the new state's rules and then re-tints the
        // fill.
        Styler.applyStyleFromState(progressBar.getContext(), progressBar, getRules(), newState,  MIAUIKitViewState.NORMAL);
        styleProgressBar(newState);

    }
}
