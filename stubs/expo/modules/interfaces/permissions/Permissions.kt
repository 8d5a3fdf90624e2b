// Stand-in for the Expo modules host's permissions interface.
package expo.modules.interfaces.permissions

/**
 * Unlike Expo, this stub has no UNDETERMINED status.
 */
enum class PermissionsStatus { GRANTED, DENIED }

class PermissionsResponse(val status: PermissionsStatus)

fun interface PermissionsResponseListener {
  fun onResult(result: Map<String, PermissionsResponse>)
}

interface Permissions {
  fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)
}
