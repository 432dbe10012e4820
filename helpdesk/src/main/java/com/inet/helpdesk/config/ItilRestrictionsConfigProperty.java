package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.usersandgroups.api.ui.Type;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The restriction property of an ITIL row action
 */
@JsonData
public class ItilRestrictionsConfigProperty extends ConfigProperty {

	/**
	 * Creates a new config property
	 *
	 * @param sortid the sort id
	 * @param key    the unique key
	 * @param label  the label (not used)
	 * @param value  the current value
	 */

	public ItilRestrictionsConfigProperty(int sortid, String key, String label, Object value) {
		// value must be a JSON String or null, or the cast throws ClassCastException. It is parsed
		// into a TargetValue and serialized back to JSON.
		super(sortid, key, "ItilRestriction", null, (new Json()).toJson(getValue((String)value)),null, null);
	}

	public static TargetValue getValue(String value) {
		Map<Type, Set<GUID>> receivers = new HashMap<>();
		// Null or empty input gives an empty receiver map, not an error.
		if (value != null && !value.isEmpty()) {
			receivers = (Map) (new Json()).fromJson(value,
				new JsonParameterizedType(
					Map.class, new java.lang.reflect.Type[]{Type.class, new JsonParameterizedType(Set.class, new java.lang.reflect.Type[]{GUID.class})}));
		}
		return TargetValue.getValue(receivers);
	}
}
