/*
 * Aggregates one category's stats in memory and writes them out as text lines. putData turns each
 * stat into an Entry whose id comes from its key values and key data; a stat with an id already
 * cached is merged into that entry and raises its count. uploadData sends a single stat at once
 * without caching it. A cache linked to a main cache through setRelatedCache never flushes itself:
 * the main cache writes the related caches' lines into its own file and clears them when the save
 * succeeds. Entries and relatedCaches are guarded by the cache's own lock, and start times by a
 * separate lock on times.
 */
package com.ds.base.wa.cache;

import com.ds.base.wa.WaEntry;
import com.ds.base.wa.app.WaApplication;
import com.ds.base.wa.component.ComponentManager;
import com.ds.base.wa.config.ConfigLoader;
import com.ds.base.wa.config.WaCategoryConfig;
import com.ds.base.wa.file.WaFileUtil;
import com.ds.base.wa.net.WaNet;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A category's cache: one entry per distinct key values (and key data), aggregated. Lines are
 * '`'-separated name=value fields: the protocol fields, "cg" (the category), the key values, the
 * key data, the system body data, then "pv:", "val:", "sum:" (sum,count,max), "lng:" and "add:"
 * fields and "_n", the number of stats merged.
 */
class WaCache implements WaCacheInterface {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static class Entry {
        WaCacheItemInterface item;
        HashMap<String, String> keyValues = new HashMap<String, String>();
        LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
        MultiValueBody values = new MultiValueBody();
        /**
         * Starts at 1 for the stat that created the entry; each merge adds one, and the total is
         * written as "_n".
         */
        long count = 1;
        String id;
    }

    private final String category;
    private WaCache mainCache;
    private final ArrayList<WaCache> relatedCaches = new ArrayList<WaCache>();
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<String, Entry>();
    private final HashMap<String, Long> times = new HashMap<String, Long>();

    WaCache(String category) {
        this.category = category;
    }

    @Override
    public void setRelatedCache(WaCacheInterface relatedCache) {
        if (relatedCache instanceof WaCache) {
            mainCache = (WaCache) relatedCache;
            // The main cache's lock is taken because its flush copies relatedCaches while holding
            // that same lock.
            synchronized (mainCache) {
                mainCache.relatedCaches.add(this);
            }
        }
    }

    private Entry newEntry(WaCacheItemInterface item, WaBody body, String[] keys) {
        Entry e = new Entry();
        e.item = item;
        if (body != null) {
            e.keyValues.putAll(body.getKeyValueMap());
            e.values.merge(body.getMultiValueBody());
        }
        if (keys != null) {
            for (String key : keys) {
                e.data.put(key, item.getData(key));
            }
        }
        // The id is built before the system body data is added, so system values that change
        // between stats do not split entries. The TreeMap makes the id independent of key order:
        // key values {b=2, a=1} with data {k=x} give "{a=1, b=2}|{k=x}".
        e.id = new TreeMap<String, String>(e.keyValues) + "|" + e.data;
        // System body data is read when the stat is recorded; when stats merge, the newer stat's
        // values replace the older ones.
        for (String key : ConfigLoader.getSystemBody()) {
            e.data.put(key, WaSystemDataRegistry.getData(key));
        }
        return e;
    }

    private static void onStat(WaCacheItemInterface item, WaCacheConfig config, WaBody body, String[] keys) {
        WaEntry.IWaTester tester = WaCategoryConfig.getTester();
        if (tester != null) {
            tester.onStat(item, config, body, keys);
        }
    }

    @Override
    public void putData(WaCacheItemInterface item, WaCacheConfig config, WaBody body, String... keys) {
        onStat(item, config, body, keys);
        // The entry is built outside the lock, so the lock only covers the lookup and the merge.
        Entry e = newEntry(item, body, keys);
        synchronized (this) {
            Entry old = entries.get(e.id);
            if (old == null) {
                entries.put(e.id, e);
            } else {
                old.values.merge(e.values);
                old.data.putAll(e.data);
                old.count++;
            }
        }
    }

    @Override
    public void uploadData(WaCacheItemInterface item, WaEntry.IUploadCallback<Object> callback,
            boolean allowEmptyUuid, WaCacheConfig config, WaBody body, String... keys) {
        onStat(item, config, body, keys);
        // The line is built from a fresh entry, so it always carries "_n" 1, and nothing is added
        // to the cache.
        WaNet.uploadLine(category, toLine(newEntry(item, body, keys)), allowEmptyUuid, callback);
    }

    private String toLine(Entry e) {
        LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
        HashMap<String, String> proto = new HashMap<String, String>();
        e.item.onFillProtocolBodyData(proto);
        // Fields are put in a fixed order: protocol, cg, key values, key data, agg system data,
        // then the pv, val, sum, lng and add groups, then _n. A later put with the same name
        // replaces the value but keeps the field's first position.
        fields.putAll(proto);
        fields.put("cg", category);
        fields.putAll(e.keyValues);
        fields.putAll(e.data);
        // System agg body values are read at line-writing time only in END mode.
        if (ConfigLoader.getAggTmCfg() == WaEntry.AggTmCfg.END) {
            // read when the aggregation ends
            for (String key : ConfigLoader.getSystemAggBody()) {
                fields.put(key, WaSystemDataRegistry.getData(key));
            }
        }
        MultiValueBody m = e.values;
        fields.putAll(prefixed("pv:", m.getPvs()));
        for (Map.Entry<String, ValueStruct> v : m.getValues().entrySet()) {
            fields.put("val:" + v.getKey(), v.getValue().getValue());
        }
        for (Map.Entry<String, SumStruct> s : m.getSums().entrySet()) {
            SumStruct sum = s.getValue();
            // Written as sum,count,max, for example "15,3,9".
            fields.put("sum:" + s.getKey(), sum.getSum() + "," + sum.getCount() + "," + sum.getMax());
        }
        fields.putAll(prefixed("lng:", m.getLongs()));
        fields.putAll(prefixed("add:", m.getAddedLongs()));
        fields.put("_n", String.valueOf(e.count));
        String[] filterKeys = WaApplication.getInstance().getFilterKeys();
        if (filterKeys != null) {
            // Filter keys are removed after every field is in place, so they can drop any field,
            // cg and _n included.
            fields.keySet().removeAll(Arrays.asList(filterKeys));
        }
        return WaNet.toLine(fields);
    }

    private static LinkedHashMap<String, String> prefixed(String prefix, Map<String, ?> map) {
        LinkedHashMap<String, String> out = new LinkedHashMap<String, String>();
        for (Map.Entry<String, ?> e : map.entrySet()) {
            out.put(prefix + e.getKey(), String.valueOf(e.getValue()));
        }
        return out;
    }

    /**
     * Runs under this cache's lock. The main cache calls this on its related caches while holding
     * its own lock, so locks are always taken main first, then related.
     */
    private synchronized void appendLines(List<String> lines) {
        for (Entry e : entries.values()) {
            lines.add(toLine(e));
        }
    }

    @Override
    public void flush() {
        if (mainCache != null) {
            // written with the main category's lines
            return;
        }
        synchronized (this) {
            ArrayList<String> lines = new ArrayList<String>();
            appendLines(lines);
            // The related list is copied, so the same set of caches is read here and cleared after
            // the save.
            ArrayList<WaCache> related = new ArrayList<WaCache>(relatedCaches);
            for (WaCache cache : related) {
                cache.appendLines(lines);
            }
            // With nothing cached in this cache or any related one, no file is made.
            if (lines.isEmpty()) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            for (String line : lines) {
                sb.append(line).append('\n');
            }
            byte[] data = sb.toString().getBytes(UTF8);
            int dirType = WaCategoryConfig.getConfig(category).getDirType();
            File file = WaFileUtil.newFile(dirType, category);
            // Entries are cleared only when the save reports success; otherwise they stay cached
            // and go into the next flush.
            if (WaApplication.getInstance().saveToFile(data, file)) {
                entries.clear();
                for (WaCache cache : related) {
                    synchronized (cache) {
                        cache.entries.clear();
                    }
                }
                // log lines and size, reported and lowered after uploads
                ComponentManager.getInstance().addValue("E5FFFDF082B7E88B73195E0ED684035D", lines.size(), null);
                ComponentManager.getInstance().addValue("1114AA5B512B55CECADDF881C655BFA4", data.length, null);
            }
        }
    }

    @Override
    public void pushTime(String key) {
        synchronized (times) {
            // A second push for the same key replaces the earlier start.
            times.put(key, System.currentTimeMillis());
        }
    }

    @Override
    public long pullTime(String key) {
        Long start;
        synchronized (times) {
            // Removing the start means each push is pulled once. A push at 1000 ms pulled at 1250
            // ms gives 250, and a second pull gives -1.
            start = times.remove(key);
        }
        return start == null ? -1 : System.currentTimeMillis() - start;
    }
}
