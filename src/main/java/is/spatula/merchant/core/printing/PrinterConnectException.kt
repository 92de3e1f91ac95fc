package `is`.spatula.merchant.core.printing

import java.io.IOException

/**
 * An [IOException] wrapping a printer connection failure; keeps the message of
 * the underlying [cause].
 */
class PrinterConnectException(cause: IOException) : IOException(cause.message, cause)
