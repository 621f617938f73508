/*
 * Drives POSCardReader through five terminal models against one DecodeServer, then reads a SIM's
 * ICCID on four readers. The ID card and the SIM come from the same card file and are inserted
 * into the PosTerminal one after the other, so every ID card read finishes before the SIM goes in.
 * ID card results arrive as Messages copied into the shared messages list, which result() takes
 * one at a time while pumping the Robolectric main looper. The SIM readers print from callbacks
 * instead, which the final looper loop gives time to fire.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pax.idcard.IdCardReader;
import com.pos.service.PosCard;
import com.pos.service.PosTerminal;
import com.renletro.card.SimCardOperator;
import com.renletro.icardreader.model.IdentityCardZ;
import com.tormerix.bridge.ServiceManager2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import standin.DecodeServer;
import standin.IdCardFile;
import standin.PosTerminals;
import sunrise.manager.ReaderManager;
import sunrise.pos.POSCardReader;
import sunrise.pos.ShengbenPosReader;
import sunrise.pos.ShidaPosReader;
import sunrise.pos.TpsPosReader;

/**
 * The POS terminals' readers (sunrise.pos, com.renletro.reader.pos) on their stand-ins, with the card
 * and SIM of a card file (argument; examples/card.properties by default): with the model set to each
 * terminal in turn, POSCardReader reads the ID card through the decode server stand-in (the automatic
 * server, which the reader settings point at it); then the SIM's ICCID is read on the P2000 and through
 * the Shengben, Shida and Telpo readers.
 */
@RunWith(RobolectricTestRunner.class)
public class PosReaderExample {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copies of every Message the handler receives, oldest first. The list is never cleared and
     * result() takes from the front, so a late message from one model would be read as the next
     * model's answer.
     */
    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message.obtain(msg) keeps a copy because the looper recycles the original once
            // handleMessage returns.
            messages.add(Message.obtain(msg));
        }
    };

    /** Runs the main looper until the reader has posted its result (at most 30 s). */
    private Message result() throws InterruptedException {
        // Polls until a message arrives or 30000 ms pass. idle() runs whatever the reader posted
        // to the main looper, and the 10 ms sleep lets other threads make progress. On timeout the
        // method returns null.
        for (long end = System.currentTimeMillis() + 30000; messages.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return messages.isEmpty() ? null : messages.remove(0);
    }

    @Test
    public void run() throws Exception {
        String[] args = Host.args();
        IdCardFile file = IdCardFile.load(args.length > 0 ? args[0] : "examples/card.properties");
        // The readers are pointed at this server's port() below.
        DecodeServer server = new DecodeServer(0);
        PosTerminals.insert(file);
        PosTerminals.services();
        PosTerminal terminal = PosTerminal.register();
        terminal.insert(PosCard.idCard(file));
        ServiceManager2.getInstence().init(app);

        // Each entry is the Build.MODEL to set, except that the "(Baifu)" suffix only picks the
        // install(true) branch. For example, "A920 (Baifu)" gives install(true), and split(" ")[0]
        // sets the model to "A920".
        for (String model : new String[]{"P2000", "A920 (Baifu)", "YF-F133", "NEW9220", "E5_FNT01"}) {
            IdCardReader.install(model.endsWith("(Baifu)"));
            ShadowBuild.setModel(model.split(" ")[0]);
            POSCardReader reader = new POSCardReader(handler, app);
            // Runs anything the constructor posted to the main looper before the auto server is
            // enabled and the read starts.
            shadowOf(Looper.getMainLooper()).idle();
            reader.enableAutoServer(true);
            // Points ReaderManager at the local DecodeServer for this model's read.
            ReaderManager.getInstance().setServer("127.0.0.1:" + server.port());
            reader.readCardWithIntent();
            Message message = result();
            // Anything other than an IdentityCardZ in obj, or no message within 30 s, is printed
            // as an error with the message's what code.
            if (message != null && message.obj instanceof IdentityCardZ) {
                IdentityCardZ card = (IdentityCardZ) message.obj;
                System.out.println(model + ": " + card.name + " " + card.cardNo + " " + card.address + ", DN " + card.dn);
            } else {
                System.out.println(model + ": error " + (message == null ? "none" : message.what + " " + message.obj));
            }
        }
        // Returns IdCardReader to the install(false) case before the SIM readers run, and closes
        // the server, which nothing after this uses.
        IdCardReader.install(false);
        server.close();

        // The loop left E5_FNT01 as the model, so P2000 is set again for the SIM read.
        ShadowBuild.setModel("P2000");
        terminal.insert(PosCard.sim(file));
        POSCardReader p2000 = new POSCardReader(handler, app);
        // String concatenation runs left to right, so cardPowerOn() is called before
        // SimCardOperator queries the ICCID through this reader.
        System.out.println("P2000 SIM powered " + p2000.cardPowerOn() + ", ICCID " + new SimCardOperator(p2000).queryIccid());
        ShengbenPosReader shengben = new ShengbenPosReader();
        // Each of the three readers reads and prints its ICCID in its ready callback, which may
        // run later on the main looper.
        shengben.setCallback(() -> System.out.println("Shengben ready, ICCID " + shengben.readCardInfo().ICCID));
        shengben.startCardDetect();
        ShidaPosReader shida = new ShidaPosReader(app);
        shida.setCallback(() -> System.out.println("Shida ready, ICCID " + shida.readCardInfo().ICCID));
        shida.connect();
        TpsPosReader tps = new TpsPosReader(app);
        tps.setCallback(() -> System.out.println("TPS900 ready, ICCID " + tps.readCardInfo().ICCID));
        tps.openReader();
        // About 2 s of looper idling in 10 ms steps, so the Shengben, Shida and TPS callbacks can
        // fire before the test ends.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
