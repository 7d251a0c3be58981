// Stand-in for Realm's native engine, which does not load on the JVM: a small in-memory store.
package io.realm;

public abstract class RealmObject implements RealmModel {

    /**
     * Removes the stored object itself (as returned by a query) from its store.
     */
    public static <E extends RealmModel> void deleteFromRealm(E object) {
        // Unmanaged objects are ignored here; Realm throws.
        Realm.deleteStored(object);
    }
}
