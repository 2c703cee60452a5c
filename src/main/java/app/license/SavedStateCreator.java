package app.license;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * SavedStateBase.CREATOR；kind 指定所创建的状态，0 为基类状态（EMPTY_STATE）
 */
public final class SavedStateCreator implements Parcelable.ClassLoaderCreator<SavedStateBase> {

    private final int kind;

    public SavedStateCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public SavedStateBase createFromParcel(Parcel in, ClassLoader loader) {
        if (in.readParcelable(loader) != null) {
            throw new IllegalStateException("superState must be null");
        }
        return SavedStateBase.EMPTY_STATE;
    }

    @Override
    public SavedStateBase createFromParcel(Parcel in) {
        return createFromParcel(in, null);
    }

    @Override
    public SavedStateBase[] newArray(int size) {
        return new SavedStateBase[size];
    }
}
