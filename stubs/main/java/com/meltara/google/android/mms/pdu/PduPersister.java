package com.meltara.google.android.mms.pdu;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;
import java.util.HashMap;

import unnamed.ControllerBase;
import unnamed.WapException;

/**
 * Stand-in for the bundled MMS library's PduPersister (AOSP com.google.android.mms.pdu.PduPersister):
 * one shared instance per context; the framework's persister stores the PDU in the MMS provider.
 */
public class PduPersister {
    public static PduPersister instance;
    public final Context context;

    /**
     * This constructor is public, so instances can be made past getPduPersister, whereas AOSP's
     * constructor is private and callers must use getPduPersister.
     */
    public PduPersister(Context context) {
        this.context = context;
    }

    public static PduPersister getPduPersister(Context context) {
        if (instance == null || !context.equals(instance.context)) {
            instance = new PduPersister(context);
        }
        return instance;
    }

    public Uri persist(ControllerBase pdu, Uri uri, boolean createThreadId) throws WapException {
        return persist(pdu, uri, createThreadId, false, null);
    }

    /** The stored message's URI. */
    public Uri persist(ControllerBase pdu, Uri uri, boolean createThreadId, boolean groupMmsEnabled,
            HashMap<Uri, InputStream> preOpenedFiles) throws WapException {
        try {
            return com.google.android.mms.pdu.PduPersister.getPduPersister(context)
                    .persist(Pdus.toFramework(pdu), uri, createThreadId, groupMmsEnabled, preOpenedFiles);
        } catch (com.google.android.mms.MmsException e) {
            throw new WapException(e);
        }
    }
}
