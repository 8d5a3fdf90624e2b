/*
 * Exposes an Expo async function "verify" that runs a NetEase Yidun captcha on the current
 * activity and settles the caller's promise with the validate token or a coded error. Nearly all
 * state changes are posted to the main looper, so pendingPromise and captcha are handled on one
 * thread. Only one verification may be pending at a time. The SDK listener settles the stored
 * promise, and OnDestroy tears the dialog down and rejects any promise still waiting.
 */
package expo.modules.yiduncaptcha

import android.os.Handler
import android.os.Looper

import com.netease.nis.captcha.Captcha
import com.netease.nis.captcha.CaptchaConfiguration
import com.netease.nis.captcha.CaptchaListener

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class YidunCaptchaModule : Module() {
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Non-null means a verification is in flight; every settling path clears it so the next call can
   * start.
   */
  private var pendingPromise: Promise? = null
  private var captcha: Captcha? = null

  override fun definition() = ModuleDefinition {
    Name("YidunCaptcha")

    AsyncFunction("verify") { captchaId: String, language: String?, promise: Promise ->
      mainHandler.post {
        // This runs before argument checks, so a second call made while one is pending gets "busy"
        // even if its own arguments are invalid.
        if (pendingPromise != null) {
          promise.reject(YidunCaptchaException("busy", "A captcha verification is already in progress."))
          return@post
        }
        if (captchaId.isBlank()) {
          promise.reject(YidunCaptchaException("initialization_failed", "captchaId is required."))
          return@post
        }
        val activity = appContext.currentActivity
        if (activity == null) {
          promise.reject(YidunCaptchaException("unavailable", "No foreground activity is available."))
          return@post
        }

        // Stored before the SDK starts so that listener callbacks can find it.
        pendingPromise = promise
        val configuration = CaptchaConfiguration.Builder()
          .captchaId(captchaId)
          .listener(listener)
          .languageType(languageType(language))
          .useDefaultFallback(false)
          .build(activity)

        captcha = Captcha.getInstance()?.also {
          // The configuration is applied first; validate then starts the challenge.
          it.init(configuration)
          it.validate()
        }
      }
    }

    OnDestroy {
      mainHandler.post {
        captcha?.dismissAllDialog()
        captcha?.destroy()
        captcha = null
        pendingPromise?.reject(YidunCaptchaException("unavailable", "Captcha module was destroyed."))
        pendingPromise = null
      }
    }
  }

  private val listener = object : CaptchaListener {
    override fun onCaptchaShow() {
      // Nothing to do when the dialog is shown.
    }

    override fun onValidate(
      result: String?,
      validate: String?,
      msg: String?,
      captchaType: String?,
      errorValidate: String?
    ) {
      // Resolve only the token supplied by the SDK callback.
      mainHandler.post {
        // A null or empty token leaves the promise pending for a later callback or OnDestroy to
        // settle.
        if (!validate.isNullOrEmpty()) {
          pendingPromise?.resolve(validate)
          pendingPromise = null
        }
      }
    }

    override fun onClose(closeType: Captcha.CloseType?) {
      // Only closes made by the user reject; any other close type returns without touching the
      // promise.
      if (closeType != Captcha.CloseType.USER_CLOSE && closeType != Captcha.CloseType.TIP_CLOSE_USER) return
      mainHandler.post { rejectPending("cancelled", "Captcha verification was cancelled.") }
    }

    override fun onError(code: Int, msg: String?) {
      mainHandler.post {
        // For example, code 502 maps to "network_failed" and code 400 to "initialization_failed".
        val errorCode = when (code) {
          501, 502, 503, 505, 2001 -> "network_failed"
          else -> "initialization_failed"
        }
        rejectPending(errorCode, msg ?: "Captcha failed ($code).")
      }
    }
  }

  /**
   * Matching ignores case, so "EN-US" gives LANG_EN, while null or "fr" falls back to LANG_ZH_CN.
   */
  private fun languageType(language: String?): CaptchaConfiguration.LangType =
    when (language?.lowercase()) {
      "en", "en-us" -> CaptchaConfiguration.LangType.LANG_EN
      "zh-hant", "zh-tw" -> CaptchaConfiguration.LangType.LANG_ZH_TW
      else -> CaptchaConfiguration.LangType.LANG_ZH_CN
    }

  /**
   * Does nothing when no promise is pending.
   */
  private fun rejectPending(code: String, message: String) {
    pendingPromise?.reject(YidunCaptchaException(code, message))
    pendingPromise = null
  }
}
