// Stand-in for the Kingdee Cosmic platform (not the platform's code): opens a form plug-in on a bill the way the
// platform's form engine would (model, view, optional parent view), applies field changes, opens an F7 list, and
// reports the bill and the bos_org records the list shows.
package host;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.BillDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.BillFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public final class FormRunner {

    /** The base data that the forms' F7 lists show (companies and departments). */
    private static final String ORG_ENTITY = "bos_org";

    private FormRunner() {
    }

    /**
     * Runs the form call: {@code form}, {@code data} (the bill), optional {@code parent} (the parent bill, its form
     * id in {@code parentForm} or else {@code form}), {@code row} ({entry: index}), {@code change} ({field: value})
     * and {@code f7} (a field). Returns {"bill": the bill after the changes, "f7": the bos_org records the list
     * shows (only when f7 was given)}.
     */
    public static JSONObject run(Class<?> pluginClass, JSONObject call) {
        String form = call.getString("form");
        if (form == null || form.isEmpty()) {
            throw new IllegalArgumentException("the form call names no \"form\"");
        }
        JSONObject data = call.getJSONObject("data");
        DynamicObject bill = CosmicHost.toDynamicObject(form, data == null ? new JSONObject() : data);
        resolveReferences(bill);
        BillDataModel model = new BillDataModel(bill);
        JSONObject rows = call.getJSONObject("row");
        if (rows != null) {
            for (Map.Entry<String, Object> e : rows.entrySet()) {
                model.setEntryCurrentRowIndex(e.getKey(), rows.getIntValue(e.getKey()));
            }
        }

        BillFormView parentView = null;
        JSONObject parentData = call.getJSONObject("parent");
        if (parentData != null) {
            String parentForm = call.getString("parentForm");
            DynamicObject parentBill = CosmicHost.toDynamicObject(
                    parentForm == null || parentForm.isEmpty() ? form : parentForm, parentData);
            resolveReferences(parentBill);
            parentView = new BillFormView(new BillDataModel(parentBill), null);
        }
        BillFormView view = new BillFormView(model, parentView);

        AbstractFormPlugin plugin = newPlugin(pluginClass);
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));

        JSONObject change = call.getJSONObject("change");
        if (change != null) {
            for (Map.Entry<String, Object> e : change.entrySet()) {
                String field = e.getKey();
                model.setValue(field, toFieldValue(model, form, field, e.getValue()));
                plugin.propertyChanged(new PropertyChangedArgs(model.getProperty(field)));
            }
        }

        ListShowParameter listParameter = null;
        String f7 = call.getString("f7");
        if (f7 != null && !f7.isEmpty()) {
            listParameter = new ListShowParameter();
            BasedataEdit control = view.getControl(f7);
            for (BeforeF7SelectListener listener : new ArrayList<BeforeF7SelectListener>(control.getBeforeF7SelectListeners())) {
                listener.beforeF7Select(new BeforeF7SelectEvent(control, model.getProperty(f7), listParameter));
            }
        }

        JSONObject out = new JSONObject(true);
        out.put("bill", CosmicHost.toJson(bill));
        if (listParameter != null) {
            out.put("f7", CosmicHost.toJson(listedOrgs(listParameter)));
        }
        return out;
    }

    private static AbstractFormPlugin newPlugin(Class<?> pluginClass) {
        if (!AbstractFormPlugin.class.isAssignableFrom(pluginClass)) {
            throw new IllegalArgumentException(pluginClass.getName() + " is not a form plug-in");
        }
        try {
            return (AbstractFormPlugin) pluginClass.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + pluginClass.getName() + ": " + e, e);
        }
    }

    /**
     * The value a change sets: null for null or ""; a number is the id of a base-data record (the bos_org record
     * with that id, or no value when the field holds base data but no such org exists; a plain number otherwise);
     * a JSON object is a DynamicObject (the stored bos_org record when it names only an org's id).
     */
    private static Object toFieldValue(BillDataModel model, String form, String field, Object json) {
        if (json == null || "".equals(json)) {
            return null;
        }
        JSONObject holder = new JSONObject(true);
        holder.put(field, json);
        Object value = CosmicHost.toDynamicObject(form, holder).get(field);
        if (value instanceof Number) {
            DynamicObject org = DataStore.get(ORG_ENTITY, value);
            if (org != null) {
                return org;
            }
            return model.getValue(field) instanceof DynamicObject ? null : value;
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            resolveReferences(ref);
            DynamicObject org = storedOrg(ref);
            return org != null ? org : ref;
        }
        return value;
    }

    /**
     * In a form the platform holds each base-data value as the whole record: a reference that names only an id
     * (in the header or in an entry row) is replaced by the stored bos_org record with that id, when there is one.
     */
    private static void resolveReferences(DynamicObject obj) {
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    resolveReferences(row);
                }
            } else if (value instanceof DynamicObject) {
                DynamicObject org = storedOrg((DynamicObject) value);
                if (org != null) {
                    e.setValue(org);
                }
            }
        }
    }

    private static DynamicObject storedOrg(DynamicObject ref) {
        Map<String, Object> values = ref.getValues();
        if (values.size() != 1 || !values.containsKey("id")) {
            return null;
        }
        try {
            return DataStore.get(ORG_ENTITY, ref.getPkValue());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The bos_org records the F7 list shows: those its filter selects, narrowed to the "range" ids when given. */
    private static List<DynamicObject> listedOrgs(ListShowParameter parameter) {
        QFilter filter = parameter.getListFilterParameter().getFilter();
        List<DynamicObject> records = filter == null ? DataStore.all(ORG_ENTITY)
                : DataStore.find(ORG_ENTITY, new QFilter[]{filter});
        Object range = parameter.getCustomParams().get("range");
        if (range != null) {
            Set<Long> ids = new HashSet<Long>();
            Collection<?> items = range instanceof Collection ? (Collection<?>) range
                    : range instanceof Object[] ? java.util.Arrays.asList((Object[]) range)
                    : java.util.Collections.singletonList(range);
            for (Object item : items) {
                Long id = DataStore.toId(item);
                if (id != null) {
                    ids.add(id);
                }
            }
            List<DynamicObject> inRange = new ArrayList<DynamicObject>();
            for (DynamicObject record : records) {
                if (ids.contains(DataStore.toId(record.getPkValue()))) {
                    inRange.add(record);
                }
            }
            records = inRange;
        }
        return records;
    }
}
