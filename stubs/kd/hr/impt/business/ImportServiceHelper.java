/*
 * Stand-in for the HR import library's service: countries from the data store and the host's
 * permitted organisations.
 */
package kd.hr.impt.business;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ImportServiceHelper {

    /** Telephone area code to country number, from the bd_country records. */
    public static Map<String, String> getCountries() {
        Map<String, String> countries = new HashMap<>();
        for (DynamicObject country : BusinessDataServiceHelper.load("bd_country", "number,areacode", null)) {
            countries.put(country.getString("areacode"), country.getString("number"));
        }
        return countries;
    }

    public static HasPermOrgResult getEntityHasPermOrg(String entityId, String appId) {
        return new HasPermOrgResult(true, List.of());
    }
}
