/*
 * Client-side facade over a remote EMV core service. Each wrapper method looks up the service
 * through getService, forwards its arguments unchanged, and turns a RemoteException into a printed
 * stack trace plus a fixed fallback result. One instance is built eagerly and reached through
 * getDefault. Events flow the other way: the service calls the EmvCoreListener stub on a binder
 * thread, the stub posts a Message to EventHandler, and EventHandler hands it to every registered
 * EventListener on its Looper thread. The listener list is the state those threads share, and
 * access to it is guarded by a lock on the list itself.
 */
package com.pos.sdk.emvcore;

import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.pos.sdk.PosConstants;
import com.pos.sdk.PosLog;
import com.pos.sdk.servicemanager.PosServiceManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosUtils;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The constructor is private and the only instance lives in mInstance, so every caller in the
 * process shares one listener list, one handler and one callback Binder.
 */
public class PosEmvCoreManager
{
    /**
     * The values from 1 to 128 are single bits, and EMV_CASHBACK below fills the bit 8 left free
     * among them.
     */
    public static final int EMV_PAYMENT = 64;
    public static final int EMV_ADMIN = 128;
    public static final int EMV_CASH = 1;
    public static final int EMV_GOODS = 2;
    public static final int EMV_SERVICE = 4;
    public static final int EMV_INQUIRY = 16;
    public static final int EMV_TRANSFER = 32;
    /**
     * The values from 144 to 148 are not single bits. 144 is 128 + 16 and 145 is 128 + 16 + 1, so
     * a bitwise AND with EMV_INQUIRY or EMV_CASH would also match them, and these codes have to be
     * compared as whole values.
     */
    public static final int EMV_CASHDEPOSIT = 144;
    public static final int EMV_PREAUTH = 146;
    public static final int EMV_LOAD = 145;
    public static final int EMV_LOAD_SPEC = 147;
    public static final int EMV_LOAD_UNSPEC = 148;

    /**
     * 8 is the one bit not taken by the single-bit values above, so it can be OR-ed with any of
     * them without colliding.
     */
    public static final int EMV_CASHBACK = 8;

    /**
     * These are four distinct bits, so several can be combined in one mask; for example DEVICC |
     * DEVPICC is 5 and DEVICC | DEVMAG | DEVPICC is 7.
     */
    public static final int DEVICC = 1;
    public static final int DEVMAG = 2;
    public static final int DEVPICC = 4;
    public static final int DEVENCMAG = 8;

    /**
     * These are five single bits, 1 to 16. EMV_PARAM_FILE_TYPE_ALL is 65535, all sixteen low bits
     * set, so it includes every one of them plus the unused bits up to 32768.
     */
    public static final int EMV_PARAM_FILE_TYPE_TRANSLOG = 1;
    public static final int EMV_PARAM_FILE_TYPE_TERMPARAM = 2;
    public static final int EMV_PARAM_FILE_TYPE_TERMINFO = 4;
    public static final int EMV_PARAM_FILE_TYPE_APPLIST = 8;
    public static final int EMV_PARAM_FILE_TYPE_CAPK = 16;
    public static final int EMV_PARAM_FILE_TYPE_ALL = 65535;

    /**
     * These are not final, so any code in the process can reassign them and every later reader
     * sees the new value. As shipped they are the distinct bits 1, 2 and 4, so SUPPORT_ICC |
     * SUPPORT_QPBOC is 5.
     */
    public static int SUPPORT_ICC = 1;
    public static int SUPPORT_PICC = 2;
    public static int SUPPORT_QPBOC = 4;

    private static final String TAG = "PosEmvCoreManager";
    /**
     * DEBUG is read once, in the static block below, from PosConstants.DEBUG. It gates every
     * PosLog.d call in this class, while the PosLog.e calls in the handler log regardless.
     */
    private static final boolean DEBUG;
    /**
     * The message codes EmvCoreListener posts and EventHandler.handleMessage dispatches on.
     */
    private static final int EMVCORE_MSG_ONINFO = 1;
    private static final int EMVCORE_MSG_ONERROR = 2;
    private static final int EMVCORE_MSG_DETECTED = 3;

    /**
     * mInstance is built during class initialisation, so the constructor runs on whichever thread
     * first touches this class. That thread's Looper, if it has one, decides where listener
     * callbacks run for the life of the process.
     */
    private static PosEmvCoreManager mInstance = new PosEmvCoreManager();
    /**
     * The list is copy-on-write, so the iterators in handleMessage walk a snapshot. A listener
     * that registers or unregisters during dispatch therefore causes no
     * ConcurrentModificationException, and the change only takes effect from the next message.
     */
    private CopyOnWriteArrayList<EventListener> mListeners = new CopyOnWriteArrayList<EventListener>();
    /**
     * This is one stub per manager, and it is the only object this class ever passes to the
     * service's registerListener, so every registration sends the same binder.
     */
    private EmvCoreListener mEmvCoreListener;
    /**
     * mEventHandler is null only when neither the creating thread nor the main thread has a
     * Looper. In that case the stub drops every incoming event.
     */
    private EventHandler mEventHandler;
    /**
     * mICallBack is a plain Binder with no behaviour of its own. It is never reassigned, so
     * EmvEnvInit and EmvEnvRelease always hand the service the very same object.
     */
    private IBinder mICallBack;

    static
    {
        DEBUG = PosConstants.DEBUG;
    }

    private PosEmvCoreManager()
    {
        // The constructor prefers the Looper of the creating thread so that events are delivered
        // on it, and falls back to the main thread's Looper otherwise.
        Looper looper = Looper.myLooper();
        if(looper != null)
        {
            this.mEventHandler = new PosEmvCoreManager.EventHandler(this, looper);
        }
        else
        {
            // getMainLooper returns null only if the main Looper was never prepared, which leaves
            // mEventHandler null.
            looper = Looper.getMainLooper();
            if(looper != null)
            {
                this.mEventHandler = new PosEmvCoreManager.EventHandler(this, looper);
            }
            else
            {
                this.mEventHandler = null;
            }
        }

        // Both objects must exist before the registration below, because it passes
        // mEmvCoreListener to the service and the stub reads mEventHandler as soon as events
        // arrive.
        this.mICallBack = new Binder();
        this.mEmvCoreListener = new PosEmvCoreManager.EmvCoreListener();

        try
        {
            // Registers before any EventListener exists, so events arriving now are dispatched to
            // an empty list. registerListener registers the same stub again once the first
            // listener is added, as it is when the service is not published yet.
            IPosEmvCoreService service = this.getService();
            // The null check keeps construction, and with it the class initialisation that creates
            // mInstance, from failing when no service is registered under that name yet.
            if(service != null)
            {
                service.registerListener(this.mEmvCoreListener);
            }
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        PosUtils.checkVersion("PosEmvCoreManager");
    }

    /**
     * getDefault returns the eagerly built instance. No locking is needed because class
     * initialisation has already published it to all threads.
     */
    public static PosEmvCoreManager getDefault()
    {
        return mInstance;
    }

    /**
     * getService looks the binder up by name on every call and wraps it; nothing is cached, so
     * each wrapper does its own lookup and picks up a restarted service. The generated asInterface
     * returns null when the lookup yields no binder.
     */
    private IPosEmvCoreService getService()
    {
        return com.pos.sdk.emvcore.IPosEmvCoreService.Stub.asInterface(ServiceManager.getService("com.pos.service.emvcore"));
    }

    /**
     * Pattern for the int-returning wrappers: result starts at -1 and is returned unchanged when
     * the binder call throws RemoteException. A transport failure is therefore indistinguishable
     * from a service that itself answers -1. Only RemoteException is caught; anything else reaches
     * the caller.
     */
    public int EmvAddCapk(PosEmvCapk capk)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvAddCapk(capk);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    /**
     * Pattern for the void wrappers: a RemoteException is printed and swallowed, so the caller
     * gets no sign that the request never reached the service.
     */
    public void EmvAddCapkRevoc(PosEmvRevocList revocList)
    {
        try
        {
            this.getService().EmvAddCapkRevoc(revocList);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

    }

    /**
     * The byte array is passed as given; any length or format check on it happens in the service,
     * not here.
     */
    public void EmvAddExceptionFile(byte[] data)
    {
        try
        {
            this.getService().EmvAddExceptionFile(data);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

    }

    public int EmvAddSmCapk(PosEmvSmCapk capk)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvAddSmCapk(capk);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    /**
     * The PosEmvAppList is forwarded whole; the service's int answer, or -1 after a
     * RemoteException, is the only feedback.
     */
    public int EmvAddTermSptApp(PosEmvAppList appList)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvAddTermSptApp(appList);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvCardAuth()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvCardAuth();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvCheckException()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvCheckException();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvCheckPinCnt()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvCheckPinCnt();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvCheckTermSuptPrint()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvCheckTermSuptPrint();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public void EmvClearMagData(int track)
    {
        try
        {
            this.getService().EmvClearMagData(track);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

    }

    /**
     * slot is forwarded unchanged; EmvSelectApp and EmvSelectAppForLog take the same int slot
     * parameter.
     */
    public int EmvCreateAppList(int slot)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvCreateAppList(slot);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public void EmvDelAllCapk()
    {
        try
        {
            this.getService().EmvDelAllCapk();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

    }

    public void EmvDelAllExceptionFile()
    {
        try
        {
            this.getService().EmvDelAllExceptionFile();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

    }

    public int EmvDelAllTermSptApp()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvDelAllTermSptApp();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    /**
     * keyIndex is a signed Java byte, so index values above 127 are passed as their negative cast;
     * for example (byte) 0x92 is -110. The bits reach the service unchanged.
     */
    public void EmvDelCapk(byte keyIndex, byte[] rid)
    {
        try
        {
            this.getService().EmvDelCapk(keyIndex, rid);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

    }

    /**
     * This takes the same (keyIndex, rid) pair as EmvDelCapk, so the same signed-byte rule applies
     * to keyIndex.
     */
    public void EmvDelCapkRevoc(byte keyIndex, byte[] rid)
    {
        try
        {
            this.getService().EmvDelCapkRevoc(keyIndex, rid);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

    }

    public void EmvDelExceptionFile(byte[] data)
    {
        try
        {
            this.getService().EmvDelExceptionFile(data);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

    }

    /**
     * The array and a separate length are both sent. Nothing here compares aidLength with
     * aid.length, so keeping them consistent is up to the caller and the service.
     */
    public int EmvDelTermSptApp(byte[] aid, int aidLength)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvDelTermSptApp(aid, aidLength);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvDevDetect(int mode, int timeout)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvDevDetect(mode, timeout);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    /**
     * This is the same call as EmvDevDetect with an extra String. A null extra marshals fine
     * through a Parcel, so this layer puts no rule on it.
     */
    public int EmvDevDetectExt(int mode, int timeout, String extra)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvDevDetectExt(mode, timeout, extra);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public void EmvDevRelease()
    {
        try
        {
            this.getService().EmvDevRelease();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

    }

    public int EmvDoHolderVerify()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvDoHolderVerify();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    /**
     * Passing the long-lived mICallBack rather than a fresh Binder means the object given here is
     * exactly the one EmvEnvRelease passes later.
     */
    public void EmvEnvInit()
    {
        try
        {
            this.getService().EmvEnvInit(this.mICallBack);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

    }

    /**
     * This must send the same Binder as EmvEnvInit. Because mICallBack never changes after
     * construction, every init/release pair from this manager matches.
     */
    public void EmvEnvRelease()
    {
        try
        {
            this.getService().EmvEnvRelease(this.mICallBack);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

    }

    public int EmvGetAppListNum()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvGetAppListNum();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    /**
     * String-returning wrappers start from null, so null comes back both after a RemoteException
     * and when the service itself returns no string.
     */
    public String EmvGetAppName(int index)
    {
        String result = null;

        try
        {
            result = this.getService().EmvGetAppName(index);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvGetAppSelFlag()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvGetAppSelFlag();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvGetBatchCapture()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvGetBatchCapture();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public String EmvGetCheckSum()
    {
        String result = null;

        try
        {
            result = this.getService().EmvGetCheckSum();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvGetCvmList(byte[] buffer)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvGetCvmList(buffer);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvGetDefaultDdol()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvGetDefaultDdol();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    /**
     * byte[]-returning wrappers start from null, so a null result means either that the service
     * returned none or that the binder call failed.
     */
    public byte[] EmvGetDefaultDdolValue()
    {
        byte[] result = null;

        try
        {
            result = this.getService().EmvGetDefaultDdolValue();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvGetDefaultTdol()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvGetDefaultTdol();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public byte[] EmvGetDefaultTdolValue()
    {
        byte[] result = null;

        try
        {
            result = this.getService().EmvGetDefaultTdolValue();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvGetEcBalance()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvGetEcBalance();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvGetEcBalanceLimit()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvGetEcBalanceLimit();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public PosEmvTmecParam EmvGetEcPara()
    {
        PosEmvTmecParam result = null;

        try
        {
            result = this.getService().EmvGetEcPara();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvGetExceptionFileCount()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvGetExceptionFileCount();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    /**
     * long-returning wrappers fall back to -1L. This getter yields a long, but EmvSetFloorLimit
     * takes an int, so only values up to 2147483647 can be written back through this class.
     */
    public long EmvGetFloorLimit()
    {
        long result = -1L;

        try
        {
            result = this.getService().EmvGetFloorLimit();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvGetForceOnline()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvGetForceOnline();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvGetForcePrint()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvGetForcePrint();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvGetLanguage()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvGetLanguage();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvGetMaxTargetPer()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvGetMaxTargetPer();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public String EmvGetMerchantID()
    {
        String result = null;

        try
        {
            result = this.getService().EmvGetMerchantID();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    /**
     * -1L is returned on a RemoteException, so a caller treating the result as a size must rule
     * out that value before using it.
     */
    public long EmvGetParamFileSize(int fileType)
    {
        long result = -1L;

        try
        {
            result = this.getService().EmvGetParamFileSize(fileType);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvGetProcOpt()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvGetProcOpt();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public PosEmvQPbocParam EmvGetQPbocParam()
    {
        PosEmvQPbocParam result = null;

        try
        {
            result = this.getService().EmvGetQPbocParam();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    /**
     * This returns null, not an empty array, when the binder call fails, so callers must check for
     * null before reading the length.
     */
    public PosEmvAppList[] EmvGetReadyAppList()
    {
        PosEmvAppList[] result = null;

        try
        {
            result = this.getService().EmvGetReadyAppList();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    /**
     * The returned bytes come straight from the service with no parsing here; null after a failed
     * call.
     */
    public byte[] EmvGetScriptResult()
    {
        byte[] result = null;

        try
        {
            result = this.getService().EmvGetScriptResult();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public String EmvGetServerIp()
    {
        String result = null;

        try
        {
            result = this.getService().EmvGetServerIp();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public String EmvGetServerPort()
    {
        String result = null;

        try
        {
            result = this.getService().EmvGetServerPort();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    /**
     * The time is read back as byte[], while EmvSetSysTime takes a String, so a value read here is
     * not in the form that was written.
     */
    public byte[] EmvGetSysTime()
    {
        byte[] result = null;

        try
        {
            result = this.getService().EmvGetSysTime();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    /**
     * The three TAC getters return byte[], while their setters take String, so callers convert
     * between the two forms themselves.
     */
    public byte[] EmvGetTacDefault()
    {
        byte[] result = null;

        try
        {
            result = this.getService().EmvGetTacDefault();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public byte[] EmvGetTacDenial()
    {
        byte[] result = null;

        try
        {
            result = this.getService().EmvGetTacDenial();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public byte[] EmvGetTacOnline()
    {
        byte[] result = null;

        try
        {
            result = this.getService().EmvGetTacOnline();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvGetTargetPer()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvGetTargetPer();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public PosTermInfo EmvGetTermInfo()
    {
        PosTermInfo result = null;

        try
        {
            result = this.getService().EmvGetTermInfo();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public PosEmvParam EmvGetTermPara()
    {
        PosEmvParam result = null;

        try
        {
            result = this.getService().EmvGetTermPara();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvGetTermPinPassStatus()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvGetTermPinPassStatus();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvGetTermTransType()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvGetTermTransType();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public String EmvGetTerminalID()
    {
        String result = null;

        try
        {
            result = this.getService().EmvGetTerminalID();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvGetThreshold()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvGetThreshold();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    /**
     * The tag is a plain int here but a String in loadRecordToTlv, so the two methods do not share
     * a tag format at this layer.
     */
    public byte[] EmvGetTlvData(int tag)
    {
        byte[] result = null;

        try
        {
            result = this.getService().EmvGetTlvData(tag);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvGetTransChannel()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvGetTransChannel();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvIfAdviceNeed()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvIfAdviceNeed();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    /**
     * Both amounts travel as unparsed Strings; any format or range check happens in the service.
     */
    public int EmvInputAmt(String amount, String otherAmount)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvInputAmt(amount, otherAmount);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    /**
     * All eight values go out in order. Each byte[] is paired with its own length argument, and no
     * length is compared with its array here.
     */
    public int EmvOnlineTrans(int onlineResult, byte[] respCode, byte[] authCode, int authCodeLength, byte[] issuerData, int issuerDataLength, byte[] scriptData, int scriptDataLength)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvOnlineTrans(onlineResult, respCode, authCode, authCodeLength, issuerData, issuerDataLength, scriptData, scriptDataLength);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvPiccTermProc()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvPiccTermProc();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvPreProc(String param)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvPreProc(param);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvProcRestric()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvProcRestric();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public String EmvReadCardLog(int index)
    {
        String result = null;

        try
        {
            result = this.getService().EmvReadCardLog(index);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvReadEcBalance()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvReadEcBalance();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    /**
     * track is forwarded unchecked, as in EmvClearMagData; its valid range is whatever the service
     * accepts.
     */
    public byte[] EmvReadMagData(int track)
    {
        byte[] result = null;

        try
        {
            result = this.getService().EmvReadMagData(track);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvReadRecordData()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvReadRecordData();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    /**
     * This step has no return value, unlike its neighbours, so its outcome can only be seen
     * through later calls; a RemoteException is swallowed.
     */
    public void EmvRiskManagement()
    {
        try
        {
            this.getService().EmvRiskManagement();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

    }

    /**
     * index is not checked here against EmvGetAppListNum; an out-of-range value is the service's
     * to reject.
     */
    public int EmvSelectApp(int slot, int index)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvSelectApp(slot, index);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvSelectAppForLog(int slot, int index, int logType)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvSelectAppForLog(slot, index, logType);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvSetAppSelFlag(int value)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvSetAppSelFlag(value);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvSetBatchCapture(int value)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvSetBatchCapture(value);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    /**
     * The result setters here and below (certificate, PIN, finger, plain verify) report nothing
     * back, so a lost binder call goes unnoticed by the caller.
     */
    public void EmvSetCertVerifyResult(int value)
    {
        try
        {
            this.getService().EmvSetCertVerifyResult(value);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

    }

    public int EmvSetDefaultDdol(int value)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvSetDefaultDdol(value);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvSetDefaultDdolValue(String value)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvSetDefaultDdolValue(value);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvSetDefaultTdol(int value)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvSetDefaultTdol(value);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvSetDefaultTdolValue(String value)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvSetDefaultTdolValue(value);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public void EmvSetEcBalanceLimit(int value)
    {
        try
        {
            this.getService().EmvSetEcBalanceLimit(value);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

    }

    public void EmvSetEcPara(PosEmvTmecParam param)
    {
        try
        {
            this.getService().EmvSetEcPara(param);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

    }

    public void EmvSetEncryPinResult(int value)
    {
        try
        {
            this.getService().EmvSetEncryPinResult(value);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

    }

    public void EmvSetFingerResult(int value)
    {
        try
        {
            this.getService().EmvSetFingerResult(value);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

    }

    /**
     * The limit goes out as an int, while EmvGetFloorLimit reads it back as a long.
     */
    public int EmvSetFloorLimit(int value)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvSetFloorLimit(value);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvSetForceOnline(int value)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvSetForceOnline(value);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public void EmvSetForcePrint(int value)
    {
        try
        {
            this.getService().EmvSetForcePrint(value);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

    }

    public int EmvSetLanguage(int value)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvSetLanguage(value);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvSetMaxTargetPer(int value)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvSetMaxTargetPer(value);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvSetMerchantID(String merchantId)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvSetMerchantID(merchantId);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    /**
     * The PIN block is forwarded as given; this class keeps no reference to it after the call.
     */
    public void EmvSetOnlinePinBlk(byte[] pinBlock)
    {
        try
        {
            this.getService().EmvSetOnlinePinBlk(pinBlock);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

    }

    public void EmvSetOnlinePinResult(int value)
    {
        try
        {
            this.getService().EmvSetOnlinePinResult(value);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

    }

    public void EmvSetPlainVerifyResult(int value)
    {
        try
        {
            this.getService().EmvSetPlainVerifyResult(value);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

    }

    public int EmvSetQPbocParam(PosEmvQPbocParam param)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvSetQPbocParam(param);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public void EmvSetServerIp(String serverIp)
    {
        try
        {
            this.getService().EmvSetServerIp(serverIp);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

    }

    /**
     * The port is a String both here and in EmvGetServerPort, so no numeric range check happens in
     * this class.
     */
    public void EmvSetServerPort(String serverPort)
    {
        try
        {
            this.getService().EmvSetServerPort(serverPort);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

    }

    /**
     * The int result here reports the set; EmvGetSysTime returns its value in a different type,
     * byte[].
     */
    public int EmvSetSysTime(String time)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvSetSysTime(time);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvSetTacDefault(String value)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvSetTacDefault(value);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvSetTacDenial(String value)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvSetTacDenial(value);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvSetTacOnline(String value)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvSetTacOnline(value);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvSetTargetPer(int value)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvSetTargetPer(value);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public void EmvSetTermFunc(int value)
    {
        try
        {
            this.getService().EmvSetTermFunc(value);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

    }

    public void EmvSetTermInfo(PosTermInfo termInfo)
    {
        try
        {
            this.getService().EmvSetTermInfo(termInfo);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

    }

    /**
     * The whole PosEmvParam object is sent; EmvGetTermPara returns the same type.
     */
    public int EmvSetTermPara(PosEmvParam param)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvSetTermPara(param);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvSetTermTransType(int value)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvSetTermTransType(value);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvSetTerminalID(String terminalId)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvSetTerminalID(terminalId);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvSetThreshold(int value)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvSetThreshold(value);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public void EmvSetTransChannel(int value)
    {
        try
        {
            this.getService().EmvSetTransChannel(value);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

    }

    public int EmvTermActAnalyse()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvTermActAnalyse();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int EmvTransProc()
    {
        int result = -1;

        try
        {
            result = this.getService().EmvTransProc();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    /**
     * data and length travel separately, as in the other buffer-taking wrappers; both PosByteArray
     * arguments are handed to the service alongside them.
     */
    public int EmvVerifyFinger(byte[] data, int length, PosByteArray firstOutput, PosByteArray secondOutput)
    {
        int result = -1;

        try
        {
            result = this.getService().EmvVerifyFinger(data, length, firstOutput, secondOutput);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int PiccDoGPOAfterFlashCard()
    {
        int result = -1;

        try
        {
            result = this.getService().PiccDoGPOAfterFlashCard();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int PiccSelectAppNoGPO(int index)
    {
        int result = -1;

        try
        {
            result = this.getService().PiccSelectAppNoGPO(index);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int QPbocDoCvm()
    {
        int result = -1;

        try
        {
            result = this.getService().QPbocDoCvm();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int QPbocFdda()
    {
        int result = -1;

        try
        {
            result = this.getService().QPbocFdda();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int QPbocFlashCardReadLastRecord()
    {
        int result = -1;

        try
        {
            result = this.getService().QPbocFlashCardReadLastRecord();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int QPbocFlashCardReadPan()
    {
        int result = -1;

        try
        {
            result = this.getService().QPbocFlashCardReadPan();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    /**
     * The fallback is -1L, so a negative amount after a failed call must not be read as a real
     * balance.
     */
    public long QPbocGetAvailableOffSpdAmt()
    {
        long result = -1L;

        try
        {
            result = this.getService().QPbocGetAvailableOffSpdAmt();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public byte[] QPbocGetTerminalTransAttr()
    {
        byte[] result = null;

        try
        {
            result = this.getService().QPbocGetTerminalTransAttr();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int QPbocIfOffToOnline()
    {
        int result = -1;

        try
        {
            result = this.getService().QPbocIfOffToOnline();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public String QPbocReadCardLog(int index)
    {
        String result = null;

        try
        {
            result = this.getService().QPbocReadCardLog(index);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int QPbocReadPanByReadRecord()
    {
        int result = -1;

        try
        {
            result = this.getService().QPbocReadPanByReadRecord();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int QPbocReadRecordData()
    {
        int result = -1;

        try
        {
            result = this.getService().QPbocReadRecordData();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    /**
     * This pairs with QPbocGetTerminalTransAttr; both use byte[], and nothing is stored on this
     * side.
     */
    public void QPbocSetTerminalTransAttr(byte[] attr)
    {
        try
        {
            this.getService().QPbocSetTerminalTransAttr(attr);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

    }

    public int QPbocTerminalProcess()
    {
        int result = -1;

        try
        {
            result = this.getService().QPbocTerminalProcess();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    public int QPbocTrans()
    {
        int result = -1;

        try
        {
            result = this.getService().QPbocTrans();
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    /**
     * record and length are passed together without comparing them, and the tag goes as a String,
     * unlike the int tag of EmvGetTlvData.
     */
    public int loadRecordToTlv(byte[] record, int length, String tag)
    {
        int result = -1;

        try
        {
            result = this.getService().loadRecordToTlv(record, length, tag);
        }
        catch(RemoteException e)
        {
            ThrowableExtension.printStackTrace(e);
        }

        return result;
    }

    /**
     * registerListener adds a listener and, when the list has just reached one entry, registers
     * mEmvCoreListener with the service, doing so while it holds the list lock. Example with
     * multi-user support: adding A gives size 1 and registers; adding B gives size 2 and makes no
     * call. Without that support, adding B clears A, the size is 1 again, and the same stub is
     * registered once more.
     */
    public void registerListener(PosEmvCoreManager.EventListener listener)
    {
        // The debug log runs before the lock, so it may print for a listener that is then ignored
        // as null or a duplicate.
        if(DEBUG)
        {
            PosLog.d("PosEmvCoreManager", "registerListener listener= " + listener);
        }

        synchronized(this.mListeners)
        {
            // A null listener is ignored, and so is one the list already contains by equals. The
            // check and the add sit under one lock, so two threads cannot add the same listener
            // twice.
            if(listener != null && !this.mListeners.contains(listener))
            {
                // Without multi-user callback support only one listener is kept
                if(!PosServiceManager.getDefault().isSupportMultiUsersCallback())
                {
                    this.mListeners.clear();
                }

                this.mListeners.add(listener);
                // Size 1 right after the add means the list was empty or has just been cleared.
                // Only then is the service told about the stub; later additions reuse the existing
                // registration.
                if(this.mListeners.size() == 1)
                {
                    try
                    {
                        this.getService().registerListener(this.mEmvCoreListener);
                    }
                    catch(RemoteException e)
                    {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }

        }
    }

    /**
     * Removing a null or absent listener is a no-op. The service registration of mEmvCoreListener
     * stays in place even when the list empties, so later events are still posted and dispatched
     * to no one until a new registerListener makes the size 1 again.
     */
    public void unregisterListener(PosEmvCoreManager.EventListener listener)
    {
        synchronized(this.mListeners)
        {
            if(DEBUG)
            {
                PosLog.d("PosEmvCoreManager", "unregisterListener listener= " + listener);
            }

            this.mListeners.remove(listener);
        }
    }

    /**
     * The service calls this stub on a binder thread. Each method only packs its arguments into a
     * Message, so no listener code ever runs on that thread.
     */
    private class EmvCoreListener extends IPosEmvCoreListener.Stub
    {
        public void onCardDetected(int cardType)
        {
            // A null handler means the event is dropped without any log.
            if(PosEmvCoreManager.this.mEventHandler != null)
            {
                // arg2 is always 0 and is ignored on dispatch.
                PosEmvCoreManager.this.mEventHandler.sendMessage(PosEmvCoreManager.this.mEventHandler.obtainMessage(EMVCORE_MSG_DETECTED, cardType, 0));
            }

        }

        public void onError(int what, int extra)
        {
            // Messages go through the handler's queue in the order they were sent, so listeners
            // see events in that order, one at a time, on the Looper thread.
            if(PosEmvCoreManager.this.mEventHandler != null)
            {
                // what and extra travel as arg1 and arg2.
                PosEmvCoreManager.this.mEventHandler.sendMessage(PosEmvCoreManager.this.mEventHandler.obtainMessage(EMVCORE_MSG_ONERROR, what, extra));
            }

        }

        public void onInfo(int what, int extra)
        {
            if(PosEmvCoreManager.this.mEventHandler != null)
            {
                // what and extra travel as arg1 and arg2.
                PosEmvCoreManager.this.mEventHandler.sendMessage(PosEmvCoreManager.this.mEventHandler.obtainMessage(EMVCORE_MSG_ONINFO, what, extra));
            }

        }
    }

    /**
     * The handler runs on the Looper chosen in the constructor. mEmvCoreManager is the object
     * handed to every listener; the constructor sets it to the outer instance.
     */
    private class EventHandler extends android.os.Handler
    {
        private PosEmvCoreManager mEmvCoreManager;

        public EventHandler(PosEmvCoreManager emvCoreManager, Looper looper)
        {
            super(looper);
            this.mEmvCoreManager = emvCoreManager;
        }

        /**
         * Dispatches on message.what: info, error or card detected. Each case walks the listener
         * list under its lock.
         */
        public void handleMessage(Message message)
        {
            Iterator<EventListener> iterator;
            PosEmvCoreManager.EventListener listener;
            switch(message.what)
            {
                case EMVCORE_MSG_ONINFO:
                    // The lock is held for the whole dispatch, listener code included, so a
                    // listener that blocks also blocks registerListener and unregisterListener on
                    // other threads. The same thread may re-enter, since Java monitors are
                    // reentrant.
                    synchronized(PosEmvCoreManager.this.mListeners)
                    {
                        iterator = PosEmvCoreManager.this.mListeners.iterator();

                        while(true)
                        {
                            if(!iterator.hasNext())
                            {
                                break;
                            }

                            listener = iterator.next();

                            try
                            {
                                if(PosEmvCoreManager.DEBUG)
                                {
                                    PosLog.d("PosEmvCoreManager", "onInfo listener= " + listener);
                                }

                                listener.onInfo(this.mEmvCoreManager, message.arg1, message.arg2);
                            }
                            catch(Exception e)
                            {
                                PosLog.e("PosEmvCoreManager", "Listener for onInfo failed", e);
                            }
                        }
                    }
                    break;
                case EMVCORE_MSG_ONERROR:
                    synchronized(PosEmvCoreManager.this.mListeners)
                    {
                        iterator = PosEmvCoreManager.this.mListeners.iterator();

                        while(true)
                        {
                            if(!iterator.hasNext())
                            {
                                break;
                            }

                            listener = iterator.next();

                            try
                            {
                                if(PosEmvCoreManager.DEBUG)
                                {
                                    PosLog.d("PosEmvCoreManager", "onError listener= " + listener);
                                }

                                listener.onError(this.mEmvCoreManager, message.arg1, message.arg2);
                            }
                            catch(Exception e)
                            {
                                PosLog.e("PosEmvCoreManager", "Listener for onError failed", e);
                            }
                        }
                    }
                    break;
                case EMVCORE_MSG_DETECTED:
                    synchronized(PosEmvCoreManager.this.mListeners)
                    {
                        iterator = PosEmvCoreManager.this.mListeners.iterator();

                        while(true)
                        {
                            if(!iterator.hasNext())
                            {
                                break;
                            }

                            listener = iterator.next();

                            try
                            {
                                if(PosEmvCoreManager.DEBUG)
                                {
                                    PosLog.d("PosEmvCoreManager", "onCardDetected listener= " + listener);
                                }

                                listener.onCardDetected(this.mEmvCoreManager, message.arg1);
                            }
                            catch(Exception e)
                            {
                                PosLog.e("PosEmvCoreManager", "Listener for onCardDetected failed", e);
                            }
                        }
                    }
                    break;
                // Codes other than the three above are dropped without logging.
                default:
                    break;
            }

        }
    }

    /**
     * Callbacks arrive on the handler's Looper thread, never on the binder thread. Each one
     * receives the manager that dispatched it, so one listener can serve several sources.
     */
    public interface EventListener
    {
        /**
         * cardType is the int the service passed to onCardDetected, unmodified.
         */
        void onCardDetected(PosEmvCoreManager manager, int cardType);

        /**
         * what and extra are the service's onError arguments, delivered unchanged and in the same
         * order.
         */
        void onError(PosEmvCoreManager manager, int what, int extra);

        void onInfo(PosEmvCoreManager manager, int what, int extra);
    }
}
