/*
 * Checks that EMPTY_STATE survives a Parcel round trip as the very same instance and that a null
 * superState is refused when the state is constructed.
 */
package app.license;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedStateBaseTest {

    @Test
    public void emptyStateRoundTripsThroughCreator() {
        Parcel parcel = Parcel.obtain();
        SavedStateBase.EMPTY_STATE.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound to 0 for the creator to read
        // from the start.
        parcel.setDataPosition(0);
        assertSame(SavedStateBase.EMPTY_STATE, SavedStateBase.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    @Test
    public void nullSuperStateIsRefused() {
        // An anonymous subclass reaches the constructor directly.
        assertThrows(IllegalArgumentException.class, () -> new SavedStateBase(null) { });
    }
}
