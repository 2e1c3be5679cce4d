package top.niunaijun.pushnews;

import android.content.Context;
import android.util.Log;

/** Stand-in for an outside push library that no registry serves: logs that it was called. */
public class Newsoogm {
    public static void supoortsystem(Context context) {
        Log.d("Newsoogm", "supoortsystem " + context.getPackageName());
    }
}
