package com.pos.sdk.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pos.sdk.utils.PosByteArray;
import com.pos.service.PosCard;
import com.pos.service.PosTerminal;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PosSecurityManagerTest {
    private static final byte[] KEY = PosCard.unhex("0123456789ABCDEFFEDCBA9876543210");
    private final List<String> events = new ArrayList<String>();
    private PosTerminal terminal;
    private PosSecurityManager ped;

    @Before
    public void setUp() {
        terminal = PosTerminal.register();
        ped = PosSecurityManager.getDefault();
        ped.registerListener((PosSecurityManager.EventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PosSecurityManager.EventListener.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? (Object) (proxy == args[0])
                                : method.getName().equals("hashCode") ? (Object) 0 : "listener";
                    }
                    Object last = args[args.length - 1];
                    events.add(method.getName() + " " + (last instanceof byte[] ? PosCard.hex((byte[]) last) : last));
                    return null;
                }));
    }

    private List<String> events() {
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    @Test
    public void pinBlockFromTheKeypad() throws Exception {
        assertEquals(-1, ped.PedGetPinBlock(30000, 0, 1, PosSecurityManager.PED_PINBLOCK_FETCH_MODE_TPK, null, ""));
        ped.PedWriteTIK(1, PosSecurityManager.PED_TPK, 16, KEY, null, null);
        assertEquals(0, ped.PedGetPinBlock(30000, PosSecurityManager.PED_PINBLOCK_TPK_FMT_ISO9564_0, 1,
                PosSecurityManager.PED_PINBLOCK_FETCH_MODE_TPK, "6222021234567890123".getBytes(), "4,6"));
        terminal.security.press("12C1234E");
        assertEquals(Arrays.asList("onKeyboardShow 85", "onKeyboardInput 1", "onKeyboardInput 2", "onKeyboardInput 0",
                "onKeyboardInput 1", "onKeyboardInput 2", "onKeyboardInput 3", "onKeyboardInput 4",
                "onPedPinBlockRet 21B97251DB63358D"), events());
        events.clear();
        ped.PedGetPinBlock(30000, 0, 1, PosSecurityManager.PED_PINBLOCK_FETCH_MODE_TPK, null, "");
        ped.PedCancelPinBlock();
        assertEquals("onPedPinBlockRet null", events().get(1));
    }

    @Test
    public void dukptPinBlockAndKsn() throws Exception {
        terminal.accessory.versions.put(8, "FFFF9876543210E00000");
        ped.PedWriteTIK(2, PosSecurityManager.PED_TLK, 16, PosCard.unhex("6AC292FAA1315B4D858AB3A3D7D5933A"), null, null);
        ped.PedGetPinBlock(30000, PosSecurityManager.PED_PINBLOCK_DUKPT_FMT_ISO9564_0_KSN_INC, 2,
                PosSecurityManager.PED_PINBLOCK_FETCH_MODE_DUKPT, "4012345678909".getBytes(), "");
        terminal.security.press("1234E");
        assertEquals("onPedPinBlockRet 1B9C1845EB993A7A", events().get(events.size() - 1));
        PosByteArray ksn = new PosByteArray();
        ped.PedGetDukptKsn(2, ksn);
        assertEquals("FFFF9876543210E00001", PosCard.hex(ksn.buffer));
        assertEquals(0, ped.PedDukptIncreaseKsn(2));
        PosByteArray mac = new PosByteArray();
        assertEquals(0, ped.PedGetMacDukpt(2, 0, new byte[8], mac, ksn));
        assertEquals("FFFF9876543210E00002", PosCard.hex(ksn.buffer));
        assertEquals(-1, ped.PedDukptIncreaseKsn(3));
    }

    @Test
    public void desMacAndCheckValueWithPedKeys() {
        byte[] data = PosCard.unhex("0102030405060708090A0B0C0D0E0F10");
        PosByteArray out = new PosByteArray();
        assertEquals(-1, ped.PedGetMac(1, 0, data, out));
        ped.PedWriteTIK(1, PosSecurityManager.PED_TAK, 16, KEY, null, null);
        ped.PedWriteTIK(1, PosSecurityManager.PED_TDK, 16, KEY, null, null);
        assertEquals(0, ped.PedGetMac(1, 0, data, out));
        assertEquals("EA8F47C073E4C55D", PosCard.hex(out.buffer));
        assertEquals(0, ped.PedCalDes(PosSecurityManager.PED_CALC_DES_MODE_CBC_ENC, 1, data, out));
        assertEquals("A85CEB8CDADFF808EA8F47C073E4C55D", PosCard.hex(out.buffer));
        assertEquals(0, ped.PedCalDes(PosSecurityManager.PED_CALC_DES_MODE_CBC_DEC, 1, out.buffer, out));
        assertArrayEquals(data, out.buffer);
        assertEquals(-1, ped.PedCalDes(PosSecurityManager.PED_CALC_DES_MODE_ECB_ENC, 1, new byte[5], out));
        assertEquals(0, ped.PedGetKcv(1, PosSecurityManager.PED_TDK, null, out));
        assertEquals("08D7B4", PosCard.hex(out.buffer));
        assertEquals(0, ped.PedGetRandom(16, out));
        assertEquals(16, out.buffer.length);
        ped.PedSetKeyEntry("app.mk", KEY);
        assertEquals(16, ped.PedGetKeyEntrySize("app.mk"));
        assertArrayEquals(new String[]{"app.mk"}, ped.PedListKeyEntry("app."));
        assertEquals(0, ped.PedErase());
        assertEquals(-1, ped.PedGetKeyEntry("app.mk", out));
        assertEquals(-1, ped.PedGetMac(1, 0, data, out));
    }

    @Test
    public void sm2Sm3RsaAndSelfCheck() {
        PosByteArray out = new PosByteArray();
        ped.GmSM3Digest("abc".getBytes(), out);
        assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0", PosCard.hex(out.buffer));
        BigInteger privateKey = new BigInteger("3945208F7B2144B13F36E38AC6D39F95889393692860B51A42FB81EF4DF7C5B8", 16);
        byte[] publicKey = GMNamedCurves.getByName("sm2p256v1").getG().multiply(privateKey).normalize().getEncoded(false);
        assertEquals(0, ped.GmSM2Sign("message".getBytes(), privateKey.toByteArray(), out));
        assertEquals(0, ped.GmSM2Verify("message".getBytes(), publicKey, out.buffer));
        assertEquals(-1, ped.GmSM2Verify("massage".getBytes(), publicKey, out.buffer));
        assertEquals(0, ped.GmSM2Encrypt("secret".getBytes(), Arrays.copyOfRange(publicKey, 1, 65), out));
        assertEquals(0, ped.GmSM2Decrypt(out.buffer, privateKey.toByteArray(), out));
        assertEquals("secret", new String(out.buffer));

        ped.PedWriteRsaKey(1, BigInteger.valueOf(3233).toByteArray(), BigInteger.valueOf(17).toByteArray());
        assertEquals(0, ped.PedRsaRecover(1, new byte[]{65}, out));
        assertEquals(2790, new BigInteger(1, out.buffer).intValue());
        assertEquals(0, ped.SysHwSelfCheck(PosSecurityManager.HW_SELF_CHECK_MASK_ALL));
        assertEquals("[onHwSelfCheckRet 0]", events().toString());
    }
}
