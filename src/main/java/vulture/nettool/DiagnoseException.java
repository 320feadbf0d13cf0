package vulture.nettool;

/** A diagnosis that could not be run: no connection, a timeout, or a server that answered wrong. */
public class DiagnoseException extends Exception {

    public DiagnoseException(String message) {
        super(message);
    }

    public DiagnoseException(String message, Throwable cause) {
        super(message, cause);
    }
}
