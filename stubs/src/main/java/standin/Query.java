// Part of the host stand-in: evaluates QFilters, select lists ("a.b as c"), entry expansion and order-by
// over the store's rows, in Java.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** Whole rows (copies) of the entity that pass every filter, ordered. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : Store.get().rows(entity)) {
            if (test(filters, row, Collections.emptyMap())) {
                result.add(row);
            }
        }
        Map<String, Boolean> order = orderKeys(orderBy);
        if (!order.isEmpty()) {
            result.sort(comparator(order, (r, key) -> first(values(r, key, Collections.emptyMap()))));
        }
        return result;
    }

    /** Flat rows with one value per select field (by alias), one row per entry row when entry fields are used. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType entityType = Meta.form(entity).entityType();
        List<String[]> select = parseSelect(selectFields);
        Set<String> expand = new LinkedHashSet<>();
        for (String[] s : select) {
            addExpand(entityType, s[0], expand);
        }
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            addExpand(entityType, f, expand);
        }
        Map<String, Boolean> order = orderKeys(orderBy);
        for (String key : order.keySet()) {
            addExpand(entityType, key, expand);
        }
        List<Object[]> contexts = new ArrayList<>();
        for (DynamicObject row : Store.get().rows(entity)) {
            for (Map<String, DynamicObject> binding : bindings(row, expand)) {
                if (test(filters, row, binding)) {
                    contexts.add(new Object[] {row, binding});
                }
            }
        }
        if (!order.isEmpty()) {
            contexts.sort(comparator(order, (c, key) -> first(values((DynamicObject) c[0], key, binding(c)))));
        }
        DynamicObjectType type = new DynamicObjectType(entity);
        for (String[] s : select) {
            type.addProperty(new DynamicProperty(s[1], Object.class, null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Object[] c : contexts) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject out = new DynamicObject(type);
            for (String[] s : select) {
                Object v = first(values((DynamicObject) c[0], s[0], binding(c)));
                out.values().put(s[1], norm(v));
            }
            result.add(out);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, DynamicObject> binding(Object[] c) {
        return (Map<String, DynamicObject>) c[1];
    }

    public static List<String[]> parseSelect(String selectFields) {
        List<String[]> select = new ArrayList<>();
        if (selectFields == null) {
            return select;
        }
        for (String part : selectFields.split(",")) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] words = s.split("\\s+");
            String alias = words.length >= 3 && "as".equalsIgnoreCase(words[words.length - 2]) ? words[words.length - 1]
                    : words.length == 2 ? words[1] : words[0];
            select.add(new String[] {words[0], alias});
        }
        return select;
    }

    private static void addExpand(DynamicObjectType type, QFilter f, Set<String> expand) {
        addExpand(type, f.getProperty(), expand);
        for (QFilter.QFilterNest n : f.getNests(true)) {
            addExpand(type, n.getFilter(), expand);
        }
    }

    private static void addExpand(DynamicObjectType type, String path, Set<String> expand) {
        if (path == null) {
            return;
        }
        String head = path.split("\\.")[0];
        if (type.getProperty(head) instanceof EntryProp && path.contains(".")) {
            expand.add(head);
        }
    }

    private static List<Map<String, DynamicObject>> bindings(DynamicObject row, Set<String> entries) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (String entry : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            DynamicObjectCollection rows = row.getDynamicObjectCollection(entry);
            for (Map<String, DynamicObject> b : result) {
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> nb = new HashMap<>(b);
                    nb.put(entry, null);
                    next.add(nb);
                }
                for (DynamicObject r : rows) {
                    Map<String, DynamicObject> nb = new HashMap<>(b);
                    nb.put(entry, r);
                    next.add(nb);
                }
            }
            result = next;
        }
        return result;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /** Every value the path reaches from the row (several through entries and multi-basedata). */
    public static List<Object> values(DynamicObject row, String path, Map<String, DynamicObject> binding) {
        if (row == null) {
            return Collections.singletonList(null);
        }
        if (row.values().containsKey(path)) {
            return Collections.singletonList(row.get(path));
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        if (binding.containsKey(head)) {
            DynamicObject bound = binding.get(head);
            return rest == null ? Collections.singletonList(bound) : values(bound, rest, Collections.emptyMap());
        }
        IDataEntityProperty p = row.getDataEntityType().getProperty(head);
        if (p == null && !row.values().containsKey(head)) {
            if (head.endsWith("_id") || "id".equals(path)) {
                return Collections.singletonList(row.get(head));
            }
            if (path.matches("\\d+")) {
                return Collections.singletonList(path); // a number stands for itself, as in "1 = 2"
            }
            throw new KDBizException("实体" + row.getDataEntityType().getName() + "不存在属性" + path);
        }
        if (p instanceof BasedataProp && "id".equals(rest)) {
            return Collections.singletonList(row.get(head + "_id"));
        }
        Object v = row.get(head);
        if (rest == null) {
            if (v instanceof DynamicObjectCollection) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    ids.add(r.containsProperty("fbasedataid") ? r.get("fbasedataid_id") : r);
                }
                return ids.isEmpty() ? Collections.singletonList(null) : ids;
            }
            return Collections.singletonList(v);
        }
        if (v instanceof DynamicObject) {
            return values((DynamicObject) v, rest, Collections.emptyMap());
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> all = new ArrayList<>();
            for (DynamicObject r : (DynamicObjectCollection) v) {
                all.addAll(values(r, rest, Collections.emptyMap()));
            }
            return all.isEmpty() ? Collections.singletonList(null) : all;
        }
        return Collections.singletonList(null);
    }

    public static boolean test(QFilter[] filters, DynamicObject row, Map<String, DynamicObject> binding) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(f, row, binding)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean test(QFilter f, DynamicObject row, Map<String, DynamicObject> binding) {
        boolean result = compare(values(row, f.getProperty(), binding), f.getCP(), f.getValue());
        for (QFilter.QFilterNest n : f.getNests(true)) {
            if ("or".equals(n.getOp())) {
                result = result || test(n.getFilter(), row, binding);
            } else {
                result = result && test(n.getFilter(), row, binding);
            }
        }
        return result;
    }

    private static boolean compare(List<Object> values, String cp, Object expected) {
        String op = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        switch (op) {
            case "=":
                return values.stream().anyMatch(v -> equal(v, expected));
            case "!=":
            case "<>":
                return values.stream().noneMatch(v -> equal(v, expected));
            case "in":
                return values.stream().anyMatch(v -> items(expected).stream().anyMatch(e -> equal(v, e)));
            case "not in":
                return values.stream().noneMatch(v -> items(expected).stream().anyMatch(e -> equal(v, e)));
            case "is null":
                return values.stream().anyMatch(Query::empty);
            case "is not null":
                return values.stream().anyMatch(v -> !empty(v));
            case "like":
            case "ftlike":
                return values.stream().anyMatch(v -> v != null && like(v.toString(), String.valueOf(expected)));
            case "not like":
                return values.stream().noneMatch(v -> v != null && like(v.toString(), String.valueOf(expected)));
            case ">":
                return values.stream().anyMatch(v -> order(v, expected) > 0);
            case ">=":
                return values.stream().anyMatch(v -> order(v, expected) >= 0);
            case "<":
                return values.stream().anyMatch(v -> order(v, expected) < 0);
            case "<=":
                return values.stream().anyMatch(v -> order(v, expected) <= 0);
            default:
                throw new KDBizException("unsupported compare type " + cp);
        }
    }

    private static boolean like(String value, String pattern) {
        // A pattern with neither % nor _ matches any value that merely contains it here, unlike
        // SQL LIKE, which matches such a pattern only against the whole value; with wildcards, the
        // whole value must match, as in SQL.
        if (!pattern.contains("%") && !pattern.contains("_")) {
            return value.contains(pattern);
        }
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return value.matches(re.toString());
    }

    private static Collection<?> items(Object expected) {
        if (expected instanceof Collection) {
            return (Collection<?>) expected;
        }
        if (expected instanceof Object[]) {
            return Arrays.asList((Object[]) expected);
        }
        if (expected instanceof long[]) {
            return Arrays.stream((long[]) expected).boxed().collect(java.util.stream.Collectors.toList());
        }
        return Collections.singletonList(expected);
    }

    private static boolean empty(Object v) {
        return v == null || (v instanceof String && ((String) v).trim().isEmpty());
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        return v;
    }

    static boolean equal(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        // Here two nulls count as equal, and so do a null and a blank string, so "= ''" also picks
        // rows whose value is null; in SQL, NULL equals nothing, not even another NULL.
        if (a == null || b == null) {
            return a == b || empty(a) && empty(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Values.toBoolean(a) == Values.toBoolean(b);
        }
        BigDecimal da = number(a);
        BigDecimal db = number(b);
        if (da != null && db != null) {
            return da.compareTo(db) == 0;
        }
        if (a instanceof Date || b instanceof Date) {
            return order(a, b) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int order(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return Values.toDate(a).compareTo(Values.toDate(b));
        }
        BigDecimal da = number(a);
        BigDecimal db = number(b);
        if (da != null && db != null) {
            return da.compareTo(db);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** The order-by fields, each with whether it sorts descending. */
    private static Map<String, Boolean> orderKeys(String orderBy) {
        Map<String, Boolean> keys = new LinkedHashMap<>();
        for (String part : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (!w[0].isEmpty()) {
                keys.put(w[0], w.length > 1 && "desc".equalsIgnoreCase(w[1]));
            }
        }
        return keys;
    }

    private static <T> Comparator<T> comparator(Map<String, Boolean> keys, BiFunction<T, String, Object> value) {
        return (x, y) -> {
            for (Map.Entry<String, Boolean> k : keys.entrySet()) {
                int c = order(value.apply(x, k.getKey()), value.apply(y, k.getKey()));
                if (c != 0) {
                    return k.getValue() ? -c : c;
                }
            }
            return 0;
        };
    }
}
