package expo.modules.textselection

private const val TEXT_PREFIX = "text-selection:text:"
private const val MARKER_ID = "text-selection:marker"
private const val SKIP_ID = "text-selection:skip"
/**
 * U+FFFC is Unicode's object replacement character, which stands for one non-text item.
 */
private const val ATOMIC_CHAR = '\uFFFC'
