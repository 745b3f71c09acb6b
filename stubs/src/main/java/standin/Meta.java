// Part of the host stand-in: the application's form and entity metadata, read from metadata/<number>.json
// on the class path (fields, entries, plug-ins, controls, toolbar items and operations).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;

public final class Meta {
    private static final Map<String, Form> FORMS = new ConcurrentHashMap<>();

    private Meta() {
    }

    public static boolean exists(String number) {
        return FORMS.containsKey(number) || Meta.class.getResource("/metadata/" + number + ".json") != null;
    }

    public static Form form(String number) {
        Form form = FORMS.get(number);
        if (form == null) {
            form = load(number);
            FORMS.put(number, form);
        }
        return form;
    }

    private static Form load(String number) {
        try (InputStream in = Meta.class.getResourceAsStream("/metadata/" + number + ".json")) {
            if (in == null) {
                throw new KDBizException("missing form metadata: " + number);
            }
            return new Form(number, JSON.parseObject(in, JSONObject.class, Feature.OrderedField));
        } catch (IOException e) {
            throw new KDBizException("unreadable form metadata: " + number);
        }
    }

    /** One form: its entity type and what the host needs to run it. */
    public static final class Form {
        public final String number;
        public final JSONObject json;
        private MainEntityType entityType;

        Form(String number, JSONObject json) {
            this.number = number;
            this.json = json;
        }

        public String type() {
            return json.getString("type") == null ? "dynamic" : json.getString("type");
        }

        public String caption() {
            return json.getString("name") == null ? number : json.getString("name");
        }

        /** The entity the form edits: its own, or the one named by "entity". */
        public String entityNumber() {
            return json.getString("entity") == null ? number : json.getString("entity");
        }

        public List<String> plugins(boolean list) {
            JSONArray a = json.getJSONArray(list ? "listPlugins" : "plugins");
            return a == null ? Collections.emptyList() : a.toJavaList(String.class);
        }

        public JSONObject controls() {
            return json.getJSONObject("controls") == null ? new JSONObject() : json.getJSONObject("controls");
        }

        /** The control type of a key: a declared control, a field's edit, or a plain control. */
        public String controlType(String key) {
            Object c = controls().get(key);
            if (c instanceof String) {
                return (String) c;
            }
            if (c instanceof JSONObject) {
                return ((JSONObject) c).getString("type");
            }
            return null;
        }

        /** The operation a toolbar item runs, if any. */
        public String itemOperation(String itemKey) {
            JSONObject items = json.getJSONObject("items");
            return items == null ? null : items.getString(itemKey);
        }

        /** The operation's name, its standard type (save, submit, audit, ..., donothing) and the entry it works on. */
        public String[] operation(String opKey) {
            JSONObject ops = json.getJSONObject("operations");
            Object op = ops == null ? null : ops.get(opKey);
            if (op instanceof JSONObject) {
                JSONObject o = (JSONObject) op;
                return new String[] {o.getString("name"), o.getString("type"), o.getString("entry")};
            }
            return new String[] {op == null ? opKey : op.toString(), opKey};
        }

        /** A setting of the operation's metadata ("plugin": its service plug-in, "showType", ...), if any. */
        public String operationValue(String opKey, String key) {
            JSONObject ops = json.getJSONObject("operations");
            Object op = ops == null ? null : ops.get(opKey);
            return op instanceof JSONObject ? ((JSONObject) op).getString(key) : null;
        }

        public List<String> filterColumns() {
            JSONArray a = json.getJSONArray("filterColumns");
            return a == null ? Collections.emptyList() : a.toJavaList(String.class);
        }

        public List<String> listColumns() {
            JSONArray a = json.getJSONArray("listColumns");
            if (a != null) {
                return a.toJavaList(String.class);
            }
            return new ArrayList<>(fields(entityJson()).keySet());
        }

        private JSONObject entityJson() {
            return entityNumber().equals(number) ? json : form(entityNumber()).json;
        }

        public synchronized MainEntityType entityType() {
            if (!entityNumber().equals(number)) {
                return form(entityNumber()).entityType();
            }
            if (entityType == null) {
                MainEntityType t = "base".equals(type()) ? new BasedataEntityType(number)
                        : "query".equals(type()) ? new kd.bos.entity.QueryEntityType(number) : new MainEntityType(number);
                t.setDisplayName(new LocaleString(caption()));
                t.setAppId(json.getString("appId") == null ? number.split("_")[0] : json.getString("appId"));
                build(t, json, false);
                entityType = t;
            }
            return entityType;
        }
    }

    static JSONObject fields(JSONObject json) {
        JSONObject f = json.getJSONObject("fields");
        return f == null ? new JSONObject() : f;
    }

    private static void build(DynamicObjectType t, JSONObject json, boolean entry) {
        t.addProperty(named(new LongProp(), "id"));
        if (entry) {
            t.addProperty(named(new IntegerProp(), "seq"));
        }
        for (Map.Entry<String, Object> f : fields(json).entrySet()) {
            t.addProperty(field(f.getKey(), f.getValue()));
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                JSONObject def = (JSONObject) e.getValue();
                if (!def.containsKey("fields") && !def.containsKey("entries")) {
                    JSONObject wrapped = new JSONObject(new LinkedHashMap<>());
                    wrapped.put("fields", def);
                    def = wrapped;
                }
                DynamicObjectType itemType = new DynamicObjectType(e.getKey());
                build(itemType, def, true);
                EntryProp p = new EntryProp();
                p.setName(e.getKey());
                p.setItemType(itemType);
                t.addProperty(p);
            }
        }
    }

    private static <T extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty> T named(T p, String name) {
        p.setName(name);
        return p;
    }

    private static kd.bos.dataentity.metadata.dynamicobject.DynamicProperty field(String name, Object def) {
        JSONObject o = def instanceof JSONObject ? (JSONObject) def : new JSONObject();
        String type = def instanceof String ? (String) def : o.getString("type");
        String ref = null;
        int colon = type.indexOf(':');
        if (colon > 0) {
            ref = type.substring(colon + 1);
            type = type.substring(0, colon);
        }
        FieldProp p;
        switch (type) {
            case "basedata":
                BasedataProp b = new BasedataProp();
                b.setBaseEntityId(ref);
                p = b;
                break;
            case "mulbasedata":
                MulBasedataProp m = new MulBasedataProp();
                m.init(name, ref);
                m.setDisplayName(o.getString("caption") == null ? null : new LocaleString(o.getString("caption")));
                return m;
            case "combo":
                ComboProp c = new ComboProp();
                JSONObject items = o.getJSONObject("items");
                if (items != null) {
                    for (Map.Entry<String, Object> i : items.entrySet()) {
                        c.addItem(i.getKey(), String.valueOf(i.getValue()));
                    }
                }
                p = c;
                break;
            case "mulilang":
                p = new MuliLangTextProp();
                break;
            case "date":
            case "datetime":
                p = new DateTimeProp();
                break;
            case "decimal":
            case "amount":
                p = new DecimalProp();
                break;
            case "integer":
                p = new IntegerProp();
                break;
            case "long":
                p = new LongProp();
                break;
            case "boolean":
                p = new BooleanProp();
                break;
            case "text":
                p = new TextProp();
                break;
            default:
                throw new KDBizException("unknown field type " + type + " of " + name);
        }
        p.setName(name);
        if (o.containsKey("default")) {
            p.setDefValue(p.convert(o.get("default")));
        }
        if (o.getString("caption") != null) {
            p.setDisplayName(new LocaleString(o.getString("caption")));
        }
        p.setMustInput(o.getBooleanValue("mustinput"));
        return p;
    }

}
