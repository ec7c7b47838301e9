/*
 * At startup, main finds this host's IP, works out its port block and writes configs. It then
 * starts a background loop that reapplies the routing rules every 30 seconds while Spring Boot
 * serves the API.
 */
package website.momomute.proxysrv

import kotlin.concurrent.thread
import org.springframework.boot.runApplication

fun main(args: Array<String>) {
    LOCAL_IP = getLocalIp()
    // shift the port block by 5 for every last-octet step from 100 up to and including this host's
    for (i in 100..LOCAL_IP.split('.')[3].toInt()) {
        // For a last octet of 102, the loop runs for 100, 101 and 102 and adds 15. For an octet
        // below 100 it runs zero times.
        BEGIN_PORT += 5
    }
    val autoCfg = AutoConfig()
    autoCfg.autoWriteCfgs()
    println("-----------AUTO  CONFIG-----------")

    // The process is started without waiting for it and its output is not read.
    ProcessBuilder("systemctl restart lan-routes".split(' ')).start()

    thread {
        try {
            val acfg = AutoConfig()
            // Any exception ends this loop for good, and the rules are then no longer reapplied.
            while (true) {
                acfg.addIpRoute2Rules()

                Thread.sleep(30 * 1000)
            }

        } catch (e: Exception) {
            println(e)
        } finally {
            println("reboot 502 dead")
        }
    }
    runApplication<App>(*args)
}

private fun getLocalIp(): String {
    val process = ProcessBuilder("ip a show eth0".split(' ')).start()
    val ipa = process.inputStream.bufferedReader().readText()

    // Captures the text between "inet " and the prefix slash, so inet6 lines do not match.
    val result = """inet (\S+)\/""".toRegex().find(ipa)

    result?.groups?.get(1)?.value?.let { return it }

    // The wlan0 check runs only if eth0 has no IPv4 inet line. If neither has one, startup fails.
    val process1 = ProcessBuilder("ip a show wlan0".split(' ')).start()
    val ipa1 = process1.inputStream.bufferedReader().readText()
    val result1 = """inet (\S+)\/""".toRegex().find(ipa1)

    result1?.groups?.get(1)?.value?.let { return it }

    throw ProxyException("local ip not found")

}
