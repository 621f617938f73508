/*
 * Runs three parts of the landicorp SDK in order: the contactless reader, the UART both wired and
 * through a Wi-Fi dock, and the dock's Ethernet settings. Polling, pairing and the Ethernet calls
 * report through listeners, so each of those steps is followed by idle() before the next one uses
 * its outcome. The card reaches the reader through MasterController.putCard, which takes a byte
 * array and the CardReaderDevice's card method as the answerer.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.landicorp.android.eptapi.device.Channel;
import com.landicorp.android.eptapi.device.NFCRFCardReader;
import com.landicorp.android.eptapi.device.UartDevice;
import com.landicorp.android.eptapi.dock.DockEthernet;
import com.landicorp.android.eptapi.dock.EthernetInfo;
import com.landicorp.android.eptapi.dock.WifiDocker;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.ralvivan.readcard.idcard.IdCardParser;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CardReaderDevice;
import standin.IdCardFile;

/**
 * com.landicorp's POS-terminal SDK on the stand-in device service: polls the contactless reader for
 * the ID card of a card file (argument; examples/card.properties by default) held to it and sends it
 * an APDU, sends bytes through the wired UART and through a Wi-Fi dock's port and reads them back,
 * then sets and gets the dock's Ethernet settings.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalExample {

    /**
     * Runs every task queued on the Robolectric main looper, delivering pending listener callbacks
     * before the next step.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Upper-case hex of at most count bytes. Math.min stops a count larger than the array from
     * running past its end, so hex({1, 2}, 8) gives "0102".
     */
    private static String hex(byte[] bytes, int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < Math.min(count, bytes.length); i++) {
            text.append(String.format("%02X", bytes[i]));
        }
        return text.toString();
    }

    @Test
    public void run() throws Exception {
        String[] args = Host.args();
        IdCardFile card = IdCardFile.load(args.length > 0 ? args[0] : "examples/card.properties");
        NFCRFCardReader reader = NFCRFCardReader.getInstance("USERCARD");
        System.out.println("open reader: " + reader.openDevice());
        reader.startPollCard(new NFCRFCardReader.OnPollCardListener() {
            @Override
            public void onCardPass() {
                System.out.println("card passed");
            }

            @Override
            public void onFail(int error) {
                System.out.println("poll failed: " + error);
            }
        });
        // Placed after startPollCard so the running poll can find the card. idle() then delivers
        // onCardPass or onFail.
        MasterController.getInstance().putCard(new byte[]{0x5A, 0, 0, 1}, new CardReaderDevice(card, "NFC")::card);
        idle();
        BytesBuffer buffer = new BytesBuffer();
        // Shows the first 8 bytes that getCardUid put in buffer, or fewer if the UID is shorter.
        System.out.println("UID " + reader.getCardUid(buffer) + ": " + hex(buffer.getData(), 8));
        // Sends the second of IdCardParser's block-read APDUs raw through transparent(); the
        // answer reuses buffer.
        byte[] apdu = IdCardParser.APDU_READ_BLOCKS[1];
        int status = reader.transparent(apdu, buffer);
        byte[] answer = buffer.getData();
        // Assumes the reply holds at least 30 bytes, shown as 15 UTF-16LE characters, and ends in
        // the two status-word bytes. A shorter reply throws here.
        System.out.println("APDU " + hex(apdu, apdu.length) + " -> " + status + ": " + answer.length + " bytes, "
                + new String(answer, 0, 30, StandardCharsets.UTF_16LE).trim() + "..., SW "
                + hex(java.util.Arrays.copyOfRange(answer, answer.length - 2, answer.length), 2));
        reader.closeDevice();

        // The same UartDevice is used for both loops. init(Channel.WIFI) later moves it to the
        // dock's port.
        UartDevice uart = UartDevice.getInstance("COM1");
        loop("wired UART", uart);
        WifiDocker docker = WifiDocker.getInstance();
        System.out.println("dock network: " + docker.addNetwork("dock-password"));
        // idle() delivers the pairing result before the UART is moved to the Wi-Fi channel.
        docker.pair(new WifiDocker.OnPairResultListener() {
            @Override
            public void onPaired() {
                System.out.println("dock paired");
            }

            @Override
            public void onError(int errorCode) {
                System.out.println("dock pairing failed: " + errorCode);
            }
        });
        idle();
        uart.init(Channel.WIFI);
        loop("Wi-Fi dock port COM1", uart);

        DockEthernet ethernet = docker.getDockEthernet("ETH0");
        System.out.println("open dock Ethernet: " + ethernet.open());
        EthernetInfo info = new EthernetInfo();
        // getEthernetInfo reads these values back below, so its printout shows whether the set
        // took effect.
        info.setMode(1);
        info.setIp("10.0.0.20");
        info.setNetmask("255.255.255.0");
        info.setGateway("10.0.0.1");
        info.setDns1("10.0.0.1");
        ethernet.setEthernetInfo(info, new DockEthernet.SetEthernetInfoListener() {
            @Override
            public void onSuccess() {
                System.out.println("Ethernet info set");
            }

            @Override
            public void onError(int error) {
                System.out.println("set failed: " + error);
            }
        });
        idle();
        // Called only after idle() has delivered the set result, so the read sees the state left
        // by the set.
        ethernet.getEthernetInfo(new DockEthernet.GetEthernetInfoListener() {
            @Override
            public void onSuccess(EthernetInfo got) {
                System.out.println("Ethernet info: mode " + got.getMode() + ", ip " + got.getIp() + ", netmask "
                        + got.getNetmask() + ", gateway " + got.getGateway() + ", dns " + got.getDns1());
            }

            @Override
            public void onError(int error) {
                System.out.println("get failed: " + error);
            }
        });
        idle();
        System.out.println("close dock Ethernet: " + ethernet.close());
    }

    /**
     * Opens at 115200 baud, 8 data bits and no parity, writes a fixed ASCII message, then reads up
     * to 64 bytes with a timeout argument of 100. A negative count is clamped to 0 so the String
     * constructor gets a valid length. isRxEmpty is evaluated before close, left to right in the
     * concatenation.
     */
    private static void loop(String name, UartDevice uart) {
        System.out.println(name + " open: " + uart.open(UartDevice.BaudRate.BPS_115200, UartDevice.Parity.NONE,
                UartDevice.DataBit.DBS_8));
        byte[] sent = "hello terminal".getBytes(StandardCharsets.US_ASCII);
        System.out.println(name + " wrote " + uart.write(sent, sent.length) + " bytes");
        byte[] read = new byte[64];
        int count = uart.read(read, 0, read.length, 100);
        System.out.println(name + " read " + count + " bytes: " + new String(read, 0, Math.max(count, 0),
                StandardCharsets.US_ASCII) + "; empty now: " + uart.isRxEmpty() + "; close: " + uart.close());
    }
}
