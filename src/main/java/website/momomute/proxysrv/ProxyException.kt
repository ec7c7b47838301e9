/*
 * Exception that carries a message and, optionally, the exception that caused it.
 */
package website.momomute.proxysrv

class ProxyException : Exception {

    constructor(msg: String) : super(msg)

    constructor(msg: String, ex: Exception) : super(msg, ex)
}
