// Stand-in for the host platform's form data model (kd.bos): the form's data entity, value changes that
// fire propertyChanged to the plug-ins (not between beginInit and endInit), and entry rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import standin.Effects;
import standin.Values;

public class AbstractFormDataModel implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;
    private int initDepth;
    private boolean changed;
    private final Set<String> changedFields = new LinkedHashSet<>();
    private final Map<String, Integer> currentRows = new HashMap<>();

    public AbstractFormDataModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.data = (DynamicObject) type.createInstance();
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * In this stub includeEntry is ignored and the whole entity is always returned, while the
     * platform model loads every entry row only when it is true.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
        changed = false;
        changedFields.clear();
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public void createNewData() {
        setDataEntity((DynamicObject) type.createInstance());
    }

    /** The entry that holds the field, or null for a header field. */
    private String entryOf(String key) {
        if (type.getProperty(key) != null || key.contains(".")) {
            return null;
        }
        return findEntry(type, key);
    }

    private static String findEntry(DynamicObjectType t, String key) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                DynamicObjectType item = ((EntryProp) p).getItemType();
                if (item.getProperty(key) != null) {
                    return p.getName();
                }
                String sub = findEntry(item, key);
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty p = type.getProperty(key);
        if (p != null) {
            return p;
        }
        return type.getAllFields().get(key) != null ? type.getAllFields().get(key) : findEntryProp(type, key);
    }

    private static IDataEntityProperty findEntryProp(DynamicObjectType t, String key) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                if (p.getName().equals(key)) {
                    return p;
                }
                IDataEntityProperty sub = findEntryProp(((EntryProp) p).getItemType(), key);
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObject row = getEntryRowEntity(entry, getEntryCurrentRowIndex(entry));
        return row == null ? null : row.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        DynamicObject target = data;
        if (entry != null) {
            DynamicObjectCollection rows = getEntryEntity(entry);
            if (row < 0 || row >= rows.size()) {
                throw new KDBizException("entry " + entry + " has no row " + row);
            }
            target = rows.get(row);
        }
        if (!target.containsProperty(key)) {
            throw new KDBizException("unknown field " + key + " of " + type.getName());
        }
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (same(old, now)) {
            return;
        }
        changed = true;
        changedFields.add(key);
        if (initDepth > 0 || view == null) {
            return;
        }
        if (view.isOpened()) {
            Effects.line("set " + key + (entry == null ? "" : "[" + row + "]") + " = " + Values.format(now));
        }
        PropertyChangedArgs args = new PropertyChangedArgs(this, getProperty(key),
                new ChangeData[] {new ChangeData(Math.max(row, 0), old, now)});
        view.fire(p -> p.propertyChanged(args));
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            return Objects.equals(Values.toLong(a), Values.toLong(b));
        }
        if (a instanceof java.math.BigDecimal && b instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) a).compareTo((java.math.BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObjectCollection || b instanceof DynamicObjectCollection) {
            return false;
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        if (data.getDataEntityType().getProperty(entryKey) != null) {
            return data.getDynamicObjectCollection(entryKey);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(entryKey) != null) {
                DynamicObjectCollection parents = data.getDynamicObjectCollection(p.getName());
                int row = getEntryCurrentRowIndex(p.getName());
                if (row >= 0 && row < parents.size()) {
                    return parents.get(row).getDynamicObjectCollection(entryKey);
                }
                EntryProp sub = (EntryProp) ((EntryProp) p).getItemType().getProperty(entryKey);
                return new DynamicObjectCollection(sub.getItemType(), null);
            }
        }
        throw new KDBizException("unknown entry " + entryKey + " of " + type.getName());
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    private int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        int row = rows.size() - 1;
        changed = true;
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] added = new int[setter.getCount()];
        for (int i = 0; i < setter.getCount(); i++) {
            DynamicObject row = rows.addNew();
            Object[] values = setter.getRows().get(i);
            for (int f = 0; f < setter.getFields().size() && f < values.length; f++) {
                row.set(setter.getFields().get(f), values[f]);
            }
            added[i] = rows.size() - 1;
        }
        changed = added.length > 0 || changed;
        return added;
    }

    /**
     * Rows are removed here without firing beforeDeleteRow or afterDeleteRow to the plug-ins,
     * which the platform model does.
     */
    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entries = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entries.size()) {
                entries.remove(sorted[i]);
            }
        }
        renumber(entries);
        changed = true;
    }

    /**
     * The entry is cleared here without firing afterDeleteEntry to the plug-ins, unlike the
     * platform model.
     */
    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        changed = true;
    }

    private static void renumber(DynamicObjectCollection rows) {
        List<DynamicObject> copy = new ArrayList<>(rows);
        for (int i = 0; i < copy.size(); i++) {
            if (copy.get(i).containsProperty("seq")) {
                copy.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        // the stand-in keeps no separate entry cache: the rows are the model's own
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
        if (!changed) {
            changedFields.clear();
        }
    }

    @Override
    public String getChangeDesc() {
        return String.join(",", changedFields);
    }
}
