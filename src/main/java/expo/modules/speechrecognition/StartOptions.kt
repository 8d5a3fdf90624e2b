/*
 * Holds start options as an Expo record, with the locale defaulting to en-US.
 */
package expo.modules.speechrecognition

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class StartOptions : Record {
  @Field
  var locale: String = "en-US"
}
