/*
 * Starts a BrisaraReader at a fixed Bluetooth address with the card file, then calls each
 * ReaderClient method in turn against it and prints the result. The two writes are checked by
 * reading the reader's imsi and smsc fields, which show what reached the SIM.
 */
package examples;

import com.brisara.client.IdCardItem;
import com.brisara.client.ReaderClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BrisaraReader;

/**
 * com.brisara.client.ReaderClient with the stand-in reader, which holds the card file given (by default
 * examples/card.properties): connects, reads the card and the SIM's serial number, writes an IMSI and an
 * SMS centre to the SIM.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderClientExample {

    @Test
    public void run() throws Exception {
        String[] args = Host.args();
        String address = "00:15:83:00:00:01";
        BrisaraReader reader = BrisaraReader.start(address, args.length > 0 ? args[0] : "examples/card.properties", false);
        ReaderClient client = new ReaderClient(RuntimeEnvironment.getApplication());
        System.out.println("connectDevice " + address + ": " + client.connectDevice(address));
        IdCardItem card = client.readIdCard();
        // For a decoded card, runs of spaces in the text are squeezed to one and the photo size is
        // shown. Otherwise only errorCode is printed, and text and photoBytes are never touched.
        System.out.println("readIdCard: " + (card.decoded ? card.text.trim().replaceAll(" +", " ")
                + ", photo " + card.photoBytes.length + " bytes" : "error " + card.errorCode));
        System.out.println("readReaderSerial: " + client.readReaderSerial());
        System.out.println("writeData 460011234567890: " + client.writeData("460011234567890".getBytes(), null)
                + ", the SIM's IMSI is " + reader.imsi);
        System.out.println("setDeviceString 13800100500: " + client.setDeviceString("13800100500", (byte) 1)
                + ", the SIM's SMS centre is " + reader.smsc);
        reader.close();
    }
}
