// A small stand-in for io.realm (its native library and bytecode enhancer do not run off a device):
// a working object store kept in memory, one per Realm file (the app's files folder plus the
// configured name) for the life of the process. Objects are stored as copies in one table per
// class, by their @PrimaryKey field; a stored object's RealmObject fields link to stored objects
// of those classes, as Realm's links do. Queries hand out the stored objects themselves.
package io.realm;

import android.content.Context;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    /** The objects of one Realm file by class; also the lock for every access to them. */
    static final class Store {
        final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
        boolean inTransaction;
    }

    private static final Map<String, Store> STORES = new HashMap<>();
    static File filesDir;
    private static RealmConfiguration defaultConfiguration;

    final Store store;

    private Realm(Store store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        filesDir = context.getFilesDir();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        Store store = STORES.get(defaultConfiguration.path);
        if (store == null) {
            store = new Store();
            STORES.put(defaultConfiguration.path, store);
        }
        return new Realm(store);
    }

    @Override
    public void close() {
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(this, type);
    }

    /** Runs the block holding the store; if it throws, the store is put back as it was. */
    public void executeTransaction(Transaction transaction) {
        synchronized (store) {
            Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
            Map<RealmObject, Object[]> values = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> table : store.tables.entrySet()) {
                tables.put(table.getKey(), new ArrayList<>(table.getValue()));
                List<Field> fields = fields(table.getKey());
                for (RealmObject object : table.getValue()) {
                    Object[] saved = new Object[fields.size()];
                    for (int i = 0; i < saved.length; i++) {
                        saved[i] = get(fields.get(i), object);
                    }
                    values.put(object, saved);
                }
            }
            store.inTransaction = true;
            try {
                transaction.execute(this);
            } catch (Throwable e) {
                clear();
                store.tables.putAll(tables);
                for (Map.Entry<RealmObject, Object[]> saved : values.entrySet()) {
                    RealmObject object = saved.getKey();
                    List<Field> fields = fields(object.getClass());
                    for (int i = 0; i < fields.size(); i++) {
                        set(fields.get(i), object, saved.getValue()[i]);
                    }
                    object.realm = this;
                }
                throw e;
            } finally {
                store.inTransaction = false;
            }
        }
    }

    /** Stores a copy of object, or copies it onto the stored object with the same primary key. */
    public void insertOrUpdate(RealmObject object) {
        synchronized (store) {
            checkInTransaction();
            copy(object, new IdentityHashMap<>(), true);
        }
    }

    public void insertOrUpdate(Collection<? extends RealmObject> objects) {
        synchronized (store) {
            checkInTransaction();
            Map<Object, Object> copies = new IdentityHashMap<>();
            for (RealmObject object : objects) {
                copy(object, copies, true);
            }
        }
    }

    /** A detached deep copy of a stored object. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E object) {
        if (object.realm == null) {
            throw new IllegalArgumentException("Only stored objects can be copied");
        }
        synchronized (store) {
            return (E) copy(object, new IdentityHashMap<>(), false);
        }
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copyFromRealm(object));
        }
        return copies;
    }

    public void deleteAll() {
        synchronized (store) {
            checkInTransaction();
            clear();
        }
    }

    /** Empties the store; the caller holds it. */
    private void clear() {
        for (List<RealmObject> table : store.tables.values()) {
            for (RealmObject object : table) {
                object.realm = null;
            }
        }
        store.tables.clear();
    }

    void delete(RealmObject object) {
        synchronized (store) {
            checkInTransaction();
            table(object.getClass()).removeIf(stored -> stored == object);
            object.realm = null;
        }
    }

    /** The stored objects of one class; the caller holds the store. */
    List<RealmObject> table(Class<?> type) {
        List<RealmObject> table = store.tables.get(type);
        if (table == null) {
            table = new ArrayList<>();
            store.tables.put(type, table);
        }
        return table;
    }

    private void checkInTransaction() {
        if (!store.inTransaction) {
            throw new IllegalStateException("A Realm is changed only inside executeTransaction");
        }
    }

    /**
     * Copies a field value: RealmObjects deeply (into the store when intoStore, where objects
     * already stored are linked as they are), lists as new lists, dates as new dates.
     */
    private Object copy(Object value, Map<Object, Object> copies, boolean intoStore) {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copy(item, copies, intoStore));
            }
            return list;
        }
        if (!(value instanceof RealmObject)) {
            return value;
        }
        RealmObject source = (RealmObject) value;
        if (intoStore && source.realm != null && source.realm.store == store) {
            return source;
        }
        Object target = copies.get(source);
        if (target == null) {
            target = intoStore ? storedTarget(source) : newInstance(source.getClass());
            copies.put(source, target);
            for (Field field : fields(source.getClass())) {
                set(field, target, copy(get(field, source), copies, intoStore));
            }
        }
        return target;
    }

    /** The stored object with source's primary key, or a new one added to its table. */
    private RealmObject storedTarget(RealmObject source) {
        List<RealmObject> table = table(source.getClass());
        for (Field field : fields(source.getClass())) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                Object key = get(field, source);
                for (RealmObject stored : table) {
                    if (Objects.equals(get(field, stored), key)) {
                        return stored;
                    }
                }
            }
        }
        RealmObject target = (RealmObject) newInstance(source.getClass());
        target.realm = this;
        table.add(target);
        return target;
    }

    private static Object newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type.getName() + " needs a no-argument constructor", e);
        }
    }

    /** The stored fields of a model class: instance fields up to RealmObject, less @Ignore ones. */
    static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()
                        && !field.isAnnotationPresent(Ignore.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Field field(Class<?> type, String name) {
        for (Field field : fields(type)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("No stored field " + name + " in " + type.getName());
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
