package vulture.nettool;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs one network diagnosis at a time on its own thread and reports it through the callback on
 * the main thread. A diagnosis that was stopped or replaced reports nothing more.
 */
public final class NetworkDiagnoser {

    private static final NetworkDiagnoser INSTANCE = new NetworkDiagnoser();

    private volatile DiagnoseWorker.Callback callback;
    private DiagnoseWorker worker;

    private NetworkDiagnoser() {
    }

    public static NetworkDiagnoser getInstance() {
        return INSTANCE;
    }

    public void setCallback(DiagnoseWorker.Callback callback) {
        this.callback = callback;
    }

    /** Starts a diagnosis in place of any running one. */
    public synchronized void start(DiagnoseConfig config) {
        stop();
        DiagnoseWorker[] self = new DiagnoseWorker[1];
        self[0] = new DiagnoseWorker(config, new DiagnoseWorker.Callback() {
            @Override
            public void onDiagnoseStart() {
                deliver(self[0], false, DiagnoseWorker.Callback::onDiagnoseStart);
            }

            @Override
            public void onResult(DiagnoseResult result) {
                deliver(self[0], true, c -> c.onResult(result));
            }

            @Override
            public void onError(DiagnoseException e) {
                deliver(self[0], true, c -> c.onError(e));
            }
        });
        worker = self[0];
        Thread thread = new Thread(worker, "network-diagnosis");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops the running diagnosis, if any; safe after it finished. */
    public synchronized void stop() {
        if (worker != null) {
            worker.cancel();
            worker = null;
        }
    }

    private interface Report {
        void to(DiagnoseWorker.Callback callback);
    }

    private void deliver(DiagnoseWorker from, boolean last, Report report) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                if (from != worker || from.isCancelled()) {
                    return;
                }
                if (last) {
                    worker = null;
                }
            }
            DiagnoseWorker.Callback target = callback;
            if (target != null) {
                report.to(target);
            }
        });
    }
}
