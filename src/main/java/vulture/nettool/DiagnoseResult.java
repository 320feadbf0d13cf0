package vulture.nettool;

import java.util.ArrayList;
import java.util.List;

/** A finished diagnosis: each direction's probes and its quality, 1 (best) to 5 (weakest). */
public class DiagnoseResult {

    public static final int QUALITY_BEST = 1;
    public static final int QUALITY_WORST = 5;

    /** Lowest throughput (kbit/s) and highest average round trip (ms) of qualities 1 to 4. */
    private static final long[] MIN_KBPS = {2048, 1024, 512, 256};
    private static final double[] MAX_ROUND_TRIP_MS = {100, 200, 300, 500};

    public static class Content {
        public int sendQuality;
        public int recvQuality;
        public ArrayList<DiagnoseRecord> sendResult;
        public ArrayList<DiagnoseRecord> recvResult;
    }

    public final Content content = new Content();

    public DiagnoseResult(ArrayList<DiagnoseRecord> sendResult, ArrayList<DiagnoseRecord> recvResult) {
        content.sendResult = sendResult;
        content.recvResult = recvResult;
        content.sendQuality = quality(sendResult);
        content.recvQuality = quality(recvResult);
    }

    /**
     * A direction's quality: the worse of its throughput's rating (all bytes over all transfer
     * time) and its average round trip's rating. A direction with nothing moved rates by its
     * round trips alone; one without probes rates worst.
     */
    public static int quality(List<DiagnoseRecord> records) {
        if (records == null || records.isEmpty()) {
            return QUALITY_WORST;
        }
        long bytes = 0;
        long nanos = 0;
        long roundTrips = 0;
        for (DiagnoseRecord record : records) {
            bytes += record.bytes;
            nanos += record.transferNanos;
            roundTrips += record.roundTripNanos;
        }
        double roundTripMs = roundTrips / 1e6 / records.size();
        int byTime = rate(i -> roundTripMs <= MAX_ROUND_TRIP_MS[i]);
        long kbps = kbps(bytes, nanos);
        int byRate = bytes == 0 ? QUALITY_BEST : rate(i -> kbps >= MIN_KBPS[i]);
        return Math.max(byTime, byRate);
    }

    private interface Level {
        boolean reached(int index);
    }

    private static int rate(Level level) {
        for (int i = 0; i < MIN_KBPS.length; i++) {
            if (level.reached(i)) {
                return i + 1;
            }
        }
        return QUALITY_WORST;
    }

    static long kbps(long bytes, long nanos) {
        return (long) (bytes * 8e6 / Math.max(1, nanos));
    }
}
