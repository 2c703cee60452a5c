/*
 * Parcelable base holding a parent state, mapping the shared EMPTY_STATE sentinel to null when
 * built from a state and a null parcel entry back to EMPTY_STATE when read.
 */
package app.license;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 保存/恢复状态的基类，负责 super state 的读写
 */
public abstract class SavedStateBase implements Parcelable {

    public final Parcelable superState;

    /**
     * 用于 EMPTY_STATE 的场景（无 superState）
     */
    public SavedStateBase() {
        superState = null;
    }

    /**
     * 标准构造：传入已有的 superState
     */
    public SavedStateBase(Parcelable superState) {
        // Null is rejected; passing EMPTY_STATE itself stores null, so the sentinel is never
        // wrapped.
        if (superState == null) {
            throw new IllegalArgumentException("superState must not be null");
        }
        this.superState = (superState != EMPTY_STATE ? superState : null);
    }

    /**
     * Parcel 反序列化构造
     *
     * @param in 解析源
     * @param loader ClassLoader
     */
    public SavedStateBase(Parcel in, ClassLoader loader) {
        Parcelable superState = in.readParcelable(loader);
        // A null entry becomes EMPTY_STATE, so parcel-restored instances never hold null here.
        this.superState = (superState != null ? superState : EMPTY_STATE);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(superState, flags);
    }

    public static final Parcelable.Creator<SavedStateBase> CREATOR = new SavedStateCreator(0);

    public static final EmptySavedState EMPTY_STATE = new EmptySavedState();

}
