/*
 * Splits the screen into two stacked child containers with a draggable track between them.
 * onCreateView reads args, builds the background and foreground MIABaseContainer children and
 * records the uids of their list_view targets. onViewCreated registers with the dispatcher and
 * places the children in their holders. A drag on the frame moves the track, and a tap over the
 * track animates it to a snap position; every layout change goes through fixHeights, which sizes
 * both holders and shifts the track and the foreground holder. Drags, animations and incoming
 * dataChanged messages all lead to messages for the recorded targets in both children.
 */
package com.zentetix.miacore.components;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.ConfigurationUtils;
import com.zentetix.miacore.utils.SizeRetrieverFrameLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIASplitView extends MIABaseComponent implements View.OnTouchListener {

    /**
     * Uids gathered from list_view components in both child configurations, with the "parent."
     * prefix removed; every outgoing message is offered to each of them in both children.
     */
    private ArrayList<String> targets;
    private LinearLayout root;
    private FrameLayout backgroundContainer;
    private FrameLayout foregroundContainer;
    private MIABaseContainer backgroundFragment;
    private MIABaseContainer foregroundFragment;
    private TextView track;
    private SizeRetrieverFrameLayout frame;
    private String drawer_icon_glyph;
    private String drawer_start_position;
    /**
     * True between the ACTION_DOWN that starts a drag and the UP or CANCEL that ends it; onTouch
     * returns it so the frame keeps receiving the gesture.
     */
    private boolean moving = false;
    /**
     * Frame height in pixels, set by the first size callback; every snap and clamp bound is
     * derived from it.
     */
    private int root_height = 0;
    /**
     * Track height in pixels, 40 dp, for example 80 px at density 2.
     */
    private int track_height = 0;
    /**
     * Distance from the grab point to the track centre, so the track keeps its position under the
     * finger when it is grabbed off-centre.
     */
    private int offset = 0;
    /**
     * Last finger y, clamped to 0..root_height.
     */
    private int y = 0;
    private View v;
    private MotionEvent me;
    /**
     * Cleared after a tap on the track starts the animation, and recreated when a drag ends.
     */
    private GestureDetector gestureDetector;
    /**
     * Created on the first tap on the track and reused; later taps only change its start and end
     * values.
     */
    private ValueAnimator valueAnimator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        root = (LinearLayout)inflater.inflate(R.layout.split_view_fragment, container, false);
        frame = (SizeRetrieverFrameLayout) root.findViewById(R.id.frame);
        frame.setTag("drawerView");
        frame.setBackgroundColor(Color.BLACK);
        frame.setOnTouchListener(this);
        // The listener removes itself after its first callback, so only the first reported size
        // sets up the split.
        frame.setOnSizeRetrievedListener(new SizeRetrieverFrameLayout.OnSizeRetrievedListener() {
            @Override
            public void onSizeRetrieved(int width, int height) {
                root_height = height;
                // With root_height 920 and track_height 40, both values start at 920/2 - 40/2 =
                // 440, which centres the track.
                int top = root_height / 2 - track_height / 2;
                int bottom = root_height / 2 - track_height / 2;
                
                // "top" gives top 0 and bottom 880. "bottom" gives top 880 and bottom 0. Any
                // other value, including "", keeps the track centred.
                if (drawer_start_position!= null && drawer_start_position.equalsIgnoreCase("top")){
                    bottom = root_height - track_height;
                    top = 0;
                }else if (drawer_start_position!= null && drawer_start_position.equalsIgnoreCase("bottom")){
                    top = root_height - track_height;
                    bottom = 0;
                }

                // The bottom holder always gets one pixel more than the computed height, here and
                // in every other call to fixHeights.
                fixHeights(top, bottom + 1);

                Logger.onChannel(Channel.DEBUG, "# starting root_height: " + root_height);

                frame.removeOnSizeRetrievedListener();
            }
        });

        gestureDetector = new GestureDetector(getContext(), new SingleTapGesture());

        track_height = (int) (40 * getResources().getDisplayMetrics().density);

        // add the main visual drawer
        try {
            JSONObject arguments = getComponent().optJSONObject("args");
            this.drawer_icon_glyph = arguments.optString("drawer_icon_glyph");
            // optString gives an empty string when the key is missing, so this length check is
            // what applies the fixed default glyph.
            if (drawer_icon_glyph == null || drawer_icon_glyph.length() == 0){
                this.drawer_icon_glyph= "f036";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // add the start position of the drawer
        try {
            JSONObject arguments = getComponent().optJSONObject("args");
            // An absent key gives an empty string, which onSizeRetrieved treats as centred.
            this.drawer_start_position = arguments.optString("drawer_start_position");
            Logger.onChannel(Channel.DEBUG, "# drawer_start_position : " + drawer_start_position);
        } catch (Exception e) {
            e.printStackTrace();
        }

        
        backgroundContainer = (FrameLayout) frame.findViewById(R.id.top_fragment_holder);
        foregroundContainer = (FrameLayout) frame.findViewById(R.id.bottom_fragment_holder);
        track = (TextView) frame.findViewById(R.id.track);

        // The track is pinned to the top of the frame and moved only through translationY, which
        // fixHeights sets to the top height.
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, track_height);
        plp.gravity = Gravity.TOP;
        track.setLayoutParams(plp);
        track.setId(R.id.split_view_track_id);
        track.setTag("drawerIconLabel");
        track.setGravity(Gravity.CENTER);
        track.setText(drawer_icon_glyph);
        track.setBackgroundColor(Color.BLACK);

        JSONObject backgroundObj;
        JSONObject foregroundObj;
        try {
            // The child configuration is read as JSON text from args; optString also returns a
            // nested object as its JSON text. A missing key gives an empty string, which the
            // JSONObject constructor rejects, so that child falls back to an empty configuration.
            backgroundObj = new JSONObject(getComponent().optJSONObject("args").optString("background_container"));
        } catch (Exception e) {
            e.printStackTrace();
            backgroundObj = new JSONObject();
        }

        try {
            foregroundObj = new JSONObject(getComponent().optJSONObject("args").optString("foreground_container"));
        } catch (Exception e) {
            e.printStackTrace();
            foregroundObj = new JSONObject();
        }

        JSONObject background = ConfigurationUtils.parse(backgroundObj);
        JSONObject foreground = ConfigurationUtils.parse(foregroundObj);

        targets = new ArrayList<>();
        // Targets come from the parsed configurations, so only list_view components listed there
        // are messaged.
        targets.addAll(getTargetsForController(background));
        targets.addAll(getTargetsForController(foreground));

        backgroundFragment = MIABaseContainer.newInstance();
        backgroundFragment.setParent(getMiaBaseContainer());
        backgroundFragment.setConfiguration(background);
        // A child's instance id is the parent's id plus a suffix; for example, "split1" gives
        // "split1_background" and "split1_foreground".
        backgroundFragment.setInstanceId(getMiaBaseContainer().getInstanceId() + "_background");
        // The children are only configured and registered here; onViewCreated enables them and
        // places them into the holders.
        getMiaBaseContainer().addChild(backgroundFragment);

        foregroundFragment = MIABaseContainer.newInstance();
        foregroundFragment.setParent(getMiaBaseContainer());
        foregroundFragment.setConfiguration(foreground);
        foregroundFragment.setInstanceId(getMiaBaseContainer().getInstanceId() + "_foreground");
        getMiaBaseContainer().addChild(foregroundFragment);
        
        root.setBackgroundColor(Color.BLACK);

        styleComponent(root);
        return root == null ? new View(getContext()) : root;
    }

    @Override
    public void onComponentsReady() {

    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        getMiaBaseContainer().getDispatcher().registerComponent(onUidRequested(), onNameRequested(), "shared_source", this);
        // A second registration under the same uid would replace the first: "datasource" gets its own.
        getMiaBaseContainer().getDispatcher().registerComponent(onUidRequested() + ".datasource", onNameRequested(), "datasource", this);
        // Only the datasource registration is marked ready here; the component's own readiness
        // follows from componentIsReady at the end.
        getMiaBaseContainer().getDispatcher().onComponentReady(onUidRequested() + ".datasource");
        backgroundFragment.setEnabled(true);
        foregroundFragment.setEnabled(true);

        // The holders are addressed by their ids, the top and bottom holders inflated in
        // onCreateView.
        NavigationFactory.getInstance().replaceFragmentAfterPermissionRequests(getActivity(), R.id.top_fragment_holder, backgroundFragment);
        NavigationFactory.getInstance().replaceFragmentAfterPermissionRequests(getActivity(), R.id.bottom_fragment_holder, foregroundFragment);

        componentIsReady();
    }

    @Override
    public boolean onTouch(View v, MotionEvent me) {
        this.v = v;
        this.me = me;

        // quick hack to detect tap gesture and prevent it from triggering drags
        if (gestureDetector != null && gestureDetector.onTouchEvent(me)) {
            // A tap counts only when its y lies inside the track band; with the track at 440 and
            // height 40, that band is y 440 to 480.
            if (me.getY() >= track.getTranslationY() && me.getY() <= track.getTranslationY() + track_height) {
                Logger.onChannel(Channel.DEBUG, "# tap detected on " + (int) track.getTranslationY());

                int center = 0;
                // The target depends on where the track is now, so repeated taps cycle it: from
                // the top to the centre, from the centre to the bottom, and from the bottom back
                // to the centre.
                ClampDestination clampDestination = getClampDestination(track.getTranslationY());
                int initialValue = (int) track.getTranslationY();
                int destinationValue;
                switch (clampDestination) {
                    case NONE:
                        return false;
                    case TOP:
                        destinationValue = 0;
                        break;
                    case CENTER:
                        destinationValue = root_height / 2 - track_height / 2;
                        break;
                    case BOTTOM:
                        destinationValue = root_height - track_height;
                        break;
                    default:
                        return false;
                }
                center = destinationValue;

                if (valueAnimator == null) {
                    // The values given here are replaced by setIntValues before every start.
                    valueAnimator = ValueAnimator.ofInt(0, 0);
                    valueAnimator.setStartDelay(0);
                    valueAnimator.setDuration(400);
                    valueAnimator.setInterpolator(new FastOutSlowInInterpolator());
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        int animatedValue;
                        int bottomHeight;
                        int topHeight;

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            animatedValue = (int) animation.getAnimatedValue();
                            // Each frame clamps the animated top, gives the rest of the height
                            // minus the track to the bottom holder, and sends canMeasure to all
                            // targets.
                            topHeight = clamp(animatedValue);
                            bottomHeight = clamp(root_height - topHeight - track_height);
                            fixHeights(topHeight, bottomHeight + 1);
                            MessageModel messageModel = new MessageModel();
                            messageModel.setTrigger_event("canMeasure");
                            messageModel.setMessage("true");
                            sendToTargets(messageModel);
                        }
                    });
                }

                // With the detector cleared, the cancel replayed below skips this branch and lands
                // in the branch that ends the drag.
                gestureDetector = null;

                // A tap during a running animation cancels it and restarts from the track's
                // current position.
                if (valueAnimator.isRunning()) {
                    valueAnimator.cancel();
                }
                valueAnimator.setIntValues(initialValue, center);
                valueAnimator.start();
            }

            // feed the tap back as a cancel so the drag state is reset
            me.setAction(MotionEvent.ACTION_CANCEL);
            onTouch(v, me);
        } else if (me.getAction() == MotionEvent.ACTION_DOWN && !moving) {
            moving = true;
            // remember where the finger grabbed the track
            y = (int) Math.max(0, Math.min(me.getY(), root_height));
            // Example: with the track at 440 and height 40, a finger down at 450 gives offset 450
            // - 460 = -10.
            offset = y - ((int) track.getTranslationY() + track_height / 2);
        } else if (me.getAction() == MotionEvent.ACTION_MOVE && moving) {
            // move the TRACK with the finger (y)
            y = (int) Math.max(0, Math.min(me.getY(), root_height));
            // Continuing that example, moving to y 600 gives top clamp(600 - 20 + 10) = 590 and
            // bottom clamp(920 - 590 - 40) = 290, keeping the finger 10 px above the track centre.
            int top = clamp(y - track_height / 2 - offset);
            int bottom = clamp(root_height - top - track_height);
            fixHeights(top, bottom + 1);
        } else if (moving) {
            moving = false;
            offset = y = 0;

            if (me.getAction() == MotionEvent.ACTION_UP) {
                MessageModel messageModel = new MessageModel();
                messageModel.setTrigger_event("updateRegion");
                sendToTargets(messageModel);
            }
            // A fresh detector replaces the one cleared after a tap on the track.
            gestureDetector = new GestureDetector(getContext(), new SingleTapGesture());
        }

        // Returning true keeps the frame receiving the rest of the drag; once the drag has ended
        // it returns false.
        return moving;
    }

    // tells the children's components that follow the shared data (a map) that the regions changed
    private void sendToTargets(MessageModel messageModel) {
        // Each target is offered to both children's dispatchers, so a target in either half gets
        // the message; a child without a dispatcher yet is skipped.
        for (String target : this.targets) {
            if (backgroundFragment != null && backgroundFragment.getDispatcher() != null)
                backgroundFragment.getDispatcher().dispatchMessageToAllTargeting(target, messageModel);
            if (foregroundFragment != null && foregroundFragment.getDispatcher() != null)
                foregroundFragment.getDispatcher().dispatchMessageToAllTargeting(target, messageModel);
        }
    }

    // keeps the track inside the view
    private int clamp(int h) {
        // With root_height 920 and track_height 40, results stay within 0..880: 900 becomes 880
        // and -5 becomes 0.
        if (h > root_height - track_height) {
            return root_height - track_height;
        }
        return h >= 0 ? h : 0;
    }

    /**
     * Heights come from the holders' layout params while the track and the foreground holder move
     * by translation, so all four are set together to keep the halves lined up with the track.
     */
    private void fixHeights(int top, int bottom) {
        FrameLayout.LayoutParams noviParams = (FrameLayout.LayoutParams) backgroundContainer.getLayoutParams();
        noviParams.height = top;
        backgroundContainer.setLayoutParams(noviParams);

        noviParams = (FrameLayout.LayoutParams) foregroundContainer.getLayoutParams();
        noviParams.height = bottom;
        foregroundContainer.setLayoutParams(noviParams);

        track.setTranslationY(top);
        foregroundContainer.setTranslationY(top + track_height);
    }

    /**
     * With root_height 920, track_height 40 and density 1, the snap distance is 4. A top up to 4
     * gives CENTER, 436 to 444 gives BOTTOM, and 876 or more gives CENTER. Otherwise, up to 210
     * gives TOP, above 670 gives BOTTOM, and the band between gives CENTER. The checks for the
     * exact resting positions come first, so a track already resting there moves on.
     */
    private ClampDestination getClampDestination(float top) {
        float snapDistance = 4 * getContext().getResources().getDisplayMetrics().density;
        if (top <= snapDistance) {
            return ClampDestination.CENTER;
        } else if (top >= root_height * .5f - track_height * .5f - snapDistance && top <= root_height * .5f - track_height * .5f + snapDistance) {
            return ClampDestination.BOTTOM;
        } else if (top >= root_height - track_height - snapDistance) {
            return ClampDestination.CENTER;
        } else if (top <= root_height * .25f - track_height * .5f) {
            return ClampDestination.TOP;
        } else if (top > root_height * .75f - track_height * .5f) {
            return ClampDestination.BOTTOM;
        } else if (top > root_height * .25f - track_height * .5f && top <= root_height * .75f - track_height * .5f) {
            return ClampDestination.CENTER;
        }
        return ClampDestination.NONE;
    }

    @Override
    public Object onMessageReceived(String trigger, String id, Object data) {
        MessageModel message = new MessageModel();
        // A payload that is not a MessageModel is replaced by an empty one, so only MessageModel
        // payloads carry a trigger to match.
        if (data instanceof MessageModel) {
            message = (MessageModel) data;
        }
        switch (message.getTrigger_event()) {
            // updateRegion is matched exactly and ignored; any other trigger reaches the
            // dataChanged check, which ignores letter case.
            case "updateRegion":
                break;
            default:
                if (message.getTrigger_event().equalsIgnoreCase("dataChanged")) {
                    JSONObject msg = (JSONObject) message.getMessage();
                    boolean propagate = Boolean.valueOf(message.getExtra_info().toString());

                    // The original data object is forwarded unchanged to every target in both
                    // children.
                    for (String target : this.targets) {
                        if (backgroundFragment != null && backgroundFragment.getDispatcher() != null){
                            backgroundFragment.getDispatcher().dispatchMessageToAllTargeting(target, data);
                        }
                        if (foregroundFragment != null && foregroundFragment.getDispatcher() != null){
                            foregroundFragment.getDispatcher().dispatchMessageToAllTargeting(target, data);
                        }
                    }
                }
        }
        return null;
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    /**
     * Only single-tap-up is reported as handled, so GestureDetector.onTouchEvent returns true on
     * the UP of a tap, and onTouch treats that event as a tap instead of the end of a drag.
     */
    private class SingleTapGesture extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    }

    /**
     * Example: the components entry {"name": "list_view", "target_uid": "parent.map1"} adds
     * "map1". The name check ignores case, and an entry without target_uid adds an empty string
     * because optString returns "" for a missing key.
     */
    private ArrayList<String> getTargetsForController(JSONObject target) {
        ArrayList<String> targets = new ArrayList<>();
        JSONArray arr = target.optJSONArray("components");
        if (arr!=null){
            for (int i =0; i< arr.length(); i++){
                JSONObject comp = arr.optJSONObject(i);
                if (comp!=null && comp.optString("name")!=null && comp.optString("name").equalsIgnoreCase("list_view")){
                    if (comp.optString("target_uid")!=null){
                        String target_uid = comp.optString("target_uid").replace("parent.", "");
                        targets.add(target_uid);
                    }
                }
            }
        }
        return targets;
    }

    /**
     * NONE makes a tap leave the track where it is.
     */
    enum ClampDestination {
        NONE, TOP, CENTER, BOTTOM
    }
}
