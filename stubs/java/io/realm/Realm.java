// Stand-in for Realm's native engine, which does not load on the JVM: a small in-memory store.
package io.realm;

import android.content.Context;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Objects are kept per configuration name for the life of the process. Stored objects are copies
 * of what is saved (linked models are copied with their owner, @Ignore fields are not kept);
 * queries return the stored objects, copyFromRealm detached copies.
 */
public class Realm {
    private static final Map<String, Store> STORES = new HashMap<>();
    /** Realm files live in the app's files folder, so each install of the app starts empty. */
    private static String filesDir = "";

    static class Store {
        final Map<Class<?>, List<Object>> tables = new HashMap<>();
        final List<WeakReference<RealmResults<?>>> liveResults = new ArrayList<>();
        final Set<Class<?>> changed = new HashSet<>();
        final ReentrantLock writeLock = new ReentrantLock();

        List<Object> table(Class<?> modelClass) {
            List<Object> table = tables.get(modelClass);
            if (table == null) {
                table = new ArrayList<>();
                tables.put(modelClass, table);
            }
            return table;
        }
    }

    final Store store;

    private Realm(Store store) {
        this.store = store;
    }

    public static void init(Context context) {
        synchronized (STORES) {
            // Another files folder is another install: emptied in place, as statics may still hold its instances
            if (!filesDir.equals(context.getFilesDir().getAbsolutePath()))
                for (Store store : STORES.values())
                    synchronized (store) {
                        store.tables.clear();
                        store.liveResults.clear();
                    }
            filesDir = context.getFilesDir().getAbsolutePath();
        }
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null)
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        synchronized (STORES) {
            Store store = STORES.get(configuration.getRealmFileName());
            if (store == null) {
                store = new Store();
                STORES.put(configuration.getRealmFileName(), store);
            }
            return new Realm(store);
        }
    }

    /**
     * This does nothing here, so the instance keeps working after close; in Realm, a closed
     * instance throws IllegalStateException on later use.
     */
    public void close() {
    }

    public void beginTransaction() {
        // Because ReentrantLock lets the same thread begin again, a nested begin needs one commit
        // per begin here; Realm throws IllegalStateException on a nested beginTransaction.
        store.writeLock.lock();
    }

    /**
     * Live results over a changed class re-run their query and tell their listeners.
     */
    public void commitTransaction() {
        List<RealmResults<?>> affected = new ArrayList<>();
        synchronized (store) {
            Iterator<WeakReference<RealmResults<?>>> it = store.liveResults.iterator();
            while (it.hasNext()) {
                RealmResults<?> results = it.next().get();
                if (results == null)
                    it.remove();
                else if (store.changed.contains(results.modelClass()))
                    affected.add(results);
            }
            store.changed.clear();
        }
        store.writeLock.unlock();
        for (RealmResults<?> results : affected)
            results.onCommit();
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> modelClass) {
        return new RealmQuery<>(this, modelClass);
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        synchronized (store) {
            // Unlike Realm, this needs no write transaction, and a class without a primary key is
            // stored as a new row instead of throwing IllegalArgumentException.
            return storeCopy(object);
        }
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        synchronized (store) {
            for (E object : objects)
                stored.add(storeCopy(object));
        }
        return stored;
    }

    public <E extends RealmModel> E copyFromRealm(E object) {
        synchronized (store) {
            // Any object is copied here, stored or not; Realm accepts only valid managed objects
            // and throws IllegalArgumentException otherwise.
            return copy(object);
        }
    }

    public void delete(Class<? extends RealmModel> modelClass) {
        synchronized (store) {
            // This works outside a write transaction too; Realm throws IllegalStateException
            // there.
            store.tables.remove(modelClass);
            store.changed.add(modelClass);
        }
    }

    void register(RealmResults<?> results) {
        synchronized (store) {
            store.liveResults.add(new WeakReference<RealmResults<?>>(results));
        }
    }

    List<Object> rows(Class<?> modelClass) {
        synchronized (store) {
            return new ArrayList<>(store.table(modelClass));
        }
    }

    void deleteRows(Class<?> modelClass, List<?> rows) {
        synchronized (store) {
            for (Object row : rows)
                removeSame(store.table(modelClass), row);
            store.changed.add(modelClass);
        }
    }

    static void deleteStored(Object object) {
        synchronized (STORES) {
            for (Store store : STORES.values()) {
                synchronized (store) {
                    if (removeSame(store.table(object.getClass()), object))
                        store.changed.add(object.getClass());
                }
            }
        }
    }

    private static boolean removeSame(List<Object> table, Object row) {
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i) == row) {
                table.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the fields of the stored object with the same primary key, or stores a new copy;
     * classes without a primary key always get a new row.
     */
    @SuppressWarnings("unchecked")
    private <E> E storeCopy(E object) {
        Class<?> modelClass = object.getClass();
        List<Object> table = store.table(modelClass);
        store.changed.add(modelClass);
        Field key = primaryKey(modelClass);
        if (key != null) {
            Object id = get(key, object);
            for (Object row : table) {
                if (Objects.equals(get(key, row), id)) {
                    copyFields(object, row);
                    return (E) row;
                }
            }
        }
        E row = copy(object);
        table.add(row);
        return row;
    }

    @SuppressWarnings("unchecked")
    static <E> E copy(E object) {
        try {
            Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            E copy = (E) constructor.newInstance();
            copyFields(object, copy);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot copy " + object.getClass(), e);
        }
    }

    private static void copyFields(Object from, Object to) {
        for (Field field : storedFields(from.getClass())) {
            Object value = get(field, from);
            if (value instanceof RealmModel)
                value = copy(value);
            try {
                field.set(to, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static List<Field> storedFields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                        || field.isAnnotationPresent(Ignore.class))
                    continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static Field primaryKey(Class<?> modelClass) {
        for (Field field : storedFields(modelClass)) {
            if (field.isAnnotationPresent(PrimaryKey.class))
                return field;
        }
        return null;
    }

    static Object fieldValue(Object object, String fieldName) {
        for (Field field : storedFields(object.getClass())) {
            if (field.getName().equals(fieldName))
                return get(field, object);
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' not found in " + object.getClass().getSimpleName());
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
