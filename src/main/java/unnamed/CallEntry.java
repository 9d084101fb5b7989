package unnamed;

import android.telecom.Call;

/**
 * Plain record of one call. Fields start at Java defaults: null, 0 and false.
 */
public final class CallEntry
{
    public String phoneNumber;
    public Call telecomCall;
    public int state;
    public boolean isIncoming;
    public boolean isOnHold;
    public boolean isConference;
    /** The call's id: the hash code of telecomCall */
    public int id;
    /** Joined into a conference as one of its parts */
    public boolean inConference;
}
