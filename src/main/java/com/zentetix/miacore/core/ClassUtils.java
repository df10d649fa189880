package com.zentetix.miacore.core;

import android.app.Activity;
import android.content.Intent;

import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.Utils;

import java.util.Map;

/**
 * A class to control the creation of an intent parsed
 * from the controller name in an attribute map.
 */
public class ClassUtils implements ClassComponents, PackageComponents, IPush {

    /**
     * Method to construct the Intent for the controller attribute.
     * @param resource
     * @param attributeMap
     * @return Intent, or null if it could not be created.
     */
    private static Intent makeIntent(final Activity resource, final Map<String, String> attributeMap) {
        if (attributeMap == null) {
            return null;
        }
        String className = attributeMap.get("android_controller");
        Intent i = null;
        try {
            Class<?> gottenClass = Factory.of(Controller.class).getControllerClass(className);
            i = new Intent(resource, gottenClass);
            // Every attribute, "android_controller" included, is copied as an extra first. The "c"
            // and "id" extras put further down therefore overwrite any same-named attributes.
            setIntentData(attributeMap, i);
            //Forward the controller and id extras of the current intent
            Intent currentIntent = resource.getIntent();
            if(currentIntent.hasExtra("c") && currentIntent.hasExtra("id")){
                //Verify that the extra controller matches the target controller
                String pushController = currentIntent.getStringExtra("c");
                // This is a substring test, so the pushed controller name only has to appear
                // somewhere inside the target class name.
                if(className.contains(Utils.capitalizeFirstLetter(pushController))){
                    String pushId = currentIntent.getStringExtra("id");
                    // Both values must be non-empty, or neither extra is forwarded.
                    if(Utils.isNotEmpty(pushController) && Utils.isNotEmpty(pushId)){
                        i.putExtra("c", pushController);
                        i.putExtra("id", pushId);
                    }
                }

            }

        } catch (Exception e){
            // Any failure gives null, including an unresolvable controller class.
            return null;
        }
        return i;
    }

    /**
     * Method to send all attributes to extra data in the new intent.

     * @param atrMap
     * @param i
     * @return
     */
    private static Intent setIntentData(final Map<String, String> atrMap, final Intent i){
        // A null or empty map, or a null intent, returns the intent unchanged.
        if(atrMap == null || atrMap.size() == 0 || i == null) {
            return i;
        }
        for (final Map.Entry<String, String> entry : atrMap.entrySet()){
            i.putExtra(entry.getKey(), entry.getValue());
        }
        return i;
    }

    /**
     * To create the Controller intent from the attribute map
     * to obtain the real controller to redirect the message.
     * @param dictionary
     * @param resource This parameter sends to know the current view and make context.
     * @return Intent
     * @throws java.lang.ClassNotFoundException
     */
    public static Intent getController(final Map<String, String> dictionary, Activity resource) throws ClassNotFoundException
    {
        // A null dictionary returns null before makeIntent runs. makeIntent catches every
        // exception, so callers get null instead of the declared ClassNotFoundException.
        if(dictionary == null) {
            return null;
        }
        return ClassUtils.makeIntent(resource, dictionary);
    }
}
