/*
 * Builds a screen as a Fragment from a JSON configuration and hosts the components it describes as
 * child fragments. In onCreateView, ComponentMapper walks the configuration and collects each
 * entry whose name the Component factory resolves. The view is then built as sticky top and bottom
 * strips around either a fixed wrapper or a scroll view, and a vertical column sits inside that
 * wrapper. On the first pre-draw, onViewCreated measures the column, turns layout weights into
 * pixels, creates every collected component in one child-fragment transaction and links junctions
 * among them. onComponentsReady later marks the container loaded, and containers can nest through
 * parent and childs, with state changes bubbling up to the root. newInstance wires the dispatcher
 * and junction processor, and setConfiguration must be called before the view is created.
 */
package com.zentetix.miacore.components.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.ComponentMapper;
import com.zentetix.miacore.components.MIAContainerEvents;
import com.zentetix.miacore.components.MIAContainerResumeComponent;
import com.zentetix.miacore.components.MIADispatcher;
import com.zentetix.miacore.components.MIANoDataViewComponent;
import com.zentetix.miacore.components.MIAPagerIndicatorComponent;
import com.zentetix.miacore.components.MIASeparatorView;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.components.MIAToolbarComponent;
import com.zentetix.miacore.components.MIAUIControlComponent;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.listeners.ComponentsVisibilityListener;
import com.zentetix.miacore.components.listeners.ControllerListener;
import com.zentetix.miacore.components.navbar.MIANavbarStyler;
import com.zentetix.miacore.components.recycler.wrapped.MIAWrappedRecyclerViewComponent;
import com.zentetix.miacore.core.ComponentContainer;
import com.zentetix.miacore.core.NavigationHelper;
import com.zentetix.miacore.input.MIAInputManager;
import com.zentetix.miacore.junctions.MIAJunctionProcessor;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Component;
import com.zentetix.miacore.utils.ActivityUtils;
import com.zentetix.miacore.utils.ComponentUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class MIABaseContainer extends Fragment implements ControllerListener, ComponentsVisibilityListener {

    /**
     * JSON screen description. When it is null, onCreateView returns an empty RelativeLayout and
     * linearContainer stays null, so onViewCreated builds nothing.
     */
    private JSONObject configuration;
    /**
     * Read from the configuration's "junctions" array on each onCreateView and handed to
     * linkJunctions once all components exist.
     */
    private JSONArray  junctions;
    /**
     * Key under which a parent stores this container in its childs map, and the id passed to the
     * ActivityUtils resume/pause trackers. It defaults to "" rather than null so that
     * onChildStateChanged runs.
     */
    private String     instanceId    = "";
    /**
     * Stays false until onComponentsReady. Until then onResume starts input but skips updateUI and
     * setLastCCResumed.
     */
    private boolean    loaded        = false;
    private boolean    enabled       = true;
    /**
     * Vertical column that holds non-sticky components. Its pre-draw triggers component creation,
     * and its measured size becomes width and height.
     */
    private LinearLayout linearContainer;
    /**
     * Created only when layout_params.fixed_content is not 1. onComponentsReady uses its null
     * check to tell the two layouts apart.
     */
    private ScrollView   scrollingContainer;
    /**
     * Set only when the host activity implements ComponentContainer. Otherwise it stays null, and
     * updateUI and onLeftClick are skipped.
     */
    private FragmentActivity
                         fragmentActivity;
    private LinearLayout stickedTopContainer;
    private LinearLayout stickedBottomContainer;
    /**
     * RelativeLayout that hosts linearContainer, plus any no-data or toolbar components laid over
     * it. It lies between the strips in fixed mode and inside the scroll view otherwise.
     */
    private RelativeLayout
                         wrapperContainer;
    private MIADispatcher
                         dispatcher;
    /**
     * Components that fetchComponent created without error, in the order of found. It is replaced
     * with a new list on every onCreateView.
     */
    private ArrayList<MIABaseComponent>
                         components;
    /**
     * Entries collected by the mapper callback in callback order, with the default "container"
     * entry appended when none was found.
     */
    private ArrayList<ComponentSingleton>
                         found;
    private MIAJunctionProcessor
                         junctionProcessor;
    /**
     * weight is the sum of the weights of visible components. height and width are the column's
     * size measured at the first pre-draw and are not re-measured later.
     */
    private float        weight, height, width;
    /**
     * Pixels per weight unit, computed as (height - summed vertical margins) / weight. It is 0
     * before the first pre-draw and whenever no visible component has weight.
     */
    private float        weightDelta;
    /**
     * Null for a root container. isChildController and onChildStateChanged branch on it.
     */
    private MIABaseContainer
                         parent;
    /**
     * Child containers keyed by instance id. Only newInstance creates the map.
     */
    private Map<String, MIABaseContainer>
                         childs;
    private MIAContainerEvents
                         parentContainerEvents;
    private MIAContainerResumeComponent
                         containerResume;
    private MIAInputManager miaInputManager;
    private ContextManager  contextManager;

    /**
     * Stores the value only while the field is still null, so the first non-null value set wins
     * and later calls are ignored.
     */
    public void setParentContainerEvents(MIAContainerEvents containerEvents) {
        if (this.parentContainerEvents == null)
            this.parentContainerEvents = containerEvents;
    }

    public MIAContainerEvents getParentContainerEvents() {
        return this.parentContainerEvents;
    }

    public void setContainerResume(MIAContainerResumeComponent containerResume) {
        this.containerResume = containerResume;
    }

    public MIAContainerResumeComponent getContainerResume() {
        return this.containerResume;
    }

    /**
     * Also calls onChildStateChanged, so the root's navbar styler refreshes its right buttons.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        this.onChildStateChanged();
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Wires a root container: the parent is null, childs is empty so addChild works, and arguments
     * is an empty Bundle. This container is passed as both dispatcher constructor arguments, and a
     * fresh junction processor is set.
     */
    public static MIABaseContainer newInstance() {
        Bundle arguments = new Bundle();

        MIABaseContainer miaBaseContainer = new MIABaseContainer();
        miaBaseContainer.setParent(null);
        miaBaseContainer.setChilds(new HashMap<String, MIABaseContainer>());
        miaBaseContainer.setArguments(arguments);

        MIADispatcher dispatcher = new MIADispatcher(miaBaseContainer, miaBaseContainer);
        miaBaseContainer.setDispatcher(dispatcher);

        MIAJunctionProcessor junctionProcessor = new MIAJunctionProcessor();
        miaBaseContainer.setJunctionProcessor(junctionProcessor);

        return miaBaseContainer;
    }

    public ContextManager getContextManager() {
        return this.contextManager;
    }

    public void setContextManager(ContextManager contextManager) {
        this.contextManager = contextManager;
    }

    public View getWrapper() {
        return this.wrapperContainer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Reset on every view creation, so a recreated view starts unloaded and does not keep
        // components from an earlier view.
        this.loaded = false;
        this.components = new ArrayList<>();
        this.junctions = this.configuration != null ? this.configuration.optJSONArray("junctions") : null;

        // Created per view. onResume starts it and onPause stops it.
        miaInputManager = new MIAInputManager(this.getActivity());

        // Without a preset context manager, ContextManager.load(this) is used. With one, the
        // entries of the manager read from the activity intent are added to it.
        if (this.contextManager == null) {
            ContextManager.load(this);
        } else {
            Intent intent = this.getActivity().getIntent();
            ContextManager contextManagerFromIntent = ContextManager.getFromIntent(intent);
            this.contextManager.addAll(contextManagerFromIntent.get());
        }

        if (this.getActivity() instanceof ComponentContainer) {
            this.fragmentActivity = this.getActivity();
        }

        // The flag and list are reset before mapping. Names the factory cannot resolve throw into
        // the catch, so they are logged and skipped. A "container" name, in any case, marks that a
        // resume component is present.
        this.found = new ArrayList<>();
        this.containerResumeComponentFound = false;
        ComponentMapper.getInstance().mapComponentWrapper(this.configuration, new ComponentMapper.MapperCallbacks() {
            @Override
            public void onComponentFound(JSONObject component, int depth, String uId) {
                try {
                    if (Factory.of(Component.class).getComponentClass(component.optString("name")) == null)
                        throw new Exception();

                    found.add(new ComponentSingleton(component, depth, uId));

                    if ("container".equalsIgnoreCase(component.optString("name")))
                        containerResumeComponentFound = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // When the configuration declares no "container", a default entry with name and uid
        // "container" is appended last, so creation of one is still attempted.
        if (!this.containerResumeComponentFound)
            this.found.add(
                this.getContainerResumeDefaultComponent()
            );

        // Given LinearLayout params because getParamsForThisFragment casts the view's params to
        // LinearLayout.LayoutParams.
        RelativeLayout componentContainer = new RelativeLayout(this.getContext());
        componentContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // With no configuration only the bare root is returned. linearContainer stays null and
        // onViewCreated stops early.
        if (this.configuration == null) {
            componentContainer.setLayoutParams(this.getParamsForThisFragment(componentContainer));
            return componentContainer;
        }

        // The strips carry fixed ids because the middle area is positioned with BELOW and ABOVE
        // rules against them. Clipping is off so children may draw beyond their bounds.
        this.stickedBottomContainer = new LinearLayout(this.getContext());
        this.stickedBottomContainer.setTag("stickedBottomContainer");
        this.stickedBottomContainer.setId(R.id.sticked_bottom_container);
        this.stickedBottomContainer.setClipChildren(false);
        this.stickedBottomContainer.setClipToPadding(false);
        RelativeLayout.LayoutParams layoutParamsStickedBottom = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsStickedBottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        this.stickedBottomContainer.setLayoutParams(layoutParamsStickedBottom);
        this.stickedBottomContainer.setOrientation(LinearLayout.VERTICAL);
        componentContainer.addView(this.stickedBottomContainer);

        this.stickedTopContainer = new LinearLayout(this.getContext());
        this.stickedTopContainer.setTag("stickedTopContainer");
        this.stickedTopContainer.setId(R.id.sticked_top_container);
        this.stickedTopContainer.setClipChildren(false);
        this.stickedTopContainer.setClipToPadding(false);
        RelativeLayout.LayoutParams layoutParamsStickedTop = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsStickedTop.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
        this.stickedTopContainer.setLayoutParams(layoutParamsStickedTop);
        this.stickedTopContainer.setOrientation(LinearLayout.VERTICAL);
        componentContainer.addView(this.stickedTopContainer);

        // fixed_content defaults to "0" and is parsed as a float, so "1" or "1.0" selects the
        // non-scrolling wrapper.
        if (this.configuration != null
         && this.configuration.optJSONObject("layout_params") != null
         && Float.parseFloat(this.configuration.optJSONObject("layout_params").optString("fixed_content", "0")) == 1f)
        {
            this.wrapperContainer = new RelativeLayout(this.getContext());
            this.wrapperContainer.setTag("wrapperContainer");
            RelativeLayout.LayoutParams layoutParamsWrapperContainer = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParamsWrapperContainer.addRule(RelativeLayout.BELOW, R.id.sticked_top_container);
            layoutParamsWrapperContainer.addRule(RelativeLayout.ABOVE, R.id.sticked_bottom_container);
            this.wrapperContainer.setLayoutParams(layoutParamsWrapperContainer);
            componentContainer.addView(this.wrapperContainer);
        } else {
            // Its height of 0 is overridden by the BELOW and ABOVE rules, which stretch it between
            // the strips. fillViewport lets a short wrapper still fill the visible area.
            this.scrollingContainer = new ScrollView(this.getContext());
            this.scrollingContainer.setTag("scrollingContainer");
            RelativeLayout.LayoutParams layoutParamsScrollContainer = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
            layoutParamsScrollContainer.addRule(RelativeLayout.BELOW, R.id.sticked_top_container);
            layoutParamsScrollContainer.addRule(RelativeLayout.ABOVE, R.id.sticked_bottom_container);
            this.scrollingContainer.setLayoutParams(layoutParamsScrollContainer);
            this.scrollingContainer.setFillViewport(true);
            componentContainer.addView(this.scrollingContainer);

            // Given FrameLayout params because ScrollView is a FrameLayout. onComponentsReady
            // casts to this type when resizing it.
            this.wrapperContainer = new RelativeLayout(this.getContext());
            this.wrapperContainer.setTag("wrapperContainer");
            FrameLayout.LayoutParams layoutParamsWrapperContainer;
            layoutParamsWrapperContainer = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            this.wrapperContainer.setLayoutParams(layoutParamsWrapperContainer);
            this.scrollingContainer.addView(this.wrapperContainer);
        }

        this.linearContainer = new LinearLayout(this.getContext());
        this.linearContainer.setTag("linearContainer");
        this.linearContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.linearContainer.setOrientation(LinearLayout.VERTICAL);
        this.wrapperContainer.addView(this.linearContainer);

        // Only style items whose id is "container", in any case, style the root view, using the
        // "#" object of their rules. For example, {"id":"container","rules":{"#":{...}}}. Items
        // with other ids are matched per component in fetchComponent.
        if (this.configuration.optJSONArray("styles") != null) {
            JSONArray groups = this.configuration.optJSONArray("styles");

            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.optJSONObject(i);

                if(group != null) {
                    JSONArray items = group.optJSONArray("items");

                    if (items != null) {
                        for (int j = 0; j < items.length(); j++) {
                            JSONObject child = items.optJSONObject(j);

                            if (child != null) {
                                String hash  = child.optString("id");
                                JSONObject rules = child.optJSONObject("rules");

                                if (hash != null && rules != null) {
                                    if (hash.equalsIgnoreCase("container"))
                                        MIAStyler.bindStyle(getContext(), componentContainer, rules.optJSONObject("#"));
                                }
                            }
                        }
                    }
                }
            }
        }

        // Applies the configuration's margins and match_parent sizes to the root view.
        componentContainer.setLayoutParams(this.getParamsForThisFragment(componentContainer));

        // A root container removes any existing pager tabs view from the activity's paged_layout.
        // Pager indicator components are added to that layout later in fetchComponent.
        if (!this.isChildController()) {
            LinearLayout pagedLayout = this.getActivity().findViewById(R.id.paged_layout);

            if (pagedLayout != null) {
                View mia_pager_component_tabs = pagedLayout.findViewById(R.id.mia_pager_component_tabs);
                pagedLayout.removeView(mia_pager_component_tabs);
            }
        }

        return componentContainer;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null column means there was no configuration, so there is nothing to build.
        if (this.linearContainer == null)
            return;

        // Deferred to the first pre-draw so the column has a real measured size. The listener
        // removes itself first so the work runs once per view.
        ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                MIABaseContainer.this.linearContainer.getViewTreeObserver().removeOnPreDrawListener(this);

                MIABaseContainer.this.width = MIABaseContainer.this.linearContainer.getWidth();
                MIABaseContainer.this.height = MIABaseContainer.this.linearContainer.getHeight();

                // Top and bottom margins of every found entry are summed regardless of visibility,
                // while only visible entries add weight. Example: height 1000, margins 40, visible
                // weights 1 and 3 gives weightDelta = (1000 - 40) / 4 = 240, so the weight-3
                // component gets 720 px.
                float extends_ = 0;
                MIABaseContainer.this.weight = 0;

                for (ComponentSingleton uI : MIABaseContainer.this.found) {
                    if (uI == null) continue;
                    extends_  += ComponentUtils.getMarginTop   (MIABaseContainer.this.getContext(), uI.getComponent());
                    extends_  += ComponentUtils.getMarginBottom(MIABaseContainer.this.getContext(), uI.getComponent());
                    float weight_ = ComponentUtils.getVisibility(uI.getComponent()) == View.VISIBLE ?
                                    ComponentUtils.getWeight(uI.getComponent()) : 0;
                    MIABaseContainer.this.weight += weight_;
                }

                // A zero weight total leaves weightDelta at 0 instead of dividing by zero.
                if (MIABaseContainer.this.weight <= 0)
                    MIABaseContainer.this.weightDelta = 0;
                else
                    MIABaseContainer.this.weightDelta = (MIABaseContainer.this.height - extends_) / MIABaseContainer.this.weight;

                MIANavbarStyler miaLifeCycleComponentLIFE_CYCLE = new MIANavbarStyler();
                miaLifeCycleComponentLIFE_CYCLE.setContext(MIABaseContainer.this.getContext());
                miaLifeCycleComponentLIFE_CYCLE.setMiaBaseContainer(MIABaseContainer.this);

                FragmentManager  manager     = MIABaseContainer.this.getChildFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();

                // Only a root styles the activity's navbar by default; an embedded container's
                // would clear the title its root set.
                if (!MIABaseContainer.this.isChildController())
                    transaction.add(miaLifeCycleComponentLIFE_CYCLE, "MIANavbarStyler");

                // Each entry is created in found order. Views go into the layout at once, while
                // fragments are queued on this one transaction.
                for(ComponentSingleton next : MIABaseContainer.this.found) {
                    MIABaseContainer.this.fetchComponent(transaction, next);
                }

                // A plain commit throws once the fragment state has been saved, so
                // commitAllowingStateLoss is used then. If a commit fails, the traces are printed
                // and the components list still holds every instance created.
                try {
                    if (manager.isStateSaved())
                        transaction.commitAllowingStateLoss();
                    else
                        transaction.commit();
                }
                catch (Throwable t) {
                    try {
                        transaction.commitAllowingStateLoss();
                    } catch (Throwable z) {
                        t.printStackTrace();
                        z.printStackTrace();
                    }
                }
                // Runs after the commit call, over only the components that were recorded.
                for (MIABaseComponent  component : MIABaseContainer.this.components) {
                    component.onFetchChildComponents();
                }

                // Only recorded components take part. An entry dropped by fetchComponent is absent
                // here.
                MIABaseContainer.this.junctionProcessor.linkJunctions(MIABaseContainer.this.junctions, MIABaseContainer.this.components);

                // Returning true lets the current frame draw.
                return true;
            }
        };

        this.linearContainer.getViewTreeObserver().addOnPreDrawListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.onChannel(Channel.DEBUG, "# container-on-resume : " + this.instanceId);
        // Input is started even before loading finishes. The host UI refresh and resume tracking
        // wait for loaded.
        this.miaInputManager.start();
        if (!this.loaded)
            return;

        if (this.fragmentActivity instanceof ComponentContainer) {
            ((ComponentContainer) this.fragmentActivity).updateUI();
        }

        ActivityUtils.setLastCCResumed(this.instanceId);
    }

    @Override
    public void onPause() {
        // Read before super.onPause from the activity intent's "isClosed" extra, default false,
        // and passed to the pause tracker.
        boolean isClosed = this.getActivity().getIntent().getBooleanExtra("isClosed", false);

        super.onPause();
        Logger.onChannel(Channel.DEBUG, "# container-on-paused : " + this.instanceId);

        this.miaInputManager.stop();

        ActivityUtils.setLastCCPaused(this.instanceId, isClosed);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // The host UI is refreshed on both hiding and showing when the host is a
        // ComponentContainer.
        super.onHiddenChanged(hidden);
        if (this.fragmentActivity instanceof ComponentContainer) {
            ((ComponentContainer) this.fragmentActivity).updateUI();
        }
    }

    @Override
    public void onComponentsReady() {
        for (MIABaseComponent c: this.components) {
            c.onComponentsReady();
        }

        if (this.isChildController()) {
            this.parent.onChildComponentsReady(this);
        }

        this.loaded = true;

        // Scrolls back to the top. When the wrapper holds at most one child, only the column, its
        // height is reset to MATCH_PARENT.
        if (this.scrollingContainer != null) {
            this.scrollingContainer.scrollTo(0, 0);
            if (this.wrapperContainer.getChildCount() <= 1) {
                FrameLayout.LayoutParams layoutParamsWrapperContainer = (FrameLayout.LayoutParams) this.wrapperContainer.getLayoutParams();
                layoutParamsWrapperContainer.height = FrameLayout.LayoutParams.MATCH_PARENT;
                this.wrapperContainer.setLayoutParams(layoutParamsWrapperContainer);
            }
        }
        // Re-running setEnabled(true) triggers onChildStateChanged so the navbar buttons refresh.
        // A disabled container skips this.
        if (this.enabled)
            this.setEnabled(true);

    }

    @Override
    public void onChildComponentsReady(MIABaseContainer container) {
        Logger.onChannel(
         Channel.DEBUG,
         "# components of child controller " + container.getInstanceId() + " are all ready."
        );
    }

    @Override
    public boolean isChildController() {
        return this.parent != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (MIABaseComponent component : this.components) {
            component.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onComponentVisibilityChanged(MIABaseComponent updater) {
        this.weight = 0;
        float extends_l = 0;
        for (MIABaseComponent component : this.components) {
            if (component == null) continue;
            if (component.getRootView() == null) continue;
            if (!component.hasUI()) continue;
            if (component.getRootView().getVisibility() != View.VISIBLE) continue;
            extends_l += ComponentUtils.getMarginTop(this.getContext(), component.getComponent());
            extends_l += ComponentUtils.getMarginBottom(this.getContext(), component.getComponent());
            float weight_ = component.getRootView().getVisibility() == View.VISIBLE ?
                    ComponentUtils.getWeight(component.getComponent()) : 0;
            this.weight += weight_;
        }
        if (this.weight <= 0)
            this.weightDelta = 0;
        else
            this.weightDelta = (this.height - extends_l) / this.weight;

        // Only a visible updater with UI gets a pre-draw listener.
        if (updater != null) {
            if (updater.getRootView() != null) {
                if (updater.hasUI()) {
                    if (updater.getRootView().getVisibility() == View.VISIBLE) {
                        updater.addPreDrawListener();
                    }
                }
            }
        }

        // Every visible UI component is resized from its configured width. Its height becomes
        // weight times weightDelta if it has weight, otherwise its configured height.
        for (MIABaseComponent component : this.components) {
            if (component == null) continue;
            if (component.getRootView() == null) continue;
            if (!component.hasUI()) continue;
            if (component.getRootView().getVisibility() != View.VISIBLE) continue;
            float width   = ComponentUtils.getWidth(this.getContext(), component.getComponent());
            float height  = ComponentUtils.getHeight(this.getContext(), component.getComponent());
            float weight_ = ComponentUtils.getWeight(component.getComponent());
            ViewGroup.LayoutParams params = component.getRootView().getLayoutParams();
            params.width    = (int) width;
            params.height   = weight_ > 0 ? (int) (weight_ * this.weightDelta) : (int) height;
            component.getRootView().setLayoutParams(params);
        }
    }

    /**
     * Set by the mapper callback in onCreateView and checked right after to decide whether the
     * default entry is needed.
     */
    boolean containerResumeComponentFound;

    /**
     * One collected component: its JSON, the depth reported by the mapper and its uid. Depth is
     * used only in toString.
     */
    class ComponentSingleton {
        private JSONObject component;
        private String     uid;
        private int        depth;

        ComponentSingleton(JSONObject component, int depth, String uid) {
            this.component = component;
            this.depth     = depth;
            this.uid       = uid;
        }

        public JSONObject getComponent() {
            return component;
        }
        private int getDepth() {
            return depth;
        }
        public  String getUid()
        {
            return this.uid;
        }

        @Override
        public String toString() {
            String returnable = "Name:    " + this.getComponent().optString("name")
                              +"    Depth:" + this.getDepth()
                              +"    uId:"   + this.getUid()
                              +"    targetUid:";


            // Shows target_uid when the key is present, otherwise android_target_uid, which is
            // empty when neither exists.
            returnable += (this.getComponent().has("target_uid")) ?
                            this.getComponent().optString("target_uid") :
                            this.getComponent().optString("android_target_uid");

            return returnable;
        }
    }

    /**
     * Creates one component from its entry. It resolves its style rules, configures it through the
     * factory instance and, for UI components, builds a wrapper view sized from the configuration
     * and weightDelta. It then places that view and queues the fragment on the shared transaction,
     * recording the component only on success.
     */
    private void fetchComponent(FragmentTransaction transaction, ComponentSingleton next) {
        JSONObject styling = null;

        // Style rules come from an item whose id equals the uid, in any case, or ends with "." +
        // uid, so uid "btn" matches "screen.btn" but not "xbtn". break leaves only the inner loop,
        // so a match in a later group replaces an earlier one. No styles array gives empty rules,
        // and no match leaves styling null.
        try {
            JSONArray groups = this.configuration.optJSONArray("styles");

            if (groups == null) throw new Exception();
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.optJSONObject(i);
                JSONArray items = group.optJSONArray("items");

                if (items != null) {
                    for (int j = 0; j < items.length(); j++) {
                        String hash = items.optJSONObject(j).optString("id");
                        String uid = next.getUid();

                        if (hash == null || uid == null)
                            continue;

                        if (hash.equalsIgnoreCase(uid) || hash.endsWith("." + uid)) {
                            styling = items.optJSONObject(j).optJSONObject("rules");
                            break;
                        }
                    }
                }
            }
        } catch (Exception ignore) {
            styling = new JSONObject();
            // Default
        }

        try {
            // Writes the uid into the entry's JSON before the component receives it. This changes
            // the object held in found.
            next.getComponent().put("uid", next.getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {

            // A form component asks the host activity to resize when the keyboard appears.
            if (next.getComponent().optString("name").equalsIgnoreCase("form_component") && this.getActivity() instanceof ComponentContainer) {
                ((ComponentContainer)this.getActivity()).setResizeableOnKeyboardEnter(true);
            }

            MIABaseComponent baseComponent = Factory.of(Component.class).getComponent(next.getComponent().optString("name"));
                                      baseComponent.setContext(this.getContext());
                                      baseComponent.setComponent(next.getComponent());
                                      baseComponent.setRules(styling);
                                      baseComponent.setDispatcher(this.dispatcher);
                                      baseComponent.setMiaBaseContainer(this);

            baseComponent.makeDispatchable();
            baseComponent.makeJunctionable(baseComponent);
            baseComponent.makeJunctionableAtRuntime(baseComponent);


            // The component's own uid is used as both the fragment tag and, in integer form, the
            // wrapper view id.
            String uId = baseComponent.onUidRequested();
            if (baseComponent.hasUI()) {
                float width     = ComponentUtils.getWidth(this.getContext(), next.getComponent());
                float height    = ComponentUtils.getHeight(this.getContext(), next.getComponent());
                float weight    = ComponentUtils.getWeight(next.getComponent());
                float marginLeft   = ComponentUtils.getMarginLeft   (this.getContext(), next.getComponent());
                float marginTop    = ComponentUtils.getMarginTop    (this.getContext(), next.getComponent());
                float marginRight  = ComponentUtils.getMarginRight  (this.getContext(), next.getComponent());
                float marginBottom = ComponentUtils.getMarginBottom (this.getContext(), next.getComponent());
                int   visibility   = ComponentUtils.getVisibility(next.getComponent());

                int   align     = ComponentUtils.getAlign(next.getComponent());

                int idAs = this.getUidIntegerForm(uId);
                String placement = ComponentUtils.getPlacement(next.getComponent());

                // A wrapped recycler is always wrap-content and never weight-sized.
                if (baseComponent instanceof MIAWrappedRecyclerViewComponent) {
                    height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    weight = 0f;
                }

                LinearLayout wrapper = new LinearLayout(this.getContext());
                             wrapper.setClipToPadding(false);
                             wrapper.setClipChildren(false);
                baseComponent.setRootView(wrapper);
                baseComponent.getRootView().setVisibility(visibility);
                wrapper.setId(idAs);
                // Height rule: visible with weight gives weight * weightDelta (weight 2 with delta
                // 240 gives 480 px). Visible without weight gives the configured height. Hidden
                // gives 0.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)width, weight > 0 && visibility == View.VISIBLE ? ((int)(weight * this.weightDelta)) : visibility == View.VISIBLE ? (int)height : 0);
                                          params.leftMargin = (int)marginLeft;
                                          params.topMargin = (int)marginTop;
                                          params.rightMargin = (int)marginRight;
                                          params.bottomMargin = (int)marginBottom;

                                          params.gravity = align;
                // A separator with a negative layout height gets one density-scaled pixel row
                // instead (2 px at density 2.0).
                if (baseComponent instanceof MIASeparatorView && params.height < 0) {
                    params.height = (int)this.getResources().getDisplayMetrics().density;
                    params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                }

                if (baseComponent instanceof MIAUIControlComponent) {
                    params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                    wrapper.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                }

                wrapper.setLayoutParams(params);

                // Placement precedence: args.banner_sticks "top" or "bottom" first, then placement
                // "sticky_top" or "sticky_bottom". After that, pager indicators go to the
                // activity's paged_layout and search-view UI controls to the top strip. No-data
                // and toolbar views are laid over the wrapper, with the toolbar aligned to its
                // bottom, and everything else goes into the column.
                if (next.getComponent().has("args") && next.getComponent().optJSONObject("args").has("banner_sticks") && next.getComponent().optJSONObject("args").optString("banner_sticks").equalsIgnoreCase("top")) {
                    this.stickedTopContainer.addView(wrapper);
                } else if (next.getComponent().has("args") && next.getComponent().optJSONObject("args").has("banner_sticks") && next.getComponent().optJSONObject("args").optString("banner_sticks").equalsIgnoreCase("bottom")) {
                    this.stickedBottomContainer.addView(wrapper);
                } else if (placement.equalsIgnoreCase("sticky_top")) {
                    this.stickedTopContainer.addView(wrapper);
                } else if (placement.equalsIgnoreCase("sticky_bottom")) {
                    this.stickedBottomContainer.addView(wrapper);
                } else {
                    if (baseComponent instanceof MIAPagerIndicatorComponent) {
                        // The pager indicator is full width and wrap content, and lives in the
                        // activity's paged_layout rather than in this fragment's view.
                        wrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        LinearLayout pagedLayout = this.getActivity().findViewById(R.id.paged_layout);
                        pagedLayout.addView(wrapper);
                    } else {
                        if (baseComponent instanceof MIAUIControlComponent) {
                            if (baseComponent.getComponent().optJSONObject("args").optString("ui_view_identifier").equalsIgnoreCase("mia.ui.search_view")) {
                                stickedTopContainer.addView(wrapper);
                            } else if (baseComponent.getComponent().optJSONObject("args").optString("ui_view_identifier").equalsIgnoreCase("mia.ui.search_view_tmpl1")) {
                                stickedTopContainer.addView(wrapper);
                            } else {
                                linearContainer.addView(wrapper);
                            }
                        } else if (baseComponent instanceof MIANoDataViewComponent || baseComponent instanceof MIAToolbarComponent) {
                            RelativeLayout.LayoutParams componentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            if (baseComponent instanceof MIAToolbarComponent) {
                                componentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            }
                            wrapper.setLayoutParams(componentLayoutParams);
                            wrapperContainer.addView(wrapper);
                        } else {
                            this.linearContainer.addView(wrapper);
                        }
                    }
                }

                // replace puts the component's view into the wrapper through the wrapper's id.
                transaction.replace(wrapper.getId(), baseComponent, uId);
            } else {

                // A component without UI is added headless. Any fragment already holding its tag
                // is removed first, so the tag maps to one fragment.
                MIABaseComponent caught = (MIABaseComponent) this.getChildFragmentManager().findFragmentByTag(uId);
                if (caught != null)
                    transaction.remove(caught);
                transaction.add(baseComponent, uId);

            }

            // A component is recorded only if every step above succeeded. Any exception drops it,
            // and it gets no junctions, callbacks or lookups; once registered, it is unregistered
            // and counted as ready so that the others still get onComponentsReady.
            this.components.add(baseComponent);

        } catch (Exception e) {
            e.printStackTrace();
            if (this.dispatcher.unregisterComponent(next.getUid()))
                this.dispatcher.onComponentReady(next.getUid());
        }
    }


    public JSONObject getConfiguration() {
        return this.configuration;
    }

    public JSONArray getJunctions() {
        return this.junctions;
    }

    public void setConfiguration(JSONObject configuration) {
        this.configuration = configuration;
    }

    public String getInstanceId() {
        return this.instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public MIADispatcher getDispatcher() {
        return this.dispatcher;
    }

    public void setDispatcher(MIADispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setJunctionProcessor(MIAJunctionProcessor junctionProcessor) {
        this.junctionProcessor = junctionProcessor;
    }

    public MIAJunctionProcessor getJunctionProcessor() {
        return this.junctionProcessor;
    }

    /**
     * Returns the live list, which is null before the first onCreateView.
     */
    public ArrayList<MIABaseComponent> getComponents() {
        return this.components;
    }

    public void setParent(MIABaseContainer miaBaseContainer) {
        this.parent = miaBaseContainer;
    }

    public MIABaseContainer getParent() {
        return this.parent;
    }

    public void setChilds(Map<String, MIABaseContainer> childs) {
        this.childs = childs;
    }

    /**
     * A null child or null id is ignored. An existing child with the same id is replaced.
     */
    public void addChild(MIABaseContainer child) {
        if (child == null || child.getInstanceId() == null)
            return;

        this.childs.put(child.getInstanceId(), child);
    }

    /**
     * Checks direct children first, case-insensitively, then searches each child's subtree
     * depth-first. With the same id in two subtrees, the HashMap's iteration order decides which
     * one is returned.
     */
    public MIABaseContainer findChildByInstanceId(String instanceId) {
        if (instanceId == null)
            return null;

        if (this.childs == null)
            return null;

        for (Map.Entry<String, MIABaseContainer> entry : this.childs.entrySet()) {
            if (entry == null || entry.getKey() == null)
                continue;

            if (entry.getKey().equalsIgnoreCase(instanceId))
                return entry.getValue();
        }

        for (Map.Entry<String, MIABaseContainer> entry : this.childs.entrySet()) {
            if (entry == null || entry.getKey() == null)
                continue;

            MIABaseContainer founded = entry.getValue().findChildByInstanceId(instanceId);

            if (founded != null)
                return founded;
        }

        return null;
    }

    /*
     * Turns a uid into a view id: the dots are stripped, a numeric result
     * is multiplied by 10 (10 if it overflows), anything else uses the chars sum.
     */
    private int getUidIntegerForm(String uId) {
        // Example: "1.2.3" becomes "123" and returns 1230. "btn.a" becomes "btna" and returns its
        // chars sum.
        StringBuilder uIdB = new StringBuilder(uId);

        for (int i = uIdB.length() - 1; i >= 0; i--) {
            if (uIdB.charAt(i) == '.')
                uIdB.deleteCharAt(i);
        }

        int returnable;
        String input = uIdB.toString();

        if (StringUtils.isNumeric(input)) {
            try {
                returnable = Integer.parseInt(input);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 10;
            }

            return (returnable * 10);
        } else {
            return Utils.getCharsSum(input);
        }
    }

    /**
     * Edits and returns the view's own LinearLayout params. Margins are taken as plain ints, and
     * width or height changes only for "match_parent", other values leaving the current size.
     */
    private LinearLayout.LayoutParams getParamsForThisFragment(View componentContainer) {
        LinearLayout.LayoutParams returnable = (LinearLayout.LayoutParams) componentContainer.getLayoutParams();

        if (this.configuration != null && this.configuration.has("layout_params")) {

            if (this.configuration.optJSONObject("layout_params").has("margin_left")) {
                returnable.leftMargin = this.configuration.optJSONObject("layout_params").optInt("margin_left");
            }

            if (this.configuration.optJSONObject("layout_params").has("margin_top")) {
                returnable.topMargin = this.configuration.optJSONObject("layout_params").optInt("margin_top");
            }

            if (this.configuration.optJSONObject("layout_params").has("margin_right")) {
                returnable.rightMargin = this.configuration.optJSONObject("layout_params").optInt("margin_right");
            }

            if (this.configuration.optJSONObject("layout_params").has("margin_bottom")) {
                returnable.bottomMargin = this.configuration.optJSONObject("layout_params").optInt("margin_bottom");
            }

            if (this.configuration.optJSONObject("layout_params").has("width")) {
                if (this.configuration.optJSONObject("layout_params").optString("width").equalsIgnoreCase("match_parent")) {
                    returnable.width = LinearLayout.LayoutParams.MATCH_PARENT;
                }
            }

            if (this.configuration.optJSONObject("layout_params").has("height")) {
                if (this.configuration.optJSONObject("layout_params").optString("height").equalsIgnoreCase("match_parent")) {
                    returnable.height = LinearLayout.LayoutParams.MATCH_PARENT;
                }
            }

        }

        return returnable;
    }

    /*
     * Callbacks.
     */
    public void onLeftClick() {
        // Sends the activity's left action from NavigationHelper to the host, only when the host
        // is a ComponentContainer.
        if(this.fragmentActivity instanceof ComponentContainer)
            ((ComponentContainer)this.fragmentActivity).onLeftButtonClickListener(NavigationHelper.getLeftAction(this.getActivity()));
    }

    @SuppressWarnings("unchecked")
    public <T extends MIABaseComponent> T getComponentById(String uid) {
        if (uid == null || uid.length() == 0)
            return null;

        if (this.components == null)
            return null;

        for (MIABaseComponent component : this.components) {
            if (component.onUidRequested().equalsIgnoreCase(uid))
                return (T) component;
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends MIABaseComponent> T getComponentByName(String name) {
        if (name == null || name.length() == 0)
            return null;

        if (this.components == null)
            return null;

        for (MIABaseComponent component : this.components) {
            if (component.onNameRequested().equalsIgnoreCase(name))
                return (T) component;
        }

        return null;
    }

    /**
     * Bubbles up to the root. The root looks up the "std_navbar_styler" component among its
     * recorded components and refreshes its right buttons.
     */
    public void onChildStateChanged() {
        if (this.instanceId != null) {
            if (this.parent != null)
                this.parent.onChildStateChanged();
            else {
                MIANavbarStyler navbarStyler = getComponentByName("std_navbar_styler");
                if (navbarStyler != null)
                    navbarStyler.updateRightButtons();
            }
        }
    }

    /**
     * Width and height are measured at the first pre-draw and are 0 before it.
     */
    public float getWidth() {
        return this.width;
    }

    public float getHeight() {
        return this.height;
    }

    /**
     * Builds the fallback "container" entry at depth 0, with its uid taken from the JSON it just
     * wrote.
     */
    private ComponentSingleton getContainerResumeDefaultComponent()
    {
        JSONObject object = new JSONObject();
        try {
            object.put("name", "container");
            object.put("uid", "container");
        } catch (JSONException e) {
          e.printStackTrace();
        }

        ComponentSingleton singleton = new ComponentSingleton(
         object,
         0,
         object.optString("uid")
        );

        return singleton;
    }

    /**
     * Data is dropped when no component named "container" was recorded.
     */
    public void callOnReceiveData(Object data) {
        MIAContainerResumeComponent container = getComponentByName("container");

        if (container != null) {
            container.callOnReceiveData(data);
        }
    }

    /**
     * Null until the first onCreateView creates it.
     */
    public MIAInputManager getMIAInputManager() {
        return miaInputManager;
    }
}
