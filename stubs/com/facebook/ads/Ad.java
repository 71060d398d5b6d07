// Stand-in for Facebook Audience Network (not served): an ad, as its listener is told of it.
package com.facebook.ads;

public interface Ad {
}
