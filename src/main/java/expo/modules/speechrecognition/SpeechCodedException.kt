/*
 * Error type for the speech recognition module, carrying a code with its message.
 */
package expo.modules.speechrecognition

import expo.modules.kotlin.exception.CodedException

class SpeechCodedException(code: String, message: String) : CodedException(code, message)
