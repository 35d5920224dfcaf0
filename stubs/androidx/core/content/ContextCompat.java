// Stand-in for androidx.core's ContextCompat, which no registry here serves: only the members that
// the app calls, handing on to the framework's Context.
package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ContextCompat {

    public static final int RECEIVER_NOT_EXPORTED = Context.RECEIVER_NOT_EXPORTED;

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        // Passes flags straight to Context, unlike the real ContextCompat, which also serves
        // levels without this overload.
        return context.registerReceiver(receiver, filter, flags);
    }
}
