package com.zentetix.miacore.core;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.Utils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents a fragment for displaying photos.
 */
public class PhotoGalleryFragment extends GenericFragment implements IList {
    protected int count; // count of photos.
    protected int position; // the number of the photo.

    private String url = "";
    private String caption = "";
    private AutofitTextView tvCaption;
    private AutofitTextView tvPhotoTracer;
    protected Bundle savedInstanceState;
    private NetworkedCacheablePhotoView photoView;
    private RelativeLayout captionLayout;

    /**
     * Instantiates a new fragment.
     * @param url is the url of the photo.
     * @param caption is the caption of the photo.
     * @param position is the photo position in a list of photos
     * @param count is the count of photos
     * @return the new PhotoGalleryFragment instance.
     */
    public static PhotoGalleryFragment newFragmentInstance(String url, String caption, int position, int count) {
        // The values travel in the arguments Bundle so they are available again if the system
        // recreates the fragment through its no-argument constructor.
        PhotoGalleryFragment f = new PhotoGalleryFragment();
        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("caption", caption);
        args.putInt("position", position);
        args.putInt("count", count);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        mLayoutInflater = inflater;
        mContext = mLayoutInflater.getContext();
        View v = inflater.inflate(R.layout.photo_gallery_fragment_layout, container, false);
        url = getArguments().getString("url");
        caption = getArguments().getString("caption");
        this.position = getArguments().getInt("position");
        this.count = getArguments().getInt("count");
        // An empty or null url returns the bare layout with no spinner, photo or caption bar, so
        // photoView, captionLayout, tvCaption and tvPhotoTracer stay null in that case.
        if(StringUtils.isEmpty(url)) return v;
        // Create Progress View
        ProgressView progressView = new ProgressView(mContext);
        // Set the progress view image
        int drawable = R.drawable.spinner_icon;
        float scaledDensity = mContext.getApplicationContext().getResources().getDisplayMetrics().density;
        // The screen density is scaled by the header progress-bar factor, e.g. density 2.0 with a
        // factor of 1.5 gives 3.0.
        scaledDensity *= CustomProgressBar.getPBarScalingFactor("header");
        BitmapDrawable scaledDrawable = null;
        // A configured spinner icon takes priority. If it loads as null, the bundled spinner_icon
        // is used, the same as when no icon is configured.
        if(IPConstants.app_settings.containsKey("centered_progressbar_spinner_icon")){
            scaledDrawable = (BitmapDrawable) BitmapLoader.getScaledImage(IPConstants.app_settings.get("centered_progressbar_spinner_icon"), scaledDensity, mContext);
            if(scaledDrawable != null)
                progressView.setImageDrawable(scaledDrawable);
            else
                progressView.setImageDrawable(BitmapLoader.getScaledImageDrawable(drawable, scaledDensity, mContext));
        } else
            progressView.setImageDrawable(BitmapLoader.getScaledImageDrawable(drawable, scaledDensity, mContext));
        // Set the layout parameters for the progress view and add it to its parent
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The spinner is added before the photo view, and later RelativeLayout children draw on
        // top, so the photo covers the centred spinner once it has content.
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressView.setLayoutParams(rlp);
        ((RelativeLayout) v).addView(progressView);
        photoView = new NetworkedCacheablePhotoView(mContext, null);
        // Loads image in async.
        photoView.loadImage(url, true, null);
        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ((RelativeLayout)v).addView(photoView);
        RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            rlp2.setMargins(0, 0, 0, 0);
        photoView.setLayoutParams(rlp2);
        photoView.setPadding(0,0,0,0);

        NetworkedCacheablePhotoView.isImageLoaded();
        //locates the caption view
        View captionView = mLayoutInflater.inflate(R.layout.photo_gallery_caption_layout, null);
        captionLayout = captionView.findViewById(R.id.caption_layout);
        tvCaption = captionView.findViewById(R.id.tv_caption);
        tvPhotoTracer = captionView.findViewById(R.id.tvPhotoTracer);

        // The heights of 60 here and below are raw pixels, not dp, so the bar's physical size
        // varies with screen density.
        RelativeLayout.LayoutParams parameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 60);
        //adds the item number on the left
        parameters.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        tvPhotoTracer.setLayoutParams(parameters);
        tvPhotoTracer.setPadding(5, 0,5, 0);
        parameters = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 60);
        //aligns the caption to the right
        parameters.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        //align the caption right to the item number left
        parameters.addRule(RelativeLayout.RIGHT_OF, R.id.tvPhotoTracer);
        //sets the caption layout parameters
        tvCaption.setLayoutParams(parameters);
        tvCaption.setPadding(5, 0,5, 0);

        //fill photo tracer
        if(position > -1 && count > 0) {
            // The stored position is zero-based and is shifted for display, e.g. position 0 with
            // count 5 shows "1 of 5". Since position is re-read from the arguments on every view
            // creation, the increment never accumulates.
            this.position += 1;
            tvPhotoTracer.setText(this.position + " " + getActivity().getResources().getString(R.string.of) + " " + count);
        }

        captionLayout.setVisibility(View.VISIBLE);
        tvCaption.setText(Utils.capitalizeFirstLetters(caption));
        // Draws half transparent rounded rectangle.
        GradientDrawable gd = new GradientDrawable(); // Create your shape programmatically
        gd.setColor( ColorParser.parseColor("66000000")); // Make the background color.
        // The radii are x/y pairs in the order top-left, top-right, bottom-right, bottom-left.
        // Only the top corners are rounded by 14px, so the bar sits flush against the bottom edge.
        gd.setCornerRadii(new float[] {14, 14, 14, 14, 0, 0, 0, 0}); // Make the background rounded corner.
        gd.setStroke(2, ColorParser.parseColor("40000000")); // Make border 2px wide.
        captionView.setBackgroundDrawable(gd); // Set the background to your container view.
        captionView.setOnTouchListener(onTouchListener); // Toggle the visibility of the layout.

        // The caption bar spans the full width, is 60px tall and is pinned to the bottom of the
        // parent.
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 60);
        rl.setMargins(0, 0, 0, 0);
        rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        captionLayout.setLayoutParams(rl);
        // Adds the caption view.
        ((RelativeLayout)v).addView(captionView);
        return v;
    }

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    return true;
                case MotionEvent.ACTION_UP:
                    toggleCaptionVisibility(v);
                    break;
            }
            // Returning false leaves the event unconsumed, so it still reaches the view's own
            // handling.
            return false;
        }
    };

    /**
     * Changes caption visibility (show/hide).
     * @param v is a view that will have it's caption toggled
     */
    private void toggleCaptionVisibility(View v) {
        LinearLayout caption = v.findViewById(R.id.layoutCaption);

        // Any state other than VISIBLE, including INVISIBLE, counts as hidden and becomes VISIBLE.
        if( caption.getVisibility() == View.VISIBLE) {
            caption.setVisibility(View.GONE);
        } else {
            caption.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This reads from the host activity, so it is only valid while the fragment is attached.
     */
    public float getDensity() {
        return getActivity().getResources().getDisplayMetrics().density;
    }

    @Override
    public void Log(String s) {
        Logger.onChannel(Channel.DEBUG, s);
    }

    @Override
    public CopyOnWriteArrayList<SectionListItem> getSectionedHeaderListData(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> inputList, String header) {
        // Callers receive null here, not an empty list.
        return null;
    }

    @Override
    public void startActivityByPush(Class clazz) {

    }

    @Override
    public int getDeviceHeight() {
        // This is a fixed value and does not measure the screen.
        return 400;
    }

    @Override
    public void populateListView(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> data) {

    }

    @Override
    public void offlineListView() {

    }

    @Override
    public int getRowLayout() {
        return 0;
    }

    @Override
    public void removePushExtras() {

    }

    @Override
    public void resetParams() {

    }

    @Override
    public void setVariablesForDataSets() {

    }
}
