// Stand-in for Realm Java's Realm: one in-memory object store per process, with write transactions and live results.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    /** Held by the writing thread for the whole transaction, and briefly by every read. */
    static final ReentrantLock LOCK = new ReentrantLock();
    /** Stored objects per class, keyed by primary key (or by the object itself without one), in insertion order. */
    private static final Map<Class<?>, LinkedHashMap<Object, RealmModel>> STORE = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();
    private static final Map<Class<?>, Field> KEYS = new HashMap<>();
    private static final ThreadLocal<Realm> CACHED = new ThreadLocal<>();
    private static Context appContext;
    private static RealmConfiguration defaultConfiguration;

    private final RealmConfiguration configuration;
    private int references = 1;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    /** A new application context starts an empty store. */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app != appContext) {
            appContext = app;
            LOCK.lock();
            try {
                // A new context empties the store, since it lives only in memory; the library
                // keeps its data in a file across launches.
                STORE.clear();
            } finally {
                LOCK.unlock();
            }
            RealmResults.forgetAll();
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    /** One instance per thread, counted: it closes when close() was called as often as it was handed out. */
    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        Realm realm = CACHED.get();
        if (realm != null && !realm.isClosed() && realm.configuration == defaultConfiguration) {
            realm.references++;
            return realm;
        }
        realm = new Realm(defaultConfiguration);
        CACHED.set(realm);
        return realm;
    }

    public synchronized boolean isClosed() {
        return references <= 0;
    }

    @Override
    public synchronized void close() {
        if (references > 0 && --references == 0 && CACHED.get() == this) {
            CACHED.remove();
        }
    }

    /**
     * Only closing is checked, so an instance used from a thread other than the one that opened it
     * passes here, where the library throws.
     */
    void checkOpen() {
        if (isClosed()) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    static void checkInTransaction() {
        if (!LOCK.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    void checkSchema(Class<?> clazz) {
        if (configuration.schema != null && !configuration.schema.contains(clazz)) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " is not part of the schema for this Realm");
        }
    }

    /**
     * Runs the transaction under the write lock. If it throws, the store and the stored objects'
     * fields are put back as they were. After a commit, live results are re-run and their
     * listeners told, on the main thread.
     */
    public void executeTransaction(Transaction transaction) {
        checkOpen();
        LOCK.lock();
        // A nested transaction joins the outer one through the reentrant lock and is neither
        // snapshotted nor rolled back on its own, where the library throws when a write
        // transaction is already open.
        boolean outer = LOCK.getHoldCount() == 1;
        Map<Class<?>, LinkedHashMap<Object, RealmModel>> tables = new HashMap<>();
        Map<RealmModel, Object[]> rows = new IdentityHashMap<>();
        try {
            if (outer) {
                for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmModel>> e : STORE.entrySet()) {
                    tables.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
                    for (RealmModel object : e.getValue().values()) {
                        rows.put(object, values(object));
                    }
                }
            }
            try {
                transaction.execute(this);
            } catch (RuntimeException | Error e) {
                if (outer) {
                    STORE.clear();
                    STORE.putAll(tables);
                    for (Map.Entry<RealmModel, Object[]> row : rows.entrySet()) {
                        setValues(row.getKey(), row.getValue());
                    }
                }
                throw e;
            }
        } finally {
            LOCK.unlock();
        }
        // Live results are refreshed on the main thread only, where the library updates results
        // and calls their listeners on each looper thread that holds them.
        if (outer) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                RealmResults.refreshAll();
            } else {
                new Handler(Looper.getMainLooper()).post(RealmResults::refreshAll);
            }
        }
    }

    /** Stores a copy of the object; an object with the same primary key gets the new field values. */
    public void insertOrUpdate(RealmModel object) {
        checkOpen();
        checkInTransaction();
        Class<?> clazz = object.getClass();
        checkSchema(clazz);
        Field key = primaryKey(clazz);
        LinkedHashMap<Object, RealmModel> table = table(clazz);
        try {
            RealmModel stored = key == null ? null : table.get(key.get(object));
            if (stored == null) {
                stored = (RealmModel) clazz.getDeclaredConstructor().newInstance();
            }
            if (stored != object) {
                // Field values are copied one level deep, so referenced objects are not stored
                // themselves, unlike the library, which inserts them too; the stored object is a
                // plain instance whose setters work outside a transaction, where the library's
                // managed objects throw.
                setValues(stored, values(object));
            }
            table.put(key(stored), stored);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        for (RealmModel object : objects) {
            insertOrUpdate(object);
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        checkSchema(clazz);
        return new RealmQuery<>(this, clazz);
    }

    static void delete(RealmModel object) {
        checkInTransaction();
        LinkedHashMap<Object, RealmModel> table = STORE.get(object.getClass());
        Object key = key(object);
        if (table == null || table.get(key) != object) {
            throw new IllegalStateException("Object not managed by Realm, so it cannot be removed.");
        }
        table.remove(key);
    }

    /** Objects of the class, in insertion order; callers hold LOCK. */
    static Collection<RealmModel> objects(Class<?> clazz) {
        LinkedHashMap<Object, RealmModel> table = STORE.get(clazz);
        return table == null ? new ArrayList<RealmModel>() : table.values();
    }

    private static LinkedHashMap<Object, RealmModel> table(Class<?> clazz) {
        LinkedHashMap<Object, RealmModel> table = STORE.get(clazz);
        if (table == null) {
            table = new LinkedHashMap<>();
            STORE.put(clazz, table);
        }
        return table;
    }

    static List<Field> fields(Class<?> clazz) {
        synchronized (FIELDS) {
            return fieldsOf(clazz);
        }
    }

    private static List<Field> fieldsOf(Class<?> clazz) {
        List<Field> fields = FIELDS.get(clazz);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                        f.setAccessible(true);
                        fields.add(f);
                    }
                }
            }
            FIELDS.put(clazz, fields);
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    private static Field primaryKey(Class<?> clazz) {
        synchronized (FIELDS) {
            if (!KEYS.containsKey(clazz)) {
                Field key = null;
                for (Field f : fieldsOf(clazz)) {
                    if (f.isAnnotationPresent(PrimaryKey.class)) {
                        key = f;
                    }
                }
                KEYS.put(clazz, key);
            }
            return KEYS.get(clazz);
        }
    }

    static Object key(Object object) {
        Field key = primaryKey(object.getClass());
        return key == null ? object : get(key, object);
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object[] values(Object object) {
        List<Field> fields = fields(object.getClass());
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = get(fields.get(i), object);
        }
        return values;
    }

    private static void setValues(Object object, Object[] values) {
        List<Field> fields = fields(object.getClass());
        try {
            for (int i = 0; i < values.length; i++) {
                fields.get(i).set(object, values[i]);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
