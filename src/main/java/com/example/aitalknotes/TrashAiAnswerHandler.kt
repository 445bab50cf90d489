/*
 * Callback that asks the view model to trash the answer with the given id.
 */
package com.example.aitalknotes

internal class TrashAiAnswerHandler(
    private val vm: AppViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) {
        vm.trashAiAnswer(id)
    }
}
