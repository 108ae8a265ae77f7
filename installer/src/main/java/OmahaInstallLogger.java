import com.valbeza.io.Log;

/**
 * The Omaha panels' debug log, omaha.log in the temporary directory.
 */
public class OmahaInstallLogger
{
	/**
	 * One shared Log for every panel, created when the class is first used.
	 */
	static Log log = new Log("omaha");

	public static void debug(String message)
	{
		log.write(message);
	}
}
