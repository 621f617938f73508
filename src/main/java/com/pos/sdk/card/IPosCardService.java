/*
 * Lists the card service calls: opening and closing a card type with a token binder from the
 * caller, detecting and removing cards, exchanging commands with Picc, memory, Mifare, Vicc and
 * Sid cards, and reading or writing M1 blocks. Most calls return an int and pass output back
 * through a PosByteArray or PosCardInfo. Many come in pairs, one taking a Bundle and an Ex form
 * taking a String. The Stub lookup works only for an object in the same process.
 */
package com.pos.sdk.card;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.pos.sdk.utils.PosByteArray;
import java.util.List;

/**
 * The SDK's side of the binder contract with the terminal's card service ("com.pos.service.card"):
 * the calls PosCardManager makes.
 */
public interface IPosCardService extends IInterface {
    int M1CardKeyAuth(int blockIndex, int keyId, byte[] key, byte[] uid) throws RemoteException;
    int M1CardOperateBlock(int blockNo, int blockIndex, int action, int srcBlockNo) throws RemoteException;
    int M1CardReadBlock(int blockIndex, PosByteArray data) throws RemoteException;
    int M1CardWriteBlock(int blockIndex, byte[] data) throws RemoteException;
    int MemoryCardTransmitCmd(byte[] cmd, PosByteArray resp) throws RemoteException;
    int MifareCardTransmitCmd(byte[] cmd, PosByteArray resp) throws RemoteException;
    int PiccCardTransmitCmd(byte[] cmd, PosByteArray resp) throws RemoteException;
    int SidCardGetSidInfo(PosByteArray resp) throws RemoteException;
    int SidCardTransmitCmd(byte[] cmd, PosByteArray resp) throws RemoteException;
    int ViccCardTransmitCmd(int cmdNo, byte[] cmd, PosByteArray resp) throws RemoteException;
    /**
     * close and open take a token binder from the caller; closeEx also names the card type.
     */
    int close(IBinder token) throws RemoteException;
    int closeEx(int cardType, IBinder token) throws RemoteException;
    int detectCard(Bundle cardInfo, int timeout) throws RemoteException;
    int detectCardEx(String cardInfo, int timeout) throws RemoteException;
    int getCardInfo(int type, PosCardInfo cardInfo) throws RemoteException;
    int getCardInfoList(List<PosCardInfo> cardInfoList) throws RemoteException;
    int getCurrentOperation() throws RemoteException;
    String getParameters() throws RemoteException;
    int open(int cardType, Bundle info, IBinder token) throws RemoteException;
    int openEx(int cardType, String info, IBinder token) throws RemoteException;
    void registerListener(IPosCardListener listener) throws RemoteException;
    int removeCard(Bundle removeInfo) throws RemoteException;
    int removeCardEx(String removeInfo) throws RemoteException;
    int resetCard() throws RemoteException;
    int resetCardEx(String info) throws RemoteException;
    void setParameters(String params) throws RemoteException;
    int switchCard(int type, Bundle info) throws RemoteException;
    int switchCardEx(int type, String info) throws RemoteException;
    /**
     * The response and sw come back in two separate output arrays.
     */
    int transmitApduToCard(byte[] cmd, PosByteArray resp, PosByteArray sw) throws RemoteException;

    /** Implemented by the terminal's service; DESCRIPTOR is the name the service is attached under. */
    abstract class Stub extends Binder implements IPosCardService {
        public static final String DESCRIPTOR = "com.pos.sdk.card.IPosCardService";

        public Stub() {
            // attachInterface registers this object, so queryLocalInterface with DESCRIPTOR
            // returns it.
            attachInterface(this, DESCRIPTOR);
        }

        /** The service object registered in this process, null when there is none. */
        public static IPosCardService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process, or one attached under another descriptor, yields null
            // here.
            return iface instanceof IPosCardService ? (IPosCardService) iface : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
