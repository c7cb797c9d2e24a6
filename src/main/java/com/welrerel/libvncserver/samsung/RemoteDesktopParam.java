package com.welrerel.libvncserver.samsung;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The frame size and pixel format a session asks for. A width or height of 0 means the screen's
 * own size; RemoteDesktop.PF_RGBA_8888 (3) is the only format the service captures.
 */
public class RemoteDesktopParam implements Parcelable {
    public int mPreferredWidth;
    public int mPreferredHeight;
    public int mPreferredFormat;

    public RemoteDesktopParam() {
    }

    public static final Creator<RemoteDesktopParam> CREATOR = new Creator<RemoteDesktopParam>() {
        public RemoteDesktopParam createFromParcel(Parcel in) {
            RemoteDesktopParam param = new RemoteDesktopParam();
            param.mPreferredWidth = in.readInt();
            param.mPreferredHeight = in.readInt();
            param.mPreferredFormat = in.readInt();
            return param;
        }

        public RemoteDesktopParam[] newArray(int size) {
            return new RemoteDesktopParam[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mPreferredWidth);
        dest.writeInt(this.mPreferredHeight);
        dest.writeInt(this.mPreferredFormat);
    }
}
