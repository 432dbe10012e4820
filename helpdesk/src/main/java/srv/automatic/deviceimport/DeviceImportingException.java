package srv.automatic.deviceimport;

/**
 * The import of devices failed.
 */
public class DeviceImportingException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param cause the cause
     */
    public DeviceImportingException( Throwable cause ) {
        super( cause == null ? null : cause.getMessage(), cause );
    }
}
