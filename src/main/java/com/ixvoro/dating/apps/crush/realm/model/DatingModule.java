/*
 * Realm module limiting the schema to the two chat model classes.
 */
package com.ixvoro.dating.apps.crush.realm.model;

import io.realm.annotations.RealmModule;

@RealmModule(classes = {
        ChatSessionModel.class,
        MessageBean.class
})
public class DatingModule {

}
