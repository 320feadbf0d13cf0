package vulture.nettool;

import android.os.Parcel;
import android.os.Parcelable;

/** One probe of a diagnosis: a round trip, then one block of bytes moved in one direction. */
public class DiagnoseRecord implements Parcelable {

    /** 1-based number of the probe within its direction. */
    public final int index;
    public final long roundTripNanos;
    public final long bytes;
    /** Time from the block's request to its last byte or its receipt. */
    public final long transferNanos;

    public DiagnoseRecord(int index, long roundTripNanos, long bytes, long transferNanos) {
        this.index = index;
        this.roundTripNanos = roundTripNanos;
        this.bytes = bytes;
        this.transferNanos = Math.max(1, transferNanos);
    }

    protected DiagnoseRecord(Parcel in) {
        this(in.readInt(), in.readLong(), in.readLong(), in.readLong());
    }

    public double getRoundTripMillis() {
        return roundTripNanos / 1e6;
    }

    public double getTransferMillis() {
        return transferNanos / 1e6;
    }

    /** Throughput of the block in kbit/s. */
    public long getKbps() {
        return DiagnoseResult.kbps(bytes, transferNanos);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeLong(roundTripNanos);
        dest.writeLong(bytes);
        dest.writeLong(transferNanos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DiagnoseRecord> CREATOR = new Creator<DiagnoseRecord>() {
        @Override
        public DiagnoseRecord createFromParcel(Parcel in) {
            return new DiagnoseRecord(in);
        }

        @Override
        public DiagnoseRecord[] newArray(int size) {
            return new DiagnoseRecord[size];
        }
    };
}
