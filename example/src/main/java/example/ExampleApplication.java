package example;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * An application that the agent traces, standing in for a user's own service; it is not part of
 * the agent. POST /order starts a worker thread and calls GET /stock on this same service.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {
	@Value("${server.port:8080}")
	private int port;

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	@GetMapping("/stock")
	public String stock() {
		return "in stock";
	}

	@PostMapping("/order")
	public String order() throws InterruptedException {
		Thread worker = new Thread(this::audit);
		worker.start();
		worker.join();
		return new RestTemplate().exchange("http://localhost:" + port + "/stock", HttpMethod.GET,
				new HttpEntity<>(null), String.class).getBody();
	}

	private void audit() {
		System.out.println("order audited");
	}
}
