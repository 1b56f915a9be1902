/*
 * Enumerates three root views: home, player and settings.
 */
package online.brivetor.stb.ui

enum class RootView { HOME, PLAYER, SETTINGS }
