// Stand-in for Realm's native engine, which does not load on the JVM: a small in-memory store.
package io.realm;

public interface RealmModel {
}
