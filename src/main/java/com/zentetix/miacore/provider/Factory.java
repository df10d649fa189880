/*
 * Keeps one instance per class in a static map, built with the no-argument constructor on first
 * request; if that throws, it logs and returns null, caching nothing.
 */
package com.zentetix.miacore.provider;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the registries (factories.Controller, factories.Component, factories.Cell), one
 * instance of each.
 */
public class Factory {

    private static final ConcurrentHashMap<Class<?>, Object> factories = new ConcurrentHashMap<>();

    public static <T> T of(Class<T> factoryClass) {
        Object factory = factories.get(factoryClass);
        if (factory == null) {
            try {
                factory = factoryClass.newInstance();
            } catch (Exception e) {
                Logger.onChannel(Channel.DEBUG, "Factory: cannot create " + factoryClass + ": " + e);
                return null;
            }
            // When two threads race, putIfAbsent keeps the first stored instance and the other is
            // dropped, so every caller shares one object.
            Object previous = factories.putIfAbsent(factoryClass, factory);
            if (previous != null) factory = previous;
        }
        return factoryClass.cast(factory);
    }
}
