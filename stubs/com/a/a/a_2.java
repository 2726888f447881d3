// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), under the name the app's code
// calls: the crash-report kit handed to a.a.a.a.f (Fabric.with). Nothing is reported from here.
package com.a.a;

import a.a.a.a.q;

public class a_2 extends q {
}
