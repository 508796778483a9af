/*
 * Keeps one AudioService and one AudioCacheService in static fields. bindServices creates them and
 * routes the screen's binds to them. pump then drains the started service intents, sending each to
 * the matching static instance or to a freshly built IntentService. Tests must call bindServices
 * before building the screen, and may replace audio so that later intents reach another instance.
 */
package com.renvafen.ufashifa;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's part for the screen's services: binds the audio and cache services, and runs
 * each started service's intent in turn.
 */
final class Host {
    /**
     * Read by tests after bindServices; a test may swap in its own instance, and pump will then
     * use it.
     */
    static AudioService audio;
    static AudioCacheService cache;

    /** Any bind reaches the audio service, but for the cache service's own intent. */
    static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        // The cache maps are static, so a test's maps would outlive it
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio438760_cache.dat", null);
        // The services are created but not started; only pump calls onStartCommand.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Any bind to the AudioService component receives the audio service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        // Only this exact START intent receives the cache service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent("com.renvafen.ufashifa.AudioCache.action.START", null, app, AudioCacheService.class),
            new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Runs started services until none is left, idling the main looper between them. */
    @SuppressWarnings("unchecked")
    static void pump() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Idles first, so services started by posted work are queued before the loop reads them.
        shadowOf(getMainLooper()).idle();
        // The looper is idled after each intent, so services that an intent starts in turn are
        // picked up too; the loop ends when none remain.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class)
                audio.onStartCommand(intent, 0, 1);
            else if (type == AudioCacheService.class)
                cache.onStartCommand(intent, 0, 1);
            else
                Robolectric.buildIntentService((Class<IntentService>)type, intent).create().handleIntent();
        }
    }
}
