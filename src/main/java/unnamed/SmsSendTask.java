/*
 * Sends one SMS to each recipient in turn on the given subscription, using the service's instance
 * and a looked-up contact name for every number.
 */
package unnamed;

import com.meltara.smartnotify.HeadlessSmsSendService;

public final class SmsSendTask implements Runnable {
    public final HeadlessSmsSendService service;
    public final int subscriptionId;
    public final String[] recipients;
    public final String message;

    public SmsSendTask(HeadlessSmsSendService service, String[] recipients, String text, int subscriptionId) {
        this.service = service;
        this.subscriptionId = subscriptionId;
        this.recipients = recipients;
        this.message = text;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Runs in array order with the same text and subscription id for each number, so an empty
        // array sends nothing.
        for (int i = 0; i < this.recipients.length; i++) {
            AppSettings.sendSms(this.service.instance, AppSettings.getContactName(this.service.instance, this.recipients[i], false, false), this.recipients[i], this.message, null, 0, this.subscriptionId, false);
        }
    }
}
