package com.zentetix.miacore.core.policies;

public interface BasePolicyCallbacks {

    interface Reader {
        /**
         * @param data what was stored for the URL, or null when nothing is.
         */
        void onDataReaded(byte[] data);
    }
}
