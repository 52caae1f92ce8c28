// Stand-in for Realm Java's RealmResults: a live query result, re-run after every commit, with change listeners.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private static final List<WeakReference<RealmResults<?>>> LIVE = new ArrayList<>();

    private final Realm realm;
    private final RealmQuery<E> query;
    private List<E> items;
    private List<Object> keys;
    private List<Object[]> rows;
    /** Listener to whether its first (INITIAL) call has been made. */
    private final Map<OrderedRealmCollectionChangeListener<RealmResults<E>>, Boolean> listeners = new LinkedHashMap<>();

    RealmResults(Realm realm, RealmQuery<E> query) {
        this.realm = realm;
        this.query = query;
        items = query.run();
        snapshot();
        synchronized (LIVE) {
            LIVE.add(new WeakReference<RealmResults<?>>(this));
        }
    }

    static void forgetAll() {
        synchronized (LIVE) {
            LIVE.clear();
        }
    }

    /** Main thread, after a commit: re-runs every live result and tells its listeners what changed. */
    static void refreshAll() {
        List<RealmResults<?>> live = new ArrayList<>();
        synchronized (LIVE) {
            for (Iterator<WeakReference<RealmResults<?>>> it = LIVE.iterator(); it.hasNext(); ) {
                RealmResults<?> results = it.next().get();
                if (results == null || !results.isValid()) {
                    it.remove();
                } else {
                    live.add(results);
                }
            }
        }
        for (RealmResults<?> results : live) {
            results.refresh();
        }
    }

    private void snapshot() {
        keys = new ArrayList<>();
        rows = new ArrayList<>();
        for (E item : items) {
            keys.add(Realm.key(item));
            rows.add(Realm.values(item));
        }
    }

    private void refresh() {
        List<Object> oldKeys = keys;
        List<Object[]> oldRows = rows;
        items = query.run();
        snapshot();
        OrderedCollectionChangeSet changes = listeners.isEmpty() ? null
                : OrderedCollectionChangeSet.compare(oldKeys, oldRows, keys, rows);
        if (changes != null) {
            for (OrderedRealmCollectionChangeListener<RealmResults<E>> listener : new ArrayList<>(listeners.keySet())) {
                deliver(listener, changes);
            }
        }
    }

    /** A listener's first call is always INITIAL, whether it comes from a change or from the posted start. */
    private void deliver(OrderedRealmCollectionChangeListener<RealmResults<E>> listener, OrderedCollectionChangeSet changes) {
        Boolean started = listeners.get(listener);
        if (started == null || (started && changes == OrderedCollectionChangeSet.INITIAL)) {
            return;
        }
        listeners.put(listener, true);
        listener.onChange(this, started ? changes : OrderedCollectionChangeSet.INITIAL);
    }

    public void addChangeListener(final OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        if (!listeners.containsKey(listener)) {
            listeners.put(listener, false);
            // Posts to the main looper from any thread, where the library requires the calling
            // thread to have a looper and calls back on that thread.
            new Handler(Looper.getMainLooper()).post(() -> deliver(listener, OrderedCollectionChangeSet.INITIAL));
        }
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        // A null listener is ignored here; the library throws IllegalArgumentException.
        listeners.remove(listener);
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    public E first() {
        if (items.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return items.get(0);
    }

    /** Removes every object of this result from the store; the result is empty afterwards. */
    public boolean deleteAllFromRealm() {
        realm.checkOpen();
        Realm.checkInTransaction();
        if (items.isEmpty()) {
            return false;
        }
        for (E item : items) {
            Realm.delete((RealmModel) item);
        }
        items = new ArrayList<>();
        return true;
    }

    @Override
    public boolean isManaged() {
        return true;
    }

    @Override
    public boolean isValid() {
        return !realm.isClosed();
    }

    @Override
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        realm.checkOpen();
        return new RealmResults<>(realm, query.copy().sort(fieldName, sortOrder));
    }
}
