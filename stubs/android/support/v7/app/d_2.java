// Stand-in for the obfuscated appcompat activity class that PermissionRequester extends; no
// registry serves it. A plain Activity.
package android.support.v7.app;

public class d_2 extends android.app.Activity {
}
