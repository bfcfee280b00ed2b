/*
 * Adapts a WMResult to the DecodeResult shape. Its fractional progress becomes a whole percentage
 * by truncation, so 0.555 gives 55. Its id is split at the first colon into the frame ID and the
 * sub ID.
 */
package com.zennolor.lightid.sdk.embedded.internal.controller.driver.coremoduledriver;

/**
 * The frame-ID decoder's report: progress, and once complete the frame ID with its branch number
 * (the decoder's ID reads "&lt;frame ID&gt;:&lt;branch&gt;").
 */
public class FrameIdProgress extends DecodeResult {
    private final String subId;

    public FrameIdProgress(WMResult result) {
        super((int) (result.progress * 100), 0, 0, (result.status & 4) != 0, idPart(result.id, 0));
        this.subId = idPart(result.id, 1);
    }

    /**
     * Splits at the first colon only: "A:B:C" gives "A" and "B:C", and "A" gives "A" and "". A
     * null id gives null for the ID and "" for the sub ID.
     */
    private static String idPart(String id, int part) {
        if (id == null) {
            return part == 0 ? null : "";
        }
        String[] parts = id.split(":", 2);
        return part < parts.length ? parts[part] : "";
    }

    public String getSubId() {
        return subId;
    }
}
