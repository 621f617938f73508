/*
 * Feeds BtTransport.pump one stream holding two stray bytes, a FrameCodec frame, a CommandEncoder
 * message with a changed byte, and a good message. It records the BtListener callbacks in the
 * order they fire. The expected list shows onReset for each dropped stretch, with a frame's length
 * and command byte for each delivery.
 */
package com.brisara.bluetooth;

import static org.junit.Assert.assertEquals;

import com.brisara.client.CommandEncoder;
import com.brisara.client.FrameCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BtTransportTest {

    /** The stand-in reader of the job tests sends only whole, good frames. */
    @Test
    public void strayBytesAndFramesFailingTheirChecksumAreDropped() throws Exception {
        // Three payload bytes give a 10-byte frame whose byte 3 is 0x52, or 82, as "packet 82 10"
        // expects.
        byte[] packet = FrameCodec.buildFrame((byte) 0x52, new byte[]{1, 2, 3});
        byte[] message = CommandEncoder.encode((byte) 1, new byte[]{0});
        byte[] spoilt = CommandEncoder.encode((byte) 4, new byte[]{0, 9});
        // In this 17-byte message byte 15 is the second payload byte. Changing it from 9 to 8
        // breaks the checksum, so the message is dropped and only a reset is heard.
        spoilt[15] = 8;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // These two leading bytes belong to no frame; two resets precede the packet in the
        // expected list.
        stream.write(new byte[]{7, 0x55});
        stream.write(packet);
        stream.write(spoilt);
        stream.write(message);
        final List<String> heard = new ArrayList<>();
        BtTransport.pump(new ByteArrayInputStream(stream.toByteArray()), new BtListener() {
            @Override
            public void onStateChanged(boolean connected) {
            }

            @Override
            public void onReset() {
                heard.add("reset");
            }

            @Override
            public void onPacket(byte[] frame) {
                heard.add("packet " + frame[3] + " " + frame.length);
            }

            @Override
            public void onMessage(byte[] frame) {
                heard.add("message " + frame[13] + " " + frame.length);
            }
        });
        // The one-byte-payload message is 16 bytes long and has its command, 1, at byte 13.
        assertEquals("[reset, reset, packet 82 10, reset, message 1 16]", heard.toString());
    }
}
