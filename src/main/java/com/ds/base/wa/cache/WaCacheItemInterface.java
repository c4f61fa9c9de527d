package com.ds.base.wa.cache;

import java.util.HashMap;

/**
 * One recorded stat's item as the cache sees it: its key data and its protocol fields.
 */
public interface WaCacheItemInterface extends WaOperStrategyInterface {
    void onFillProtocolBodyData(HashMap<String, String> protoMap);
}
