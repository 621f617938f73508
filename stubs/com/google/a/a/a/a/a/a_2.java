// Stand-in for the obfuscated copy of the desugar runtime's printStackTrace; no registry serves it.
package com.google.a.a.a.a.a;

public final class a_2 {

    private a_2() {
    }

    public static void a(Throwable throwable) {
        throwable.printStackTrace();
    }
}
