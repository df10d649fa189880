/*
 * Applies JSON style blocks to a view, and to descendants found by tag, according to view state.
 * Each key names a target and an optional state as id:state. getStateFromKey splits the key into
 * an IDState. applyStyleFromState then makes two passes over the keys: it first binds every block
 * whose state equals the last state, then every block whose state equals the normal state. Each
 * block goes to MIAStyler.bindStyle, so on a shared target the normal-state binds run later.
 */
package com.zentetix.miacore.style;

import android.content.Context;
import android.view.View;

import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miauikit.MIAUIKitViewState;

import java.util.Iterator;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class Styler {

    public static class IDState {
        private String id;
        private MIAUIKitViewState state;

        IDState(String _id, MIAUIKitViewState _state){
            this.id = _id;
            this.state = _state;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public MIAUIKitViewState getState() {
            return state;
        }

        public void setState(MIAUIKitViewState state) {
            this.state = state;
        }
    }


    /**
     * Nothing is styled when the view, the style object or the normal state is null. A null
     * _last_state is allowed and matches keys whose parsed state is null.
     */
    public static void applyStyleFromState(Context _context, View _view, JSONObject _state_and_id_style, MIAUIKitViewState _normal_state, MIAUIKitViewState _last_state){

        if(_view == null || _state_and_id_style == null || _normal_state == null){
            return;
        }

        Iterator<String> i = _state_and_id_style.keys();
        while(i.hasNext()){
            String key = i.next();
            JSONObject style = _state_and_id_style.optJSONObject(key);
            // Keys without a recognised state suffix take _last_state as their state, so this pass
            // binds them. The second pass binds them only when _normal_state equals _last_state,
            // and then those blocks are bound twice.
            IDState _state_mapper = getStateFromKey(key, _last_state);
            if(_state_mapper.getState() == _last_state){

                View _target = _view;
                // The id "#" targets the root view itself. Any other id goes to findViewWithTag,
                // which searches the view and its descendants and returns null when no view
                // carries that tag.
                if(!_state_mapper.getId().equalsIgnoreCase("#")){
                    _target = _view.findViewWithTag(_state_mapper.getId());
                }

                MIAStyler.bindStyle(_context, _target, style);
            }
        }

        Iterator<String> j = _state_and_id_style.keys();
        while(j.hasNext()){
            String key = j.next();
            JSONObject style = _state_and_id_style.optJSONObject(key);
            IDState _state_mapper = getStateFromKey(key, _last_state);
            if(_state_mapper.getState() == _normal_state){

                View _target = _view;
                if(!_state_mapper.getId().equalsIgnoreCase("#")){
                    _target = _view.findViewWithTag(_state_mapper.getId());
                }

                MIAStyler.bindStyle(_context, _target, style);
            }
        }

    }


    /**
     * Splits a key of the form id:state: "title:error" gives id "title" and state ERROR, and
     * "#:disabled" gives id "#" and DISABLED. A key that is null, is empty, has no colon or does
     * not give exactly two tokens keeps the whole key as id and _default as state. "a:b:c" and
     * ":error" land there, because StringTokenizer skips empty tokens.
     */
    public static IDState getStateFromKey(String key, MIAUIKitViewState _default){
        IDState _state_id_mapper = new IDState(key, _default);
        if(key != null && !key.isEmpty() && key.contains(":")){
            StringTokenizer tokenizer = new StringTokenizer(key, ":");
            if(tokenizer.countTokens() == 2){
                String id = tokenizer.nextToken();
                String state = tokenizer.nextToken();
                _state_id_mapper.setId(id);
                // State words match case-insensitively. An unknown word keeps _default, but the id
                // is already the first token: "title:pressed" gives id "title" with _default.
                if(state != null){
                    if(state.equalsIgnoreCase("success")){
                        _state_id_mapper.setState(MIAUIKitViewState.SUCCESS);
                    }
                    if(state.equalsIgnoreCase("warning")){
                        _state_id_mapper.setState(MIAUIKitViewState.WARNING);
                    }
                    if(state.equalsIgnoreCase("error")){
                        _state_id_mapper.setState(MIAUIKitViewState.ERROR);
                    }
                    if(state.equalsIgnoreCase("disabled")){
                        _state_id_mapper.setState(MIAUIKitViewState.DISABLED);
                    }
                    if(state.equalsIgnoreCase("highlighted")){
                        _state_id_mapper.setState(MIAUIKitViewState.HIGHLIGHTED);
                    }
                    if(state.equalsIgnoreCase("selected")){
                        _state_id_mapper.setState(MIAUIKitViewState.SELECTED);
                    }
                    if(state.equalsIgnoreCase("focused")){
                        _state_id_mapper.setState(MIAUIKitViewState.FOCUSED);
                    }
                }
            }

        }
        return _state_id_mapper;
    }
}
