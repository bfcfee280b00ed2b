/*
 * Estimates the duration of an MPEG program stream from the system clock reference (SCR) in the
 * last pack header near the end of the input and in the first one near the start. The caller calls
 * readDuration repeatedly, and a return of 1 means positionHolder holds a byte position to seek to
 * before the next call. The end is scanned before the start, and both scans peek into the shared
 * scratch buffer. Once hasReachedStart is true, getDurationUs gives the result, or the sentinel if
 * either SCR was missing.
 */
package app.media.ps;

import androidx.media3.datasource.AssetDataSource;
import androidx.media3.datasource.ContentDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.HttpDataSource$HttpDataSourceException;
import androidx.media3.datasource.RawResourceDataSource;
import androidx.media3.datasource.UdpDataSource;

import common.ClockMode;
import common.ParsableByteArray;
import common.TimestampAdjuster;

import extractor.ExtractorInput;
import extractor.PositionHolder;

import java.io.EOFException;
import java.io.InterruptedIOException;

final class PsDurationReader {
   /**
    * -9223372036854775807L is the no-value sentinel throughout, and durationUs keeps it unless
    * both SCRs are found.
    */
   private long durationUs = -9223372036854775807L;
   private boolean endScanned;
   private long firstScrTimeUs = -9223372036854775807L;
   private long lastScrTimeUs = -9223372036854775807L;
   private boolean reachedStart;
   private final ParsableByteArray scratch = new ParsableByteArray();
   private boolean startScanned;
   /**
    * Offset 0. Converts both SCRs in readDuration and is also handed out by getTimestampAdjuster.
    */
   private final TimestampAdjuster timestampAdjuster = new TimestampAdjuster(0L);

   private static boolean isPackHeader(byte[] data) {
      boolean result = false;
      // Tests the fixed bits of an MPEG-2 pack header after the start code: the '01' prefix and a
      // marker bit in byte 0, marker bits in bytes 2, 4 and 5, and the two set bits that end byte
      // 8.
      if ((data[0] & 196) != 68) {
         return false;
      } else if ((data[2] & 4) != 4) {
         return false;
      } else if ((data[4] & 4) != 4) {
         return false;
      } else if ((data[5] & 1) != 1) {
         return false;
      } else {
         boolean matches = result;
         if ((data[8] & 3) == 3) {
            matches = true;
         }

         return matches;
      }
   }

   private int initialSeekToZero(ExtractorInput input) {
      // Empties the scratch buffer, marks the scan as finished and resets the peek position. It
      // stores no seek target and returns 0.
      this.scratch.reset(ClockMode.EMPTY_BYTE_ARRAY);
      this.reachedStart = true;
      input.resetPeekPosition();
      return 0;
   }

   private int readPackBytes(byte[] data, int piTimestampArrayForDump) {
      // Reads four bytes at the offset as a big-endian int, so 00 00 01 BA gives 442.
      return (data[piTimestampArrayForDump] & 255) << 24 | (data[piTimestampArrayForDump + 1] & 255) << 16 | (data[piTimestampArrayForDump + 2] & 255) << 8 | data[piTimestampArrayForDump + 3] & 255;
   }

   // Returns 1 after storing a seek target in positionHolder, 0 once the scan is done.
   private int scanStart(ExtractorInput input, PositionHolder positionHolder) throws AssetDataSource.AssetDataSourceException,
         ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException,
         HttpDataSource$HttpDataSourceException, RawResourceDataSource.RawResourceDataSourceException,
         UdpDataSource.UdpDataSourceException, EOFException, InterruptedIOException {
      // Peeks at most 20000 bytes from position 0, so a 12000-byte input is read whole.
      int length = (int)Math.min(20000L, input.getLength());
      if (input.getPosition() != 0L) {
         positionHolder.position = 0L;
         return 1;
      } else {
         this.scratch.reset(length);
         input.resetPeekPosition();
         input.peekFully(this.scratch.getData(), 0, length);
         this.firstScrTimeUs = this.findStartScr(this.scratch);
         this.startScanned = true;
         return 0;
      }
   }

   // 442 is the pack start code 0x000001BA.
   private long findStartScr(ParsableByteArray buffer) {
      int start = buffer.getPosition();
      int limit = buffer.limit();

      // Stops at limit - 4 so that readPackBytes has four bytes to read. A start code whose next 9
      // bytes are missing or fail isPackHeader is skipped, and the search goes on.
      for(int index = start; index < limit - 3; ++index) {
         if (this.readPackBytes(buffer.getData(), index) == 442) {
            buffer.setPosition(index + 4);
            long ts = readScrTimestamp(buffer);
            if (ts != -9223372036854775807L) {
               return ts;
            }
         }
      }

      return -9223372036854775807L;
   }

   // Returns 1 after storing a seek target in positionHolder, 0 once the scan is done.
   private int scanEnd(ExtractorInput input, PositionHolder positionHolder) throws AssetDataSource.AssetDataSourceException,
         ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException,
         HttpDataSource$HttpDataSourceException, RawResourceDataSource.RawResourceDataSourceException,
         UdpDataSource.UdpDataSourceException, EOFException, InterruptedIOException {
      long inputLength = input.getLength();
      int length = (int)Math.min(20000L, inputLength);
      // Example: a 1,000,000-byte input gives a length of 20000 and a target of 980000. Until the
      // input is at that position, the method stores the target and returns 1.
      inputLength -= (long)length;
      if (input.getPosition() != inputLength) {
         positionHolder.position = inputLength;
         return 1;
      } else {
         this.scratch.reset(length);
         input.resetPeekPosition();
         input.peekFully(this.scratch.getData(), 0, length);
         this.lastScrTimeUs = this.findEndScr(this.scratch);
         this.endScanned = true;
         return 0;
      }
   }

   private long findEndScr(ParsableByteArray buffer) {
      int index = buffer.getPosition();

      // Searches backwards from the last full four-byte window, so the first valid match is the
      // last pack header in the window.
      for(int searchBegin = buffer.limit() - 4; searchBegin >= index; --searchBegin) {
         if (this.readPackBytes(buffer.getData(), searchBegin) == 442) {
            buffer.setPosition(searchBegin + 4);
            long ts = readScrTimestamp(buffer);
            if (ts != -9223372036854775807L) {
               return ts;
            }
         }
      }

      return -9223372036854775807L;
   }

   public static long readScrTimestamp(ParsableByteArray buffer) {
      // Reads the 9 bytes after the start code and then restores the start position, so the buffer
      // is not advanced. Fewer than 9 bytes left gives the sentinel.
      int sectionStartPosition = buffer.getPosition();
      if (buffer.bytesLeft() < 9) {
         return -9223372036854775807L;
      } else {
         byte[] scrBytes = new byte[9];
         buffer.readBytes(scrBytes, 0, 9);
         buffer.setPosition(sectionStartPosition);
         return !isPackHeader(scrBytes) ? -9223372036854775807L : parseScr(scrBytes);
      }
   }

   private static long parseScr(byte[] scrBytes) {
      int b0 = scrBytes[0];
      int b1 = scrBytes[1];
      int b2 = scrBytes[2];
      int b3 = scrBytes[3];
      // Rebuilds the 33-bit SCR base from bytes 0 to 4 while skipping marker bits. It takes byte 0
      // bits 5-3 and 1-0, all of byte 1, byte 2 bits 7-3 and 1-0, all of byte 3 and byte 4 bits
      // 7-3. Example: the bytes 44 00 04 00 0C give 1.
      return (long)(b0 & 56) >> 3 << 30 | (long)(b0 & 3) << 28 | (long)(b1 & 255) << 20 | (long)(b2 & 248) >> 3 << 15 | (long)(b2 & 3) << 13 | (long)(b3 & 255) << 5 | (long)(scrBytes[4] & 248) >> 3;
   }

   public long getDurationUs() {
      return this.durationUs;
   }

   public TimestampAdjuster getTimestampAdjuster() {
      return this.timestampAdjuster;
   }

   public boolean hasReachedStart() {
      return this.reachedStart;
   }

   public int readDuration(ExtractorInput input, PositionHolder positionHolder) throws AssetDataSource.AssetDataSourceException,
         ContentDataSource.ContentDataSourceException, FileDataSource.FileDataSourceException,
         HttpDataSource$HttpDataSourceException, RawResourceDataSource.RawResourceDataSourceException,
         UdpDataSource.UdpDataSourceException, EOFException, InterruptedIOException {
      // Order: the end scan, then the start scan. A missing SCR at either end finishes early
      // through initialSeekToZero and leaves the duration unset.
      if (!this.endScanned) {
         return this.scanEnd(input, positionHolder);
      } else if (this.lastScrTimeUs == -9223372036854775807L) {
         return this.initialSeekToZero(input);
      } else if (!this.startScanned) {
         return this.scanStart(input, positionHolder);
      } else if (this.firstScrTimeUs == -9223372036854775807L) {
         return this.initialSeekToZero(input);
      } else {
         // The first SCR is adjusted first and the last SCR second, through the
         // greater-than-previous variant. Their difference becomes durationUs.
         long startTimeUs = this.timestampAdjuster.adjustTsTimestamp(this.firstScrTimeUs);
         this.durationUs = this.timestampAdjuster.adjustTsTimestampGreaterThanPreviousTimestamp(this.lastScrTimeUs) - startTimeUs;
         return this.initialSeekToZero(input);
      }
   }
}
