/*
 * Callback that hands the captured category's id to onSelectCategory when invoked.
 */
package online.brivetor.stb.ui

import online.brivetor.stb.core.CategoryEntry

internal class CategorySelectAction(
    private val onSelectCategory: (String) -> Unit,
    private val cat: CategoryEntry
): () -> Unit {

    override fun invoke() {
        onSelectCategory(cat.id)
    }
}
