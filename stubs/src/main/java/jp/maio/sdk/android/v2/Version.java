/* Stand-in for the maio SDK's Version, for building and testing only. */
package jp.maio.sdk.android.v2;

public final class Version {
    private static final Version INSTANCE = new Version();

    public static Version getInstance() { return INSTANCE; }

    @Override
    public String toString() { return "2.1.6"; }
}
