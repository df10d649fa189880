package com.zentetix.miacore.junctions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A signal a component can fire: value()[0] is its id (named by junctions), value()[1] its name
 * (passed to fireSignal).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Signal {

    String[] value();

    /**
     * A signal of a live component, with the receptors linked to it.
     */
    class Runtime {
        private final String id;
        private final String name;
        // Receptors may re-link the navbar while the list is iterated.
        private final List<Receptor.Runtime> receptorsRuntime = new CopyOnWriteArrayList<>();

        public Runtime(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public List<Receptor.Runtime> getReceptorsRuntime() {
            return receptorsRuntime;
        }

        /**
         * A receptor already linked (same instance, or same id on the same uid) is not added again.
         */
        public void addReceptorExpl(Receptor.Runtime receptor) {
            if (receptor == null) return;
            for (Receptor.Runtime r : receptorsRuntime) {
                if (r == receptor || r.sameAs(receptor)) return;
            }
            receptorsRuntime.add(receptor);
        }

        public void removeReceptorExpl(Receptor.Runtime receptor) {
            if (receptor == null) return;
            for (Receptor.Runtime r : receptorsRuntime) {
                if (r == receptor || r.sameAs(receptor)) receptorsRuntime.remove(r);
            }
        }
    }
}
