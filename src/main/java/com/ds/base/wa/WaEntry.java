/*
 * Routes statistics for named categories either into per-category caches or straight to upload,
 * and drives the periodic upload cycle under a traffic quota. Each stat call first passes
 * applySampling, which can drop it by sample rate and lets a HitAttribute tag the body. The call
 * then lands in the category's cache from getCacheStruct, or, when caching is off, goes through
 * sendStat to an immediate upload that falls back to caching on failure. dispatchMessage handles
 * every control message: it reports buffered status data, then flushes caches and components or
 * runs uploadWithQuota. MobileQuotaCallback and UploadFinishHandler persist quota, upload times
 * and failure counts in WaSetting and log their own outcome as stats in the system and forced
 * categories.
 */
package com.ds.base.wa;

import android.os.Looper;
import android.util.Log;

import com.ds.base.wa.app.WaApplication;
import com.ds.base.wa.cache.CacheFactory;
import com.ds.base.wa.cache.CacheFlusher;
import com.ds.base.wa.cache.MultiValueBody;
import com.ds.base.wa.cache.SumStruct;
import com.ds.base.wa.cache.ValueStruct;
import com.ds.base.wa.cache.WaBody;
import com.ds.base.wa.cache.WaCacheConfig;
import com.ds.base.wa.cache.WaCacheInterface;
import com.ds.base.wa.cache.WaCacheItemInterface;
import com.ds.base.wa.cache.WaOperStrategyInterface;
import com.ds.base.wa.cache.WaSystemDataRegistry;
import com.ds.base.wa.component.ComponentManager;
import com.ds.base.wa.component.WaStatService;
import com.ds.base.wa.config.ConfigLoader;
import com.ds.base.wa.config.HitAttribute;
import com.ds.base.wa.config.ParamConfig;
import com.ds.base.wa.config.WaCategoryConfig;
import com.ds.base.wa.config.WaSetting;
import com.ds.base.wa.file.WaFileUtil;
import com.ds.base.wa.net.WaNet;
import com.ds.base.wa.thread.ThreadHelper;
import com.ds.base.wa.util.StringEscaper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * All members are static, so the cache map, the flush timer and the protocol helper are shared by
 * every caller in the process.
 */
public class WaEntry {

    /**
     * Bundles a category's cache with a config that getCacheStruct builds fresh on every call. The
     * cache is reused across calls but the config is not, so a changed strategy takes effect on
     * the next stat.
     */
    private static class CacheStruct {
        private WaCacheInterface cache;
        private WaCacheConfig config;

        private CacheStruct(WaCacheInterface cache, WaCacheConfig config) {
            this.cache = cache;
            this.config = config;
        }
    }

    /**
     * 内部消息类型
     */
    public static final int MSG_UPLOAD = 1;
    /**
     * dispatchMessage treats MSG_SYNC and MSG_SYNC_ALT the same way: both flush caches and
     * components only. MSG_FLUSH also triggers an upload when a stat service class is set.
     * MSG_UPLOAD runs uploadWithQuota directly.
     */
    public static final int MSG_SYNC = 2;
    public static final int MSG_FLUSH = 3;
    public static final int MSG_SYNC_ALT = 4;

    /**
     * Bit flags that callers combine with | and pass to dispatchMessage. In this class
     * uploadWithQuota reads FLAG_SERVICE and flushAndStat reads FLAG_SYNC, both through hasFlag.
     */
    public static final int FLAG_SERVICE = 1;
    public static final int FLAG_SYNC = 1 << 1;
    public static final int FLAG_4 = 1 << 2;
    public static final int FLAG_8 = 1 << 3;

    /**
     * sendMessage(int) passes FLAG_NONE, so neither the service path nor a synchronous component
     * flush is selected.
     */
    protected static final int FLAG_NONE = 0;
    protected static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 1 << 1;

    /**
     * Passed unchanged to ConfigLoader by setAutoSystemConfig.
     */
    public enum AggTmCfg {
        DISABLE, // 关闭此项功能
        END;
    }

    public static class StatusCode {
        /**
         * 内部状态码
         */
        public static final int STATUS_INVALID = -1;
        public static final int STATUS_NONE = 0;
        public static final int STATUS_OK = 1;
        public static final int STATUS_FAIL = 2;
        public static final int STATUS_RETRY = 3;
        public static final int STATUS_4 = 4;
        public static final int STATUS_5 = 5;
        public static final int STATUS_6 = 6;
        public static final int STATUS_7 = 7;
        public static final int STATUS_8 = 8;
        public static final int STATUS_9 = 9;
        public static final int STATUS_10 = 10;
        public static final int STATUS_11 = 11;
    }

    /**
     * Handlers in this class read errorCode 0 as success and -1 as "no upload happened", and
     * return early without recording anything for -1. Any other value is a failure. uploadedSize
     * is compared against the remaining quota.
     */
    public static interface IUploadCallback<T> {
        void onUploadFinished(int errorCode, int uploadedSize, float compRatio, T result);
    }

    /**
     * uploadWithQuota hands -1 to this callback when the interval check refuses an upload. After
     * an actual attempt, UploadFinishHandler passes on the real error code.
     */
    public static interface IUploadServiceCallback {
        void onUploadFinished(int errorCode);
    }

    /**
     * 5 * 60 * 1000 = 300000 ms. flushStatus uses it as the minimum gap between status reports
     * that are not triggered by an upload.
     */
    private static final int UPLOAD_INTERVAL_MS = 5 * 60 * 1000;

    /**
     * 上传管理
     */
    static {
        // 应用启动
        WaApplication.startAutoUpload();
    }

    /**
     * Holds one cache per category and is created lazily by getCacheStruct. All reads and writes
     * synchronize on the map itself. Nothing in this class removes an entry, so a category's cache
     * lives as long as the process.
     */
    private static HashMap<String, WaCacheInterface> cacheMap = new HashMap<String, WaCacheInterface>();

    /**
     * Delegates to StringEscaper so callers can normalise values before putting them into a body.
     */
    public static String normalizeValue(String oldValue) {
        return StringEscaper.normalize(oldValue);
    }

    /**
     * Shared, stateless helper handed to IWaItem.onFillProtocolBodyData. Each build method only
     * sets the "lt" key: pv, st, ev, or the assigned value the item passes in.
     */
    private static IWaItem.IWaProtocolHelper protocolHelper = new IWaItem.IWaProtocolHelper() {

        @Override
        public void buildAssigned(HashMap<String, String> protoMap,
                String assignedLt) {
            protoMap.put("lt", assignedLt);

        }

        @Override
        public void buildPv(HashMap<String, String> protoMap) {
            protoMap.put("lt", "pv");
        }

        @Override
        public void buildSt(HashMap<String, String> protoMap) {
            protoMap.put("lt", "st");
        }

        @Override
        public void buildEv(HashMap<String, String> protoMap) {
            protoMap.put("lt", "ev");
        }
    };

    /**
     * 获取记录和缓存
     */
    private static CacheStruct getCacheStruct(String category,
            WaOperStrategyInterface waThreadStrategy) {
        // 应用启动
        WaApplication.startAutoUpload();
        // Calls startAutoUpload on every lookup, so the first stat for any category also starts
        // automatic uploading.
        WaCacheInterface cache = null;
        WaCacheConfig cacheConfig = null;
        // Creating a secondary cache calls getCacheStruct again for its related category while
        // this monitor is held. That nested call works because Java monitors are reentrant on the
        // same thread.
        synchronized (cacheMap) {
            cache = cacheMap.get(category);
            // A cache exists only after its first lookup. Creating it here under the lock means
            // two threads asking for a new category get the same instance.
            if (cache == null) {
                // 判断是否有关联的数据
                WaCategoryConfig waConfig = WaCategoryConfig.obtainConfig(category);
                String relatedCategory = waConfig.getRelatedCategory();
                // 优先初始化主
                if (relatedCategory != null) {
                    // The related category's cache is built first so that the cacheMap.get below
                    // finds it when linking. The nested call passes a null strategy and its
                    // returned config is discarded.
                    getCacheStruct(relatedCategory, null);
                }
                cache = CacheFactory.createCache(category);
                cacheMap.put(category, cache);
                // 设置次到主(如果有)的映射
                if (relatedCategory != null) {
                    WaCacheInterface relatedCache = cacheMap
                            .get(relatedCategory);
                    // Links the new secondary cache to its primary. With no related category,
                    // setRelatedCache is never called.
                    cache.setRelatedCache(relatedCache);
                }
            }
            // Runs on every call, for new and existing caches alike, so each stat gets a config
            // built from its own strategy argument.
            cacheConfig = CacheFactory.createConfig(category, cache, waThreadStrategy);
        }

        return new CacheStruct(cache, cacheConfig);
    }

    /**
     * init系统类别
     * 
     * @param appName
     */
    public static void init(String appName) {
        // 作为多进程信号量
        ParamConfig.lock();
        // 系统数据
        WaCategoryConfig.setAppName(appName);
        // 应用启动后，尝试上传数据
        uploadPending(true);
        // 解锁多进程信号量
        ParamConfig.unlock();
        // Marked as initialised only after the app name is set, the delayed upload is scheduled
        // and the multi-process lock is released.
        WaApplication.setInited(true);
    }

    /**
     * 通过用户设置category来覆盖此category的全部参数
     * 
     * @param category
     * @param waConfig
     */
    public static void setCategoryConfig(String category, WaCategoryConfig waConfig) {
        // A category with no related category may not contain "_". Breaking that rule only passes
        // a message to setDeviceId; the config below is still stored.
        if(waConfig.getRelatedCategory() == null && category.contains("_")){
            // 无关联类别的category不允许包含_
            WaApplication.getInstance().setDeviceId("independent category contains '_'");
        }
        // Replaces every setting of the category. A cache already in cacheMap keeps the
        // related-cache link it was created with.
        WaCategoryConfig.setConfig(category, waConfig);
    }

    /**
     * 设置系统数据判定的key
     * 
     * @param autoSystemHead
     * @param autoSystemBody
     * @param aggTmCfg
     * @param autoSystemAggBody
     */
    public static void setAutoSystemConfig(String[] autoSystemHead, String[] autoSystemBody, AggTmCfg aggTmCfg, String[] autoSystemAggBody) {
        // Stores the key lists and aggregation mode in ConfigLoader; nothing here checks them.
        ConfigLoader.setAutoSystemConfig(autoSystemHead, autoSystemBody, aggTmCfg, autoSystemAggBody);
    }

    /**
     * 系统数据
     * 
     */
    public static abstract class WaSystemData implements IWaItem {
        /**
         * Gives system data items an empty protocol-body fill, so subclasses add no "lt" or other
         * body keys unless they override it.
         */
        @Override
        public void onFillProtocolBodyData(IWaItem.IWaProtocolHelper helper, HashMap<String, String> protoMap, String assignedLt) {
            
        }
    }

    /**
     * Hands the item to WaSystemDataRegistry; nothing is stored in this class.
     */
    public static void setSystemData(WaSystemData waSystemData) {
        WaSystemDataRegistry.register(waSystemData);
    }

    /**
     * 测试者模式
     *
     */
    public static interface IWaTester {
        /**
         * Lets a tester supply a value that the upload code reads through getAp.
         */
        public interface IUploadingStateProvider {
            String getAp();
        }

        /**
         * onStat receives the cache item, config, body and keys of a stat; onUpload receives the
         * upload type and the buffered bytes.
         */
        void onStat(WaCacheItemInterface cacheItem, WaCacheConfig cacheConfig, WaBody waBody, String... keys);
        void onUpload(int uploadType, ByteArrayOutputStream baos);
    }

    /**
     * The tester is stored in WaCategoryConfig, so it applies to every category.
     */
    public static void setTester(IWaTester waTester) {
        WaCategoryConfig.setTester(waTester);
    }

    /**
     * Stored in WaCategoryConfig alongside the tester.
     */
    public static void setUploadingStateProvider(IWaTester.IUploadingStateProvider uploadingStateProvider) {
        WaCategoryConfig.setUploadingStateProvider(uploadingStateProvider);
    }

    /**
     * 仅仅触发服务定时器，不等待其上传完成
     */
    public static void uploadPending(boolean isDelay) {
        // The interval comes from getMobileUploadInterval when isDebugMode is true, and from
        // getUploadInterval otherwise.
        long uploadTimeInterval = 0;
        if (WaApplication.getInstance().isDebugMode()) {
            uploadTimeInterval = WaSetting.getMobileUploadInterval();
        } else {
            uploadTimeInterval = WaSetting.getUploadInterval();
        }
        // Passes a time one interval in the past, pushed forward by the upload delay when isDelay
        // is set. With an interval of 600000 and a delay of 10000, scheduleUpload receives now -
        // 590000. Without the delay it receives now - 600000.
        long elapsed = System.currentTimeMillis() - uploadTimeInterval;
        WaNet.scheduleUpload(elapsed + (isDelay ? WaSetting.getUploadDelay() : 0));
    }

    /**
     * Returns null when there is no builder or the built body has no key values. Otherwise it
     * looks up an attribute registered for the category's ev_ct and ev_ac pair, and only if none
     * is found asks the category config to match one.
     */
    private static HitAttribute findHitAttribute(String category, WaBodyBuilder bodyBuilder) {
        HitAttribute hitAttribute = null;
        if (bodyBuilder != null) {
            // Builds the body just for this lookup. statInternal builds the same builder again
            // afterwards.
            WaBody waBody = bodyBuilder.build();
            if (waBody.hasKeyValues()) {
                WaCategoryConfig waConfig = WaCategoryConfig.getConfig(category);
                HashMap<String, String> bodyMap = waBody.getKeyValueMap();
                hitAttribute = WaCategoryConfig.getHitAttribute(category, bodyMap.get("ev_ct"), bodyMap.get("ev_ac"));
                if (hitAttribute == null) {
                    hitAttribute = waConfig.matchHitAttribute(bodyMap.get("ev_ct"), bodyMap.get("ev_ac"));
                }
            }
        }
        return hitAttribute;
    }

    /**
     * Returns true only when a rate policy decides the event is not sampled, which tells
     * statInternal to drop it. Every other path returns false.
     */
    private static boolean applySampling(String category, WaBodyBuilder content, boolean isStat) {
        boolean isNotHitBySampler = false;
        // 内部逻辑，采样率控制
        HitAttribute waHitAttribute = findHitAttribute(category, content);
        if (waHitAttribute != null) {
            // When isStat is false the sampling policy is skipped entirely and only the
            // attribute's apply step runs below.
            if (isStat) {
                // 根据采样策略调整采样率
                int samplePolicy = waHitAttribute.getSamplePolicy();
                switch (samplePolicy) {
                case HitAttribute.POLICY_NONE:
                    break;
                // Stamps the body with the cached server date and a sample rate of 1. When no date
                // is cached, setDeviceId is called and the put still runs with the null date.
                case HitAttribute.POLICY_SERVER_DATE:
                    String cachedServerDate = HitAttribute.SampleHolder.getCachedServerDate();
                    if(cachedServerDate == null){
                        // 这种采样策略不正确
                        WaApplication.getInstance().setDeviceId("");
                    }
                    content.put("ev_sd", cachedServerDate);
                    content.put("ev_sr", String.valueOf(1));
                    break;
                // Asks the sample cache whether this event is sampled. A miss sets the drop result
                // and breaks out before the rate is written to the body.
                case HitAttribute.POLICY_RATE:
                    HitAttribute.SampleHolder.SampleCache waSamplePolicy = waHitAttribute.getSampleCache();
                    if (!waSamplePolicy.isHit()) {
                        isNotHitBySampler = true;
                        break;
                    }
                    // Writes the sample rate into ev_sr only for a non-empty builder, so an empty
                    // body gets no rate.
                    if (content != null && !content.isEmpty()) {
                        content.put("ev_sr", String.valueOf(waSamplePolicy.getSampleRate()));
                    }
                    break;
                default:
                    // 这种采样策略不正确
                    WaApplication.getInstance().setDeviceId("");
                    break;
                }
            }
            // 内部逻辑，自动所属判定
            waHitAttribute.apply(category, content);
        }
        return isNotHitBySampler;
    }

    /**
     * 仅做采样和所属判定，不做统计
     * 
     * @param category
     * @param content
     */
    public static void stat(String category, WaBodyBuilder content) {
        // Passes isStat false, so no event is ever dropped or given a sample rate here, and
        // nothing is cached or uploaded.
        applySampling(category, content, false);
    }

    /**
     * 自定义item的统计
     * 
     * @param category
     * @param allowCache
     * @param waItem
     * @param content
     * @param keys
     */
    public static void statWithCache(String category, boolean allowCache, IWaItem waItem, WaBodyBuilder content, String... keys) {
        // A fresh StatParams keeps the defaults for allowEmptyUuid and realtimeStatCallback; only
        // allowCache comes from the caller.
        StatParams waStatParams = new StatParams();
        waStatParams.allowCache = allowCache;
        statInternal(category, waStatParams, waItem, content, keys);
    }

    /**
     * 自定义item的统计
     *
     * @param category
     * @param waStatParams
     * @param waItem
     * @param content
     * @param keys
     */
    public static void statInternal(String category, StatParams waStatParams, IWaItem waItem, WaBodyBuilder content, String... keys) {
        // 条件判定，未命中采样时不统计
        boolean isNotHitBySampler = applySampling(category, content, true);
        // Sampling runs before the caching decision, so a dropped event is neither cached nor
        // sent.
        if (!isNotHitBySampler) {
            // With a null StatParams the defaults apply: caching on, empty uuid not allowed, no
            // realtime callback.
            boolean allowCache = waStatParams == null ? StatParams.ALLOW_CACHE_DEFAULT : waStatParams.allowCache;
            boolean allowEmptyUuid = waStatParams == null ? StatParams.ALLOW_EMPTY_UUID_DEFAULT : waStatParams.allowEmptyUuid;
            IRealtimeStatCallback realtimeStatCallback = waStatParams == null ? null : waStatParams.realtimeStatCallback;
            // 直接发送数据
            if (!allowCache) {
                // A direct send is skipped while WaCategoryConfig reports disabled, and the event
                // is then not cached either.
                if (!WaCategoryConfig.isDisabled()) {
                    sendStat(category, realtimeStatCallback, allowEmptyUuid, waItem, content, keys);
                }
            } else if (waItem != null) {
                // Only reached when caching is allowed and an item is given. A null waItem with
                // caching allowed records nothing.
                CacheStruct cacheStruct = getCacheStruct(category, waItem);
                WaBody waBody = null;
                if (content != null) {
                    waBody = content.build();
                }
                // A body with both key values and multi values is split up: each pv, value, sum,
                // long and added long becomes its own cached stat. Its key template is filled from
                // the body's key values through WaKeyBuilder.fill.
                if (waBody != null && waBody.hasKeyValues() && waBody.hasMultiValues()) {
                    HashMap<String, String> keyValueMap = waBody.getKeyValueMap();
                    MultiValueBody waTmpBody = waBody.getMultiValueBody();
                    if (waTmpBody.hasPvs()) {
                        Set<Map.Entry<String, String>> set = waTmpBody.getPvs().entrySet();
                        for (Map.Entry<String, String> entry : set) {
                            String pvKey = WaKeyBuilder.create(entry.getKey()).fill(keyValueMap).build();
                            // statItem goes back through statWithCache with caching on, so each
                            // piece passes sampling again. That new body holds only the one value,
                            // not the key values of the original.
                            statItem(category, waItem, WaBodyBuilder.create().putPv(pvKey, entry.getValue()), keys);                        
                        }
                    }
                    if (waTmpBody.hasValues()) {
                        Set<Map.Entry<String, ValueStruct>> set = waTmpBody.getValues().entrySet();
                        for (Map.Entry<String, ValueStruct> entry : set) {
                            String pvKey = WaKeyBuilder.create(entry.getKey()).fill(keyValueMap).build();
                            statItem(category, waItem, WaBodyBuilder.create().putValue(pvKey, entry.getValue().getValue()), keys);                        
                        }
                    }
                    if (waTmpBody.hasSums()) {
                        Set<Map.Entry<String, SumStruct>> set = waTmpBody.getSums().entrySet();
                        for (Map.Entry<String, SumStruct> entry : set) {
                            String key = entry.getKey();
                            SumStruct sumStruct = entry.getValue();
                            String pvKey = WaKeyBuilder.create(key).fill(keyValueMap).build();
                            // Carries sum, count and max together, so the cached entry keeps all
                            // three aggregates of the sum.
                            statItem(category, waItem, WaBodyBuilder.create().putSum(pvKey, sumStruct.getSum(), sumStruct.getCount(), sumStruct.getMax()), keys);
                        }
                    }
                    if (waTmpBody.hasLongs()) {
                        Set<Map.Entry<String, Long>> set = waTmpBody.getLongs().entrySet();
                        for (Map.Entry<String, Long> entry : set) {
                            String pvKey = WaKeyBuilder.create(entry.getKey()).fill(keyValueMap).build();
                            statItem(category, waItem, WaBodyBuilder.create().putLong(pvKey, entry.getValue()), keys);                        
                        }
                    }
                    if (waTmpBody.hasAddedLongs()) {
                        Set<Map.Entry<String, Long>> set = waTmpBody.getAddedLongs().entrySet();
                        for (Map.Entry<String, Long> entry : set) {
                            String pvKey = WaKeyBuilder.create(entry.getKey()).fill(keyValueMap).build();
                            // Uses addLong rather than putLong, keeping the two kinds of long
                            // values apart as they were in the source body.
                            statItem(category, waItem, WaBodyBuilder.create().addLong(pvKey, entry.getValue()), keys);                        
                        }
                    }
                } else {
                    // Wraps waItem for the cache. onFillProtocolBodyData reads the category config
                    // each time it runs, so the assigned lt reflects the config at fill time, not
                    // at stat time.
                    cacheStruct.cache.putData(new WaCacheItemInterface() {
                        @Override
                        public String getData(String key) {
                            return waItem.getData(key);
                        }

                        @Override
                        public void onFillProtocolBodyData(HashMap<String, String> protoMap) {
                            // 头信息
                            WaCategoryConfig waConfig = WaCategoryConfig.getConfig(category);
                            // “分配”每次都需要设置
                            String assignedLt = waConfig.getAssignedLt();
                            waItem.onFillProtocolBodyData(protocolHelper, protoMap, assignedLt);
                        }
                    }, cacheStruct.config, waBody, keys);
                }
            }
        }
    }
    
    /**
     * Always caches. statInternal uses it to store multi-value pieces, and sendStat uses it as the
     * fallback after a failed direct upload.
     */
    public static void statItem(String category, IWaItem waItem, WaBodyBuilder content, String... keys) {
        statWithCache(category, true, waItem, content, keys);
    }

    /**
     * 使用计时的方式 push -> pull -> push -> pull
     * @param category
     * @param key
     */
    public static void pushTime(String category, String key) {
        // Starts a timer for key in the category's cache; pullTime on the same category and key
        // reads it.
        CacheStruct cacheStruct = getCacheStruct(category, null);
        cacheStruct.cache.pushTime(key);
    }

    /**
     * 使用计时的方式 push -> pull -> push -> pull
     * @param category
     * @param key
     * @return
     */
    public static long pullTime(String category, String key) {
        // Returns whatever the cache's pullTime reports for the key.
        CacheStruct cacheStruct = getCacheStruct(category, null);
        return cacheStruct.cache.pullTime(key);
    }

    @Deprecated
    public static void stat(String category, boolean allowCache, WaBodyBuilder content, String... keys) {
        // The same TYPE_EV item is used by all three event-style stat overloads.
        IWaItem waItem = IWaItem.WaItemFactory.create(IWaItem.WaItemFactory.TYPE_EV);
        statWithCache(category, allowCache, waItem, content, keys);
    }

    /**
     * 自定义参数的统计
     *
     * @param category
     * @param waStatParams
     * @param content
     * @param keys
     */
    public static void stat(String category, StatParams waStatParams, WaBodyBuilder content, String... keys) {
        // Goes straight to statInternal, so the caller's StatParams, including allowEmptyUuid and
        // the realtime callback, are used as given.
        IWaItem waItem = IWaItem.WaItemFactory.create(IWaItem.WaItemFactory.TYPE_EV);
        statInternal(category, waStatParams, waItem, content, keys);
    }

    public static void stat(String category, WaBodyBuilder content, String... keys) {
        // Same as the deprecated overload with allowCache fixed to true.
        IWaItem waItem = IWaItem.WaItemFactory.create(IWaItem.WaItemFactory.TYPE_EV);
        statWithCache(category, true, waItem, content, keys);
    }

    @Deprecated
    public static void statKey(String category, WaKeyBuilder keyBuilder) {
        // A null builder gives a null key, which is passed on as-is to addPv with a count of 1.
        String pvKey = null;
        if (keyBuilder != null) {
            pvKey = keyBuilder.build();
        }
        statKey(category, pvKey, 1);
    }

    @Deprecated
    public static void statKey(String category, WaKeyBuilder keyBuilder,
            int num) {
        String pvKey = null;
        if (keyBuilder != null) {
            pvKey = keyBuilder.build();
        }
        statKey(category, pvKey, num);
    }

    @Deprecated
    public static void statKey(String category, String pvKey, int num) {
        // The (String[]) null cast makes keys itself null instead of a one-element array holding
        // null.
        stat(category, WaBodyBuilder.create().addPv(pvKey, num), (String[]) null);
    }

    public static void statDefault(String category, WaBodyBuilder content, String... keys) {
        // Uses the default item factory in place of TYPE_EV and always caches.
        IWaItem waItem = IWaItem.WaDefaultItemFactory.create();
        statWithCache(category, true, waItem, content, keys);
    }

    public static void statDefault(String category, boolean allowCache, WaBodyBuilder content, String... keys) {
        // Same as the overload above, with the caching choice left to the caller.
        IWaItem waItem = IWaItem.WaDefaultItemFactory.create();
        statWithCache(category, allowCache, waItem, content, keys);
    }

    /**
     * 实时上传统计数据，失败时转为缓存统计
     */
    private static void sendStat(String category, final IRealtimeStatCallback realtimeStatCallback, boolean allowEmptyUuid,
            IWaItem waItem, WaBodyBuilder content, String... keys) {
        // 跳过工作线程
        if (ThreadHelper.getLooper() == Looper.myLooper()) {
            // 死锁
            WaApplication.getInstance().setDeviceId("dead lock");
            // Returns at once when called on the ThreadHelper looper's thread. Nothing is sent or
            // cached, and the realtime callback is not called.
            return;
        }
        // 网络上传频控
        {
            // isMobile is taken from isDebugMode and handed to MobileQuotaCallback, which only
            // adjusts the quota when it is true.
            final boolean isMobile = WaApplication.getInstance().isDebugMode();
            long curTime = System.currentTimeMillis();

            long lastUploadedWaTime = WaSetting.getLastUploadedTime();
            long quotaTimeInterval = 0;
            // With no recorded upload time the elapsed interval stays 0, so only the stored quota
            // is available.
            if (lastUploadedWaTime > 0) {
                quotaTimeInterval = curTime - lastUploadedWaTime;
            }
            final long oldQuota = WaSetting.getQuota();
            // 剩余上传流量
            final long quota = oldQuota
            + WaCategoryConfig.getQuotaForInterval(quotaTimeInterval);
            // The subclass first lets MobileQuotaCallback update the quota, then tells the
            // realtime caller, then either caches the event or counts the success.
            uploadData(category, new MobileQuotaCallback(quota, curTime, isMobile) {
                @Override
                public void onUploadFinished(int errorCode, int uploadedSize, float compRatio, Object obj) {
                    super.onUploadFinished(errorCode, uploadedSize, compRatio, obj);
                    if (realtimeStatCallback != null) {
                        realtimeStatCallback.onRealtimeStatFinished(errorCode);
                    }
                    if (errorCode != 0) {
                        // 上传失败时转为缓存统计
                        statItem(category, waItem, content, keys);
                    } else {
                        // Adds 1 to the counter under this key for each successful direct send.
                        // handleUploadResult later reports the total as sv_lg_lns and subtracts it
                        // again.
                        ComponentManager.getInstance().addValue("E5FFFDF082B7E88B73195E0ED684035D", 1L, null);
                    }
                }
            }, allowEmptyUuid, waItem, content, keys);
        }
    }

    /**
     * Returns true once the data is handed to the cache's uploadData, not when the upload
     * succeeds. The result arrives later through uploadCallback.
     */
    private static boolean uploadData(String category,
            IUploadCallback<Object> uploadCallback, boolean allowEmptyUuid, IWaItem waItem, WaBodyBuilder content, String... keys) {
        boolean isOk = false;
        if (waItem == null) {
            // A null item is only logged with a stack trace; nothing is uploaded and the callback
            // is never called.
            Log.e("gzm_wa_WaEntry", "", new Throwable());
        } else {
            WaBody waBody = null;
            if (content != null) {
                waBody = content.build();
            }
            // A direct upload still goes through the category's cache, so it creates the cache if
            // this is the category's first use.
            CacheStruct cacheStruct = getCacheStruct(category, waItem);
            cacheStruct.cache.uploadData(new WaCacheItemInterface() {
                @Override
                public String getData(String key) {
                    return waItem.getData(key);
                }
                
                @Override
                public void onFillProtocolBodyData(
                        HashMap<String, String> protoMap) {
                    // 头信息
                    WaCategoryConfig waConfig = WaCategoryConfig.getConfig(category);
                    // “分配”每次都需要设置
                    String assignedLt = waConfig.getAssignedLt();
                    waItem.onFillProtocolBodyData(protocolHelper, protoMap, assignedLt);
                }
            }, uploadCallback, allowEmptyUuid, cacheStruct.config, waBody, keys);
            // true here only means the upload was handed to the cache; success or failure comes
            // back later through uploadCallback.
            isOk = true;
        }
        return isOk;
    }

    /**
     * 统计参数
     */
    public static class StatParams {
        /**
         * 默认缓存输出值
         */
        public static final boolean ALLOW_CACHE_DEFAULT = true;
        /**
         * With the default false, an upload whose uuid is empty is not allowed; this flag is
         * passed down to the cache's uploadData.
         */
        public static final boolean ALLOW_EMPTY_UUID_DEFAULT = false;
        /**
         * 是否允许缓存输出结果，不允许缓存时直接上传
         */
        public boolean allowCache = ALLOW_CACHE_DEFAULT;
        /**
         * Read only on the direct-send path; cached stats ignore it.
         */
        public boolean allowEmptyUuid = ALLOW_EMPTY_UUID_DEFAULT;
        /**
         * 实时上传结束后的回调
         */
        public IRealtimeStatCallback realtimeStatCallback = null;
    }

    /**
     * Called from sendStat's upload callback with the same error code, before the fallback to
     * caching.
     */
    public static interface IRealtimeStatCallback {
        void onRealtimeStatFinished(int errorCode);
    }

    /**
     * 移动网络下根据上传量更新流量配额
     */
    private static class MobileQuotaCallback implements IUploadCallback<Object> {
        /**
         * The quota available when the send started; compared against the uploaded size once it
         * finishes.
         */
        private long quota;
        private long curTime;
        private boolean isMobile;

        public MobileQuotaCallback(long quota, long curTime, boolean isMobile) {
            this.quota = quota;
            this.curTime = curTime;
            this.isMobile = isMobile;
        }

        @Override
        public void onUploadFinished(int errorCode, int uploadedSize, float compRatio, Object obj) {
            // -1 means no upload took place, so quota, times and error stats stay as they are.
            if (errorCode == -1) {
                return;
            } else if (errorCode == 0) {
                if (isMobile) {
                    // Going over the quota resets it to 0 and pushes the last upload time forward
                    // by the penalty delay. With a quota of 500 and 800 uploaded, 300 is over and
                    // getDelayForOverQuota(300) gives the delay. Uploading 200 instead saves 300,
                    // capped at getMaxQuota.
                    if (uploadedSize > quota) {
                        long overQuota = uploadedSize - quota;
                        WaSetting.setQuota(0);
                        long delayTime = WaCategoryConfig
                                .getDelayForOverQuota(overQuota);
                        WaSetting.setLastUploadedTime(curTime + delayTime);
                    } else {
                        long saveQuota = quota - uploadedSize;
                        saveQuota = (saveQuota > WaSetting.getMaxQuota()) ? WaSetting.getMaxQuota() : saveQuota;
                        WaSetting.setQuota(saveQuota);
                        WaSetting.setLastUploadedTime(curTime);
                    }
                    // 更新实时上传时间
                    WaSetting.setLastRealUploadedTime(curTime);

                    // On success the error stats are recorded only while the upload error count is
                    // at most 3. The failure branch below allows up to 4. Both record errorCode,
                    // the last HTTP error code and the user id in the system and forced
                    // categories.
                    if (!WaCategoryConfig.isInternalStatDisabled() && WaSetting.getUploadErrorCount() <= 3) {
                        int httpClientErrorCode = WaApplication.getLastErrorCode();

                        // 记录日志
                        WaEntry.stat(
                                "system",
                                WaBodyBuilder
                                        .create()
                                        .put("sv_upfail", String.valueOf(errorCode))
                                        .put("wa_errcodef",
                                                String.valueOf(httpClientErrorCode))
                                        .put("wa_errnt", WaApplication.getUserId()),
                                new String[0]);
                        WaEntry.stat(
                                "forced",
                                WaBodyBuilder
                                        .create()
                                        .put("svf_upfail", String.valueOf(errorCode))
                                        .put("wa_errcode",
                                                String.valueOf(httpClientErrorCode))
                                        .put("wa_errnt", WaApplication.getUserId()),
                                new String[0]);
                    }
                }
            } else {
                // The failure path leaves quota and upload times alone and only records the error
                // stats.
                if (!WaCategoryConfig.isInternalStatDisabled() && WaSetting.getUploadErrorCount() <= 4) {
                    int httpClientErrorCode = WaApplication.getLastErrorCode();

                    // 记录日志
                    WaEntry.stat("system",
                            WaBodyBuilder
                            .create()
                            .put("sv_upfail", String.valueOf(errorCode))
                            .put("wa_errcodef", String.valueOf(httpClientErrorCode))
                            .put("wa_errnt", WaApplication.getUserId()),
                            new String[0]);
                    WaEntry.stat("forced",
                            WaBodyBuilder
                            .create()
                            .put("svf_upfail", String.valueOf(errorCode))
                            .put("wa_errcode", String.valueOf(httpClientErrorCode))
                            .put("wa_errnt", WaApplication.getUserId()),
                            new String[0]);
                }
            }
        }
    }

    /**
     * Runs ComponentManager.flush on the calling thread when sync is true. Otherwise it posts the
     * flush to ThreadHelper queue 4 and returns before it runs.
     */
    private static void flushComponents(boolean sync) {
        if (sync) {
            ComponentManager.getInstance().flush();
        } else {
            ThreadHelper.post(4,
                    new Runnable() {
                        @Override
                        public void run() {
                            ComponentManager.getInstance().flush();
                        }
                    });
        }
    }

    /**
     * Used by every message except MSG_UPLOAD. Flushes all caches inline, then the components
     * either inline or queued.
     */
    private static void flushAndStat(int flag) {
        // Records the ThreadHelper thread time in the forced category once it exceeds 30 * 1000 =
        // 30000, unless internal stats are disabled.
        if (!WaCategoryConfig.isInternalStatDisabled() && ThreadHelper.getThreadTime() > 30 * 1000) {
            // 记录日志
            WaEntry.stat("forced", WaBodyBuilder.create().put("sv_thread_time", String.valueOf(ThreadHelper.getThreadTime())), new String[0]);
        }
        // FLAG_SYNC makes the component flush run on the calling thread. Without it the flush is
        // posted to ThreadHelper. The cache flush always runs inline.
        boolean sync = hasFlag(flag, FLAG_SYNC);

        // 触发各cache的刷新
        CacheFlusher.flush(true);
        // Runs after the cache flush, so components flush after the caches have been written.
        flushComponents(sync);
    }

    /**
     * Flushes like flushAndStat, then starts an upload through the same dispatcher.
     */
    private static void flushAndStartService(int flag) {
        flushAndStat(flag);
        
        // 存在统计服务时触发一次上传
        Class<? extends WaStatService> statServiceClazz = WaApplication.getInstance().getStatServiceClass();
        if (statServiceClazz != null) {
            // Re-enters dispatchMessage with flag 0, so the upload runs without FLAG_SERVICE and
            // the params are ignored. The nested call also runs flushStatus again, which is then
            // usually held back by the timer.
            dispatchMessage(MSG_UPLOAD, 0, (Object[]) null);
        }
    }

    /**
     * Starting at -1 lets the first timed check pass at once. Only the timed path updates it; a
     * report triggered by an upload does not.
     */
    private static long lastFlushTime = -1;
    /**
     * 上传后或每5分钟分批上报一次状态数据，每批最多30条
     */
    private static void flushStatus() {
        // An upload flag makes one report bypass the 5-minute timer and clears the flag, so the
        // next report waits for another upload or for the timer again.
        if (WaUploadState.isUploaded()) {
            WaUploadState.setUploaded(false);
        } else {
            long curTm = System.currentTimeMillis();
            // Reports only when more than 300000 ms have passed since the last timed report. A
            // call at lastFlushTime + 299999 returns without reporting.
            if (curTm > lastFlushTime + UPLOAD_INTERVAL_MS) {
                lastFlushTime = curTm;
            } else {
                return;
            }
        }
        HashMap<String, String> status = WaUploadState.getStatus();
        if (status != null && status.size() > 0) {
            Set<Map.Entry<String, String>> set = status.entrySet();
            if (set != null && set.size() > 0) {
                // 每30条记录一次
                final int MAX_DATA_COUNT = 30;
                int count = 0;
                // 原始数据
                HashMap<String, String> statusPart = new HashMap<String, String>();
                // Sends the status map in batches of at most 30 under category wa with event
                // status/flush. With 65 entries the batches hold 30, 30 and 5; the last is sent
                // because the iterator has no next entry.
                for (Iterator<Map.Entry<String, String>> it = set.iterator(); it.hasNext();) {
                    Map.Entry<String, String> entry = it.next();
                    count++;
                    statusPart.put(entry.getKey(), entry.getValue());
                    // 触发条件
                    if (count >= MAX_DATA_COUNT || !it.hasNext()) {
                        stat("wa",
                                WaBodyBuilder.create().setEventCategory("status")
                                        .setEventAction("flush").putAll(statusPart),
                                new String[0]);
                        // Clearing the batch map after each send keeps batches from overlapping.
                        // stat copies the entries through putAll before the clear.
                        count = 0;
                        statusPart.clear();
                    }
                }
            }
        }
    }
    /**
     * Returns true for every message, including unknown codes, so the result cannot signal
     * failure. Every call starts auto upload and may report status before acting on the message.
     */
    protected static boolean dispatchMessage(int msg, int flag, Object... params) {
        // 应用启动
        WaApplication.startAutoUpload();

        // 上报状态数据
        flushStatus();
        boolean ret = true;
        switch (msg) {
        // Only this case passes params on, and uploadWithQuota reads them only when FLAG_SERVICE
        // is set.
        case MSG_UPLOAD: {
            uploadWithQuota(flag, params);
            break;
        }
        case MSG_SYNC:
            flushAndStat(flag);
            break;
        case MSG_SYNC_ALT:
            flushAndStat(flag);
            break;
        case MSG_FLUSH:
            flushAndStartService(flag);
            break;
        // The literal codes 5 and 9 behave like MSG_FLUSH, and 8 behaves like MSG_SYNC.
        case 5:
            flushAndStartService(flag);
            break;
        case 8:
            flushAndStat(flag);
            break;
        case 9:
            flushAndStartService(flag);
            break;
        default:
            break;
        }
        return ret;
    }

    /**
     * Implements the raw callback type, so the result object arrives as Object and is cast to
     * File, the directory that was just uploaded.
     */
    private static class UploadFinishHandler implements IUploadCallback {
        private long quota;
        private long curTime;
        private boolean isForcedOnly;
        private boolean isWifi;
        private boolean isMobile;
        private long quotaTimeInterval;
        private long quotaRealTimeInterval;
        private IUploadServiceCallback uploadServiceCallback;
        private boolean isFromService;
        public UploadFinishHandler(
                long quota,
                long curTime,
                boolean isForcedOnly,
                boolean isWifi,
                boolean isMobile,
                long quotaTimeInterval,
                long quotaRealTimeInterval,
                IUploadServiceCallback waNetUploadCallbackRet,
                boolean isFromService) {
            this.quota = quota;
            this.curTime = curTime;
            this.isForcedOnly = isForcedOnly;
            this.isWifi = isWifi;
            this.isMobile = isMobile;
            this.quotaTimeInterval = quotaTimeInterval;
            this.quotaRealTimeInterval = quotaRealTimeInterval;
            this.uploadServiceCallback = waNetUploadCallbackRet;
            this.isFromService = isFromService;
        }
        
        @Override
        public void onUploadFinished(int errorCode, int uploadedSize, float compRatio, Object obj) {
            // The cast throws ClassCastException if the result is not a File.
            handleUploadResult(errorCode, uploadedSize, compRatio, (File) obj);
        }

        public void handleUploadResult(int errorCode, int uploadedSize, float compRatio, File lastUploadDir) {
            try {
                WaBodyBuilder waBodyBuilder = WaBodyBuilder.create();
                // Both early returns below still run the finally block, so the service callback
                // always hears the result. For -1 updateFailStatus changes no counter.
                if (errorCode == -1) {
                    return;
                } else if (errorCode == 0) {

                    // 无数据
                    if (uploadedSize == 0) {
                        return;
                    }
                    // The elapsed time since the last upload is recorded as the wifi or mobile
                    // period, depending on isWifi.
                    waBodyBuilder.put(isWifi ? "sv_wfup_period" : "sv_3gup_period",
                            String.valueOf(quotaTimeInterval));
                    // 把上传目录重命名
                    String uploadedPath = WaCategoryConfig
                            .getUploadedPath();
                    // 以防已被删除
                    new File(uploadedPath).mkdirs();
                    // The uploaded directory is renamed to the upload time, e.g.
                    // uploadedPath/1700000000000. Every other entry in uploadedPath is then
                    // deleted, so only the latest upload is kept.
                    String path = uploadedPath + "/" + curTime;
                    lastUploadDir.renameTo(new File(path));

                    // 删除旧目录
                    File[] uploadedFiles = new File(uploadedPath)
                            .listFiles();
                    // listFiles returns null when the path cannot be listed, and then nothing is
                    // deleted.
                    if (uploadedFiles != null) {
                        for (File file : uploadedFiles) {
                            // the directory just moved here is the last upload and stays
                            if (!file.getName().equals(String.valueOf(curTime))) {
                                WaFileUtil.delete(file);
                            }
                        }
                    }

                    // Same quota accounting as MobileQuotaCallback, plus stats. sv_reaquota is
                    // quota minus the uploaded size and can be negative; in that case sv_ovequota
                    // holds the excess.
                    if (isMobile) {
                        waBodyBuilder.put("sv_reaquota",
                                String.valueOf(quota - uploadedSize));
                        if (uploadedSize > quota) {
                            long overQuota = uploadedSize - quota;
                            WaSetting.setQuota(0);
                            long delayTime = WaCategoryConfig
                                    .getDelayForOverQuota(overQuota);
                            WaSetting.setLastUploadedTime(curTime + delayTime);

                            waBodyBuilder.put("sv_ovequota",
                                    String.valueOf(overQuota));
                        } else {
                            long saveQuota = quota - uploadedSize;
                            // 保存的配额不超过上限
                            WaSetting.setQuota((saveQuota > WaSetting.getMaxQuota()) ? WaSetting.getMaxQuota() : saveQuota);
                            WaSetting.setLastUploadedTime(curTime);

                            waBodyBuilder.put("sv_savquota",
                                    String.valueOf(saveQuota));
                        }
                        // 更新实时上传时间
                        if (!isForcedOnly) {
                            // The realtime upload time moves only when this upload was not limited
                            // to forced data.
                            waBodyBuilder.put(
                                    isWifi ? "sv_wfrup_period" : "sv_3grup_period",
                                            String.valueOf(quotaRealTimeInterval));
                            WaSetting.setLastRealUploadedTime(curTime);
                        }
                    }

                    // Also runs on success, while the error count is at most 3. It records
                    // svf_upfail with code 0, the last HTTP error code, and whether the service
                    // started the upload.
                    if (!WaCategoryConfig.isInternalStatDisabled() && WaSetting.getUploadErrorCount() <= 3) {
                        int httpClientErrorCode = WaApplication.getLastErrorCode();
                        // 记录日志
                        WaEntry.stat(
                                "forced",
                                WaBodyBuilder
                                        .create()
                                        .put("svf_upfail", String.valueOf(errorCode))
                                        .put("wa_errcode",
                                                String.valueOf(httpClientErrorCode))
                                        .put("wa_errnt", WaApplication.getUserId())
                                        .put("wa_upct", isFromService ? "1" : "0"),
                                new String[0]);
                        waBodyBuilder.put("sv_upfail",
                                String.valueOf(errorCode))
                                .put("wa_errcodef",
                                        String.valueOf(httpClientErrorCode))
                                        .put("wa_errnt", WaApplication.getUserId());
                    }
                } else {
                    // On failure the limit is an error count of 4. Quota, times and uploaded
                    // directories are left untouched, so the data stays for the next attempt.
                    if (!WaCategoryConfig.isInternalStatDisabled() && WaSetting.getUploadErrorCount() <= 4) {
                        int httpClientErrorCode = WaApplication.getLastErrorCode();
                        // 记录日志
                        WaEntry.stat(
                                "forced",
                                WaBodyBuilder
                                        .create()
                                        .put("svf_upfail", String.valueOf(errorCode))
                                        .put("wa_errcode",
                                                String.valueOf(httpClientErrorCode))
                                        .put("wa_errnt", WaApplication.getUserId())
                                .put("wa_upct", isFromService ? "1" : "0"),
                                new String[0]);
                        waBodyBuilder.put("sv_upfail",
                                String.valueOf(errorCode))
                                .put("wa_errcodef",
                                        String.valueOf(httpClientErrorCode))
                                        .put("wa_errnt", WaApplication.getUserId());
                    }
                }
                // Everything gathered above goes out in one system-category stat, and only if
                // something was added.
                if (!WaCategoryConfig.isInternalStatDisabled() && !waBodyBuilder.isEmpty()) {
                    WaEntry.stat("system", waBodyBuilder, new String[0]);
                }
                if (!WaCategoryConfig.isInternalStatDisabled()) {
                    // 默认无头
                    WaBodyBuilder waBodyBuilderForSize = WaBodyBuilder.create();
                    // Size and compression ratio are added only on success; the counters below are
                    // reported either way.
                    if (errorCode == 0) {
                        waBodyBuilderForSize.put("sv_upsize",
                                String.valueOf(uploadedSize))
                                .put("sv_upcompratio", String.valueOf(compRatio));
                    }
                    // 上报累计的日志行数和大小，并从所属组件中清理掉已上报的量
                    long logLines = ComponentManager.getInstance().getValue("E5FFFDF082B7E88B73195E0ED684035D", 0L);
                    if (logLines != 0) {
                        waBodyBuilderForSize.put("sv_lg_lns", String.valueOf(logLines));
                        ComponentManager.getInstance().addValue("E5FFFDF082B7E88B73195E0ED684035D", -logLines, null);
                    }
                    // The second counter is handled the same way: read, report as sv_lg_sz, then
                    // subtract what was reported.
                    long logSize = ComponentManager.getInstance().getValue("1114AA5B512B55CECADDF881C655BFA4", 0L);
                    if (logSize != 0) {
                        waBodyBuilderForSize.put("sv_lg_sz", String.valueOf(logSize));
                        ComponentManager.getInstance().addValue("1114AA5B512B55CECADDF881C655BFA4", -logSize, null);
                    }
                    // The user id is added only when there is something to report, so an empty
                    // body sends no stat.
                    if (!waBodyBuilderForSize.isEmpty()) {
                        waBodyBuilderForSize.put("wa_errnt",
                                WaApplication.getUserId());
                        WaEntry.stat("forced", waBodyBuilderForSize, new String[0]);
                    }
                }
                // 清理遗留文件并记录
                HashMap<String, String> deletedFileHashMap = new HashMap<String, String>();
                // cleanObsoleteFiles fills the map with what it deleted; a non-empty map is
                // recorded in the forced category.
                WaFileUtil.cleanObsoleteFiles(deletedFileHashMap);
                if (!WaCategoryConfig.isInternalStatDisabled() && deletedFileHashMap.size() > 0) {
                    // 记录日志
                    WaEntry.stat("forced", WaBodyBuilder.create().putAll(deletedFileHashMap), new String[0]);
                }
            } finally {
                // 此处更新重传
                updateFailStatus(errorCode);
                
                // Runs after updateFailStatus, whichever branch returned or threw, so a service
                // caller is always told the error code.
                if (uploadServiceCallback != null) {
                    uploadServiceCallback.onUploadFinished(errorCode);
                }
            }
        } 
        
        /**
         * 更新服务上传的失败计数
         * 
         * @param errorCode
         */
        private void updateFailStatus(int errorCode) {
            // Service uploads keep a failure counter. Each success takes it down by 1 but not
            // below 0, and each real failure adds 1. -1 is ignored.
            if (isFromService) {
                if (errorCode == 0) {
                    long uploadFailCount = WaSetting.getUploadFailCount();
                    if (uploadFailCount > 0) {
                        WaSetting.setUploadFailCount(uploadFailCount - 1);
                    }
                } else if (errorCode != -1) {
                    long uploadFailCount = WaSetting.getUploadFailCount();
                    // The counter stops at 20. From 19 a failure gives 20; once at 20, each
                    // further failure overwrites the disable date with the current time.
                    if (uploadFailCount < 20L) {
                        // A stored negative count is reset to 0 instead of being incremented.
                        uploadFailCount = uploadFailCount >= 0 ? uploadFailCount + 1 : 0;
                        WaSetting.setUploadFailCount(uploadFailCount);
                    } else {
                        // 首次中断
                        WaSetting.setDisableServiceUploadDate(System.currentTimeMillis());
                    }
                }
            } else {
                // A successful non-service upload lifts the service block once the disable date is
                // more than 345600000 ms (4 * 24 * 3600 * 1000) old, or lies in the future.
                if (errorCode == 0) {
                    // 重新启用服务上传
                    long disableServiceUploadDate = WaSetting.getDisableServiceUploadDate();
                    if (disableServiceUploadDate > 0) {
                        long duration = System.currentTimeMillis() - disableServiceUploadDate;
                        // 时间异常，或已经超过4天
                        if (duration < 0 || duration > 345600000L) {
                            WaSetting.clearDisableServiceUploadDate();
                            WaSetting.resetServiceUpload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only when uploads are disabled or WaNet.upload accepts the job. It returns
     * false when the interval check refuses, and stays false when neither isWifi nor isMobile is
     * set.
     */
    private static boolean uploadWithQuota(int flag, Object... params) {
        boolean isOk = false;
        // While uploads are disabled nothing is uploaded and the service callback is not called;
        // true is returned.
        if (WaCategoryConfig.isDisabled()) {
            // 假设成功，防止进入重发
            isOk = true;
        } else {
            IUploadServiceCallback waNetUploadCallbackRet = null;
            // FLAG_SERVICE marks a call from the stat service. Only then is params[0] taken as the
            // IUploadServiceCallback. Other callers' params are ignored.
            boolean isFromService = hasFlag(flag, FLAG_SERVICE);
            // The cast assumes that a service caller puts an IUploadServiceCallback first;
            // anything else there throws ClassCastException.
            if (isFromService && params != null && params.length  > 0) {
                waNetUploadCallbackRet = (IUploadServiceCallback) params[0];
            }

            // 网络上传频控
            {
                long curTime = System.currentTimeMillis();

                // 检测
                boolean isWifi = WaApplication.getInstance().isAutoUploadEnabled();
                // isWifi comes from isAutoUploadEnabled and isMobile from isDebugMode. With both
                // false nothing is uploaded and the callback never fires.
                boolean isMobile = WaApplication.getInstance().isDebugMode();
                if (isWifi || isMobile) {
                    long quotaTimeInterval = 0;
                    long quotaRealTimeInterval = 0;
                    long lastUploadedWaTime = WaSetting.getLastUploadedTime();
                    long lastRealUploadedWaTime = WaSetting.getLastRealUploadedTime();
                    boolean isForcedOnly = false;
                    // Without a recorded upload time no interval applies, and everything is
                    // uploaded at once.
                    if (lastUploadedWaTime > 0) {
                        long uploadTimeInterval = WaCategoryConfig.getUploadInterval();

                        // 上传间隔
                        quotaTimeInterval = curTime - lastUploadedWaTime;
                        // 超过定时器时间强制上传
                        if (quotaTimeInterval >= uploadTimeInterval) {

                        } else {
                            // Inside the interval an upload can still go ahead when the service
                            // asks for it, or when WaNet's own last upload is at least one
                            // interval old. Without wifi it is limited to forced data.
                            long timeInterval = curTime - WaNet.getLastUploadTime();
                            if (isFromService || timeInterval >= uploadTimeInterval) {
                                // 非wifi时只上传强制数据
                                if (!isWifi) {
                                    isForcedOnly = true;
                                }
                            } else {
                                // Refused: the service caller hears -1 and false is returned, so
                                // no handler runs and no state changes.
                                if (waNetUploadCallbackRet != null) {
                                    waNetUploadCallbackRet.onUploadFinished(-1);
                                }
                                // 返回重传
                                return false;
                            }
                        }
                    }

                    // 上传间隔实时
                    if (lastRealUploadedWaTime > 0) {
                        // Time since the last realtime upload, 0 when none is recorded. It is only
                        // reported by the handler.
                        quotaRealTimeInterval = curTime - lastRealUploadedWaTime;
                    }
                    final long oldQuota;
                    // 剩余上传流量
                    final long quota;
                    final long maxUploadSize;
                    // Mobile uploads are capped by a size derived from the stored quota plus the
                    // quota earned over the interval. Wifi uploads use a fixed cap and a quota of
                    // 0, which the handler ignores because isMobile is false.
                    if (isMobile) {
                        oldQuota = WaSetting.getQuota();
                        quota = oldQuota
                                + WaCategoryConfig.getQuotaForInterval(quotaTimeInterval);
                        maxUploadSize = WaCategoryConfig.getMaxUploadSize(quota);
                    } else {
                        oldQuota = quota = 0;
                        maxUploadSize = WaSetting.getWifiMaxUploadSize();
                    }

                    // 如果是强制上传，只上传当前目录
                    String forceUploadingPath = WaFileUtil.getPath(WaCategoryConfig.DIR_FORCED);
                    // Every directory type except DIR_FORCED goes into levelPaths. DIR_FORCED is
                    // passed separately as the forced path.
                    ArrayList<String> levelPaths = new ArrayList<String>();
                    // Every directory type except DIR_FORCED goes into levelPaths in dirTypes
                    // order; DIR_FORCED is passed on its own as forceUploadingPath.
                    for (int type : WaCategoryConfig.dirTypes) {
                        if (type != WaCategoryConfig.DIR_FORCED) {
                            String dirName = WaFileUtil.getPath(type);
                            levelPaths.add(dirName);
                        }
                    }

                    // The handler gets every value measured here, so quota accounting uses the
                    // same curTime and intervals as the decision to upload.
                    isOk = WaNet.upload(
                            isWifi,
                            isMobile,
                            maxUploadSize,
                            isForcedOnly,
                            forceUploadingPath,
                            levelPaths,
                            isFromService,
                            new UploadFinishHandler(quota, curTime, isForcedOnly, isWifi, isMobile, quotaTimeInterval, quotaRealTimeInterval, waNetUploadCallbackRet, isFromService)
                    );
                }
            }
        }
        return isOk;
    }

    /**
     * True when the two masks share a bit. With flag 3 and FLAG_SYNC 2, 3 & 2 = 2, so the result
     * is true; with flag 1 it is 0, so false.
     */
    private static boolean hasFlag(int flag, int flag2) {
        return (flag & flag2) > 0;
    }

    /**
     * 应用配置项
     * 
     * @return
     */
    public static boolean applyConfigValue(int wactype, String value) {
        // Always returns true, whether the value was applied, rejected or the type unknown.
        boolean isOk = true;
        switch (wactype) {
        // Type 1 applies the value only after writeParam succeeds, so a value that could not be
        // stored is not applied.
        case 1:
            Log.d("gzm_wa_disable", "disable wa");
            boolean isWriteParamSuccess = ParamConfig.writeParam(value);
            if (isWriteParamSuccess) {
                ParamConfig.applyParam(value);
            }
            break;
        case 2:
            // A non-numeric or null value throws NumberFormatException and the setting stays
            // unchanged. The value is passed to setDeviceId instead.
            try {
                WaSetting.setCompressFrequency(Long.valueOf(value).longValue());
            } catch (NumberFormatException e) {
                WaApplication.getInstance().setDeviceId(value);
            }
            break;
        case 3:
            // Type 3 follows the same rule as type 2, parsing the value as an int.
            try {
                WaSetting.setUploadFrequency(Integer.valueOf(value).intValue());
            } catch (NumberFormatException e) {
                WaApplication.getInstance().setDeviceId(value);
            }
            break;
        case 4:
            // A null or empty name is ignored, so the current app name stays.
            if (value != null && value.length() > 0) {
                WaCategoryConfig.setAppName(value);
            }
            break;
        }
        return isOk;
    }

    /**
     * Returns dispatchMessage's result, which is true for every message.
     */
    public static boolean sendMessage(int msg) {
        return dispatchMessage(msg, FLAG_NONE, (Object[]) null);
    }

    /**
     * Lets the caller choose the flags, e.g. FLAG_SYNC to flush components on the calling thread.
     */
    public static void sendMessage(int msg, int flag) {
        dispatchMessage(msg, flag, (Object[]) null);
    }

    /**
     * A null listener is ignored, so an existing listener for the category stays registered.
     */
    public static void addListener(String category, WaListenerInterface listener) {
        if (listener != null) {
            WaNet.addListener(category, listener);
        }
    }

    /**
     * Removes the category's listener from WaNet whatever was registered.
     */
    public static void removeListener(String category) {
        WaNet.removeListener(category);
    }

    /**
     * Listeners receive an invoked type, a message and a helper; the INVOKED_TYPE constants give
     * the three invoked types.
     */
    public static interface WaListenerInterface {
        /**
         * 上传类型
         */
        public static final int INVOKED_TYPE_UPLOADING = 1;
        public static final int INVOKED_TYPE_UPLOADING_END = 2;
        public static final int INVOKED_TYPE_UPLOADED_RET = 3;

        /**
         * The helper lets a listener read or change the data being uploaded.
         */
        public void onInvoked(int invokedType, String uploadMsg, InvokeHelper helper);
        /**
         * The E_INFO constants are plain string values for a listener to compare against.
         */
        public interface InvokeHelper {
            /**
             * wa of is invalid
             */
            public static final String E_INFO_OVERFLOW_INVALID = "of_invalid";
            /**
             * none of  wa
             */
            public static final String E_INFO_OVERFLOW_NONE = "of_none";
            /**
             * ok of  wa by wifi
             */
            public static final String E_INFO_OVERFLOW_OK_WIFI = "of_ok_wifi";
            /**
             * wifi of  wa
             */
            public static final String E_INFO_OVERFLOW_WIFI = "of_wifi";
            /**
             * ok of  wa by mobile
             */
            public static final String E_INFO_OVERFLOW_OK_MOBILE = "of_ok_mobile";
            /**
             * mobile of  wa
             */
            public static final String E_INFO_OVERFLOW_MOBILE = "of_mobile";
            public boolean isDataWrote();
            public boolean replaceDataForTest(byte[] data, Map<String, String> helper);
            public boolean writeLine(String uuid);
            public boolean writeLine(Map<String, String> scope);
            public void setUploadParams(long etag, int date);
            public String getUploadedInfo();
            public boolean isUploaded();
        }
    }
}
