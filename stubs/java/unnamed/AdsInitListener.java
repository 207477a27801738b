/* Stand-in for the Google Mobile Ads SDK (AdMob): written from this app's calls only, it loads blank ads on
 * this machine and reaches no network. See the README. */
package unnamed;

public interface AdsInitListener {
    void onInitialized(AdsInitStatus status);
}
