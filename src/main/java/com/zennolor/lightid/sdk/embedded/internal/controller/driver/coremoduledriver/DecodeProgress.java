/*
 * Immutable snapshot of decode progress of the kind passed to
 * CoreModuleListener.onUpdateDecodeProgress; the protected constructor limits creation to this
 * package and subclasses.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver;

/** How far the decoding of one ID has come: percent, packets, bit lengths, and whether it is done. */
public class DecodeProgress {
    private final int progress;
    private final int packetDivisionSize;
    private final int packetDataBitLength;
    private final boolean complete;

    protected DecodeProgress(int progress, int packetDivisionSize, int packetDataBitLength, boolean complete) {
        this.progress = progress;
        this.packetDivisionSize = packetDivisionSize;
        this.packetDataBitLength = packetDataBitLength;
        this.complete = complete;
    }

    public int getProgress() {
        return progress;
    }

    public int getPacketDivisionSize() {
        return packetDivisionSize;
    }

    public int getPacketDataBitLength() {
        return packetDataBitLength;
    }

    /** The bits of the whole ID: its packets times the data bits of one packet. */
    public int getBodyBitLength() {
        // Example: 4 packets of 32 data bits give 128, and zero packets give 0.
        return packetDivisionSize * packetDataBitLength;
    }

    public boolean isComplete() {
        return complete;
    }
}
