// Stand-in for Realm's native engine, which does not load on the JVM: a small in-memory store.
// The store keeps no file, so no stored schema ever needs migrating; this only carries the schema.
package io.realm;

public class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();

    public RealmSchema getSchema() {
        return schema;
    }
}
