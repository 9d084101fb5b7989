package com.meltara.google.android.mms.pdu;

import unnamed.MainController;

/**
 * Stand-in for the bundled MMS library's RetrieveConf (AOSP
 * com.google.android.mms.pdu.RetrieveConf): a downloaded message.
 */
public class RetrieveConf extends MultimediaMessagePdu {

    public RetrieveConf(MainController headers, PduBody body) {
        super(headers, body);
    }

    /** The Transaction-Id header (0x98). */
    public byte[] getTransactionId() {
        return controller.getByteArray(0x98);
    }
}
