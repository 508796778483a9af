// Stand-in for the support library's LocalBroadcastManager (not served as a jar): broadcasts stay in
// the process and reach, on the main thread, each registered receiver whose filter matches.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Object[]> receivers = new ArrayList<>();

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        // A new application context replaces the instance; the support library keeps its first.
        if (instance == null || instance.appContext != context.getApplicationContext())
            instance = new LocalBroadcastManager(context.getApplicationContext());
        return instance;
    }

    private LocalBroadcastManager(Context context) {
        appContext = context;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (receivers) {
            receivers.add(new Object[]{receiver, filter});
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            receivers.removeIf(entry -> entry[0] == receiver);
        }
    }

    public boolean sendBroadcast(Intent intent) {
        final List<BroadcastReceiver> targets = new ArrayList<>();
        synchronized (receivers) {
            for (Object[] entry : receivers)
                if (((IntentFilter)entry[1]).match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0)
                    targets.add((BroadcastReceiver)entry[0]);
        }
        if (targets.isEmpty())
            return false;
        handler.post(() -> {
            for (BroadcastReceiver receiver : targets) {
                synchronized (receivers) {
                    if (receivers.stream().noneMatch(entry -> entry[0] == receiver))
                        continue;
                }
                receiver.onReceive(appContext, intent);
            }
        });
        return true;
    }
}
