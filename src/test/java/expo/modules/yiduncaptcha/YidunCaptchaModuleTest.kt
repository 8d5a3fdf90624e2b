/*
 * Checks the YidunCaptcha module's verify promise against the instance that Captcha.getInstance
 * returns, which the tests answer, close or fail by hand. verify idles the main looper after
 * calling, so the module's setup has run and the configuration can be read. Each promise must
 * settle before the next verify, since a pending one makes another reject busy. The tests cover
 * the configuration given to the SDK, language mapping, close types, SDK error codes, the module's
 * guards and teardown on destroy.
 */
package expo.modules.yiduncaptcha

import com.netease.nis.captcha.Captcha
import com.netease.nis.captcha.CaptchaConfiguration.LangType
import example.Host
import example.await
import example.idle
import expo.modules.kotlin.HostPromise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YidunCaptchaModuleTest {
  private val host = Host()
  private val module = host.appContext.module("YidunCaptcha")
  private val captcha = Captcha.getInstance()

  private fun verify(id: String = "captcha-id", language: String? = "en"): HostPromise =
    module.call("verify", id, language).also { idle() }

  @Test
  fun verifyResolvesWithTheTokenOfTheConfiguredCaptcha() {
    val promise = verify()
    val configuration = captcha.configuration
    assertEquals("captcha-id", configuration.captchaId)
    assertEquals(LangType.LANG_EN, configuration.languageType)
    assertFalse(configuration.useDefaultFallback)
    // The captcha is configured with the host's current activity as its context.
    assertEquals(host.activity, configuration.context)
    captcha.answer("token")
    assertEquals("token", promise.await().value)
    // Once settled, a new verify is accepted.
    val next = verify()
    captcha.answer("second")
    assertEquals("second", next.await().value)
  }

  @Test
  fun languagesMapToTheCaptchaLanguageTypes() {
    val expected =
      mapOf("en" to LangType.LANG_EN, "en-US" to LangType.LANG_EN, "zh-Hant" to LangType.LANG_ZH_TW, "zh-TW" to LangType.LANG_ZH_TW,
        "fr" to LangType.LANG_ZH_CN, null to LangType.LANG_ZH_CN)
    for ((language, type) in expected) {
      verify(language = language)
      assertEquals("$language", type, captcha.configuration.languageType)
      // A user close settles each promise, so the next verify is not rejected as busy.
      captcha.close(Captcha.CloseType.USER_CLOSE)
      idle()
    }
  }

  @Test
  fun aUserCloseRejectsCancelledAndOtherClosesLeaveThePromisePending() {
    for (type in listOf(Captcha.CloseType.USER_CLOSE, Captcha.CloseType.TIP_CLOSE_USER)) {
      val promise = verify()
      captcha.close(type)
      assertEquals("cancelled", promise.await().error?.code)
    }
    val promise = verify()
    captcha.close(Captcha.CloseType.VERIFY_SUCCESS_CLOSE)
    // Neither a success close nor an onClose with null settles the promise.
    captcha.configuration.listener.onClose(null)
    idle()
    assertFalse(promise.isSettled)
  }

  @Test
  fun aNullOrEmptyTokenLeavesThePromisePending() {
    val promise = verify()
    // Null and empty tokens are ignored, so the promise keeps waiting for a real one.
    captcha.configuration.listener.onValidate("false", null, "", "", "")
    captcha.configuration.listener.onValidate("false", "", "", "", "")
    idle()
    assertFalse(promise.isSettled)
  }

  @Test
  fun sdkErrorsRejectNetworkFailedOrInitializationFailed() {
    // 501 to 503, 505 and 2001 count as network failures; 504 and 1 become initialization_failed.
    val expected = mapOf(501 to "network_failed", 502 to "network_failed", 503 to "network_failed", 505 to "network_failed",
      2001 to "network_failed", 504 to "initialization_failed", 1 to "initialization_failed")
    for ((code, kind) in expected) {
      val promise = verify()
      captcha.fail(code, null)
      assertEquals("$code", kind, promise.await().error?.code)
    }
  }

  @Test
  fun guardsRejectBusyABlankIdAndNoActivity() {
    val pending = verify()
    assertEquals("busy", verify().await().error?.code)
    // The busy rejection leaves the first promise pending.
    assertFalse(pending.isSettled)
    captcha.answer("token")
    idle()
    // A whitespace-only id counts as blank and rejects.
    assertEquals("initialization_failed", verify(id = "  ").await().error?.code)
    // With no current activity, verify rejects unavailable.
    host.reactContext.currentActivity = null
    assertEquals("unavailable", verify().await().error?.code)
  }

  @Test
  fun destroyDismissesTheCaptchaAndRejectsThePendingPromise() {
    val promise = verify()
    host.appContext.destroy()
    assertEquals("unavailable", promise.await().error?.code)
    assertFalse(captcha.isShowing)
    // Destroy also dismisses the captcha and clears its configuration.
    assertNull(captcha.configuration)
  }
}
