package examples;

import android.content.Context;

import com.dralero.dev.barcode.BarCodeManager;
import com.dralero.dev.barcode.IBarCode;
import com.dralero.dev.emv.EmvManager;
import com.dralero.dev.emv.ICCardFinancialAppCmdManager;
import com.dralero.dev.emv.IEmvServer;
import com.dralero.dev.iccard.IICCard;
import com.dralero.dev.pinpad.GetMacCmd;
import com.dralero.dev.pinpad.GetPinCmd;
import com.dralero.dev.pinpad.IPinPad;
import com.dralero.dev.pinpad.PinPadManager;
import com.dralero.dev.printer.IPrinter;
import com.dralero.dev.printer.PrinterDataBuilder;
import com.dralero.dev.printer.PrinterDataParams;
import com.dralero.dev.printer.PrinterManager;
import com.dralero.mid.imp.socketimp.DeviceFactory;
import com.dralero.mid.inf.ICCardDevInf;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

import standin.ContactCard;
import standin.dralero.BarCodeService;
import standin.dralero.EmvService;
import standin.dralero.ICCardService;
import standin.dralero.PinPadService;
import standin.dralero.PrinterService;

/**
 * The dralero terminal middleware on its stand-in devices: prints a receipt, scans a barcode, loads
 * keys into the PIN pad and gets a PIN block and a MAC, updates an EMV AID and sends an APDU to the
 * card. Arguments: barcode text, PIN, card file (default 6901234567892 1234 examples/iccard.properties).
 */
@RunWith(RobolectricTestRunner.class)
public class DraleroExample {

    @Test
    public void run() throws Exception {
        String[] args = Host.args();
        String code = args.length > 0 ? args[0] : "6901234567892";
        String pin = args.length > 1 ? args[1] : "1234";
        ContactCard card = ContactCard.load(args.length > 2 ? args[2] : "examples/iccard.properties");
        Context context = RuntimeEnvironment.getApplication();
        PrinterService paper = new PrinterService();
        BarCodeService scanner = new BarCodeService();
        PinPadService pad = new PinPadService();
        // All five services are added before the first getManager call below.
        ShadowServiceManager.addBinderService("dralero_device_printer", IPrinter.class, paper);
        ShadowServiceManager.addBinderService("dralero_device_bardcode", IBarCode.class, scanner);
        ShadowServiceManager.addBinderService("dralero_device_pinpad", IPinPad.class, pad);
        ShadowServiceManager.addBinderService("dralero_device_emv", IEmvServer.class, new EmvService(card));
        ShadowServiceManager.addBinderService("dralero_device_iccard", IICCard.class, new ICCardService(card));

        PrinterDataBuilder receipt = new PrinterDataBuilder();
        receipt.addLn("购物小票", true, PrinterDataParams.Align.center);
        receipt.addLn("商品 x1      12.50元");
        receipt.addLn("合计         12.50元", true);
        PrinterManager.getManager(context).printSync(receipt);
        System.out.println("paper: " + paper.paper());

        scanner.show(code);
        byte[] scanned = BarCodeManager.getManager(context).scanBarCode();
        System.out.println("barcode: " + new String(scanned, StandardCharsets.UTF_8));

        PinPadManager pinPad = PinPadManager.getManager(context);
        byte[] mainKey = ContactCard.bytes("0123456789ABCDEFFEDCBA9876543210");
        pinPad.loadMainkey(0, mainKey, null);
        // work keys arrive encrypted under the main key: here the main key's own bytes, both halves
        pinPad.loadWorkKey(PinPadManager.WKEY_TYPE_PIK, 0, 1, mainKey, null);
        // The MAC key gets the same encrypted bytes as the PIN key, so both work keys come from
        // the same material.
        pinPad.loadWorkKey(PinPadManager.WKEY_TYPE_MAK, 0, 1, mainKey, null);
        // A StringBuilder, because the listener cannot assign a captured local. Whichever callback
        // runs appends its outcome.
        StringBuilder block = new StringBuilder();
        pinPad.getPin(new GetPinCmd(1, "6222021234567890"), new PinPadManager.GetPinListener() {
            @Override
            public void onSuccess(byte[] pinBlock) {
                block.append(ContactCard.hex(pinBlock));
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                block.append("failed ").append(errorCode).append(' ').append(msg);
            }

            @Override
            public void onCancel() {
                block.append("cancelled");
            }

            @Override
            public void onInputChanged(int count) {
            }
        });
        pad.press(pin);
        pinPad.confirmGetPin();
        ShadowLooper.shadowMainLooper().idle();
        System.out.println("PIN block: " + block);
        // The MAC input is the ASCII bytes of the message text.
        byte[] mac = pinPad.getMac(new GetMacCmd(1, "0200 6222021234567890 12.50".getBytes(StandardCharsets.US_ASCII)));
        System.out.println("MAC: " + ContactCard.hex(mac));

        ICCardFinancialAppCmdManager emv = EmvManager.getManager(context).getICCardFinancialAppCmdManager();
        byte[] aid = ContactCard.bytes("9F0608A0000003330101019F1B0400000000");
        // The update's result and the read-back of the same AID are printed on one line.
        System.out.println("AID update: " + emv.updateAIDParams((byte) 1, aid)
                + ", read back " + ContactCard.hex(emv.aidParamRead(ContactCard.bytes("A000000333010101"))));

        // setCtx comes before getICCardDev, which obtains the device.
        DeviceFactory.setCtx(context);
        ICCardDevInf reader = DeviceFactory.getICCardDev();
        reader.open();
        // The card is reset before any APDU is sent. halt and close then end the session opened
        // above.
        System.out.println("ATR: " + ContactCard.hex(reader.cardReset()));
        byte[] selectPse = ContactCard.bytes("00A404000E315041592E5359532E444446303100");
        System.out.println("SELECT 1PAY.SYS.DDF01: " + ContactCard.hex(reader.send(selectPse)));
        reader.halt();
        reader.close();
    }
}
