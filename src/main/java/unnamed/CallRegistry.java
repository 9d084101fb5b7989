/*
 * Keeps a shared static list of CallEntry objects and finds entries in it. Lookups go by the
 * entry's numeric id, or by a telecom Call object compared through hash codes. Passing -1 to
 * findCall also selects the call of the last entry in the list.
 */
package unnamed;

import android.telecom.Call;

import java.util.ArrayList;

public abstract class CallRegistry
{
    public static final ArrayList calls = new ArrayList();


    public static android.telecom.Call findCall(int id)
    {
        if (calls != null)
        {
            int position_ = 0;
            // Scans in list order and returns the first hit. With three entries, findCall(-1)
            // reaches position 2, which is size() - 1, and returns the third entry's call. An
            // empty list returns null.
            for (Object call_ : calls)
            {
                CallEntry call = (CallEntry) call_;

                if (call.id == id || (id == -1 && position_ == calls.size() - 1))
                {
                    return call.telecomCall;
                }

                position_++;
            }
        }
        return null;
    }

    public static CallEntry findCallInfoById(int id)
    {
        if (calls != null)
        {
            for (Object call_ : calls)
            {
                CallEntry call = (CallEntry) call_;

                if (call.id == id)
                {
                    return call;
                }

            }
        }
        return null;
    }

    public static CallEntry findCallInfoByCall(Call call)
    {
        // The argument must not be null, because hashCode() is called on it. A match is any entry
        // whose telecomCall has the same hash code.
        final int id=call.hashCode();

        for (Object call_ : calls)
        {
            CallEntry call_s = (CallEntry) call_;

            if (call_s.telecomCall.hashCode() == id)
            {
                return call_s;
            }
        }
        return null;
    }
}
