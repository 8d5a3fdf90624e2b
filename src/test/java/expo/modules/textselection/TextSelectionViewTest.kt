/*
 * Exercises the TextSelection view through real touches on the window. It reads the popup menu and
 * the clipboard, and renders the region into a bitmap to check what is drawn. Region lays children
 * out by hand as React Native would, and select, handle and pointAt turn character offsets into
 * window points, so each test names positions by offset in the text. Native ids on children mark
 * markers, atoms and skipped views, which Select all and Copy then join, label or leave out.
 * GraphicsMode NATIVE lets render produce real pixels for the highlight and handle checks.
 */
package expo.modules.textselection

import android.graphics.Bitmap
import android.graphics.Canvas
import android.text.SpannableString
import android.text.Spanned
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.facebook.react.views.text.internal.span.TextInlineViewPlaceholderSpan
import example.Host
import example.Region
import example.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextSelectionViewTest {
  private val region = Region(Host())
  /**
   * Pixels per dp, used to turn the handles' dp offsets into window pixels.
   */
  private val density = region.activity.resources.displayMetrics.density

  // "Select me please" with its line's top at y 100 of the region, so handles have room above it.
  private fun sentence() = region.text("Select me please", 0, 100)

  /** Long-presses the word at [offset] and lifts the finger. */
  private fun select(text: TextView, offset: Int) {
    region.longPress(region.pointAt(text, offset))
    region.touch(MotionEvent.ACTION_UP, region.pointAt(text, offset))
  }

  /** The window point of a handle's center: 6dp plus its 9dp radius above or below the caret. */
  private fun handle(text: TextView, offset: Int, start: Boolean): FloatArray {
    val point = region.pointAt(text, offset)
    val layout = text.layout
    val line = layout.getLineForOffset(offset)
    // pointAt gives the line's middle; removing that and adding the line top or bottom puts caretY
    // at the caret's upper or lower end.
    val caretY = point[1] - (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f +
      if (start) layout.getLineTop(line) else layout.getLineBottom(line)
    // 15dp is the 6dp gap plus the 9dp radius; at density 2 the start handle's center sits 30px
    // above the line top.
    return floatArrayOf(point[0], if (start) caretY - 15 * density else caretY + 15 * density)
  }

  @Test
  fun propsSetTheMenuLabelsAndRebuildTheMenu() {
    val text = sentence()
    region.module.setProp(region.view, "copyLabel", "Kopieren")
    region.module.setProp(region.view, "selectAllLabel", "Alles")
    // Offset 8 falls in "me", so the long press selects that word and shows the menu.
    select(text, 8)
    assertEquals(listOf("Kopieren", "Alles"), region.menuLabels())
    // Setting an unchanged label keeps the menu up, while a changed one below dismisses it.
    region.module.setProp(region.view, "selectAllLabel", "Alles")
    assertNotNull(region.menu)
    region.module.setProp(region.view, "copyLabel", null)
    assertNull(region.menu)
    select(text, 8)
    // With both labels back to null, the menu shows its defaults.
    region.module.setProp(region.view, "selectAllLabel", null)
    select(text, 8)
    assertEquals(listOf("Copy", "Select all"), region.menuLabels())
  }

  @Test
  fun aLongPressSelectsTheWordAndMovingExtendsIt() {
    val text = sentence()
    // Offset 8 is the e of "me", which spans 7 to 9; offset 16 is the end of the 16-character
    // sentence.
    region.longPress(region.pointAt(text, 8))
    assertEquals(listOf("Copy", "Select all"), region.menuLabels())
    region.touch(MotionEvent.ACTION_MOVE, region.pointAt(text, 16))
    // The menu hides while the finger moves, and it is back after the UP, when copy reads it.
    assertNull(region.menu)
    region.touch(MotionEvent.ACTION_UP, region.pointAt(text, 16))
    assertEquals("me please", region.copy())
  }

  @Test
  fun aLongPressOnWhitespaceSelectsThatCharacterAlone() {
    // Offset 6 lies in the run of spaces from 5 to 8, so only that one space is selected, not the
    // whole run.
    select(region.text("hello    world", 0, 100), 6)
    assertEquals(" ", region.copy())
  }

  @Test
  fun draggingAHandleMovesItsEndClampedAtTheOther() {
    val text = sentence()
    select(text, 8)
    // The end handle sits after offset 9; dragging it to 16 extends the selection to "me please".
    region.drag(handle(text, 9, start = false), region.pointAt(text, 16))
    assertEquals("me please", region.copy())
    region.drag(handle(text, 7, start = true), region.pointAt(text, 0))
    assertEquals("Select me please", region.copy())
    // The start dragged past the end stops there, and an empty selection is not taken.
    region.drag(handle(text, 0, start = true), floatArrayOf(650f, region.pointAt(text, 0)[1]))
    assertEquals("Select me please", region.copy())
  }

  @Test
  fun selectAllJoinsTextsAndAtomsWithTheirSeparators() {
    // alpha and beta share the row at y 100 and join with a tab; the marker and item on the next
    // row join with a space; the atom on its own row follows after a newline.
    val alpha = region.text("alpha", 0, 100, width = 100)
    region.text("beta", 110, 100, width = 100)
    region.text("-", 0, 200, width = 20, nativeId = "text-selection:marker")
    region.text("item", 30, 200, width = 100)
    region.place(View(region.activity), 0, 300, 40, 40, "text-selection:text:[image]")
    select(alpha, 1)
    region.press("Select all")
    assertEquals("alpha\tbeta\n- item\n[image]", region.copy())
  }

  @Test
  fun copyGivesAtomsAndInlineViewsAsTheirLabelsAndLeavesSkippedViewsOut() {
    // TextInlineViewPlaceholderSpan points at id 4242, tying the placeholder characters to this
    // view.
    val inline = region.place(View(region.activity).apply { id = 4242 }, 60, 100, 20, 20, "text-selection:text:@bob")
    val spanned = SpannableString("see \uFFFC now \uFFFC")
    spanned.setSpan(TextInlineViewPlaceholderSpan(inline.id), 4, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    // A second placeholder of the same atom copies as nothing.
    spanned.setSpan(TextInlineViewPlaceholderSpan(inline.id), 10, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    val text = region.text(spanned, 0, 100)
    region.place(View(region.activity), 0, 200, 40, 40, "text-selection:text:#tag")
    region.text("secret", 0, 300, nativeId = "text-selection:skip")
    // Skip on a container also keeps its child's text out of the copy.
    val skipped = region.place(FrameLayout(region.activity), 0, 400, 600, 60, "text-selection:skip")
    region.place(TextView(region.activity).apply { this.text = "hidden" }, 0, 0, 600, 60, parent = skipped)
    select(text, 1)
    region.press("Select all")
    // The inline view copies once, through its first placeholder, and not again as a separate
    // atom; both skipped texts are absent.
    assertEquals("see @bob now \n#tag", region.copy())
  }

  @Test
  fun aTouchOutsideTheViewOrTheSelectionClearsIt() {
    val text = sentence()
    select(text, 8)
    region.touch(MotionEvent.ACTION_DOWN, floatArrayOf(350f, 900f))
    assertNull(region.menu)
    // Clearing also leaves the activity as the window's callback.
    assertSame(region.activity, region.activity.window.callback)

    select(text, 8)
    // A tap inside the text but off the selected word clears the selection too.
    region.touch(MotionEvent.ACTION_DOWN, region.pointAt(text, 1))
    region.touch(MotionEvent.ACTION_UP, region.pointAt(text, 1))
    assertNull(region.menu)
  }

  @Test
  fun disablingTheRegionClearsTheSelectionAndStopsSelecting() {
    val text = sentence()
    select(text, 8)
    // Disabling dismisses the menu at once, and long presses do nothing until the view is enabled
    // again.
    region.module.setProp(region.view, "enabled", false)
    assertNull(region.menu)
    select(text, 8)
    assertNull(region.menu)
    region.module.setProp(region.view, "enabled", true)
    select(text, 8)
    assertEquals("me", region.copy())
  }

  @Test
  fun aSelectionIsDroppedWhenTheDocumentShrinks() {
    val text = sentence()
    // Offset 12 lies in "please", beyond the three characters the text is cut to next.
    select(text, 12)
    text.text = "Sel"
    idle()
    // Lays the text out again so its layout holds the shorter string before drawing.
    region.place(text, 0, 100, 600, 60)
    // The check follows a render, where the test expects the out-of-range selection to be dropped.
    render()
    assertNull(region.menu)
  }

  /**
   * Draws the region into a bitmap of its own 700 x 500 size, where pixels nothing covers stay 0.
   */
  private fun render() = Bitmap.createBitmap(700, 500, Bitmap.Config.ARGB_8888).also { region.view.draw(Canvas(it)) }

  @Test
  fun theHighlightAndBothHandlesAreDrawnOverTheSelection() {
    val text = sentence()
    // The theme's accent color, the color the handles are expected in.
    val accent = TypedValue().also { region.activity.theme.resolveAttribute(android.R.attr.colorAccent, it, true) }.data
    // One pixel below the top of the line, in a TextView that starts at y 100.
    val lineTop = 100 + text.layout.getLineTop(0) + 1
    // Midway between offsets 7 and 9, inside "me".
    val middleOfMe = ((text.layout.getPrimaryHorizontal(7) + text.layout.getPrimaryHorizontal(9)) / 2).toInt()
    val start = handle(text, 7, start = true).let { it[1].toInt() - 56 }
    val end = handle(text, 9, start = false).let { it[1].toInt() - 56 }
    val startX = text.layout.getPrimaryHorizontal(7).toInt()
    val endX = text.layout.getPrimaryHorizontal(9).toInt()

    val plain = render()
    // Before a selection, the line's top is transparent and no handle color shows.
    assertEquals(0, plain.getPixel(middleOfMe, lineTop))
    assertNotEquals(accent, plain.getPixel(startX, start))
    select(text, 8)
    val selected = render()
    assertNotEquals(0, selected.getPixel(middleOfMe, lineTop))
    // 200px right of "me" lies outside the selection and stays clear.
    assertEquals(0, selected.getPixel(middleOfMe + 200, lineTop))
    assertEquals(accent, selected.getPixel(startX, start))
    assertEquals(accent, selected.getPixel(endX, end))
  }
}
