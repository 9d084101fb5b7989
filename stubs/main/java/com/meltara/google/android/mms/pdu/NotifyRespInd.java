package com.meltara.google.android.mms.pdu;

import com.meltara.google.android.mms.InvalidHeaderValueException;

import unnamed.ControllerBase;
import unnamed.MainController;

/**
 * Stand-in for the bundled MMS library's NotifyRespInd (AOSP
 * com.google.android.mms.pdu.NotifyRespInd): the answer to a notification of a new message.
 */
public class NotifyRespInd extends ControllerBase {

    /** Message type m-notifyresp-ind (0x83), then MMS version, transaction id and status. */
    public NotifyRespInd(int mmsVersion, byte[] transactionId, int status) throws InvalidHeaderValueException {
        super(new MainController());
        controller.setOctetValue(0x83, 0x8c);
        controller.setOctetValue(mmsVersion, 0x8d);
        controller.setByteArrayValue(0x98, transactionId);
        controller.setOctetValue(status, 0x95);
    }
}
