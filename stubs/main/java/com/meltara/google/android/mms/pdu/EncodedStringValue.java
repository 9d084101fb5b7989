package com.meltara.google.android.mms.pdu;

/**
 * Stand-in for the bundled MMS library's EncodedStringValue (AOSP
 * com.google.android.mms.pdu.EncodedStringValue): a header text with its character set, held as
 * the framework's value.
 */
public class EncodedStringValue {
    final com.google.android.mms.pdu.EncodedStringValue value;

    /**
     * There is no public constructor here, unlike AOSP's EncodedStringValue, which builds one from
     * text or bytes.
     */
    EncodedStringValue(com.google.android.mms.pdu.EncodedStringValue value) {
        this.value = value;
    }

    public String getString() {
        return value.getString();
    }
}
