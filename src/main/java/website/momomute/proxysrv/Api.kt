/*
 * Serves GET endpoints under /api that wrap helper results or fixed replies in a Mono. The status
 * and reconnect endpoints turn the boolean from modemStatus or restartModem into ON/OFF or
 * OK/Error. The socks, http and reboot endpoints answer OK whatever their call did. The two list
 * endpoints read LOCAL_IP and BEGIN_PORT, so main must set them before the server starts.
 */
package website.momomute.proxysrv

import kotlin.concurrent.thread
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import reactor.core.publisher.Mono

@RestController
@RequestMapping("/api")
class Api {
    /**
     * This instance is separate from the ones main creates, and reboot uses it to reapply the
     * rules on request.
     */
    val autoConfig = AutoConfig()

    @GetMapping("getErr")
    fun getErr(): Mono<Any> {
        return Mono.just(website.momomute.proxysrv.getErr())
    }

    @GetMapping("reboot")
    fun reboot(): Mono<Any> {
        autoConfig.addIpRoute2Rules()
        return Mono.just(ResponseStatus("OK"))
    }

    @GetMapping("rebootpi")
    fun rebootPi(): Mono<Any> {
        // The reboot runs on its own thread after a short pause, so OK is returned before it
        // starts; the reply does not confirm that it worked.
        thread {
            Thread.sleep(50)
            ProcessBuilder("reboot").start()
        }
        return Mono.just(ResponseStatus("OK"))
    }

    @GetMapping("httpList")
    fun httpList(): Mono<Any> {
        // Lists five ports, BEGIN_PORT+1 through BEGIN_PORT+5; if BEGIN_PORT were 3005, this gives
        // ports 3006 to 3010.
        val list = (BEGIN_PORT + 1..BEGIN_PORT + 5).map { "$LOCAL_IP:$it" }
        return Mono.just(list)
    }

    @GetMapping("socksList")
    fun socksList(): Mono<Any> {
        // Uses the same five ports raised by 5000, so 3006 becomes 8006.
        val list = (BEGIN_PORT + 1..BEGIN_PORT + 5).map { "$LOCAL_IP:${it + 5000}" }
        return Mono.just(list)
    }

    @GetMapping("/status/{number}", "/s/{number}")
    fun getStatus(@PathVariable number: Int): Mono<Any> {
        return if (modemStatus(number)) {
            Mono.just(ResponseStatus("ON"))
        } else {
            Mono.just(ResponseStatus("OFF"))
        }
    }

    @GetMapping("/reconnect/{number}", "/r/{number}")
    fun reconnect(@PathVariable number: Int): Mono<Any> {
        return if (restartModem(number)) {
            Mono.just(ResponseStatus("OK"))
        } else {
            Mono.just(ResponseStatus("Error"))
        }
    }

    @GetMapping("/socks/{number}")
    fun socks(@PathVariable number: Int): Mono<Any> {
        turnSocks(number)
        return Mono.just(ResponseStatus("OK"))
    }

    @GetMapping("/http/{number}")
    fun http(@PathVariable number: Int): Mono<Any> {
        turnHttp(number)
        return Mono.just(ResponseStatus("OK"))
    }




}
