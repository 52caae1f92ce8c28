/*
 * Receives either the picked images or the Permission whose request did not succeed.
 */
package com.quavimex.common.photo;

import com.quavimex.common.imagepicker.entity.LocalMedia;
import com.quavimex.common.permission.Permission;

import java.util.List;

public interface PhotoResultListener {
    void onUpdatePhoto(List<LocalMedia> pics);

    void onRequestPermissionFail(Permission permission);
}
