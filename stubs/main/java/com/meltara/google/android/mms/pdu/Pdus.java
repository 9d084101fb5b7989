package com.meltara.google.android.mms.pdu;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ControllerBase;
import unnamed.HostedHelper;
import unnamed.MainController;

/**
 * Moves a PDU between the bundled library's form (unnamed.ControllerBase with the header map of
 * unnamed.MainController) and the framework's com.google.android.mms.pdu classes, which do the
 * parsing, composing and persisting. Both keep the headers in one map from header field to value;
 * the framework's map and its PDUs' header constructors are not public, so they are reached by
 * reflection.
 */
final class Pdus {
    private static final int MESSAGE_TYPE = 0x8c;

    private Pdus() {
    }

    @SuppressWarnings("unchecked")
    private static HashMap<Integer, Object> headerMap(com.google.android.mms.pdu.PduHeaders headers) {
        try {
            Field field = com.google.android.mms.pdu.PduHeaders.class.getDeclaredField("mHeaderMap");
            field.setAccessible(true);
            return (HashMap<Integer, Object>) field.get(headers);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static com.google.android.mms.pdu.PduHeaders headersOf(com.google.android.mms.pdu.GenericPdu pdu) {
        try {
            Field field = com.google.android.mms.pdu.GenericPdu.class.getDeclaredField("mPduHeaders");
            field.setAccessible(true);
            return (com.google.android.mms.pdu.PduHeaders) field.get(pdu);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The framework's PDU in the library's form, of the class its message type has. */
    static ControllerBase fromFramework(com.google.android.mms.pdu.GenericPdu pdu) {
        MainController headers = new MainController();
        @SuppressWarnings("unchecked")
        HashMap<Integer, Object> values = (HashMap<Integer, Object>) headers.values;
        for (Map.Entry<Integer, Object> entry : headerMap(headersOf(pdu)).entrySet()) {
            Object value = entry.getValue();
            if (value instanceof com.google.android.mms.pdu.EncodedStringValue) {
                value = new EncodedStringValue((com.google.android.mms.pdu.EncodedStringValue) value);
            } else if (value instanceof List) {
                ArrayList<EncodedStringValue> list = new ArrayList<>();
                for (Object item : (List<?>) value) {
                    list.add(new EncodedStringValue((com.google.android.mms.pdu.EncodedStringValue) item));
                }
                value = list;
            }
            values.put(entry.getKey(), value);
        }
        // Only these three framework kinds get a class of their own. A send request comes back as
        // a plain MultimediaMessagePdu, and any other type, such as a delivery report, comes back
        // as an anonymous ControllerBase, where AOSP's parser gives SendReq, DeliveryInd and the
        // like.
        if (pdu instanceof com.google.android.mms.pdu.RetrieveConf) {
            return new RetrieveConf(headers, new PduBody(((com.google.android.mms.pdu.RetrieveConf) pdu).getBody()));
        }
        if (pdu instanceof com.google.android.mms.pdu.MultimediaMessagePdu) {
            return new MultimediaMessagePdu(headers, new PduBody(((com.google.android.mms.pdu.MultimediaMessagePdu) pdu).getBody()));
        }
        if (pdu instanceof com.google.android.mms.pdu.NotificationInd) {
            return new HostedHelper(headers);
        }
        return new ControllerBase(headers) {
        };
    }

    /** The library's PDU as the framework's PDU of its message type. */
    static com.google.android.mms.pdu.GenericPdu toFramework(ControllerBase pdu) {
        com.google.android.mms.pdu.PduHeaders headers = new com.google.android.mms.pdu.PduHeaders();
        HashMap<Integer, Object> values = headerMap(headers);
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) pdu.controller.values).entrySet()) {
            Object value = entry.getValue();
            if (value instanceof EncodedStringValue) {
                value = ((EncodedStringValue) value).value;
            } else if (value instanceof List) {
                ArrayList<com.google.android.mms.pdu.EncodedStringValue> list = new ArrayList<>();
                for (Object item : (List<?>) value) {
                    list.add(((EncodedStringValue) item).value);
                }
                value = list;
            }
            values.put((Integer) entry.getKey(), value);
        }
        int type = pdu.controller.getIntValue(MESSAGE_TYPE);
        try {
            if (pdu instanceof MultimediaMessagePdu) {
                com.google.android.mms.pdu.PduBody body = ((MultimediaMessagePdu) pdu).body.body;
                Class<?> kind = type == 0x84 ? com.google.android.mms.pdu.RetrieveConf.class
                        : type == 0x80 ? com.google.android.mms.pdu.SendReq.class
                        : com.google.android.mms.pdu.MultimediaMessagePdu.class;
                return create(kind, new Class<?>[] {com.google.android.mms.pdu.PduHeaders.class, com.google.android.mms.pdu.PduBody.class}, headers, body);
            }
            Class<?> kind = type == 0x82 ? com.google.android.mms.pdu.NotificationInd.class
                    : type == 0x83 ? com.google.android.mms.pdu.NotifyRespInd.class
                    : com.google.android.mms.pdu.GenericPdu.class;
            return create(kind, new Class<?>[] {com.google.android.mms.pdu.PduHeaders.class}, headers);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static com.google.android.mms.pdu.GenericPdu create(Class<?> kind, Class<?>[] types, Object... args) throws ReflectiveOperationException {
        Constructor<?> constructor = kind.getDeclaredConstructor(types);
        constructor.setAccessible(true);
        return (com.google.android.mms.pdu.GenericPdu) constructor.newInstance(args);
    }
}
