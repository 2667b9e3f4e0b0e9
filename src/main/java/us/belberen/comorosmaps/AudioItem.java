package us.belberen.comorosmaps;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An item of the audio player, as its broadcasts carry it.
 */
public class AudioItem implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
    }
}
