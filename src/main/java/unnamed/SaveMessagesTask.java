/*
 * Runnable that sends the same body, with the same time, to each address in turn. For every
 * address it looks up a contact name, then calls AppSettings.sendSms with the item's context and
 * SIM slot.
 */
package unnamed;

public final class SaveMessagesTask implements Runnable {

    public final HistoryItem item;
    public final String[] addresses;
    public final String body;
    public final long time;

    public SaveMessagesTask(HistoryItem historyItem, String[] addresses, String body, long time) {
        this.item = historyItem;
        this.addresses = addresses;
        this.body = body;
        this.time = time;
    }

    @Override
    public final void run() {
        HistoryItem historyItem = item;
        // An empty array sends nothing.
        for (int i = 0; i < addresses.length; i++) {
            // The contact name is looked up separately for each address before its message is
            // sent.
            AppSettings.sendSms(
                    historyItem.context, AppSettings.getContactName(
                            historyItem.context,
                            addresses[i],
                            false,
                            false
                    ),
                    addresses[i],
                    body,
                    null,
                    time,
                    historyItem.simSlot,
                    true
            );

        }
    }


}
