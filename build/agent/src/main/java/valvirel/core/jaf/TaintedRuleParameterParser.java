/*
 * Splits a semicolon-separated rule parameter string into at most one raw entry per ParameterType.
 * Callers can then read an entry as-is, as key=value pairs, or as a list taken after a single "=".
 * getSettings reads the map form and turns format errors into InvalidRuleException.
 */
package valvirel.core.jaf;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.utils.StringUtils;

public class TaintedRuleParameterParser {

	@SuppressWarnings({"ExceptionClassNameDoesntEndWithException", "serial"})
	public static class MalformedDataException extends Exception {
		private static final long serialVersionUID = -4531049100711216615L;
	}

	/**
	 * Each trimmed entry is stored whole, keyed by the type ParameterType.getParameterType gives
	 * it; when two entries get the same type, the later one replaces the earlier.
	 */
	private final EnumMap<ParameterType, String> data;

	public TaintedRuleParameterParser(String rawParams) {
		data = new EnumMap<ParameterType, String>(ParameterType.class);

		final String[] params = rawParams.split(";");
		for(String param: params) {
			final String theParam = param.trim();
			data.put(ParameterType.getParameterType(theParam), theParam);
		}
	}

	public String getValue(ParameterType param) {
		return data.get(param);
	}

	Map<String, String> getMap(ParameterType param) throws MalformedDataException {
		if(!param.hasMapData()) {
			throw new IllegalArgumentException("Parameter Type " + param + " does not support map data");
		}

		final Map<String, String> result = new HashMap<String, String>();
		final String value = data.get(param);
		if(value == null) {
			return result;
		}

		final List<String> tuples = StringUtils.csvToList(value);
		for(String raw: tuples) {
			// Each tuple must split into exactly two parts: "a=b" works, but "a=b=c" throws, and
			// so does "a=" because split drops the trailing empty part. A repeated key keeps its
			// last value.
			final String[] tuple = raw.split("=");
			if(tuple.length != 2) {
				throw new MalformedDataException();
			}
			else {
				result.put(tuple[0], tuple[1]);
			}
		}
		return result;
	}

	List<String> getList(ParameterType param) throws MalformedDataException {
		if(!param.hasListData()) {
			throw new IllegalArgumentException("Parameter Type " + param + " does not support list data");
		}

		final String value = data.get(param);
		if(value == null) {
			return new ArrayList<String>();
		}

		// Only the text after the single "=" is listed, so "k=a,b" hands "a,b" to csvToList.
		final String[] array = value.split("=");
		if(array.length != 2) {
			throw new MalformedDataException();
		}

		return StringUtils.csvToList(array[1]);
	}

	public Map<String, String> getSettings() throws InvalidRuleException {
		try {
			return getMap(ParameterType.CONFIG_MAP);
		}
		catch(MalformedDataException e) {
			throw new InvalidRuleException("An invalid format was provided. Rule must be of the format " +
										   "\"rulename=setting\"");
		}
	}

}
