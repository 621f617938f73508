/*
 * Turns frames from the Bluetooth layer into state on a ReaderClient. Connection changes are
 * forwarded, and a reset restarts a running wait countdown. onPacket picks a handler by the
 * command byte at offset 3, and onMessage by the byte at offset 13. Each handler passes the frame
 * to a ReaderClient parser or stores the frame, or values read from it, in ReaderClient fields.
 */
package com.brisara.client;

import com.brisara.bluetooth.BtListener;

import java.util.Arrays;

class BtListenerAdapter
        implements BtListener {

    final ReaderClient service;

    BtListenerAdapter(ReaderClient readerClient) {
        service = readerClient;
    }

    @Override
    public void onStateChanged(boolean connected) {
        service.sendForward(connected);
    }

    @Override
    public void onReset() {
        // Only a running countdown is set back to 5; a counter at zero stays zero.
        if (service.waitCounter != 0) {
            service.waitCounter = 5;
        }
    }

    @Override
    public void onPacket(byte packet[]) {
        service.log("BT RCV CMD = " + packet[3]);
        switch (packet[3]) {
        case 16:
            service.processCardData(packet);
            break;
        case 48:
            service.parseCardInfo(packet, false);
            break;
        case 82:
            // The payload alone, without the frame's header and checksum.
            service.readerSerial = FrameCodec.bytesToHex(Arrays.copyOfRange(packet, 6, packet.length - 1));
            break;
        case 83:
            service.parseReaderVersion(packet);
            break;
        case 84:
            service.frameIndex = packet[6];
            break;
        case 85:
        case 86:
            service.deviceMode = packet[6];
            break;
        case 87:
            // These are big-endian 16-bit values, and the trailing mask removes the sign extension
            // of the high byte, so bytes 0x81 0x02 give 33026.
            service.lastStatus = (packet[6] << 8) + (packet[7] & 0xff) & 0xffff;
            service.lastError = (packet[8] << 8) + (packet[9] & 0xff) & 0xffff;
            service.frameFlags = 0;
            break;
        case 88: {
            // The length is big-endian at offsets 4 and 5. A 20-byte packet accepts at most 14,
            // and a larger length leaves the previous buffer in place.
            int length = ((packet[4] & 0xff) << 8) + (packet[5] & 0xff);
            if (length > packet.length - 6) {
                break;
            }
            service.scratchBuffer = new byte[length];
            System.arraycopy(packet, 6, service.scratchBuffer, 0, length);
            service.scratchLength = 0;
            break;
        }
        case 89:
            service.parseCardInfo(packet, true);
            break;
        case 91: {
            byte textBytes[] = new byte[8];
            System.arraycopy(packet, 6, textBytes, 0, 8);
            service.pendingText = FrameCodec.bytesToString(textBytes);
            break;
        }
        case 97:
            service.rawResponse = packet;
            break;
        case 98:
            service.writeResponse = packet;
            break;
        case 99:
            service.setResponse = packet;
            break;
        case 105:
            service.auxData1 = packet;
            break;
        case 112:
            service.auxData3 = packet;
            break;
        case 113:
            service.auxData2 = packet;
            break;
        default:
            break;
        }
    }

    @Override
    public void onMessage(byte message[]) {
        service.log("BT RCV CMD = " + message[13]);
        switch (message[13]) {
        case 1: {
            byte status = message[14];
            // verifyResult is written only on status 0, so a failed check keeps its previous
            // value.
            if (status == 0) {
                service.log("DEVICE check succ!");
                service.verifyResult = status;
                break;
            }
            service.log("DEVICE check fail!");
            break;
        }
        case 4:
        case 7:
            service.parseMessageFrame(message, true);
            break;
        case 8: {
            byte status = message[14];
            if (status == 0) {
                // Here the length is little-endian at offsets 9 and 10. The text starts at 15 and
                // is 6 shorter than the length, so 16 gives 10 characters and needs a message of
                // at least 25 bytes.
                int length = (message[9] & 0xff) + ((message[10] & 0xff) << 8);
                int textLength = length - 5 - 1;
                if (textLength < 0 || textLength > message.length - 15) {
                    break;
                }
                service.scratchText = new String(message, 15, textLength);
                break;
            }
            // A non-zero status is stored as decimal text, such as "3".
            service.scratchText = String.valueOf(status);
            break;
        }
        default:
            break;
        }
    }
}
