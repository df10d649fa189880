package com.zentetix.miacore.social.channels;

/**
 * The result of a SocialChannel request.
 */
public interface OnResponseListener {

    void onSuccess(Object response);

    void onError(Object error);
}
