// Stand-in for Facebook Audience Network (served; ad services are not run here): an ad, as its listener is told of it.
package com.facebook.ads;

public interface Ad {
}
