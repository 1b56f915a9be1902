/*
 * Extracts the final path segment of a URL, ignoring any query and fragment.
 */
package online.brivetor.stb.core

internal object UriPathHelper {
    fun extractFileName(url: String): String {
        return url.substringBefore('?')
            .substringBefore('#')
            .trimEnd(*charArrayOf())
            .substringAfterLast('/', "")
    }
}
