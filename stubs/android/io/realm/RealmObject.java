// A small stand-in for io.realm (its native library and bytecode enhancer do not run off a device):
// the superclass of stored model classes.
package io.realm;

public abstract class RealmObject {

    /** The Realm holding this object, or null while it is not stored. */
    transient Realm realm;

    public final void deleteFromRealm() {
        if (realm == null) {
            throw new IllegalStateException("This object is not stored in a Realm");
        }
        realm.delete(this);
    }
}
