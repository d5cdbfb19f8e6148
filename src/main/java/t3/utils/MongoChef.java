package t3.utils;

/**
 * The application's name, as shown in titles and written into saved scripts.
 */
public class MongoChef {

	private MongoChef() {
	}

	public static String getAppName() {
		return "DataTool";
	}
}
