/*
 * Shows a card with a title, a subtitle and a tappable text button. Each text is taken from the
 * component's "args" when the view is built and can be replaced later through its receptor. Both
 * paths pass the text through resolveSquid, which tries MIASquid lookups and localization before
 * falling back to the text as given. A tap fires "onButtonPressed" with no payload. The component
 * is marked ready only after its view exists and has been styled.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.CardViewUtils;
import com.zentetix.miacore.utils.StringUtils;

@Receptors({
        @Receptor({"r_title", "onTitleText"}),
        @Receptor({"r_subtitle", "onSubtitleText"}),
        @Receptor({"r_button_title", "onButtonTitleText"})
})
@Signals({
        @Signal({"s_button_pressed", "onButtonPressed"})
})
public class MIAHeadingButtonComponent extends MIABaseComponent {

    private CardView root;
    private TextView title;
    private TextView subtitle;
    private TextView button;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LayoutInflater li = LayoutInflater.from(getContext());
        // Inflated without attaching, because the fragment returns root and the container attaches
        // it.
        root = (CardView) li.inflate(R.layout.mia_heading_button_component, container, false);

        title = (TextView) root.findViewById(R.id.title);
        subtitle = (TextView) root.findViewById(R.id.subtitle);
        button = (TextView) root.findViewById(R.id.button);

        // Each text is set in its own try, so a missing "args" object or a failed lookup leaves
        // only that view with its layout text, and the other texts still load.
        try {
            String txt = resolveSquid(getComponent().optJSONObject("args").optString("title"));
            title.setText(txt);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String txt = resolveSquid(getComponent().optJSONObject("args").optString("subtitle"));
            subtitle.setText(txt);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String txt = resolveSquid(getComponent().optJSONObject("args").optString("button_title"));
            button.setText(txt);
        } catch (Exception e) {
            e.printStackTrace();
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fireSignal("onButtonPressed", null);
            }
        });

        CardViewUtils.fixCardViewRadiusOnPreLollipop(root);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onCreateView has already set root by the time this runs, and styleComponent relies on
        // that; readiness is signalled only after styling.
        styleComponent(root);
        componentIsReady();
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public Object onMessageReceived(String from, String message, Object obj) {
        return null;
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    private void onTitleText(Object obj) {
        // A null value leaves the current title unchanged; any other object is shown through its
        // toString after resolution.
        if (obj == null) {
            return;
        }
        // resolving UI text resources based on UI settings
        title.setText(resolveSquid(obj.toString()));
    }

    private void onSubtitleText(Object obj) {
        if (obj == null) {
            return;
        }
        // resolving UI text resources based on UI settings
        subtitle.setText(resolveSquid(obj.toString()));
    }

    private void onButtonTitleText(Object obj) {
        if (obj == null) {
            return;
        }
        // resolving UI text resources based on UI settings
        button.setText(resolveSquid(obj.toString()));
    }

    // Resolution runs in two passes. First, a squid text is looked up with the context. If that
    // gives null, empty or the same text ignoring case, the container lookup is tried, and its
    // result is kept only when it gives something new. The result is then localized, falling back
    // first to a raw-value localization and finally to the text itself.
    private String resolveSquid(String text) {
        String resolved = null;

        // process the text for being correct and dynamic
        try {
            if (MIASquid.isSquid(text)) {
                String filtered = MIASquid.get(getContext(), text);
                if (filtered == null || filtered.length() == 0 || filtered.equalsIgnoreCase(text)) {
                    // should use container references
                    filtered = MIASquid.getContext(getMiaBaseContainer(), text);
                    if (filtered != null && filtered.length() > 0 && !filtered.equalsIgnoreCase(text)) {
                        text = filtered;
                    }
                } else {
                    text = filtered;
                }
            }

            String filtered;
            try {
                filtered = StringUtils.localize(getContext(), text);
            } catch (Exception e) {
                filtered = null;
            }

            if (filtered != null && filtered.length() > 0) {
                resolved = filtered;
            } else {
                // text is not user-friendly but try localizing it by its raw value
                try {
                    filtered = StringUtils.localizeRaw(getContext(), text);
                } catch (Exception e) {
                    filtered = null;
                }

                if (filtered != null && filtered.length() > 0) {
                    resolved = filtered;
                } else {
                    resolved = text;
                }
            }
        } catch (Exception e) {
            // If anything in the first pass throws, resolved stays null and the second pass works
            // on null.
            e.printStackTrace();
        }

        // if new text is not user-friendly; we may need to load from contexts
        if (MIASquid.isSquid(resolved)) {
            String buFilter = MIASquid.get(getContext(), resolved);
            if (buFilter == null || buFilter.length() == 0 || buFilter.equalsIgnoreCase(resolved)) {
                String actFilter = MIASquid.getContext(getActivity(), resolved);
                if (actFilter != null && actFilter.length() > 0 && !actFilter.equalsIgnoreCase("null")) {
                    resolved = actFilter;
                }
            } else {
                resolved = buFilter;
            }
        }

        return resolved;
    }

}
