/*
 * Recognizes profile paths and opens URIs in whatever activity handles a view intent, doing
 * nothing when there is no context.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

internal object UriHelper {
  /**
   * After the /p/ prefix, a path matches when it holds word characters, an optional slash and
   * digits, and an optional trailing slash. "/p/name/42/" matches, while "/p/name/42/x" and "/p/"
   * do not.
   */
  fun isProfilePath(path: String): Boolean {
    if (!path.startsWith("/p/")) {
      return false
    }

    val nicknameOrId = path.substring("/p/".length)

    // a name made of word characters, optionally followed by a numeric part
    val regularExpression = "^(\\w+)/?(\\d+)?/?$"

    return Regex(regularExpression).matches(nicknameOrId)
  }

  fun openUri(uri: Uri, context: Context?) {
    context?.startActivity(Intent(Intent.ACTION_VIEW, uri))
  }

  fun openUrl(urlString: String, context: Context?) {
    openUri(Uri.parse(urlString), context)
  }
}
