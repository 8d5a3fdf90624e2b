package expo.modules.textselection

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Region
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.Layout
import android.text.Spanned
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.fabric.FabricUIManager
import com.facebook.react.uimanager.UIManagerModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.text.BreakIterator
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

private const val TEXT_PREFIX = "text-selection:text:"
private const val MARKER_ID = "text-selection:marker"
private const val SKIP_ID = "text-selection:skip"
/**
 * U+FFFC is Unicode's object replacement character, which stands for one non-text item.
 */
private const val ATOMIC_CHAR = '\uFFFC'

/**
 * Wraps a screen region and makes its text selectable. On long press it walks
 * the mounted native view tree, builds a flat document of every `TextView`
 * (plus atoms marked with a `text-selection:text:` native id) in tree order,
 * and lets the user extend the selection by dragging handles or with Select
 * all. Copy places the selected text on the clipboard; atoms copy as their
 * label.
 *
 * Inline atoms inside a `Text` are found through React Native's placeholder
 * span, which is looked up by reflection.
 */
internal class TextSelectionView(
  context: Context,
  appContext: AppContext,
) : ExpoView(context, appContext) {
  // Turning the region off drops any existing selection.
  var regionEnabled: Boolean = true
    set(value) {
      field = value
      if (!value) clearSelection()
    }

  var copyLabel: String = "Copy"
    set(value) {
      // An unchanged label keeps the current popup on screen.
      if (field == value) return
      field = value
      dismissMenu()
      menu = null // rebuild lazily with the new label
    }

  var selectAllLabel: String = "Select all"
    set(value) {
      if (field == value) return
      field = value
      dismissMenu()
      menu = null // rebuild lazily with the new label
    }

  // ---- Gesture configuration -------------------------------------------

  private val handler = Handler(Looper.getMainLooper())
  private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
  private val longPressTimeout: Long = ViewConfiguration.getLongPressTimeout().toLong()

  // ---- Selection state -------------------------------------------------

  private var document: Document? = null // lazily built, reset on layout
  /**
   * Both are -1 together, or both lie in 0..doc.length with selectionStart < selectionEnd.
   */
  private var selectionStart = -1 // doc indices; -1 = no selection
  private var selectionEnd = -1

  // ---- Visuals ---------------------------------------------------------

  private val handleRadius = dp(9f)
  private val handleGap = dp(6f) // gap between the caret's edge and the handle
  private val menuGap = dp(8f) // gap between the selection bounds and the menu
  private val accentColor: Int
  private val highlightPaint: Paint
  private val handlePaint: Paint

  // Touch coordinate of the most recent ACTION_DOWN, for the longPressRunnable.
  private var downX = 0f
  private var downY = 0f
  private val longPressRunnable: Runnable

  // Once a long press commits, the children (links) have already received the
  // DOWN and may show a pressed state. This holds a copy of the original DOWN
  // so a CANCEL can be synthesized from it and dispatched from the root of the
  // view hierarchy. Null when idle.
  private var downEvent: MotionEvent? = null

  // Set while that synthesized CANCEL is being dispatched, so it passes
  // through this view without being handled here.
  private var cancelingChildren = false

  // The handle being dragged, if any. The dragged side follows the finger while
  // the other side stays pinned.
  private var draggingHandle: Handle? = null

  // Set when a long press committed, so the following MOVE/UP/CANCEL events of
  // the same gesture are handled in `onTouchEvent`.
  private var longPressFired = false

  // Doc-index anchor for a bare long-press drag extend: the end of the word the
  // press landed on (or its start if the tap fell before the word's midpoint).
  // The other side of the selection tracks the finger.
  private var dragAnchor = 0

  private enum class Handle { START, END }

  // ---- Action menu (Copy / Select all floating popup) ------------------

  private var menu: PopupWindow? = null

  // ---- Outside-touch watcher -------------------------------------------
  // Wraps the activity window's `Window.Callback` so every
  // `dispatchTouchEvent` is seen and the selection can be cleared when a touch
  // lands outside this view.
  private var originalCallback: Window.Callback? = null
  private var callbackProxy: Window.Callback? = null

  // ---- Placeholder span identity ---------------------------------------

  // React Native's placeholder span for inline views, reached by reflection.
  // If the class is missing, inline atoms simply stop appearing inside Text;
  // the text around them still selects.
  private val placeholderClass: Class<*>? =
    runCatching {
      Class.forName("com.facebook.react.views.text.internal.span.TextInlineViewPlaceholderSpan")
    }.getOrNull()

  init {
    isClickable = false
    isFocusable = false

    // Pull the accent colour from the host app's theme so the selection tint
    // and handles match it. Falls back to a fixed blue if the theme has no
    // `colorAccent`.
    val typedValue = TypedValue()
    accentColor =
      if (context.theme.resolveAttribute(android.R.attr.colorAccent, typedValue, true)) {
        typedValue.data
      } else {
        Color.rgb(0x33, 0xb5, 0xe5)
      }
    highlightPaint =
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Alpha 0x40 is about 25% opacity over the text.
        color = Color.argb(0x40, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor))
        style = Paint.Style.FILL
      }
    handlePaint =
      Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentColor
        style = Paint.Style.FILL
      }

    longPressRunnable =
      Runnable {
        if (!regionEnabled) return@Runnable
        if (!hitsText(downX, downY)) return@Runnable
        // -1 means no visible segment, so nothing is selected.
        val pos = positionAt(downX, downY)
        if (pos < 0) return@Runnable
        // From here on, this view owns the gesture; the interceptor will route
        // subsequent MOVE/UP to `onTouchEvent`.
        longPressFired = true
        // Don't let an ancestor steal the rest of the gesture once we've
        // committed to selecting text.
        parent?.requestDisallowInterceptTouchEvent(true)
        // Children already received DOWN and may show a pressed state. Cancel
        // them so they release. See `cancelReactTouches`.
        cancelReactTouches()
        val (start, end) = wordRange(pos)
        // Bare long-press selects the tapped word. The word end nearer to the
        // press becomes the anchor; a subsequent move extends from it toward
        // the finger.
        dragAnchor = if (pos - start <= end - pos) start else end
        setSelection(start, end)
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        presentMenu()
      }
  }

  // A layout pass means the text (or its on-screen position) may have changed —
  // drop the cached document so the next gesture rebuilds it.
  override fun onLayout(
    changed: Boolean,
    l: Int,
    t: Int,
    r: Int,
    b: Int,
  ) {
    document = null
  }

  // When the view leaves the window while a selection is live, drop the
  // pending long-press runnable, the selection, the menu popup and the
  // activity-window watcher so none outlive the host.
  override fun onDetachedFromWindow() {
    // Only longPressRunnable is ever posted on this handler.
    handler.removeCallbacksAndMessages(null)
    clearSelection()
    super.onDetachedFromWindow()
  }

  // ---- Gesture plumbing -----------------------------------------------
  //
  // Selection gestures are recognized while intercepting. DOWN is left to the
  // children so their own press handling keeps working; the stream is only
  // taken once a long press commits or a handle is grabbed.
  override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
    if (cancelingChildren) return false
    if (!regionEnabled) return false
    when (ev.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        // Drop the cached document and any held DOWN from the previous
        // gesture before stashing this one.
        document = null
        downX = ev.x
        downY = ev.y
        longPressFired = false
        draggingHandle = null
        downEvent?.recycle()
        // A copy is kept because the framework may recycle ev after dispatch. It is recycled on
        // the next DOWN, UP or CANCEL.
        downEvent = MotionEvent.obtain(ev)
        val handle = handleAt(ev.x, ev.y)
        if (handle != null) {
          // A handle grab takes the gesture right away.
          draggingHandle = handle
          dragAnchor = if (handle == Handle.START) selectionEnd else selectionStart
          parent?.requestDisallowInterceptTouchEvent(true)
          return true
        }
        // A DOWN outside the current selection dismisses it; the children
        // still receive the DOWN either way, and a long press may start a new
        // selection.
        if (selectionStart >= 0 && !selectionContains(ev.x, ev.y)) {
          clearSelection()
        }
        handler.postDelayed(longPressRunnable, longPressTimeout)
      }
      MotionEvent.ACTION_MOVE -> {
        // After the long-press fires or a handle is grabbed, route MOVEs into
        // `onTouchEvent`. Before that, moving past the slop cancels the
        // pending long press.
        if (longPressFired || draggingHandle != null) return true
        if (abs(ev.x - downX) > touchSlop || abs(ev.y - downY) > touchSlop) {
          handler.removeCallbacks(longPressRunnable)
        }
      }
      MotionEvent.ACTION_UP,
      MotionEvent.ACTION_CANCEL,
      -> {
        handler.removeCallbacks(longPressRunnable)
        downEvent?.recycle()
        downEvent = null
        // If a long-press fired or a handle is live we own the stream —
        // return true so the UP/CANCEL is routed to `onTouchEvent`.
        return longPressFired || draggingHandle != null
      }
      MotionEvent.ACTION_POINTER_DOWN -> {
        // Second finger arrived — cancel the long-press timer. Long press is a
        // single-finger gesture.
        handler.removeCallbacks(longPressRunnable)
      }
    }
    return false
  }

  override fun onTouchEvent(ev: MotionEvent): Boolean {
    if (cancelingChildren) return false
    when (ev.actionMasked) {
      // A DOWN arrives here only when intercepted (a handle grab) or when no child took it.
      // Returning true keeps the rest of the gesture here.
      MotionEvent.ACTION_DOWN -> return draggingHandle != null || longPressFired
      MotionEvent.ACTION_MOVE ->
        when {
          draggingHandle != null -> {
            dragHandleTo(ev.x, ev.y)
            return true
          }
          longPressFired -> {
            extendSelectionTo(ev.x, ev.y)
            return true
          }
        }
      MotionEvent.ACTION_UP -> {
        if (draggingHandle == null && !longPressFired) return false
        draggingHandle = null
        longPressFired = false
        presentMenu()
        return true
      }
      MotionEvent.ACTION_CANCEL -> {
        draggingHandle = null
        longPressFired = false
        return true
      }
    }
    return false
  }

  // Drag the handle currently bound to `draggingHandle`. Moves the dragged
  // side to the touch position, keeping the other side pinned. The moved
  // handle is clamped to the opposite end, so dragging it past the other one
  // stops there.
  private fun dragHandleTo(
    x: Float,
    y: Float,
  ) {
    val pos = positionAt(x, y)
    if (pos < 0) return
    when (draggingHandle) {
      // The moved end is clamped to the pinned end, so the order is never swapped.
      Handle.START -> setSelection(minOf(pos, selectionEnd), selectionEnd)
      Handle.END -> setSelection(selectionStart, maxOf(pos, selectionStart))
      null -> return
    }
    // The selection is changing; the old menu position is stale.
    dismissMenu()
  }

  // Move the selection's free end to `(x, y)` after a committed bare long-press.
  // `dragAnchor` keeps one end fixed; the other end follows the finger on
  // either side of it.
  private fun extendSelectionTo(
    x: Float,
    y: Float,
  ) {
    val pos = positionAt(x, y)
    if (pos < 0) return
    // With anchor 12 the finger at 3 gives 3..12 and at 20 gives 12..20, so the anchor is always
    // one end.
    if (pos < dragAnchor) setSelection(pos, dragAnchor) else setSelection(dragAnchor, pos)
    // The selection changed; dismiss the menu until the gesture ends.
    dismissMenu()
  }

  // Children already received our DOWN and may hold a pressed state that only
  // a CANCEL clears — `requestDisallowInterceptTouchEvent` only stops future
  // interception. So synthesize a CANCEL from the original DOWN (held in this
  // view's coordinates) and dispatch it through this view, which stays the
  // target of the rest of the gesture; `cancelingChildren` keeps this view
  // from handling it on the way down.
  private fun cancelReactTouches() {
    val d = downEvent ?: return
    val cancel = MotionEvent.obtain(d)
    // The copy keeps the original DOWN's coordinates and downTime; only the action changes.
    cancel.action = MotionEvent.ACTION_CANCEL
    // The flag is reset in finally, so an exception in dispatch cannot leave this view ignoring
    // every later touch.
    cancelingChildren = true
    try {
      dispatchTouchEvent(cancel)
    } finally {
      cancel.recycle()
      cancelingChildren = false
    }
  }

  // ---- Document build --------------------------------------------------

  private fun currentDocument(): Document {
    // The cache lives until the next layout pass or DOWN clears it.
    document?.let { return it }
    val doc = buildDocument()
    document = doc
    // The text may have changed since the selection was made: keep the
    // selection inside the new document, or drop it if nothing is left.
    if (selectionStart >= 0) {
      // Example: with selection 10..20 and a new document 8 long, both ends become 8 and the
      // selection is dropped.
      selectionStart = selectionStart.coerceIn(0, doc.length)
      selectionEnd = selectionEnd.coerceIn(0, doc.length)
      if (selectionEnd <= selectionStart) {
        selectionStart = -1
        selectionEnd = -1
        dismissMenu()
        removeOutsideWatcher()
      }
    }
    return doc
  }

  // Phase A of the document build: collect every atom view's label (from its
  // `text-selection:text:` native id) keyed by the view itself, so placeholder
  // tags can be matched back to atoms by view identity.
  private fun collectAtoms(
    view: View,
    atoms: MutableMap<View, String>,
  ) {
    // This visibility, alpha and skip filter must match resolvePlaceholdersVisit and
    // buildDocumentVisit. Otherwise an atom could be consumed by a placeholder yet never emitted,
    // or the reverse.
    if (view.visibility != View.VISIBLE || view.alpha < 0.01f) return
    val nativeId = nativeId(view)
    if (nativeId == SKIP_MARKER) return
    if (view is TextView) {
      // Text views are handled by `buildDocumentVisit`, not here.
      return
    }
    if (nativeId != null && nativeId.startsWith(TEXT_ATOM_PREFIX)) {
      atoms[view] = nativeId.substring(TEXT_ATOM_PREFIX.length)
    }
    if (view is ViewGroup) {
      for (i in 0 until view.childCount) collectAtoms(view.getChildAt(i), atoms)
    }
  }

  // Phase B: for each `TextView` whose text contains placeholder spans, match
  // each span's React tag against the collected atoms by view identity. The
  // result maps each `Text`'s placeholder index to the matched atom's label;
  // atoms matched this way are marked consumed.
  private fun resolvePlaceholders(atoms: Map<View, String>): ResolvedPlaceholders {
    val byText = mutableMapOf<View, MutableMap<Int, String>>()
    val consumed = mutableSetOf<View>()
    resolvePlaceholdersVisit(this, atoms, consumed, byText)
    return ResolvedPlaceholders(byText, consumed)
  }

  private fun resolvePlaceholdersVisit(
    view: View,
    atoms: Map<View, String>,
    consumed: MutableSet<View>,
    byText: MutableMap<View, MutableMap<Int, String>>,
  ) {
    if (view.visibility != View.VISIBLE || view.alpha < 0.01f) return
    if (nativeId(view) == SKIP_MARKER) return
    if (view is TextView) {
      val text = view.text ?: return
      for ((index, tag) in placeholderSpans(text)) {
        val resolved = viewForTag(tag) ?: continue
        // The resolved view may be the atom itself, one of its descendants or
        // one of its ancestors.
        val atom =
          atoms.keys.firstOrNull { atomView ->
            atomView === resolved || contains(atomView, resolved) || contains(resolved, atomView)
          } ?: continue
        // Each atom is claimed at most once. A second placeholder resolving to the same atom gets
        // no label and copies as nothing.
        if (atom in consumed) continue
        byText.getOrPut(view) { mutableMapOf() }[index] = atoms.getValue(atom)
        consumed.add(atom)
      }
    } else if (view is ViewGroup) {
      for (i in 0 until view.childCount) resolvePlaceholdersVisit(view.getChildAt(i), atoms, consumed, byText)
    }
  }

  // (charIndex, reactTag) pairs for every placeholder span in `text`. Empty if
  // the placeholder class is missing. The tag is read by calling
  // `getReactTag()` through reflection.
  private fun placeholderSpans(text: CharSequence): List<Pair<Int, Int>> {
    val clazz = placeholderClass ?: return emptyList()
    val spanned = text as? Spanned ?: return emptyList()
    return spanned
      .getSpans(0, spanned.length, clazz)
      .mapNotNull { span ->
        if (span == null) return@mapNotNull null
        val index = spanned.getSpanStart(span)
        val tag =
          runCatching {
            // A tag that is not an Int, or a method that fails, yields null, and that span is
            // dropped.
            clazz.getMethod("getReactTag").invoke(span) as Int
          }.getOrNull()
        // getSpanStart returns -1 for a span no longer attached to the text.
        if (index >= 0 && tag != null) index to tag else null
      }
  }

  // React tag → mounted view. Two paths, tried in order:
  //
  // 1. `FabricUIManager.resolveView(int)`.
  // 2. `UIManagerModule.resolveView(int)`, wrapped in runCatching so a failure
  //    only loses the atom.
  private fun viewForTag(tag: Int): View? {
    if (tag == -1) return null // span references no view
    // Without a ReactApplicationContext no placeholder resolves. Every atom then stays unconsumed
    // and is emitted as a standalone character by buildDocumentVisit.
    val rc = appContext.reactContext as? ReactApplicationContext ?: return null

    // Path 1: Fabric direct accessor.
    (rc.fabricUIManager as? FabricUIManager)?.let { fui ->
      fui.resolveView(tag)?.let { return it }
    }

    // Path 2: `UIManagerModule.resolveView`.
    runCatching {
      rc.getNativeModule(UIManagerModule::class.java)?.resolveView(tag)
    }.getOrNull()?.let { return it }

    return null
  }

  private fun buildDocument(): Document {
    // Phase A: collect atoms by view identity.
    val atoms = mutableMapOf<View, String>()
    collectAtoms(this, atoms)

    // Phase B: map each placeholder span to its atom's label.
    val resolved = resolvePlaceholders(atoms)

    val doc = Document()
    // Phase C: walk the view tree from `this`, emitting text and atoms.
    buildDocumentVisit(this, doc, resolved, Ref.ObjectRef(), Ref.BooleanRef())
    return doc
  }

  private fun buildDocumentVisit(
    view: View,
    doc: Document,
    resolved: ResolvedPlaceholders,
    last: Ref.ObjectRef<RectF?>,
    // Whether the last emitted segment carried the marker native id. A segment
    // that continues on the same line gets ' ' after a marker and '\t'
    // otherwise; a segment on a new line gets '\n'.
    wasEnd: Ref.BooleanRef,
  ) {
    fun separate(
      f: RectF,
      isEnd: Boolean,
    ) {
      last.element?.let { p ->
        val sameLine = f.top < p.bottom - 1f && f.left >= p.right - 1f
        // Two frames are on the same line when the new top is above the previous bottom (1px
        // slack) and the new left is at or past the previous right. A previous frame of
        // (0,0,100,20) followed by one at left 102, top 0 appends '\t', or ' ' after a marker.
        // Followed by one at top 22, it appends '\n'. A frame that starts further left on the same
        // row also counts as a new line.
        doc.text.append(
          when {
            !sameLine -> '\n'
            wasEnd.element -> ' '
            else -> '\t'
          },
        )
      }
      last.element = f
      wasEnd.element = isEnd
    }
    if (view.visibility != View.VISIBLE || view.alpha < 0.01f) return
    val nativeId = nativeId(view)
    if (nativeId == SKIP_MARKER) return
    when {
      // A `Text` view: emit its `CharSequence` whole and record a segment.
      // Placeholder characters inside the text stay in place; their labels go
      // into the `replacements` map.
      view is TextView -> {
        val text = view.text ?: return
        val f = frameOf(view)
        if (text.isEmpty()) return
        if (f.width() <= 0f || f.height() <= 0f) return
        separate(f, nativeId == MARKER_ID)
        val start = doc.text.length
        doc.text.append(text)
        // The segment keeps the TextView's current Layout. When that is null, positioning and
        // drawing treat the segment like an atom, by its frame alone.
        doc.segments.add(Segment(view, start, text.length, view.layout))
        // Substitute atoms at this Text's placeholder indices.
        resolved.byText[view]?.let { byIndex ->
          for ((index, label) in byIndex) {
            if (index in 0 until text.length) doc.replacements[start + index] = label
          }
        }
      }
      // An atom outside any Text placeholder: emitted as a single object
      // replacement character carrying its label. Atoms already matched to a
      // placeholder are skipped.
      nativeId != null && nativeId.startsWith(TEXT_ATOM_PREFIX) -> {
        if (view in resolved.consumed) return
        val f = frameOf(view)
        if (f.width() <= 0f || f.height() <= 0f) return
        separate(f, false)
        val start = doc.text.length
        doc.text.append(OBJECT_REPLACEMENT)
        // The label is whatever follows the prefix; "text-selection:text:@mention" copies as
        // "@mention".
        doc.replacements[start] = nativeId.substring(TEXT_ATOM_PREFIX.length)
        doc.segments.add(Segment(view, start, 1, null))
      }
      // Only plain containers are descended into. An atom's children are never visited, so the
      // whole atom is one character.
      view is ViewGroup ->
        for (i in 0 until view.childCount) {
          buildDocumentVisit(view.getChildAt(i), doc, resolved, last, wasEnd)
        }
    }
  }

  // Whether `parent` is `child` or one of its ancestors.
  private fun contains(
    parent: View,
    child: View?,
  ): Boolean {
    var current: View? = child
    while (current != null) {
      if (current === parent) return true
      current = current.parent as? View
    }
    return false
  }

  // ---- Coordinates -----------------------------------------------------

  // `view`'s frame in this view's coordinates, accounting for ancestor scroll.
  private fun frameOf(view: View): RectF {
    var x = 0f
    var y = 0f
    var c = view
    while (c !== this) {
      val parent = c.parent as? View ?: break
      // Scroll is subtracted at each level. A child at top 300 inside a parent scrolled by 200
      // lands at y 100.
      x += (c.left - parent.scrollX).toFloat()
      y += (c.top - parent.scrollY).toFloat()
      c = parent
    }
    return RectF(x, y, x + view.width, y + view.height)
  }

  // `frameOf` clipped by every clipping ancestor between `view` and `this`,
  // then by this view's own bounds — the rect a touch can actually reach.
  // Empty (0×0) when nothing of `view` is visible.
  private fun visibleFrame(view: View): RectF {
    val frame = frameOf(view)
    var current: View = view
    while (current !== this) {
      // A view whose parent chain ends before reaching this view is treated as invisible.
      current = current.parent as? View ?: return RectF()
      // An ancestor with clipChildren off does not clip; the view's own frame is never used as a
      // clip.
      if (current is ViewGroup && !current.clipChildren) continue
      val clip = frameOf(current)
      frame.left = max(frame.left, clip.left)
      frame.top = max(frame.top, clip.top)
      frame.right = min(frame.right, clip.right)
      frame.bottom = min(frame.bottom, clip.bottom)
    }
    frame.left = max(frame.left, 0f)
    frame.top = max(frame.top, 0f)
    frame.right = min(frame.right, width.toFloat())
    frame.bottom = min(frame.bottom, height.toFloat())
    if (frame.right <= frame.left || frame.bottom <= frame.top) return RectF()
    return frame
  }

  // Doc index for view-local coordinates. Picks the segment whose visible
  // frame is closest to the touch, then refines through its `Layout`.
  private fun positionAt(
    x: Float,
    y: Float,
  ): Int {
    var best: Segment? = null
    var bestDeltaY = Float.MAX_VALUE
    var bestDeltaX = Float.MAX_VALUE
    val doc = currentDocument()
    for (segment in doc.segments) {
      val frame = visibleFrame(segment.view)
      if (frame.width() <= 0 || frame.height() <= 0) continue
      // dy is 0 inside the frame's vertical band. For a frame spanning 100..140, y = 90 gives 10
      // and y = 120 gives 0. dx works the same way.
      val dy = maxOf(maxOf(frame.top - y, 0f), y - frame.bottom)
      val dx = maxOf(maxOf(frame.left - x, 0f), x - frame.right)
      // Closest-Y band wins; ties broken by X distance.
      if (dy < bestDeltaY - SEGMENT_DELTA_Y_TOLERANCE ||
        (abs(dy - bestDeltaY) <= SEGMENT_DELTA_Y_TOLERANCE && dx < bestDeltaX)
      ) {
        // Within the 0.5px tolerance the smaller dx wins. On an exact tie the earlier segment in
        // document order is kept.
        best = segment
        bestDeltaY = dy
        bestDeltaX = dx
      }
    }
    // -1 when no segment has a visible frame; every caller then ignores the touch.
    val segment = best ?: return -1
    return segment.start + localOffset(segment, x, y)
  }

  private fun localOffset(
    segment: Segment,
    touchX: Float,
    touchY: Float,
  ): Int {
    val layout = segment.layout
    val frame = frameOf(segment.view)
    if (layout == null) {
      // For a segment without a Layout, a touch on the left half maps before it and one on the
      // right half maps after it.
      return if (touchX < frame.centerX()) 0 else segment.length
    }
    val tv = segment.view as TextView
    // Moves into the Layout's coordinate space. caretPoint, selectionContains and drawSelection
    // apply the same frame and padding offsets, so all four must change together.
    val left = touchX - frame.left - tv.totalPaddingLeft
    val top = touchY - frame.top - tv.extendedPaddingTop
    // Touches left of or above the text snap to the first column or line, not to no position.
    val l = left.coerceIn(0f, max(0f, tv.width - 1f))
    val t = top.coerceIn(0f, max(0f, tv.height - 1f))
    val line = layout.getLineForVertical(t.roundToInt())
    return layout.getOffsetForHorizontal(line, l).coerceIn(0, segment.length)
  }

  private fun hitsText(
    x: Float,
    y: Float,
  ): Boolean {
    val doc = currentDocument()
    return doc.segments.any { segment ->
      val frame = visibleFrame(segment.view)
      // a 0-width or 0-height frame is invisible to the touch — no hit
      if (frame.width() <= 0f || frame.height() <= 0f) return@any false
      // A 4dp margin around each visible segment still counts as hitting text.
      frame.inset(-dp(4f), -dp(4f))
      frame.contains(x, y)
    }
  }

  // `true` when `(x, y)` lands inside the current selection's highlighted
  // area — the path from `Layout.getSelectionPath`, not the bounding
  // rectangle. Decides whether a DOWN dismisses the selection.
  private fun selectionContains(
    x: Float,
    y: Float,
  ): Boolean {
    if (selectionStart < 0) return false
    val doc = currentDocument()
    for (segment in doc.segments) {
      val s = maxOf(selectionStart, segment.start)
      val e = minOf(selectionEnd, segment.start + segment.length)
      if (e <= s) continue
      val frame = visibleFrame(segment.view)
      if (frame.width() <= 0f || frame.height() <= 0f) continue
      val layout = segment.layout
      if (layout == null) {
        // Atom or other non-text segment: the bounding rect is the best we have.
        if (frame.contains(x, y)) return true
        continue
      }
      val path = Path()
      layout.getSelectionPath(s - segment.start, e - segment.start, path)
      val tv = segment.view as TextView
      val transform = Matrix()
      val frameFull = frameOf(segment.view)
      transform.setTranslate(frameFull.left + tv.totalPaddingLeft, frameFull.top + tv.extendedPaddingTop)
      path.transform(transform)

      // Rasterize the path, clipped to the visible frame, and hit-test it.
      val region = Region()
      // Coordinates are truncated to whole pixels for the Region test.
      region.setPath(path, Region(frame.left.toInt(), frame.top.toInt(), frame.right.toInt(), frame.bottom.toInt()))
      if (region.contains(x.toInt(), y.toInt())) return true
    }
    return false
  }

  // Expand a bare long-press at `pos` to the bounds of the word containing it.
  // If `pos` lands on whitespace or there is no word, only the character at
  // `pos` is selected.
  private fun wordRange(pos: Int): Pair<Int, Int> {
    val s = currentDocument().text.toString()
    if (s.isEmpty()) return 0 to 0
    // A touch past the last character can map to doc.length. Clamping to length - 1 keeps a real
    // character under the lookup.
    val clampedPos = pos.coerceIn(0, s.length - 1)
    val iter = BreakIterator.getWordInstance().apply { setText(s) }
    // preceding(p + 1) is the last word boundary at or before p, and following(prev) is the next
    // boundary after it. In "hello world", pos 7 gives 6 and 11, which is "world". Pos 5 gives 5
    // and 6, a blank span, so the single character is returned instead.
    val prev = iter.preceding(clampedPos + 1).takeIf { it != BreakIterator.DONE } ?: 0
    val next = iter.following(prev).takeIf { it != BreakIterator.DONE } ?: s.length
    if (next <= prev || s.substring(prev, next).isBlank()) {
      return clampedPos to (clampedPos + 1).coerceAtMost(s.length)
    }
    return prev to next
  }

  // ---- Selection state -------------------------------------------------

  private fun setSelection(
    start: Int,
    end: Int,
  ) {
    val len = currentDocument().length
    val clampedStart = start.coerceIn(0, len)
    val clampedEnd = end.coerceIn(0, len)
    // Reversed or empty ranges never reach the state, so selectionStart < selectionEnd holds
    // whenever a selection exists. A handle dropped onto the other one is a no-op. With 5..9 and
    // START dragged to 12, min(12, 9) = 9 gives 9..9, which is ignored, so 5..9 stays.
    if (clampedEnd <= clampedStart) return // zero-length / reversed — leave state alone
    selectionStart = clampedStart
    selectionEnd = clampedEnd
    installOutsideWatcher()
    // `dispatchDraw` renders the highlight and the two handles.
    invalidate()
  }

  // Clear every selection trace: doc indices, drag state, the menu, and the
  // activity-window touch watcher.
  private fun clearSelection() {
    // Drag flags are reset only when a selection existed.
    if (selectionStart < 0) return // already idle — avoid redundant `invalidate()`
    selectionStart = -1
    selectionEnd = -1
    draggingHandle = null
    longPressFired = false
    dismissMenu()
    removeOutsideWatcher()
    invalidate()
  }

  // Menu's "Select all" — spans every `Text` and atom in document order.
  private fun selectAll() {
    val len = currentDocument().length
    if (len <= 0) return // empty document — nothing to select
    setSelection(0, len)
    presentMenu()
  }

  // Menu's "Copy" — concatenated text/labels for the selection.
  private fun copySelection() {
    if (selectionStart < 0) return // no selection — copy nothing (avoids clobbering the clipboard)
    val text = currentDocument().copyText(selectionStart, selectionEnd)
    val clip = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    clip?.setPrimaryClip(ClipData.newPlainText(null, text))
    dismissMenu()
  }

  // ---- Handle hit-testing ----------------------------------------------

  private fun handleAt(
    x: Float,
    y: Float,
  ): Handle? {
    if (selectionStart < 0) return null
    val doc = currentDocument()
    // Touch target is the circle plus 8dp. At density 2 that is 18 + 16 = 34px from the center.
    val radius = handleRadius + dp(8f)
    // START is tested first, so where both hit areas overlap the start handle wins.
    handleCenter(doc, selectionStart, isStart = true)?.let { if (distance(x, y, it) <= radius) return Handle.START }
    handleCenter(doc, selectionEnd, isStart = false)?.let { if (distance(x, y, it) <= radius) return Handle.END }
    return null
  }

  private fun distance(
    x: Float,
    y: Float,
    point: PointF,
  ): Float {
    val dx = x - point.x
    val dy = y - point.y
    return sqrt(dx * dx + dy * dy)
  }

  // ---- Drawing ---------------------------------------------------------

  private fun caretPoint(
    doc: Document,
    offset: Int,
    isStart: Boolean,
  ): PointF? {
    val seg = doc.segments.lastOrNull { offset >= it.start && offset <= it.start + it.length } ?: return null
    val local = (offset - seg.start).coerceIn(0, seg.length)
    val frame = frameOf(seg.view)
    val layout = seg.layout
    if (layout == null) {
      val f = visibleFrame(seg.view)
      if (f.width() <= 0) return null
      return PointF(if (isStart) f.left else f.right, if (isStart) f.top else f.bottom)
    }
    val tv = seg.view as TextView
    // The line comes from the last real character. An END caret at the very end, after a trailing
    // line break, stays on the line that holds it.
    val line = layout.getLineForOffset(local.coerceIn(0, max(0, seg.length - 1)))
    val x = tv.totalPaddingLeft + layout.getPrimaryHorizontal(local.coerceIn(0, seg.length))
    val y = tv.extendedPaddingTop + (if (isStart) layout.getLineTop(line) else layout.getLineBottom(line)).toFloat()
    return PointF(frame.left + x, frame.top + y)
  }

  // The handle's center. For `START` it sits above the caret's top edge at
  // `y_top - handleGap - handleRadius`; for `END` below the caret's bottom
  // edge at `y_bot + handleGap + handleRadius`. `margin` is the distance the
  // center must keep from each view edge so a handle is never clipped.
  private fun handleCenter(
    doc: Document,
    offset: Int,
    isStart: Boolean,
  ): PointF? {
    val caret = caretPoint(doc, offset, isStart) ?: return null
    val y = if (isStart) caret.y - handleGap - handleRadius else caret.y + handleGap + handleRadius
    val margin = handleRadius
    // Both bounds go through max(margin, …) so a view narrower or shorter than two radii does not
    // make coerceIn throw; the handle then pins at margin.
    val x = caret.x.coerceIn(margin, max(margin, width - margin))
    val cy = y.coerceIn(margin, max(margin, height - margin))
    return PointF(x, cy)
  }

  private fun drawHandle(
    canvas: Canvas,
    doc: Document,
    offset: Int,
    isStart: Boolean,
  ) {
    val caret = caretPoint(doc, offset, isStart) ?: return
    val center = handleCenter(doc, offset, isStart) ?: return
    // A filled circle plus a stem from the caret to the circle's center.
    canvas.drawCircle(center.x, center.y, handleRadius, handlePaint)
    canvas.drawRect(caret.x - dp(1f), minOf(caret.y, center.y), caret.x + dp(1f), maxOf(caret.y, center.y), handlePaint)
  }

  override fun dispatchDraw(canvas: Canvas) {
    super.dispatchDraw(canvas)
    if (!regionEnabled) return
    if (selectionStart < 0 || selectionEnd <= selectionStart) return
    drawSelection(canvas)
  }

  // Draws the highlight over the children: a clipped `Path` from
  // `Layout.getSelectionPath` for real text, the visible bounding rect for
  // atoms and other non-text segments. Then draws both handles.
  private fun drawSelection(canvas: Canvas) {
    val doc = currentDocument()
    for (segment in doc.segments) {
      val s = maxOf(selectionStart, segment.start)
      val e = minOf(selectionEnd, segment.start + segment.length)
      if (e <= s) continue
      // Skip fully clipped segments.
      val frame = visibleFrame(segment.view)
      if (frame.width() <= 0 || frame.height() <= 0) continue
      val layout = segment.layout
      if (layout == null) {
        // Atom or other non-text segment: tint its whole visible frame.
        canvas.drawRect(frame, highlightPaint)
        continue
      }
      val path = Path()
      layout.getSelectionPath(s - segment.start, e - segment.start, path)
      val tv = segment.view as TextView
      val full = frameOf(segment.view)
      canvas.save()
      canvas.clipRect(frame) // skip the parts that are clipped away
      canvas.translate(full.left + tv.totalPaddingLeft, full.top + tv.extendedPaddingTop)
      canvas.drawPath(path, highlightPaint)
      canvas.restore()
    }
    drawHandle(canvas, doc, selectionStart, isStart = true)
    drawHandle(canvas, doc, selectionEnd, isStart = false)
  }

  // ---- Menu (Copy / Select all floating popup) -------------------------

  private fun presentMenu() {
    if (selectionStart < 0) return // no selection — nothing to anchor a menu to
    if (!isAttachedToWindow) return // detached — no window to anchor to
    val bounds = selectionBounds() ?: return
    val popup =
      menu ?: createMenu().also {
        menu = it
      }
    // A popup already showing is not repositioned. Callers dismiss it whenever the selection
    // moves.
    if (popup.isShowing) return
    // Place the popup `menuGap` above the selection's visible bounds; if it
    // would land at or above the top of the screen, place it below them
    // instead. The content is measured explicitly to know its size before
    // showing.
    val popupContent = popup.contentView
    // UNSPECIFIED specs let the content report its natural size.
    popupContent.measure(
      View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
      View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
    )
    val popupWidth = popupContent.measuredWidth
    val popupHeight = popupContent.measuredHeight
    if (popupWidth <= 0 || popupHeight <= 0) return
    // `showAtLocation` wants screen coordinates: convert `bounds` from
    // view-local by adding `getLocationOnScreen`, and clamp both axes against
    // the display size.
    val location = IntArray(2)
    getLocationOnScreen(location)
    val metrics = resources.displayMetrics
    val screenWidth = metrics.widthPixels
    val screenHeight = metrics.heightPixels
    // Screen-space Y of the popup above the selection. With the view at 300, bounds.top 50, popup
    // height 40 and gap 16, this is 294, which is positive, so the popup goes above. For a view at
    // 0 with top 10 it is -46, and the popup goes below.
    val above = (location[1] + bounds.top.toInt()) - popupHeight - menuGap.toInt()
    val below = (location[1] + bounds.bottom.toInt()) + menuGap.toInt()
    // The upper bound uses max(0, …) because coerceIn throws when its minimum exceeds its maximum,
    // which happens when the popup is taller than the screen.
    val y = (if (above > 0) above else below).coerceIn(0, max(0, screenHeight - popupHeight))
    val x =
      (location[0] + bounds.centerX() - (popupWidth / 2f)).roundToInt().coerceIn(
        menuGap.toInt(),
        max(menuGap.toInt(), screenWidth - popupWidth - menuGap.toInt()),
      )
    popup.showAtLocation(this, Gravity.TOP or Gravity.START, x, y)
  }

  private fun createMenu(): PopupWindow {
    val container =
      LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        background =
          GradientDrawable().apply {
            cornerRadius = dp(10f)
            setColor(themeColor(android.R.attr.colorBackground, Color.WHITE))
          }
        elevation = dp(6f)
      }
    container.addView(menuItem(copyLabel) { copySelection() })
    container.addView(menuItem(selectAllLabel) { selectAll() })
    // Not focusable, so the activity keeps its input focus while the menu shows; an outside touch
    // dismisses it.
    return PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false).apply {
      isOutsideTouchable = true
      elevation = dp(6f)
      setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
      // `menu` may already point at a newer popup; only clear it if it is
      // still this one.
      setOnDismissListener { if (menu === this) menu = null }
    }
  }

  private fun menuItem(
    label: String,
    action: () -> Unit,
  ): TextView {
    val typedValue = TypedValue()
    val ripple = if (context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)) typedValue.resourceId else 0
    return TextView(context).apply {
      text = label
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
      setTextColor(themeColor(android.R.attr.textColorPrimary, Color.BLACK))
      setPadding(dp(16f).toInt(), dp(10f).toInt(), dp(16f).toInt(), dp(10f).toInt())
      gravity = Gravity.CENTER
      if (ripple != 0) setBackgroundResource(ripple) else setBackgroundColor(Color.TRANSPARENT)
      // The menu is dismissed before the action runs. Its dismiss listener clears `menu`, so
      // selectAll's presentMenu builds a fresh popup at the new bounds rather than returning early
      // on isShowing.
      setOnClickListener {
        dismissMenu()
        action()
      }
    }
  }

  private fun dismissMenu() {
    menu?.dismiss()
  }

  // The union of the visible frames of every segment the selection touches.
  // `null` if every one of them is fully clipped.
  private fun selectionBounds(): RectF? {
    val doc = currentDocument()
    val union = RectF()
    var hasOverlap = false
    for (segment in doc.segments) {
      val s = maxOf(selectionStart, segment.start)
      val e = minOf(selectionEnd, segment.start + segment.length)
      if (e <= s) continue
      val frame = visibleFrame(segment.view)
      if (frame.width() <= 0 || frame.height() <= 0) continue
      if (!hasOverlap) union.set(frame) else union.union(frame)
      hasOverlap = true
    }
    if (!hasOverlap) return null
    return union
  }

  // ---- Outside-touch watcher -------------------------------------------
  //
  // Once a selection exists, the `Window.Callback` of
  // `appContext.currentActivity` is wrapped with a dynamic proxy that peeks at
  // every `dispatchTouchEvent(MotionEvent)` before passing it on to the real
  // callback: a DOWN outside this view clears the selection. The proxy is
  // removed as soon as the selection clears.

  private fun installOutsideWatcher() {
    // One proxy per selection lifetime; setSelection calls this on every change.
    if (callbackProxy != null) return // already installed
    val activity = appContext.currentActivity ?: return
    val window = activity.window ?: return
    val original = window.callback ?: return
    val proxy =
      Proxy.newProxyInstance(
        Window.Callback::class.java.classLoader,
        arrayOf(Window.Callback::class.java),
      ) { _, method, args ->
        if (method.name == "dispatchTouchEvent" &&
          args != null &&
          args.size == 1 &&
          args[0] is MotionEvent &&
          (args[0] as MotionEvent).actionMasked == MotionEvent.ACTION_DOWN
        ) {
          // Only a single-argument DOWN is inspected; every call, including this one, is still
          // forwarded to the original callback.
          checkOutsideTouch(args[0] as MotionEvent)
        }
        try {
          method.invoke(original, *(args ?: emptyArray<Any>()))
        } catch (e: InvocationTargetException) {
          // Unwrapping rethrows the real callback's own exception, not a reflection wrapper.
          throw e.targetException
        }
      } as Window.Callback
    window.callback = proxy
    originalCallback = original
    callbackProxy = proxy
  }

  private fun removeOutsideWatcher() {
    val original = originalCallback ?: return
    val activity = appContext.currentActivity
    // The callback is restored only if the window still holds this proxy; a callback set by
    // someone else since then is left in place. The references are dropped either way.
    activity?.window?.let { if (it.callback === callbackProxy) it.callback = original }
    originalCallback = null
    callbackProxy = null
  }

  private fun checkOutsideTouch(event: MotionEvent) {
    if (selectionStart < 0) return // no selection — nothing to clear
    // Compare the touch's screen position with this view's screen frame.
    val location = IntArray(2)
    getLocationOnScreen(location)
    val left = location[0]
    val top = location[1]
    val right = left + width
    val bottom = top + height
    val rawX = event.rawX
    val rawY = event.rawY
    // The bounds are inclusive and compared in screen pixels. Touches inside this view are left to
    // onInterceptTouchEvent.
    if (rawX in left.toFloat()..right.toFloat() && rawY in top.toFloat()..bottom.toFloat()) return
    clearSelection()
  }

  // ---- Helpers ---------------------------------------------------------

  private fun nativeId(view: View): String? = view.getTag(com.facebook.react.R.id.view_tag_native_id) as? String

  private fun themeColor(
    attr: Int,
    fallback: Int,
  ): Int {
    val typedValue = TypedValue()
    if (!context.theme.resolveAttribute(attr, typedValue, true)) return fallback
    // A colour literal is returned as is; otherwise a colour resource is read through its default
    // state.
    if (typedValue.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT) return typedValue.data
    if (typedValue.resourceId != 0) {
      return runCatching { context.getColorStateList(typedValue.resourceId).defaultColor }.getOrNull() ?: fallback
    }
    return fallback
  }

  /**
   * At density 2.75, dp(9f) is 24.75px.
   */
  private fun dp(value: Float): Float = value * resources.displayMetrics.density

  // ---- Inner types -----------------------------------------------------

  private class Segment(
    val view: View,
    val start: Int,
    val length: Int,
    val layout: Layout?,
  )

  private class Document {
    val text = StringBuilder()

    // Per-segment doc-index-to-view mapping (in document order), so a doc
    // range can be mapped to its frames — a selection can span multiple
    // `Text` blocks, each with its own bounds.
    val segments = mutableListOf<Segment>()

    // Per-index placeholder substitution: doc index → replacement string
    // (atom label). `copyText` splices these over the corresponding
    // characters in `text` on Copy.
    val replacements = mutableMapOf<Int, String>()
    val length: Int get() = text.length

    // Substring of `text` from `start..end` with each replaced index swapped
    // for its entry in `replacements`. Used by Copy.
    fun copyText(
      start: Int,
      end: Int,
    ): String {
      // An out-of-range, empty or reversed range copies as "", not as a partial string.
      if (start < 0 || end > length || end <= start) return ""
      val raw = StringBuilder(text.substring(start, end))
      for (idx in replacements.keys.sortedDescending()) {
        if (idx !in start until end) continue
        val local = idx - start
        if (local in 0 until raw.length) raw.replace(local, local + 1, replacements.getValue(idx))
      }
      // These strips run after the splicing. A placeholder with no resolved label therefore copies
      // as nothing, and a zero-width space or U+FFFC inside a label is removed too.
      return raw
        .toString()
        .replace("\u200B", "") // zero-width space — never copied
        .replace("\uFFFC", "")
    }
  }

  private class ResolvedPlaceholders(
    // Mapping `(TextView → charIndex → replacementLabel)` for substituting
    // placeholder characters in the document text.
    val byText: Map<View, Map<Int, String>>,
    // Atoms matched by a placeholder's React tag — so `buildDocumentVisit`
    // doesn't emit them a second time.
    val consumed: Set<View>,
  )

  private companion object {
    const val OBJECT_REPLACEMENT = '\uFFFC'
    const val TEXT_ATOM_PREFIX = "text-selection:text:"
    const val SKIP_MARKER = "text-selection:skip"
    const val MARKER_ID = "text-selection:marker"
    // Tolerance for `positionAt`: two segments whose Y distances to the touch
    // differ by no more than this are treated as equally close, so the X
    // distance decides.
    const val SEGMENT_DELTA_Y_TOLERANCE = 0.5f
  }
}
