/*
 * Checks which IC card implementation DeviceFactory returns. Without the IC card service it
 * returns socketimp.ICCardDevSocketImp, which reaches the card through ICCardNative. With the
 * service registered it returns the v8 class, which goes through IICCard. Both run the same
 * session in checkCardSession against a ContactCard loaded from a properties file, and that card's
 * own answers serve as the expected values. tearDown removes the card from ICCardNative so no
 * later test finds it.
 */
package com.dralero.mid.imp.socketimp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dralero.dev.error.DeviceBaseException;
import com.dralero.dev.iccard.ICCardManager;
import com.dralero.dev.iccard.IICCard;
import com.dralero.dev_manager.ICCardNative;
import com.dralero.mid.exception.DraleroApiException;
import com.dralero.mid.inf.ICCardDevInf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import standin.ContactCard;
import standin.dralero.ICCardService;

@RunWith(RobolectricTestRunner.class)
public class DeviceFactoryTest {

    private static final byte[] SELECT_PSE = ContactCard.bytes("00A404000E315041592E5359532E444446303100");

    private ContactCard card;

    @Before
    public void setUp() throws Exception {
        card = ContactCard.load("examples/iccard.properties");
        ReflectionHelpers.setStaticField(ICCardManager.class, "mInstance", null);
    }

    @After
    public void tearDown() {
        ICCardNative.insert(null);
    }

    /**
     * Status is 1 after open and 2 after cardReset, falling back to 1 after halt. The order open,
     * reset, send, halt, close is the one the session needs.
     */
    private static void checkCardSession(ICCardDevInf dev, byte[] atr, byte[] pse) throws Exception {
        dev.open();
        assertEquals(1, dev.status());
        assertArrayEquals(atr, dev.cardReset());
        assertEquals(2, dev.status());
        assertArrayEquals(pse, dev.send(SELECT_PSE));
        dev.halt();
        assertEquals(1, dev.status());
        dev.close();
    }

    @Test
    public void version1ReachesTheCardThroughTheNativeReader() throws Exception {
        // a terminal without the IC card service (Robolectric keeps services other tests registered)
        ShadowServiceManager.setServiceAvailability("dralero_device_iccard", false);
        ICCardNative.insert(card);
        ICCardDevInf dev = DeviceFactory.getICCardDev();
        assertEquals("com.dralero.mid.imp.socketimp.ICCardDevSocketImp", dev.getClass().getName());
        // The expected PSE reply is what the ContactCard itself answers to the same command.
        checkCardSession(dev, card.atr(), card.transmit(SELECT_PSE));
        // Reopened after the session but not reset, the device refuses send with indication 03 03.
        dev.open();
        try {
            dev.send(SELECT_PSE);
            fail();
        } catch (DraleroApiException.IndicationException e) {
            assertEquals("device indication 03 03", e.getMessage());
        }
        // With no card inserted, a fresh device's cardReset fails with indication 03 01.
        ICCardNative.insert(null);
        try {
            DeviceFactory.getICCardDev().cardReset();
            fail();
        } catch (DraleroApiException.IndicationException e) {
            assertEquals("device indication 03 01", e.getMessage());
        }
    }

    @Test
    public void version2ReachesTheCardThroughTheICCardService() throws Exception {
        ShadowServiceManager.addBinderService("dralero_device_iccard", IICCard.class, new ICCardService(card));
        // DeviceFactory is given the application context before asking for the device; the
        // class-name check shows it then picks the service-based version.
        DeviceFactory.setCtx(RuntimeEnvironment.getApplication());
        ICCardDevInf dev = DeviceFactory.getICCardDev();
        assertEquals("com.dralero.mid.imp.socketimp.v8.ICCardDevSocketImp", dev.getClass().getName());
        checkCardSession(dev, card.atr(), card.transmit(SELECT_PSE));
        // After the session's halt and close the card is unpowered, so send fails with
        // ERR_NOT_POWERED.
        try {
            dev.send(SELECT_PSE);
            fail();
        } catch (DeviceBaseException e) {
            assertEquals(ICCardService.ERR_NOT_POWERED, e.getErrorId());
        }
    }

    @Test
    public void devicesThisTerminalLacksAreReportedAsUnsupported() throws Exception {
        try {
            DeviceFactory.getPrinterDev();
            fail();
        } catch (Exception e) {
            assertEquals("UnsupportInterfaceException", e.getClass().getSimpleName());
        }
        // Other missing devices come back as null instead of throwing.
        assertNull(DeviceFactory.getHsmDev());
        assertNull(DeviceFactory.getLcdManager(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void replyStatusBytesBecomeExceptions() throws Exception {
        AbstractDev dev = new AbstractDev();
        // A first byte of 0x00 passes without an exception.
        dev.checkResponse(new byte[] {0x00, 0x01});
        try {
            dev.checkResponse(new byte[] {0x01, 0x12, (byte) 0x82});
            fail();
        } catch (DraleroApiException.SocketReadTimeoutException expected) {
            // sw2 0x82 is a read timeout
        }
        try {
            // A nonzero status byte with no second byte still becomes an IndicationException,
            // whose message ends in "indication".
            dev.checkResponse(new byte[] {0x01});
            fail();
        } catch (DraleroApiException.IndicationException e) {
            assertTrue(e.getMessage().endsWith("indication"));
        }
    }
}
