/*
 * Keeps a list of JSON objects as one serialized JSONArray string in an ObjectStore, under the key
 * PREFIX plus the storage path. Every public call re-reads and re-parses that string through
 * retrieveArray, and every change writes the whole array back through storeArray, so no parsed
 * copy is kept between calls. Entries are matched by the value of the field named at construction,
 * compared as strings with case ignored.
 */
package com.zentetix.miacore.components.favorites;

import android.content.Context;

import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.JSONUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesStorage {

    static final String PREFIX = "storage_";

    Context context;
    String path;
    String uniquenessField;
    ObjectStore objectStore;

    public FavoritesStorage(Context c, String storage_path, String unique_field){
        context = c;
        path = storage_path;
        uniquenessField = unique_field;
        objectStore = new ObjectStore(context);
    }

    /**
     * Returns an empty array when nothing is stored under the key or the stored text does not
     * parse, so callers never get null. After a parse failure, the next write replaces the
     * unparseable text.
     */
    private JSONArray retrieveArray(){
        if (objectStore != null && objectStore.contains(PREFIX+path)) {
            String jsonCont = objectStore.get(PREFIX+path, String.class);
            JSONArray newData = null;
            try {
                newData = new JSONArray(jsonCont);
            } catch (JSONException e) {
                newData = new JSONArray();
            }
            return newData;
        } else return new JSONArray();
    }

    /**
     * A null array is written as an empty one, and the ObjectStore is rebuilt from the context if
     * the field was cleared. The old entry is removed before the new string is stored under the
     * same key.
     */
    private void storeArray(JSONArray arr){
        if(arr == null) arr = new JSONArray();
        if(objectStore == null) objectStore = new ObjectStore(context);
        String jsonCont = arr.toString();
        objectStore.remove(PREFIX+path);
        objectStore.store(PREFIX+path, jsonCont);
    }

    /**
     * Copies every key except "attributeset" (case ignored) into a new object and appends it.
     * There is no check for an entry with the same unique value, so adding twice stores two
     * entries.
     */
    public void addFavorite(JSONObject j){
        if(j == null) return;
        JSONObject cleanObj = new JSONObject();
        Iterator<String> keysIt = j.keys();
        while (keysIt.hasNext()) {
            String key = keysIt.next();
            Object o = j.opt(key);
            if(key.equalsIgnoreCase("attributeset")) continue;
            try {
                cleanObj.put(key, o);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONArray arr = retrieveArray();
        arr.put(cleanObj);
        storeArray(arr);
    }

    public void removeFavoriteByObject(JSONObject j){
        if(j == null) return;
        // An object without the uniqueness field is ignored; otherwise removal goes through the id
        // path.
        if(!j.has(uniquenessField)) return;
        String id = j.optString(uniquenessField);
        removeFavoriteById(id);
    }

    public void removeFavoriteById(String id){
        // A null or empty id returns early, with no read and no write.
        if(id == null || id.equalsIgnoreCase("") || id.length() == 0) return;
        JSONArray arr = retrieveArray();
        int idx= 0;
        boolean foundLoop = false;
        // After a break, idx holds the first matching index; with no match idx ends at
        // arr.length() but foundLoop stays false, so it is never used. Only the first match goes:
        // with stored ids "A", "b", "B" and id "b", index 1 is removed and "B" stays.
        for (idx = 0; idx < arr.length(); idx++) {
            if (arr.opt(idx) != null) {
                if (arr.opt(idx) instanceof JSONObject) {
                    JSONObject currentFav = arr.optJSONObject(idx);
                    if (currentFav != null &&
                            currentFav.has(uniquenessField) &&
                            currentFav.optString(uniquenessField) != null &&
                            currentFav.optString(uniquenessField).equalsIgnoreCase(id)) {
                        foundLoop = true;
                        break;
                    }
                }
            }
        }
        JSONArray newArray = arr;
        if(foundLoop) newArray = JSONUtils.removeFromJSONArray(arr, idx);
        // The array is written back even when nothing matched.
        storeArray(newArray);
    }

    public boolean isFavoriteByObject(JSONObject j){
        if(j == null) return false;
        if(!j.has(uniquenessField)) return false;
        String id = j.optString(uniquenessField);
        return isFavoriteById(id);
    }

    public boolean isFavoriteById(String id){
        if(id == null || id.equalsIgnoreCase("") || id.length() == 0) return false;
        JSONArray arr = retrieveArray();
        for(int idx = 0; idx < arr.length(); idx++){
            if(arr.opt(idx) != null){
                if(arr.opt(idx) instanceof JSONObject) {
                    JSONObject currentFav = arr.optJSONObject(idx);
                    if( currentFav != null &&
                            currentFav.has(uniquenessField) &&
                            currentFav.optString(uniquenessField) != null &&
                            currentFav.optString(uniquenessField).equalsIgnoreCase(id)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the first entry whose unique value equals id with case ignored, or null. The object
     * comes from a fresh parse, so editing it does not change what is stored.
     */
    public JSONObject getFavoriteById(String id){
        if(id == null || id.equalsIgnoreCase("") || id.length() == 0) return null;
        JSONArray arr = retrieveArray();
        for(int idx = 0; idx < arr.length(); idx++){
            if(arr.opt(idx) != null){
                if(arr.opt(idx) instanceof JSONObject) {
                    JSONObject currentFav = arr.optJSONObject(idx);
                    if( currentFav != null &&
                            currentFav.has(uniquenessField) &&
                            currentFav.optString(uniquenessField) != null &&
                            currentFav.optString(uniquenessField).equalsIgnoreCase(id)){
                        return currentFav;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Each call returns a newly parsed array, so callers cannot change storage through it.
     */
    public JSONArray getFavorites(){
        return retrieveArray();
    }
}
