package com.meltara.google.android.mms.pdu;

import unnamed.ControllerBase;

/**
 * Stand-in for the bundled MMS library's PduParser (AOSP com.google.android.mms.pdu.PduParser):
 * the framework's parser reads the bytes; the PDU comes back in the library's form.
 */
public class PduParser {
    private final byte[] data;

    public PduParser(byte[] data) {
        this.data = data;
    }

    /** The PDU, or null when the bytes are no valid PDU. */
    public ControllerBase parse() {
        com.google.android.mms.pdu.GenericPdu pdu = new com.google.android.mms.pdu.PduParser(data, true).parse();
        return pdu == null ? null : Pdus.fromFramework(pdu);
    }
}
