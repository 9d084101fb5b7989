package com.meltara.google.android.mms.pdu;

/**
 * Stand-in for the bundled MMS library's PduBody (AOSP com.google.android.mms.pdu.PduBody): the
 * parts of a message, held as the framework's body.
 */
public class PduBody {
    final com.google.android.mms.pdu.PduBody body;

    PduBody(com.google.android.mms.pdu.PduBody body) {
        this.body = body;
    }

    public int getPartsNum() {
        return body.getPartsNum();
    }

    public PduPart getPart(int index) {
        com.google.android.mms.pdu.PduPart part = body.getPart(index);
        // Each call makes a new wrapper, whereas AOSP's getPart returns the stored part itself.
        return part == null ? null : new PduPart(part);
    }
}
