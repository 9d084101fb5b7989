package com.meltara.google.android.mms.pdu;

import unnamed.ControllerBase;
import unnamed.MainController;

/**
 * Stand-in for the bundled MMS library's MultimediaMessagePdu (AOSP
 * com.google.android.mms.pdu.MultimediaMessagePdu): a PDU with a body. Its base is the library's
 * GenericPdu, which the tree holds as unnamed.ControllerBase with its PduHeaders
 * (unnamed.MainController).
 */
public class MultimediaMessagePdu extends ControllerBase {
    final PduBody body;

    public MultimediaMessagePdu(MainController headers, PduBody body) {
        super(headers);
        this.body = body;
    }

    public PduBody getBody() {
        return body;
    }

    /** The Subject header (0x96). */
    public EncodedStringValue getSubject() {
        return controller.getEncodedValue(0x96);
    }
}
