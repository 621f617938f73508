// Stand-in for the terminal's card service ("com.pos.service.card"), the card readers of the POS
// terminal stand-in: it opens reader categories, detects the card the run inserted (PosTerminal),
// powers it and passes commands to it. Detection answers at once through the registered listener:
// the card when one of an opened category is there, else a timeout (there is no one to wait for).
// Its own command formats: memory card [00 addrH addrL len] reads and [01 addrH addrL data...]
// writes; vicinity card command 0x20 reads block cmd[0], 0x21 writes cmd[1..] to block cmd[0];
// Mifare raw 0x30 reads and 0xA0 writes a block after key authentication.
package com.pos.service;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.pos.sdk.card.IPosCardListener;
import com.pos.sdk.card.IPosCardService;
import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosParameters;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CardService extends IPosCardService.Stub {
    private static final String TAG = "CardService";
    private static final int DETECT_TIMEOUT = 1, DETECT_ERROR = 2;

    private final PosTerminal terminal;
    private final PosParameters parameters = new PosParameters();
    private final Set<Integer> authenticatedSectors = new HashSet<Integer>();
    private IPosCardListener listener;
    private int opened;
    private boolean powered;

    CardService(PosTerminal terminal) {
        this.terminal = terminal;
    }

    @Override
    public void registerListener(IPosCardListener listener) {
        this.listener = listener;
    }

    @Override
    public int open(int cardType, Bundle info, IBinder token) {
        opened |= cardType;
        return 0;
    }

    @Override
    public int openEx(int cardType, String info, IBinder token) {
        return open(cardType, null, token);
    }

    @Override
    public int close(IBinder token) {
        opened = 0;
        powered = false;
        return 0;
    }

    @Override
    public int closeEx(int cardType, IBinder token) {
        opened &= ~cardType;
        return 0;
    }

    @Override
    public int detectCard(Bundle cardInfo, int timeout) throws RemoteException {
        PosCard card = terminal.inserted;
        if (listener == null) {
            return -1;
        } else if (opened == 0) {
            listener.onError(0, DETECT_ERROR);
        } else if (card == null || (card.category & opened) == 0) {
            listener.onError(opened, DETECT_TIMEOUT);
        } else {
            // A contactless card is activated when it is found; a contact card waits for a reset.
            powered = card.category == PosCard.PICC;
            authenticatedSectors.clear();
            card.reset();
            listener.onCardDetected(card.category);
        }
        return 0;
    }

    @Override
    public int detectCardEx(String cardInfo, int timeout) throws RemoteException {
        return detectCard(null, timeout);
    }

    /** The card present in an opened reader, null otherwise. */
    private PosCard card() {
        PosCard card = terminal.inserted;
        return card != null && (card.category & opened) != 0 ? card : null;
    }

    @Override
    public int resetCard() {
        PosCard card = card();
        if (card == null) {
            return -1;
        }
        card.reset();
        powered = true;
        return 0;
    }

    @Override
    public int resetCardEx(String info) {
        return resetCard();
    }

    @Override
    public int removeCard(Bundle removeInfo) {
        Object mode = removeInfo == null ? null : removeInfo.get("picccard-mode");
        // 'R' waits for the card to leave the field: here it is taken away. Halt and EMV removal
        // only power it down.
        if (mode != null && (String.valueOf(mode).equalsIgnoreCase("R") || Integer.valueOf(0x52).equals(mode))) {
            terminal.remove();
        }
        powered = false;
        return 0;
    }

    @Override
    public int removeCardEx(String removeInfo) {
        Bundle info = new Bundle();
        info.putString("picccard-mode", removeInfo);
        return removeCard(info);
    }

    @Override
    public int transmitApduToCard(byte[] cmd, PosByteArray resp, PosByteArray sw) {
        resp.buffer = new byte[0];
        sw.buffer = new byte[0];
        PosCard card = card();
        if (card == null || !powered || cmd.length < 4) {
            return -1;
        }
        byte[] answer = card.transmit(cmd);
        Log.d(TAG, "APDU " + PosCard.hex(cmd) + " -> " + PosCard.hex(answer));
        resp.buffer = Arrays.copyOf(answer, answer.length - 2);
        sw.buffer = Arrays.copyOfRange(answer, answer.length - 2, answer.length);
        return 0;
    }

    @Override
    public int PiccCardTransmitCmd(byte[] cmd, PosByteArray resp) {
        PosCard card = card();
        if (card == null || card.category != PosCard.PICC || !powered) {
            return -1;
        }
        resp.buffer = card.transmit(cmd);
        return 0;
    }

    @Override
    public int SidCardGetSidInfo(PosByteArray resp) {
        PosCard card = card();
        if (card == null || card.category != PosCard.PICC) {
            return -1;
        }
        resp.buffer = card.atr.clone();
        return 0;
    }

    @Override
    public int SidCardTransmitCmd(byte[] cmd, PosByteArray resp) {
        return PiccCardTransmitCmd(cmd, resp);
    }

    @Override
    public int M1CardKeyAuth(int blockIndex, int keyId, byte[] key, byte[] uid) {
        PosCard card = card();
        byte[] trailer = card == null ? null : card.blocks.get(blockIndex / 4 * 4 + 3);
        if (trailer == null || (uid != null && !Arrays.equals(uid, card.atr)) || key == null) {
            return -1;
        }
        boolean keyB = keyId == 0x0B || keyId == 0x61 || keyId == 'B';
        byte[] expected = Arrays.copyOfRange(trailer, keyB ? 10 : 0, keyB ? 16 : 6);
        if (!Arrays.equals(expected, Arrays.copyOf(key, 6))) {
            authenticatedSectors.remove(blockIndex / 4);
            return -1;
        }
        // On a genuine MIFARE Classic card, the access bits in trailer bytes 6-9 decide which key
        // may read or write each block. This stub never checks them, so either matching key opens
        // every block of its sector for both reading and writing.
        authenticatedSectors.add(blockIndex / 4);
        return 0;
    }

    /** The block when the card is there and its sector was authenticated, else null. */
    private byte[] block(int blockIndex) {
        PosCard card = card();
        return card != null && authenticatedSectors.contains(blockIndex / 4) ? card.blocks.get(blockIndex) : null;
    }

    @Override
    public int M1CardReadBlock(int blockIndex, PosByteArray data) {
        byte[] block = block(blockIndex);
        if (block == null) {
            return -1;
        }
        // On a genuine MIFARE Classic card, reading a sector trailer always gives key A as zeros.
        // This stub returns the stored trailer unchanged, with key A included.
        data.buffer = block.clone();
        return 0;
    }

    @Override
    public int M1CardWriteBlock(int blockIndex, byte[] data) {
        // A genuine MIFARE Classic card keeps block 0, the manufacturer block, read-only. This
        // stub writes block 0 like any other block once sector 0 is authenticated.
        if (block(blockIndex) == null || data == null || data.length != 16) {
            return -1;
        }
        terminal.inserted.blocks.put(blockIndex, data.clone());
        return 0;
    }

    /**
     * A value-block operation: the value in srcBlockNo increased ('+') or decreased ('-') by
     * blockIndex, or copied ('>'), is written as a value block to blockNo.
     */
    @Override
    public int M1CardOperateBlock(int blockNo, int blockIndex, int action, int srcBlockNo) {
        byte[] src = block(srcBlockNo);
        if (src == null || block(blockNo) == null || !isValueBlock(src)) {
            return -1;
        }
        int value = (src[0] & 0xFF) | (src[1] & 0xFF) << 8 | (src[2] & 0xFF) << 16 | (src[3] & 0xFF) << 24;
        if (action == '+') {
            value += blockIndex;
        } else if (action == '-') {
            value -= blockIndex;
        } else if (action != '>') {
            return -1;
        }
        byte[] out = new byte[16];
        for (int i = 0; i < 4; i++) {
            out[i] = out[i + 8] = (byte) (value >> (8 * i));
            out[i + 4] = (byte) ~out[i];
        }
        out[12] = out[14] = (byte) blockNo;
        out[13] = out[15] = (byte) ~blockNo;
        terminal.inserted.blocks.put(blockNo, out);
        return 0;
    }

    private static boolean isValueBlock(byte[] b) {
        for (int i = 0; i < 4; i++) {
            if (b[i] != b[i + 8] || b[i] != (byte) ~b[i + 4]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int MifareCardTransmitCmd(byte[] cmd, PosByteArray resp) {
        if (cmd == null || cmd.length < 2) {
            return -1;
        }
        int blockIndex = cmd[1] & 0xFF;
        if ((cmd[0] & 0xFF) == 0x30) {
            return M1CardReadBlock(blockIndex, resp);
        }
        return (cmd[0] & 0xFF) == 0xA0 ? M1CardWriteBlock(blockIndex, Arrays.copyOfRange(cmd, 2, cmd.length)) : -1;
    }

    @Override
    public int ViccCardTransmitCmd(int cmdNo, byte[] cmd, PosByteArray resp) {
        PosCard card = card();
        if (card == null || cmd == null || cmd.length < 1 || !card.blocks.containsKey(cmd[0] & 0xFF)) {
            return -1;
        }
        if (cmdNo == 0x20) {
            resp.buffer = card.blocks.get(cmd[0] & 0xFF).clone();
            return 0;
        }
        if (cmdNo == 0x21) {
            card.blocks.put(cmd[0] & 0xFF, Arrays.copyOfRange(cmd, 1, cmd.length));
            resp.buffer = new byte[0];
            return 0;
        }
        return -1;
    }

    @Override
    public int MemoryCardTransmitCmd(byte[] cmd, PosByteArray resp) {
        PosCard card = card();
        if (card == null || card.category != PosCard.MEMORY || cmd == null || cmd.length < 4) {
            return -1;
        }
        int address = (cmd[1] & 0xFF) << 8 | (cmd[2] & 0xFF);
        int length = cmd[0] == 0 ? cmd[3] & 0xFF : cmd.length - 3;
        if (address + length > card.memory.length || cmd[0] > 1) {
            return -1;
        }
        if (cmd[0] == 0) {
            resp.buffer = Arrays.copyOfRange(card.memory, address, address + length);
        } else {
            System.arraycopy(cmd, 3, card.memory, address, length);
            resp.buffer = new byte[0];
        }
        return 0;
    }

    @Override
    public int getCardInfo(int type, PosCardInfo cardInfo) {
        PosCard card = terminal.inserted;
        return card != null && (card.category & type) != 0 ? 0 : -1;
    }

    @Override
    public int getCardInfoList(List<PosCardInfo> cardInfoList) {
        if (terminal.inserted != null) {
            cardInfoList.add(new PosCardInfo());
        }
        return cardInfoList.size();
    }

    /** The category of the powered card, 0 when none is. */
    @Override
    public int getCurrentOperation() {
        PosCard card = card();
        return card != null && powered ? card.category : 0;
    }

    @Override
    public String getParameters() {
        return parameters.flatten();
    }

    @Override
    public void setParameters(String params) {
        parameters.unflatten(params);
    }

    /** Switches the active reader: 0-2 the contact slots, 3 contactless, 4 magstripe, 5 memory. */
    @Override
    public int switchCard(int type, Bundle info) {
        int category = type <= 2 ? PosCard.ICC : type == 3 ? PosCard.PICC : type == 4 ? PosCard.MAG : PosCard.MEMORY;
        PosCard card = terminal.inserted;
        return card != null && card.category == category ? 0 : -1;
    }

    @Override
    public int switchCardEx(int type, String info) {
        return switchCard(type, null);
    }
}
