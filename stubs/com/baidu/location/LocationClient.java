// Stand-in for the Baidu location SDK's client (no registry serves the SDK). It does the work with
// Android's own services: the fix is the latest one that LocationManager has from the GPS or the
// network provider (as the option's mode and GPS switch allow); the address, province and city come
// from android.location.Geocoder. Each result goes to the listeners on the main looper, again every
// scan span until stop(). No fix gives TypeCriteriaException; an address lookup that fails, or that
// has no geocoding service, gives TypeServerError.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

    private final Context context;
    private final Geocoder geocoder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            BDLocation location = locate();
            for (BDAbstractLocationListener listener : listeners) {
                if (started) {
                    listener.onReceiveLocation(location);
                }
            }
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context;
        this.geocoder = new Geocoder(context);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (!started) {
            started = true;
            handler.post(scan);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(scan);
    }

    /**
     * This runs on the main looper and blocks it during the Geocoder lookup, whereas the Baidu SDK
     * locates in its own background service.
     */
    private BDLocation locate() {
        BDLocation result = new BDLocation();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = option.openGps && option.mode != LocationClientOption.LocationMode.Battery_Saving;
        boolean network = option.mode != LocationClientOption.LocationMode.Device_Sensors;
        Location fix = null;
        if (gps && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        result.locType = BDLocation.TypeGpsLocation;
        if (fix == null && network && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            result.locType = BDLocation.TypeNetWorkLocation;
        }
        if (fix == null) {
            result.locType = BDLocation.TypeCriteriaException;
            return result;
        }
        result.latitude = fix.getLatitude();
        result.longitude = fix.getLongitude();
        if (option.needAddress || option.needDescribe) {
            try {
                if (!Geocoder.isPresent()) {
                    throw new IOException("no geocoding service");
                }
                List<Address> found = geocoder.getFromLocation(result.latitude, result.longitude, 1);
                if (found != null && !found.isEmpty()) {
                    Address address = found.get(0);
                    if (option.needAddress) {
                        result.addrStr = address.getAddressLine(0);
                        result.province = address.getAdminArea();
                        result.city = address.getLocality();
                    }
                    if (option.needDescribe) {
                        result.locationDescribe = address.getFeatureName();
                    }
                }
            } catch (IOException e) {
                result.locType = BDLocation.TypeServerError;
            }
        }
        return result;
    }
}
