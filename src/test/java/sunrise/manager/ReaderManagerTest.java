package sunrise.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renletro.reader.DeviceHolder;
import com.renletro.reader.ReaderConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import sunrise.bluetooth.BluetoothCardReader;

@RunWith(RobolectricTestRunner.class)
public class ReaderManagerTest {

    @Test
    public void settingsReachTheReadersConfig() {
        ReflectionHelpers.setField(DeviceHolder.getInstance(), "config", null);
        BluetoothCardReader reader = new BluetoothCardReader(null, RuntimeEnvironment.getApplication());
        ReaderManager manager = ReaderManager.getInstance();
        manager.setServer("localhost:8443");
        manager.setEnabled(true);

        ReaderConfig config = ReflectionHelpers.getField(reader, "config");
        assertSame(DeviceHolder.getInstance().getConfig(), config);
        assertEquals("localhost:8443", config.getServer());
        assertTrue(ReaderManager.getInstance().isEnabled());
    }
}
