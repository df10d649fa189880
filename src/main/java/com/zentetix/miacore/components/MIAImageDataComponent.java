/*
 * Converts a Bitmap received on the "r_convert" receptor into JPEG bytes and fires them as
 * "onData"; it has no view.
 */
package com.zentetix.miacore.components;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import java.io.ByteArrayOutputStream;

@Receptors(@Receptor({ "r_convert", "convertImage" }))
@Signals(@Signal({ "s_data", "onData" }))
public class MIAImageDataComponent extends MIABaseComponent {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String from, String message, Object obj) {
        return null;
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    private void convertImage(Object obj) {
        // Anything other than a Bitmap, null included, is ignored and fires nothing.
        if (obj instanceof Bitmap) {
            Bitmap image = (Bitmap) obj;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Quality 100 is the highest JPEG setting. The whole encoded image is buffered in
            // memory before the byte array is fired.
            image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            fireSignal("onData", byteArray);
        }
    }
}
