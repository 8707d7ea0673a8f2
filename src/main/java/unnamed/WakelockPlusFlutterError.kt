/*
 * Throwable carrying an error code, optional message and details.
 */
package unnamed

class WakelockPlusFlutterError(
  val code: String,
  override val message: String? = null,
  val details: Any? = null
) : Throwable()
