/*
 * Carries the result of an update check. Gson fills each annotated field from the JSON key named
 * in its @SerializedName. The Parcelable methods let the whole object, packageName included, pass
 * between Android components. packageName is transient, so JSON never sets it, and callers supply
 * it through setPackageName. The Parcel constructor and writeToParcel must read and write the same
 * fields in the same order and types, because a Parcel holds no field names.
 */
package com.belnenex.update;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class ServerInfo implements Parcelable {
    /**
     * Parcelable requires this static field; Android uses it to rebuild single instances and typed
     * arrays, and each instance is built by the protected Parcel constructor.
     */
    public static final Creator<ServerInfo> CREATOR = new Creator<ServerInfo>() {
        @Override
        public ServerInfo createFromParcel(Parcel source) {
            return new ServerInfo(source);
        }

        @Override
        public ServerInfo[] newArray(int size) {
            return new ServerInfo[size];
        }
    };
    /**
     * Transient makes Gson skip this field in both directions. It is still the first value written
     * to and read from the Parcel.
     */
    private transient String packageName;

    @SerializedName("code")
    private int code;

    @SerializedName("message")
    private String message;

    @SerializedName("detail")
    private String detail;

    @SerializedName("needUpdate")
    private boolean needUpdate;

    @SerializedName("appKey")
    private String appKey;

    @SerializedName("appName")
    private String appName;

    @SerializedName("versionCode")
    private int versionCode;

    @SerializedName("versionName")
    private String versionName;

    @SerializedName("updateFlag")
    private int updateFlag;

    @SerializedName("packageUrl")
    private String packageUrl;

    @SerializedName("packageSize")
    private String packageSize;

    @SerializedName("md5Code")
    private String md5Code;

    @SerializedName("updateInfo")
    private String updateInfo;

    @SerializedName("updateTime")
    private String updateTime;

    /**
     * No-arg constructor for building an instance by hand; Gson also uses a no-arg constructor
     * when one exists.
     */
    public ServerInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. A new field needs its read and its write at
     * the same position in both methods, or every later field is read from the wrong place.
     */
    protected ServerInfo(final Parcel in) {
        this.packageName = in.readString();
        this.code = in.readInt();
        this.message = in.readString();
        this.detail = in.readString();
        // needUpdate travels as one byte: writeToParcel stores 1 or 0, and any nonzero byte reads
        // back as true.
        this.needUpdate = in.readByte() != 0;
        this.appKey = in.readString();
        this.appName = in.readString();
        this.versionCode = in.readInt();
        this.versionName = in.readString();
        this.updateFlag = in.readInt();
        this.packageUrl = in.readString();
        this.packageSize = in.readString();
        this.md5Code = in.readString();
        this.updateInfo = in.readString();
        this.updateTime = in.readString();
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppName(final String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

    public void setPackageName(final String packageName) {
        this.packageName = packageName;
    }

    /**
     * Package-private, like getDetail and getMessage, so only code in this package reads the
     * server's status code, message and detail.
     */
    int getCode() {
        return code;
    }

    String getDetail() {
        return detail;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    String getMessage() {
        return message;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPackageSize() {
        return packageSize;
    }

    public String getPackageUrl() {
        return packageUrl;
    }

    public String getUpdateInfo() {
        return updateInfo;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * True only when updateFlag is 2 or 3. A flag of 1, or the default 0 when the JSON has no
     * updateFlag key, gives false.
     */
    public boolean isForceUpdate() {
        return updateFlag == 2 || updateFlag == 3;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    @Override
    public String toString() {
        // Lists every field, md5Code and the transient packageName included. Strings are wrapped
        // in single quotes, and a null string prints as null.
        return "ServerInfo{" +
                "packageName='" + packageName + '\'' +
                ", code=" + code +
                ", message='" + message + '\'' +
                ", detail='" + detail + '\'' +
                ", needUpdate=" + needUpdate +
                ", appKey='" + appKey + '\'' +
                ", appName='" + appName + '\'' +
                ", versionCode=" + versionCode +
                ", versionName='" + versionName + '\'' +
                ", updateFlag=" + updateFlag +
                ", packageUrl='" + packageUrl + '\'' +
                ", packageSize='" + packageSize + '\'' +
                ", md5Code='" + md5Code + '\'' +
                ", updateInfo='" + updateInfo + '\'' +
                ", updateTime='" + updateTime + '\'' +
                '}';
    }

    /**
     * Writes in the order the Parcel constructor reads; the flags argument is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.packageName);
        dest.writeInt(this.code);
        dest.writeString(this.message);
        dest.writeString(this.detail);
        dest.writeByte((byte) (this.needUpdate ? 1 : 0));
        dest.writeString(this.appKey);
        dest.writeString(this.appName);
        dest.writeInt(this.versionCode);
        dest.writeString(this.versionName);
        dest.writeInt(this.updateFlag);
        dest.writeString(this.packageUrl);
        dest.writeString(this.packageSize);
        dest.writeString(this.md5Code);
        dest.writeString(this.updateInfo);
        dest.writeString(this.updateTime);
    }
}
