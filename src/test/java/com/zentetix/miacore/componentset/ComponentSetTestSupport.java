package com.zentetix.miacore.componentset;

import android.view.View;
import android.view.ViewGroup;

import com.zentetix.miacore.testsupport.StubServerListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;

import java.util.ArrayList;
import java.util.List;

/** What the component set's tests share: container sections and their parts, the views a screen holds, the stand-in's reset. */
abstract class ComponentSetTestSupport {

    @After
    public void reset() throws Exception {
        StubServerListener.call("POST", "/__stub/reset", null);
    }

    static JSONObject junction(String sender, String signal, String receiver, String receptor) throws Exception {
        return new JSONObject().put("sender", sender).put("signal", signal).put("receiver", receiver).put("receptor", receptor);
    }

    /** A text field with its button, 50 high. */
    static JSONObject textBox(String uid) throws Exception {
        return new JSONObject().put("name", "text_button").put("uid", uid)
                .put("args", new JSONObject().put("layout_params", new JSONObject().put("height", "50")));
    }

    /** A container description of those components, its content fixed. */
    static JSONObject description(JSONArray components) throws Exception {
        return new JSONObject().put("layout_params", new JSONObject().put("fixed_content", "1")).put("components", components);
    }

    /** A ComponentContainer section row. */
    static JSONObject section(String instanceId, String title) throws Exception {
        return new JSONObject().put("android_controller", "ComponentContainer").put("instance_id", instanceId)
                .put("title", title).put("title_key", "app_name");
    }

    /** A ComponentContainer section row with that description as its controller_args. */
    static JSONObject section(String instanceId, String title, JSONObject description) throws Exception {
        return section(instanceId, title).put("controller_args", description.toString());
    }

    /** The views of that type from view down (itself included), in layout order. */
    static <T> void views(View view, Class<T> type, List<? super T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, out);
    }

    /** The first view of that type from view down, or null. */
    static <T> T first(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        views(view, type, found);
        return found.isEmpty() ? null : found.get(0);
    }
}
