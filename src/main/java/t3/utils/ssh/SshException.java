package t3.utils.ssh;

/**
 * An SSH session could not be opened or used.
 */
public class SshException extends Exception {

	private static final long serialVersionUID = 1L;

	public SshException(String message) {
		super(message);
	}

	public SshException(String message, Throwable cause) {
		super(message, cause);
	}
}
