/*
 * Writes network, proxy and service configs for the attached modems from bundled templates, then
 * starts the systemd units and sets up routing for each modem. The modem list is read once, when
 * the object is built. Both methods reuse that list, so modems that appear later are missed until
 * a new instance is created. autoWriteCfgs returns the same instance, so addIpRoute2Rules can be
 * chained onto it.
 */
package website.momomute.proxysrv

import java.io.File
import java.io.FileOutputStream

class AutoConfig {

    val ipList = getAllIpModems()

    /**
     * Запись и корректировка конфигов (systemd network & systemd service & 3proxy)
     */
    fun autoWriteCfgs(): AutoConfig {
        // This directory is created first because _writeText cannot create missing parent
        // directories.
        File("/etc/proxy_service/configs/").mkdirs()
        val modemN = javaClass.getResource("/modemN.network").readBytes().toString(Charsets.UTF_8)
        // Five network files are always written, however many modems are detected, and each gets
        // its own number in place of {i}.
        repeat(5) { i ->
            _writeText(File("/etc/systemd/network/modem${i+1}.network"), modemN.replace("{i}", (i + 1).toString()))
        }
        _writeText(File("/etc/systemd/network/wireless.network"), javaClass.getResource("/wireless.network").readBytes().toString(Charsets.UTF_8))
        _writeText(File("/etc/systemd/network/ethernet.network"), javaClass.getResource("/ethernet.network").readBytes().toString(Charsets.UTF_8))
        _writeText(File("/etc/iproute2/rt_tables"), javaClass.getResource("/rt_tables").readBytes().toString(Charsets.UTF_8))

        // Include numbering starts at 1 to match the modem1..modemN files written below.
        var key_index = 1;
        _writeText(File("/etc/proxy_service/configs/3proxy.cfg"), javaClass.getResource("/3proxy.cfg").readBytes()
            .toString(Charsets.UTF_8).replace("{LOCAL_IP}", LOCAL_IP).let {
                var config = it
                // Подключить конфиг каждого модема
                ipList.forEach {
                    val proxyCFG = "include /etc/proxy_service/configs/modem${key_index}.cfg\r\n"
                    key_index++;
                    config += proxyCFG
                }
                config
            }
        )

        val cfg = javaClass.getResource("/modemN.cfg").readBytes().toString(Charsets.UTF_8)

        (1..ipList.size).forEach {
            val file = File("/etc/proxy_service/configs/modem${it}.cfg")
            _writeText(file, cfg.replace("{http port}", (BEGIN_PORT + it).toString())
                .replace("{socks port}", (BEGIN_PORT + 5000 + it).toString())
                .replace("{modem ip}", ipList[it - 1].second + "00"))
        }

        _writeText(File("/etc/systemd/system/3proxy.service"), javaClass.getResource("/3proxy.service")
            .readBytes().toString(Charsets.UTF_8))
        _writeText(File("/etc/systemd/system/proxy_service.service"), javaClass.getResource("/proxy_service.service")
            .readBytes().toString(Charsets.UTF_8))
        _writeText(File("/etc/systemd/system/lan-routes.service"), javaClass.getResource("/lan-routes.service")
            .readBytes().toString(Charsets.UTF_8).replace("{LOCAL_GATEWAY}", LOCAL_GATEWAY).replace("{LOCAL_IP}", LOCAL_IP))

        // Each start() launches its command and returns at once, so these systemctl calls are not
        // awaited and their exit codes go unchecked.
        ProcessBuilder("systemctl daemon-reload".split(" ")).start()
        ProcessBuilder("systemctl enable systemd-networkd".split(" ")).start()
        ProcessBuilder("systemctl enable proxy_service".split(" ")).start()
        ProcessBuilder("systemctl enable 3proxy".split(" ")).start()
        ProcessBuilder("systemctl enable lan-routes".split(" ")).start()

        ProcessBuilder("systemctl start systemd-networkd".split(" ")).start()
        ProcessBuilder("systemctl start proxy_service".split(" ")).start()
        ProcessBuilder("systemctl start lan-routes".split(" ")).start()
        ProcessBuilder("systemctl start 3proxy".split(" ")).start()

        return this
    }

    /**
     * Задать правила ip route 2 для указаных IP
     */
    fun addIpRoute2Rules() {
        ipList.forEach {
            // The old rule is removed and the table flushed first, so reruns do not add
            // duplicates. These two commands are not awaited, and the one-second pause comes
            // before the adds.
            ProcessBuilder("/sbin/ip rule del from ${it.second}00/32 table Modem${it.first}".split(" ")).start()
            ProcessBuilder("/sbin/ip route flush table Modem${it.first}".split(" ")).start()
            Thread.sleep(1000)
            val process = ProcessBuilder("/sbin/ip rule add from ${it.second}00/32 table Modem${it.first}".split(" ")).start()
            // Reading stdout to the end blocks until the command closes its output.
            process.inputStream.reader(Charsets.UTF_8).readText()
            val process2 = ProcessBuilder("/sbin/ip route add default via ${it.second} dev eth${it.first} table Modem${it.first}".split(" ")).start()
            process2.inputStream.reader(Charsets.UTF_8).readText()
        }
    }

    /**
     * createNewFile does nothing if the file exists; the non-append stream then truncates it, so
     * the old content is replaced.
     */
    fun _writeText(file: File, string: String) {
        file.createNewFile()
        FileOutputStream(file, false).use {
            it.write(string.toByteArray(Charsets.UTF_8))
        }
    }
}
