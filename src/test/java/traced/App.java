/*
 * Makes a fixed sequence of calls whose records AgentIT checks by position and by function name.
 * It makes the constructor call first, then outer with its nested and throwing calls, then each
 * mapping method. Before get and before post, request binds a mock request to the thread. get's
 * request has no headers, so a trace starts, and post's request carries T1 and S1, so the trace
 * continues. The binding made before put stays in place for the remaining mappings.
 */
package traced;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The application that the tests start with the agent, under the traced prefix "traced". It
 * calls its own mappings as Spring would, with the request bound to the thread.
 */
@RestController
public class App {
	public static void main(String[] args) throws Exception {
		App app = new App();
		app.outer();
		request(null, null);
		app.get();
		request("T1", "S1");
		app.post();
		request(null, null);
		app.put();
		app.patch();
		app.delete();
		app.mapping();
		System.out.println("done");
	}

	private App() {
	}

	/**
	 * With a null traceId neither header is added, even if spanId is given.
	 */
	private static void request(String traceId, String spanId) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		if (traceId != null) {
			request.addHeader("traceId", traceId);
			request.addHeader("spanId", spanId);
		}
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
	}

	/**
	 * The calls run inner, then fail, which throws and is caught here, then inner again; these
	 * records carry the order and depth values that AgentIT checks after a return and after a
	 * throw.
	 */
	void outer() {
		inner();
		try {
			fail();
		} catch (IllegalStateException e) {
		}
		inner();
	}

	void fail() {
		throw new IllegalStateException();
	}

	void inner() {
	}

	@GetMapping("/get")
	public void get() throws InterruptedException {
		// The child thread runs inner so the test can compare parent and child thread ids; join
		// waits for it before the headers are printed.
		Thread child = new Thread(this::inner);
		child.start();
		child.join();
		HttpHeaders headers = new HttpEntity<>("body").getHeaders();
		System.out.println("headers " + headers.getFirst("traceId") + " " + headers.getFirst("spanId"));
	}

	@PostMapping("/post")
	public void post() {
		inner();
	}

	@PutMapping("/put")
	public void put() {
	}

	@PatchMapping("/patch")
	public void patch() {
	}

	@DeleteMapping("/delete")
	public void delete() {
	}

	/**
	 * Has no method attribute; the tests expect call form GET.
	 */
	@RequestMapping("/mapping")
	public void mapping() {
	}
}
