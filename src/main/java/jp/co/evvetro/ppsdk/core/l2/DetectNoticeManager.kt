package jp.co.evvetro.ppsdk.core.l2

import jp.co.evvetro.ppsdk.core.interfaces.PP3CDetectNoticeManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity

/**
 * Relays detections between libraries: one handler per event type.
 */
class DetectNoticeManager : PP3CDetectNoticeManagerIF {
    private val events = HashMap<PP3CLibraryRelayDataEntity.EventType, (PP3CLibraryRelayDataEntity) -> Unit>()

    @Synchronized
    override fun setEvent(eventType: PP3CLibraryRelayDataEntity.EventType, event: (PP3CLibraryRelayDataEntity) -> Unit) {
        events[eventType] = event
    }

    override fun triggerEvent(eventType: PP3CLibraryRelayDataEntity.EventType, data: PP3CLibraryRelayDataEntity): Boolean {
        val event = synchronized(this) { events[eventType] } ?: return false
        event(data)
        return true
    }
}
