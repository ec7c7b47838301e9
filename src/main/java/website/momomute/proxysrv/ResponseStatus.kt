/*
 * Data holder that wraps a single status value of any type.
 */
package website.momomute.proxysrv

data class ResponseStatus(val status : Any)
