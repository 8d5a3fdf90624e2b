// Stand-in for the Expo modules host: an object JS passes as a map, whose @Field properties the
// host fills.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
