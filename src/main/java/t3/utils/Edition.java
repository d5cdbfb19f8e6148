package t3.utils;

/**
 * The product edition. There is one edition, and it is not the enterprise one.
 */
public class Edition {

	private Edition() {
	}

	public static boolean isEnterprise() {
		return false;
	}
}
