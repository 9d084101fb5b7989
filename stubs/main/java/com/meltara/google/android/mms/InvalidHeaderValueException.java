package com.meltara.google.android.mms;

import unnamed.WapException;

/**
 * Stand-in for the bundled MMS library's InvalidHeaderValueException (AOSP
 * com.google.android.mms.InvalidHeaderValueException): a PDU header got a value it does not take.
 * Its base is the library's MmsException, which the tree holds as unnamed.WapException.
 */
public class InvalidHeaderValueException extends WapException {

    public InvalidHeaderValueException(String message) {
        super(message);
    }
}
