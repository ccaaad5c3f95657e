// Stand-in for the Kingdee Cosmic platform (not the platform's code): finds the company an org belongs to by walking its parents.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /**
     * Walks {@code parent} from the org {@code orgId} (itself included) to the first org whose {@code iscompany} is
     * true; returns {@code id} (Long), {@code number}, {@code name} of it, or an empty map when there is none.
     */
    public static Map<String, Object> getCompanyfromOrg(Object orgId) {
        Map<String, Object> company = new HashMap<String, Object>();
        Set<Object> visited = new HashSet<Object>();
        Object currentId = normalize(orgId);
        while (currentId != null && visited.add(currentId)) {
            DynamicObject org = DataStore.get("bos_org", currentId);
            if (org == null) {
                break;
            }
            if (org.getBoolean("iscompany")) {
                company.put("id", Long.valueOf(org.getLong("id")));
                company.put("number", org.getString("number"));
                company.put("name", org.getString("name"));
                break;
            }
            DynamicObject parent = org.getDynamicObject("parent");
            currentId = parent == null ? null : normalize(parent.getPkValue());
        }
        return company;
    }

    private static Object normalize(Object id) {
        try {
            return DataStore.toId(id);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
