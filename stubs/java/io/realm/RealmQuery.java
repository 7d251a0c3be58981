// Stand-in for Realm's native engine, which does not load on the JVM: a small in-memory store.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Conditions over the model's Java fields, all of which must hold.
 */
public class RealmQuery<E> {
    private interface Condition {
        boolean matches(Object row);
    }

    final Realm realm;
    final Class<E> modelClass;
    private final List<Condition> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> modelClass) {
        this.realm = realm;
        this.modelClass = modelClass;
    }

    public RealmQuery<E> equalTo(final String fieldName, final String value) {
        // The field name is checked only when a row is tested, so a bad name on an empty table
        // passes; Realm rejects it when the condition is added.
        conditions.add(row -> Objects.equals(Realm.fieldValue(row, fieldName), value));
        return this;
    }

    public RealmQuery<E> equalTo(final String fieldName, final Long value) {
        conditions.add(row -> sameNumber(Realm.fieldValue(row, fieldName), value));
        return this;
    }

    public RealmQuery<E> notEqualTo(final String fieldName, final Long value) {
        conditions.add(row -> !sameNumber(Realm.fieldValue(row, fieldName), value));
        return this;
    }

    public RealmQuery<E> contains(final String fieldName, final String value, final Case casing) {
        conditions.add(row -> {
            Object field = Realm.fieldValue(row, fieldName);
            if (field == null || value == null)
                return false;
            if (casing == Case.INSENSITIVE)
                return field.toString().toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
            return field.toString().contains(value);
        });
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, new String[0], new Sort[0]);
    }

    public E findFirst() {
        List<E> rows = run();
        return rows.isEmpty() ? null : rows.get(0);
    }

    @SuppressWarnings("unchecked")
    List<E> run() {
        List<E> rows = new ArrayList<>();
        for (Object row : realm.rows(modelClass)) {
            boolean matches = true;
            for (Condition condition : conditions)
                matches = matches && condition.matches(row);
            if (matches)
                rows.add((E) row);
        }
        return rows;
    }

    private static boolean sameNumber(Object field, Long value) {
        if (field == null || value == null)
            return field == value;
        return ((Number) field).longValue() == value;
    }
}
