/*
 * Static slot for the shared integrity component, which stays null until some code assigns it.
 */
package integrity;

/** Java, so that Kotlin sees instance as a platform type. */
public class IntegrityManagerHolder {
    public static common.SharedComponent instance;
}
