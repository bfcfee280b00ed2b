package jp.co.evvetro.ppsdk.core.interfaces;

/**
 * Data one library hands to another through the SDK's detect-notice events: a detected notice (what
 * triggered it) or a detection request (an inside-push id).
 */
public class PP3CLibraryRelayDataEntity {

    /** The events libraries register for. */
    public enum EventType {
        notice,
        geo
    }

    /** What triggered a notice. */
    public enum TriggerKind {
        time,
        geo,
        beacon
    }

    /** The trigger's event. */
    public enum TriggerEventType {
        enter,
        exit,
        stay
    }

    /** A detection request for an inside push. */
    public static class DetectDataEntity {
        private final int insidePushId;

        public DetectDataEntity(int insidePushId) {
            this.insidePushId = insidePushId;
        }

        public int getInsidePushId() {
            return insidePushId;
        }
    }

    /** A notice to show and what triggered it. */
    public static class NoticeDataEntity {
        private final int notificationId;
        private final TriggerKind triggerKind;
        private final Integer triggerId;
        private final Integer triggerTagId;
        private final TriggerEventType triggerEvent;

        public NoticeDataEntity(int notificationId, TriggerKind triggerKind, Integer triggerId,
                                Integer triggerTagId, TriggerEventType triggerEvent) {
            this.notificationId = notificationId;
            this.triggerKind = triggerKind;
            this.triggerId = triggerId;
            this.triggerTagId = triggerTagId;
            this.triggerEvent = triggerEvent;
        }

        public int getNotificationId() {
            return notificationId;
        }

        public TriggerKind getTriggerKind() {
            return triggerKind;
        }

        public Integer getTriggerId() {
            return triggerId;
        }

        public Integer getTriggerTagId() {
            return triggerTagId;
        }

        public TriggerEventType getTriggerEvent() {
            return triggerEvent;
        }
    }

    private NoticeDataEntity noticeDataEntity;
    private DetectDataEntity detectDataEntity;

    public NoticeDataEntity getNoticeDataEntity() {
        return noticeDataEntity;
    }

    public void setNoticeDataEntity(NoticeDataEntity noticeDataEntity) {
        this.noticeDataEntity = noticeDataEntity;
    }

    public DetectDataEntity getDetectDataEntity() {
        return detectDataEntity;
    }

    public void setDetectDataEntity(DetectDataEntity detectDataEntity) {
        this.detectDataEntity = detectDataEntity;
    }
}
