package com.dralero.dev.emv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dralero.dev.error.DeviceBaseException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import standin.ContactCard;
import standin.dralero.EmvService;

@RunWith(RobolectricTestRunner.class)
public class EmvManagerTest {

    private static final String AID = "A000000333010101";
    private static final byte[] AID_PARAMS = ContactCard.bytes("9F0608" + AID + "9F1B0400000000");
    private static final byte[] CAPK = ContactCard.bytes("9F0605A0000003339F220103DF0203010001");

    private final List<String> messages = new ArrayList<>();
    private ICCardFinancialAppCmdManager app;
    private ICCardFinancialKernelCmdManager kernel;
    private ICCardLoadToKernelRequstCmdManager answers;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(EmvManager.class, "mInstance", null);
        EmvService service = new EmvService(ContactCard.load("examples/iccard.properties"));
        ShadowServiceManager.addBinderService("dralero_device_emv", IEmvServer.class, service);
        EmvManager emv = EmvManager.getManager(RuntimeEnvironment.getApplication());
        app = emv.getICCardFinancialAppCmdManager();
        kernel = emv.getICCardFinancialKernelCmdManager();
        answers = emv.getICCardLoadToKernelRequstCmdManager();
    }

    private void report(int type, byte[] data) {
        messages.add(type + (data == null ? "" : " " + ContactCard.hex(data)));
    }

    @Test
    public void parametersAreStoredReadAndDeleted() throws Exception {
        assertEquals(0, app.updateAIDParams((byte) 1, AID_PARAMS));
        assertEquals(0, app.updateCAPKParams((byte) 1, CAPK));
        assertArrayEquals(AID_PARAMS, app.aidParamRead(ContactCard.bytes(AID)));
        assertArrayEquals(CAPK, app.caPublicKeyParamRead(ContactCard.bytes("A00000033303")));
        app.paramsSettings((byte) 0x10, (byte) 0x21);
        assertEquals(0x21, app.paramsGetting((byte) 0x10));
        app.updateAIDParams((byte) 2, AID_PARAMS);
        try {
            app.aidParamRead(ContactCard.bytes(AID));
            fail();
        } catch (DeviceBaseException e) {
            assertEquals(EmvService.ERR_NOT_FOUND, e.getErrorId());
        }
        try {
            app.updateAIDParams((byte) 1, ContactCard.bytes("9F1B0400000000"));
            fail();
        } catch (DeviceBaseException e) {
            assertEquals(EmvService.ERR_ARGS, e.getErrorId());
        }
    }

    @Test
    public void aContactTransactionAsksForEachAnswerThenGoesOnline() throws Exception {
        app.updateAIDParams((byte) 1, AID_PARAMS);
        app.updateCAPKParams((byte) 1, CAPK);
        app.checkCard((byte) 1, (byte) 0, this::report);
        ICCardFinancialKernelCmdManager.ICCardKernelMsgReport report = this::report;
        kernel.standardDebitAndCreditStartProcInf(ContactCard.bytes("9C0100"), report);
        answers.resultOfAIDSelect(ContactCard.bytes(AID));
        kernel.standardDebitAndCreditKernelProcInf(null, report);
        answers.amountByUser(ContactCard.bytes("000000000100"));
        kernel.standardDebitAndCreditKernelProcInf(null, report);
        answers.panInfoConfirm((byte) 1);
        kernel.standardDebitAndCreditKernelProcInf(null, report);
        kernel.offlineAuthStartProcInf(null, report);
        answers.pinByUser(ContactCard.bytes("1122334455667788"));
        kernel.standardDebitAndCreditKernelProcInf(null, report);
        kernel.inputOnlineRespDataInf(ContactCard.bytes("8A023030"), report);
        kernel.standardDebitAndCreditCompleteProcInf(null, report);
        List<String> expected = new ArrayList<>();
        expected.add(EmvService.MSG_CARD_INSERTED + " 3B6F00008031E06B0521050C021F55555555");
        expected.add(EmvService.MSG_SELECT_AID + " 4F08" + AID);
        expected.add(EmvService.MSG_INPUT_AMOUNT + "");
        expected.add(EmvService.MSG_CONFIRM_PAN + " 6222021234567890");
        expected.add(EmvService.MSG_INPUT_PIN + "");
        expected.add(EmvService.MSG_OFFLINE_AUTH_OK + "");
        expected.add(EmvService.MSG_GO_ONLINE + " 4F08" + AID + "5A0862220212345678909F020600000000010099081122334455667788");
        expected.add(EmvService.MSG_APPROVED + " 8A023030");
        assertEquals(expected, messages);
        assertEquals("5F2403301231", ContactCard.hex(kernel.readKernelData(ContactCard.bytes("5F249F03"))));
        assertEquals("CARD 622202******7890\nAID " + AID + "\nAMOUNT 1.00\n", new String(app.buildPrinterData(null), "US-ASCII"));

        messages.clear();
        app.online((byte) 0, (byte) 0, null, this::report);
        assertEquals(EmvService.MSG_UPLOADED, Integer.parseInt(messages.get(0).split(" ")[0]));
        assertEquals(messages.get(0).split(" ")[1], ContactCard.hex(app.collectBatchSent()));
        app.clearBatchSent();
        assertEquals(0, app.collectBatchSent().length);
        app.abortKernel((byte) 1, this::report);
        assertEquals(0, kernel.readKernelData(ContactCard.bytes("5A")).length);
        assertEquals(EmvService.MSG_KERNEL_ABORTED + " 01", messages.get(1));
    }

    @Test
    public void aDeclinedOrUnknownCardAndTheECashBalances() throws Exception {
        kernel.rfStartProcInf(null, this::report);
        answers.resultOfAIDSelect(ContactCard.bytes("A0000003330102"));
        try {
            kernel.rfKernelProcInf(null, this::report);
            fail();
        } catch (DeviceBaseException e) {
            assertEquals(EmvService.ERR_CARD, e.getErrorId());
        }
        kernel.rfCompleteProcInf(ContactCard.bytes("8A023035"), this::report);
        assertEquals(EmvService.MSG_CARD_ERROR + " 6D00", messages.get(1));
        assertEquals(EmvService.MSG_DECLINED + " 8A023035", messages.get(2));
        assertEquals("9F7906000000010000", ContactCard.hex(kernel.readCardOfflineBalance((byte) 0, this::report)));
        assertEquals("9F7906000000010000DF7906000000005000",
                ContactCard.hex(kernel.readCardOfflineDoubleBalance((byte) 0, this::report)));
        assertEquals("240102123045000000001234000000000000015600000000000156",
                ContactCard.hex(kernel.readCardLog((byte) 1, this::report)));
        assertEquals("2401010915000000010000000000000156", ContactCard.hex(kernel.readCardLoadLog((byte) 0, (byte) 1, this::report)));
    }
}
