package com.zalletia.hisenseshare.wifi;

/**
 * The Wi-Fi network a TV's QR code names: its SSID and password.
 */
public class WifiConfigInfo {
    private String ssid;
    private String password;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
