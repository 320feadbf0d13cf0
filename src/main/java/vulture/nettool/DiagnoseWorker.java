/*
 * Runs one timed exchange with a diagnosis server over a TCP socket and reports it through the
 * callback. After a greeting that must echo the device id, it measures sending and then receiving.
 * Each direction's byte count is cut into PROBES blocks, and each block is preceded by a ping and
 * timed into one record. The callback gets a start first, then a result or an error, and either is
 * dropped once the volatile cancelled flag is set. cancel() may come from any thread: closing the
 * published socket makes a blocked connect or read throw, so the worker thread unwinds.
 */
package vulture.nettool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * Runs one diagnosis on the calling thread against a diagnosis server. The protocol (big-endian,
 * one command byte per frame):
 * <pre>
 * 'H' int version, long deviceId, UTF tag, UTF osVersion -> 'H' long deviceId   greeting
 * 'P' long stamp                                        -> 'P' long stamp      echo (round trip)
 * 'S' int n, n bytes                                    -> 'S' int n           sink (sending)
 * 'R' int n, long seed                                  -> 'R' n bytes of java.util.Random(seed)
 * 'Q'                                                   -> connection closed   goodbye
 * </pre>
 * Each direction's bytes go in {@link #PROBES} blocks, each after a round trip.
 */
public class DiagnoseWorker implements Runnable {

    /** What a diagnosis reports, once: start, then a result or an error. */
    public interface Callback {
        /**
         * Called on the worker thread at the top of run, before connecting, even when cancel came
         * earlier.
         */
        void onDiagnoseStart();

        /**
         * Called only when every frame succeeded and no cancel was seen after the exchange.
         */
        void onResult(DiagnoseResult result);

        /**
         * Gets socket failures, timeouts and protocol mismatches wrapped as DiagnoseException.
         */
        void onError(DiagnoseException e);
    }

    /**
     * Sent as the int that follows 'H' in the greeting.
     */
    public static final int VERSION = 1;
    /**
     * Number of blocks, and so of records, per direction.
     */
    static final int PROBES = 4;
    static final int CONNECT_TIMEOUT_MS = 5000;
    /**
     * Applied with setSoTimeout, so any single read that blocks longer throws
     * SocketTimeoutException, reported as a timeout.
     */
    static final int READ_TIMEOUT_MS = 10000;

    private final DiagnoseConfig config;
    private final Callback callback;
    /**
     * Supplies sink payloads and receive seeds; it is used only on the thread running run.
     */
    private final Random random = new Random();
    private volatile boolean cancelled;
    /**
     * Published as soon as the socket is created so that cancel can close it while connect or a
     * read is blocked.
     */
    private volatile Socket socket;

    public DiagnoseWorker(DiagnoseConfig config, Callback callback) {
        this.config = config;
        this.callback = callback;
    }

    /** Ends a running diagnosis at once; nothing more is reported. */
    public void cancel() {
        // The flag is set before the close, so the exception the close provokes in diagnose is
        // reported nowhere.
        cancelled = true;
        // May still be null before diagnose starts; the check on cancelled right after the socket
        // is published covers that window.
        close(socket);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void run() {
        callback.onDiagnoseStart();
        DiagnoseResult result;
        try {
            result = diagnose();
        } catch (DiagnoseException e) {
            // An error caused by cancel's close is dropped here.
            if (!cancelled) {
                callback.onError(e);
            }
            return;
        }
        // Re-checked because cancel can arrive after diagnose returned.
        if (!cancelled) {
            callback.onResult(result);
        }
    }

    private DiagnoseResult diagnose() throws DiagnoseException {
        Socket s = new Socket();
        socket = s;
        try {
            if (cancelled) {
                throw new DiagnoseException("cancelled");
            }
            // An out-of-range port makes InetSocketAddress throw IllegalArgumentException, which
            // is caught below with IOException.
            s.connect(new InetSocketAddress(config.host, config.port), CONNECT_TIMEOUT_MS);
            s.setSoTimeout(READ_TIMEOUT_MS);
            // Disables Nagle's delay so small ping frames leave at once and do not inflate round
            // trips.
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            greet(in, out);
            // Sending is always measured before receiving, on the same connection.
            ArrayList<DiagnoseRecord> send = measure(in, out, config.sendSize, true);
            ArrayList<DiagnoseRecord> recv = measure(in, out, config.recvSize, false);
            // 'Q' gets no reply; the socket is closed in finally.
            out.writeByte('Q');
            out.flush();
            return new DiagnoseResult(send, recv);
        } catch (SocketTimeoutException e) {
            throw new DiagnoseException("diagnosis server timed out", e);
        } catch (EOFException e) {
            throw new DiagnoseException("diagnosis server closed the connection", e);
        } catch (IOException | IllegalArgumentException e) {
            throw new DiagnoseException("diagnosis server unreachable: " + e.getMessage(), e);
        } finally {
            close(s);
        }
    }

    private void greet(DataInputStream in, DataOutputStream out) throws IOException, DiagnoseException {
        out.writeByte('H');
        out.writeInt(VERSION);
        out.writeLong(config.userDeviceId);
        out.writeUTF(config.tag);
        out.writeUTF(config.osVersion);
        out.flush();
        expect(in, 'H');
        if (in.readLong() != config.userDeviceId) {
            throw new DiagnoseException("diagnosis server greeted another device");
        }
    }

    private ArrayList<DiagnoseRecord> measure(DataInputStream in, DataOutputStream out, int total,
                                              boolean send) throws IOException, DiagnoseException {
        ArrayList<DiagnoseRecord> records = new ArrayList<>();
        // Ceiling division: total 10 gives block 3 and sizes 3,3,3,1; total 9 gives 3,3,3,0, so a
        // trailing block can be zero bytes but is still pinged and recorded.
        int block = (total + PROBES - 1) / PROBES;
        for (int index = 1, done = 0; index <= PROBES; index++) {
            int n = Math.min(block, total - done);
            // Pinged before the clock starts, so the round trip is not counted in the block's
            // duration.
            long roundTrip = ping(in, out);
            long start = System.nanoTime();
            if (send) {
                sink(in, out, n);
            } else {
                receive(in, out, n);
            }
            // The duration in nanoseconds includes waiting for the server's acknowledgement or the
            // last received byte.
            records.add(new DiagnoseRecord(index, roundTrip, n, System.nanoTime() - start));
            done += n;
        }
        return records;
    }

    private long ping(DataInputStream in, DataOutputStream out) throws IOException, DiagnoseException {
        // The stamp doubles as the start time, and the echo must match it exactly.
        long stamp = System.nanoTime();
        out.writeByte('P');
        out.writeLong(stamp);
        out.flush();
        expect(in, 'P');
        if (in.readLong() != stamp) {
            throw new DiagnoseException("diagnosis server echoed another stamp");
        }
        return System.nanoTime() - stamp;
    }

    private void sink(DataInputStream in, DataOutputStream out, int n) throws IOException, DiagnoseException {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        out.writeByte('S');
        out.writeInt(n);
        out.write(bytes);
        out.flush();
        expect(in, 'S');
        if (in.readInt() != n) {
            throw new DiagnoseException("diagnosis server received another count");
        }
    }

    private void receive(DataInputStream in, DataOutputStream out, int n) throws IOException, DiagnoseException {
        // Only the seed travels; both sides expand it with java.util.Random, whose sequence for a
        // seed is fixed, so the expected bytes are regenerated here.
        long seed = random.nextLong();
        out.writeByte('R');
        out.writeInt(n);
        out.writeLong(seed);
        out.flush();
        expect(in, 'R');
        byte[] got = new byte[n];
        // Throws EOFException if the server closes before n bytes arrive.
        in.readFully(got);
        byte[] want = new byte[n];
        new Random(seed).nextBytes(want);
        if (!Arrays.equals(got, want)) {
            throw new DiagnoseException("diagnosis server sent corrupted bytes");
        }
    }

    private static void expect(DataInputStream in, char command) throws IOException, DiagnoseException {
        int got = in.readUnsignedByte();
        if (got != command) {
            // Both codes print as numbers, e.g. 80 for 'P'.
            throw new DiagnoseException("not a diagnosis server: answered " + got + " to " + command);
        }
    }

    private static void close(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }
}
