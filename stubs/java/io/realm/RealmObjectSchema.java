// Stand-in for Realm's native engine, which does not load on the JVM: a small in-memory store.
package io.realm;

public class RealmObjectSchema {

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        // Adds nothing here, unlike Realm.
        return this;
    }
}
