/*
 * Calls LocationPlugin.getLocation through an examples.Page and checks the respCode and data of
 * its JSON reply. page.fix sets the position and the address parts that the lookup returns. A fix
 * with a working address lookup gives 0000 with the fields filled. A page without a fix gives
 * 0001. A zero fix, or a failed address lookup, gives 0002.
 */
package com.evberia.wsl.location;

import static org.junit.Assert.assertEquals;
import com.evberia.wsl.location.baidu.LocationService;

import examples.Page;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocationPluginTest {

    @Before
    public void newLocationClient() {
        // LocationService keeps one client in a static field; each test's application gets its own.
        ReflectionHelpers.setStaticField(LocationService.class, "client", null);
    }

    @Test
    public void getLocationAnswersTheFixAndItsAddress() throws Exception {
        Page page = new Page(null);
        page.fix(39.9042, 116.4074, "北京市", "北京市", "北京市东城区正义路2号", "北京市人民政府");
        JSONObject reply = page.call("LocationPlugin", "getLocation", "[{}]").json();
        assertEquals("0000", reply.getString("respCode"));
        JSONObject data = reply.getJSONObject("data");
        assertEquals("39.9042", data.getString("latitude"));
        assertEquals("116.4074", data.getString("longitude"));
        // The address field joins the street address and the place name with a hyphen.
        assertEquals("北京市东城区正义路2号-北京市人民政府", data.getString("address"));
        assertEquals("北京市", data.getString("province"));
        assertEquals("北京市", data.getString("city"));
    }

    @Test
    public void withoutLocationPermissionAnswers0001() throws Exception {
        Page page = new Page(null);
        // No fix is set on this page, and the reply is 0001.
        assertEquals("0001", page.call("LocationPlugin", "getLocation", "[{}]").json().getString("respCode"));
    }

    @Test
    public void aZeroFixOrAFailedAddressLookupAnswers0002() throws Exception {
        Page page = new Page(null);
        // A latitude and longitude of zero is treated as no fix, even though address parts are
        // given.
        page.fix(0, 0, "北京市", "北京市", "北京市东城区正义路2号", "北京市人民政府");
        assertEquals("0002", page.call("LocationPlugin", "getLocation", "[{}]").json().getString("respCode"));
        page.fix(39.9042, 116.4074, "北京市", "北京市", "北京市东城区正义路2号", "北京市人民政府");
        // With the geocoder reported absent, a valid fix still gives 0002 because no address can
        // be looked up.
        ShadowGeocoder.setIsPresent(false);
        assertEquals("0002", page.call("LocationPlugin", "getLocation", "[{}]").json().getString("respCode"));
    }
}
