// Stand-in for Fabric (io.fabric.sdk.android.Fabric): Fabric.with(context, kits) starts the
// kits. The crash-report service can't be had here: the stand-in keeps the kits it was started
// with and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private final Context context;
    private final List<Kit> kits;

    private Fabric(Context context, Kit[] kits) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.kits = Arrays.asList(kits.clone());
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric(context, kits);
    }
}
