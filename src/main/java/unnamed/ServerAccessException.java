package unnamed;

/** The phone refused the program access to the network. */
public class ServerAccessException extends AppException {
    public ServerAccessException(String message) {
        super(message);
    }
}
