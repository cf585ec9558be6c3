// A small stand-in for io.realm (its native library and bytecode enhancer do not run off a device):
// names the Realm file; the store itself is kept in memory.
package io.realm;

import java.io.File;

public class RealmConfiguration {

    final String path;

    private RealmConfiguration(String path) {
        this.path = path;
    }

    public static class Builder {
        private String name = "default.realm";

        public Builder() {
            if (Realm.filesDir == null) {
                throw new IllegalStateException("Call Realm.init(Context) first");
            }
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /** Nothing to do: an in-memory store has no schema to migrate. */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        /** Accepted; this store does not check threads. */
        public Builder allowWritesOnUiThread(boolean allow) {
            return this;
        }

        /** Accepted; this store does not check threads. */
        public Builder allowQueriesOnUiThread(boolean allow) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(Realm.filesDir, name).getPath());
        }
    }
}
