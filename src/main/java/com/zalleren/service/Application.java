/*
 * Starts the Spring Boot service with auto-configuration, component scanning and scheduled tasks
 * turned on, passing arguments through to Spring.
 */
package com.zalleren.service;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }
}
