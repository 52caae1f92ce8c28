/*
 * Event carrying a single public boolean, hide, which its constructor sets.
 */
package com.ixvoro.dating.apps.crush.events;

import com.quavimex.common.event.IEvent;

public class HideMatchEvent implements IEvent {
    public boolean hide;

    public HideMatchEvent(boolean hide) {
        this.hide = hide;
    }
}
