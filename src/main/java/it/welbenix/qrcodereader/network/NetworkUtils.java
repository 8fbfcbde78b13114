/*
 * Reads the current Wi-Fi DHCP lease from WifiManager and turns its address fields into
 * dotted-quad strings. Each getter fetches the lease on its own and returns "" when the Wi-Fi
 * service or the lease is unavailable. intToIp does the int-to-text conversion for all of them.
 */
package it.welbenix.qrcodereader.network;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

public class NetworkUtils {
    public static String getWifiInfo(Context context){
        String ipInfo;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        DhcpInfo dhcpInfo = null;
        if (wifiManager != null) {
            dhcpInfo = wifiManager.getDhcpInfo();
        }
        if (dhcpInfo == null) {
            return "";
        }

        String dns1 = "DNS 1: " + intToIp(dhcpInfo.dns1);
        String dns2 = "DNS 2: " + intToIp(dhcpInfo.dns2);
        String defaultGateway = "Default Gateway: " + intToIp(dhcpInfo.gateway);
        String ipAddress = "IP Address: " + intToIp(dhcpInfo.ipAddress);
        // leaseDuration is a plain count, not an address, so it is printed as the raw number and
        // not passed to intToIp.
        String leaseTime = "Lease Time: " + dhcpInfo.leaseDuration;
        String subnetMask = "Subnet Mask: " + intToIp(dhcpInfo.netmask);
        String serverAddress = "DHCP Server IP: " + intToIp(dhcpInfo.serverAddress);
        ipInfo = dns1 + "\n"
                + dns2  + "\n"
                + defaultGateway + "\n"
                + ipAddress + "\n"
                + leaseTime + "\n"
                + subnetMask + "\n"
                + serverAddress;
        return ipInfo;
    }

    public static String getIpAddress(Context context){
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = null;
        if (wifiManager != null) {
            dhcpInfo = wifiManager.getDhcpInfo();
        }
        // No Wi-Fi service or no lease gives an empty string, as in getWifiInfo.
        if (dhcpInfo == null) {
            return "";
        }
        return intToIp(dhcpInfo.ipAddress);
    }

    public static String getSubnetMask(Context context){
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = null;
        if (wifiManager != null) {
            dhcpInfo = wifiManager.getDhcpInfo();
        }
        // No Wi-Fi service or no lease gives an empty string, as in getWifiInfo.
        if (dhcpInfo == null) {
            return "";
        }
        return intToIp(dhcpInfo.netmask);
    }

    /**
     * Only dnsNumber 1 selects dns1; any other value, including 0 or 3, returns dns2.
     */
    public static String getDnsAddress(Context context, int dnsNumber){
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = null;
        if (wifiManager != null) {
            dhcpInfo = wifiManager.getDhcpInfo();
        }
        // No Wi-Fi service or no lease gives an empty string, as in getWifiInfo.
        if (dhcpInfo == null) {
            return "";
        }
        return 1 == dnsNumber ? intToIp(dhcpInfo.dns1) : intToIp(dhcpInfo.dns2);
    }

    public static String getDefaultGatewayAddress(Context context){
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = null;
        if (wifiManager != null) {
            dhcpInfo = wifiManager.getDhcpInfo();
        }
        // No Wi-Fi service or no lease gives an empty string, as in getWifiInfo.
        if (dhcpInfo == null) {
            return "";
        }
        return intToIp(dhcpInfo.gateway);
    }

    public static String getDhcpServerAddress(Context context){
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        DhcpInfo dhcpInfo = null;
        if (wifiManager != null) {
            dhcpInfo = wifiManager.getDhcpInfo();
        }
        // serverAddress stays null only when there is no lease, so that case also ends as "",
        // matching the other getters.
        String serverAddress = null;
        if (dhcpInfo != null) {
            serverAddress = intToIp(dhcpInfo.serverAddress);
        }
        return serverAddress != null ? serverAddress : "";
    }

    public static String intToIp(int i) {

        return ( i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                ( i >> 24 & 0xFF);
    }

}
