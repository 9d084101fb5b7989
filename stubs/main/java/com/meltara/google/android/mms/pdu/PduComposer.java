package com.meltara.google.android.mms.pdu;

import android.content.Context;

import unnamed.ControllerBase;

/**
 * Stand-in for the bundled MMS library's PduComposer (AOSP com.google.android.mms.pdu.PduComposer):
 * the framework's composer writes the PDU's bytes.
 */
public class PduComposer {
    private final Context context;
    private final ControllerBase pdu;

    public PduComposer(Context context, ControllerBase pdu) {
        this.context = context;
        this.pdu = pdu;
    }

    /** The bytes, or null for a PDU type that is never sent. */
    public byte[] make() {
        return new com.google.android.mms.pdu.PduComposer(context, Pdus.toFramework(pdu)).make();
    }
}
