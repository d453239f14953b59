package ads_mobile_sdk;

import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicInteger;

public final class of0 {
    private of0() {
    }

    // Keeps the button pressed
    public static void a(AtomicInteger which, DialogInterface dialog, int button) {
        which.set(button);
    }
}
