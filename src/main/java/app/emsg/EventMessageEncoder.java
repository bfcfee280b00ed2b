/*
 * Serializes an EventMessage into bytes in the order scheme id, value, duration, id, message data.
 * One ByteArrayOutputStream and the DataOutputStream wrapped around it are reused by every call,
 * so encode calls on one instance must not overlap.
 */
package app.emsg;

import com.google.android.exoplayer2.metadata.emsg.EventMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Encodes data for {@link EventMessage} instances.
 */
public final class EventMessageEncoder {

    private final ByteArrayOutputStream byteArrayOutputStream;
    private final DataOutputStream dataOutputStream;

    /**
     * Creates a new event message encoder.
     */
    public EventMessageEncoder() {
        // 512 is only the starting capacity; the stream grows as needed for larger messages.
        byteArrayOutputStream = new ByteArrayOutputStream(512);
        dataOutputStream = new DataOutputStream(byteArrayOutputStream);
    }

    /**
     * Encodes the given {@link EventMessage} and returns the encoded data.
     *
     * @param eventMessage The event message to be encoded.
     * @return The encoded event message.
     */
    public byte[] encode(EventMessage eventMessage) {
        // Clears the previous call's output so the result holds only this message.
        byteArrayOutputStream.reset();
        try {
            writeNullTerminatedString(dataOutputStream, eventMessage.schemeIdUri);
            // A null value is written as an empty string, which produces just the terminating zero
            // byte.
            String value = eventMessage.value != null ? eventMessage.value : "";
            writeNullTerminatedString(dataOutputStream, value);
            dataOutputStream.writeLong(eventMessage.durationMs);
            dataOutputStream.writeLong(eventMessage.id);
            dataOutputStream.write(eventMessage.messageData);
            dataOutputStream.flush();
            // toByteArray returns a new array, so later reuse of the buffer does not change bytes
            // already returned.
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            // Should never happen.
            throw new RuntimeException(e);
        }
    }

    private static void writeNullTerminatedString(DataOutputStream dataOutputStream, String value)
            throws IOException {
        // writeBytes writes only the low eight bits of each char, so the text is expected to be
        // single-byte; a zero byte then marks the end of the string.
        dataOutputStream.writeBytes(value);
        dataOutputStream.writeByte(0);
    }

}
