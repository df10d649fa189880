/*
 * Walks a JSON tree of components depth-first and reports each node to a MapperCallbacks listener
 * before descending into its "components" array. Top-level entries are reported at level 1, and
 * each nesting step adds one. Before a child is visited, it is stamped with a "parent_uid" copied
 * from its parent's "uid", so the input JSON is changed in place.
 */
package com.zentetix.miacore.components;

import org.json.JSONException;
import org.json.JSONObject;

public class ComponentMapper {

    private static final String UID_BASE_PATH = "";
    private static final String UID_PATH_SEPARATOR = ".";

    /**
     * Returns a new, stateless mapper on each call.
     */
    public static ComponentMapper getInstance() {
        return new ComponentMapper();
    }

    public void mapComponentWrapper(JSONObject componentWrapper, MapperCallbacks mapperCallbacks) {
        // A null wrapper, or a missing or empty "components" array, ends the walk without any
        // callback.
        if (componentWrapper == null || componentWrapper.optJSONArray("components") == null || componentWrapper.optJSONArray("components").length() == 0)
            return;
        int componentIndex = 0;
        for (componentIndex = 0; componentIndex < componentWrapper.optJSONArray("components").length(); componentIndex++) {
            map(componentWrapper.optJSONArray("components").optJSONObject(componentIndex), 0, UID_BASE_PATH, mapperCallbacks);
        }
    }

    private void map(JSONObject component, int depth, String uidPath, MapperCallbacks mapperCallbacks) {
        if (component == null) return;
        // The level reported is depth + 1, so a root at depth 0 is reported as level 1 and its
        // children as level 2.
        if (mapperCallbacks != null)
            mapperCallbacks.onComponentFound(component, depth + 1, component.optString("uid"));

        if (component.optJSONArray("components") == null || component.optJSONArray("components").length() == 0)
            return;

        int componentIndex = 0;
        for (componentIndex = 0; componentIndex < component.optJSONArray("components").length(); componentIndex++) {
            try {
                // This is written before the recursive call, so the child already carries
                // parent_uid when its own callback runs.
                component.optJSONArray("components").optJSONObject(componentIndex).put("parent_uid", component.optString("uid"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            map(component.optJSONArray("components").optJSONObject(componentIndex), depth + 1, component.optString("uid") + UID_PATH_SEPARATOR, mapperCallbacks);
        }
    }

    public interface MapperCallbacks {
        void onComponentFound(JSONObject component, int level, String uid);
    }
}
