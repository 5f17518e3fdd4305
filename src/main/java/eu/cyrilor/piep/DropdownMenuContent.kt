/*
 * Builds the item list for a dropdown menu as a composable lambda, with one item per time option.
 * Clicking an item first stores that option in the shared selected state, then closes the menu
 * through the shared expanded state; the caller owns both states.
 */
package eu.cyrilor.piep

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Dropdown menu content: one item per time option; picking one selects it and closes the menu.
 */
internal fun DropdownMenuContent(
    timeOptions: List<TimeOption>,
    selected: MutableState<TimeOption>,
    expanded: MutableState<Boolean>
): @Composable ColumnScope.() -> Unit = {
    timeOptions.forEach { option: TimeOption ->
        DropdownMenuItem(
            text = { Text(option.label) },
            onClick = {
                setSelected(selected, option)
                setExpanded(expanded, false)
            }
        )
    }
}

/**
 * Writing a MutableState recomposes its readers, so passing false hides the menu.
 */
private fun setExpanded(expanded: MutableState<Boolean>, b: Boolean) {
    expanded.value = b
}

private fun setSelected(
    selected: MutableState<TimeOption>,
    option: TimeOption
) {
    // The previous selection is overwritten, including when the same option is picked again.
    selected.value = option
}
