package com.zentetix.miacore.provider.factories;

import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cell templates: a template name is the name of a layout in R.layout.
 */
public class Cell {

    private final ConcurrentHashMap<String, Integer> resources = new ConcurrentHashMap<>();

    /**
     * @return the layout of that name, or R.layout.cellnotfound when there is none.
     */
    public int getResource(String template) {
        if (template == null) return R.layout.cellnotfound;
        String name = template.toLowerCase();
        Integer id = resources.get(name);
        if (id != null) return id;
        try {
            Field field = R.layout.class.getField(name);
            id = field.getInt(null);
            resources.put(name, id);
            return id;
        } catch (Exception e) {
            Logger.onChannel(Channel.DEBUG, "Cell: no layout for template " + template);
            return R.layout.cellnotfound;
        }
    }
}
