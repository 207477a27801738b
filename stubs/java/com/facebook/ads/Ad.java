/* Stand-in for the Facebook Audience Network SDK: written from this app's calls only, it loads blank ads on
 * this machine and reaches no network. See the README. */
package com.facebook.ads;

public interface Ad {
    void destroy();
}
