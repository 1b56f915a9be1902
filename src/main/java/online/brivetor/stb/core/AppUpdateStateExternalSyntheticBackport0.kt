/*
 * Declares an empty class with no members, state or behavior.
 */
package online.brivetor.stb.core

class AppUpdateStateExternalSyntheticBackport0
