/*
 * Adds device details from DataCollector's DeviceConfig to a request parameter table under fixed
 * keys, such as platform, model, operator codes and rooted state.
 */
package fm.soundtracker.util;

import android.content.Context;

import fm.soundtracker.data.DeviceConfig;

import java.util.Hashtable;

public class WurflUtils {

	public static void addWurflData(Hashtable<String, String> params,
			Context context) {
				
		if(params == null) {
			params = new Hashtable<String,String>();
		}
		// A null context leaves the table unchanged. Hashtable rejects null values, so every
		// DeviceConfig field read below must be non-null, or put throws.
		if(context != null) {
			DeviceConfig config =  DataCollector.getDeviceConfig(context);
			params.put("platform", config.platform);
			params.put("osversion", config.os_version);
			params.put("displaydensity", config.density);		
			params.put("connectedviawifi",	config.connectedviawifi);	
			params.put("manufacturer", config.brand);
			params.put("model", config.model);
			params.put("networkoperator", config.network_operator_name);
			params.put("mcc", config.network_operator_mcc);
			params.put("mnc", config.network_operator_mnc);
			params.put("rooted", config.rooted);
			
			 params.put("UAS", config.uas);
		}

	}
}
