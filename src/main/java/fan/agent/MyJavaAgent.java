/*
 * Parses comma-separated agent options and registers a SpringTransformer with the JVM's
 * instrumentation before the application's main method runs.
 */
package fan.agent;

import java.lang.instrument.Instrumentation;

public class MyJavaAgent {
	public static void premain(String agentOps, Instrumentation inst) {
		try {
			System.out.println("myjavaagent " + agentOps);
			// expected: projectName,outputFile,stubPackagePrefix[,defaultTraceId]
			String[] args = agentOps.split(",");
			// The exception is caught below, so bad options only print a stack trace and the
			// application starts without the transformer.
			if (args.length < 3) {
				throw new Exception("参数数目不对");
			}
			String projectName = args[0];
			String outputFile = args[1];
			String stubPackagePrefix = args[2];
			// For example, "p,out.txt,com.x" leaves the trace id empty.
			String defaultTraceId = args.length >= 4 ? args[3] : "";
			System.out.println(projectName + " " + outputFile + " " + stubPackagePrefix + " " + defaultTraceId);
			inst.addTransformer(new SpringTransformer(projectName, outputFile, stubPackagePrefix, defaultTraceId));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void premain(String agentOps) {
		System.out.println("====premain 方法执行 and instrumentation is null");
		System.out.println(agentOps);
	}

	public static void main(String[] args) {
		System.out.println("Hello World!");
	}
}
