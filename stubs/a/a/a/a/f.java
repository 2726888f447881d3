// Stand-in for Fabric (io.fabric.sdk.android.Fabric), under the name the app's code calls:
// f.a(context, kits...) is Fabric.with(context, kits). The crash-report service can't be had
// here: the stand-in keeps the kits it was started with and sends nothing.
package a.a.a.a;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class f {
    private final Context context;
    private final List<q> kits;

    private f(Context context, q[] kits) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.kits = Arrays.asList(kits.clone());
    }

    public static f a(Context context, q... kits) {
        return new f(context, kits);
    }
}
