package agency.falah.imhungry

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer-input helper that detects a "tap" gesture — one press and
 * release without significant movement — and clears the focused field.
 *
 * Events are observed on the Initial pass and never consumed, so other
 * gesture handlers still receive them. Moving more than `touchSlop`
 * between down and up ends the gesture without clearing focus.
 */
internal class TapToClearFocus(
    private val focusManager: FocusManager,
) {
    suspend fun handle(scope: PointerInputScope) = with(scope) {
        val touchSlop = viewConfiguration.touchSlop
        awaitEachGesture {
            // Consumed downs still count, so a press landing on a child that consumes it can still
            // clear focus.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            do {
                val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                // Only the pointer that started the gesture is tracked. Other fingers are ignored.
                val change = event.changes.firstOrNull { it.id == down.id }
                when {
                    // The tracked pointer left the event stream, so the gesture ends without
                    // clearing focus.
                    change == null -> break
                    !change.pressed -> {
                        focusManager.clearFocus()
                        break
                    }
                    (change.position - down.position).getDistance() > touchSlop -> break
                }
            } while (true)
        }
    }
}
