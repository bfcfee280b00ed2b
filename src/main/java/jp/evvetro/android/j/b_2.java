package jp.evvetro.android.j;

import android.content.Context;

/**
 * The logger's debug switch, an app setting (bool resource "pplogger_debug").
 */
public final class b_2 {

    private b_2() {
    }

    public static boolean d(Context context) {
        return jp.evvetro.android.j.a.b_2.a(context, "debug");
    }
}
