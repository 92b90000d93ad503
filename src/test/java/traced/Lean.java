package traced;

import org.junit.jupiter.api.TestInfo;

/**
 * The first traced class when started with junit left off the class path, as an optional
 * dependency that is absent: the agent cannot instrument it, and App then holds the helpers.
 */
public class Lean {
	public static void main(String[] args) throws Exception {
		App.main(args);
	}

	void unused(TestInfo info) {
	}
}
