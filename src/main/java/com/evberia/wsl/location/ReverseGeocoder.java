/*
 * Turns a longitude/latitude pair into address text using the platform Geocoder, asking for a
 * single match. reverseGeocode returns a three-slot array holding province, city, and an address
 * string built either from the match's parts or from its address lines. An IOException shows a
 * toast and prints the stack trace instead of throwing.
 */
package com.evberia.wsl.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * 地址反解析
 * 
 */
public class ReverseGeocoder {

	/**
	 * Used both to build the Geocoder and to show the error toast.
	 */
	Context context;

	public ReverseGeocoder(Context context) {
		this.context = context;
	}

	/**
	 * 逆地址解析
	 * 
	 * @param lon
	 *            经度
	 * @param lat
	 *            纬度
	 */
	public String[] reverseGeocode(double lon, double lat) {
		// Slot 0 holds the province, slot 1 the city and slot 2 the assembled address; a slot that
		// is never filled stays null.
		String[] adDetailInfo=new String[3];
		Geocoder geoCoder = new Geocoder(context);
		Address adds = null;
		List<Address> addList = null;
		
		Geocoder.isPresent();

		StringBuilder sb = new StringBuilder();

		try {
			// 第一个参数表示纬度，第二个参数表示经度，第三个参数表示一次返回的位置信息条数，这里只返回一条记录
			addList = geoCoder.getFromLocation(lat, lon, 1);
			
			// When the lookup returns null or an empty list, only the final log runs and all three
			// slots stay null.
			if (addList != null && addList.size() > 0) {
				
				adds = addList.get(0);

				
				adds.getAddressLine(0);
				
				
				/* 经纬度转地址部分 */
				// 省
				if (!TextUtils.isEmpty(adds.getAdminArea())) {
					adDetailInfo[0] = adds.getAdminArea();
				}else {
					// Placeholder used when the match has no admin area; the city slot uses the
					// same placeholder when the locality is empty.
					adDetailInfo[0] = "\u672a\u77e5";
				}
				// 市
				if (!TextUtils.isEmpty(adds.getLocality())) {
					adDetailInfo[1] = adds.getLocality();
				}else {
					adDetailInfo[1] = "\u672a\u77e5";
				}
				
				int index = adds.getMaxAddressLineIndex();

				// With a thoroughfare present, the address is every non-null part from country
				// down to feature name, appended in order with no separators.
				if (adds.getThoroughfare() != null && !TextUtils.isEmpty(adds.getThoroughfare())) {// 如果恰好是有thoroughfare属性，那么则表示就是非常详细的地址结果
					if (adds.getCountryName() != null) {
						sb.append(adds.getCountryName());// 国家
					}
					if (adds.getAdminArea() != null) {
						sb.append(adds.getAdminArea());// 省
					}
					if (adds.getLocality() != null) {
						sb.append(adds.getLocality());
					}
					// 城市
					if (adds.getSubLocality() != null) {
						sb.append(adds.getSubLocality());// 区/县
					}
					if (adds.getThoroughfare() != null) {
						sb.append(adds.getThoroughfare());// 街
					}
					if (adds.getSubThoroughfare() != null) {
						sb.append(adds.getSubThoroughfare());// 门牌号
					}
					
					if(adds.getFeatureName() != null) {
						sb.append(adds.getFeatureName());// 地点名称
					}
					
				} else if (index != 0) {
					// 最多拼接前两行地址
					for (int i = 0; i <= adds.getMaxAddressLineIndex(); i++) {
						// For a max index of 2 with lines A, B and C, this gives "A-B" and the
						// break skips C. For a max index of -1 the loop body never runs and the
						// address stays empty.
						if (i == 0) {
							sb.append(adds.getAddressLine(i)).append("-");
						}
						if (i == 1) {
							sb.append(adds.getAddressLine(i));
							break;
						}
					}
				} else if (adds.getAddressLine(0) != null) {
					// A max index of 0 means there is a single address line, and it is used as it
					// is.
					sb.append(adds.getAddressLine(0));//获取完整地址
				}

				
				// 获取地址
				adDetailInfo[2] = sb.toString();
				
				Log.d("thistt", "\u5730\u5740\u4fe1\u606f--->"+sb.toString());
				
			}
		} catch (IOException e) {
			// Any slot not yet filled stays null in the returned array.
			Toast.makeText(context, "\u62a5\u9519", Toast.LENGTH_LONG).show();
			ThrowableExtension.printStackTrace(e);
		}

		Log.d("thistt", "\u5730\u5740\u4fe1\u606f111--->"+Arrays.toString(adDetailInfo));
		return adDetailInfo;
	}
}
