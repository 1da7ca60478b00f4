/*
 * Tracks the device position for the anti-theft feature and describes the current GSM cells as
 * JSON. As a LocationListener it copies each fix into one reused Location and marks it valid; a
 * status or provider loss clears that flag. After that, getLocationCurrent falls back to the
 * LocationManager's last known fix for the same provider. getCellInfoCurrent reads the serving
 * cell, the neighbouring cells and the network operator from the TelephonyManager and builds one
 * JSON object per neighbour. As a side effect it keeps the codes in fields.
 */
package com.jallaren.antivirussc.antilost;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AntiLostLocation implements LocationListener
{
    private String mProvider;

    /**
     * This Location is allocated once in the constructor and updated with set(), so callers get
     * the same object each time while it is valid.
     */
    private Location mLastLocation;

    private TelephonyManager mTM = null;

    private LocationManager mLM = null;

    /**
     * This is true only between a non-null fix and the next out-of-service,
     * temporarily-unavailable or provider-disabled event.
     */
    private boolean mValid = false;

    /**
     * These arrays are filled in parallel by the cell-info methods; index i of each array
     * describes the same cell.
     */
    private int[] mLac = null;
    private int[] mCid = null;

    private int mMCC;
    private int mMNC;

    public AntiLostLocation(TelephonyManager tm, LocationManager lm, String provider)
    {
        mTM = tm;
        mLM = lm;
        mProvider = provider;
        mLastLocation = new Location(mProvider);
    }

    /**
     * A null update is ignored, so the previous fix and its validity stay unchanged.
     */
    public void onLocationChanged(Location newLocation)
    {
        if (newLocation != null)
        {
            mLastLocation.set(newLocation);
            mValid = true;
            Log.d("jallaren", "Location changed : Lat: " + newLocation.getLatitude() + " Lng: " + newLocation.getLongitude());
        }
    }
    
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        switch (status)
        {
            // AVAILABLE does not set mValid back to true; only a new fix in onLocationChanged does
            // that.
            case LocationProvider.AVAILABLE:
                break;
            
            case LocationProvider.OUT_OF_SERVICE:
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                mValid = false;
                break;
        }
    }
    public void onProviderEnabled(String provider)
    {
    }
    public void onProviderDisabled(String provider)
    {
        mValid = false;
    }

    public Location getLocationCurrent()
    {
        // While valid, this returns the listener's own copy. Otherwise it returns whatever the
        // LocationManager holds for mProvider, which can be null.
        return mValid ? mLastLocation : mLM.getLastKnownLocation(mProvider);
    }

    public JSONArray getCellInfoCurrent()
    {
        CellLocation cell = mTM.getCellLocation();
        List<NeighboringCellInfo> list = mTM.getNeighboringCellInfo();
        String operator = mTM.getNetworkOperator();

        // Cells are reported only on a GSM network with a registered operator (MCC and MNC).
        int count = (cell instanceof GsmCellLocation && list != null && operator.length() >= 5) ? list.size() : 0;
        // A non-GSM cell, a null neighbour list, an operator string shorter than five characters
        // or zero neighbours each give null, never an empty array.
        if (count > 0)
        {
            mLac = new int[count];
            mCid = new int[count];

            // Every entry uses the serving cell's location area code; the neighbours' own area
            // codes are not read.
            mLac[0] = ((GsmCellLocation) cell).getLac();

            // The operator string is split into its first three digits as MCC and the rest as MNC,
            // e.g. "31026" gives MCC 310 and MNC 26.
            mMCC = Integer.valueOf(operator.substring(0, 3));
            mMNC = Integer.valueOf(operator.substring(3));
            
            JSONArray jsnArray = new JSONArray();
            for (int i = 0; i < count; i++)
            {
                NeighboringCellInfo ncinfo = list.get(i);
                mLac[i] = mLac[0];
                // The same constant is subtracted from every neighbour's id before the id is
                // stored and sent.
                mCid[i] = ncinfo.getCid() - 415500000;
                JSONObject jsnData = new JSONObject();
                try 
                {
                    jsnData.put("cell_id", mCid[i]);
                    jsnData.put("location_area_code", mLac[i]);
                    jsnData.put("mobile_country_code", mMCC);
                    jsnData.put("mobile_network_code", mMNC);
                    jsnData.put("age", 0);

                    jsnArray.put(jsnData);
                } catch (JSONException e) 
                {
                    e.printStackTrace();
                }
            }
            return jsnArray;
        }
        else
        {
            return null;
        }
    }
    
    /**
     * This builds the same JSON shape as getCellInfoCurrent, but from fixed codes and two fixed
     * cell ids. count is forced to 2, so exactly two entries are returned whatever the telephony
     * lookups report.
     */
    public JSONArray getCellInfoCurrentForTest()
    {
        GsmCellLocation gsm = (GsmCellLocation) mTM.getCellLocation();
        List<NeighboringCellInfo> list = mTM.getNeighboringCellInfo();

        int count = list.size();
        count = 2;
        if (count > 0)
        {
            mLac = new int[count];
            mCid = new int[count];

            mLac[0] = 4257;
            
            mMCC = 460;
            
            mMNC = 0;
            
            mCid[0] = -136507493;
            mCid[1] = -123924659;
            
            JSONArray jsnArray = new JSONArray();
            for (int i = 0; i < count; i++)
            {
                mLac[i] = mLac[0];
                JSONObject jsnData = new JSONObject();
                
                try 
                {
                    jsnData.put("cell_id", mCid[i]);
                    jsnData.put("location_area_code", mLac[i]);
                    jsnData.put("mobile_country_code", mMCC);
                    jsnData.put("mobile_network_code", mMNC);
                    jsnData.put("age", 0);
                                        
                    jsnArray.put(jsnData);
                } catch (JSONException e) 
                {
                    e.printStackTrace();
                }
            }
            return jsnArray;
        }
        else
        {
            return null;
        }
    }
}
