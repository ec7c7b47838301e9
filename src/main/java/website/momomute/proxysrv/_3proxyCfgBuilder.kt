package website.momomute.proxysrv

import java.io.File
import kotlin.concurrent.thread

fun turnHttp(id: Int) {
    // Toggles line index 1 of the modem config.
    turnSocksOrHttp(id, 1)
}

fun turnSocks(id: Int) {
    turnSocksOrHttp(id, 2)
}

// Toggles the config line at index `type` by adding or removing the "#" comment marker.
private fun turnSocksOrHttp(id: Int, type: Int) {
    val path = "/etc/proxy_service/configs/modem$id.cfg"
    var cfg = File(path).readText()

    cfg = cfg.lines().toMutableList().also {
        // Uncommenting strips every "#" in the line; fewer than type+1 lines throws.
        if (it[type].contains("#")) it[type] = it[type].replace("#", "")
        else it[type] = "#" + it[type]
    }.reduce { acc, s -> "$acc\n$s" }

    // Written before signalling, so 3proxy rereads the new text.
    File(path).writeText(cfg)
    proxyServiceReloadCfg()
}

// Sends SIGUSR1 to the 3proxy process so it rereads its configuration.
private fun proxyServiceReloadCfg() =
        thread {
            ProcessBuilder("kill", "-SIGUSR1", File("/etc/proxy_service/configs/3proxy.pid").readText())
                    .start()
        }
