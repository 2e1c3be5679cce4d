/*
 * Static helpers that read app, device and hardware facts from the Android framework and
 * /proc/cpuinfo and return them as strings for the Unity bridge. Methods that query system
 * services, resources or the package manager go through AppActivity.instance, so that activity
 * must exist before they are called. getDeviceId turns build-field lengths, the secure Android ID
 * and the Wi-Fi MAC into an MD5 hex string. getDeviceInfo joins total memory, screen density and
 * the CPU model that readCpuinfo puts into a map.
 */
package com.quavara.teaapp;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceHelper {
    /**
     * Passing true moves the whole task to the background even if AppActivity is not the root of
     * its task.
     */
    public static void MoveAppToBack()
    {
        GooglePlayGamesHelper.PGSDebug("MoveAppToBack");
        AppActivity.instance.moveTaskToBack(true);
    }
    /**
     * If the package manager cannot find this app's own package, the stack trace is printed and
     * the empty string is returned.
     */
    public static String getAppVersion() {
        String appVersion = "";
        PackageManager pm = AppActivity.instance.getPackageManager();
        String packageName = AppActivity.instance.getPackageName();
        try {
            PackageInfo examplePackageInfo = pm.getPackageInfo(packageName, 0);
            appVersion = examplePackageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    /**
     * Returns the empty string when no telephony service is available.
     */
    public static String getCarrier() {
        String carrierName = "";
        TelephonyManager telephonyManager = ((TelephonyManager) AppActivity.instance.getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            carrierName = telephonyManager.getNetworkOperatorName();
        }

        return carrierName;
    }
    public static String getDeviceId()
    {
        String m_androidId;
        // Each of the thirteen Build fields adds the last decimal digit of its length after "13",
        // giving 15 characters; for example a 12-character BOARD adds 2 and a 7-character MODEL
        // adds 7.
        String m_szDevIDShort = "13" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) + (Build.USER.length() % 10); //13 digits
        DLog.log("fcm_notifications m_szDevIDShort:" + m_szDevIDShort);
        m_androidId = Settings.Secure.getString(AppActivity.instance.getContentResolver(),Settings.Secure.ANDROID_ID);
        // A random ID is used when no Android ID is returned, so the final hash then differs
        // between calls.
        if ( m_androidId == null){
            m_androidId = getRandomId(16);
        }
        String m_szAndroidMacID = "02:00:00:00:00:00"; // default MAC, used when the real one can't be read

        String m_szLongID;
        {
            // Any failure while reading Wi-Fi info, such as a null manager, is swallowed and the
            // default MAC stays; if getMacAddress returns null, concatenation inserts the text
            // "null".
            try {
                //Get wifiManager from context
                WifiManager wifiMan = (WifiManager) AppActivity.instance.
                        getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                //Get wifi connection information
                WifiInfo wifiInfo = wifiMan.getConnectionInfo();
                //Get MAC Address from wifi connection information
                m_szAndroidMacID = wifiInfo.getMacAddress();
            } catch (Exception e) {

            }
            // Changing any of the three parts, or their order, changes the resulting ID.
            m_szLongID = m_szDevIDShort + m_androidId + m_szAndroidMacID;
        }

        // compute md5
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] p_md5Data;
        m.update(m_szLongID.getBytes(), 0, m_szLongID.length());

        // get md5 bytes
        p_md5Data = m.digest();

        // create a hex string
        String m_szUniqueIdentifyID = new String();
        for (int i=0; i<p_md5Data.length;i++) {
            // Masking turns the signed byte into 0 to 255: byte -6 becomes 250, written "fa", and
            // 10 is padded to "0a", so the 16 digest bytes give 32 hex digits.
            int b =  (0xFF & p_md5Data[i]);
            // if it is a single digit, make sure it have 0 in front (proper padding)
            if (b <= 0xF)
                m_szUniqueIdentifyID+="0";
            // add number to string
            m_szUniqueIdentifyID+=Integer.toHexString(b);
        }   // hex string to uppercase
        m_szUniqueIdentifyID = m_szUniqueIdentifyID.toUpperCase();

        return  m_szUniqueIdentifyID;
    }


    /**
     * For example 4294967296 bytes of memory becomes 4096, giving "4096,2.75,ARM Cortex A53"; a
     * model readCpuinfo did not find is written as "null".
     */
    public static String getDeviceInfo() {
        ActivityManager actManager = (ActivityManager) AppActivity.instance.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        long totalMemory = memInfo.totalMem/ 1048576L;
        DisplayMetrics dm = AppActivity.instance.getResources().getDisplayMetrics();
        float density = dm.density;
        Map<String, Object> cpuinfo = new HashMap<String, Object>();
        readCpuinfo(cpuinfo);

        String deviceInfo  = totalMemory+","+density+","+cpuinfo.get("cpuModel");
        Log.d("PGSDebug","getDeviceInfo:"+deviceInfo);
        return deviceInfo;
    }

    public static String getDeviceName() {
        return android.os.Build.MODEL;
    }

    /**
     * GooglePlayGamesHelper.init uses this to decide whether to start the Play Games SDK at
     * launch.
     */
    public static boolean getIsGooglePlayPC() {
        return AppActivity.instance.getPackageManager().hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Stays empty until a Play Games sign-in has fetched the current player.
     */
    public static String getPGSPlayerName()
    {
        return GooglePlayGamesHelper.playerName;
    }

    /**
     * Each step appends a whole number from 0 to 35 in decimal, so 16 steps give between 16 and 32
     * digits.
     */
    private static String getRandomId(int  length ){
        String r_string = "";
        for (int i = 0; i < length; i++) {
          r_string+= (int) (Math.random()* 36);
        }
        return r_string;
    }

    /**
     * The key is letters, digits and spaces ending in a word character, then the value after the
     * colon; "model name\t: X" gives key "model name" and value "X".
     */
    private static final Pattern CPUINFO_PATTERN =
            Pattern.compile("([ 0-9a-zA-Z]*\\w)\\s*:\\s*(.*)$");

    /**
     * Stores cpuModel (String or null), cpuSpeed (0 if absent) and numCpus (count of "processor"
     * lines). Each recognised model line overwrites the last, so the latest one in the file wins.
     * On a read failure the defaults are still stored, because the puts run after the finally
     * block.
     */
    public static void readCpuinfo(Map<String, Object> result) {

        BufferedReader reader = null;
        String cpuModel = null;
        double cpuSpeed = 0;
        int numCpus = 0;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            for (String line; (line = reader.readLine()) != null;) {

                Matcher matcher = CPUINFO_PATTERN.matcher(line);
                if (matcher.find()) {
                    String key = matcher.group(1);

                    if (key.equals("model name") || key.equals("Processor")) {
                        cpuModel = matcher.group(2);
                    } else if (key.equals("processor")) {
                        numCpus++;
                    } else if (key.equals("cpu MHz")) {
                        String cpuSpeedStr = matcher.group(2);
                        // A value that is not a number leaves the previous speed in place.
                        try {
                            cpuSpeed = Double.parseDouble(cpuSpeedStr);
                        } catch (NumberFormatException exception) {
                        }
                    } else if (key.equals("CPU part")) {
                        // map known ARM part ids to model names
                        if("0xd03".equals(matcher.group(2))) {
                            cpuModel = "ARM Cortex A53";
                        } else if("0xd08".equals(matcher.group(2))) {
                            cpuModel = "ARM Graviton";
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
            }
        }
        result.put("cpuModel", cpuModel);
        result.put("cpuSpeed", cpuSpeed);
        result.put("numCpus", numCpus);
    }
    /**
     * Positions are fixed: app version, OS release, model, carrier; a slot can be empty but never
     * shifts.
     */
    public static String[] userEventLogInfor()
    {
        String[] userEventInfoList = new String[4];
        userEventInfoList[0] = getAppVersion();
        userEventInfoList[1] = DeviceHelper.getOsVersion();
        userEventInfoList[2] = DeviceHelper.getDeviceName();
        userEventInfoList[3] = DeviceHelper.getCarrier();
        return userEventInfoList;
    }

}
