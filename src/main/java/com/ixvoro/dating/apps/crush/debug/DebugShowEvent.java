/*
 * Marker event type for the common event interface that carries no data.
 */
package com.ixvoro.dating.apps.crush.debug;

import com.quavimex.common.event.IEvent;

public class DebugShowEvent implements IEvent {
}
