/*
 * RxPermissions checks each permission when the observable is subscribed and answers granted ones
 * at once. It asks for the rest in a single system request through a retained fragment that it
 * finds or adds on the activity. The fragment keeps one PublishSubject per permission awaiting an
 * answer, and completes and drops it when the result arrives. requestEach joins the answers in the
 * order given, and request reduces them to one Boolean.
 */
package com.quavimex.common.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.PublishSubject;

/**
 * Runtime permissions as observables. Requests go through a headless fragment added to the
 * activity, which receives the results; permissions already granted answer at once.
 */
public class RxPermissions {

    /**
     * The tag lets a second RxPermissions on the same activity, or a recreated one, find the
     * existing fragment.
     */
    private static final String TAG = "RxPermissionsFragment";

    private final FragmentActivity activity;
    /**
     * Resolved lazily on first need and then reused by this instance.
     */
    private PermissionsFragment fragment;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Emits once: true when every permission is granted.
     */
    public Observable<Boolean> request(String... permissions) {
        // all emits false as soon as one answer is denied and true once every answer is granted;
        // with no names it emits true.
        return requestEach(permissions).all(new Predicate<Permission>() {
            @Override
            public boolean test(Permission permission) {
                return permission.granted;
            }
        }).toObservable();
    }

    /**
     * Emits one Permission per name, in the order given, then completes.
     */
    public Observable<Permission> requestEach(final String... permissions) {
        // Deferred, so grants are checked at subscription time, not when requestEach is called.
        return Observable.defer(new Callable<ObservableSource<Permission>>() {
            @Override
            public ObservableSource<Permission> call() {
                List<Observable<Permission>> answers = new ArrayList<>();
                List<String> missing = new ArrayList<>();
                for (String name : permissions) {
                    if (isGranted(name)) {
                        answers.add(Observable.just(new Permission(name, true)));
                    } else {
                        // subjectFor adds the name to missing only when it is not already awaiting
                        // an answer.
                        answers.add(getFragment().subjectFor(name, missing));
                    }
                }
                if (!missing.isEmpty()) getFragment().request(missing.toArray(new String[0]));
                // concat subscribes to each answer only after the previous one completes, which
                // keeps the given order.
                return Observable.concat(answers);
            }
        });
    }

    private PermissionsFragment getFragment() {
        if (fragment == null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            fragment = (PermissionsFragment) fm.findFragmentByTag(TAG);
            if (fragment == null) {
                fragment = new PermissionsFragment();
                // The commit runs later, so the fragment may not be attached when request is first
                // called on it.
                fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            }
        }
        return fragment;
    }

    public static class PermissionsFragment extends Fragment {
        /**
         * Results carrying any other request code are ignored in onRequestPermissionsResult.
         */
        private static final int REQUEST_CODE = 42;

        /**
         * Keyed by permission name: callers asking for the same permission share one subject until
         * its answer arrives.
         */
        private final Map<String, PublishSubject<Permission>> subjects = new HashMap<>();
        private final List<String> pending = new ArrayList<>();

        public PermissionsFragment() {
            // Retained, so pending subjects survive the activity being recreated.
            setRetainInstance(true);
        }

        Observable<Permission> subjectFor(String name, List<String> toRequest) {
            PublishSubject<Permission> subject = subjects.get(name);
            // A permission already waiting for its answer is not asked again.
            if (subject == null) {
                subject = PublishSubject.create();
                subjects.put(name, subject);
                toRequest.add(name);
            }
            return subject;
        }

        void request(String[] permissions) {
            if (isAdded()) {
                requestPermissions(permissions, REQUEST_CODE);
            } else {
                // Not attached yet: asked as soon as the transaction adds the fragment.
                for (String p : permissions) pending.add(p);
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Sends the permissions that arrived before attachment, once, then forgets them.
            if (!pending.isEmpty()) {
                String[] permissions = pending.toArray(new String[0]);
                pending.clear();
                requestPermissions(permissions, REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode != REQUEST_CODE) return;
            for (int i = 0; i < permissions.length; i++) {
                // Removed, so a later request for the same name asks the system again.
                PublishSubject<Permission> subject = subjects.remove(permissions[i]);
                if (subject == null) continue;
                // A missing grant result, as with an empty grantResults array, counts as not
                // granted.
                boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                subject.onNext(new Permission(permissions[i], granted));
                subject.onComplete();
            }
        }
    }
}
