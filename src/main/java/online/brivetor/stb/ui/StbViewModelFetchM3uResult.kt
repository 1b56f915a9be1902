/*
 * Passes url, okHttpClient and cachedM3uFile to M3uParser.fetchAndCache.
 */
package online.brivetor.stb.ui

import online.brivetor.stb.core.M3uParser

internal fun StbViewModel.fetchM3uResult(url: String) = M3uParser.fetchAndCache(okHttpClient, url, configManager.cachedM3uFile)
