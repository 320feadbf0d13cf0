package vulture.nettool;

/**
 * What a network diagnosis measures: the diagnosis server to talk to, the device it is run for,
 * and how many bytes to send and to receive.
 */
public final class DiagnoseConfig {

    public final String host;
    public final int port;
    public final long userDeviceId;
    /** Free text sent to the server with the device's greeting. */
    public final String tag;
    public final String osVersion;
    public final int sendSize;
    public final int recvSize;

    private DiagnoseConfig(String host, int port, long userDeviceId, String tag, String osVersion,
                           int sendSize, int recvSize) {
        this.host = host;
        this.port = port;
        this.userDeviceId = userDeviceId;
        this.tag = tag == null ? "" : tag;
        this.osVersion = osVersion == null ? "" : osVersion;
        this.sendSize = sendSize;
        this.recvSize = recvSize;
    }

    public static DiagnoseConfig create(String host, int port, long userDeviceId, String tag,
                                        String osVersion, int sendSize, int recvSize) {
        if (sendSize < 0 || recvSize < 0) {
            throw new IllegalArgumentException("negative size");
        }
        return new DiagnoseConfig(host, port, userDeviceId, tag, osVersion, sendSize, recvSize);
    }
}
