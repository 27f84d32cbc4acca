package tw.apk.autoupdate;

/**
 * HomeActivity only declares a field of this type; the version check runs in HomeActivity itself.
 */
public class UpdateManager {
}
