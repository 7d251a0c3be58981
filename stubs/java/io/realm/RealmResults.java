// Stand-in for Realm's native engine, which does not load on the JVM: a small in-memory store.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A live query result: after each commit that touches its class it re-runs its query and tells
 * its listeners, on the looper of the thread that made it.
 */
public class RealmResults<E> extends AbstractList<E> {
    private final RealmQuery<E> query;
    private final String[] sortFields;
    private final Sort[] sortOrders;
    private final Looper looper = Looper.myLooper();
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    private volatile List<E> rows;

    RealmResults(RealmQuery<E> query, String[] sortFields, Sort[] sortOrders) {
        this.query = query;
        this.sortFields = sortFields;
        this.sortOrders = sortOrders;
        reload();
        query.realm.register(this);
    }

    Class<E> modelClass() {
        return query.modelClass;
    }

    private void reload() {
        List<E> list = query.run();
        Collections.sort(list, (a, b) -> {
            for (int i = 0; i < sortFields.length; i++) {
                int order = compareValues(Realm.fieldValue(a, sortFields[i]), Realm.fieldValue(b, sortFields[i]));
                if (order != 0)
                    return sortOrders[i] == Sort.ASCENDING ? order : -order;
            }
            return 0;
        });
        rows = list;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null)
            return a == b ? 0 : (a == null ? -1 : 1);
        return ((Comparable) a).compareTo(b);
    }

    void onCommit() {
        if (looper == null) {
            reload();
            notifyListeners();
            return;
        }
        if (looper == Looper.myLooper())
            reload();
        new Handler(looper).post(() -> {
            reload();
            notifyListeners();
        });
    }

    private void notifyListeners() {
        for (RealmChangeListener<RealmResults<E>> listener : listeners)
            listener.onChange(this);
    }

    /**
     * Unlike Realm, which throws IllegalStateException when a listener is added on a thread
     * without a Looper and IllegalArgumentException for a null listener, this stub accepts both;
     * with no looper, onCommit reloads and notifies on the committing thread itself.
     */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(query, new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmResults<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return new RealmResults<>(query, new String[]{fieldName1, fieldName2}, new Sort[]{sortOrder1, sortOrder2});
    }

    public boolean deleteAllFromRealm() {
        List<E> deleted = rows;
        query.realm.deleteRows(query.modelClass, deleted);
        rows = new ArrayList<>();
        return !deleted.isEmpty();
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    @Override
    public Iterator<E> iterator() {
        return rows.iterator();
    }
}
