package com.meltara.google.android.mms.pdu;

/**
 * Stand-in for the bundled MMS library's PduPart (AOSP com.google.android.mms.pdu.PduPart): one
 * part of a message body, held as the framework's part.
 */
public class PduPart {
    final com.google.android.mms.pdu.PduPart part;

    /**
     * Parts come only from PduBody.getPart, whereas AOSP's PduPart has a public no-argument
     * constructor.
     */
    PduPart(com.google.android.mms.pdu.PduPart part) {
        this.part = part;
    }

    public byte[] getContentType() {
        return part.getContentType();
    }

    public byte[] getData() {
        return part.getData();
    }
}
