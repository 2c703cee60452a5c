/*
 * Rebuilds saved state from a Parcel by reading the nested superState, throwing if it is not null,
 * and returning the shared EMPTY_STATE singleton; kind is not stored.
 */
package app.license;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * SavedStateBase.CREATOR
 */
public final class SavedStateCreator implements Parcelable.ClassLoaderCreator<SavedStateBase> {

    /** kind 指定所创建的状态；只有 0：基类状态（EMPTY_STATE） */
    public SavedStateCreator(int kind) {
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
        // The loader-less overload passes a null ClassLoader, so readParcelable falls back to its
        // default loader.
        return createFromParcel(in, null);
    }

    @Override
    public SavedStateBase[] newArray(int size) {
        return new SavedStateBase[size];
    }
}
