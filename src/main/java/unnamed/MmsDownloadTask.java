/*
 * Runnable that asks the platform SmsManager for the chosen SIM to download an MMS into a content
 * URI built from mmsPath. Completion is reported through a broadcast PendingIntent aimed at
 * SNBroadcastReceiver, which carries the file path, URI, content location, time, message id,
 * number and SIM. Config overrides start from the carrier values, with MMS and read reports
 * switched on. If no SmsManager is found, no download is requested.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.meltara.smartnotify.SNBroadcastReceiver;

import java.io.File;

public final class MmsDownloadTask implements Runnable
{
    public final File file;
    public final Uri fileUri;

    public final String contentLocation;
    public final long time;
    public final String mmsId;
    public final String number;
    public final String mmsPath;

    public final Context context;

    public final int simId;

    @Override
    public final void run()
    {
        String mmspath = mmsPath;
        // The path alone decides the content URI and the request code of the PendingIntent.
        Uri uri = new Uri.Builder().authority("com.meltara.smartnotify.MmsFileProvider").path(mmspath).scheme("content").build();

        Context context_ = context;
        // These extras come back with the completion broadcast, so the result can be tied to its
        // file and message.
        Intent broadcastintent = new Intent(context_, SNBroadcastReceiver.class);
        broadcastintent.setAction("com.meltara.smartnotify.MMS_RECEIVED_ACTION");
        broadcastintent.putExtra("filename", file.getPath());
        broadcastintent.putExtra("mmsuri", fileUri.toString());
        broadcastintent.putExtra("contentLocation", contentLocation);
        broadcastintent.putExtra("time", time);
        broadcastintent.putExtra("mmsid", mmsId);
        broadcastintent.putExtra("number", number);
        broadcastintent.putExtra("simid", simId);

        // This can be null, which the code checks both before building the overrides and before
        // downloading.
        SmsManager smsManager = AppSettings.getSmsManager(context_, simId);
        Bundle configOverrides = new Bundle();


        // str is always null here, so the carrier config branch runs whenever an SmsManager is found.
        String str = null;

        if (!TextUtils.isEmpty(str))
        {
            configOverrides.putString(SmsManager.MMS_CONFIG_HTTP_PARAMS, str);
        }
        else if (smsManager != null)
        {
            // The carrier Bundle replaces the empty one. Overrides are then set on top of it.
            configOverrides = smsManager.getCarrierConfigValues();
            configOverrides.putBoolean(SmsManager.MMS_CONFIG_MMS_ENABLED, true);
            configOverrides.putBoolean(SmsManager.MMS_CONFIG_MMS_READ_REPORT_ENABLED, true);
        }

        // The URI permission is granted before the download request is made.
        context_.grantUriPermission("com.meltara.smartnotify.MmsFileProvider", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // Each download's result has its own request code (from its file), so it keeps its own extras.
        PendingIntent pendingIntent = ViewUtils.getBroadcastPendingIntentLegacy(context_, mmspath.hashCode(), broadcastintent, 0);
        // Without an SmsManager the request is skipped, so the pending broadcast is never sent.
        if (smsManager != null)
         smsManager.downloadMultimediaMessage(context, contentLocation, uri, configOverrides, pendingIntent);
    }

    /**
     * Only stores the values; all work happens in run().
     */
    public MmsDownloadTask(String mmspath, Context context_, File file, Uri fileUri_, String contentLocation_, long time_, String mmsId_, String number_, int simId_)
    {
        mmsPath = mmspath;
        context = context_;
        this.file = file;
        fileUri = fileUri_;
        contentLocation = contentLocation_;
        time = time_;
        mmsId = mmsId_;
        number = number_;
        simId = simId_;
    }
}
