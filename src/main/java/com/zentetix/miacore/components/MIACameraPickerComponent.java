/*
 * Takes a photo with the camera through a picker library and emits it as a bitmap no larger than
 * 2560 pixels per side. takePhoto asks for the camera permission group, then creates the picker if
 * needed, starts it and saves the output path. The activity result with code 4222 is fed back to
 * the picker, which calls onImagesChosen. The first image's file goes to the listener set in
 * onCreate, which decodes and scales it and fires s_image, or fires s_error when there is no file.
 */
package com.zentetix.miacore.components;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.imageuploader.OnPickListener;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/***
 *
 * {@kind }MIACameraPickerComponent
 * {@icon fontawesome::camera}
 * {@dsc Used for acquiring new photo from camera, the photo is scaled down to at most 2560 pixels per side. }
 * {@category Device}
 *
 */

@Receptors({
        @Receptor({"r_take_photo" , "takePhoto"})
})

@Signals({
        @Signal({"s_image", "onImage"}),
        @Signal({"s_error", "onError"}),
})

public class MIACameraPickerComponent extends MIABaseComponent implements ImagePickerCallback{

    private OnPickListener onPickListener;
    private CameraImagePicker cameraImagePicker;
    // Holds the output path returned by pickImage, so the picker can be reinitialized when the
    // result arrives. The retained instance keeps it across configuration changes.
    private String cameraPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);

        this.setOnPickListener(new OnPickListener() {
            @Override
            public void onImagePicked(File file, List<ChosenImage> images) {
                if (file == null) {
                    fireSignal("onError", null);
                    return;
                }
                // decodeFile returns null for an unreadable file, and resizeBitmap passes null
                // through, so s_image can carry null.
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                bitmap = resizeBitmap(bitmap, 2560);
                fireSignal("onImage", bitmap);
            }
        });
        this.componentIsReady();
    }

    // Scales by one factor so the larger side becomes maxSize and the aspect ratio is kept. For
    // example, 4000x3000 at 2560 gives s = min(0.64, 0.853) = 0.64 and a 2560x1920 result. Bitmaps
    // already within bounds are returned as they are.
    private Bitmap resizeBitmap(Bitmap bitmap, int maxSize) {

        if (bitmap == null) {
            return null;
        }

        if (bitmap.getWidth() <= maxSize && bitmap.getHeight() <= maxSize) {
            return bitmap;
        }
        final float s = Math.min((float)maxSize / bitmap.getWidth(), (float)maxSize / bitmap.getHeight());
        final int w2 = Math.round(s * bitmap.getWidth());
        final int h2 = Math.round(s * bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, w2, h2, false);
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public void onError(String s) {

    }

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public Object onMessageReceived(String trigger_event, String uiid, Object message) {
        return null;
    }

    /***
     *
     * Action signal handler {@link #takePhoto} accepts type of {@source r_take_photo}
     *
     */
    private void takePhoto(final Object inputObject) {
        PermissionManager.getInstance().buildRequest(getActivity(), new String[]{android.Manifest.permission_group.CAMERA}, new ResponseCallback() {
            @Override
            public void onResponseReady(ArrayList<String> deniedPermissions, ArrayList<Permission> grantedPermissions, ArrayList<Permission> deniedPermissionsObj) {
                if (grantedPermissions.size() <= 0 && grantedPermissions.size() != deniedPermissionsObj.size() && !deniedPermissions.contains(android.Manifest.permission_group.CAMERA))
                    return;

                // The picker is created once and reused by later calls, with this component as its
                // callback.
                if (cameraImagePicker == null) {
                    cameraImagePicker = new CameraImagePicker(getActivity());
                    cameraImagePicker.setImagePickerCallback(MIACameraPickerComponent.this);
                }

                cameraPath = cameraImagePicker.pickImage();
            }
        });
    }

    @Override
    public void onImagesChosen(List<ChosenImage> list) {
        // Only the first chosen image is used. A null list, a null first entry, or an exception
        // while building the file reaches the listener as a null file and fires s_error.
        if (list != null && list.get(0) != null) {
            try {
                File file = new File(list.get(0).getOriginalPath());
                if (this.onPickListener != null) {
                    this.onPickListener.onImagePicked(file, list);
                }
            }
            catch (Exception e) {
                if (this.onPickListener != null) {
                    this.onPickListener.onImagePicked(null, null);
                }
            }
        }
        else {
            if (this.onPickListener != null) {
                this.onPickListener.onImagePicked(null, null);
            }
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 4222 is the camera picker's request code
        if (resultCode == Activity.RESULT_OK && requestCode == 4222) {
            // Cancelled or other results are ignored, so no signal fires for them. The picker may
            // not exist here, so it is created on demand and given the saved path before the
            // result data is submitted.
            if (cameraImagePicker == null) {
                cameraImagePicker = new CameraImagePicker(this.getActivity());
                cameraImagePicker.setImagePickerCallback(this);
            }
            cameraImagePicker.reinitialize(cameraPath);
            cameraImagePicker.submit(data);
        }
    }

    public void setOnPickListener(OnPickListener onPickListener) {
        this.onPickListener = onPickListener;
    }

}
