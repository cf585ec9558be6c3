// A small stand-in for io.realm (its native library and bytecode enhancer do not run off a device):
// marks the field that io.realm.Realm.insertOrUpdate stores by.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
