/*
 * Adjusts and reports the screen brightness of the hosting activity's window through its layout
 * parameters. onCreate captures the window and its attribute object once. r_set_brightness writes
 * a level into that object, reapplies it and fires s_brightness_changed. r_get_brightness reads
 * the level held there and fires s_brightness_value.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

/***
 * {@kind }MIABrightnessComponent
 * {@icon fontawesome::sun-o}
 * {@dsc Used for checking or changing current screen brightness}
 * {@category App}
 */
@Receptors({
        @Receptor({"r_set_brightness" , "setBrightness"}),
        @Receptor({"r_get_brightness" , "getBrightness"}),
})

@Signals({
        @Signal({"s_brightness_value", "emitBrightnessValue"}),
        @Signal({"s_brightness_changed", "emitBrightnessChanged"}),
})
public class MIABrightnessComponent extends MIABaseComponent{

    private Window window;
    private float value;
    // Both receptors share this object, so a read after a write reports the level last written.
    private WindowManager.LayoutParams layoutParams;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.window = getActivity().getWindow();
        this.layoutParams = this.window.getAttributes();
        this.setRetainInstance(true);
        this.componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    /***
     * Gets brightness level
     * @param value Optional\r\n
     * {@source r_get_brightness}
     * {@identifier BrightnessValue}
     */
    private void getBrightness(Object value){
        // The argument is not read. A level of -1 means no override, so the window follows the
        // system brightness.
        this.value = this.layoutParams.screenBrightness;
        fireSignal("emitBrightnessValue", this.value);
    }

    /***
     * Set brightness level
     * @param value Required\r\n
     * {@source r_set_brightness}
     * {@identifier BrightnessLevel}
     */
    private void setBrightness(Object value){
        // Non-numeric input, such as the string "0.5", is not parsed and falls back to full
        // brightness, 1.0.
        float value_to_set = 1.0f;
        if (value instanceof Number){
            value_to_set = ((Number) value).floatValue();
        }
        // Exactly -1 is kept as the no-override value. Any other number is clamped, so 1.7 becomes
        // 1.0 and -0.3 becomes 0.0.
        if (value_to_set == -1.0f){
            this.layoutParams.screenBrightness = -1.0f;
        }else{
            // clamp into the 0..1 range
            value_to_set = Math.max(0f, Math.min(value_to_set, 1f));
            this.layoutParams.screenBrightness = value_to_set;
        }
        // Changing the fields alone has no effect; the window applies them only when they are
        // passed back through setAttributes.
        getActivity().getWindow().setAttributes(this.layoutParams);
        fireSignal("emitBrightnessChanged", value_to_set);
    }

    @Override
    public Object onMessageReceived(String trigger_event, String uiid, Object message) {
        return null;
    }
}
