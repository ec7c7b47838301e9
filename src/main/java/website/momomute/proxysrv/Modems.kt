/*
 * Finds modems on ethN interfaces and talks to their web API at the gateway address.
 * getAllIpModems turns the local address list into (number, gateway) pairs, and every other helper
 * rebuilds that list on each call. To restart a modem, the code first fetches a session ID and
 * token, then sends both with the control request.
 */
package website.momomute.proxysrv

import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost

fun getErr() = ProcessBuilder("dmesg", "--level=err").start().inputStream.reader(Charsets.UTF_8).readText()

fun modemStatus(number: Int): Boolean {
    // Looks up by list position, so number 1 is the lowest-numbered detected interface, not
    // necessarily eth1.
    val modemIP = getAllIpModems().getOrNull(number - 1) ?: return false

    val token = "http://${modemIP.second}/api/webserver/SesTokInfo".httpGet().response().second.responseMessage

    return token.contains("OK")
}


fun restartModem(number: Int): Boolean {
    // Unlike modemStatus, this matches the interface number itself.
    val modemIP = getAllIpModems().singleOrNull { it.first == number } ?: return false

    val request = "http://${modemIP.second}/api/webserver/SesTokInfo".httpGet().response().second.toString()

    // Both values are cut from the raw response text; if either is missing, no restart is sent.
    val SID = Regex("""SessionID=(\S+)<""").find(request)?.groups?.get(1)?.value ?: return false
    val TID = Regex("""<TokInfo>(\S+)<""").find(request)?.groups?.get(1)?.value ?: return false

    val data = """<?xml version="1.0" encoding="UTF-8"?><request><Control>1</Control></request>"""
    val headers = mapOf(
        "Content-Type" to " text/xml",
        "__RequestVerificationToken" to " $TID",
        "Cookie" to " SessionID=$SID"
    )

    val response =
        "http://${modemIP.second}/api/device/control"
            .httpPost()
            .header(headers)
            .body(data)
            .responseString().second.toString()

    println(response)

    return response.contains("<response>OK</response>")
}


fun allGatewayFix() {
    // Needs at least five detected modems; with fewer, the index lookup throws.
    val ipList = getAllIpModems()
    (1..5).forEach {
        val cmd = "/sbin/ip route add default via ${ipList[it - 1].second} table Modem$it"
        println(cmd)

        ProcessBuilder(cmd.split(" ")).start()
    }
}

fun getAllIpModems(): List<Pair<Int, String>> {
    return ProcessBuilder("/bin/bash", "-c", """ip addr | awk '/^[0-9]+/ { currentinterface=${'$'}2 } ${'$'}1 == "inet" { split( ${'$'}2, foo, "/" ); print currentinterface ,foo[1] }'
""")
        .start().inputStream.reader(Charsets.UTF_8).readLines().let { rawIpList ->
            val destinationList = mutableListOf<Pair<Int, String>>()
            rawIpList.forEach {
                println(it)
                if (it.contains("eth") && !it.contains("eth0")) with(it.split(": ")) {
                    destinationList.add(get(0).replace("eth", "").toInt() to get(1).replace(
                        Regex("""\.\d+$"""), ".1"
                    ))
                }
            }
            return@let destinationList.sortedBy { it.first }
        }
}
