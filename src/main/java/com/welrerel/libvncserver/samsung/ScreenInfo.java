package com.welrerel.libvncserver.samsung;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Size in pixels of the frames RemoteDesktopService captures (RGBA_8888, 4 bytes a pixel).
 */
public class ScreenInfo implements Parcelable {
    public int mWidth;
    public int mHeight;

    public ScreenInfo(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
    }

    public static final Creator<ScreenInfo> CREATOR = new Creator<ScreenInfo>() {
        public ScreenInfo createFromParcel(Parcel in) {
            return new ScreenInfo(in.readInt(), in.readInt());
        }

        public ScreenInfo[] newArray(int size) {
            return new ScreenInfo[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mWidth);
        dest.writeInt(this.mHeight);
    }
}
