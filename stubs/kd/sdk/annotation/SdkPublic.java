/*
 * Stand-in for the host platform's marker of public SDK types.
 */
package kd.sdk.annotation;

public @interface SdkPublic {

    String scriptName() default "";
}
