package security.apps;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/** A Spring Boot application with one endpoint, GET /orders/{id}, on the port given as argument. Prints "started" when it serves. */
@SpringBootApplication
@RestController
public class SpringApp {
    @GetMapping("/orders/{id}")
    public String order(@PathVariable String id) {
        return "order " + id;
    }

    public static void main(String[] args) {
        SpringApplication.run(SpringApp.class, "--server.port=" + args[0]);
        System.out.println("started");
        System.out.flush();
    }
}
