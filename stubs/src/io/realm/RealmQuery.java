// Stand-in for Realm Java's RealmQuery: equality filters and one sort over the in-memory store.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Field> filterFields = new ArrayList<>();
    private final List<Object> filterValues = new ArrayList<>();
    private Field sortField;
    private Sort sortOrder;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return filter(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return filter(fieldName, value);
    }

    /**
     * The field's type is not checked against the value, so a mismatch matches nothing, where the
     * library throws IllegalArgumentException.
     */
    private RealmQuery<E> filter(String fieldName, Object value) {
        filterFields.add(Realm.field(clazz, fieldName));
        filterValues.add(value);
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        sortField = Realm.field(clazz, fieldName);
        this.sortOrder = sortOrder;
        return this;
    }

    public RealmResults<E> findAll() {
        realm.checkOpen();
        return new RealmResults<>(realm, this);
    }

    public E findFirst() {
        realm.checkOpen();
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    RealmQuery<E> copy() {
        RealmQuery<E> copy = new RealmQuery<>(realm, clazz);
        copy.filterFields.addAll(filterFields);
        copy.filterValues.addAll(filterValues);
        copy.sortField = sortField;
        copy.sortOrder = sortOrder;
        return copy;
    }

    /** Matching stored objects, in insertion order unless sorted (stable, nulls first ascending). */
    List<E> run() {
        List<E> found = new ArrayList<>();
        Realm.LOCK.lock();
        try {
            for (RealmModel object : Realm.objects(clazz)) {
                if (matches(object)) {
                    found.add(clazz.cast(object));
                }
            }
        } finally {
            Realm.LOCK.unlock();
        }
        if (sortField != null) {
            Comparator<E> comparator = (a, b) -> compare(Realm.get(sortField, a), Realm.get(sortField, b));
            Collections.sort(found, sortOrder == Sort.DESCENDING ? comparator.reversed() : comparator);
        }
        return found;
    }

    private boolean matches(Object object) {
        for (int i = 0; i < filterFields.size(); i++) {
            Object actual = Realm.get(filterFields.get(i), object);
            Object wanted = filterValues.get(i);
            boolean same = actual instanceof Number && wanted instanceof Number
                    ? ((Number) actual).longValue() == ((Number) wanted).longValue()
                    : Objects.equals(actual, wanted);
            if (!same) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
