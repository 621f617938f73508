// Stand-in for the native library "iskaer" that com.brisara.client.ReaderClient loads when its class loads
// (none of its native methods is used): under Robolectric, the Android host here, this shadow runs the
// class's static initializer without loading it. Registered in src/test/resources/robolectric.properties.
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.brisara.client.ReaderClient")
public class ShadowReaderClient {

    @Implementation
    protected static void __staticInitializer__() {
    }
}
