package com.dralevik.pet;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Floats the pet over other apps. Started by the settings screen; its start intents carry what to
 * do: apply the settings, collapse, restore or stop.
 */
public final class PetOverlayService extends Service {
    public static final String ACTION_APPLY = "com.dralevik.pet.action.APPLY";
    public static final String ACTION_COLLAPSE = "com.dralevik.pet.action.COLLAPSE";
    public static final String ACTION_RESTORE = "com.dralevik.pet.action.RESTORE";
    public static final String ACTION_STOP = "com.dralevik.pet.action.STOP";

    public static boolean running;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
