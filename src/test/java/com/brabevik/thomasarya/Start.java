package com.brabevik.thomasarya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric as a user would open it: launches the player screen, does the
 * host's part for the services it starts, and prints what the screen shows. The README's start
 * command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Hands each intent the app started to its IntentService, as Android would, and delivers the
     * broadcasts that follow.
     */
    static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends IntentService> service =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The screen's title and the text of each view shown, a line each. */
    static String show(Activity activity) {
        StringBuilder screen = new StringBuilder("[" + activity.getTitle() + "]\n");
        show(activity.getWindow().getDecorView().findViewById(android.R.id.content), screen);
        return screen.toString();
    }

    private static void show(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }

    @Test
    public void open() throws Exception {
        Activity screen = Robolectric.buildActivity(Audioplayer_1581417586_bb97ffdd87.class).setup().get();
        runStartedServices();
        System.out.print(show(screen));
    }
}
