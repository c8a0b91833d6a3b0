/*
 * Holds the device and app details sent with an update check. UpdateManager.buildClientInfo fills
 * it, validate checks the app key and cleans the extra fields, and checkWithPeriod passes the
 * getters' values to the server call. It can move between components as a Parcelable, and its
 * SerializedName annotations set the JSON keys Gson uses for the fields.
 */
package com.belnenex.update;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ClientInfo implements Parcelable {
    /**
     * Transient keeps the package name out of Gson output, but the Parcel constructor and
     * writeToParcel still carry it.
     */
    private transient String packageName;

    @SerializedName("app_key")
    private String appKey;
    @SerializedName("app_name")
    private String appName;
    /**
     * A plain int, so it stays 0 when never set.
     */
    @SerializedName("version_code")
    private int versionCode;
    @SerializedName("serial")
    private String serial;
    @SerializedName("model")
    private String model;
    @SerializedName("platform")
    private String platform;
    @SerializedName("signature")
    private String signature;
    @SerializedName("locale")
    private String locale;
    @SerializedName("extra1")
    private String extra1;
    @SerializedName("extra2")
    private String extra2;
    @SerializedName("extra3")
    private String extra3;
    @SerializedName("extra4")
    private String extra4;
    @SerializedName("extra5")
    private String extra5;
    /**
     * Labelled mac_address in JSON; buildClientInfo sets it from UpdateUtils.getMacAddress.
     */
    @SerializedName("mac_address")
    private String macAddress;

    public ClientInfo() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or moving a field in one
     * method without the other shifts every later value.
     */
    protected ClientInfo(Parcel in) {
        packageName = in.readString();
        appKey = in.readString();
        appName = in.readString();
        versionCode = in.readInt();
        serial = in.readString();
        model = in.readString();
        platform = in.readString();
        signature = in.readString();
        locale = in.readString();
        extra1 = in.readString();
        extra2 = in.readString();
        extra3 = in.readString();
        extra4 = in.readString();
        extra5 = in.readString();
        macAddress = in.readString();
    }

    /**
     * Standard Parcelable factory the platform uses to rebuild single instances and typed arrays.
     */
    public static final Creator<ClientInfo> CREATOR = new Creator<ClientInfo>() {
        @Override
        public ClientInfo createFromParcel(Parcel in) {
            return new ClientInfo(in);
        }

        @Override
        public ClientInfo[] newArray(int size) {
            return new ClientInfo[size];
        }
    };

    /**
     * First rejects the object when UpdateUtils.isValidAppKey fails, before any field is touched.
     * It then overwrites each extra field in place with the result of
     * UpdateUtils.replaceSpecialChars. A successful call therefore changes the object, and a
     * second call runs the replacement again on values already cleaned.
     */
    void validate() throws UpdateException {
        if (!UpdateUtils.isValidAppKey(appKey)) {
            UpdateUtils.logWarn("checkAppKey, " + appKey);
            throw new UpdateException("checkAppKey", "App Key Invalid!");
        }

        // Only the five extras are cleaned; app name, model, locale and the other fields are sent
        // as they were set.
        extra1 = UpdateUtils.replaceSpecialChars(extra1);
        extra2 = UpdateUtils.replaceSpecialChars(extra2);
        extra3 = UpdateUtils.replaceSpecialChars(extra3);
        extra4 = UpdateUtils.replaceSpecialChars(extra4);
        extra5 = UpdateUtils.replaceSpecialChars(extra5);
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getExtra1() {
        return extra1;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Zero, because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getExtra2() {
        return extra2;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getExtra3() {
        return extra3;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getExtra4() {
        return extra4;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getExtra5() {
        return extra5;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getLocale() {
        return locale;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getModel() {
        return model;
    }

    public String getPlatform() {
        return platform;
    }

    public String getSerial() {
        return serial;
    }

    public String getSignature() {
        return signature;
    }

    public int getVersionCode() {
        return versionCode;
    }

    /**
     * Prints every field, including serial, signature and MAC address. UpdateManager writes this
     * into its debug log before each check.
     */
    @Override
    public String toString() {
        return "ClientInfo{" +
                "packageName='" + packageName + '\'' +
                ", appKey='" + appKey + '\'' +
                ", appName='" + appName + '\'' +
                ", versionCode=" + versionCode +
                ", serial='" + serial + '\'' +
                ", model='" + model + '\'' +
                ", platform='" + platform + '\'' +
                ", signature='" + signature + '\'' +
                ", locale='" + locale + '\'' +
                ", extra1='" + extra1 + '\'' +
                ", extra2='" + extra2 + '\'' +
                ", extra3='" + extra3 + '\'' +
                ", extra4='" + extra4 + '\'' +
                ", extra5='" + extra5 + '\'' +
                ", macAddress='" + macAddress + '\'' +
                '}';
    }

    /**
     * The write order must match the Parcel constructor's read order, and versionCode is the only
     * int among the strings.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(appKey);
        dest.writeString(appName);
        dest.writeInt(versionCode);
        dest.writeString(serial);
        dest.writeString(model);
        dest.writeString(platform);
        dest.writeString(signature);
        dest.writeString(locale);
        dest.writeString(extra1);
        dest.writeString(extra2);
        dest.writeString(extra3);
        dest.writeString(extra4);
        dest.writeString(extra5);
        dest.writeString(macAddress);
    }
}
