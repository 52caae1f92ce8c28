/*
 * Event type with no fields; only its class tells listeners anything.
 */
package com.ixvoro.dating.apps.crush.events;

import com.quavimex.common.event.IEvent;

public class ReSearchEvent implements IEvent {
}
