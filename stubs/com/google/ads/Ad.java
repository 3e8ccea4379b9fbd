// Stand-in for the legacy AdMob SDK (jar download, not on Maven Central): no ad service, so no ad is ever received.
package com.google.ads;

public interface Ad {
}
