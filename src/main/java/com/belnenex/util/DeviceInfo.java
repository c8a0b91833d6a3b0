package com.belnenex.util;

/**
 * A TV that answered discovery. Every packet the discovery round receives ages it; a reply from it
 * restores its life, and at zero it leaves the list.
 */
public class DeviceInfo {
    private static final int LIFE = 10;

    public String name, ip, detail;
    public int port, speakerPort;
    private int life = LIFE;

    public DeviceInfo(String name, String ip, String port, String speakerPort, String sn) {
        this.name = name;
        this.ip = ip;
        this.detail = sn;
        try {
            this.port = Integer.valueOf(port);
            this.speakerPort = Integer.valueOf(speakerPort);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public int getLife() {
        return life;
    }

    public void decreaseLife() {
        life--;
    }

    public void resetLife() {
        life = LIFE;
    }
}
