package com.quavimex.common.event;

/**
 * Marker for the events posted through {@link BusManager}.
 */
public interface IEvent {
}
