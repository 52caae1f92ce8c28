/*
 * Binds a managed Realm ordered collection to a RecyclerView through MultiItemTypeAdapter. It
 * turns each Realm change set into removal, insertion and change notifications, shifted past the
 * header rows. With auto-update on, the change listener is registered on attach, removed on
 * detach, and moved from the old collection to the new one in updateData. Null or invalid data
 * reads as an empty list.
 */
package com.ixvoro.dating.apps.crush.realm;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

import com.quavimex.common.ui.adapter.MultiItemTypeAdapter;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollection;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.RealmResults;

public class RealmRecyclerViewAdapter<T extends RealmModel> extends MultiItemTypeAdapter<T> {


    /**
     * Built only when auto-update is on and null otherwise. Every add and remove call is guarded
     * by hasAutoUpdates, so the null listener is never registered.
     */
    private OrderedRealmCollectionChangeListener listener;
    /**
     * Decides whether modified rows are redrawn. The three-argument constructor passes true.
     */
    private boolean updateOnModification;

    @Nullable
    private OrderedRealmCollection<T> adapterData;
    /**
     * Optional outside callback. It gets every change set first, including the initial one, before
     * any rows are notified.
     */
    private onRealmDataChangeListener onRealmDataChangeListener;

    private OrderedRealmCollectionChangeListener createListener() {
        return new OrderedRealmCollectionChangeListener() {
            @Override
            public void onChange(Object o, OrderedCollectionChangeSet changes) {
                if (onRealmDataChangeListener != null) {
                    onRealmDataChangeListener.onChange(o, changes);
                }
                // The first delivery after registration carries no ranges, so the whole list is
                // refreshed.
                if (changes.getState() == OrderedCollectionChangeSet.State.INITIAL) {
                    notifyDataSetChanged();
                    return;
                }
                // For deletions, the adapter has to be notified in reverse order.
                OrderedCollectionChangeSet.Range[] deletions = changes.getDeletionRanges();
                // Realm indices count only collection items, while adapter positions also count
                // the header rows. For example, with 2 headers, a deletion at startIndex 0 of
                // length 3 becomes notifyItemRangeRemoved(2, 3).
                int filterHeaderCount = getHeaderLayoutCount();

                // Removing the later ranges first keeps the start indices of the earlier ranges
                // correct. With deletions [1,1] and [5,2], removing position 1 first would shift
                // the second range to 4.
                for (int i = deletions.length - 1; i >= 0; i--) {
                    OrderedCollectionChangeSet.Range range = deletions[i];
                    notifyItemRangeRemoved(range.startIndex+filterHeaderCount, range.length);
                }

                // Insertions are handled after deletions because their indices refer to the
                // collection after the change.
                OrderedCollectionChangeSet.Range[] insertions = changes.getInsertionRanges();
                for (OrderedCollectionChangeSet.Range range : insertions) {
                    notifyItemRangeInserted(range.startIndex+filterHeaderCount, range.length);
                }

                // When this is off, in-place modifications leave rows untouched and only
                // structural changes are shown.
                if (!updateOnModification) {
                    return;
                }
                OrderedCollectionChangeSet.Range[] modifications = changes.getChangeRanges();
                for (OrderedCollectionChangeSet.Range range : modifications) {
                    notifyItemRangeChanged(range.startIndex+filterHeaderCount, range.length);
                }
            }
        };
    }

    private final boolean hasAutoUpdates;

    /**
     * Same as the four-argument constructor, with modified rows redrawn.
     */
    public RealmRecyclerViewAdapter(Context context, @Nullable OrderedRealmCollection<T> data, boolean autoUpdate) {
        this(context, data, autoUpdate, true);
    }

    public RealmRecyclerViewAdapter(Context context, OrderedRealmCollection<T> data, boolean autoUpdate,
                                    boolean updateOnModification) {
        super(context, data);
        // A null collection is accepted and treated as empty. An unmanaged one is rejected after
        // super has already stored it.
        if (data != null && !data.isManaged()) {
            throw new IllegalStateException("Only use this adapter with managed RealmCollection, " +
                    "for un-managed lists you can just use the BaseRecyclerViewAdapter");
        }


        this.adapterData = data;
        this.hasAutoUpdates = autoUpdate;
        if (hasAutoUpdates) {
            listener = createListener();
        } else {
           listener=null;
        }

        this.updateOnModification = updateOnModification;
    }

    public void setOnRealmDataChangeListener(onRealmDataChangeListener onRealmDataChangeListener) {
        this.onRealmDataChangeListener = onRealmDataChangeListener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Registration lasts only while the adapter is attached. The validity check skips null
        // collections and collections that are no longer valid.
        if (hasAutoUpdates && isDataValid()) {
            addListener(adapterData);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (hasAutoUpdates && isDataValid()) {
            removeListener(adapterData);
        }
    }

    @Override
    public int getItemCount() {
        // Reports 0 for null or invalid data, so RecyclerView never reads from a closed or deleted
        // collection.
        return isDataValid() ? super.getItemCount() : 0;
    }

    @Override
    public boolean isNullOrEmpty() {
        // Null or invalid data counts as empty.
        return isDataValid() ? adapterData.isEmpty() : true;
    }

    @Override
    @Nullable
    public T getItem(int index) {
        // Negative indexes throw. An index at or past the collection size returns null instead of
        // throwing.
        if (index < 0) {
            throw new IllegalArgumentException("Only indexes >= 0 are allowed. Input was: " + index);
        }
        if (adapterData != null) {
            if (index >= adapterData.size()) return null;
        }
        return isDataValid() ? adapterData.get(index) : null;
    }

    @Nullable
    public OrderedRealmCollection<T> getData() {
        return adapterData;
    }


    /**
     * Only RealmResults and RealmList are handled; any other OrderedRealmCollection type throws.
     */
    private void addListener(@NonNull OrderedRealmCollection<T> data) {
        if (data instanceof RealmResults) {
            RealmResults<T> results = (RealmResults<T>) data;
            results.addChangeListener(listener);
        } else if (data instanceof RealmList) {
            RealmList<T> list = (RealmList<T>) data;
            list.addChangeListener(listener);
        } else {
            throw new IllegalArgumentException("RealmCollection not supported: " + data.getClass());
        }
    }

    private void removeListener(@NonNull OrderedRealmCollection<T> data) {
        if (data instanceof RealmResults) {
            RealmResults<T> results = (RealmResults<T>) data;
            results.removeChangeListener(listener);
        } else if (data instanceof RealmList) {
            RealmList<T> list = (RealmList<T>) data;
            list.removeChangeListener(listener);
        } else {
            throw new IllegalArgumentException("RealmCollection not supported: " + data.getClass());
        }
    }

    private boolean isDataValid() {
        return adapterData != null && adapterData.isValid();
    }

    /**
     * The listener is taken off the old collection before the field is swapped. Otherwise the old
     * collection would keep firing change notifications into this adapter. The full refresh then
     * redraws everything for the new data.
     */
    public void updateData(@Nullable OrderedRealmCollection<T> data) {
        if (hasAutoUpdates) {
            if (isDataValid()) {
                removeListener(this.adapterData);
            }
            if (data != null) {
                addListener(data);
            }
        }
        this.adapterData = data;
        notifyDataSetChanged();
    }


}
