/*
 * Starts traced.App in a child JVM with the agent jar named by the agent.jar system property, then
 * checks the child's console output and the trace file the agent writes. runTracedApp runs once
 * before all tests and keeps that output and the parsed records in static fields, which most tests
 * read. The other tests start their own child with different options and their own file in the
 * shared temp directory. Each trace line becomes a map of its quoted key and value pairs, and
 * records stay in file order, so tests can find a record's neighbour by index.
 */
package fan.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts traced.App in a child JVM with the packaged agent jar, as a user starts an application,
 * and reads the records that the agent writes.
 */
class AgentIT {
	private static final String AGENT = System.getProperty("agent.jar");
	/**
	 * Matches pairs such as "depth" : "2", giving depth mapped to 2; a value must not contain a
	 * double quote or the pair is not matched.
	 */
	private static final Pattern FIELD = Pattern.compile("\"(\\w+)\" : \"([^\"]*)\"");

	/**
	 * Static, so one directory serves every test, and each test must resolve its own distinct file
	 * name under it.
	 */
	@TempDir
	static Path dir;
	private static String output;
	private static List<Map<String, String>> records;

	@BeforeAll
	static void runTracedApp() throws Exception {
		// The options are comma separated: project name, trace file, traced class prefix and a
		// default trace id.
		output = run("-javaagent:" + AGENT + "=proj," + dir.resolve("trace.txt") + ",traced,DEF", "traced.App");
		records = records(dir.resolve("trace.txt"));
	}

	/**
	 * Uses the java binary and class path of the running JVM so the child sees traced.App and
	 * Spring; JVM options in args must come before the main class.
	 */
	private static String run(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path")));
		command.addAll(List.of(args));
		// Merging stderr into stdout lets tests see the exception the agent prints; reading all
		// bytes before waitFor drains the pipe so the child cannot stall on a full buffer.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), out);
		return out;
	}

	/**
	 * Builds one map per line; a line with no matching pairs gives an empty map rather than being
	 * skipped.
	 */
	private static List<Map<String, String>> records(Path file) throws Exception {
		List<Map<String, String>> result = new ArrayList<>();
		for (String line : Files.readAllLines(file)) {
			Map<String, String> record = new HashMap<>();
			for (Matcher m = FIELD.matcher(line); m.find();) {
				record.put(m.group(1), m.group(2));
			}
			result.add(record);
		}
		return result;
	}

	/** The first record that function wrote. */
	private static Map<String, String> first(String function) {
		// orElseThrow fails the test when the function never wrote a record.
		return records.stream().filter(r -> r.get("function").equals(function)).findFirst().orElseThrow();
	}

	@Test
	void plainStartPrintsHelloWorld() throws Exception {
		// With -jar and no agent options the jar runs as a plain program.
		assertTrue(run("-jar", AGENT).contains("Hello World!"));
	}

	@Test
	void agentStartPrintsAndSplitsTheOptions() {
		// The agent prints the raw option string first, then the four options split on commas and
		// joined by spaces.
		assertTrue(output.contains("myjavaagent proj," + dir.resolve("trace.txt") + ",traced,DEF"), output);
		assertTrue(output.contains("proj " + dir.resolve("trace.txt") + " traced DEF"), output);
		assertTrue(output.contains("done"), output);
	}

	@Test
	void fewerThanThreeOptionsLeaveTheAppRunningUntraced() throws Exception {
		Path file = dir.resolve("untraced.txt");
		// Only two options: the agent reports an exception, the app still reaches done, and no
		// trace file is created.
		String out = run("-javaagent:" + AGENT + "=proj," + file, "traced.App");
		assertTrue(out.contains("java.lang.Exception"), out);
		assertTrue(out.contains("done"), out);
		assertFalse(Files.exists(file));
	}

	@Test
	void withoutTheFourthOptionTheDefaultTraceIdIsEmpty() throws Exception {
		Path file = dir.resolve("three.txt");
		run("-javaagent:" + AGENT + "=proj," + file + ",traced", "traced.App");
		// Three options: the first record's traceId is the empty string.
		assertEquals("", records(file).get(0).get("traceId"));
	}

	@Test
	void everyMethodAndConstructorWritesARecord() {
		Map<String, String> constructor = first("traced.App()");
		assertEquals("true", constructor.get("isConstrcutor"));
		Map<String, String> outer = first("traced.App.outer()");
		assertEquals("proj", outer.get("project"));
		assertEquals("false", outer.get("isConstrcutor"));
		assertEquals("App.java", outer.get("file"));
		assertEquals("DEF", outer.get("traceId"));
		assertEquals("main", outer.get("currentThreadName"));
		// The main thread has no parent thread, so -1 is written; time has the form yyyy-MM-dd
		// HH:mm:ss,SSS.
		assertEquals("-1", outer.get("parentThreadId"));
		assertTrue(outer.get("time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\\d{3}"));
	}

	@Test
	void aFirstClassThatCannotBeTracedLeavesTheHelpersToTheNext() throws Exception {
		Path file = dir.resolve("lean.txt");
		// Dropping junit-jupiter-api leaves Lean's TestInfo reference unresolvable, so Lean.main
		// writes nothing and App.main's record comes first.
		String classPath = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
				.filter(entry -> !entry.contains("junit-jupiter-api")).collect(Collectors.joining(File.pathSeparator));
		String out = run("-cp", classPath, "-javaagent:" + AGENT + "=proj," + file + ",traced", "traced.Lean");
		assertTrue(out.contains("done"), out);
		assertEquals("traced.App.main(java.lang.String[])", records(file).get(0).get("function"));
	}

	@Test
	void orderCountsEveryCallAndDepthFallsAfterAReturnOrAThrow() {
		// main (0, 0) -> App() (1, 1), returns -> outer (2, 1) -> inner (3, 2), returns -> fail (4, 2),
		// throws -> inner (5, 2)
		assertEquals(List.of("0:0", "1:1", "2:1", "3:2", "4:2", "5:2"), records.subList(0, 6).stream()
				.map(r -> r.get("order") + ":" + r.get("depth")).toList());
	}

	@Test
	void threadStartHandsTheTraceToTheNewThread() {
		Map<String, String> get = first("traced.App.get()");
		// The child thread's record follows get's record directly, since get joins the child
		// before writing anything else.
		Map<String, String> child = records.get(records.indexOf(get) + 1);
		assertEquals("traced.App.inner()", child.get("function"));
		assertNotEquals(get.get("currentThreadId"), child.get("currentThreadId"));
		assertEquals(get.get("currentThreadId"), child.get("parentThreadId"));
		for (String key : List.of("traceId", "spanId", "parentSpanId", "callForm")) {
			assertEquals(get.get(key), child.get(key), key);
		}
		// the caller's order and depth after its own record
		assertEquals("1:1", child.get("order") + ":" + child.get("depth"));
	}

	@Test
	void requestEntryStartsOrContinuesATrace() {
		Map<String, String> get = first("traced.App.get()");
		// 36 is the length of a UUID string; with no headers the span id equals the new trace id
		// and there is no parent span.
		assertEquals(36, get.get("traceId").length());
		assertEquals(get.get("traceId"), get.get("spanId"));
		assertEquals("-1", get.get("parentSpanId"));
		assertEquals("0:0", get.get("order") + ":" + get.get("depth"));
		Map<String, String> post = first("traced.App.post()");
		// Headers T1 and S1 continue the trace: S1 becomes the parent span, a new span id is made,
		// and the inner call made by post shares it.
		assertEquals("T1", post.get("traceId"));
		assertEquals(36, post.get("spanId").length());
		assertEquals("S1", post.get("parentSpanId"));
		assertEquals("0:0", post.get("order") + ":" + post.get("depth"));
		assertEquals(post.get("spanId"), records.get(records.indexOf(post) + 1).get("spanId"));
	}

	@Test
	void eachMappingAnnotationGivesItsCallForm() {
		// A plain RequestMapping gives GET; a method with no mapping gives an empty call form.
		Map<String, String> forms = Map.of("get", "GET", "post", "POST", "put", "PUT", "patch", "PATCH", "delete",
				"DELETE", "mapping", "GET");
		forms.forEach((method, form) -> assertEquals(form, first("traced.App." + method + "()").get("callForm"), method));
		assertEquals("", first("traced.App.outer()").get("callForm"));
	}

	@Test
	void httpEntityHeadersCarryTheTrace() {
		Map<String, String> get = first("traced.App.get()");
		// The HttpEntity built inside get gets headers holding get's trace and span ids.
		assertTrue(output.contains("headers " + get.get("traceId") + " " + get.get("spanId")), output);
	}
}
