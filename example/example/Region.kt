package example

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import expo.modules.kotlin.ModuleHolder
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * A TextSelection view in the activity, 700 x 500 at the window's top left, whose children are
 * placed as React Native would place them: the view itself lays out nothing.
 */
class Region(val host: Host) {
  val activity: Activity = host.activity
  val module: ModuleHolder = host.appContext.module("TextSelection")
  val view = module.createView(activity) as ViewGroup

  init {
    activity.setContentView(FrameLayout(activity).apply { addView(view, FrameLayout.LayoutParams(700, 500)) })
    idle()
  }

  /**
   * A Text with a press handler of its own (so it takes a finger's DOWN), placed at [left], [top].
   */
  fun text(text: CharSequence, left: Int, top: Int, width: Int = 600, nativeId: String? = null): TextView =
    place(TextView(activity).apply { this.text = text; isClickable = true }, left, top, width, 60, nativeId)

  fun <V : View> place(child: V, left: Int, top: Int, width: Int, height: Int, nativeId: String? = null, parent: ViewGroup = view): V {
    if (nativeId != null) child.setTag(com.facebook.react.R.id.view_tag_native_id, nativeId)
    if (child.parent == null) parent.addView(child)
    child.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    child.layout(left, top, left + width, top + height)
    return child
  }

  /**
   * The window point over character [offset] of [text], in its first line's middle.
   */
  fun pointAt(text: TextView, offset: Int): FloatArray {
    val location = IntArray(2).also { text.getLocationInWindow(it) }
    val line = text.layout.getLineForOffset(offset)
    return floatArrayOf(
      location[0] + text.totalPaddingLeft + text.layout.getPrimaryHorizontal(offset),
      location[1] + text.extendedPaddingTop + (text.layout.getLineTop(line) + text.layout.getLineBottom(line)) / 2f,
    )
  }

  private var downTime = 0L

  /**
   * A finger's touch, delivered through the window's decor view as the system delivers it.
   */
  fun touch(action: Int, point: FloatArray) {
    if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis()
    val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, point[0], point[1], 0)
    activity.window.decorView.dispatchTouchEvent(event)
    event.recycle()
    idle()
  }

  fun longPress(point: FloatArray) {
    touch(MotionEvent.ACTION_DOWN, point)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50L))
  }

  fun drag(from: FloatArray, to: FloatArray) {
    touch(MotionEvent.ACTION_DOWN, from)
    touch(MotionEvent.ACTION_MOVE, to)
    touch(MotionEvent.ACTION_UP, to)
  }

  val menu: PopupWindow?
    get() = shadowOf(activity.application).latestPopupWindow?.takeIf { it.isShowing }

  private fun menuItems(): List<TextView> {
    val items = menu!!.contentView as LinearLayout
    return (0 until items.childCount).map { items.getChildAt(it) as TextView }
  }

  fun menuLabels(): List<String> = menuItems().map { it.text.toString() }

  /**
   * Presses the menu item labelled [label].
   */
  fun press(label: String) {
    menuItems().first { it.text == label }.performClick()
    idle()
  }

  fun copy(): String {
    press(menuLabels().first())
    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    return clipboard.primaryClip!!.getItemAt(0).text.toString()
  }
}
