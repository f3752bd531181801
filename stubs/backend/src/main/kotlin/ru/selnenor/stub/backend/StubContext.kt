/*
 * Backend stand-in (stubs/backend), not the product's server: the parts wired together.
 */
package ru.selnenor.stub.backend

/**
 * The state and services one server instance shares with its routes and sockets.
 */
class StubContext(val settings: StubSettings) {
    val store = StubStore(settings)
    val relay = PushRelay(store)
    val hub = EventHub(store, relay)
    val views = StubViews(store, hub)
    val engine = ChatEngine(store, hub, views)
    val calls = CallSignaling(store, hub, engine)

    init {
        hub.onPresenceChanged = engine::presenceChanged
    }
}
