// Stand-in for the Kingdee Cosmic platform (not the platform's code): the one in-memory store, entity -> (id -> record).
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1000000000L);
    /** entity + "#" + id of every record stored or removed since reset, in order. */
    private static final Set<String> CHANGED = Collections.synchronizedSet(new LinkedHashSet<>());
    /** per thread: the records as they were before each change, for TX rollback. */
    private static final ThreadLocal<List<Object[]>> JOURNAL = new ThreadLocal<>();

    private DataStore() {
    }

    public static synchronized void reset() {
        TABLES.clear();
        CHANGED.clear();
        IDS.set(1000000000L);
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static String canonical(String entity) {
        return "bos_adminorg".equals(entity) ? "bos_org" : entity;
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(canonical(entity), k -> new LinkedHashMap<>());
    }

    public static Long toId(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk == null || "".equals(pk)) {
            return null;
        }
        return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString().trim());
    }

    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : table(entity).values()) {
            list.add(o.copy());
        }
        return list;
    }

    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : table(entity).values()) {
            if (QFilter.testAll(filters, o)) {
                list.add(o.copy());
            }
        }
        return list;
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject o = table(entity).get(toId(pk));
        return o == null ? null : o.copy();
    }

    public static synchronized boolean exists(String entity, Object pk) {
        return table(entity).containsKey(toId(pk));
    }

    public static synchronized void put(DynamicObject obj) {
        String entity = canonical(obj.getDataEntityType().getName());
        giveIds(obj);
        DynamicObject stored = obj.copy();
        blankNulls(stored);
        Long id = toId(obj.getPkValue());
        journal(entity, id);
        table(entity).put(id, stored);
        CHANGED.add(entity + "#" + id);
    }

    public static synchronized DynamicObject remove(String entity, Object pk) {
        Long id = toId(pk);
        journal(canonical(entity), id);
        CHANGED.add(canonical(entity) + "#" + id);
        return table(entity).remove(id);
    }

    /** The records stored since reset (their current state), by entity; removed ones left out. */
    public static synchronized Map<String, List<DynamicObject>> changed() {
        Map<String, List<DynamicObject>> map = new LinkedHashMap<>();
        synchronized (CHANGED) {
            for (String key : CHANGED) {
                int at = key.lastIndexOf('#');
                DynamicObject o = table(key.substring(0, at)).get(Long.valueOf(key.substring(at + 1)));
                if (o != null) {
                    map.computeIfAbsent(key.substring(0, at), k -> new ArrayList<>()).add(o.copy());
                }
            }
        }
        return map;
    }

    public static void clearChanged() {
        CHANGED.clear();
    }

    /** Starts (or continues) this thread's journal and returns its position. */
    public static int mark() {
        if (JOURNAL.get() == null) {
            JOURNAL.set(new ArrayList<>());
        }
        return JOURNAL.get().size();
    }

    /** Undoes this thread's changes made after the position that mark() returned. */
    public static synchronized void rollbackTo(int mark) {
        List<Object[]> journal = JOURNAL.get();
        if (journal == null) {
            return;
        }
        for (int i = journal.size() - 1; i >= mark; i--) {
            Object[] entry = journal.remove(i);
            Map<Long, DynamicObject> table = table((String) entry[0]);
            if (entry[2] == null) {
                table.remove((Long) entry[1]);
            } else {
                table.put((Long) entry[1], (DynamicObject) entry[2]);
            }
        }
    }

    private static void journal(String entity, Long id) {
        List<Object[]> journal = JOURNAL.get();
        if (journal != null) {
            journal.add(new Object[]{entity, id, table(entity).get(id)});
        }
    }

    private static void giveIds(DynamicObject obj) {
        if (toId(obj.getPkValue()) == null || toId(obj.getPkValue()) == 0L) {
            obj.set("id", newId());
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                rows.renumber();
                for (DynamicObject row : rows) {
                    giveIds(row);
                }
            }
        }
    }

    private static void blankNulls(DynamicObject obj) {
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            if (e.getValue() == null) {
                e.setValue("");
            } else if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    blankNulls(row);
                }
            }
        }
    }
}
