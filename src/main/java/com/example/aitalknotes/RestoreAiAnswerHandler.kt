/*
 * Callback that asks the view model to restore the answer with the given id.
 */
package com.example.aitalknotes

internal class RestoreAiAnswerHandler(
    private val vm: AppViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) {
        vm.restoreAiAnswer(id)
    }
}
