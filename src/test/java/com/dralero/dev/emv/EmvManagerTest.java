/*
 * Runs a contact EMV transaction through the three command managers EmvManager hands out, against
 * an EmvService registered under "dralero_device_emv" and loaded with examples/iccard.properties.
 * The kernel raises one request at a time: AID selection, amount, PAN confirmation, PIN. Each must
 * be answered through the request manager before the next kernel step is called. Every report goes
 * to report(), which records its type and hex data, and the whole sequence is compared at the end.
 * The second test wraps a binder whose every call throws DeadObjectException, to check that each
 * manager rethrows it as DeviceBaseException.
 */
package com.dralero.dev.emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IInterface;

import com.dralero.dev.error.DeviceBaseException;

import java.lang.reflect.Proxy;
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
    /**
     * The AID parameters carry AID inside them, so the service can later offer it for selection.
     */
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

    /**
     * A null payload records only the type number, as for the amount and PIN requests.
     */
    private void report(int type, byte[] data) {
        messages.add(type + (data == null ? "" : " " + ContactCard.hex(data)));
    }

    @Test
    public void aContactTransactionAsksForEachAnswerThenGoesOnline() throws Exception {
        // AID and CAPK parameters are loaded before checkCard so the service has them for the
        // transaction.
        app.updateAIDParams((byte) 1, AID_PARAMS);
        app.updateCAPKParams((byte) 1, CAPK);
        app.checkCard((byte) 1, (byte) 0, this::report);
        ICCardFinancialKernelCmdManager.ICCardKernelMsgReport report = this::report;
        // The start step reports the AID selection request, which resultOfAIDSelect answers on the
        // next line.
        kernel.standardDebitAndCreditStartProcInf(ContactCard.bytes("9C0100"), report);
        answers.resultOfAIDSelect(ContactCard.bytes(AID));
        kernel.standardDebitAndCreditKernelProcInf(null, report);
        answers.amountByUser(ContactCard.bytes("000000000100"));
        kernel.standardDebitAndCreditKernelProcInf(null, report);
        answers.panInfoConfirm((byte) 1);
        // After the PAN is confirmed, this step asks for the PIN. Offline authentication runs next
        // and reports its success before the PIN is given.
        kernel.standardDebitAndCreditKernelProcInf(null, report);
        kernel.offlineAuthStartProcInf(null, report);
        answers.pinByUser(ContactCard.bytes("1122334455667788"));
        // Once the PIN is given, the kernel asks to go online. Its data includes the AID, the
        // card's PAN, the entered amount and the PIN given above.
        kernel.standardDebitAndCreditKernelProcInf(null, report);
        // The online response passed here is echoed back with the approval.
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
    }

    @Test
    public void aFailedRemoteCallIsThrown() {
        // Every method of both interfaces throws DeadObjectException, which is a RemoteException.
        IInterface dead = (IInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IICCardFinancialKernelCmd.class, IICCardLoadToKernelRequstCmd.class},
                (proxy, method, args) -> {
                    throw new DeadObjectException();
                });
        // Because queryLocalInterface returns the proxy, the managers call it directly instead of
        // going through a remote stub.
        Binder binder = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return dead;
            }
        };
        ICCardFinancialKernelCmdManager deadKernel = new ICCardFinancialKernelCmdManager(binder);
        ICCardLoadToKernelRequstCmdManager deadAnswers = new ICCardLoadToKernelRequstCmdManager(binder);
        // The failure is checked across kernel calls with and without a report callback and across
        // the request answers, so none of them lets it escape unwrapped.
        assertThrows(DeviceBaseException.class, () -> deadKernel.inputOnlineRespDataInf(ContactCard.bytes("8A023030"), this::report));
        assertThrows(DeviceBaseException.class, () -> deadKernel.readCardLoadLog((byte) 0, (byte) 1, this::report));
        assertThrows(DeviceBaseException.class, () -> deadKernel.readKernelData(ContactCard.bytes("9F02")));
        assertThrows(DeviceBaseException.class, () -> deadAnswers.pinByUser(ContactCard.bytes("1122334455667788")));
        assertThrows(DeviceBaseException.class, () -> deadAnswers.accTypeSelectByUser(new byte[] {0}));
    }
}
