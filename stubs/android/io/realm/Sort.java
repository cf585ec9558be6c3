// A small stand-in for io.realm (its native library and bytecode enhancer do not run off a device).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
