package t3.utils;

public class ArrayHelpers {

	private ArrayHelpers() {
	}

	public static boolean hasOneElement(Object[] array) {
		return array != null && array.length == 1;
	}
}
