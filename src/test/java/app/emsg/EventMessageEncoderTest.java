/*
 * Checks the byte layout written by EventMessageEncoder against one built by hand with
 * DataOutputStream, and that one encoder can encode a longer message and then a shorter one.
 */
package app.emsg;

import static org.junit.Assert.assertArrayEquals;

import com.google.android.exoplayer2.metadata.emsg.EventMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EventMessageEncoderTest {

    /**
     * Layout: ASCII scheme, NUL, ASCII value, NUL, duration and id as 8-byte big-endian longs,
     * then the raw data.
     */
    private static byte[] expected(String scheme, String value, long durationMs, long id, byte[] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(scheme.getBytes("US-ASCII"));
        out.write(0);
        out.write(value.getBytes("US-ASCII"));
        out.write(0);
        out.writeLong(durationMs);
        out.writeLong(id);
        out.write(data);
        return bytes.toByteArray();
    }

    @Test
    public void writesSchemeValueDurationIdAndDataAndReusesItsBuffer() throws Exception {
        EventMessageEncoder encoder = new EventMessageEncoder();
        byte[] data = {1, 2, 3};

        // The first message takes 24 + 1 + 1 + 1 + 8 + 8 + 3 = 46 bytes and the second only 7 + 1
        // + 0 + 1 + 8 + 8 + 0 = 25, so any stale tail would break the second comparison.
        assertArrayEquals(expected("urn:scte:scte35:2013:bin", "1", 3000, 42, data),
                encoder.encode(new EventMessage("urn:scte:scte35:2013:bin", "1", 3000, 42, data)));
        // A null value is written as an empty string; the earlier message leaves nothing behind.
        assertArrayEquals(expected("urn:id3", "", 0, 7, new byte[0]),
                encoder.encode(new EventMessage("urn:id3", null, 0, 7, new byte[0])));
    }
}
