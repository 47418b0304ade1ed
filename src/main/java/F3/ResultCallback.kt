/*
 * Lets a job report either a result or a coded failure back.
 */
package F3

// Receives what a job returns: its result, or an error code with a message.
interface ResultCallback {
    fun success(result: String?)

    fun error(code: String, message: String, details: Any?)
}
