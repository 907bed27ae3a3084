/*
 * Stand-in for androidx.core's ContextCompat, which no registry here serves: only the call this
 * library makes, answered from the Context's own permission check.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
