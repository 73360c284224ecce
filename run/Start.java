/**
 * Starts the Eclipse platform like EclipseStarter.main, but shuts the framework down and ends the JVM when the
 * workbench closes (EclipseStarter.main keeps both running, so nothing is saved on File > Exit).
 */
public class Start {
	public static void main(String[] args) throws Exception {
		Object result = org.eclipse.core.runtime.adaptor.EclipseStarter.run(args, null);
		System.exit(result instanceof Integer code ? code : 0);
	}
}
