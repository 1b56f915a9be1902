/*
 * Holds one key press as its code, hex text, key name and mapped action.
 */
package online.brivetor.stb.input

data class RemoteDiagnosticEvent(
    val keyCode: Int,
    val hexCode: String,
    val keyName: String,
    val action: String,
)
