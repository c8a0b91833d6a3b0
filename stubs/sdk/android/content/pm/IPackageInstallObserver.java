/*
 * Stand-in for the hidden platform interface android.content.pm.IPackageInstallObserver, which the SDK
 * classes this project compiles against (android-all, API 35) do not hold. Plain Java, in its own source
 * folder (stubs/sdk) that the pom adds to the main compile, so UpdateManager's silent install compiles.
 * At run time UpdateManager looks up the hidden PackageManager.installPackage by reflection; a host
 * without it makes the install end in an UpdateException.
 */
package android.content.pm;

public interface IPackageInstallObserver {
    void packageInstalled(String packageName, int returnCode);

    abstract class Stub implements IPackageInstallObserver {
    }
}
