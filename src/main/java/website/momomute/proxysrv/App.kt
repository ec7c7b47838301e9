/*
 * Spring Boot application class that main passes to runApplication.
 */
package website.momomute.proxysrv

import org.springframework.boot.autoconfigure.SpringBootApplication

@SpringBootApplication
open class App {

}
