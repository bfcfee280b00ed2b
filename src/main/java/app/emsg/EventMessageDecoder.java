/*
 * Parses an emsg metadata payload into an ExoPlayer EventMessage wrapped in Metadata. It reads two
 * strings, then duration and id as longs, then the remaining bytes, in the same field order
 * EventMessageEncoder writes.
 */
package app.emsg;

import mediautil.ByteReader;
import mediautil.Checks;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.emsg.EventMessage;

import java.nio.ByteBuffer;
import java.util.Arrays;

import metadata.BufferMetadataDecoder;
import metadata.MetadataInput;

public final class EventMessageDecoder extends BufferMetadataDecoder {
    @Override
    protected Metadata decode(MetadataInput metadataInputBuffer, ByteBuffer buffer) {
        byte[] data = buffer.array();
        // Uses the limit rather than the array length, so bytes past the limit in the backing
        // array are ignored; the buffer must expose an array whose data starts at index zero.
        int size = buffer.limit();
        return new Metadata(decodeEventMessage(new ByteReader(data, size)));
    }

    public EventMessage decodeEventMessage(ByteReader emsgData) {
        // Both strings must be present, because checkNotNull rejects a null read.
        String schemeIdUri = Checks.checkNotNull(emsgData.readString());
        String value = Checks.checkNotNull(emsgData.readString());
        long durationMs = emsgData.readLong();
        long id = emsgData.readLong();

        // Everything from the current position up to the limit becomes the message body, so an
        // empty tail gives an empty array.
        byte[] messageData = Arrays.copyOfRange(emsgData.getData(), emsgData.getPosition(), emsgData.getLimit());

        return new EventMessage(schemeIdUri, value, durationMs, id, messageData);
    }
}
