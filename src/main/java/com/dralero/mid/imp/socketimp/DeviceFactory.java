/*
 * Builds device-access objects by reflection, choosing the implementation class from the number
 * VersionHelper reports at the moment each getter runs. Most getters follow one shape: read the
 * version, load a class by name, build it with no arguments for version 1 (or with the stored
 * Context for most version 2 classes), and cast it to the requested interface. The getters differ
 * mainly in how they fail. Some throw the private UnsupportInterfaceException, some throw a plain
 * Exception with a message for a version that has no implementation, and the rest print through
 * ThrowableExtension.printStackTrace and return null. The static ctx is the only shared state, and
 * nothing built here is cached between calls.
 */
package com.dralero.mid.imp.socketimp;

import android.content.Context;

import com.dralero.mid.inf.AutoCheckInf;
import com.dralero.mid.inf.CashierSysInf;
import com.dralero.mid.inf.EnMagCardDevInf;
import com.dralero.mid.inf.ExternalPINPadInf;
import com.dralero.mid.inf.FelicaDevInf;
import com.dralero.mid.inf.HsM1CardInf;
import com.dralero.mid.inf.HsmDevInf;
import com.dralero.mid.inf.ICCard2DevInf;
import com.dralero.mid.inf.ICCardDevInf;
import com.dralero.mid.inf.ICCardFinancialAppCmdInf;
import com.dralero.mid.inf.ICCardFinancialKernelCmdInf;
import com.dralero.mid.inf.ICCardLoadToKernelRequstCmdInf;
import com.dralero.mid.inf.IdCardReader;
import com.dralero.mid.inf.KeyEventInf;
import com.dralero.mid.inf.LcdManager;
import com.dralero.mid.inf.MEM1608CardDevInf;
import com.dralero.mid.inf.MEMAT24C02CardDevInf;
import com.dralero.mid.inf.MEMCard2DevInf;
import com.dralero.mid.inf.MEMCardDevInf;
import com.dralero.mid.inf.MagCardDevInf;
import com.dralero.mid.inf.MifareDevInf;
import com.dralero.mid.inf.ModemInf;
import com.dralero.mid.inf.OledDevInf;
import com.dralero.mid.inf.OneCardSolutionInf;
import com.dralero.mid.inf.PINPadDevInf;
import com.dralero.mid.inf.PINPadGlobalNorKeyUtilInf;
import com.dralero.mid.inf.PINPadNorKeyDevInf;
import com.dralero.mid.inf.PSAMDevinf;
import com.dralero.mid.inf.PrinterDevInf;
import com.dralero.mid.inf.RFIDDevInf;
import com.dralero.mid.inf.ScreenTouchListener;
import com.dralero.mid.inf.SerialPort7Inf;
import com.dralero.mid.inf.SerialPortInf;
import com.dralero.mid.inf.ShellMoniter;
import com.dralero.mid.inf.SystemDevInf;
import com.dralero.mid.inf.SystemUtilInf;
import com.dralero.mid.inf.TextToSpeechInf;
import com.dralero.mid.inf.UpdateM3Inf;
import com.dralero.mid.inf.UpdateUtil;
import com.dralero.mid.inf.UsbSerialPortInf;
import com.dralero.mid.inf.VFDCustomDisplayDevInf;
import com.dralero.mid.inf.XZF10PINPadInf;
import com.dralero.mid.util.VersionHelper;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * 根据 VersionHelper 返回的版本通过反射创建设备实现：
 * vers=1：使用 socketimp 包下的实现
 * vers=2：使用 socketimp.v8 包下的实现（构造时传入 setCtx 设置的 Context）
 */
public class DeviceFactory {
    /**
     * Shared by the getters that pass a Context to a constructor. It is null until setCtx runs,
     * and until then those constructors receive null as their Context argument.
     */
    private static Context ctx;


    /**
     * Private, yet thrown from public getters, so callers outside this class can only catch it as
     * Exception. It carries no message or cause, so the original failure is lost unless it is also
     * passed to ThrowableExtension.printStackTrace.
     */
    private static class UnsupportInterfaceException extends Exception {
    }

    /**
     * Each getter calls this once at its start. No version is remembered between calls, so every
     * getter asks VersionHelper again.
     */
    private static int choseVersion() {
        return VersionHelper.getInstance().getVersion();
    }

    /**
     * Call this before any getter that passes ctx. A later call replaces the stored value for all
     * of those getters.
     */
    public static void setCtx(Context context) {
        // Stores the application context taken from the argument rather than the argument itself.
        // A null argument throws NullPointerException here.
        ctx = context.getApplicationContext();
    }

    /**
     * There are three outcomes. Version 1 returns a new instance or throws
     * UnsupportInterfaceException. Version 2 throws a plain Exception with a message. Any other
     * version falls to default and returns null, so callers must handle both exception kinds and
     * null.
     */
    public static AutoCheckInf getAutoCheck() throws Exception {
        AutoCheckInf autoCheck = null;
        switch (choseVersion()) {
            case 1:
                try {
                    //反射AutoCheckImp
                    autoCheck = (AutoCheckInf) Class.forName("com.dralero.mid.imp.socketimp.AutoCheckImp").newInstance();
                } catch (Exception e) {
                    // The cause in e is dropped, so the caller cannot tell a missing class from a
                    // constructor failure.
                    throw new UnsupportInterfaceException();
                }
                break;
            case 2:
                throw new Exception("未实现自动检测");
            default:
                break;
        }
        return autoCheck;
    }

    /**
     * Uses the same three-way outcome as getAutoCheck: an instance or UnsupportInterfaceException
     * for version 1, a plain Exception for version 2, and null otherwise.
     */
    public static CashierSysInf getCashierSystem() throws Exception {
        CashierSysInf cash = null;
        switch (choseVersion()) {
            case 1:
                try {
                    cash = (CashierSysInf) Class.forName("com.dralero.mid.imp.socketimp.CashierSysImp").newInstance();
                } catch (Exception e) {
                    throw new UnsupportInterfaceException();
                }
                break;
            case 2:
                throw new Exception("未实现收银接口");
            default:
                break;
        }
        return cash;
    }

    public static VFDCustomDisplayDevInf getCustomDisplayDev() throws Exception {
        VFDCustomDisplayDevInf customdisplay = null;
        switch (choseVersion()) {
            case 1:
                try {
                    // Class.forName loads and initializes SerialPort2Native, running its static
                    // initializer, before VFDCustomDisplayImp is built. If that class is absent,
                    // ClassNotFoundException stops the getter here and it surfaces as
                    // UnsupportInterfaceException.
                    Class.forName("com.dralero.dev_manager.SerialPort2Native");
                    customdisplay = (VFDCustomDisplayDevInf) Class.forName("com.dralero.mid.imp.socketimp.VFDCustomDisplayImp").newInstance();
                } catch (Exception e) {
                    throw new UnsupportInterfaceException();
                }
                break;
            case 2:
                throw new Exception("未实现客显接口");
            default:
                break;
        }
        return customdisplay;
    }

    /**
     * This getter has no preload step. Its version 1 failure and version 2 handling match
     * getAutoCheck.
     */
    public static EnMagCardDevInf getEnMagCardDev() throws Exception {
        EnMagCardDevInf enMagCardDev = null;
        switch (choseVersion()) {
            case 1:
                try {
                    enMagCardDev = (EnMagCardDevInf) Class.forName("com.dralero.mid.imp.socketimp.EnMagCardDevSocketImp").newInstance();
                } catch (Exception e) {
                    throw new UnsupportInterfaceException();
                }
                break;
            case 2:
                throw new Exception("未实现EnMagCardDev设备");
            default:
                break;
        }
        return enMagCardDev;
    }

    public static ExternalPINPadInf getExternalPINPadDev() throws Exception {
        ExternalPINPadInf externalPINPad = null;
        switch (choseVersion()) {
            case 1:
                try {
                    // Two classes are initialized in order, SerialPort7Native first and then
                    // SystemDevSocketImp, and only then is ExternalPINPadDevSocketImp built. The
                    // first one that cannot be loaded ends the getter with
                    // UnsupportInterfaceException.
                    Class.forName("com.dralero.dev_manager.SerialPort7Native");
                    Class.forName("com.dralero.mid.imp.socketimp.SystemDevSocketImp");
                    externalPINPad = (ExternalPINPadInf) Class.forName("com.dralero.mid.imp.socketimp.ExternalPINPadDevSocketImp").newInstance();
                } catch (Exception e) {
                    throw new UnsupportInterfaceException();
                }

                break;
            case 2:
                throw new Exception("未实现外置密码键盘");
            default:
                break;
        }
        return externalPINPad;
    }

    /**
     * Failure is not thrown. Both the cause and a new UnsupportInterfaceException go to ThrowableExtension.printStackTrace, and
     * null is returned if ThrowableExtension.printStackTrace returns normally. Every version other than 1 also returns null.
     */
    public static HsM1CardInf getHsM1Card() {
        HsM1CardInf hsM1Card = null;
        switch (choseVersion()) {
            case 1:
                try {
                    // If the loaded class does not implement HsM1CardInf, the cast throws
                    // ClassCastException. It is caught below in the same way as a missing class.
                    hsM1Card = (HsM1CardInf) Class.forName("com.dralero.mid.imp.socketimp.HsM1CardImp").newInstance();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    ThrowableExtension.printStackTrace(new UnsupportInterfaceException());
                }
                break;
            default:
                break;
        }
        return hsM1Card;
    }


    /**
     * The version is never read, so every version, 2 included, tries the same version 1 class.
     */
    public static HsmDevInf getHsmDev() {
        HsmDevInf hsm = null;
        try {
            hsm = (HsmDevInf) Class.forName("com.dralero.mid.imp.socketimp.HsmDevImp").newInstance();
        } catch (Exception e) {
            // On failure, nothing is thrown from here. The cause and a new
            // UnsupportInterfaceException go to ThrowableExtension.printStackTrace, and null is returned unless ThrowableExtension.printStackTrace throws.
            ThrowableExtension.printStackTrace(e);
            ThrowableExtension.printStackTrace(new UnsupportInterfaceException());
        }

        return hsm;
    }

    /**
     * Version 2 throws a plain Exception with a message instead of returning null. A failed
     * version 1 build becomes UnsupportInterfaceException.
     */
    public static ICCard2DevInf getICCard2Dev() throws Exception {
        ICCard2DevInf ICCard2Dev = null;
        switch (choseVersion()) {
            case 1:
                try {
                    ICCard2Dev = (ICCard2DevInf) Class.forName("com.dralero.mid.imp.socketimp.ICCard2DevSocketImp").newInstance();
                } catch (Exception e) {
                    throw new UnsupportInterfaceException();
                }
                break;
            case 2:
                throw new Exception("无立式IC卡设备");
            default:
                break;
        }
        return ICCard2Dev;
    }

    /**
     * Unlike the other card getters, the cause is passed to ThrowableExtension.printStackTrace before the cause-less
     * UnsupportInterfaceException is thrown.
     */
    public static ICCardDevInf getICCardDev() throws UnsupportInterfaceException {
        // Keep this null initialiser. A version other than 1 or 2 matches no case, because the
        // switch has no default, and null is returned.
        ICCardDevInf ICCardDev = null;
        try {
            // The try covers the switch as well, so an exception from choseVersion itself also
            // reaches the caller as UnsupportInterfaceException.
            switch (choseVersion()) {
                case 1:
                    ICCardDev = (ICCardDevInf) Class.forName("com.dralero.mid.imp.socketimp.ICCardDevSocketImp").newInstance();
                    break;
                case 2:
                    // getConstructor needs a public constructor taking exactly one Context. A
                    // missing one gives NoSuchMethodException. A constructor that throws arrives
                    // as InvocationTargetException. Both are caught below. ctx is passed as it
                    // stands, null if setCtx has not run.
                    ICCardDev = (ICCardDevInf) Class.forName("com.dralero.mid.imp.socketimp.v8.ICCardDevSocketImp").getConstructor(new Class[]{Context.class}).newInstance(ctx);
                    break;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            throw new UnsupportInterfaceException();
        }
        return ICCardDev;
    }

    /**
     * Version 1 is the only case, so version 2 and every other version return null. No exception
     * reaches the caller.
     */
    public static LcdManager getLcdManager(Context context) {
        LcdManager lcdManager = null;
        switch (choseVersion()) {
            case 1:
                try {
                    // Initializes ShellmoniterImp and then LcdManagerImp, in that order, before
                    // getInstance runs. If either class is missing, the resulting
                    // ClassNotFoundException is caught below.
                    Class.forName("com.dralero.mid.imp.socketimp.ShellmoniterImp");
                    Class.forName("com.dralero.mid.imp.socketimp.LcdManagerImp");
                    // Calls LcdManagerImp directly rather than through reflection. It uses the
                    // context argument, not ctx, so setCtx is not needed for this getter.
                    lcdManager = LcdManagerImp.getInstance(context);
                } catch (Exception e) {
                    // Only a new UnsupportInterfaceException is printed. The cause in e is
                    // discarded.
                    ThrowableExtension.printStackTrace(new UnsupportInterfaceException());
                }
                break;
        }
        return lcdManager;
    }

    /**
     * Handles versions like getICCardDev, except that the cause is neither printed nor kept when
     * UnsupportInterfaceException is thrown.
     */
    public static MEM1608CardDevInf getMEM1608CardDev() throws UnsupportInterfaceException {
        MEM1608CardDevInf device = null;
        try {
            switch (choseVersion()) {
                case 1:
                    device = (MEM1608CardDevInf) Class.forName("com.dralero.mid.imp.socketimp.MEM1608CardDevSocketImp").newInstance();
                    break;
                case 2:
                    device = (MEM1608CardDevInf) Class.forName("com.dralero.mid.imp.socketimp.v8.MEM1608CardDevSocketImp").getConstructor(new Class[]{Context.class}).newInstance(ctx);
                    break;
            }
        } catch (Exception e) {
            throw new UnsupportInterfaceException();
        }
        return device;
    }

    /**
     * The method name says MEM2, but the classes it loads are the MEMCard2DevSocketImp ones. The
     * error handling is the same as getMEM1608CardDev.
     */
    public static MEMCard2DevInf getMEM2CardDev() throws UnsupportInterfaceException {

        MEMCard2DevInf device = null;
        try {
            switch (choseVersion()) {
                case 1:
                    device = (MEMCard2DevInf) Class.forName("com.dralero.mid.imp.socketimp.MEMCard2DevSocketImp").newInstance();
                    break;
                case 2:
                    device = (MEMCard2DevInf) Class.forName("com.dralero.mid.imp.socketimp.v8.MEMCard2DevSocketImp").getConstructor(new Class[]{Context.class}).newInstance(ctx);
                    break;
            }
        } catch (Exception e) {
            throw new UnsupportInterfaceException();
        }
        return device;
    }

    /**
     * Version 1 uses the no-argument constructor and version 2 the Context constructor. Any
     * failure, including a wrong cast, becomes a cause-less UnsupportInterfaceException.
     */
    public static MEMAT24C02CardDevInf getMEMAT24C02CardDev() throws UnsupportInterfaceException {
        MEMAT24C02CardDevInf device = null;
        try {
            switch (choseVersion()) {
                case 1:
                    device = (MEMAT24C02CardDevInf) Class.forName("com.dralero.mid.imp.socketimp.MEMAT24C02CardDevSocketImp").newInstance();
                    break;
                case 2:
                    device = (MEMAT24C02CardDevInf) Class.forName("com.dralero.mid.imp.socketimp.v8.MEMAT24C02CardDevSocketImp").getConstructor(new Class[]{Context.class}).newInstance(ctx);
                    break;
            }

        } catch (Exception e) {
            throw new UnsupportInterfaceException();
        }
        return device;
    }

    /**
     * Unknown versions return null. Load and construction failures for versions 1 and 2 throw
     * UnsupportInterfaceException.
     */
    public static MEMCardDevInf getMEMCardDev() throws UnsupportInterfaceException {

        MEMCardDevInf device = null;
        try {
            switch (choseVersion()) {
                case 1:
                    device = (MEMCardDevInf) Class.forName("com.dralero.mid.imp.socketimp.MEMCardDevSocketImp").newInstance();
                    break;
                case 2:
                    device = (MEMCardDevInf) Class.forName("com.dralero.mid.imp.socketimp.v8.MEMCardDevSocketImp").getConstructor(new Class[]{Context.class}).newInstance(ctx);
                    break;
            }
        } catch (Exception e) {
            throw new UnsupportInterfaceException();
        }
        return device;
    }

    /**
     * Same pattern as the other memory-card getters. The caller gets either an instance, a
     * cause-less UnsupportInterfaceException, or null for an unknown version.
     */
    public static MagCardDevInf getMagCardDev() throws UnsupportInterfaceException {
        MagCardDevInf magCardDev = null;
        try {
            switch (choseVersion()) {
                case 1:
                    magCardDev = (MagCardDevInf) Class.forName("com.dralero.mid.imp.socketimp.MagCardDevSocketImp").newInstance();
                    break;
                case 2:
                    magCardDev = (MagCardDevInf) Class.forName("com.dralero.mid.imp.socketimp.v8.MagCardDevSocketImp").getConstructor(new Class[]{Context.class}).newInstance(ctx);
                    break;
            }
        } catch (Exception e) {
            throw new UnsupportInterfaceException();
        }
        return magCardDev;
    }

    public static MifareDevInf getMifrareDev() throws UnsupportInterfaceException {
        MifareDevInf mifareDev = null;
        try {
            switch (choseVersion()) {
                case 1:
                    // Only version 1 first initializes RFIDDevSocketImp before building
                    // MifareDevSocketImp. The version 2 branch does no preload.
                    Class.forName("com.dralero.mid.imp.socketimp.RFIDDevSocketImp");
                    mifareDev = (MifareDevInf) Class.forName("com.dralero.mid.imp.socketimp.MifareDevSocketImp").newInstance();
                    break;
                case 2:
                    mifareDev = (MifareDevInf) Class.forName("com.dralero.mid.imp.socketimp.v8.MifareDevSocketImp").getConstructor(new Class[]{Context.class}).newInstance(ctx);
                    break;
            }
        } catch (Exception e) {
            throw new UnsupportInterfaceException();
        }
        return mifareDev;
    }

    /**
     * Never throws. A version 1 failure goes to ThrowableExtension.printStackTrace, and version 2 returns null, so callers must
     * check for null.
     */
    public static ModemInf getModemDev() {
        ModemInf modemDev = null;
        switch (choseVersion()) {
            case 1:
                try {
                    modemDev = (ModemInf) Class.forName("com.dralero.mid.imp.socketimp.ModemImp").newInstance();
                } catch (Exception e) {
                    // Only a fresh exception with no cause is printed, so the reason for the
                    // failure never appears.
                    ThrowableExtension.printStackTrace(new UnsupportInterfaceException());
                }
                break;
            case 2:
                break;
        }

        return modemDev;
    }

    /**
     * Returns null instead of throwing, both on a version 1 failure and for version 2. Only the
     * cause-less UnsupportInterfaceException is printed.
     */
    public static OledDevInf getOledDev() {
        OledDevInf OledDev = null;

        switch (choseVersion()) {
            case 1:
                try {
                    OledDev = (OledDevInf) Class.forName("com.dralero.mid.imp.socketimp.OledDevImp").newInstance();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(new UnsupportInterfaceException());
                }
                break;
            case 2:
                break;
        }

        return OledDev;
    }

    /**
     * Like getCustomDisplayDev, version 1 first initializes SerialPort2Native. A failure there or
     * in the build below throws UnsupportInterfaceException, and version 2 throws a plain
     * Exception.
     */
    public static OneCardSolutionInf getOneCardSolutionDev() throws Exception {
        OneCardSolutionInf oneCardSolutionDev = null;
        switch (choseVersion()) {
            case 1:
                try {
                    Class.forName("com.dralero.dev_manager.SerialPort2Native");
                    oneCardSolutionDev = (OneCardSolutionInf) Class.forName("com.dralero.mid.imp.socketimp.OneCardSolutionImp").newInstance();
                } catch (Exception e) {
                    throw new UnsupportInterfaceException();
                }
                break;
            case 2:
                throw new Exception("未实现一卡通接口");
            default:
                break;
        }
        return oneCardSolutionDev;
    }

    public static PINPadDevInf getPINPadDev() throws UnsupportInterfaceException {
        PINPadDevInf pad = null;
        try {
            switch (choseVersion()) {
                case 1:
                    // SystemDevSocketImp is initialized before PinPadDevSocketImp is built.
                    // Because this sits inside the try, a missing class gives
                    // UnsupportInterfaceException rather than a partly built result.
                    Class.forName("com.dralero.mid.imp.socketimp.SystemDevSocketImp");
                    pad = (PINPadDevInf) Class.forName("com.dralero.mid.imp.socketimp.PinPadDevSocketImp").newInstance();
                    break;
                case 2:
                    pad = (PINPadDevInf) Class.forName("com.dralero.mid.imp.socketimp.v8.PinPadDevSocketImp").getConstructor(new Class[]{Context.class}).newInstance(ctx);
                    break;
            }
        } catch (Exception e) {
            throw new UnsupportInterfaceException();
        }
        return pad;
    }

    public static PINPadGlobalNorKeyUtilInf getPINPadGlobalNkeyUtil() {
        PINPadGlobalNorKeyUtilInf pinPadGlobalNorKeyUtil = null;
        switch (choseVersion()) {
            case 1:
                try {
                    pinPadGlobalNorKeyUtil = (PINPadGlobalNorKeyUtilInf) Class.forName("com.dralero.mid.imp.socketimp.PINPadGlobalNorKeyUtil").newInstance();
                } catch (Exception e) {
                    // Only the original exception goes to ThrowableExtension.printStackTrace here, with no
                    // UnsupportInterfaceException. Failure, version 2 and any other version return
                    // null.
                    ThrowableExtension.printStackTrace(e);
                }
                break;
            case 2:
                break;
        }

        return pinPadGlobalNorKeyUtil;
    }

    /**
     * Has the same three outcomes as getAutoCheck. A version 2 caller always gets a plain
     * Exception.
     */
    public static PINPadNorKeyDevInf getPINPadNorKeyDev() throws Exception {
        PINPadNorKeyDevInf pinPadNorKeyDev = null;
        switch (choseVersion()) {
            case 1:
                try {
                    pinPadNorKeyDev = (PINPadNorKeyDevInf) Class.forName("com.dralero.mid.imp.socketimp.PINPadNorKeyDevSocketImp").newInstance();
                } catch (Exception e) {
                    throw new UnsupportInterfaceException();
                }
                break;
            case 2:
                throw new Exception("未实现PINPadNorKeyDev设备");
            default:
                break;
        }
        return pinPadNorKeyDev;
    }

    /**
     * Only this getter and getUsbSerialPort forward a caller value to the constructor. slot
     * reaches the constructor unchanged.
     */
    public static PSAMDevinf getPSAMCardDev(byte slot) throws UnsupportInterfaceException {
        PSAMDevinf devinf = null;
        try {
            switch (choseVersion()) {
                case 1:
                    // slot is boxed to Byte for newInstance, and reflection unwraps it to the byte
                    // parameter. For example, slot 2 arrives as byte 2. Only a public constructor
                    // taking exactly (byte) matches.
                    devinf = (PSAMDevinf) Class.forName("com.dralero.mid.imp.socketimp.PSAMDevSocketImp").getConstructor(new Class[]{byte.class}).newInstance(slot);
                    break;
                case 2:
                    // Arguments are passed in the order the constructor is looked up, Context then
                    // byte. Swapping them in either place gives NoSuchMethodException or
                    // IllegalArgumentException, and both turn into UnsupportInterfaceException.
                    devinf = (PSAMDevinf) Class.forName("com.dralero.mid.imp.socketimp.v8.PSAMDevSocketImp").getConstructor(new Class[]{Context.class, byte.class}).newInstance(new Object[]{ctx, slot});
                    break;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            // The cause was printed just above, because the thrown exception does not carry it.
            throw new UnsupportInterfaceException();
        }
        return devinf;
    }

    public static PrinterDevInf getPrinterDev() throws UnsupportInterfaceException {
        PrinterDevInf printer = null;
        try {
            switch (choseVersion()) {
                case 1:
                    // Version 1 initializes SystemDevSocketImp before building
                    // PrinterDevSocketImp. The version 2 branch has no such step.
                    Class.forName("com.dralero.mid.imp.socketimp.SystemDevSocketImp");
                    printer = (PrinterDevInf) Class.forName("com.dralero.mid.imp.socketimp.PrinterDevSocketImp").newInstance();
                    break;
                case 2:
                    printer = (PrinterDevInf) Class.forName("com.dralero.mid.imp.socketimp.v8.PrinterDevSocketImp").getConstructor(new Class[]{Context.class}).newInstance(ctx);
                    break;
            }
        } catch (Exception e) {
            throw new UnsupportInterfaceException();
        }
        return printer;
    }

    /**
     * Version 1 and version 2 each build a new RFID object on every call. Nothing here keeps one
     * between calls.
     */
    public static RFIDDevInf getRFIDDev() throws UnsupportInterfaceException {
        RFIDDevInf rfiddev = null;
        try {
            switch (choseVersion()) {
                case 1:
                    rfiddev = (RFIDDevInf) Class.forName("com.dralero.mid.imp.socketimp.RFIDDevSocketImp").newInstance();
                    break;
                case 2:
                    rfiddev = (RFIDDevInf) Class.forName("com.dralero.mid.imp.socketimp.v8.RFIDDevSocketImp").getConstructor(new Class[]{Context.class}).newInstance(ctx);
                    break;
            }
        } catch (Exception e) {
            throw new UnsupportInterfaceException();
        }
        return rfiddev;
    }

    /**
     * The class name loaded here is spelled ScreenOnTouchListsnerSocketImp, and any change to the
     * name must match that spelling exactly. A mismatch fails as ClassNotFoundException and
     * becomes UnsupportInterfaceException.
     */
    public static ScreenTouchListener getScreenTouchListener() throws UnsupportInterfaceException {
        ScreenTouchListener listener = null;
        try {
            switch (choseVersion()) {
                case 1:
                    listener = (ScreenTouchListener) Class.forName("com.dralero.mid.imp.socketimp.ScreenOnTouchListsnerSocketImp").newInstance();
                    break;
                case 2:
                    listener = (ScreenTouchListener) Class.forName("com.dralero.mid.imp.socketimp.v8.ScreenOnTouchListsnerSocketImp").getConstructor(new Class[]{Context.class}).newInstance(ctx);
                    break;

            }
        } catch (Exception e) {
            throw new UnsupportInterfaceException();
        }
        return listener;
    }

    /**
     * The class name SerialPoart7Imp is looked up exactly as spelled. Version 2 throws a plain
     * Exception, and other versions return null.
     */
    public static SerialPort7Inf getSerialPort7Inf() throws Exception {
        SerialPort7Inf serialPort7Inf = null;
        switch (choseVersion()) {
            case 1:
                try {
                    serialPort7Inf = (SerialPort7Inf) Class.forName("com.dralero.mid.imp.socketimp.SerialPoart7Imp").newInstance();
                } catch (Exception e) {
                    throw new UnsupportInterfaceException();
                }
                break;
            case 2:
                throw new Exception("未实现串口7测试");
            default:
                break;
        }
        return serialPort7Inf;
    }

    /**
     * Uses getAutoCheck's pattern, with no preload and no Context argument.
     */
    public static SerialPortInf getSerialPortDev() throws Exception {
        SerialPortInf serialPort = null;
        switch (choseVersion()) {
            case 1:
                try {
                    serialPort = (SerialPortInf) Class.forName("com.dralero.mid.imp.socketimp.SerialPortSocketImp").newInstance();
                } catch (Exception e) {
                    throw new UnsupportInterfaceException();
                }
                break;
            case 2:
                throw new Exception("未实现串口接口");
            default:
                break;
        }
        return serialPort;
    }

    /**
     * Only version 1 yields an instance. getLcdManager initializes the same ShellmoniterImp class
     * but does not use the object this getter returns.
     */
    public static ShellMoniter getShellMoniter() throws Exception {
        ShellMoniter shellMoniter = null;
        switch (choseVersion()) {
            case 1:
                try {
                    shellMoniter = (ShellMoniter) Class.forName("com.dralero.mid.imp.socketimp.ShellmoniterImp").newInstance();
                } catch (Exception e) {
                    throw new UnsupportInterfaceException();
                }
                break;
            case 2:
                throw new Exception("未实现shell模拟器");
            default:
                break;
        }
        return shellMoniter;
    }

    /**
     * Version 1 builds SystemDevSocketImp here, the same class that some other getters only
     * initialize as a preload step.
     */
    public static SystemDevInf getSystemDev() throws UnsupportInterfaceException {
        SystemDevInf systemDev = null;
        try {
            switch (choseVersion()) {
                case 1:
                    systemDev = (SystemDevInf) Class.forName("com.dralero.mid.imp.socketimp.SystemDevSocketImp").newInstance();
                    break;
                case 2:
                    systemDev = (SystemDevInf) Class.forName("com.dralero.mid.imp.socketimp.v8.SystemDevSocketImp").getConstructor(new Class[]{Context.class}).newInstance(ctx);
                    break;
            }
        } catch (Exception e) {
            throw new UnsupportInterfaceException();
        }
        return systemDev;
    }

    /**
     * Null on failure and for version 2. No exception reaches the caller unless ThrowableExtension.printStackTrace throws.
     */
    public static SystemUtilInf getSystemUtil() {
        SystemUtilInf systemUtil = null;

        switch (choseVersion()) {
            case 1:
                try {
                    systemUtil = (SystemUtilInf) Class.forName("com.dralero.mid.imp.socketimp.SystemUtilImp").newInstance();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(new UnsupportInterfaceException());
                }
                break;
            case 2:
                break;
        }

        return systemUtil;
    }

    /**
     * No exception reaches the caller. Version 2 and unknown versions return null, and a version 1
     * failure prints e and then a new UnsupportInterfaceException.
     */
    public static TextToSpeechInf getTextToSppechDev(Context context) {
        TextToSpeechInf textToSpeech = null;
        switch (choseVersion()) {
            case 1:
                try {
                    // Looks up a public method getInstance(Context) and invokes it with a null
                    // receiver, which works only if the method is static. An exception thrown
                    // inside getInstance arrives wrapped in InvocationTargetException, and that
                    // wrapper is what gets printed below.
                    textToSpeech = (TextToSpeechInf) Class.forName("com.dralero.mid.imp.socketimp.TextToSpeachImp")
                            .getMethod("getInstance", Context.class)
                            .invoke(null, context);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    ThrowableExtension.printStackTrace(new UnsupportInterfaceException());
                }
                break;
            case 2:
                break;
        }

        return textToSpeech;
    }

    /**
     * Has getAutoCheck's three outcomes: an instance or UnsupportInterfaceException for version 1,
     * a plain Exception for version 2, and null otherwise.
     */
    public static UpdateM3Inf getUpdateM3Inf() throws Exception {
        UpdateM3Inf updateM3 = null;
        switch (choseVersion()) {
            case 1:
                try {
                    updateM3 = (UpdateM3Inf) Class.forName("com.dralero.mid.imp.socketimp.UpdateM3Imp").newInstance();
                } catch (Exception e) {
                    throw new UnsupportInterfaceException();
                }
                break;
            case 2:
                throw new Exception("未实现UpdateM3");
            default:
                break;
        }
        return updateM3;
    }

    /**
     * The switch has only case 1, so every other version returns null, and a failed build prints
     * only a cause-less exception.
     */
    public static UpdateUtil getUpdateMid2Util() {
        UpdateUtil updateUtil = null;
        switch (choseVersion()) {
            case 1:
                try {
                    updateUtil = (UpdateUtil) Class.forName("com.dralero.mid.imp.socketimp.UpdateUtilImp").newInstance();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(new UnsupportInterfaceException());
                }
                break;
        }

        return updateUtil;
    }

    /**
     * The versions are reversed here. Version 1 throws a plain Exception, version 2 builds the
     * object, and any other version returns null.
     */
    public static UsbSerialPortInf getUsbSerialPort(int id) throws Exception {
        UsbSerialPortInf usbSerialPortInf = null;
        switch (choseVersion()) {
            case 1:
                throw new Exception("未实现usb设备");
            case 2:
                // Not wrapped in try. ClassNotFoundException, NoSuchMethodException and
                // InvocationTargetException reach the caller as they are, not as
                // UnsupportInterfaceException. id is boxed to Integer and unwrapped to the int
                // parameter, so id 3 arrives as 3.
                usbSerialPortInf = (UsbSerialPortInf) Class.forName("com.dralero.mid.imp.socketimp.v8.UsbSerialPortSocketImp").getConstructor(new Class[]{Context.class, int.class}).newInstance(ctx, id);
                break;
        }
        return usbSerialPortInf;
    }

    /**
     * Follows the pattern of getAutoCheck. Version 2 always throws.
     */
    public static XZF10PINPadInf getXZF10PINPadDev() throws Exception {
        XZF10PINPadInf xpd = null;
        switch (choseVersion()) {
            case 1:
                try {
                    xpd = (XZF10PINPadInf) Class.forName("com.dralero.mid.imp.socketimp.XZF10PINPadDevSocketImp").newInstance();
                } catch (Exception e) {
                    throw new UnsupportInterfaceException();
                }
                break;

            case 2:
                throw new Exception("未实现XZF10密码键盘");
            default:
                break;
        }
        return xpd;
    }

    /**
     * The cause and a new UnsupportInterfaceException both go to ThrowableExtension.printStackTrace, and null is returned for
     * failure and for version 2.
     */
    public static FelicaDevInf getFelicaDev() {
        FelicaDevInf felica = null;
        switch (choseVersion()) {
            case 1:
                try {
                    felica = (FelicaDevInf) Class.forName("com.dralero.mid.imp.socketimp.FelicaDevSocketImp").newInstance();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    ThrowableExtension.printStackTrace(new UnsupportInterfaceException());
                }
                break;
            case 2:
                break;
        }

        return felica;
    }


    /**
     * The version 2 class takes ctx. All failures become UnsupportInterfaceException with the
     * cause dropped.
     */
    public static ICCardFinancialAppCmdInf getICCardFinancialAppDev() throws UnsupportInterfaceException {
        ICCardFinancialAppCmdInf icCardFinancialAppCmdInf = null;
        try {
            switch (choseVersion()) {
                case 1:
                    icCardFinancialAppCmdInf = (ICCardFinancialAppCmdInf) Class.forName("com.dralero.mid.imp.socketimp.ICCardFinancialAppCmdImp").newInstance();
                    break;
                case 2:
                    icCardFinancialAppCmdInf = (ICCardFinancialAppCmdInf) Class.forName("com.dralero.mid.imp.socketimp.v8.ICCardFinancialAppCmdImp").getConstructor(new Class[]{Context.class}).newInstance(ctx);
                    break;
            }
        } catch (Exception e) {
            throw new UnsupportInterfaceException();
        }
        return icCardFinancialAppCmdInf;
    }

    /**
     * Version 1 and version 2 are handled as in getICCardFinancialAppDev, and an unknown version
     * returns null.
     */
    public static ICCardFinancialKernelCmdInf getICCardFinancialKernelDev() throws UnsupportInterfaceException {
        ICCardFinancialKernelCmdInf icCardFinancialKernelCmdInf = null;
        try {
            switch (choseVersion()) {
                case 1:
                    icCardFinancialKernelCmdInf = (ICCardFinancialKernelCmdInf) Class.forName("com.dralero.mid.imp.socketimp.ICCardFinancialKernelCmdImp").newInstance();
                    break;
                case 2:
                    icCardFinancialKernelCmdInf = (ICCardFinancialKernelCmdInf) Class.forName("com.dralero.mid.imp.socketimp.v8.ICCardFinancialKernelCmdImp").getConstructor(new Class[]{Context.class}).newInstance(ctx);
                    break;
            }
        } catch (Exception e) {
            throw new UnsupportInterfaceException();
        }
        return icCardFinancialKernelCmdInf;
    }

    /**
     * Structured like the other two financial-command getters. A version 2 constructor that throws
     * is reported only as a cause-less UnsupportInterfaceException.
     */
    public static ICCardLoadToKernelRequstCmdInf getICCardLoadToKernelRequstCmdInf() throws UnsupportInterfaceException {
        ICCardLoadToKernelRequstCmdInf icCardLoadToKernelRequstCmdInf = null;
        try {
            switch (choseVersion()) {
                case 1:
                    icCardLoadToKernelRequstCmdInf = (ICCardLoadToKernelRequstCmdInf) Class.forName("com.dralero.mid.imp.socketimp.ICCardLoadToKernelRequstCmdImp").newInstance();
                    break;
                case 2:
                    icCardLoadToKernelRequstCmdInf = (ICCardLoadToKernelRequstCmdInf) Class.forName("com.dralero.mid.imp.socketimp.v8.ICCardLoadToKernelRequstCmdImp").getConstructor(new Class[]{Context.class}).newInstance(ctx);
                    break;
            }
        } catch (Exception e) {
            throw new UnsupportInterfaceException();
        }
        return icCardLoadToKernelRequstCmdInf;
    }

    /**
     * Never throws. Version 2 and unknown versions return null, and a version 1 failure prints
     * only a new UnsupportInterfaceException.
     */
    public static IdCardReader getIdCardDev() {
        IdCardReader idCardReader = null;
        switch (choseVersion()) {
            case 1:
                try {
                    idCardReader = (IdCardReader) Class.forName("com.dralero.mid.imp.socketimp.IdCardReaderImp").newInstance();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(new UnsupportInterfaceException());
                }
                break;
            case 2:
                break;
        }
        return idCardReader;
    }


    /**
     * Version 2 builds its object with ctx, so setCtx must already have run for it to get a
     * non-null Context. Failures throw UnsupportInterfaceException without a cause.
     */
    public static KeyEventInf getKeyEventInf() throws UnsupportInterfaceException {
        KeyEventInf keyEventInf = null;
        try {
            switch (choseVersion()) {
                case 1:
                    keyEventInf = (KeyEventInf) Class.forName("com.dralero.mid.imp.socketimp.KeyEventSocketImp").newInstance();
                    break;
                case 2:
                    keyEventInf = (KeyEventInf) Class.forName("com.dralero.mid.imp.socketimp.v8.KeyEventSocketImp").getConstructor(new Class[]{Context.class}).newInstance(ctx);
                    break;
            }
        } catch (Exception e) {
            throw new UnsupportInterfaceException();
        }
        return keyEventInf;
    }
}
