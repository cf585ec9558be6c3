// A small stand-in for io.realm (its native library and bytecode enhancer do not run off a device):
// the objects a query found, as a plain list (not a live one).
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmResults<E> extends ArrayList<E> {

    RealmResults(List<E> objects) {
        super(objects);
    }
}
