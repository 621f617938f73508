/*
 * Gives one shared ReaderManager that holds the comparison switch read by BluetoothCardReader and
 * passes user, server and app settings on to the config. Each getInstance call fetches that config
 * again from DeviceHolder, or creates a new one when none exists, and marks it active under a
 * fixed profile, so setters write to the config from the latest call.
 */
package sunrise.manager;

import com.renletro.reader.DeviceHolder;
import com.renletro.reader.LogHelper;
import com.renletro.reader.Logger2;
import com.renletro.reader.ReaderConfig;

public class ReaderManager {
    private static ReaderConfig config = null;

    private static ReaderManager instance = null;

    /**
     * Creates the instance lazily on first use but reapplies the config and its active flag and
     * profile on every call.
     */
    public static ReaderManager getInstance() {
        if (instance == null) {
            instance = new ReaderManager();
        }
        config = DeviceHolder.getInstance().getConfig();
        if (config == null) {
            config = new ReaderConfig();

        }
        config.setActive(true);
        config.setProfile("tyrz-default");

        return instance;
    }

    public void setUserId(String id) {
        config.setUserId(id);
    }


    /**
     * Instance field, so the switch is shared by every caller of getInstance.
     */
    private boolean isOpen = false;

    /**
     * 设置是否开启人证比对
     */
    public void setEnabled(boolean open) {
        isOpen = open;
    }

    /**
     * 设置接口域名
     */
    public void setServer(String url) {
        config.setServer(url);
    }

    /**
     * 设置调试模式
     */
    public void setDebugMode(boolean open) {
        // Toggles both loggers together.
        LogHelper.setDebug(open);
        Logger2.setDebug(open);
    }

    /**
     * @return 是否开启人证比对
     */
    public boolean isEnabled() {
        return isOpen;
    }

    public void setAppName(String appName) {
        config.setAppName(appName);
    }

}
