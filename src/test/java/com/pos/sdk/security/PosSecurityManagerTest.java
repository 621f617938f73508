/*
 * Exercises the PIN pad manager: writing a key, requesting a PIN block from keypad presses, and
 * cancelling a request. listen() registers a dynamic-proxy listener that turns every callback into
 * "methodName lastArgument", showing byte arrays as hex. The listener unregisters itself when a
 * PIN block result arrives. Results are read through events(), which first idles the main looper
 * so that queued callbacks are delivered.
 */
package com.pos.sdk.security;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.service.PosCard;
import com.pos.service.PosTerminal;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PosSecurityManagerTest {
    /**
     * Sixteen bytes, matching the length of 16 passed with it to PedWriteTIK.
     */
    private static final byte[] KEY = PosCard.unhex("0123456789ABCDEFFEDCBA9876543210");
    private final List<String> events = new ArrayList<String>();
    private PosTerminal terminal;
    private PosSecurityManager ped;
    /**
     * Kept in a field so that the proxy can unregister itself from inside a callback and a test
     * can register it again later.
     */
    private PosSecurityManager.EventListener listener;

    private void listen() {
        terminal = PosTerminal.register();
        ped = PosSecurityManager.getDefault();
        ped.registerListener(listener = (PosSecurityManager.EventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PosSecurityManager.EventListener.class}, (proxy, method, args) -> {
                    // Object's own methods are answered here rather than recorded. equals is
                    // identity, hashCode is 0 and toString is "listener", so registering and
                    // unregistering can find this proxy.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? (Object) (proxy == args[0])
                                : method.getName().equals("hashCode") ? (Object) 0 : "listener";
                    }
                    Object last = args[args.length - 1];
                    events.add(method.getName() + " " + (last instanceof byte[] ? PosCard.hex((byte[]) last) : last));
                    // Leaving on the PIN block result means any later request needs the listener
                    // registered again, as pinBlockFromTheKeypad does.
                    if (method.getName().equals("onPedPinBlockRet")) {
                        // the PIN is in: the listener leaves from its own callback
                        ped.unregisterListener(listener);
                    }
                    return null;
                }));
    }

    private List<String> events() {
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    /** Its own sandbox (class loader): the managers' first use comes before the terminal's services are up. */
    @Test
    @Config(instrumentedPackages = "com.pos.sdk")
    public void firstUsedBeforeTheServicesAreUp() {
        // These getDefault calls come before listen() registers the terminal; the test then checks
        // that a full write, request and cancel still reach the listener.
        PosSecurityManager.getDefault();
        PosCardManager.getDefault();
        PosEmvCoreManager.getDefault();
        listen();
        ped.PedWriteTIK(1, PosSecurityManager.PED_TPK, 16, KEY, null, null);
        ped.PedGetPinBlock(30000, 0, 1, PosSecurityManager.PED_PINBLOCK_FETCH_MODE_TPK, null, "");
        ped.PedCancelPinBlock();
        // Cancelling ends the pending request with a null PIN block, recorded as the second event.
        assertEquals("onPedPinBlockRet null", events().get(1));
    }

    @Test
    public void pinBlockFromTheKeypad() throws Exception {
        listen();
        // With no key written yet, the request is refused with -1.
        assertEquals(-1, ped.PedGetPinBlock(30000, 0, 1, PosSecurityManager.PED_PINBLOCK_FETCH_MODE_TPK, null, ""));
        ped.PedWriteTIK(1, PosSecurityManager.PED_TPK, 16, KEY, null, null);
        // This time the request uses the ISO 9564 format 0 and includes the card number bytes, and
        // it is accepted with 0.
        assertEquals(0, ped.PedGetPinBlock(30000, PosSecurityManager.PED_PINBLOCK_TPK_FMT_ISO9564_0, 1,
                PosSecurityManager.PED_PINBLOCK_FETCH_MODE_TPK, "6222021234567890123".getBytes(), "4,6"));
        // The seven presses before the final E each give one onKeyboardInput event, the C giving
        // 0. The PIN block result follows after the E.
        terminal.security.press("12C1234E");
        assertEquals(Arrays.asList("onKeyboardShow 85", "onKeyboardInput 1", "onKeyboardInput 2", "onKeyboardInput 0",
                "onKeyboardInput 1", "onKeyboardInput 2", "onKeyboardInput 3", "onKeyboardInput 4",
                "onPedPinBlockRet 21B97251DB63358D"), events());
        // The listener left on the PIN block result, so it is registered again before the next
        // request.
        events.clear();
        ped.registerListener(listener);
        ped.PedGetPinBlock(30000, 0, 1, PosSecurityManager.PED_PINBLOCK_FETCH_MODE_TPK, null, "");
        ped.PedCancelPinBlock();
        assertEquals("onPedPinBlockRet null", events().get(1));
    }
}
