/*
 * A class-level container listing the signals a component declares, each given as an id and the
 * name passed to fireSignal.
 */
package com.zentetix.miacore.junctions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The signals a component class declares.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Signals {
    Signal[] value();
}
