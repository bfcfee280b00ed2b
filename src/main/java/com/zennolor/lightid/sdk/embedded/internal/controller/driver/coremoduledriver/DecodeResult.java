/*
 * Turns the core-module decoder's result info into a DecodeResult. Progress and packet sizes pass
 * through to DecodeProgress. Completion needs both status bit 0x4 and a non-null id, so a set bit
 * with no id still reads as incomplete.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver;

/** The light-ID decoder's report on a frame: the progress, and the ID once it is complete (status bit 0x4). */
public class DecodeResult extends DecodeProgress {
    private final String id;

    public DecodeResult(IDCoreModuleDriver.IDCoreModuleDecodeResultInfo info) {
        this(info.progress, info.packetDivisionSize, info.packetDatapartLength,
                (info.decodeStatus & 4L) != 0 && info.id != null, info.id);
    }

    protected DecodeResult(int progress, int packetDivisionSize, int packetDataBitLength, boolean complete, String id) {
        super(progress, packetDivisionSize, packetDataBitLength, complete);
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
