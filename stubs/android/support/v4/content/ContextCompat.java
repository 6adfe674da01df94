/*
 * Stand-in for the support library's ContextCompat (served only as an AAR, which Maven does not
 * put on a class path): the one method that the SDK calls. It is not part of the SDK's jar.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // A null permission goes straight to checkPermission here, while the support library's
        // method throws IllegalArgumentException for it first.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
