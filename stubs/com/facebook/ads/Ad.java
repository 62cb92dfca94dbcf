// Stand-in for Facebook Audience Network: not the real SDK. No ad is ever served; loads report "no fill".
package com.facebook.ads;

public interface Ad {
    void destroy();
}
