/*
 * Mutable top-level settings: a starting port number, a local IPv4 address and a gateway address.
 */
package website.momomute.proxysrv

var BEGIN_PORT = 50000
var LOCAL_IP = "192.168.1.76"

var LOCAL_GATEWAY = "192.168.1.1"
