/*
 * Error type for the captcha module, carrying a code with its message.
 */
package expo.modules.yiduncaptcha

import expo.modules.kotlin.exception.CodedException

class YidunCaptchaException(code: String, message: String) : CodedException(code, message)
