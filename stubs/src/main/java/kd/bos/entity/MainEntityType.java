// Stand-in for the Kingdee Cosmic platform (not the platform's code): an entity's metadata, its fields by name.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final Map<String, IDataEntityProperty> allFields = new LinkedHashMap<>();

    public MainEntityType(String name, Map<String, String> displayNames) {
        super(name);
        for (Map.Entry<String, String> e : displayNames.entrySet()) {
            String field = e.getKey();
            LocaleString displayName = new LocaleString(e.getValue());
            allFields.put(field, new IDataEntityProperty() {
                @Override
                public String getName() {
                    return field;
                }

                @Override
                public LocaleString getDisplayName() {
                    return displayName;
                }
            });
        }
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return allFields;
    }
}
