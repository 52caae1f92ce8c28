// Stand-in for Realm Java's RealmConfiguration: names the schema (model classes) of the in-memory store.
package io.realm;

import io.realm.annotations.RealmModule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class RealmConfiguration {
    /** Classes the modules list; null when no module was given (every model class allowed). */
    final Set<Class<?>> schema;

    private RealmConfiguration(Set<Class<?>> schema) {
        this.schema = schema;
    }

    public static class Builder {
        private Set<Class<?>> schema;

        /** The store lives in memory only, so the file name is checked but names nothing. */
        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            return this;
        }

        public Builder modules(Object baseModule, Object... additionalModules) {
            schema = new HashSet<>();
            addModule(baseModule);
            for (Object module : additionalModules) {
                addModule(module);
            }
            return this;
        }

        private void addModule(Object module) {
            RealmModule annotation = module == null ? null : module.getClass().getAnnotation(RealmModule.class);
            if (annotation == null) {
                throw new IllegalArgumentException(module + " is not a RealmModule. Add @RealmModule to the class definition.");
            }
            schema.addAll(Arrays.asList(annotation.classes()));
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(schema);
        }
    }
}
