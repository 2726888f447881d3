// Stand-in for Fabric's Kit (io.fabric.sdk.android.Kit), under the name the app's code calls:
// a service started through a.a.a.a.f (Fabric.with).
package a.a.a.a;

public abstract class q {
}
