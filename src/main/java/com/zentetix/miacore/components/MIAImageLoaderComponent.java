/*
 * Downloads an image without a view of its own and delivers it either straight into an ImageView
 * or as a signal. In the message path, a "loadImage" message that carries an ImageView makes the
 * component ask its target for a "getValue" string. It then builds a CDN URL for that name at the
 * screen's size and sets the decoded drawable on the UI thread. In the receptor path,
 * set_image_name or set_complete_image_url store a name or a full URL, and load downloads it and
 * fires onImage with the decoded Bitmap, or onError on failure.
 */
package com.zentetix.miacore.components;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.HttpBackgroundThread;
import com.zentetix.miacore.core.ResponseObject;
import com.zentetix.miacore.core.UrlsFactory;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.Utils;

@Receptors({
        @Receptor({"set_image_name", "setImageName"}),
        @Receptor({"set_complete_image_url", "setImageUrl"}),
        @Receptor({"load", "load"})
})
@Signals(
        {
                @Signal({"image", "onImage"}),
                @Signal({"error", "onError"}),
        }
)
public class MIAImageLoaderComponent extends MIABaseComponent {

    // Target view of the message path; it is held only until detach.
    private ImageView imageToLoad = null;
    // Image name used to build a CDN URL; it is set by set_image_name or by the reply to getValue.
    private String imageParameter = null;
    // Full URL used by load; once set, it takes precedence over imageParameter.
    private String imageUrl = null;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the stored name and URL across configuration changes; the
        // target view is dropped on detach. It has no view, so it reports ready straight away.
        setRetainInstance(true);
        componentIsReady();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        imageToLoad = null;
    }

    // Nothing happens when the other components are ready; loading waits for a message or the load
    // receptor.
    @Override
    public void onComponentsReady() {

    }

    @Override
    public Object onMessageReceived(String sender_uid, String message_id, Object message) {
        MessageModel message_received = new MessageModel();
        // Any other payload falls back to an empty model.
        if (message instanceof MessageModel) {
            message_received = (MessageModel) message;
        }
        String receiver_uid = message_received.getTrigger_event();
        Object message_data = message_received.getExtra_info();
        // An ImageView in the extra info becomes the target even for messages other than
        // loadImage, and it stays until it is replaced or the component detaches.
        if (message_data instanceof ImageView) {
            imageToLoad = (ImageView) message_data;
        }
        if (receiver_uid.equalsIgnoreCase("loadImage")) {
            MessageModel msg = new MessageModel();
            msg.setTrigger_event("getValue");
            // Asks the target component for its current value; only a String reply is used, and
            // any other reply leaves the stored name unchanged and loads nothing.
            Object value = getDispatcher().dispatchMessage(onTargetUidRequested(), msg);
            if (value == null || !(value instanceof String)) {
                return null;
            } else {
                imageParameter = value.toString();
                loadImage();

            }
        }
        return null;
    }

    private void loadImage() {
        // Both a target view and a name are needed; otherwise nothing is downloaded.
        if (imageToLoad != null && imageParameter != null) {
            String url = UrlsFactory.getCdnUrl(imageParameter, Utils.getDisplayWidth(getActivity()), Utils.getDisplayHeight(getActivity()));

            HttpBackgroundThread downloader = new HttpBackgroundThread(getActivity(), url, new HttpBackgroundThread.OnDownloadListener() {
                @Override
                public void onJSONDownloadListener(ResponseObject response, Class<?> activityClass, String fileName, String theUrl) {

                }

                @Override
                public void onImageDownloadComplete(ResponseObject response, int identifier, int operation_type, Class<?> activityClass,String theUrl, String fileName) {
                    // The stream is decoded in the callback before switching threads, so only the
                    // view update runs on the UI thread.
                    final Drawable d = Drawable.createFromStream(response.getInputStream(), null);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again here because onDetach may have cleared the target
                            // while the download ran.
                            if (imageToLoad != null) {
                                imageToLoad.setImageDrawable(d);
                            }
                        }
                    });
                }

                @Override
                public void onError(ResponseObject response, Class<?> activityClass, String theUrl) {

                }
            });
            downloader.setReq_mode("GET");
            downloader.setResp_type(MIADSConfigurationModel.DATA_TYPE_IMAGE);
            downloader.run();
        }
    }

    private void setImageName(Object paramName) {
        if (paramName != null) {
            this.imageParameter = paramName.toString();
        }
    }

    private void setImageUrl(Object imageUrl) {
        if (imageUrl != null) {
            this.imageUrl = imageUrl.toString();
        }
    }

    private void load(Object stub) {

        // Once built, the URL is stored in imageUrl and reused by later loads, so set_image_name
        // only matters while no URL has been stored yet.
        if (this.imageUrl == null) {
            this.imageUrl = UrlsFactory.getCdnUrl(this.imageParameter, Utils.getDisplayWidth(getActivity()), Utils.getDisplayHeight(getActivity()));
        }

        HttpBackgroundThread downloader = new HttpBackgroundThread(getActivity(), imageUrl, new HttpBackgroundThread.OnDownloadListener() {
            @Override
            public void onJSONDownloadListener(ResponseObject response, Class<?> activityClass, String fileName, String theUrl) {

            }

            @Override
            public void onImageDownloadComplete(ResponseObject response, int identifier, int operation_type, Class<?> activityClass,String theUrl, String fileName) {
                // decodeStream returns null for data it cannot decode, and that null is then fired
                // as the image.
                final Bitmap bitmap = BitmapFactory.decodeStream(response.getInputStream());
                fireSignal("onImage", bitmap);
            }

            @Override
            public void onError(ResponseObject response, Class<?> activityClass, String theUrl) {
                // A failure sends onError with no payload.
                fireSignal("onError", null);
            }
        });
        downloader.setReq_mode("GET");
        downloader.setResp_type(MIADSConfigurationModel.DATA_TYPE_IMAGE);
        downloader.run();
    }

}
