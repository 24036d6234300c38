package unnamed;

/** A key or signing failure. */
public class CryptoException extends AppException {
    public CryptoException(String message) {
        super(message);
    }
}
