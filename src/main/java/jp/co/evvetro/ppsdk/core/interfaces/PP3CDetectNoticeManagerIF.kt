package jp.co.evvetro.ppsdk.core.interfaces

/**
 * Relays detections between libraries: a library registers the handler of an event type, another
 * triggers it.
 */
interface PP3CDetectNoticeManagerIF {
    fun setEvent(eventType: PP3CLibraryRelayDataEntity.EventType, event: (PP3CLibraryRelayDataEntity) -> Unit)

    /** Runs the handler registered for eventType; false when none is registered. */
    fun triggerEvent(eventType: PP3CLibraryRelayDataEntity.EventType, data: PP3CLibraryRelayDataEntity): Boolean
}
