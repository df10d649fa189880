package com.zentetix.miacore.junctions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A receptor a component offers: value()[0] is its id (named by junctions), value()[1] the name
 * of the private method taking one Object that implements it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Receptor {

    String[] value();

    /**
     * A receptor of a live component: its id, name, owner uid and implementation.
     */
    class Runtime {
        private final String id;
        private final String name;
        private final String uid;
        private final Impl impl;

        public Runtime(String id, String name, String uid, Impl impl) {
            this.id = id;
            this.name = name;
            this.uid = uid;
            this.impl = impl;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getUid() {
            return uid;
        }

        public Impl getImpl() {
            return impl;
        }

        boolean sameAs(Runtime other) {
            return other != null && id != null && uid != null
                    && id.equalsIgnoreCase(other.id) && uid.equalsIgnoreCase(other.uid);
        }

        public interface Impl {
            void call(Object args);
        }
    }
}
