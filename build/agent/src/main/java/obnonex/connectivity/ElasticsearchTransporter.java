package obnonex.connectivity;

import obnonex.Messages;
import obnonex.controller.ControllerException;
import obnonex.controller.ControllerMode;

/**
 * Elasticsearch conventions of the events transport: the index that events are written to.
 */
public final class ElasticsearchTransporter {

    /**
     * Index used when the ElasticsearchIndex setting is absent; events go to daily indices
     * "oceanic-yyyy.MM.dd".
     */
    public static final String DEFAULT_INDEX_NAME = "oceanic";

    /**
     * Characters Elasticsearch refuses in index names.
     */
    private static final String INVALID_INDEX_CHARACTERS = "\\/*?\"<>| ,#:";

    private ElasticsearchTransporter() {
        throw new UnsupportedOperationException();
    }

    /**
     * Gives the configured index name, or the default one when none is configured. The name is
     * the same in every controller mode. A name with upper case letters, characters Elasticsearch
     * refuses or a leading '-', '_' or '+' is rejected.
     */
    public static String getValidIndexName(String configuredIndexName, ControllerMode controllerMode) throws ControllerException {
        if (configuredIndexName == null || configuredIndexName.trim().length() == 0) {
            return DEFAULT_INDEX_NAME;
        }
        final String name = configuredIndexName.trim();
        boolean valid = !name.startsWith("-") && !name.startsWith("_") && !name.startsWith("+")
                && name.equals(name.toLowerCase());
        for (int i = 0; valid && i < name.length(); i++) {
            valid = INVALID_INDEX_CHARACTERS.indexOf(name.charAt(i)) < 0;
        }
        if (!valid) {
            throw new ControllerException(Messages.invalidCharacterInIndexName(configuredIndexName));
        }
        return name;
    }
}
